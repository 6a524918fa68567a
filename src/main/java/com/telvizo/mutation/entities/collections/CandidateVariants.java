/*
 * Collects candidate variant sites and turns CandidateVariant lists into VcfEntry records. An
 * instance keeps parallel Trove lists; addVariant fills only positions and somatics. The static
 * getEntries methods walk the candidate list in order. Each candidate's toString() is parsed as a
 * VCF line. Neighbours with the same position and reference allele are merged through ResolveVar.
 * An entry is kept when its quality is above 40 and its AF1 value is above 0.05; merged entries
 * need only the quality. FilterCandidateVariants reads thresholds from the job's analysis
 * parameters and keeps the candidates that pass every check.
 */
package com.telvizo.mutation.entities.collections;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.CandidateVariant;
import com.telvizo.mutation.entities.pileup.ReadlessBasePileup;

import gnu.trove.list.TByteList;
import gnu.trove.list.TFloatList;
import gnu.trove.list.TIntList;
import gnu.trove.list.TShortList;
import gnu.trove.list.array.TByteArrayList;
import gnu.trove.list.array.TFloatArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.array.TShortArrayList;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A class representing what positions are potentially variants from all of the tumour samples
 */
public class CandidateVariants{

	/*
	 * positions - all of the positions from all of the samples that hold potential variants
	 * somaticPositions - a strict subset of 'positions' that are called variant in the tumour but not in the normal sample
	 * refs - the reference base at a position
	 */
	private TIntList positions = null;
	/**
	 * The constructor does not create somaticPositions, tumorPositions or normalPositions, so they
	 * are null after construction.
	 */
	private TIntList somaticPositions = null;
	private TIntList tumorPositions = null;
	private TIntList normalPositions = null;
	/**
	 * The constructor creates tumalts, normalts, refs, logOdds and risks empty, and addVariant
	 * never appends to them.
	 */
	private TByteList tumalts = null;
	private TByteList normalts = null;
	private TByteList refs = null;
	/**
	 * Holds a 1 or a 0 for each addVariant call, in the same order as positions.
	 */
	private TShortList somatics = null;	
	private TFloatList logOdds = null;
	private TFloatList risks = null;
	
	/**
	 * constructor initialises
	 */
	public CandidateVariants(){
		// All lists start empty.
		positions = new TIntArrayList();
		logOdds = new TFloatArrayList();
		risks = new TFloatArrayList();
		somatics = new TShortArrayList();
		tumalts = new TByteArrayList();
		normalts = new TByteArrayList();
		refs = new TByteArrayList();
	}
	
	/**
	 * Adds a potential variant with no risk/odd statistics
	 * @param tumorSample
	 * @param normalSample
	 * @param p
	 */
	public void addVariant(ReadlessBasePileup tumorSample, ReadlessBasePileup normalSample, int p){
		// p is appended in call order, and a repeated position is appended again. This keeps index
		// k of positions matched with index k of somatics.
		if(positions.add(p))
		{
		}
		
		// The somatic flag comes from the tumour pileup alone, stored as a short 1 or 0.
		if(tumorSample.isSomatic()){
			this.somatics.add((short)1);
		} else {
			this.somatics.add((short)0);
		}
	}
	
	public static void main(String[] args) {

	}
	
	/**
	 * Requires a non-empty canVars, because canVars.get(0) throws on an empty list. The
	 * VcfFileIterator is built only to be handed to each VcfEntry constructor.
	 */
	public static List<VcfEntry> getEntriesForCandidates(List<CandidateVariant> canVars, String vcfFileName){
		List<VcfEntry> vcfEntries = new ArrayList<VcfEntry>();
		VcfFileIterator vcfFileIterator = new VcfFileIterator(vcfFileName) ;
		// i is never changed, so every VcfEntry is created with line number 0.
		int i=0;
		int next=1;
		
		CandidateVariant prevCanVar = canVars.get(0);
		String prevVcfLine = prevCanVar.toString();
		// A single candidate is added without the quality or AF1 checks. The method then leaves at
		// the exit check below.
		if(canVars.size() == 1){
			if(prevVcfLine == null || prevVcfLine.isEmpty())
				return vcfEntries;
			VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, prevVcfLine, i,true);
			vcfEntries.add(vcfEntry);
		}
			
		// Skip leading candidates that produce no VCF line
		while ((prevVcfLine == null || prevVcfLine.isEmpty()) && next < canVars.size()){
			// next stops one past the first candidate with a non-empty line. For lines null, ""
			// and "chr1 …", the loop ends with next = 3 and prevCanVar at index 2.
			prevCanVar = canVars.get(next);
			prevVcfLine = prevCanVar.toString();
			next++;
		}
			
		// This is also the exit for a single candidate, which was added above, and for a list
		// where no candidate produces output.
		if(canVars.size() == 1 || prevVcfLine == null || prevVcfLine.isEmpty())
			return vcfEntries;
		
		// If the first candidate already has output, next stays 1 and the loop starts at index 0.
		for(int j=next-1;j<canVars.size(); j++){
			CandidateVariant canVar = canVars.get(j);
			
			if (j==next-1){
				// The first position visited is the first candidate with output found by the skip
				// loop, which is not always canVars.get(0).
				canVar = prevCanVar;
				//Skip this guy if it has no output
				if(canVar.toString() == null || canVar.toString().isEmpty() || canVar.getTumorF() <=0)
					continue;

				// The first candidate is kept only when its quality exceeds 40 and AF1 parses to
				// more than 0.05.
				String vcfLine = canVar.toString();
				VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, vcfLine, i,true);
				prevCanVar = canVar;
				String alleleFreq = vcfEntry.getInfo("AF1");
				// Quality 55 with AF1 "0.12" is kept. AF1 "0.05" is dropped, because the test is
				// strictly greater. AF1 "x" throws NumberFormatException, which is caught, so the
				// entry is silently dropped.
				if(vcfEntry.getQuality() > 40 && alleleFreq != null && ! alleleFreq.isEmpty())
				{
					try
					{
						float allFreq = Float.parseFloat(alleleFreq);
						if (allFreq > 0.05)
							vcfEntries.add(vcfEntry);	
					} catch(Exception e)
					{
						
					}
					
				}
			} else {
				// Candidates with a tumour fraction of zero or less are skipped and do not become
				// prevCanVar.
				if(canVar.toString() == null || canVar.toString().isEmpty() || canVar.getTumorF() <=0)
					continue;

				// Compares against the last candidate that reached this point, which is not always
				// the one at j-1.
				if(prevCanVar.getPosition() == canVar.getPosition() && prevCanVar.getPosition() == canVar.getPosition() && prevCanVar.getRefAllele() == canVar.getRefAllele()){
					
					// prevCanVar becomes canVar, not the merged result. A third candidate at the
					// same site is therefore merged with the second candidate only.
					CandidateVariant newCanVar = ResolveVar(canVar,prevCanVar);
					prevCanVar = canVar;
					String vcfLine = newCanVar.toString();
				
					if(vcfLine != null && !vcfLine.isEmpty()){
						VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, vcfLine, i,true);
						String alleleFreq = vcfEntry.getInfo("AF1");
						// A merged entry is kept on quality alone; AF1 is read but not tested
						// here.
						if(vcfEntry.getQuality() > 40)
							vcfEntries.add(vcfEntry);
					}
				
				} else {
					// A new site gets the same quality and AF1 filter as the first entry.
					String vcfLine = canVar.toString();
					VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, vcfLine, i,true);
					prevCanVar = canVar;
					String alleleFreq = vcfEntry.getInfo("AF1");
					if(vcfEntry.getQuality() > 40 && alleleFreq != null && !alleleFreq.isEmpty())
					{
							try
							{
								float allFreq = Float.parseFloat(alleleFreq);
								if (allFreq > 0.05)
									vcfEntries.add(vcfEntry);	
							}catch (Exception e)
							{
								
							}
						
					}
				}
			}
		}
		
		return vcfEntries;
		
	}

	/**
	 * Follows the same flow as getEntriesForCandidates and adds an Interpretation INFO value to
	 * each kept entry. A somatic candidate gets SOMATIC, plus a SOMATIC flag. A candidate not also
	 * seen in the normal gets GERMLINE. Any other candidate gets BOTH.
	 */
	public static List<VcfEntry> getEntriesForPairCandidates(List<CandidateVariant> canVars, String vcfFileName){
		List<VcfEntry> vcfEntries = new ArrayList<VcfEntry>();
		VcfFileIterator vcfFileIterator = new VcfFileIterator(vcfFileName) ;
		int i=0;
		int next=1;
		
		CandidateVariant prevCanVar = canVars.get(0);
		String prevVcfLine = prevCanVar.toString();
		if(canVars.size() == 1){
			if(prevVcfLine == null || prevVcfLine.isEmpty())
				return vcfEntries;
			VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, prevVcfLine, i,true);
		
			// The lone candidate is labelled and added with no quality or AF1 check.
			if(prevCanVar.isSomatic())
			{
				vcfEntry.addInfo("SOMATIC");
				vcfEntry.addInfo("Interpretation", "SOMATIC");
			} else if (!prevCanVar.isAlsoNormal())
				vcfEntry.addInfo("Interpretation", "GERMLINE");
			else
				vcfEntry.addInfo("Interpretation", "BOTH");
			vcfEntries.add(vcfEntry);
		}
			
		// Skip leading candidates that produce no VCF line
		while ((prevVcfLine == null || prevVcfLine.isEmpty()) && next < canVars.size()){
			prevCanVar = canVars.get(next);
			prevVcfLine = prevCanVar.toString();
			next++;
		}
			
		if(canVars.size() == 1 || prevVcfLine == null || prevVcfLine.isEmpty())
			return vcfEntries;
		
		// The loop starts at the first candidate with output, which is also the starting
		// prevCanVar.
		for(int j=next-1;j<canVars.size(); j++){
			CandidateVariant canVar = canVars.get(j);
			
			//Skip this guy if it has no output
			if(canVar.toString() == null || canVar.toString().isEmpty() || canVar.getTumorF() <=0)
				continue;

			// The identity test stops the starting candidate, which is also prevCanVar, from
			// merging with itself. It therefore falls through to the new-site branch and gets the
			// AF1 filter.
			if(prevCanVar != canVar && prevCanVar.getPosition() == canVar.getPosition() && prevCanVar.getPosition() == canVar.getPosition() && prevCanVar.getRefAllele() == canVar.getRefAllele()){
				
				CandidateVariant newCanVar = ResolveVar(canVar,prevCanVar);
				prevCanVar = canVar;
				String vcfLine = newCanVar.toString();
				if(vcfLine != null && !vcfLine.isEmpty()){
					VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, vcfLine, i,true);
					String alleleFreq = vcfEntry.getInfo("AF1");
					if(vcfEntry.getQuality() > 40)
					{
						// isSomatic is read from canVar. isAlsoNormal is read from prevCanVar,
						// which was set to canVar just above, so both tests use the same
						// candidate.
						if(canVar.isSomatic())
						{
							vcfEntry.addInfo("SOMATIC");
							vcfEntry.addInfo("Interpretation", "SOMATIC");
						} else if (!prevCanVar.isAlsoNormal())
							vcfEntry.addInfo("Interpretation", "GERMLINE");
						else
							vcfEntry.addInfo("Interpretation", "BOTH");
						vcfEntries.add(vcfEntry);
					}
					
				}
			
			} else {
				
				String vcfLine = canVar.toString();
				VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, vcfLine, i,true);
				prevCanVar = canVar;
				String alleleFreq = vcfEntry.getInfo("AF1");
				if(vcfEntry.getQuality() > 40 && alleleFreq != null && !alleleFreq.isEmpty())
				{
					try{
					float allFreq = Float.parseFloat(alleleFreq);
					if (allFreq > 0.05)
					{
						// prevCanVar was set to canVar above, so the somatic and normal tests
						// refer to the current candidate.
						if(canVar.isSomatic())
						{
							vcfEntry.addInfo("SOMATIC");
							vcfEntry.addInfo("Interpretation", "SOMATIC");
						} else if (!prevCanVar.isAlsoNormal())
							vcfEntry.addInfo("Interpretation", "GERMLINE");
						else
							vcfEntry.addInfo("Interpretation", "BOTH");
						
						vcfEntries.add(vcfEntry);
					}
					} catch(Exception e)
					{
						
					}
					
				}
			}
		}
		
		return vcfEntries;
		
	}
	
	/**
	 * Follows the same flow as getEntriesForPairCandidates with trio labels. A somatic candidate
	 * gets a DENOVO flag and Interpretation CHILD. A candidate not also in the normal gets MOTHER.
	 * Any other candidate gets FATHER.
	 */
	public static List<VcfEntry> getEntriesForTrioCandidates(List<CandidateVariant> canVars, String vcfFileName){
		List<VcfEntry> vcfEntries = new ArrayList<VcfEntry>();
		VcfFileIterator vcfFileIterator = new VcfFileIterator(vcfFileName) ;
		int i=0;
		int next=1;
		
		CandidateVariant prevCanVar = canVars.get(0);
		String prevVcfLine = prevCanVar.toString();
		if(canVars.size() == 1){
			if(prevVcfLine == null || prevVcfLine.isEmpty())
				return vcfEntries;
			VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, prevVcfLine, i,true);
		
			// The lone candidate is labelled and added with no quality or AF1 check.
			if(prevCanVar.isSomatic())
			{
				vcfEntry.addInfo("DENOVO");
				vcfEntry.addInfo("Interpretation", "CHILD");
			} else if (!prevCanVar.isAlsoNormal())
				vcfEntry.addInfo("Interpretation", "MOTHER");
			else
				vcfEntry.addInfo("Interpretation", "FATHER");
			vcfEntries.add(vcfEntry);
		}
			
		// Skip leading candidates that produce no VCF line
		while ((prevVcfLine == null || prevVcfLine.isEmpty()) && next < canVars.size()){
			prevCanVar = canVars.get(next);
			prevVcfLine = prevCanVar.toString();
			next++;
		}
			
		if(canVars.size() == 1 || prevVcfLine == null || prevVcfLine.isEmpty())
			return vcfEntries;
		
		for(int j=next-1;j<canVars.size(); j++){
			CandidateVariant canVar = canVars.get(j);
			
			//Skip this guy if it has no output
			if(canVar.toString() == null || canVar.toString().isEmpty() || canVar.getTumorF() <=0)
				continue;

			// The identity test keeps the starting candidate out of the merge branch, as in the
			// pair method.
			if(prevCanVar != canVar && prevCanVar.getPosition() == canVar.getPosition() && prevCanVar.getPosition() == canVar.getPosition() && prevCanVar.getRefAllele() == canVar.getRefAllele()){
				
				CandidateVariant newCanVar = ResolveVar(canVar,prevCanVar);
				prevCanVar = canVar;
				String vcfLine = newCanVar.toString();
				if(vcfLine != null && !vcfLine.isEmpty()){
					VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, vcfLine, i,true);
					String alleleFreq = vcfEntry.getInfo("AF1");
					if(vcfEntry.getQuality() > 40)
					{
						if(canVar.isSomatic())
						{
							vcfEntry.addInfo("DENOVO");
							vcfEntry.addInfo("Interpretation", "CHILD");
						} else if (!prevCanVar.isAlsoNormal())
							vcfEntry.addInfo("Interpretation", "MOTHER");
						else
							vcfEntry.addInfo("Interpretation", "FATHER");
						vcfEntries.add(vcfEntry);
					}
					
				}
			
			} else {
				
				String vcfLine = canVar.toString();
				VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, vcfLine, i,true);
				prevCanVar = canVar;
				String alleleFreq = vcfEntry.getInfo("AF1");
				if(vcfEntry.getQuality() > 40 && alleleFreq != null && !alleleFreq.isEmpty())
				{
					try
					{
						float allFreq = Float.parseFloat(alleleFreq);
						if (allFreq > 0.05)
						{
							if(canVar.isSomatic())
							{
								vcfEntry.addInfo("DENOVO");
								vcfEntry.addInfo("Interpretation", "CHILD");
							} else if (!prevCanVar.isAlsoNormal())
								vcfEntry.addInfo("Interpretation", "MOTHER");
							else
								vcfEntry.addInfo("Interpretation", "FATHER");
							
							vcfEntries.add(vcfEntry);
						}
					} catch (Exception e){
						
					}
					
				}
			}
		}
		
		return vcfEntries;
		
	}
	
	/**
	 * Gives the same entries as getEntriesForPairCandidates, without INFO labels. The start
	 * candidate passes through the common loop under the same AF1 filter.
	 */
	public static List<VcfEntry> getEntriesForCandidatesWithInsertionDeletions(List<CandidateVariant> canVars, String vcfFileName){
		List<VcfEntry> vcfEntries = new ArrayList<VcfEntry>();
		VcfFileIterator vcfFileIterator = new VcfFileIterator(vcfFileName) ;
		int i=0;
		int next=1;
		
		CandidateVariant prevCanVar = canVars.get(0);
		String prevVcfLine = prevCanVar.toString();
		if(canVars.size() == 1){
			if(prevVcfLine == null || prevVcfLine.isEmpty())
				return vcfEntries;
			VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, prevVcfLine, i,true);
			vcfEntries.add(vcfEntry);
		}
			
		// Skip leading candidates that produce no VCF line
		while ((prevVcfLine == null || prevVcfLine.isEmpty()) && next < canVars.size()){
			prevCanVar = canVars.get(next);
			prevVcfLine = prevCanVar.toString();
			next++;
		}
			
		if(canVars.size() == 1 || prevVcfLine == null || prevVcfLine.isEmpty())
			return vcfEntries;
		
		for(int j=next-1;j<canVars.size(); j++){
			CandidateVariant canVar = canVars.get(j);
			
			//Skip this guy if it has no output
			if(canVar.toString() == null || canVar.toString().isEmpty() || canVar.getTumorF() <=0)
				continue;

			// Merges only with the last candidate that passed the skip test, never with the
			// starting candidate itself.
			if(prevCanVar != canVar && prevCanVar.getPosition() == canVar.getPosition() && prevCanVar.getPosition() == canVar.getPosition() && prevCanVar.getRefAllele() == canVar.getRefAllele()){
				
				CandidateVariant newCanVar = ResolveVar(canVar,prevCanVar);
				prevCanVar = canVar;
				String vcfLine = newCanVar.toString();
				if(vcfLine != null && !vcfLine.isEmpty()){
					VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, vcfLine, i,true);
					String alleleFreq = vcfEntry.getInfo("AF1");
					if(vcfEntry.getQuality() > 40)
						vcfEntries.add(vcfEntry);
				}
			
			} else {
				
				String vcfLine = canVar.toString();
				VcfEntry vcfEntry = new VcfEntry(vcfFileIterator, vcfLine, i,true);
				prevCanVar = canVar;
				String alleleFreq = vcfEntry.getInfo("AF1");
				if(vcfEntry.getQuality() > 40 && alleleFreq != null && !alleleFreq.isEmpty())
				{
					try
					{
						float allFreq = Float.parseFloat(alleleFreq);
						if (allFreq > 0.05)
							vcfEntries.add(vcfEntry);
					}catch (Exception e)
					{
						
					}
					
				}
			}
		}
		
		return vcfEntries;
		
	}
	
	/** getFirstInsertionOffset
	 * Looks at the Cigar string and returns the length of an insertion
	 * at the start of the alignment. It returns 0 otherwise.
	 * @param record
	 * @return the length of the leading insertion, or 0
	 */
	
	public static final int getFirstInsertionOffset(SAMRecord record){
		// Only the first CIGAR element is examined. For 3I47M the result is 3. For 5S3I42M it is
		// 0, because the soft clip comes first.
		CigarElement e = record.getCigar().getCigarElement(0);
		int offset = 0;
		if( e.getOperator() == CigarOperator.I)
			offset = e.getLength();
		
		return offset;
	}
	
	/**
	 * Location, position and reference come from canVar1; alternate allele and previous base come
	 * from canVar2. Counts are summed and tumorF takes the larger value. Totals 30 and 20 give 50;
	 * tumorF values 0.2 and 0.35 give 0.35.
	 */
	private static CandidateVariant ResolveVar(CandidateVariant canVar1, CandidateVariant canVar2){
		
		CandidateVariant canVar = new CandidateVariant(canVar1.getLocation(), canVar1.getPosition(), canVar1.getRefAllele());
		canVar.setAltAllele(canVar2.getAltAllele());
		canVar.setTotalCount(canVar1.getTotalCount()+canVar2.getTotalCount());
		canVar.setAltCount(canVar1.getAltCount()+canVar2.getAltCount());
		canVar.setPrevBase(canVar2.getPrevBase());
		canVar.setTumorF(Math.max(canVar1.getTumorF(), canVar2.getTumorF()));
		int[] dp4Var2 = canVar2.getDP4();
		int[] dp4Var1 = canVar1.getDP4();
		//Figure out updated strandeness
		int[] dp4 = new int[] {1,0,0,0};
		if(dp4Var2 != null && dp4Var1 != null && dp4Var2.length != 0 && dp4Var1.length != 0){
			// The counts of both candidates are added field by field. canVar2 {5,3,2,1}
			// and canVar1 {4,6,0,2} give {9,9,2,3}.
			dp4[0] = dp4Var2[0]+dp4Var1[0];
			dp4[1] = dp4Var2[1]+dp4Var1[1];
			dp4[2] = dp4Var2[2]+dp4Var1[2];
			dp4[3] = dp4Var2[3]+dp4Var1[3];
		} 
		
		canVar.setDp4(dp4);
		
		return canVar;

	}
	
	public static List<CandidateVariant> FilterCandidateVariants(List<CandidateVariant> canVars,SureCallJobArguements sgrArgs) throws Exception{
		List<CandidateVariant> newCanVars = new ArrayList<CandidateVariant>();
		// Parameter values are comma-separated strings, and only the first field is parsed, so
		// "12,5" yields 12.
		HashMap analysisParams = sgrArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamHashMap();
		//Set Defaults
		int averageVariantPos10 = 10;
		// A missing key falls back to the default of 10.
		if(analysisParams.get("AVERAGE_VARIANT_POSITION")== null)
			averageVariantPos10 = 10;
		else {
			averageVariantPos10 = Integer.parseInt(((String)analysisParams.get("AVERAGE_VARIANT_POSITION")).split(",")[0]);
		}
		int distanceTo3Inches = 10;
		if(analysisParams.get("DISTANCE_TO_3_INCHES")== null)
			distanceTo3Inches = 10;
		else {
			distanceTo3Inches = Integer.parseInt(((String)analysisParams.get("DISTANCE_TO_3_INCHES")).split(",")[0]);
		}
		int strandedness = 0;
		if(analysisParams.get("STRANDEDNESS")== null)
			strandedness = 0;
		else {
			strandedness = Integer.parseInt(((String)analysisParams.get("STRANDEDNESS")).split(",")[0]);
		}
		// With these zero limits, the total-count and alt-quality checks drop only negative
		// values. The quality-delta check never drops a candidate, since an absolute value is
		// never below 0.
		int totalMinReads = 0;
		
		// These keys have no default. If one is missing, the cast yields null and split throws
		// NullPointerException. A non-numeric first field throws NumberFormatException. Either
		// exception leaves the method through its throws clause.
		int mappingQualityDiffMax = Integer.parseInt(((String)analysisParams.get("MAPPING_QUALITY_DIFFERENCE")).split(",")[0]);
		int homopolymerMax = Integer.parseInt(((String)analysisParams.get("HOMOPOLYMER_BASES")).split(",")[0]);
		float baseQualityMin = 0;
		float alleleFreqMin = 0;
		float variantCallingThreshold = Float.parseFloat(((String)analysisParams.get("THRESHOLD_FOR_VARIANT_CALLING")).split(",")[0]);
		float alleleFracMin = 0.1f; //If in a single case the alt read is present in at least the 10% of reads it is considered.
		int qualityDelta = 0;
		
		// This value is parsed whole, without a comma split, so "0.01,0.02" throws
		// NumberFormatException.
		float alleleFrequencyLimitLow = Float.parseFloat((String) analysisParams.get("MIN_AF_LOW_FREQ"));
		
		// Checks run in order, and the first failure skips the candidate. Only candidates passing
		// every check are copied, keeping their input order.
		for(CandidateVariant canVar: canVars){
			if(canVar.isIndel)
				continue;
			// Candidates whose alternate allele equals the reference are dropped.
			if(canVar.getRefAllele() == canVar.getAltAllele())
				continue;
			// A candidate needs at least 4 alternate reads; one with 3 is dropped.
			if(canVar.getAltCount() < 4 ){
				continue;
			}
			if(canVar.getTotalCount() < totalMinReads)
				continue;
			// Drops candidates whose allele frequency is below MIN_AF_LOW_FREQ, for example 0.02
			// against a limit of 0.05.
			if(canVar.getAlleleFreq() < alleleFrequencyLimitLow)
				continue;
			// A tumour fraction under 0.1 is dropped, so 0.08 fails and 0.1 passes.
			if(canVar.getTumorF() < alleleFracMin)
				continue;
			if(canVar.getAltQuality() < baseQualityMin)
				continue;
			if(Math.abs(canVar.getAltQuality() - canVar.getRefQuality()) < qualityDelta)
				continue;
			// Strandedness must reach STRANDEDNESS, which defaults to 0 when the key is absent.
			if(canVar.getStrandedness() < strandedness)
				continue;
			
			else {
				newCanVars.add(canVar);
			}
		}
		return newCanVars;
	}
}

/*
 * Calls variants jointly for a child, mother and father, then writes them as one three-sample VCF
 * and a PED pedigree file. Process reads thresholds from the analysis method's parameter map,
 * builds the reference, and runs a PhasedPedigreeSnppetTask on the shared fork-join pool, which
 * returns the loci to report. Each locus with variants is turned into VcfEntry objects whose INFO
 * and sample columns carry per-member DP4 counts, allele fractions and a DENOVO or INHERITED
 * status. The collected de novo entries pass through Resolve, which merges calls at the same
 * position, before writeTrioSample writes them. The parameters must be set through a constructor
 * or setParameters before Process, and the static threshold that Process loads is shared by every
 * instance.
 */
package com.telvizo.variants.Algorithms.snppets;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.job.SampleInfo;
import com.telvizo.genepanel.utility.TrioSureCallDataFile;
import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.CandidateIndel;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.DiploidGenotype;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.params.IParams;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;
import com.telvizo.variants.Algorithms.snppet.models.SnppetsModel;
import com.telvizo.variants.Algorithms.tasks.snppetTasks.PhasedPedigreeSnppetTask;

import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Phaser;

import org.apache.log4j.Logger;

/**
 * The Class PedigreeSnppet.
 */
public class PedigreeSnppet extends BaseSnppets implements ISnppet{

	/** The object logger. */
	private  static Logger objLogger = Logger.getLogger(PedigreeSnppet.class.getName());
	/** The inherited variant threshold. */
	private static float INHERITED_VARIANT_THRESHOLD = 0.005F;

	/** The decimal format used for allele fractions. */
	private static DecimalFormat df2 = new DecimalFormat("#.######");

	/**
	 * Leaves snppetParameters unset, so a setParameters overload has to run before Process, which
	 * reads the job arguments, sample list and job folder through that field.
	 */
	public PedigreeSnppet(){}

	/**
	 * A null argument keeps whatever parameters are already held. Any other value is cast to
	 * SureCallJobArguements, so an IParams of another type fails with a ClassCastException.
	 */
	@Override
	public void setParameters(IParams p) throws Exception {
		if(p != null){
			this.snppetParameters = (SureCallJobArguements)p;
		}
	}

	/**
	 * Pedigree snppet.
	 *
	 * @param snppetParameters the snppet parameters
	 */
	public PedigreeSnppet(SureCallJobArguements snppetParameters){
		// Holds the arguments for the whole run; RunPedigreeSample and writeTrioSample read
		// thresholds, sample names and the job folder from them.
		this.snppetParameters = snppetParameters;
	}

	/**
	 * Chunk size handed to the pedigree task, derived from the number of loci in coords with a
	 * floor. Above 10,000 loci it is one thousandth with a floor of 500, so 20,000 gives max(500,
	 * 20) = 500 and 2,000,000 gives 2000. Otherwise it is one hundredth with a floor of 100, so
	 * 5,000 gives max(100, 50) = 100.
	 */
	@Override
	public int decideChunk() {
		if(this.coords.length > 10000)
		{
			return Math.max(500, coords.length /1000);
		}
		return Math.max(100, coords.length /100);
	}

	/**
	 * Returns false when the reference cannot be built, the pedigree task fails, or writing the
	 * output fails; an error at a single locus is printed and skipped instead.
	 */
	@Override
	public boolean Process() throws Exception {
		return RunPedigreeSample();
	}

	/**
	 * Run pedigree sample.
	 *
	 * @return true, if successful
	 */
	private boolean RunPedigreeSample()
	{
		boolean status = true;

		// The analysis method normally comes from the job arguments. If any step of that chain
		// throws, it is read instead from dataFiles, viewed as a TrioSureCallDataFile.
		try{
			analysisMethod = snppetParameters.getJobArguements().getSureCallDataFile().getAnalysisMethod();
		}catch(Exception ex){
			analysisMethod = ((TrioSureCallDataFile)(Object)dataFiles).getAnalysisMethod();
		}
		// The parameter map values are cast to String and parsed. A missing or non-numeric value
		// throws an unchecked exception that escapes this method rather than returning false.
		int qualityForLowFreqVariants = Integer.parseInt(((String) analysisMethod.getParamHashMap().get("QUALITY_VALUE_THRESHOLD_LOW_FREQ")));
		int minBaseQuality = Integer.parseInt((String) analysisMethod.getParamHashMap().get("MIN_QUALITY_FOR_BASE"));
		// Overwrites the static threshold that both de novo entry builders compare trioStatus[1]
		// against, so the latest run's value applies to every instance.
		INHERITED_VARIANT_THRESHOLD = Float.valueOf((String) analysisMethod.getParamHashMap().get("VARIANT_PROBABILITY_THRESHOLD")).floatValue();
		int nChunk = decideChunk();

		ReferenceSequence ref = null;
		// An IOException while building the reference ends the run with false before any locus is
		// processed.
		try
		{
			ref = SequenceFactory.MakeReference(this.snppetParameters);
		}catch(IOException ex){ex.printStackTrace(); return false;}

		boolean baqCorrect= Boolean.parseBoolean((String) analysisMethod.getParamHashMap().get("USE_BAQ_MODEL"));
		try{
			// The task receives a fresh Phaser together with the loci, input and index files,
			// chunk size, quality limits, the mutation read-depth threshold, the filters, the
			// reference and the BAQ switch. It is run through invoke on the pool obtained from
			// SureCallFJPool.
			PhasedPedigreeSnppetTask task = new PhasedPedigreeSnppetTask(new Phaser(), coords, inputFiles, indexFiles, nChunk, qualityForLowFreqVariants, minBaseQuality, SnppetFilters.mutationReadDepthTheshold, SnppetFilters, ref, baqCorrect);
			SureCallFJPool.GetFJPool().invoke( task );
			// coords is replaced by the loci the task returns, and the loop below iterates these,
			// so a locus is reported only if the task hands it back.
			coords = task.getLoci();
			if(coords == null || coords.length == 0)	
				coords = task.getLoci();
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}

		// Run-wide accumulators. The per-locus maps from ResolveDenovoStatus are merged into them
		// by key: 0 de novo, 1 child, 2 mother, 3 father.
		List<VcfEntry> denovoEntries = new ArrayList<VcfEntry>();
		List<VcfEntry> childEntries = new ArrayList<VcfEntry>();
		List<VcfEntry> motherEntries = new ArrayList<VcfEntry>();
		List<VcfEntry> fatherEntries = new ArrayList<VcfEntry>();

		// One iterator over outputName is shared by every entry built for every locus and is
		// handed to each VcfEntry constructor as its parser.
		VcfFileIterator vcfp =  new VcfFileIterator(this.outputName);

		// Loci are handled one at a time in the order the task returned them. A locus whose
		// processing throws is printed and skipped, and the loop continues with the next.
		for(Locus coord : coords)
		{
			// A locus without variants produces no entries, so it is skipped before any VCF text
			// is built.
			if(!coord.HasVariants())
				continue;
			try{
				// An empty map means none of the three members had variants at this locus.
				TIntObjectHashMap<List<VcfEntry>> trioRes = this.ResolveDenovoStatus(coord, this.outputName, vcfp);
				if(trioRes==null || trioRes.isEmpty())
					continue;
				if(trioRes.containsKey(0)){
					denovoEntries.addAll(trioRes.get(0));
				}
				if(trioRes.containsKey(1)){
					childEntries.addAll(trioRes.get(1));
				}
				if(trioRes.containsKey(2)){
					motherEntries.addAll(trioRes.get(2));
				}
				if(trioRes.containsKey(3)){
					fatherEntries.addAll(trioRes.get(3));
				}
				// Releases the locus data once its entries have been copied into the run-wide
				// lists. A locus that threw above does not reach this call.
				coord.free();
				coord = null;
				
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		// Any exception while writing, including an IOException, or while shutting down the shared
		// pool makes the method return false. The pool is shut down only after the output has been
		// written.
		try{
			this.writeTrioSample(this.outputName, denovoEntries, childEntries, motherEntries, fatherEntries);
			coords = null;
			SureCallFJPool.shutdownPool(SureCallFJPool.GetFJPool());
		}catch(Exception ex)
		{ex.printStackTrace(); status = false;}

		return status;
	}

	/**
	 * Resolve denovo status.
	 *
	 * @param loc the loc
	 * @param baseFileName the base file name
	 * @param vcfParser the vcf parser
	 * @return map holding the denovo entries of the locus under key 0
	 */
	private TIntObjectHashMap<List<VcfEntry>> ResolveDenovoStatus(Locus loc,String baseFileName, VcfFileIterator vcfParser)
	{
		// An initial capacity of 4 with load factor 0.9 fits the four keys the caller looks up.
		TIntObjectHashMap<List<VcfEntry>> trioResults = new TIntObjectHashMap<List<VcfEntry>>(4, 0.90f);
		List<VcfEntry> denovoEntries = new LinkedList<VcfEntry>();
		List<VcfEntry> childEntries = new LinkedList<VcfEntry>();
		List<VcfEntry> motherEntries = new LinkedList<VcfEntry>();
		List<VcfEntry> fatherEntries = new LinkedList<VcfEntry>();

		// With no variants in any member, the empty map is returned and the caller skips the
		// locus.
		if(!loc.haschildVariants && !loc.hasMotherVariants && !loc.hasFatherVariants)
			return trioResults;

		// Each member's variant map keeps its CandidateSNP list under key 0. Every SNP becomes an
		// entry through GetNormalEntryForSNP, and one that throws, for example because REF equals
		// ALT or DP4 is unset, is silently dropped.
		if(loc.hasMotherVariants)
		{
			String chrName = loc.getChr();
			TIntObjectHashMap motherVars = loc.getMotherVars();
			if(motherVars != null && !motherVars.isEmpty()) {
				List<CandidateSNP> snps = (List<CandidateSNP>) motherVars.get(0);
				for(int k = 0; k < snps.size(); k++)
				{
					CandidateSNP csnp = snps.get(k);
					try{
						VcfEntry finalE = null;
						finalE = this.GetNormalEntryForSNP(vcfParser, csnp, k, chrName);
						motherEntries.add(finalE);
					}catch(Exception ex)
					{
					}
				}
				// Sorting uses VcfEntry's natural ordering.
				Collections.sort(motherEntries);
			}
			vcfParser.close();
		}

		if(loc.hasFatherVariants)
		{
			String chrName = loc.getChr();
			TIntObjectHashMap fatherVars = loc.getFatherVars();
			if(fatherVars != null && !fatherVars.isEmpty()) {
				List<CandidateSNP> snps = (List<CandidateSNP>) fatherVars.get(0);
				for(int k = 0; k < snps.size(); k++)
				{
					CandidateSNP csnp = snps.get(k);
					try{
						VcfEntry finalE = null;
						finalE = this.GetNormalEntryForSNP(vcfParser, csnp, k, chrName);
						fatherEntries.add(finalE);
					}catch(Exception ex)
					{
					}
				}
				Collections.sort(fatherEntries);
			}
			vcfParser.close();
		}


		if(loc.haschildVariants)
		{
			String chrName = loc.getChr();
			TIntObjectHashMap childVars = loc.getChildVar();
			if(childVars != null && !childVars.isEmpty()) {
				List<CandidateSNP> snps = (List<CandidateSNP>) childVars.get(0);
				// Child SNPs with fewer alternate reads than the filter's somaticReadDepth are
				// left out here; with a threshold of 3, a SNP with 2 alt reads is skipped. The de
				// novo pass below does not apply this threshold.
				int thresholdCount = this.SnppetFilters.somaticReadDepth;
				for(int k = 0; k < snps.size(); k++)
				{
					CandidateSNP csnp = snps.get(k);
					if(csnp.getAltCount() < thresholdCount)
					{
						continue;
					}
					try{
						VcfEntry finalE = null;
						finalE = this.GetNormalEntryForSNP(vcfParser, csnp, k, chrName);
						childEntries.add(finalE);
					}catch(Exception ex)
					{
					}
				}
				Collections.sort(childEntries);
			}
			vcfParser.close();
		}

		// This second pass over the child's variants builds the de novo-resolved entries: SNPs
		// from key 0, then the CandidateIndel lists at keys 2 and 1. All of them go through
		// builders that return null when no trio status was computed.
		if(loc.haschildVariants)
		{
			String chrName = loc.getChr();
			TIntObjectHashMap childVars = loc.getChildVar();
			if(childVars != null && !childVars.isEmpty()) {
				List<CandidateSNP> snps = (List<CandidateSNP>) childVars.get(0);
				for(int k = 0; k < snps.size(); k++)
				{
					CandidateSNP csnp = snps.get(k);
					try{
						VcfEntry finalE = null;
						// A null result means the SNP has no trioStatus, so it is not reported.
						finalE = this.GetDenovoResolvedEntryForSNP(vcfParser, csnp, k, chrName);
						if(finalE != null)
							denovoEntries.add(finalE);
					}catch(Exception ex)
					{
					}
				}
				Collections.sort(denovoEntries);

				//get indels
				List<CandidateIndel> indels = (List<CandidateIndel>) childVars.get(2);
				for(int m = 0; m < indels.size(); m++)
				{
					CandidateIndel cindel = indels.get(m);
					try{
						VcfEntry finalE = null;
						finalE = this.GetDenovoResolvedEntryForIndel(vcfParser, cindel, m, chrName);
						if(finalE != null)
							denovoEntries.add(finalE);
					}catch(Exception ex)
					{
					}
				}

				// Key 1 holds a second CandidateIndel list, read as deletions and handled the same
				// way as the list at key 2.
				List<CandidateIndel> dels = (List<CandidateIndel>) childVars.get(1);
				for(int m = 0; m < dels.size(); m++)
				{
					CandidateIndel cindel = dels.get(m);
					try{
						VcfEntry finalE = this.GetDenovoResolvedEntryForIndel(vcfParser, cindel, m, chrName);
						if(finalE != null)
							denovoEntries.add(finalE);
					}catch(Exception ex)
					{
					}
				}

				// The final sort puts this locus's SNP and indel entries into a single order.
				Collections.sort(denovoEntries);
			}
			vcfParser.close();
		}
		// Only the de novo list is stored, under key 0.
		trioResults.put(0, denovoEntries);


		return trioResults;
	}

	/**
	 * Gets the denovo resolved entry for snp.
	 *
	 * @param vcfParser the vcf parser
	 * @param csnp the csnp
	 * @param k the k
	 * @param chrName the chr name
	 * @return the denovo resolved entry for snp
	 * @throws Exception the exception
	 */
	private VcfEntry GetDenovoResolvedEntryForSNP(VcfFileIterator vcfParser,
			CandidateSNP csnp, int k, String chrName) throws Exception {

		// Without trioStatus there is no status or TRIO_QUALITY to report, so null is returned and
		// the caller skips the SNP.
		if(csnp.trioStatus == null)
			return null;

		VcfEntry entry = null;

		float[] trioStat = csnp.trioStatus;
		String genotype = csnp.trioGenotype;

		// The line starts with CHROM, POS and an empty ID column, each followed by a tab; REF is
		// the single reference base, turned into text from its byte value.
		StringBuffer buffer = new StringBuffer();
		String tab = "\t";
		buffer.append(chrName);
		buffer.append(tab);
		buffer.append(csnp.getPosition());
		buffer.append(tab);
		buffer.append("");
		buffer.append(tab);
		String alts ="";
		String ref = "" + ((char)csnp.getRefAllele());

		if(csnp.getAltMultiAlleles() != null)
		{
			// Multi-allelic ALT separates the bases with commas, e.g. bases A and G
			// give "A,G".
			for(byte a: csnp.getAltMultiAlleles())
			{
				if(alts.length() > 0)
					alts += ",";
				alts += ((char)a);
			}
		}else
			alts += ((char)csnp.getAltAllele());

		// A REF equal to ALT, ignoring case, throws, and the caller's catch drops the SNP.
		if(ref.equalsIgnoreCase(alts))
			throw new Exception("invalid alt");
		buffer.append(ref);
		buffer.append(tab);
		buffer.append(alts);
		buffer.append(tab);
		// QUAL is |log10(logOdds) × 10 × altQuality|, truncated to int and capped at 255. For
		// example, logOdds 100 and altQuality 3 give 2 × 10 × 3 = 60, while logOdds 100000 and
		// altQuality 30 give 1500, which is capped to 255.
		buffer.append((int)Math.min(255, Math.abs(Math.log10(csnp.getLogOdds()) * 10 * csnp.getAltQuality())));
		buffer.append(tab);
		buffer.append("Pass");
		buffer.append(tab);

		StringBuffer infoBuffer = new StringBuffer();
		String infoSeparator = ";";
		infoBuffer.append("DP=");
		infoBuffer.append(csnp.getTotalDepth());
		infoBuffer.append(infoSeparator);

		// DP4 is read as twelve counts: child at 0–3, mother at 4–7, father at 8–11. The
		// copyOfRange calls below split it along those boundaries.
		int[] DP4 = csnp.getDP4();
		int[] directionalDP4 = csnp.getDirectionalDP4();
		double af = csnp.getAF();

		int alleleCount = 2;
		String allelefraction = "";

		if(DP4 != null)
		{

			allelefraction = "";

			// Out-of-range fractions are clamped: anything above 1 becomes 1.0 and anything below
			// 0 becomes 0.1.
			if(af > 1.0)
			{
				objLogger.debug("af1 is " + af + " which is greater than 1 so setting it to 1.0");
				af = 1.0;
			}else if(af < 0.0)
			{
				objLogger.debug("af1 is " + af + " which is less than 0 so setting it to 0.1");
				af = 0.10F;
			}

			String aCount = Arrays.toString(Arrays.copyOfRange(DP4, 0, 4));
			String aCount1 = Arrays.toString(Arrays.copyOfRange(DP4, 4, 8));
			String aCount2 = Arrays.toString(Arrays.copyOfRange(DP4, 8, 12));

			infoBuffer.append("DP4=");
			// Arrays.toString gives text such as [12, 3, 4, 5]; removing the spaces after the
			// commas and the brackets leaves 12,3,4,5 for the INFO value.
			infoBuffer.append(aCount.replaceAll(",(\\s+)", ",").replace("[", "").replace("]", ""));
			infoBuffer.append(infoSeparator);

			infoBuffer.append("DP4_MOTHER=");
			infoBuffer.append(aCount1.replaceAll(",(\\s+)", ",").replace("[", "").replace("]", ""));
			infoBuffer.append(infoSeparator);

			infoBuffer.append("DP4_FATHER=");
			infoBuffer.append(aCount2.replaceAll(",(\\s+)", ",").replace("[", "").replace("]", ""));
			infoBuffer.append(infoSeparator);
			infoBuffer.append(infoSeparator);

			infoBuffer.append("AF1=");
			// With several alt fractions, each is formatted with df2 and joined by commas, and AN
			// becomes 1 plus their count. Fractions 0.25 and 0.3333333 give AF1=0.25,0.333333 and
			// AN=3. A biallelic site reports the clamped af and AN=2.
			if(csnp.getAltMultAF() != null)
			{
				alleleCount = 1 + csnp.getAltMultAF().length;
				for(double g: csnp.getAltMultAF())
				{
					allelefraction += df2.format(g) + ",";
				}
				allelefraction = allelefraction.substring(0, allelefraction.lastIndexOf(","));
				infoBuffer.append(allelefraction);
			}else
				infoBuffer.append("" + df2.format(af));

			infoBuffer.append(infoSeparator);

			infoBuffer.append("AN=");
			infoBuffer.append("" + alleleCount);
			infoBuffer.append(infoSeparator);

			// Consensus read counts are added only when the filters ask for them.
			if(this.SnppetFilters != null && this.SnppetFilters.reportConsensusStatsInVCF())
			{
				infoBuffer.append("SINGLE_CONSENSUS=" + csnp.getSingleConsensusRead() + infoSeparator);
				infoBuffer.append("DUPLEX_CONSENSUS=" + csnp.getDuplexConsensusRead() + infoSeparator);
			}

			String geno = "GT:DP:AF";

			// maps allele bases to their genotype index
			HashMap<Character, Integer> gmap = new HashMap<Character, Integer>();
			gmap.put(ref.charAt(0), 0);
			if(alts.indexOf(",") == -1)
				gmap.put(alts.charAt(0), 1);
			else
			{
				// For ALT A,G the comma sits at index 1, so A maps to 1 and G to 2. Only the first
				// two alternate bases get an index.
				int first = alts.indexOf(",");
				gmap.put(alts.charAt(first-1), 1);
				gmap.put(alts.charAt(first+1), 2);
			}

			double[] parentalAbundance = csnp.getParentAF();

			String genotypeString = "";
			// trioGenotype is split on '/' into one part per sample, and each base in a part is
			// mapped through gmap. With REF A and ALT G, a part GA becomes 1/0, which is then
			// rewritten to 0/1.
			String[] genotypesArr = genotype.split("/");

			for(int g=0; g < genotypesArr.length; g++)
			{
				String unresolvedGenotypeString = "";

				for(int j = 0; j < genotypesArr[g].length(); j++)
				{
					unresolvedGenotypeString += gmap.get(genotypesArr[g].charAt(j));
					if(j < genotypesArr[g].length()-1)
						unresolvedGenotypeString += "/";
				}

				if(unresolvedGenotypeString.equalsIgnoreCase("1/0"))
				{
					unresolvedGenotypeString = "0/1";
				}

				int dpcount = 0;
				String afValue = "";
				// Each sample column gets GT:DP:AF, where DP is the sum of that member's four DP4
				// counts. At a biallelic site, AF is the child's af and then parentalAbundance
				// read as mother at 0 and father at 1. Otherwise it is read as two values per
				// parent, mother at 0–1 and father at 2–3.
				if(g == 0)
				{
					int[] tempDP4 = Arrays.copyOfRange(DP4, 0, 4);
					dpcount = sumDP4values(tempDP4);
					if(alleleCount == 2)
						afValue = df2.format(af);
					else
						afValue = allelefraction;
				}
				else if(g == 1)
				{
					int[] tempDP4 = Arrays.copyOfRange(DP4, 4, 8);
					dpcount = sumDP4values(tempDP4);
					if(alleleCount == 2)
						afValue = df2.format(parentalAbundance[0]);
					else
						afValue = df2.format(parentalAbundance[0]) + "," + df2.format(parentalAbundance[1]);

				}
				else if(g == 2)
				{
					int[] tempDP4 = Arrays.copyOfRange(DP4, 8, 12);
					dpcount = sumDP4values(tempDP4);
					if(alleleCount == 2)
						afValue = df2.format(parentalAbundance[1]);
					else
						afValue = df2.format(parentalAbundance[2]) + "," + df2.format(parentalAbundance[3]);
				}

				unresolvedGenotypeString = unresolvedGenotypeString + ":" + dpcount + ":" + afValue;
				genotypeString += unresolvedGenotypeString + tab;
			}
			// A trioStatus[1] below the threshold marks the call DENOVO. With the threshold at
			// 0.005, a value of 0.001 gives DENOVO and 0.02 gives INHERITED. The same value is
			// then reported as TRIO_QUALITY.
			if(csnp.trioStatus[1] < INHERITED_VARIANT_THRESHOLD)
			{
				infoBuffer.append("STATUS=");
				infoBuffer.append("DENOVO");
			}else
			{
				infoBuffer.append("STATUS=");
				infoBuffer.append("INHERITED");
			}

			infoBuffer.append(infoSeparator);
			infoBuffer.append("TRIO_QUALITY=");
			infoBuffer.append("" + df2.format(csnp.trioStatus[1]));
			infoBuffer.append(infoSeparator);

			// first half of the parental fractions belongs to the mother, second half to the father
			if(parentalAbundance != null)
			{
				String mstr = "";
				String fstr = "";
				// Comparing j with length/2.0 also splits odd lengths. With three values (half =
				// 1.5) the mother gets indices 0 and 1 and the father only index 2; with four
				// values each parent gets two.
				for(int j = 0; j < parentalAbundance.length; j++)
				{
					if(j <  (parentalAbundance.length * 1.0)/2.0  )
					{
						mstr += df2.format(parentalAbundance[j]);
						if(j +1 < (parentalAbundance.length * 1.0)/2.0 )
							mstr += ",";
					}
					else
					{
						fstr += df2.format(parentalAbundance[j]);
						if(j + 1 < parentalAbundance.length )
						{
							fstr += ",";
						}
					}
				}
				infoBuffer.append("MotherAF=");
				infoBuffer.append("" + mstr);
				infoBuffer.append(infoSeparator);

				infoBuffer.append("FatherAF=");
				infoBuffer.append("" + fstr);
				infoBuffer.append(infoSeparator);

			}

			// The full line is the fixed columns, the INFO text, the FORMAT key and the three
			// sample columns, with a tab after the last sample. VcfEntry parses it back into an
			// entry.
			String completeEntry = buffer.toString() + infoBuffer.toString();
			completeEntry += tab + geno + tab + genotypeString;
			entry = new VcfEntry(vcfParser, completeEntry, k, true);

			return entry;
		}
		else
		{
			throw new Exception("dp4 not set");
		}
	}

	/**
	 * Gets the denovo resolved entry for indel.
	 *
	 * @param vcfParser the vcf parser
	 * @param indel the indel
	 * @param k the k
	 * @param chrName the chr name
	 * @return the denovo resolved entry for indel
	 * @throws Exception the exception
	 */
	private VcfEntry GetDenovoResolvedEntryForIndel(VcfFileIterator vcfParser,
			CandidateIndel indel, int k, String chrName) throws Exception {


		// Works like the SNP builder, but REF and ALT are whole strings taken from the indel, and
		// the allele fraction is computed here rather than read from the candidate.
		if(indel.trioStatus == null)
			return null;

		VcfEntry entry = null;

		float[] trioStat = indel.trioStatus;
		String genotype = indel.trioGenotype;

		StringBuffer buffer = new StringBuffer();
		String tab = "\t";
		buffer.append(chrName);
		buffer.append(tab);
		buffer.append(indel.getPosition());
		buffer.append(tab);
		buffer.append("");
		buffer.append(tab);
		String alts ="";
		alts = indel.getAlt();
		String ref = indel.getRef();

		// As with SNPs, a REF equal to ALT throws and the caller drops the indel.
		if(ref.equalsIgnoreCase(alts))
			throw new Exception("invalid alt");
		buffer.append(ref);
		buffer.append(tab);
		buffer.append(alts);
		buffer.append(tab);
		// QUAL uses the same capped formula as the SNP builder.
		buffer.append((int)Math.min(255, Math.abs(Math.log10(indel.getLogOdds()) * 10 * indel.getAltQuality())));
		buffer.append(tab);
		buffer.append("Pass");
		buffer.append(tab);

		StringBuffer infoBuffer = new StringBuffer();
		String seperator = ";";
		infoBuffer.append("DP=");
		infoBuffer.append(indel.getTotalDepth());
		infoBuffer.append(seperator);

		int[] DP4 = indel.getDP4();
		if(DP4 != null)
		{
			double af = 0;
			int altCount = indel.getAltCount();
			// Allele fraction is alt / child DP4 sum (DP4's slots 2 and 3 already hold the alt
			// reads); e.g. DP4 child counts summing to 40 with 10 alt reads give 10/40 = 0.25.
			af = altCount * 1.0 / (DP4[0]+DP4[1]+DP4[2]+DP4[3]);

			// If the child's four counts sum to zero and altCount is positive, the double division
			// yields Infinity, which the first branch clamps to 1.0.
			if(af > 1.0)
			{
				objLogger.debug("af1 is " + af + " which is greater than 1 so setting it to 1.0");
				af = 1.0F;
			}else if(af < 0.0)
			{
				objLogger.debug("af1 is " + af + " which is less than 0 so setting it to 0.1");
				af = 0.10F;
			}

			String aCount = Arrays.toString(Arrays.copyOfRange(DP4, 0, 4));
			String aCount1 = Arrays.toString(Arrays.copyOfRange(DP4, 4, 8));
			String aCount2 = Arrays.toString(Arrays.copyOfRange(DP4, 8, 12));

			infoBuffer.append("DP4=");
			infoBuffer.append(aCount.replaceAll(",(\\s+)", ",").replace("[", "").replace("]", ""));
			infoBuffer.append(seperator);

			infoBuffer.append("DP4_MOTHER=");
			infoBuffer.append(aCount1.replaceAll(",(\\s+)", ",").replace("[", "").replace("]", ""));
			infoBuffer.append(seperator);

			infoBuffer.append("DP4_FATHER=");
			infoBuffer.append(aCount2.replaceAll(",(\\s+)", ",").replace("[", "").replace("]", ""));
			infoBuffer.append(seperator);
			infoBuffer.append(seperator);

			infoBuffer.append("AF1=");
			infoBuffer.append("" + df2.format(af));
			infoBuffer.append(seperator);

			infoBuffer.append("AN=");
			infoBuffer.append("2");
			infoBuffer.append(seperator);

			if(this.SnppetFilters != null && this.SnppetFilters.reportConsensusStatsInVCF())
			{
				infoBuffer.append("SINGLE_CONSENSUS=" + indel.getSingleConsensusRead() + seperator);
				infoBuffer.append("DUPLEX_CONSENSUS=" + indel.getDuplexConsensusRead() + seperator);
			}

			String geno = "GT:DP:AF";

			HashMap<String, Integer> gmap = new HashMap<String, Integer>();

			if(indel.isDel())
			{
				gmap.put(ref, 0);
				gmap.put(String.valueOf(alts.charAt(0)), 1);
			}else
			{
				gmap.put(String.valueOf(ref.charAt(0)), 0);
				gmap.put(alts, 1);
			}

			double[] parentalAbundance = indel.getParentAF();

			String genotypeString = "";
			// trioGenotype is again split on '/' into child, mother and father parts.
			String[] genotypesArr = genotype.split("/");

			for(int g=0; g < genotypesArr.length; g++)
			{
				String unresolvedGenotypeString = "";
				// Indel genotypes depend only on the length of each part and on the child's af. A
				// part longer than one character gives 0/1, or 1/1 when af exceeds 0.95, and a
				// single character gives 0/0. With af 0.97, every two-character part becomes 1/1.
				if(genotypesArr[g].length() > 1 && af <= 0.95)
					unresolvedGenotypeString += "0/1";
				else if(genotypesArr[g].length() > 1 && af > 0.95)
					unresolvedGenotypeString += "1/1";
				else
					unresolvedGenotypeString += "0/0";

				int dpcount = 0;
				double afValue = 0.0;
				// DP per member comes from the DP4 slices as in the SNP builder. AF is the child's
				// af, then parentalAbundance[0] for the mother and [1] for the father.
				if(g == 0)
				{
					int[] tempDP4 = Arrays.copyOfRange(DP4, 0, 4);
					dpcount = sumDP4values(tempDP4);
					afValue = af;
				}
				else if(g == 1)
				{
					int[] tempDP4 = Arrays.copyOfRange(DP4, 4, 8);
					dpcount = sumDP4values(tempDP4);
					afValue = parentalAbundance[0];

				}
				else if(g == 2)
				{
					int[] tempDP4 = Arrays.copyOfRange(DP4, 8, 12);
					dpcount = sumDP4values(tempDP4);
					afValue = parentalAbundance[1];
				}
				unresolvedGenotypeString = unresolvedGenotypeString + ":" + dpcount + ":" + df2.format(afValue);
				genotypeString += unresolvedGenotypeString + tab;
			}

			String completeEntry = buffer.toString() + infoBuffer.toString();
			completeEntry += tab + geno + tab + genotypeString;

			// STATUS, TRIO_QUALITY and the parental fractions are appended after completeEntry was
			// first built, which is why the line is assembled again below before it is parsed.
			if(indel.trioStatus[1] < INHERITED_VARIANT_THRESHOLD)
			{
				infoBuffer.append("STATUS=");
				infoBuffer.append("DENOVO");
			}else
			{
				infoBuffer.append("STATUS=");
				infoBuffer.append("INHERITED");
			}


			infoBuffer.append(seperator);
			infoBuffer.append("TRIO_QUALITY=");
			infoBuffer.append("" + df2.format(indel.trioStatus[1]));
			infoBuffer.append(seperator);

			if(parentalAbundance != null)
			{
				infoBuffer.append("MotherAF=");
				infoBuffer.append("" + df2.format(parentalAbundance[0]));
				infoBuffer.append(seperator);

				infoBuffer.append("FatherAF=");
				infoBuffer.append("" + df2.format(parentalAbundance[1]));
				infoBuffer.append(seperator);
			}

			completeEntry = buffer.toString() + infoBuffer.toString();
			completeEntry += tab + geno + tab + genotypeString;
			entry = new VcfEntry(vcfParser, completeEntry + "", k, true);

			return entry;
		}
		else
		{
			throw new Exception("dp4 not set");
		}
	}

	/**
	 * Collapses entries sharing a start position and drops duplicated calls.
	 *
	 * @param trioList the trio list
	 * @return the list
	 */
	private List<VcfEntry> Resolve(List<VcfEntry> trioList)
	{
		// An empty or single-entry list is returned unchanged, as the same list object.
		if(trioList.size() <= 1)
			return trioList;
		List<VcfEntry> myList  = new ArrayList<VcfEntry>();
		int k = 1;
		myList.add(trioList.get(0));
		// The first pass walks the input in order, with k one past the entry under inspection.
		// Only neighbours are compared, so it relies on entries with the same start being
		// adjacent.
		while(k <= trioList.size())
		{
			VcfEntry entry = trioList.get(k-1);
			// An entry whose REF or first ALT is longer than 50 bases is not carried forward.
			if((entry.isMnp() || entry.isMixedInDel())
					&& (entry.getAlts()[0].length() > 50 || entry.getRef().length() > 50))
			{
				k++;
				continue;
			}
			if(entry.getAlts()[0].length() > 50 || entry.getRef().length() > 50)
			{
				k++;
				continue;
			}
			// A QUAL of 0 is raised to 20 before the entry is kept.
			if(entry.getQuality() == 0)
				entry.setQuality(20);
			// Within a run of entries sharing a start, the current entry is replaced by the next
			// one when its AF1 is not higher and both have equal ALT and REF lengths; otherwise
			// the current entry is added and the next becomes current. Two SNPs at one position
			// with AF1 0.2 and 0.4 leave only the 0.4 entry. A comma in AF1 ends the comparison.
			while(k < trioList.size() && entry.getStart() == trioList.get(k).getStart())
			{
				System.out.println("writing Trio " + entry);
				if(entry.getInfo("AF1").indexOf(",") > -1)
				{
					System.out.println("writing Trio "+ entry);
					break;
				}
				//check for the allele fraction
				if(Float.parseFloat(entry.getInfo("AF1")) <= Float.parseFloat(trioList.get(k).getInfo("AF1"))
						&&   entry.getAltsStr().length() ==  trioList.get(k).getAltsStr().length() && entry.getRef().length() == trioList.get(k).getRef().length())
				{
					//keep the other option
					entry = trioList.get(k);
					k++;
				}else
				{
					//add to result
					myList.add(entry);
					entry = trioList.get(k);
					k++;
				}
			}
			myList.add(entry);
			k++;
		}

		// The second pass sorts the kept entries and compares each one with its predecessor. When
		// both are SNPs, both deletions or both insertions, on the same chromosome and start and
		// with the same first ALT, the earlier entry is kept and the later one is skipped by
		// advancing i.
		Collections.sort(myList);
		if (myList.size() <= 1)
			return myList;
		else {
			List<VcfEntry> resolvedTrio = new ArrayList<VcfEntry>();
			for (int i = 1; i < myList.size(); i++) {
				VcfEntry retain = myList.get(i);
				VcfEntry comparer = myList.get(i - 1);
				if (comparer.isSnp() && retain.isSnp()) {
					if (retain.getChromosomeNameOri().equalsIgnoreCase(comparer.getChromosomeNameOri()) && retain.getStart() == comparer.getStart()) {
						if (retain.getAlts()[0].equalsIgnoreCase(comparer.getAlts()[0])) {
							resolvedTrio.add(comparer);
							i++;
						} else {
							resolvedTrio.add(comparer);
						}
					} else {
						resolvedTrio.add(comparer);
					}
				} else if (comparer.isInDel() && retain.isInDel()) {
					if (comparer.isDel() && retain.isDel()) {
						if (retain.getChromosomeNameOri().equalsIgnoreCase(comparer.getChromosomeNameOri()) && retain.getStart() == comparer.getStart()) {
							if (retain.getAlts()[0].equalsIgnoreCase(comparer.getAlts()[0])) {
								resolvedTrio.add(comparer);
								i++;
							} else {
								resolvedTrio.add(comparer);
							}
						} else {
							resolvedTrio.add(comparer);
						}
					} else if (comparer.isIns() && retain.isIns()) {
						if (retain.getChromosomeNameOri().equalsIgnoreCase(comparer.getChromosomeNameOri()) && retain.getStart() == comparer.getStart()) {
							if (retain.getAlts()[0].equalsIgnoreCase(comparer.getAlts()[0])) {
								resolvedTrio.add(comparer);
								i++;
							} else {
								resolvedTrio.add(comparer);
							}
						} else {
							resolvedTrio.add(comparer);
						}
					} else
						resolvedTrio.add(comparer);
				}
				else
					resolvedTrio.add(comparer);
			}

			// The loop adds only predecessors, so the last sorted entry is appended unless an
			// equal entry is already in the result.
			if(!resolvedTrio.contains(myList.get(myList.size()-1)))
				resolvedTrio.add(myList.get(myList.size()-1));

			return resolvedTrio;
		}
	}

	/**
	 * Write trio sample.
	 *
	 * @param outputName the output name
	 * @param denovoEntries the denovo entries
	 * @param childEntries the child entries
	 * @param motherEntries the mother entries
	 * @param fatherEntries the father entries
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void writeTrioSample(String outputName,
			List<VcfEntry> denovoEntries, List<VcfEntry> childEntries,
			List<VcfEntry> motherEntries, List<VcfEntry> fatherEntries) throws IOException {
		// The de novo entries are reduced by Resolve before they are written.
		List<VcfEntry> resolvedTrioEntries = this.Resolve(denovoEntries);
		BufferedWriter out = new BufferedWriter(new FileWriter(outputName));
		// Sample info entries 0, 1 and 2 are taken as child, mother and father. A null or empty
		// name falls back to a fixed default, so the header and PED rows still name three samples.
		String child = ((SampleInfo)this.snppetParameters.getSampleInfo().get(0)).getSampleName();
		if(child == null || child.isEmpty())
		{
			child = "DefaultSample1";
		}
		String mother = ((SampleInfo)this.snppetParameters.getSampleInfo().get(1)).getSampleName();
		if(mother == null || mother.isEmpty())
		{
			mother = "DefaultSample2";
		}
		String father = ((SampleInfo)this.snppetParameters.getSampleInfo().get(2)).getSampleName();
		if(father == null || father.isEmpty())
		{
			father = "DefaultSample3";
		}

		String child_vcf = this.snppetParameters.getJobFolderPath() + File.separator + child + ".vcf";
		String mother_vcf = this.snppetParameters.getJobFolderPath() + File.separator + mother + ".vcf";
		String father_vcf = this.snppetParameters.getJobFolderPath() + File.separator + father + ".vcf";

		// The header's sample columns follow the same child, mother and father order as the sample
		// columns in each entry. The header has no trailing newline, so one is written here.
		out.write(this.getHeaderTrioSample(child, mother, father));
		out.write("\n");
		int t = 0;
		// Null entries are skipped; every other entry is written as one line through its toString.
		for(VcfEntry result : resolvedTrioEntries)
		{
			if(result == null)
				continue;
			result.getVcfGenotypes();
			t = 0;

			out.write(result.toString() + "\n");
		}
		out.close();

		List<String> vcfList = new ArrayList<String>();
		vcfList.add(outputName);
		// The written file is registered as the job's only output VCF.
		this.snppetParameters.setOutputVCFList(vcfList);

		// Trio.ped is written into the job folder after the VCF is closed.
		this.writeTrioPEDfile(this.snppetParameters.getJobFolderPath() + File.separator + "Trio.ped", child, mother, father);
	}

	/**
	 * Gets the normal entry for snp.
	 *
	 * @param vcfParser the vcf parser
	 * @param csnp the csnp
	 * @param k the k
	 * @param chrName the chr name
	 * @return the normal entry for snp
	 * @throws Exception the exception
	 */
	private VcfEntry GetNormalEntryForSNP(VcfFileIterator vcfParser,
			CandidateSNP csnp, int k, String chrName) throws Exception {

		// Builds a plain entry for one member without trio INFO fields. The genotype likelihood
		// model is run on csnp before the line is built.
		SnppetsModel model = new SnppetsModel(2, 0.1F/1000F);
		model.getGenotypeLikelihoods(csnp);

		float[] trioStat = csnp.trioStatus;
		String genotype = csnp.trioGenotype;

		StringBuffer buffer = new StringBuffer();
		String tab = "\t";
		buffer.append(chrName);
		buffer.append(tab);
		buffer.append(csnp.getPosition());
		buffer.append(tab);
		buffer.append("");
		buffer.append(tab);
		String alts ="";
		String ref = "" + ((char)csnp.getRefAllele());

		if(csnp.getAltMultiAlleles() != null)
		{
			for(byte a: csnp.getAltMultiAlleles())
			{
				if(alts.length() > 0)
					alts += ",";
				alts += ((char)a);
			}
		}else
			alts += ((char)csnp.getAltAllele());

		if(ref.equalsIgnoreCase(alts))
			throw new Exception("invalid alt");
		buffer.append(ref);
		buffer.append(tab);
		buffer.append(alts);
		buffer.append(tab);
		buffer.append((int)Math.min(255, Math.abs(Math.log10(csnp.getLogOdds()) * 10 * csnp.getAltQuality())));
		buffer.append(tab);
		buffer.append("Pass");
		buffer.append(tab);

		StringBuffer infoBuffer = new StringBuffer();
		String seperator = ";";
		infoBuffer.append("DP=");
		infoBuffer.append(csnp.getTotalDepth());
		infoBuffer.append(seperator);

		int[] DP4 = csnp.getDP4();
		if(DP4 != null)
		{
			float af = 0;
			// AF1 here is 1 minus the reference reads over the total depth: 30 forward and 30
			// reverse reference reads at depth 100 give 1 − 60/100 = 0.4. A zero depth with any
			// reference reads gives −Infinity, which the clamp turns into 0.1.
			af = 1.0F - (float)(DP4[0] + DP4[1])/ (float)csnp.getTotalDepth();
			if(af > 1.0F)
			{
				objLogger.debug("af1 is " + af + " which is greater than 1 so setting it to 1.0");
				af = 1.0F;
			}else if(af < 0.0F)
			{
				objLogger.debug("af1 is " + af + " which is less than 0 so setting it to 0.1");
				af = 0.10F;
			}

			// Only the first four DP4 counts are used, and the same text is reported as both DP4
			// and STDP4.
			String dp4 = "" + DP4[0] + "," + DP4[1] + "," + DP4[2] + "," + DP4[3];
			String df4Ref = dp4;
			String sdp4 = dp4;

			infoBuffer.append("DP4=");
			infoBuffer.append(df4Ref);
			infoBuffer.append(seperator);

			infoBuffer.append("STDP4=");
			infoBuffer.append(sdp4);
			infoBuffer.append(seperator);

			infoBuffer.append("AF1=");
			// Multi-allelic fractions are joined using Double's own text form rather than df2, so
			// they are not rounded to six places.
			if(csnp.getAltMultAF() != null)
			{
				String str = "";
				for(double g: csnp.getAltMultAF())
				{
					str += g + ",";
				}
				infoBuffer.append(str.substring(0, str.lastIndexOf(",")));
			}
			else
				infoBuffer.append("" + af);

			infoBuffer.append(seperator);

			infoBuffer.append("AN=");
			// AN comes from the candidate's total bases in genotype rather than from a fixed
			// count.
			infoBuffer.append(csnp.getTotalBasesInGenotype());
			infoBuffer.append(seperator);

			if(this.SnppetFilters != null && this.SnppetFilters.reportConsensusStatsInVCF())
			{
				infoBuffer.append("SINGLE_CONSENSUS=" + csnp.getSingleConsensusRead() + seperator);
				infoBuffer.append("DUPLEX_CONSENSUS=" + csnp.getDuplexConsensusRead() + seperator);
			}

			String completeEntry = buffer.toString() + infoBuffer.toString();
			VcfEntry entry = new VcfEntry(vcfParser, completeEntry, k, true);

			String geno = "GT:";

			// maps allele bases to their genotype index
			HashMap<Character, Integer> gmap = new HashMap<Character, Integer>();
			// The genotype map follows the trio SNP builder: the REF base is 0, the first ALT base
			// is 1, and the base after the first comma is 2.
			gmap.put(ref.charAt(0), 0);
			if(alts.indexOf(",") == -1)
				gmap.put(alts.charAt(0), 1);
			else
			{
				int first = alts.indexOf(",");
				gmap.put(alts.charAt(first-1), 1);
				gmap.put(alts.charAt(first+1), 2);
			}

			String genotypeString = "";
			String[] genotypesArr = genotype.split("/");
			// Each part of trioGenotype becomes one tab-terminated GT column, and an order such as
			// 1/0 is kept as it is.
			for(int g=0; g < genotypesArr.length; g++)
			{
				for(int j = 0; j < genotypesArr[g].length(); j++)
				{
					genotypeString += gmap.get(genotypesArr[g].charAt(j));
					if(j < genotypesArr[g].length()-1)
						genotypeString += "/";
				}
				genotypeString += tab;
			}

			// The entry returned is the one parsed from the line that includes the genotype
			// columns.
			completeEntry = buffer.toString() + infoBuffer.toString() + tab + geno + tab + genotypeString;
			entry	= new VcfEntry(vcfParser, completeEntry, k, true);

			return entry;
		}
		else
		{
			throw new Exception("dp4 not set");
		}

	}

	/**
	 * Gets the normal entry for ins.
	 *
	 * @param vcfParser the vcf parser
	 * @param cindel the cindel
	 * @param k the k
	 * @param chrName the chr name
	 * @return the normal entry for ins
	 * @throws Exception the exception
	 */
	private VcfEntry GetNormalEntryForIns(VcfFileIterator vcfParser,
			CandidateIndel cindel, int k, String chrName) throws Exception {

		// Builds a single-member insertion entry from one-character REF and ALT taken from
		// getRefAllele and getAltAllele, with a GT:PL:GQ sample column produced by getGenotype.
		StringBuffer buffer = new StringBuffer();
		String tab = "\t";
		buffer.append(chrName);
		buffer.append(tab);
		buffer.append(cindel.getPosition());
		buffer.append(tab);
		buffer.append("");
		buffer.append(tab);
		String alts ="";
		alts += ((char)cindel.getAltAllele());
		String ref = "" + ((char)cindel.getRefAllele());

		if(ref.equalsIgnoreCase(alts))
			throw new Exception("invalid alt");
		buffer.append(ref);
		buffer.append(tab);
		buffer.append(alts);
		buffer.append(tab);
		buffer.append((int)Math.min(255, Math.abs(Math.log10(cindel.getLogOdds()) * 10 * cindel.getAltQuality())));
		buffer.append(tab);
		buffer.append("Pass");
		buffer.append(tab);

		StringBuffer infoBuffer = new StringBuffer();
		String seperator = ";";
		infoBuffer.append("DP=");
		infoBuffer.append(cindel.getTotalDepth());
		infoBuffer.append(seperator);

		int[] DP4 = cindel.getDP4();
		int[] directionalDP4 = cindel.getDirectionalDP4();
		if(DP4 != null)
		{
			float af = 0;
			// Same AF1 formula and clamp as GetNormalEntryForSNP.
			af = 1.0F - (float)(DP4[0] + DP4[1])/ (float)cindel.getTotalDepth();
			if(af > 1.0F)
			{
				objLogger.debug("af1 is " + af + " which is greater than 1 so setting it to 1.0");
				af = 1.0F;
			}else if(af < 0.0F)
			{
				objLogger.debug("af1 is " + af + " which is less than 0 so setting it to 0.1");
				af = 0.10F;
			}

			String dp4 = "" + DP4[0] + "," + DP4[1] + "," + DP4[2] + "," + DP4[3];
			String df4Ref = dp4;
			String sdp4 = dp4;

			infoBuffer.append("DP4=");
			infoBuffer.append(df4Ref);
			infoBuffer.append(seperator);

			infoBuffer.append("STDP4=");
			infoBuffer.append(sdp4);
			infoBuffer.append(seperator);

			infoBuffer.append("AF1=");
			infoBuffer.append("" + af);
			infoBuffer.append(seperator);

			infoBuffer.append("AN=");
			infoBuffer.append(cindel.getTotalBasesInGenotype());
			infoBuffer.append(seperator);

			// MQ is the larger of the alt and ref qualities.
			infoBuffer.append("MQ=");
			infoBuffer.append(Math.max(cindel.getAltQuality(), cindel.getRefQuality()));

			if(this.SnppetFilters != null && this.SnppetFilters.reportConsensusStatsInVCF())
			{
				infoBuffer.append("SINGLE_CONSENSUS=" + cindel.getSingleConsensusRead() + seperator);
				infoBuffer.append("DUPLEX_CONSENSUS=" + cindel.getDuplexConsensusRead() + seperator);
			}

			boolean bReport_PL_GQ = true;
			String completeEntry = buffer.toString() + infoBuffer.toString();
			VcfEntry entry = new VcfEntry(vcfParser, completeEntry + "", k, true);

			if(bReport_PL_GQ)
			{
				String geno = "GT:PL:GQ";
				// Passing the CandidateIndel to getGenotype, which takes a CandidateSNP, compiles
				// only because CandidateIndel is assignable to CandidateSNP.
				String genotype1 = this.getGenotype(cindel);
				completeEntry = buffer.toString() + infoBuffer.toString() + tab + geno + tab + genotype1;
				entry = new VcfEntry(vcfParser, completeEntry + "", k, true);
			}

			return entry;
		}
		else
		{
			throw new Exception("dp4 not set");
		}
	}

	/**
	 * Parses the genotype.
	 *
	 * @param genotypeString the genotype string
	 * @return the string
	 */
	private String parseGenotype(String genotypeString)
	{
		// Reads characters 0–1, 3–4 and 6–7, so the input must have at least eight characters;
		// AG/AA/GG becomes A/G,A/A,G/G. Shorter input throws StringIndexOutOfBoundsException.
		return genotypeString.charAt(0) + "/" + genotypeString.charAt(1) + "," + genotypeString.charAt(3) + "/" + genotypeString.charAt(4) + "," + genotypeString.charAt(6) + "/" + genotypeString.charAt(7);
	}

	/**
	 * Gets the genotype.
	 *
	 * @param csnp the csnp
	 * @return the genotype
	 */
	public String getGenotype(CandidateSNP csnp) {
		// Any exception in the body, such as a null DP4, yields the fixed text 1/1:0,255,255:255.
		try{
			// Builds GT:PL:GQ text. Likelihoods from a fresh SnppetsModel become a PL string for
			// three genotypes, the smallest PL picks an index, and GQ is derived from the
			// likelihoods of the chosen genotype.
			SnppetsModel model = new SnppetsModel(2, 0.1F/1000F);
			double[] likelihoods = model.getGenotypeLikelihoods(csnp);

			int bestIndex = -1;
			double best = Double.POSITIVE_INFINITY;

			// initialGenotype starts as the heterozygous genotype and is reassigned by the switch
			// below.
			DiploidGenotype initialGenotype = DiploidGenotype.createDiploidGenotype(csnp.getRefAllele(), csnp.getAltAllele());
			DiploidGenotype[] GENOTYPES = new DiploidGenotype[3];
			GENOTYPES[0] = DiploidGenotype.createDiploidGenotype(csnp.getRefAllele(), csnp.getRefAllele());
			GENOTYPES[1] = DiploidGenotype.createDiploidGenotype(csnp.getRefAllele(), csnp.getAltAllele());
			GENOTYPES[2] = DiploidGenotype.createDiploidGenotype(csnp.getAltAllele(), csnp.getAltAllele());
			//extract the hom/het genotypes
			SnppetsModel.extractRefHetHom(likelihoods, csnp.getRefAllele(), csnp.getAltAllele(), GENOTYPES);
			String bestgt = Likelihood.convertLikelihoodsToPLString(likelihoods, GENOTYPES);

			// The lowest PL wins, and because the test is <=, a tie goes to the later index; PL
			// 0,0,30 picks index 1.
			String[] likes = bestgt.split(",");
			for(int i=0; i<likes.length; i++){
				if(Integer.parseInt(likes[i]) <= best){
					best = Integer.parseInt(likes[i]);
					bestIndex=i;
				}
			}
			String g= "*/*";

			int[] DP4 = csnp.getDP4();
			float af = 0;
			af = 1.0F - (float)(DP4[0] + DP4[1])/ (float)csnp.getTotalDepth();
			if(af > 1.0F)
			{
				objLogger.debug("af1 is " + af + " which is greater than 1 so setting it to 1.0");
				af = 1.0F;
			}else if(af < 0.0F)
			{
				objLogger.debug("af1 is " + af + " which is less than 0 so setting it to 0.1");
				af = 0.10F;
			}
			// An allele fraction strictly between 0.3 and 0.75 overrides the PL choice with index
			// 0, so af 0.5 always reports 1/0.
			if(af > 0.3f && af < 0.75f){
				bestIndex = 0;
			}

			switch(bestIndex){
			case 0: g = "1/0";
			initialGenotype = DiploidGenotype.createDiploidGenotype(csnp.getRefAllele(), csnp.getAltAllele());
			break;
			case 1: g = "0/0";
			initialGenotype = DiploidGenotype.createDiploidGenotype(csnp.getRefAllele(), csnp.getRefAllele());
			break;
			case 2: g = "1/1";
			initialGenotype = DiploidGenotype.createDiploidGenotype(csnp.getAltAllele(), csnp.getAltAllele());
			break;
			}

			// GQ is 100 × 10^(−x/10), where x is the value returned for the chosen genotype's
			// ordinal, truncated to int; x = 10 gives 100 × 0.1 = 10.
			double GQfromLikelihoods = 100 * Math.pow(10, -1 * Likelihood.getGQLog10FromLikelihoods(initialGenotype.ordinal(), likelihoods)/10);
			String gq = (int)GQfromLikelihoods+"";

			// An all-zero PL is replaced by 0,100,100 with GQ 100.
			if(bestgt.trim().equalsIgnoreCase("0,0,0")){
				bestgt   = "0,100,100";
				gq = "100";
			}
			String realgt = g + ":" +  bestgt + ":" + gq;
			return realgt;
		}catch(Exception ex){return "1/1:0,255,255:255";}
	}

	/**
	 * Gets the header trio sample.
	 *
	 * @param child the child
	 * @param mother the mother
	 * @param father the father
	 * @return the header trio sample
	 */
	private String getHeaderTrioSample(String child, String mother, String father)
	{
		// Builds the trio VCF header. It contains VCF 4.1 meta lines, the genome build and release
		// from the job arguments when present, and INFO and FORMAT definitions for the fields the
		// de novo builders write. It ends with a PEDIGREE line and the column line with child,
		// mother and father sample columns.
		StringBuffer buffer = new StringBuffer();
		buffer.append("##fileformat=VCFv4.1");
		buffer.append("\n");
		String genomeBuild = "";
		// Left empty when job arguments are absent.
		String releasedVersion = "";
		if(this.snppetParameters != null && this.snppetParameters.getJobArguements() != null)
		{
			genomeBuild = this.snppetParameters.getJobArguements().getGenomeBuild();
			releasedVersion = this.snppetParameters.getJobArguements().getReleasedVersion();
		}
		buffer.append("##GenomeBuild=" + genomeBuild);
		buffer.append("\n");
		buffer.append("##GeneratedBy=" + releasedVersion);
		buffer.append("\n");
		buffer.append("##reference=" + genomeBuild);
		buffer.append("\n");
		buffer.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=DP4_MOTHER,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=DP4_FATHER,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=STATUS,Number=1,Type=String,Description=\"Indicates if record is a denovo\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=TRIO_QUALITY,Number=1,Type=Float,Description=\"Indicates if record is a denovo mutation\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=MotherAF,Number=2,Type=Float,Description=\"Allele frequency in Mother\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=FatherAF,Number=2,Type=Float,Description=\"Allele frequency in Father\">");
		buffer.append("\n");
		buffer.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		buffer.append("\n");
		buffer.append("##FORMAT=<ID=DP,Number=1,Type=Integer,Description=\"Read Depth\">");
		buffer.append("\n");
		buffer.append("##FORMAT=<ID=AF,Number=A,Type=Float,Description=\"Allele fraction of the alternate allele with regard to reference\">");
		buffer.append("\n");
		// The PEDIGREE line names the child as ID, together with its mother and father.
		buffer.append("##PEDIGREE=ID=" + child + ",Mother=" + mother + ",Father=" + father);
		buffer.append("\n");
		buffer.append("#CHROM");
		buffer.append("\t");
		buffer.append("POS");
		buffer.append("\t");
		buffer.append("ID");
		buffer.append("\t");
		buffer.append("REF");
		buffer.append("\t");
		buffer.append("ALT");
		buffer.append("\t");
		buffer.append("QUAL");
		buffer.append("\t");
		buffer.append("FILTER");
		buffer.append("\t");
		buffer.append("INFO");
		buffer.append("\t");
		buffer.append("FORMAT");
		buffer.append("\t");
		buffer.append(child);
		buffer.append("\t");
		buffer.append(mother);
		buffer.append("\t");
		buffer.append(father);

		return buffer.toString();
	}

	/**
	 * Gets the header single sample.
	 *
	 * @param sampleName the sample name
	 * @return the header single sample
	 */
	private String getHeaderSingleSample(String sampleName)
	{
		// A single-sample header whose GT, PL and GQ definitions match the sample column built by
		// GetNormalEntryForIns. The genome build is empty when the job arguments are absent.
		StringBuffer buffer = new StringBuffer();
		buffer.append("##fileformat=VCFv4.1");
		buffer.append("\n");
		String genomeBuild = "";
		if(this.snppetParameters != null && this.snppetParameters.getJobArguements() != null)
		{
			genomeBuild = this.snppetParameters.getJobArguements().getGenomeBuild();
		}
		buffer.append("##GenomeBuild=" + genomeBuild);
		buffer.append("\n");
		buffer.append("##GeneratedBy=" + "SureCall2.0 Snppet");
		buffer.append("\n");
		buffer.append("##INFO=<ID=DP,Number=1,Type=Integer,Description=\"Raw read depth\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=DP4,Number=4,Type=Integer,Description=\"# high-quality ref-forward bases, ref-reverse, alt-forward and alt-reverse bases\">");
		buffer.append("\n");

		buffer.append("##INFO=<ID=MQ,Number=1,Type=Float,Description=\"Root-mean-square mapping quality of covering reads\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=AF1,Number=1,Type=Float,Description=\"estimate of the first ALT allele frequency\">");
		buffer.append("\n");

		buffer.append("##INFO=<ID=AN,Number=1,Type=Float,Description=\"Total number of alleles in called genotypes\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=CLR,Number=1,Type=Integer,Description=\"Log ratio of genotype likelihoods with and without the constraint\">");
		buffer.append("\n");
		buffer.append("##INFO=<ID=GTS,Number=1,Type=String,Description=\"Genotypes of all samples in IUPAC codes\">");
		buffer.append("\n");

		buffer.append("##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">");
		buffer.append("\n");
		buffer.append("##FORMAT=<ID=PL,Number=G,Type=Integer,Description=\"List of Phred-scaled genotype likelihoods\">");
		buffer.append("\n");
		buffer.append("##FORMAT=<ID=GQ,Number=1,Type=Integer,Description=\"Genotype Quality\">");
		buffer.append("\n");

		buffer.append("##INFO=<ID=DENOVO,Number=0,Type=Flag,Description=\"Indicates if record is a somatic mutation\">");
		buffer.append("\n");

		buffer.append("##INFO=<ID=Observation,Number=1,Type=String,Description=\"Indicates if record is a somatic mutation\">");
		buffer.append("\n");

		buffer.append("#CHROM");
		buffer.append("\t");
		buffer.append("POS");
		buffer.append("\t");
		buffer.append("ID");
		buffer.append("\t");
		buffer.append("REF");
		buffer.append("\t");
		buffer.append("ALT");
		buffer.append("\t");
		buffer.append("QUAL");
		buffer.append("\t");
		buffer.append("FILTER");
		buffer.append("\t");
		buffer.append("INFO");
		buffer.append("\t");
		buffer.append("FORMAT");
		buffer.append("\t");
		buffer.append(sampleName);

		return buffer.toString();
	}

	/**
	 * Sum dp4values.
	 *
	 * @param dp4 the dp4
	 * @return the int
	 */
	private int sumDP4values(int[] dp4) {
		// Sums every count in the slice, so 3, 4, 5, 6 give 18; an empty array gives 0.
		int dpCount = 0;
		for(int j=0; j<dp4.length; j++)
		{
			dpCount += dp4[j];
		}

		return dpCount;
	}

	/**
	 * Write trio PED file.
	 *
	 * @param outFile the out file
	 * @param child the child
	 * @param mother the mother
	 * @param father the father
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void writeTrioPEDfile(String outFile, String child, String mother, String father) throws IOException
	{
		// Writes three PED rows under family ID family, in the column order family, individual,
		// father, mother, sex, phenotype. The child row lists both parents with sex 0, the father
		// has sex 1 and the mother sex 2, all with phenotype 0, followed by an empty line.
		BufferedWriter out = new BufferedWriter(new FileWriter(outFile));
		String trioString = "";

		trioString += "family\t" + child + "\t" + father + "\t" + mother + "\t" + 0 + "\t" + 0 + "\n";
		trioString += "family\t" + father + "\t" + 0 + "\t" + 0 + "\t" + 1 + "\t" + 0 + "\n";
		trioString += "family\t" + mother + "\t" + 0 + "\t" + 0 + "\t" + 2 + "\t" + 0 + "\n";

		out.write(trioString);
		out.write("\n");
		out.close();
	}

	@Override
	public void setParameters(SureCallJobArguements param) throws Exception {
		this.snppetParameters = param;
	}

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args)
	{
	}
}

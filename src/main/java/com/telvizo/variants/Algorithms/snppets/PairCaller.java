/*
 * Calls SNPs, deletions and insertions from a paired tumour/normal pileup, then labels each call
 * as somatic, germline, common, or same site with a different allele. callPair takes a locus
 * through callTumor on component pileup 0 and callNormal on component pileup 1. Each of those
 * returns a map of three lists, keyed 0 for SNPs, 1 for deletions and 2 for insertions.
 * callSomatic then matches the two maps by position and writes statusflag, clr and companionList
 * onto the candidates in place. Each of these stages checks filter.isAnyFilter to choose between a
 * plain path and a filtered path, which adds checks on depth, strand balance, homopolymer runs,
 * contamination, read-end offsets and indel size. The hasTumorVariants and hasNormalVariants
 * fields are shared state: the call methods set them and callSomatic reads them, so both samples
 * must be called for a locus before callSomatic runs, and setFilter must come first because the
 * call methods read the filter without a null check.
 */
package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.entities.CandidateIndel;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.CommonPairSNP;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.pileup.LocusBasePairedPileup;
import com.telvizo.mutation.entities.pileup.LocusBasePileup;
import com.telvizo.mutation.entities.pileup.LocusPairPileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.variants.common.Utils;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.map.hash.TByteObjectHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Instances keep per-locus flags and the current pileup in fields, so calls for two loci on one
 * instance must not interleave.
 */
public class PairCaller {
	/**
	 * Paired pileup for the current locus; callPair and call read it, and callPair clears its
	 * component flag with setHasComponents(false) on the way out.
	 */
	LocusPairPileup tum=null;
	protected double logF;
	
	protected double logOneMinusF;
	protected double logHalf;
	protected byte ref;
	
	/**
	 * Lowest alt allele fraction a candidate may have; the constructor sets it and setFilter later
	 * replaces it with filter.minAlleleFreq.
	 */
	private float minAltFreq;

	/**
	 * Cut-off for the candidate score. The plain paths compare it with a difference of log10
	 * likelihoods, while the filtered paths and call compare it with a ratio of the two
	 * log-likelihoods, so one value sets a different bar on each path.
	 */
	private float thresh;
	private float mutationRate=0.001f;
	/**
	 * Filled from the constructor's minAltReadCount array; only element 0 is read, and it is
	 * compared with total depth, not with the alt count, before insertions and throughout call.
	 */
	private int[] minReadDepth;
	
	/**
	 * Set to true by the call methods when a sample yields any candidate, and read by callSomatic
	 * and callAndFilterSomatic to choose between the one-sample branches and the matching branch.
	 */
	private boolean hasTumorVariants=false;
	private boolean hasNormalVariants=false;
	private boolean hascommonVariants=false;
	
	private SnppetsFilter filter = null;
	/**
	 * Depth used by DoesBasePassFilter for the contamination allowance at shallow sites; at its
	 * starting value of 0, ceil(0 × threshold) is 0, so it leaves the allowance as it was.
	 */
	private double avgNonzero = 0;

	
	/**
	 * When depth is below 40 or the alt count is below 10, DoesBasePassFilter raises the expected
	 * contamination count to at least ceil(avgNonzero × contamination threshold).
	 */
	public int minContDepth = 40;
	public int minContCount = 10;
	
	/**
	 * Compared with 10 raised to a likelihood ratio during somatic matching, not with the ratio
	 * itself. At the default of 10, a tumour call counts as somatic when its ratio is above 1.
	 */
	private int CLRTheshold = 10;
	public LocusPairPileup getUpdatedTumourPileup() {
		return tum;
	}
	public void setUpdatedTumourPileup(LocusPairPileup tum) {
		this.tum = tum;
	}
	
	public SnppetsFilter getFilter() {
		return filter;
	}
	/**
	 * Replaces minAltFreq with the filter's minimum allele frequency, so calling this after the
	 * constructor discards the constructor's value. The call methods dereference the filter
	 * without a null check, so this must run before callPair, callTumor or callNormal.
	 */
	public void setFilter(SnppetsFilter filter) {
		this.minAltFreq = filter.minAlleleFreq;
		this.filter = filter;
	}
	
	public int getCLRTheshold() {
		return CLRTheshold;
	}
	public void setCLRTheshold(int cLRTheshold) {
		CLRTheshold = cLRTheshold;
	}
	
	/**
	 * Stores the calling thresholds. The array passed as minAltReadCount becomes minReadDepth, and
	 * the minAltFreq given here lasts only until setFilter is called.
	 */
	public PairCaller(LocusPairPileup tum, float minAltFreq,
			int[] minAltReadCount,float thresh
			,float  mutationRate, float errorRate) {
		this.tum= tum;
		this.minAltFreq = minAltFreq;
		this.thresh=thresh;
		this.mutationRate=mutationRate;
		this.minReadDepth = minAltReadCount;
		
	}
	
	
	/**
	 * Returns a Locus
	 */
	public Locus callPair(Locus l) throws IOException {
		// The flags that the call methods set describe this locus only.
		this.hasTumorVariants = false;
		this.hasNormalVariants = false;
		// With the filter on, callAndFilterPair runs the same sequence; the filtered behaviour
		// comes from callTumor, callNormal and callSomatic, which each test filter.isAnyFilter
		// themselves.
		if (this.filter != null && filter.isAnyFilter){
			return callAndFilterPair(l);
		}
		// PostProcessPairPileups gates the whole call; when it returns false, the locus comes back
		// without new variant maps. Component 0 is the tumour pileup and component 1 the normal,
		// and callNormal gets both because its filtered path also looks at the tumour's candidate
		// sites.
		if (tum.PostProcessPairPileups()){
			LocusPileup[] pileups = tum.getComponentPileups();
			TIntObjectHashMap<List> tumvars = callTumor(pileups[0],l);
			l.setTumorVars(tumvars);
			TIntObjectHashMap<List> normvars = callNormal(pileups,l );
			l.setNormalVars(normvars);
			// callSomatic has to come after both calls: it reads the flags they set and the maps
			// just stored on the locus, and it edits candidates inside those maps.
			hascommonVariants=callSomatic(l);
			// The locus-level flag combines the tumour and normal flags that the call methods set
			// on the locus with callSomatic's result, which is false only when neither sample had
			// calls or the one sample that had them produced an empty map.
			l.setHasVariants(l.hasTumorVariants || l.haNormalVariants || hascommonVariants);
		}
		
		// Runs whether or not post-processing succeeded, so the component flag is cleared after
		// every locus.
		tum.setHasComponents(false);
		
		return l;	
	}
	
	
	/**
	 * Runs the same steps as callPair's plain branch and is reached only when the filter is on;
	 * the filtered choices are made inside callTumor, callNormal and callSomatic.
	 */
	private Locus callAndFilterPair(Locus l) throws IOException{
		if (tum.PostProcessPairPileups()){
			LocusPileup[] pileups = tum.getComponentPileups();
			TIntObjectHashMap<List> tumvars = callTumor(pileups[0],l);
			l.setTumorVars(tumvars);
			TIntObjectHashMap<List> normvars = callNormal(pileups,l );
			l.setNormalVars(normvars);
			hascommonVariants=  callSomatic(l);
			l.setHasVariants(l.hasTumorVariants || l.haNormalVariants || hascommonVariants);
		}
		tum.setHasComponents(false);
		return l;
	}

	/**
	 * Drops SNPs flagged as weak evidence from the SNP list (key 0) of both the tumour and the
	 * normal map on the locus, removing through the iterators so each list shrinks in place. Both
	 * maps must hold a list at key 0, or the get and cast fail.
	 */
	private void removeWeakEvidenceSnps(Locus l){
		Iterator<CandidateSNP> iter = ((List<CandidateSNP>) l.getTumorVariants().get(0)).iterator();
		while (iter.hasNext()){
			CandidateSNP snp = iter.next();
			if (snp.isWeakEvidence()){
				iter.remove();
			}
		}
		
		iter = ((List<CandidateSNP>) l.getNormalVariants().get(0)).iterator();
		while (iter.hasNext()){
			CandidateSNP snp = iter.next();
			if (snp.isWeakEvidence()){
				iter.remove();
			}
		}
	}
	
	/**
	 * Status flags: 0 tumour/somatic, 1 normal/germline, 2 common, 3 same site with a different allele.
	 */
	private boolean callSomatic(Locus l){
		// Filtered runs use callAndFilterSomatic, which also removes shallow tumour calls; the
		// rest of this method is the plain labelling.
		if (this.filter.isAnyFilter){
			return callAndFilterSomatic(l);
		}
		
		// These are the caller's own flags. callPair clears them, and the call methods set them
		// to true for this locus.
		if (!this.hasNormalVariants && !this.hasTumorVariants){
			// Neither sample produced a candidate, so nothing is labelled, and false tells
			// callPair that no common call was made.
			tum.setHasComponents(false);
			
			return false;
		}
		
		// Tumour-only locus: every tumour candidate becomes somatic (flag 0) with no companions,
		// and SNPs also get a clr of 255 because there is no normal call to compare with.
		if (!this.hasNormalVariants){
			//flag all the tumor variants as such
			if (l.getTumorVariants().isEmpty()) {
				tum.setHasComponents(false);

				return false;
			}
			
			Iterator<CandidateSNP> iter =((List<CandidateSNP>) l.getTumorVariants().get(0)).iterator();
			while (iter.hasNext()){
				CandidateSNP s = iter.next();
				s.statusflag = 0;
				s.clr = 255f;
				s.companionList = null;
			}
			
			// These checks guard keys 1 and 2. Maps returned by this class's call methods always
			// hold keys 0, 1 and 2, so for those maps the checks pass.
			if (l.getTumorVariants().size()>1) {
				Iterator<CandidateIndel> iter1= ((List<CandidateIndel>) l.getTumorVariants().get(1)).iterator();
				while (iter1.hasNext()){
					CandidateIndel ind = iter1.next();
					ind.statusflag = 0;
					ind.companionList = null;
				}
			}
			
			if (l.getTumorVariants().size()>2) {
				Iterator<CandidateIndel> iter1= ((List<CandidateIndel>) l.getTumorVariants().get(2)).iterator();
				while (iter1.hasNext()){
					CandidateIndel ind = iter1.next();
					ind.statusflag = 0;
					ind.companionList = null;
				}
			}
		}
		
		// Normal-only locus: every normal candidate becomes germline (flag 1) with no companions,
		// and no clr is written.
		if (!this.hasTumorVariants){
			//flag the normal variants as such
			
			if (l.getNormalVariants().isEmpty()) {
				tum.setHasComponents(false);
				
				return false;
			}
			
			Iterator<CandidateSNP> iter = ((List<CandidateSNP>) l.getNormalVariants().get(0)).iterator();
			while (iter.hasNext()){
				CandidateSNP s = iter.next();
				s.statusflag = 1;
				s.companionList = null;
			}
			
			if (l.getNormalVariants().size()>1) {
				Iterator<CandidateIndel> iter1= ((List<CandidateIndel>) l.getNormalVariants().get(1)).iterator();
				while (iter1.hasNext()){
					CandidateIndel ind = iter1.next();
					ind.statusflag = 1;
					ind.companionList = null;
				}
			}
			
			if (l.getNormalVariants().size()>2) {
				Iterator<CandidateIndel> iter1= ((List<CandidateIndel>) l.getNormalVariants().get(2)).iterator();
				while (iter1.hasNext()){
					CandidateIndel ind = iter1.next();
					ind.statusflag = 1;
					ind.companionList = null;
				}
			}
		}
		
		// Both maps must be present from here on; a missing or empty map on either side ends
		// labelling with true. When only one sample had calls, the other map still holds three
		// empty lists, so the matching loops below run but find no partner.
		if (l.getTumorVariants()==null || l.getTumorVariants().isEmpty() || l.getNormalVariants()==null || l.getNormalVariants().isEmpty()) {
			
			return true;
		}else{ 
			List<CandidateSNP> tvar = (List<CandidateSNP>) l.getTumorVariants().get(0);
			List<CandidateSNP> nvar = (List<CandidateSNP>) l.getNormalVariants().get(0);
			
			int i = 0;
			// SNP matching expects both lists to be ordered by position. Each tumour SNP is
			// compared with the first normal SNP at or after its position, and the loop breaks
			// after that one comparison. When every normal SNP lies before it, the last one stands
			// for no normal call at its position.
			for (int t=0; t<tvar.size(); t++){
				CandidateSNP x = tvar.get(t);
				int mf = x.getPosition();
				
				for (int norm=i; norm<nvar.size(); norm++){
					CandidateSNP n= nvar.get(norm);
					int mn = n.getPosition();
				
					if (mn<mf && norm+1<nvar.size()){
						continue;
					}
					if (mn==mf){
						if (n.getAltAllele()==x.getAltAllele()){
							TIntList t1 =(x.companionList==null)? 
									new TIntArrayList():x.companionList;
							TIntList t2 =(n.companionList==null)? 
									new TIntArrayList():n.companionList;
							
							// The exponent is the tumour's ratio of alternative to null likelihood
							// divided by the normal's, built from the stored log-likelihoods, and
							// the second exponent is its reciprocal. With the threshold at 10, a
							// ratio of 1.2 gives clrtum 10^1.2 ≈ 15.8 and a somatic call, while
							// 0.8 gives clrnorm 10^1.25 ≈ 17.8 and a germline call.
							double mfmreleq = x.getLikeMf() * n.getLikeM0()/(n.getLikeMf() * x.getLikeM0());
							double mnmfeq = n.getLikeMf() * x.getLikeM0()/(x.getLikeMf() * n.getLikeM0());
							double clrtum = Math.pow(10, mfmreleq);
							double clrnorm = Math.pow(10, mnmfeq);
							
							// Somatic: the tumour call records clr and keeps its companion list,
							// created empty when it had none; the normal call is left unchanged.
							if (clrtum > CLRTheshold){
								//somatic consistent
								x.statusflag = 0;
								x.clr = (float) clrtum;
								x.companionList = t1;
								
							}else if (clrnorm > CLRTheshold){
								//germline
								n.statusflag = 1;
								n.companionList = t2;
								
							}else{
								//common
								n.statusflag = 2;
								x.statusflag = 2;
								// Common: each call stores its partner's index in the other
								// sample's SNP list. The tumour's list t1 gets the normal index
								// norm, and the normal's list t2 gets the tumour index t.
								t1.add(norm);
								t2.add(t);
								n.companionList = t2;
								x.companionList = t1;
							}
						}else{
							//same site but a different allele
							n.statusflag = 3;
							x.statusflag = 3;
							
							// Different allele at the same position: both calls get flag 3 and the
							// same cross-indices as a common pair, but no clr.
							TIntList t1= (x.companionList==null)? new TIntArrayList() : x.companionList;
							TIntList t2 = (n.companionList==null)? new TIntArrayList() : n.companionList;
							t1.add(norm);
							t2.add(t);
							
							n.companionList = t2;
							x.companionList = t1;
						}
					}else{
						//no normal call at the tumour position: somatic, as the filtered path marks it
						x.statusflag = 0;
						x.clr = 255f;
					}
					break;
				}
			}
			
			// Deletions (key 1) are matched by span. A tumour deletion covers tpos to tpos plus
			// its reference length, and the first normal deletion that does not end before tpos
			// decides its label. Unlike the SNP loop, the normal scan starts again from 0 for each
			// tumour deletion.
			if (l.getNormalVariants().size() >1 && l.getTumorVariants().size()>1){
				//check the indels as well
				List<CandidateIndel> tvar1 = (List<CandidateIndel>) l.getTumorVariants().get(1);
				List<CandidateIndel> nvar1 = (List<CandidateIndel>) l.getNormalVariants().get(1);
				
				for (int t = 0; t<tvar1.size(); t++){
					CandidateIndel tind = tvar1.get(t);
					int tpos = tind.getPosition();
					int tlen= (tind.getRef().length());
					for (int norm = 0; norm<nvar1.size(); norm++){
						CandidateIndel nind = nvar1.get(norm);
						int npos =nind.getPosition();
						int nlen = (nind.getRef().length());
						
						int tend = tpos + tlen;
						int nend = npos + nlen;
						
						// A normal deletion that ends before the tumour one starts cannot overlap
						// it. Example: a normal deletion at 90 with a 5-base reference ends at 95
						// and is skipped for a tumour deletion at 100.
						if (nend<tpos){
							continue;
						}
						
						// The pair overlaps when the normal starts no later than the tumour's end.
						// Example: a tumour deletion at 100 of length 4 ends at 104, so a normal
						// starting at 104 or earlier is compared, and one starting at 105 ends the
						// scan with the tumour label unchanged.
						if (npos<=tend){
							// This uses the length difference over the shorter length. Equal
							// lengths give 0 and count as common; lengths 5 and 2 give 1.5, so
							// the pair is called somatic.
							float lossfraction = ((float)(nlen - tlen))/Math.min(nlen, tlen);
							// The signed fraction is compared by its absolute value, so a normal
							// longer or shorter by the same amount counts alike: lengths 2 and 3
							// give +0.5 one way and −0.5 the other.
							if (Math.abs(lossfraction) <= 0.6f ){
								//common variant
								TIntList t1 =(tind.companionList==null)? 
										new TIntArrayList(): tind.companionList;
								TIntList t2 = (nind.companionList==null)? 
										new TIntArrayList():nind.companionList;
								
								nind.statusflag = 2;
								tind.statusflag = 2;
								t1.add(norm);
								t2.add(t);
								nind.companionList = t2;
								tind.companionList = t1;
							}else{
							
								// The lengths differ too much: only the tumour deletion is
								// relabelled, as somatic, and it still records the overlapping
								// normal's index.
								tind.statusflag = 0;
								TIntList t1 = (tind.companionList==null)? 
										new TIntArrayList(): tind.companionList;
								t1.add(norm);
								tind.companionList = t1;
							}
						}
						//either evaluated or the normal is ahead of the tumor
						break;
					}
				}
				
			}
			
			
			//insertions
			if (l.getNormalVariants().size() >2 && l.getTumorVariants().size()>2){
				// Insertions (key 2) have no span: tend and nend are just the start positions, so
				// a normal insertion is compared only when it starts exactly where the tumour's
				// does. Alt lengths decide with the same 0.6 cut as deletions; lengths 4 and 3
				// give |3−4|/3 ≈ 0.33, a common call.
				List<CandidateIndel> tvar1 = (List<CandidateIndel>) l.getTumorVariants().get(2);
				List<CandidateIndel> nvar1 = (List<CandidateIndel>) l.getNormalVariants().get(2);
				
				for (int t = 0; t<tvar1.size(); t++){
					CandidateIndel tind = tvar1.get(t);
					int tpos = tind.getPosition();
					int tlen= (tind.getAlt().length());
					for (int norm = 0; norm<nvar1.size(); norm++){
						CandidateIndel nind = nvar1.get(norm);
						int npos =nind.getPosition();
						int nlen = (nind.getAlt().length());
						
						int tend = tpos ;
						int nend = npos;
						
						// Normal insertions that start before the tumour's are skipped. The first
						// one at or after it ends the scan, and one strictly after it leaves the
						// tumour label unchanged.
						if (nend< tend){
							continue;
						}
						
						if (npos<=tend){
							float lossfraction = ((float)(nlen - tlen))/Math.min(nlen, tlen);
							if (Math.abs(lossfraction) <= 0.6f ){
								//common variant
								TIntList t1 = (tind.companionList==null)? 
										new TIntArrayList(): tind.companionList;
								TIntList t2 = (nind.companionList==null)? 
										new TIntArrayList(): nind.companionList;
								
								nind.statusflag = 2;
								tind.statusflag = 2;
								t1.add(norm);
								t2.add(t);
								nind.companionList = t2;
								tind.companionList = t1;
							}else{
							
								tind.statusflag = 0;
								TIntList t1 = (tind.companionList==null)? 
										new TIntArrayList(): tind.companionList;
								t1.add(norm);
								tind.companionList = t1;
							}
						}
						//either evaluated or the normal is ahead of the tumor
						break;
					}
				}
				
			}
			
		}
		
		// Reached with true once at least one sample had calls and both maps were present.
		return true;
	}
	
	
	/**
	 * Labels calls as callSomatic does, but first drops tumour SNPs shallower than
	 * filter.somaticReadDepth, and weighs both likelihood ratios when labelling a same-site pair.
	 * It removes entries from the lists stored on the locus itself, so those lists change for
	 * every later reader.
	 */
	private boolean callAndFilterSomatic(Locus l){
		if (!this.hasNormalVariants && !this.hasTumorVariants){
			tum.setHasComponents(false);
			return false;
		}
		
		if (!this.hasNormalVariants){
			//flag all the tumor variants as such
			if (l.getTumorVariants().isEmpty()) {
				tum.setHasComponents(false);

				return false;
			}
			
			// Tumour-only: SNPs below somaticReadDepth leave the list entirely, and the rest
			// become somatic with a clr of 255.
			List<CandidateSNP> tumSnps = (List<CandidateSNP>) l.getTumorVariants().get(0);
			Iterator<CandidateSNP> iter =  tumSnps.iterator();
			while (iter.hasNext()){
				CandidateSNP s = iter.next();
				
			    if (s.getTotalDepth() < filter.somaticReadDepth){
			    	iter.remove();
			    }else{
			    	s.statusflag = 0;
					s.clr = 255f;
					s.companionList = null;
			    }
					
			}
			
			// Every tumour deletion becomes somatic whatever its depth, while insertions below
			// somaticReadDepth stay in the list with flag 2 instead of being removed.
			if (l.getTumorVariants().size()>1) {
				Iterator<CandidateIndel> iter1= ((List<CandidateIndel>) l.getTumorVariants().get(1)).iterator();
				while (iter1.hasNext()){
					CandidateIndel ind = iter1.next();
					ind.statusflag = 0;
					ind.clr = 255f;
					ind.companionList = null;
				}
			}
			
			if (l.getTumorVariants().size()>2) {
				Iterator<CandidateIndel> iter1= ((List<CandidateIndel>) l.getTumorVariants().get(2)).iterator();
				while (iter1.hasNext()){
					CandidateIndel ind = iter1.next();
					
					if (ind.getTotalDepth()< filter.somaticReadDepth){
						ind.statusflag = 2;
					}else{
						ind.statusflag = 0;
						ind.clr = 255f;
						ind.companionList = null;
					}
				}
			}
		}
		
		// Normal-only: all normal candidates become germline. There is no empty-map check before
		// the get, so the normal map must hold a list at key 0 here.
		if (!this.hasTumorVariants){
			//flag the normal variants as such
			Iterator<CandidateSNP> iter = ((List<CandidateSNP>) l.getNormalVariants().get(0)).iterator();
			while (iter.hasNext()){
				CandidateSNP s = iter.next();
				s.statusflag = 1;
				s.companionList = null;
			}
			
			if (l.getNormalVariants().size()>1) {
				Iterator<CandidateIndel> iter1= ((List<CandidateIndel>) l.getNormalVariants().get(1)).iterator();
				while (iter1.hasNext()){
					CandidateIndel ind = iter1.next();
					ind.statusflag = 1;
					ind.companionList = null;
				}
			}
			
			if (l.getNormalVariants().size()>2) {
				Iterator<CandidateIndel> iter1= ((List<CandidateIndel>) l.getNormalVariants().get(2)).iterator();
				while (iter1.hasNext()){
					CandidateIndel ind = iter1.next();
					ind.statusflag = 1;
					ind.companionList = null;
				}
			}
		}
		
		// A missing or empty map on either side ends labelling with true.
		if (l.getTumorVariants()==null || l.getTumorVariants().isEmpty() || l.getNormalVariants()==null || l.getNormalVariants().isEmpty()) {
			
			return true;
		}else{ 
			List<CandidateSNP> tvar = (List<CandidateSNP>) l.getTumorVariants().get(0);
			List<CandidateSNP> nvar = (List<CandidateSNP>) l.getNormalVariants().get(0);
			
			int i = 0;
			for (int t=0; t<tvar.size(); t++){
				CandidateSNP x = tvar.get(t);
				int mf = x.getPosition();
				
				for (int norm=i; norm<nvar.size(); norm++){				
					CandidateSNP n= nvar.get(norm);
					int mn = n.getPosition();
					// Normal SNPs before the tumour SNP are skipped, as in callSomatic; when every
					// one lies before it, the last one stands for no normal call at its position.
					if (mn<mf && norm+1<nvar.size()){
						continue;
					}
					// Both calls are weak at the same position, so neither is touched; the tumour
					// SNP stays in the list even if it is shallower than somaticReadDepth.
					if (mn==mf && n.isWeakEvidence() && x.isWeakEvidence()){
						//both have weak evidence so ignore
						break;
					}
				
					// The normal partner is removed only when it shares the position and is itself
					// below somaticReadDepth; a deeper normal stays available for later tumour
					// SNPs.
					if (x.getTotalDepth()< filter.somaticReadDepth){
						//too shallow to be called somatic, removed with its shallow normal partner;
						//the next tumour SNP moves to index t
						tvar.remove(x);
						t--;
						
						if (mn==mf && n.getTotalDepth()< filter.somaticReadDepth){
							nvar.remove(n);
						}
						break;
					}else{
						
						 // The normal SNP reached is at another position (after the tumour one, or
						 // the last normal before it), so the tumour SNP becomes somatic with clr
						 // 255 and its companions are cleared.
						 if (mn!=mf){
							if (x.getTotalDepth() < filter.somaticReadDepth){
								x.statusflag = 2;
							}else{//this should be marked as somatic
								x.statusflag = 0;
								x.clr = 255f;
								x.companionList = null;
							}
							
							break;
						}else if (mn==mf){
							//accept if at least one says that its somatic
							
							double mfmn = x.getLikeMf() * n.getLikeM0()/(n.getLikeMf() * x.getLikeM0());
							double mnmf = n.getLikeMf() * x.getLikeM0()/(x.getLikeMf() * n.getLikeM0());
							double clrtum = Math.pow(10, mfmn);
							double clrnorm = Math.pow(10, mnmf);
							
							if (n.getAltAllele()==x.getAltAllele()){
								TIntList t1 = (x.companionList==null)? new TIntArrayList(): x.companionList;
								TIntList t2 = (n.companionList==null)? new TIntArrayList(): n.companionList;
								
								// Somatic: unlike the plain path, the tumour call here also stores
								// the normal's index as a companion.
								if (clrtum > CLRTheshold){
									//somatic consistent
									x.statusflag = 0;
									x.clr = (float) clrtum;
									t1.add(norm);
									x.companionList = t1;
									
								}else if (clrnorm > CLRTheshold){
									//germline
									n.statusflag = 1;
									if (clrtum >CLRTheshold){
										t2.add(t);
										n.clr = (float) clrtum;
									}
									
									n.companionList = t2;
									
								}else{
									//common
									n.statusflag = 2;
									x.statusflag = 2;
									// Common: both calls get flag 2 and the cross-indices, and
									// each stores its own clr, the tumour call clrtum and the
									// normal call clrnorm.
									t1.add(norm);
									t2.add(t);
									n.companionList = t2;
									
									n.clr = (float) clrnorm;
									x.clr = (float) clrtum;
									
									x.companionList = t1;
								}
							}else{
								//same site but a different allele
								n.statusflag = 3;
								x.statusflag = 3;
								
								// Different allele: both calls get flag 3. The tumour call gets
								// the normal's index only when clrnorm passes the threshold, and
								// the normal call gets the tumour's index only when clrtum passes.
								// A tumour call that fails clrtum drops to flag 2.
								TIntList t1= (x.companionList==null)? new TIntArrayList() : x.companionList;
								TIntList t2 = (n.companionList==null)? new TIntArrayList() : n.companionList;
								
								if (clrnorm>CLRTheshold){
									t1.add(norm);
								}
								
								if (clrtum>CLRTheshold){
									x.clr = (float) clrtum;
									t2.add(t);
								} else{
									x.statusflag = 2;
								}
								
								n.companionList = t2;
								x.companionList = t1;
							}
							
							break;
						}
					}
					
				}
			}
			
			// Deletion matching follows callSomatic's span rule, but uses the unsigned length
			// difference and a stricter 0.3 cut: lengths 5 and 4 give 1/4 = 0.25, a common call,
			// while 5 and 3 give 2/3 ≈ 0.67, somatic.
			if (l.getTumorVariants().size()>1 && l.getNormalVariants().size() >1){
				//check the indels as well
				List<CandidateIndel> tvar1= (List<CandidateIndel>) l.getTumorVariants().get(1);
				List<CandidateIndel> nvar1= (List<CandidateIndel>) l.getNormalVariants().get(1);
				
				for (int t = 0; t<tvar1.size(); t++){
					CandidateIndel tind = tvar1.get(t);
					int tpos = tind.getPosition();
					int tlen= (tind.getRef().length());
					
					for (int norm=0;norm<nvar1.size(); norm++){
						CandidateIndel nind = nvar1.get(norm);
						int npos =nind.getPosition();
						int nlen = (nind.getRef().length());
						
						int tend = tpos + tlen;
						int nend = npos + nlen;
						
						if (nend<tpos){
							continue;
						}
						
						if (npos<=tend){
							int loss = 0;
							float min = 0;
							// This is the absolute length difference over the shorter length.
							// Lengths 10 and 7 give 3/7 ≈ 0.43, above 0.3, so the pair is somatic.
							if (nlen-tlen> 0){
								loss = nlen -tlen;
								min = Math.min(nlen, tlen);
							}else{
								loss = tlen - nlen;
								min = Math.min(nlen, tlen);
							}
							
							//indels aren't staggered, so we need a clear cut
							float lossF = ((float) loss)/min;			
							if (Math.abs(lossF) <= 0.3f){
								//common
								TIntList t1 =(tind.companionList==null)? 
										new TIntArrayList(): tind.companionList;
								TIntList t2 =(nind.companionList==null)? 
										new TIntArrayList(): nind.companionList;
								
								nind.statusflag = 2;
								tind.statusflag = 2;
								t1.add(norm);
								t2.add(t);
								nind.companionList = t2;
								tind.companionList = t1;
							}else{
								//somatic
								tind.statusflag = 0;
								TIntList t1 = (tind.companionList==null)? 
										new TIntArrayList(): tind.companionList;
								t1.add(norm);
								tind.companionList = t1;
							}
						}
						//either evaluated or the normal is ahead of the tumor
						break;
					}
				}
				
			}
			
			// Insertions pair only at the same start, as in callSomatic, with the 0.3 cut applied
			// to alt lengths.
			if (l.getTumorVariants().size()>2 && l.getNormalVariants().size() >2){
			
			//insertions
			List<CandidateIndel> tvar1 = (List<CandidateIndel>) l.getTumorVariants().get(2);
			List<CandidateIndel> nvar1 = (List<CandidateIndel>) l.getNormalVariants().get(2);
			
			for (int t = 0; t<tvar1.size(); t++){
				CandidateIndel tind = tvar1.get(t);
				int tpos = tind.getPosition();
				int tlen= (tind.getAlt().length());
				
				for (int norm=0;norm<nvar1.size(); norm++){
					CandidateIndel nind = nvar1.get(norm);
					int npos =nind.getPosition();
					int nlen = (nind.getAlt().length());
					
					int tend = tpos;
					int nend = npos;
					
					if (nend< tend){
						continue;
					}
					
					if (npos<=tend){
						int loss = 0;
						float min = 0;
						if (nlen-tlen> 0){
							loss = nlen -tlen;
							min = Math.min(nlen, tlen);
						}else{
							loss = tlen - nlen;
							min = Math.min(nlen, tlen);
						}
						 
						float lossF = ((float) loss)/min;			
						if (Math.abs(lossF) <= 0.3f){
							
							TIntList t1= (tind.companionList==null)? 
									new TIntArrayList(): tind.companionList;
							TIntList t2 = (nind.companionList==null)? 
									new TIntArrayList(): nind.companionList;
							
							nind.statusflag = 2;
							tind.statusflag = 2;
							t1.add(norm);
							t2.add(t);
							nind.companionList = t2;
							tind.companionList = t1;
						}else{
						
							tind.statusflag = 0;
							TIntList t1=(tind.companionList==null)? 
									new TIntArrayList(): tind.companionList;
							t1.add(norm);
							tind.companionList = t1;
						}
					}
					//either evaluated or the normal is ahead of the tumor
					break;
				}
			}
			}
			
			
		}
		
		return true;
	}

	
	/**
	 * @param pileup
	 * @param loc
	 * @return a map of variant lists: 0 snps, 1 deletions, 2 insertions
	 * @throws IOException
	 */
	public TIntObjectHashMap<List> callTumor(LocusPileup pileup, Locus loc) throws IOException {
		// Filtered runs go to callAndFilter for sample 0. Otherwise a tumour pileup with no
		// variants gets an empty three-list map; callPair then stores that map on the locus,
		// replacing the null set here.
		if (this.filter.isAnyFilter){
			return callAndFilter(pileup, loc,true);
		}
		
		// Keys 0, 1 and 2 always hold the SNP, deletion and insertion lists, so callers can read
		// any key without checking it is present.
		TIntObjectHashMap<List> ret = new TIntObjectHashMap<List>(3,.9f);
		List<CandidateSNP> snps = new LinkedList<CandidateSNP>();
		List<CandidateIndel> dels = new LinkedList<CandidateIndel>();
		List<CandidateIndel> ins = new LinkedList<CandidateIndel>();
		
		ret.put(0, snps);
		ret.put(1, dels);
		ret.put(2, ins);
		if (!pileup.hasVariants()) {
			loc.setTumorVars(null);
			loc.hasTumorVariants= false;
			return ret;
		}
		
		return callSingle(pileup,loc);
	}

	/**
	 * Plain calling on one pileup. At each candidate index, every alt base is kept when its allele
	 * fraction reaches minAltFreq and its log10 likelihood gain reaches thresh. Deletions and
	 * insertions are read from the pileup's deletion-reference and inserted-sequence maps. Only
	 * the tumour flags are raised here.
	 */
	private TIntObjectHashMap<List> callSingle(LocusPileup pileup,Locus loc) throws IOException {
		TIntObjectHashMap<List> ret = new TIntObjectHashMap<List>(3,.9f);
		List<CandidateSNP> snps = new LinkedList<CandidateSNP>();
		List<CandidateIndel> dels = new LinkedList<CandidateIndel>();
		List<CandidateIndel> ins = new LinkedList<CandidateIndel>();
		
		ret.put(0, snps);
		ret.put(1, dels);
		ret.put(2, ins);
		if (this.filter.isAnyFilter){
			return callAndFilterSingle(pileup,loc);
		}
		if (!pileup.hasVariants()) {
			loc.setTumorVars(null);
			loc.hasTumorVariants= false;
			return ret;
		}

		// Candidate values are indices into the base-pileup array, not genome positions; each base
		// pileup supplies its own position.
		TIntList candidates = pileup.getCandidateSNPs();

		LocusBasePileup[] bases = pileup.getPileup();
		if (candidates != null && !candidates.isEmpty()) {
			// snp candidates
			int[] cands = candidates.toArray();
			for (int x : cands) {
				LocusBasePileup pil = bases[x];
				if (pil == null) {
					continue;
				}
				
				// This runs before the alts are read, and with multiallelic reporting off it
				// removes entries from the base pileup's strand count maps.
				if (!DoesPileupPassSNPFilter(pil,this.filter ,0)){
					continue;
				}

				byte[] temp2 = pil.getAlts();
				if (temp2 == null || temp2.length == 0) {
					continue;
				}
				
				int numadded = 0;
				for (int i = 0; i < temp2.length; i++) {
					byte altBase = temp2[i];
					double estimate = pil.estimateAltAlleleFraction(altBase);
					int totalDP =  pil.getDepth();
					
					
					if (estimate < minAltFreq){
						continue;
					}
					
					
					if (this.filter.isAnyFilter && totalDP< this.filter.mutationReadDepthTheshold[0]){
						continue;
					}

					CandidateSNP c = new CandidateSNP(pil.getCountForBase(altBase));
					
					if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
						c.setSingleConsensusRead(pil.getSingleConsensusRead());
						c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
					}
					
					double lik = pil.Likelihood(altBase, estimate);
					double m0eq = pil.Likelihood(altBase, 0);
					//if logOdds (the confidence/quality score) is below thresh
					//then no record is added to the vcf
					float logOdds = 0;
					// The pileup likelihoods are log10, so the score is the log10 ratio of the
					// likelihood at the estimated fraction over that at fraction 0. A null likelihood
					// of zero makes the score infinite, which passes any thresh.
					if (m0eq != Double.NEGATIVE_INFINITY) {
						// Example: a lik of −10.2 and an m0eq of −14.7 give a score of 4.5, which
						// is kept when thresh is 3.
						logOdds = (float) (lik - m0eq);
					} else {
						logOdds = Float.POSITIVE_INFINITY;
					}
					
					if (logOdds < thresh){
						continue;
					}

					c.setAltAllele(temp2[i]);
					c.setRefAllele(pil.getRefBase());
					
					// A filter value of −1 turns off each read-end figure. Otherwise the summed 5'
					// or 3' offset for the alt base is divided by all alt reads including indels,
					// and on this path the result is only recorded, never tested.
					if (this.filter.fiveprimeVarPosition[0]!=-1){
						float offSet5p = (float) pil.getBase5PrimeMap().get(temp2[i])/pil.getTotalAltswithIndels() ;
						c.setFiveprime(offSet5p);
						
					}
					if (this.filter.threeprimeVarPosition[0]!=-1){
					float offSet3p = (float) pil.getBase3PrimeMap().get(temp2[i])/pil.getTotalAltswithIndels();
					c.setThreeprime(offSet3p);
					}

					int qual = pil.getQualityForBase(temp2[i]);
					
					byte refQual = pil.getRefQuality();

					int mutQual = Math.abs(qual -  refQual);
					
					int dp[] = pil.getDP4();

					c.setTotalDepth(totalDP);
					c.setAltQuality(qual);
					c.setDP4(dp);
					c.setDirectionalDP4(pil.getDirectionalDP4());
					c.setLikeM0(m0eq);
					c.setLikeMf(lik);
					c.setLogOdds(logOdds);
					c.setRefQuality(refQual);
					c.setPosition(pil.getPosition());
					// Strandedness is DP4 indices 1 and 3 over indices 0 and 2: a DP4 of {10, 8,
					// 4, 2} gives (8+2)/(10+4) ≈ 0.71.
					c.setStrandedness((float) (dp[1] + dp[3])
							/ (float) (dp[0] + dp[2]));
					// Genotype size counts every alt at the site plus the reference, so two alts
					// give 3.
					c.setTotalBasesInGenotype(temp2.length+1);
					
					//baseCountMap
					TByteIntHashMap baseCountMap = new TByteIntHashMap(pil.getBaseCountMap());
					
					
					// Each alt at the site builds its own copy, so the reverse counts are added
					// once per candidate rather than piling up on one shared map. Example: a
					// forward A of 6 with a reverse T of 4 gives A 10. With an empty forward map,
					// the reverse map itself is stored, uncopied and keyed by reverse-strand
					// bases.
					if (!baseCountMap.isEmpty()){
						// Each forward count gets the reverse-strand count of its complement
						// added, in a copy, so the pileup's own map is left as it was.
						for (byte b:baseCountMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							if (pil.getBaseCountRevMap().containsKey(comp)){
								baseCountMap.put(b, baseCountMap.get(b)+pil.getBaseCountRevMap().get(comp) );
							}
						}
					}else{
						baseCountMap = pil.getBaseCountRevMap();
					}
					
					//check if positive is present
					
					TByteIntHashMap baseQualityMap = pil.getBaseQualityMap();
					
					// Unlike the counts, qualities are merged into the pileup's own map, taking
					// for each forward base the higher of its quality and its complement's reverse
					// quality. Repeating a maximum gives the same result, so every alt at the site
					// sees the same merged values.
					if (!baseQualityMap.isEmpty()){
						for (byte b:baseQualityMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							if (pil.getBaseQualityRevMap().containsKey(comp)){
								baseQualityMap.put(b, Math.max(baseQualityMap.get(b),pil.getBaseQualityRevMap().get(comp)) );
							}
						}
					}else{
						baseQualityMap = pil.getBaseQualityRevMap();
					}
					
					c.setBaseCounts(baseCountMap);
					c.setBaseQuals(baseQualityMap);

					snps.add(c);
						
					numadded++;
					
				}
			}
		}

		// A deletion candidate needs an entry in the deletion-reference map and a base pileup that
		// has a deletion; there is no depth test here, unlike the insertions below.
		TIntList candidatesDel = pileup.getCandidateDels();
		if (candidatesDel != null && !candidatesDel.isEmpty()) {
			
			int[] del = candidatesDel.toArray();
			int size = del.length;
			TIntObjectHashMap<String> delRef = pileup.getDelRef();
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!delRef.containsKey(index)) {
					continue;
				}
				LocusBasePileup pil = bases[index];
				if (pil == null || !pil.hasDel()) {
					continue;
				}
				
				byte ref = pil.getRefBase();
				int[] indelCounts = pil.getIndelCounts();
				
				int totalDP = pil.getDepth();
				
				float estimate = (float) pil.estimateAltAlleleFractionForDel();
				
				if (estimate < minAltFreq){
					continue;
				}
				
				// The candidate count is the deletion count, indelCounts[0]; index 1 holds the
				// insertion count.
				CandidateIndel c = new CandidateIndel(indelCounts[0]);
				
				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}
				c.setDel(true);
				String allt = delRef.get(index);
				// The first base of the reference string is the anchor, which is the alt, as the
				// filtered path and the VCF writers take it.
				c.setAlt(allt.substring(0, 1));
				
				c.setRef(delRef.get(index));
				c.setAF(estimate);
				// Deletions get a fixed alt quality of 16 rather than a measured one.
				int qual = 16;
				byte refQual = pil.getRefQuality();
				double odds = Math.abs(qual - refQual);
				// DP4 here is {depth, 0, deletion count, 0}, so the strandedness below is 0
				// whenever the site has reads, and NaN (0/0) when depth and count are both 0.
				int[] dp4 = {totalDP, 0, indelCounts[0], 0};
				
				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				dels.add(c);
				
			}
		}

		// get insertions
		candidatesDel = pileup.getCandidateIns();
		if (candidatesDel != null && !candidatesDel.isEmpty()) {
			int[] del = candidatesDel.toArray();
			int size = del.length;
			TIntObjectHashMap insref = pileup.getAltIns();
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!insref.containsKey(index)) {
					continue;
				}
				LocusBasePileup pil = bases[index];
				if (pil == null || !pil.hasIns()) {
					continue;
				}
				
				
				int[] indelCounts = pil.getIndelCounts();
				int[] counts = pil.getRefCounts();
				float numins = (float) pil.estimateAltAlleleFractionForIns();
				
				int totalDP = pil.getDepth();
				
				if (numins<minAltFreq){
					continue;
				}
				
				// Only insertions also need a total depth of at least minReadDepth[0].
				if (totalDP< minReadDepth[0]){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[1]); 

				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}

				c.setDel(false);
				c.setAlt((String)insref.get(index));
				c.setAF(numins);
				// The reference is the single anchor base, and the alt is the inserted sequence as
				// stored in the pileup's insertion map.
				c.setRef(""+ (char)pil.getRefBase());
				// Element 1 of the insertion quality array is used as the alt quality.
				byte qual = pil.getInsQuality()[1];
				byte refQual = pil.getRefQuality();
				int odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[1],  0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				ins.add(c);
				
			}
		}
		
		//now are there any variants?
		if (!snps.isEmpty()){
			this.hasTumorVariants=true;
			loc.hasTumorVariants=true;
			ret.put(0, snps);	
		}
		
		if (!dels.isEmpty()){
			this.hasTumorVariants=true;
			loc.hasTumorVariants=true;
			ret.put(1, dels);
		}
		if (!ins.isEmpty()){
			this.hasTumorVariants=true;
			loc.hasTumorVariants=true;
			ret.put(2,ins);
		}
		
		return ret;
	}
	
	private TIntObjectHashMap<List> callAndFilterSingle(LocusPileup pileup,Locus loc) throws IOException {
		
		int index =0; //always zero since this is the tumour
		
		
		TIntObjectHashMap<List> ret = new TIntObjectHashMap<List>(3,.9f);
		List<CandidateSNP> snps = new LinkedList<CandidateSNP>();
		List<CandidateIndel> dels = new LinkedList<CandidateIndel>();
		List<CandidateIndel> ins = new LinkedList<CandidateIndel>();
		
		ret.put(0, snps);
		ret.put(1, dels);
		ret.put(2, ins);
		if (!pileup.hasVariants()) {
			return ret;
		}
		
		//if this is being called, assume that the filter is on.
		//check the average pileup
		double sum = pileup.getAvgReadDepth();
		
		// A region whose average depth is below regionFilterAvgReadDepth[0] yields nothing: the
		// locus flags are cleared, the locus is freed, and the empty map is returned without
		// touching the tumour flags.
		if (sum <  filter.regionFilterAvgReadDepth[index]){
			loc.setHasVariants(false);
			loc.hasSNP=false;
			loc.hasIns =false;
			loc.hasDels=false;
			loc.free();
			return ret;
			
		}

		TIntList candidates = pileup.getCandidateSNPs();

		LocusBasePileup[] bases = pileup.getPileup();
		if (candidates != null && !candidates.isEmpty()) {
			// snp candidates
			int[] cands = candidates.toArray();
			for (int x : cands) {

				LocusBasePileup pil = bases[x];
				if (pil == null) {
					continue;
				}
				
				if (!DoesPileupPassSNPFilter(pil,this.filter ,index)){
					continue;
				}

				byte[] temp2 = pil.getAlts();
				if (temp2 == null || temp2.length == 0) {
					continue;
				}
				
				for (int i = 0; i < temp2.length; i++) {
					// DoesBasePassFilter does all the scoring and returns null for a rejected alt,
					// including a known site whose state it has just recorded.
					CandidateSNP c = this.DoesBasePassFilter(temp2[i], pil, this.filter, index);
					if (c!=null){
						if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
							c.setSingleConsensusRead(pil.getSingleConsensusRead());
							c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
						}
						
						snps.add(c);
					}
					
				}
				
			}
		}

		TIntList candidatesDel = pileup.getCandidateDels();
		if (candidatesDel != null && !candidatesDel.isEmpty()) {
			
			int[] del = candidatesDel.toArray();
			int size = del.length;
			TIntObjectHashMap<String> delRef = pileup.getDelRef();
			for (int x = 0; x < size; x++) {
				int indExLoc = del[x];  
				if (!delRef.containsKey(indExLoc)) {
					continue;
				}
				LocusBasePileup pil = bases[indExLoc];
				if (pil == null || !pil.hasDel()) {
					continue;
				}
				
				// Indel depth is tested against indelReadDepthTheshold for sample index 0.
				if (!DoesPileupPassIndelFilter(pil,filter,index)){
					continue;
				}
				
				byte ref = pil.getRefBase();
				int[] indelCounts = pil.getIndelCounts();
				
				int totalDP = pil.getDepth();
				
				float estimate = (float) pil.estimateAltAlleleFractionForDel();
				
				if (estimate < minAltFreq){
					continue;
				}

				
				CandidateIndel c = new CandidateIndel(indelCounts[0]);
				
				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}
				c.setDel(true);
				String allt = delRef.get(indExLoc);
				// Here the alt is the reference string without its first base, so a stored "ACG"
				// gives an alt of "CG".
				c.setAlt(allt.substring(1,allt.length()));
				
				c.setRef(delRef.get(indExLoc));
				c.setAF(estimate);
				int qual = 16;
				byte refQual = pil.getRefQuality();
				double odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[0], 0};
				
				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				
				// Start and end span the reference string: a deletion at 500 with a 4-base
				// reference runs from 500 to 504. The index on the locus lets the frequency filter
				// below find the base pileup again.
				c.setStart(pil.getPosition());
				c.setEnd(c.getStart()+ allt.length());
				c.setTotalDepth(totalDP);
				
				c.setIndexOnLocus(indExLoc);
				dels.add(c);
				
			}
		}

		// get insertions
		candidatesDel = pileup.getCandidateIns();
		if (candidatesDel != null && !candidatesDel.isEmpty()) {
			int[] del = candidatesDel.toArray();
			int size = del.length;
			TIntObjectHashMap insref = pileup.getAltIns();
			for (int x = 0; x < size; x++) {
				int indLoc = del[x];
				if (!insref.containsKey(indLoc)) {
					continue;
				}
				LocusBasePileup pil = bases[indLoc];
				if (pil == null || !pil.hasIns()) {
					continue;
				}
				
				if (!DoesPileupPassIndelFilter(pil,filter,index)){
					continue;
				}
				
				int[] indelCounts = pil.getIndelCounts();
				int[] counts = pil.getRefCounts();
				float numins = (float) pil.estimateAltAlleleFractionForIns();
				
				int totalDP = pil.getDepth();
				
				if (numins<minAltFreq){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[1]); 

				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}
				
				c.setDel(false);
				c.setAlt((String)insref.get(indLoc));
				c.setRef(""+ (char)pil.getRefBase());
				byte qual = pil.getInsQuality()[1];
				byte refQual = pil.getRefQuality();
				c.setAF(numins);
				double odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[1],  0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setStart(pil.getPosition());
				c.setEnd(c.getStart()+ ((String)insref.get(indLoc)).length());
				c.setTotalDepth(totalDP);
				c.setIndexOnLocus(indLoc);
				ins.add(c);
			}
		}
		
		
		// make sure that none of the sites have too many variants;
		// insertion sites often produce false variants
		if (filter.isFilterIndel){
			//filter out dels
			List<CandidateIndel> delTemp= this.FilterDels(dels,index);
			// FilterDels sorts dels, drops indels whose overlapping neighbours vary too much in
			// length, and returns that same list, so delTemp and dels are one object. The removals
			// are therefore collected first and applied after the loop, so the list is not changed
			// while it is being iterated.
			List<CandidateIndel> removers = new ArrayList();
			for (CandidateIndel indel : delTemp){
				int basePilIndex = indel.getIndexOnLocus();
				LocusBasePileup pil = bases[basePilIndex];
				int altCount = pil.getIndelCounts()[0]; 
				int refCount = pil.getRefCount();
				int totaldp = pil.getDepth();
			
				// The minimum alt share is percentReadsForIndel percent of depth, halved when
				// reference reads exceed 20% of depth. Example: 10% at depth 100 with 50 reference
				// reads gives a 5% cap, so a site with 4 deletion reads is removed and one with 5
				// is kept.
				float freqCap = filter.percentReadsForIndel[index]/100f;
				
				
				if (refCount > 0.2 * totaldp ){
					freqCap = freqCap/2f;
				}
						
				if (altCount < totaldp*freqCap ){
					removers.add(indel);
				}
			}
			
			
			dels.removeAll(removers);
			
			// Insertions go through the same two filters, counting indelCounts[1].
			List<CandidateIndel> insTemp= this.FilterDels(ins,index);
			List<CandidateIndel> removers1 = new ArrayList();
			
			for (CandidateIndel indel : insTemp){
				int basePilIndex = indel.getIndexOnLocus();
				LocusBasePileup pil = bases[basePilIndex];
				int altCount = pil.getIndelCounts()[1]; 
				int refCount = pil.getRefCount();
				int totaldp = pil.getDepth();
				float freqCap =  filter.percentReadsForIndel[index]/100f;
				
				
				if (refCount > 0.2 * totaldp ){
					freqCap = freqCap/2f;
				}
						
				if (altCount < totaldp*freqCap ){
					removers1.add(indel);
				}
			}
			
			ins.removeAll(removers1);
		
		}
		
		
		//now are there any variants?
		if (!snps.isEmpty()){
			this.hasTumorVariants=true;
			loc.hasTumorVariants=true;
			ret.put(0, snps);	
		}
		
		if (!dels.isEmpty()){
			this.hasTumorVariants=true;
			loc.hasTumorVariants=true;
			ret.put(1, dels);
		}
		if (!ins.isEmpty()){
			this.hasTumorVariants=true;
			loc.hasTumorVariants=true;
			ret.put(2,ins);
		}
		
		return ret;
	}

	
	/**
	 * Sorts the list in place, then measures for each indel the spread of the lengths (end −
	 * start) of the indels overlapping it, as standard deviation over median. Indels whose spread
	 * exceeds varIndelSize at the given index are removed from that same list, which is also the
	 * return value.
	 */
	private List<CandidateIndel> FilterDels(List<CandidateIndel> dels,int indexTomeasure) {
		
		Collections.sort(dels);
		List<CandidateIndel> removers= new ArrayList();
		for (int i=0;i<dels.size();i++){
			CandidateIndel ind = dels.get(i);
			List<CandidateIndel> ovl = dels; //default value
			// With a single indel, the list itself stands in for its neighbours, so the indel is
			// measured against its own length alone.
			if (dels.size()>1){
				ovl = this.getOverlapping(ind, dels,i);
			}
			
			if (!ovl.isEmpty()){
				
				TIntArrayList lengths = new TIntArrayList();
				for (CandidateIndel dx: ovl){
					lengths.add(dx.getEnd()-dx.getStart());
				}
				
				// The median falls back to 1 when it is not positive or its calculation throws, so
				// a zero median is never divided by. Example: a standard deviation of 3 over a
				// median of 2 gives 1.5, which is removed when varIndelSize is 1.
				float median =1;
				try{
					median = Utils.calcMedian(lengths);
					if (median<=0){
						//avoid dividing by zero
						median=1;
					}
				}catch (Exception e){
					
				}
				
				
				double stdDev = Math.sqrt(Utils.calcVar(lengths));
				
				double cv = stdDev/median;
				if (cv > this.filter.varIndelSize[indexTomeasure]){
					removers.add(dels.get(i)); //discard it if its really disruptive
				}
			}
		}
	
		// Removal waits until here because the loop above indexes into dels; List.remove drops the
		// first entry equal to each marked indel.
		for (CandidateIndel dx: removers){
			dels.remove(dx);
		}
		
		return dels;
	}

	/**
	 * Collects every indel other than the one at position current whose span [start, end] touches
	 * queryDel. It relies on dels being sorted by start.
	 */
	private List<CandidateIndel> getOverlapping(CandidateIndel queryDel,
			List<CandidateIndel> dels,int current) {
		// Example: for a query spanning 100 to 105, an indel spanning 103 to 110 is added, one
		// ending at 99 is passed over, and one starting at 106 ends the scan.
		List<CandidateIndel> indlist = new ArrayList();
		
		for (int i=0;i<dels.size();i++){
			if (i==current){
				continue;
			}
			CandidateIndel indel = dels.get(i);
			
			// Indels that end before queryDel starts are skipped, but scanning continues past them.
			if (indel.getEnd()>= queryDel.getStart()){	
				// The first indel that starts after queryDel ends closes the scan, because every
				// later entry starts even further right.
				if (indel.getStart()>queryDel.getEnd()){
					//sorted, so nothing later can overlap
					return indlist;
				}else{
					indlist.add(indel);
				}
				
			}
		}
		return indlist;
	}
	
	/**
	 * Filtered calling for either sample. index is 0 for the tumour and 1 for the normal, or 0 for
	 * both in all-in-one mode, but only the indel depth test reads it; the SNP pileup filter and
	 * DoesBasePassFilter take their array thresholds from element 0.
	 */
	private TIntObjectHashMap<List> callAndFilter(LocusPileup pileup, Locus loc, boolean isTumor) {
		int index=isTumor?0:1; 
		if (filter.isAIO()){
			//all in one
			index = 0;
		}
		TIntObjectHashMap<List> ret = new TIntObjectHashMap<List>(3,.9f);
		List<CandidateSNP> snps = new LinkedList<CandidateSNP>();
		List<CandidateIndel> dels = new LinkedList<CandidateIndel>();
		List<CandidateIndel> ins = new LinkedList<CandidateIndel>();
		
		ret.put(0, snps);
		ret.put(1, dels);
		ret.put(2, ins);
		
		// A pileup with no variants clears only the chosen sample's variants and flag on the
		// locus.
		if (!pileup.hasVariants()) {
			
			if (isTumor){
				loc.setTumorVars(null);
				loc.hasTumorVariants= false;
			}
			else{
				loc.setNormalVars(null);
				loc.haNormalVariants=false;
			}
			
			return ret;
		}

		TIntList candidates = pileup.getCandidateSNPs();

		LocusBasePileup[] bases = pileup.getPileup();
		if (candidates != null && !candidates.isEmpty()) {
			// snp candidates
			int[] cands = candidates.toArray();
			int sz = cands.length;  
			for (int xcnt = 0; xcnt < sz; xcnt++) {
				int x= cands[xcnt];
					
				LocusBasePileup pil = bases[x];
				
				if (pil == null) {
					continue;
				}
				
				if (!DoesPileupPassSNPFilter(pil,this.filter,index)){
					continue;
				}
				
				byte[] temp2 = pil.getAlts();
				if (temp2 == null || temp2.length == 0) {
					continue;
				}
				
				for (int i = 0; i < temp2.length; i++) {
					byte altAllele= temp2[i];
					double estimate = pil.estimateAltAlleleFraction(altAllele);
				
					int totalDP =  pil.getDepth();
					
					// When the alt has no reads, DoesBasePassFilter may switch to the complement
					// base. The alt written below replaces that choice with the pileup's own alt
					// byte, while the candidate keeps the read count DoesBasePassFilter found.
					CandidateSNP c = DoesBasePassFilter(altAllele ,pil,this.filter, index);
					if (c==null){
						continue;
					}
					
					if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
						c.setSingleConsensusRead(pil.getSingleConsensusRead());
						c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
					}

					// The score here is the ratio of the two log-likelihoods, not their
					// difference. When the null likelihood is 0, infinite or NaN, the score falls
					// back to 0.5 if lik is finite and otherwise stays 0. Example: a lik of −12
					// and an m0eq of −20 give 0.6.
					double lik = pil.Likelihood(altAllele,  estimate);
					double m0eq = pil.Likelihood(altAllele, 0);
					//if logOdds (the confidence/quality score) is below thresh
					//then no record is added to the vcf
					float logOdds = 0;
					if (m0eq != 0 && !Double.isInfinite(m0eq) &&!Double.isInfinite(lik) && !Double.isNaN(m0eq) &&!Double.isNaN(lik)) {
						logOdds = (float) (lik / m0eq);
					}
					else if (!Double.isInfinite(lik) && !Double.isNaN(lik)) {
						logOdds = (float)0.5;
					}

					float altFreq = (float) pil.getAltCount()/(pil.getAltCount()+pil.getRefCount());
					
					// An alt is dropped only when all three hold: score below thresh, alt share of
					// alt plus reference reads under 5%, and estimate no higher than 0.1. Example:
					// with thresh 1, a score of 0.6 and 3 alt to 97 reference reads, an estimate
					// of 0.03 is dropped but one of 0.12 is kept.
					if (logOdds < thresh && altFreq < 0.05 && !(estimate >.1)){
						continue;
					}
					
					c.setAltAllele(altAllele);
					c.setRefAllele(pil.getRefBase());
					
					// On this path a low 5' or 3' offset at a known site only sets knownState to 8
					// or 9; the candidate is still kept.
					if (this.filter.fiveprimeVarPosition[0]!=-1){
						float offSet5p = (float) pil.getBase5PrimeMap().get(altAllele)/pil.getTotalAltswithIndels();
						if (offSet5p < this.filter.fiveprimeVarPosition[0] && pil.isKnown){
							c.knownState = 8;
						}
						c.setFiveprime(offSet5p);
					}
					if (this.filter.threeprimeVarPosition[0]!=-1){
						float offSet3p = (float) pil.getBase3PrimeMap().get(altAllele)/pil.getTotalAltswithIndels();
						if (offSet3p < this.filter.threeprimeVarPosition[0] && pil.isKnown){
							c.knownState = 9;
						}
						c.setThreeprime(offSet3p);
					}
					
					int qual = pil.getQualityForBase(altAllele);
					
					byte refQual = pil.getRefQuality();

					int mutQual = Math.abs(qual -  refQual);
					
					int dp[] = pil.getDP4();

					c.setTotalDepth(totalDP);
					c.setAltQuality(qual);
					c.setDP4(dp);
					c.setDirectionalDP4(pil.getDirectionalDP4());
					c.setLikeM0(m0eq);
					c.setLikeMf(lik);
					c.setLogOdds(logOdds);
					c.setRefQuality(refQual);
					c.setPosition(pil.getPosition());
					c.setStrandedness((float) (dp[1] + dp[3])
							/ (float) (dp[0] + dp[2]));
					c.setTotalBasesInGenotype(temp2.length+1);
					
					//baseCountMap
					TByteIntHashMap baseCountMap = pil.getBaseCountMap();
					
					// Counts are stored without merging strands here: the forward map, or the
					// reverse map when the forward one is empty.
					if (baseCountMap.isEmpty()){
						baseCountMap = pil.getBaseCountRevMap();
					}
					
					//check if positive is present
					
					TByteIntHashMap baseQualityMap = pil.getBaseQualityMap();
					
					if (!baseQualityMap.isEmpty()){
						for (byte b:baseQualityMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							if (pil.getBaseQualityRevMap().containsKey(comp)){
								baseQualityMap.put(b, Math.max(baseQualityMap.get(b),
										pil.getBaseQualityRevMap().get(comp)) );
							}
						}
					}else{
						baseQualityMap = pil.getBaseQualityRevMap();
					}
					
					c.setBaseCounts(baseCountMap);
					c.setBaseQuals(baseQualityMap);
					
					snps.add(c);

				}

			}
		}

		TIntList candidatesDel = pileup.getCandidateDels();
		TIntObjectHashMap<String> delRef = pileup.getDelRef();
		
		// Both the candidate list and the deletion-reference map must be non-null and non-empty.
		if (candidatesDel != null && !candidatesDel.isEmpty() && delRef != null && !delRef.isEmpty()) {
			
			int[] del = candidatesDel.toArray();
			int size = del.length;
			for (int x = 0; x < size; x++) {
				int indLoc = del[x];
				if (!delRef.containsKey(indLoc)) {
					continue;
				}
				LocusBasePileup pil = bases[indLoc];
				if (pil == null || !pil.hasDel()) {
					continue;
				}
				
				if (!DoesPileupPassIndelFilter(pil,this.filter,index)){
					continue;
				}
				
				byte ref = pil.getRefBase();
				int[] indelCounts = pil.getIndelCounts();
				
				int totalDP = pil.getDepth();
				
				float estimate = (float) pil.estimateAltAlleleFractionForDel();
				
				if (estimate < minAltFreq){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[0]);
				
				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}
				
				c.setDel(true);

				int DeletionSize = delRef.get(indLoc).length(); 


				// Only deletions whose reference string is longer than one base become candidates.
				// The alt is that string's first base, and the end is the start plus its length.
				if (DeletionSize > 1){

					c.setAlt(delRef.get(indLoc).substring(0, 0+1));
					
					c.setRef(delRef.get(indLoc));
					c.setAF(estimate);
					int qual = 16;
					byte refQual = pil.getRefQuality();
					double odds = Math.abs(qual - refQual);
					int[] dp4 = {totalDP, 0, indelCounts[0], 0};

					c.setAltQuality(qual);
					c.setDP4(dp4);
					c.setDirectionalDP4(pil.getDirectionalDP4());
					c.setRefQuality(refQual);
					c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
					c.setPosition(pil.getPosition());

					c.setStart(pil.getPosition());
					c.setEnd(c.getStart()+ DeletionSize);

					c.setTotalDepth(totalDP);
					c.setIndexOnLocus(indLoc);
					dels.add(c);
				}
				
			}
		} 

		// get insertions
		candidatesDel = pileup.getCandidateIns();
		TIntObjectHashMap insref= pileup.getAltIns();
		if (candidatesDel != null && !candidatesDel.isEmpty() && insref != null && !insref.isEmpty()) {
			int[] del = candidatesDel.toArray();
			int size = del.length;
			
			for (int x = 0; x < size; x++) {
				int indLoc = del[x];
				if (!insref.containsKey(indLoc)) {
					continue;
				}
				LocusBasePileup pil = bases[indLoc];
				if (pil == null || !pil.hasIns()) {
					continue;
				}
				
				if (!DoesPileupPassIndelFilter(pil,filter,index)){
					continue;
				}
				
				int[] indelCounts = pil.getIndelCounts();
				float numins = (float) pil.estimateAltAlleleFractionForIns();
				
				int totalDP = pil.getDepth();
				
				if (numins<minAltFreq){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[1]);

				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}
				
				c.setDel(false);

				// The insertion's end is its start plus the inserted length, so a 3-base insertion
				// at 200 ends at 203.
				int insertSize = ((String)insref.get(indLoc)).length();  

				c.setAlt((String)insref.get(indLoc));
				c.setRef(""+ (char)pil.getRefBase());

				byte qual = pil.getInsQuality()[1];
				byte refQual = pil.getRefQuality();
				c.setAF(numins);
				int[] dp4 = {totalDP, 0, indelCounts[1],  0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setStart(pil.getPosition());
				c.setEnd(c.getStart()+ insertSize);

				c.setTotalDepth(totalDP);
				c.setIndexOnLocus(indLoc);
				ins.add(c);

			}
		}
		
		//now are there any variants?
		if (!snps.isEmpty()){
			// Which flags are raised depends on isTumor, so this method can supply either side of
			// callSomatic.
			if (isTumor){
				this.hasTumorVariants=true;
				loc.hasTumorVariants=true;
			
			}else{
				this.hasNormalVariants= true;
				loc.haNormalVariants=true;
			}
			ret.put(0, snps);
		}
		if (!dels.isEmpty()){
			if (isTumor){
				this.hasTumorVariants=true;
				loc.hasTumorVariants=true;
			}else{
				this.hasNormalVariants= true;
				loc.haNormalVariants=true;
			}
			
			ret.put(1, dels);
		}
		if (!ins.isEmpty()){
			if (isTumor){
				this.hasTumorVariants=true;
				loc.hasTumorVariants=true;
			}else{
				this.hasNormalVariants= true;
				loc.haNormalVariants=true;
			}
			
			ret.put(2,ins);
		}
		
		return ret;
	}
	
	/**
	 * Scores one alt base and returns a candidate, or null to reject it. The read-end check can
	 * reject any site. An unknown site (isKnown false) is also rejected for a low score or when a
	 * contamination fraction explains its reads better, but is only flagged weak for few alt
	 * reads, a low allele fraction, a count within the contamination allowance or a wide quality
	 * gap. A known site records its outcome in pileup states and is rejected for a low score, few
	 * alt reads or a low fraction.
	 */
	private CandidateSNP DoesBasePassFilter(byte altBase, LocusBasePileup pil, SnppetsFilter filter, int index) {
		
		byte negAltBase= LocusBasePileup.complement(altBase);
		byte altBaseLaw = altBase;
		
		int totalDP = pil.getDepth();
		int altCountTmp = pil.getCountForBase(altBase);
		
		//no reads for the base itself: fall back to its complement
		if (altCountTmp==0 && negAltBase != pil.getRefBase()){
			altCountTmp = pil.getCountForBase(negAltBase);
			altBaseLaw=negAltBase;
		}else if (altCountTmp==0 && negAltBase == pil.getRefBase()){
			
			if (pil.getBaseCountRevMap().containsKey(negAltBase)){
				altCountTmp = pil.getCountForBase(negAltBase);
				altBaseLaw=negAltBase;
			}
		}
		
		final byte altBaseF = altBaseLaw;
		final int altCount =altCountTmp;
		
		
		double estimate = pil.estimateAltAlleleFraction(altBaseF);
		
		CandidateSNP c = new CandidateSNP(altCount);
		
		if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
			c.setSingleConsensusRead(pil.getSingleConsensusRead());
			c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
		}
		
		c.setRefAllele(pil.getRefBase());
		c.setAltAllele(altBaseLaw);
		
		int qual = pil.getQualityForBase(altBaseLaw);
		byte refQual = pil.getRefQuality();
		int MQDiff = Math.abs(qual -  refQual);
		
		c.setPosition(pil.getPosition());
		int refCount = pil.getRefCount();
		
		// Unknown sites are marked with knownState −1.
		if (!pil.isKnown){
			c.knownState = -1;
		}
		
		float contThresh  =  this.filter.getContaminationThreshold();
		// Expected contamination is depth times the contamination threshold, rounded up: depth 200
		// at 0.02 gives 4. Four or fewer alt reads then mark the call weak and, at a known site,
		// set pileup state 5.
		int expectedContSize =    (int) Math.ceil(pil.getDepth()* contThresh);
		
		if (altCount <= expectedContSize){
			if (pil.isKnown){
				pil.setPileupState(5);
			}
			c.setWeakEvidence(true);
		}
		
		// The read-end check can reject the alt outright, before any scoring.
		c = this.FilterSNP5prime3prime(pil,altBaseLaw,c);
		if (c ==null){
			return null;
		}
		
		// A gap between alt and reference quality above mappingQualityDifference[0], with more
		// than one reference read, marks the call weak and sets state 6 at known sites; the same
		// check runs again further down with the same outcome.
		if (refCount>1 && MQDiff > filter.mappingQualityDifference[0]){
			if (pil.isKnown){
				pil.setPileupState(6);
			}
			c.setWeakEvidence(true);
		}
		
		double lik = pil.Likelihood(altBaseF, estimate);
		double m0eq = pil.Likelihood(altBaseF, 0);
		float logOdds = 0;
		
		if (m0eq != 0 && !Double.isInfinite(m0eq) &&!Double.isInfinite(lik) && !Double.isNaN(m0eq) &&!Double.isNaN(lik)) {
			logOdds = (float) (lik / m0eq);
		}
		else if (!Double.isInfinite(lik) && !Double.isNaN(lik)) {
			logOdds = (float)0.5;
		}


		float altFreq = (float) pil.getAltCount()/(pil.getAltCount()+pil.getRefCount());
		
		//shallow sites use the average non-zero depth for the expected contamination
		if (pil.getDepth() < minContDepth || altCount < minContCount){
			// Example: at depth 30 with threshold 0.05, ceil(1.5) = 2; with avgNonzero at 250 that
			// rises to ceil(12.5) = 13.
			expectedContSize= Math.max(expectedContSize, (int) Math.ceil(avgNonzero * contThresh));
		}
		
		double contThreshF = 0;
		// likBg is the likelihood at the contamination fraction expectedContSize / depth.
		// contThreshF is likBg's ratio to lik, and stays 0 when either value is non-finite or lik
		// is 0.
		double likBg = pil.Likelihood(altBaseF, (double) expectedContSize/totalDP);
		
		if (lik!=0 && !Double.isInfinite(lik) && !Double.isInfinite(likBg) && !Double.isNaN(lik) && !Double.isNaN(likBg)){
			contThreshF =  likBg/lik;
		}
		
		// Low-score alts go no further, under the same three-part test as callAndFilter. An
		// unknown site returns null at once. A known site records state 3 and fills the
		// candidate's fields, but still returns null, or returns null earlier with state 8 or 9
		// from the read-end checks.
		if (logOdds < thresh && altFreq < 0.05 && !(estimate >.1)){ 
			if (!pil.isKnown){
				return null;
			}
			pil.setPileupState(3);
			c.knownState = pil.getPileupState();
			c.setAltAllele(altBaseF);
			c.setRefAllele(pil.getRefBase());
			
			if (this.filter.fiveprimeVarPosition[0]!=-1){
				float offSet5p = (float) pil.getBase5PrimeMap().get(altBaseF)/pil.getTotalAltswithIndels();
				if (offSet5p < this.filter.fiveprimeVarPosition[0]){
					if (pil.isKnown){
						pil.setPileupState(8);
					}
					return null;
				}
				c.setFiveprime(offSet5p);
			}
			if (this.filter.threeprimeVarPosition[0]!=-1){
				float offSet3p = (float) pil.getBase3PrimeMap().get(altBaseF)/pil.getTotalAltswithIndels();
				if (offSet3p < this.filter.threeprimeVarPosition[0]){
					if (pil.isKnown){
						pil.setPileupState(9);
					}
					return null;
				}
				c.setThreeprime(offSet3p);
			}
			
			if (refCount>1 && MQDiff > filter.mappingQualityDifference[0]){
				if (pil.isKnown){
					pil.setPileupState(6);
				}
				c.setWeakEvidence(true);
			}
			
			int dp[] = pil.getDP4();
			c.setTotalDepth(totalDP);
			c.setAltQuality(qual);
			c.setDP4(dp);
			c.setDirectionalDP4(pil.getDirectionalDP4());
			c.setLikeM0(m0eq);
			c.setLikeMf(lik);
			c.setLogOdds(logOdds);
			c.setRefQuality(refQual);
			c.setPosition(pil.getPosition());
			c.setStrandedness((float) (dp[1] + dp[3])
					/ (float) (dp[0] + dp[2]));
			c.setTotalBasesInGenotype(pil.getAlts().length+1);
			
			TByteIntHashMap baseCountMap = pil.getBaseCountMap();
			if (baseCountMap.isEmpty()){
				baseCountMap = pil.getBaseCountRevMap();
			}
			
			TByteIntHashMap baseQualityMap = pil.getBaseQualityMap();
			if (!baseQualityMap.isEmpty()){
				for (byte b:baseQualityMap.keys()){
					byte comp=  LocusBasePileup.complement(b);
					if (pil.getBaseQualityRevMap().containsKey(comp)){
						baseQualityMap.put(b, Math.max(baseQualityMap.get(b),
								pil.getBaseQualityRevMap().get(comp)) );
					}
				}
			}else{
				baseQualityMap = pil.getBaseQualityRevMap();
			}
			
			c.setBaseCounts(baseCountMap);
			c.setBaseQuals(baseQualityMap);
			//known site below the threshold: state is recorded, no call is made
			return null;
		}
		
		//the alt count may be explained by contamination
		if (contThresh!=0 && contThreshF >1 && altCount < expectedContSize && m0eq!=0 && !Double.isNaN(m0eq) && !Double.isInfinite(m0eq)){
			
			likBg = pil.Likelihood(altBaseF, (pil.getDepth()==0)? 1 :(double) expectedContSize/totalDP);

			if (!Double.isInfinite(likBg) && !Double.isNaN(likBg) && likBg/ m0eq > logOdds){
				if (!pil.isKnown){
					return null;
				}
				pil.setPileupState(6);
			}
		}
		
		c.setAltAllele(altBaseF);
		c.setRefAllele(pil.getRefBase());
		
		if (refCount>1 && MQDiff > filter.mappingQualityDifference[0]){
			if (pil.isKnown){
				pil.setPileupState(6);
			}
			c.setWeakEvidence(true);
		}
		
		int dp[] = pil.getDP4();

		c.setTotalDepth(totalDP);
		c.setAltQuality(qual);
		c.setDP4(dp);
		c.setDirectionalDP4(pil.getDirectionalDP4());
		c.setLikeM0(m0eq);
		c.setLikeMf(lik);
		c.setLogOdds(logOdds);
		c.setRefQuality(refQual);
		c.setPosition(pil.getPosition());
		c.setStrandedness((float) (dp[1] + dp[3])
				/ (float) (dp[0] + dp[2]));
		c.setTotalBasesInGenotype(pil.getAlts().length+1);
		
		//baseCountMap
		TByteIntHashMap baseCountMap = pil.getBaseCountMap();
		
		if (baseCountMap.isEmpty()){
			baseCountMap = pil.getBaseCountRevMap();
		}
		
		//check if positive is present
		
		TByteIntHashMap baseQualityMap = pil.getBaseQualityMap();
		
		if (!baseQualityMap.isEmpty()){
			for (byte b:baseQualityMap.keys()){
				byte comp=  LocusBasePileup.complement(b);
				if (pil.getBaseQualityRevMap().containsKey(comp)){
					baseQualityMap.put(b, Math.max(baseQualityMap.get(b),
							pil.getBaseQualityRevMap().get(comp)) );
				}
			}
		}else{
			baseQualityMap = pil.getBaseQualityRevMap();
		}
		
		c.setBaseCounts(baseCountMap);
		c.setBaseQuals(baseQualityMap);

		// Too few alt reads: a known site ends with pileup state 5 and returns null, while an
		// unknown site keeps the candidate as weak evidence.
		int altReads = c.getAltCount();
		if (altReads < filter.altReadsThresh){
			if (pil.isKnown){
				pil.setPileupState(1);
				if (altReads < filter.altReadsThresh){
					if (pil.isKnown){
						pil.setPileupState(5);
					}
					return null;
				}
				c.knownState  = pil.getPileupState();
				return c;
			}
			c.setWeakEvidence(true);
		}
		
		// Allele fraction under minAltFreq: a known site gets state 14 and returns null, while an
		// unknown site keeps the candidate as weak evidence.
		if (estimate < minAltFreq){
			if (pil.isKnown){
				pil.setPileupState(1);
				if (estimate < minAltFreq){
					pil.setPileupState(14);
					return null;
				}
				c.knownState  = pil.getPileupState();
				return c;
			}
			c.setWeakEvidence(true);
		}

		return c;
	}
	
	
	/**
	 * Rejects an alt whose average read-end offset falls below the filter's 5' or 3' position;
	 * otherwise it returns the candidate with those averages set, and a filter value of −1 skips
	 * that end. The summed offset comes from the alt's entry, or from its complement's when the
	 * alt has none and the complement differs from the ref field, and is divided by the alt's own
	 * count. Example: offsets summing to 30 over 6 reads average 5, which is rejected under a 5'
	 * limit of 8 and sets state 8 at a known site.
	 */
	private CandidateSNP FilterSNP5prime3prime(
			LocusBasePileup pileup, byte altBase,
			CandidateSNP c) {
		if (this.filter.fiveprimeVarPosition[0]!=-1){
			//summed 5' offsets of the alt base, averaged over its read count
			float offSet5p = 0;
			float val = Float.NEGATIVE_INFINITY;
			
			
			if (pileup.getBase5PrimeMap().containsKey(altBase) ){
				offSet5p = (float) pileup.getBase5PrimeMap().get(altBase);
			}else if (pileup.getBase5PrimeMap().containsKey(LocusBasePileup.complement(altBase)) && LocusBasePileup.complement(altBase)!=this.ref){
				offSet5p = (float) pileup.getBase5PrimeMap().get(
						LocusBasePileup.complement(altBase)
						);
			}
			
			float countByStrand  = (float) pileup.getCountForBase(altBase);
			// With no reads for the alt, the average stays −∞, which is not finite, so the check
			// passes and −∞ is stored as the offset.
			if (countByStrand!=0){
				val = offSet5p/countByStrand;					
			}
	
			if (Float.isFinite(val) && val < this.filter.fiveprimeVarPosition[0]){
				if (pileup.isKnown){		
					pileup.setPileupState(8);
				}
				return null;
			}
			
			c.setFiveprime(val);
		}
		
		if (this.filter.threeprimeVarPosition[0]!=-1){
		
			float offSet3p = 0;
			float val = Float.NEGATIVE_INFINITY;
			
			
			if (pileup.getBase3PrimeMap().containsKey(altBase) ){
				offSet3p =  pileup.getBase3PrimeMap().get(altBase);
			}else if (pileup.getBase3PrimeMap().containsKey(LocusBasePileup.complement(altBase)) && LocusBasePileup.complement(altBase)!=this.ref){
				offSet3p = pileup.getBase3PrimeMap().get(
						LocusBasePileup.complement(altBase)
						);
			}
			
			
			float countByStrand  = (float) pileup.getCountForBase(altBase);
			
			if (countByStrand!=0){
				val = offSet3p/countByStrand;
			}
			
			if (Float.isFinite(val) && val < this.filter.threeprimeVarPosition[0]){
				if (pileup.isKnown){		
					pileup.setPileupState(9);
				}
				return null;
			}
			
			c.setThreeprime(val);
		}
		
		return c;
	}


	/**
	 * A stricter scoring of one alt with the same complement fallback. It returns null for a low
	 * allele fraction, too few alt reads, a low ratio score (with under 5% alt share and an
	 * estimate of at most 0.1), or a quality gap above mappingQualityDifference[0]. It sets no
	 * weak-evidence flags and no pileup states.
	 */
	private CandidateSNP DoesBasePassFilterOld(byte altBase, LocusBasePileup pil, SnppetsFilter filter,
			int filterIndex) {
		
		byte negAltBase= LocusBasePileup.complement(altBase);
		byte altBaseLaw = altBase;
		
		int totalDP = pil.getDepth();
		int altCountTmp = pil.getCountForBase(altBase);
		
		if (altCountTmp==0 && negAltBase != pil.getRefBase()){
			altCountTmp = pil.getCountForBase(negAltBase);
			altBaseLaw=negAltBase;
		}else if (altCountTmp==0 && negAltBase == pil.getRefBase()){
			
			if (pil.getBaseCountRevMap().containsKey(negAltBase)){
				altCountTmp = pil.getCountForBase(negAltBase);
				altBaseLaw=negAltBase;
			}
		}
		
		final byte altBaseF = altBaseLaw;
		final int altCount =altCountTmp;
		
		
		double estimate = pil.estimateAltAlleleFraction(altBaseF);
		
		
		if (estimate < minAltFreq ){
			return null;
		}
		
		if (altCount < this.filter.altReadsThresh ){
			return null;
		}
		
		
		CandidateSNP c = new CandidateSNP(altCount);
		
		if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
			c.setSingleConsensusRead(pil.getSingleConsensusRead());
			c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
		}

		double lik = pil.Likelihood(altBaseF, estimate);
		double m0eq = pil.Likelihood(altBaseF, 0);
		float logOdds = 0;
		if (m0eq != 0 && !Double.isInfinite(m0eq) &&!Double.isInfinite(lik) && !Double.isNaN(m0eq) &&!Double.isNaN(lik)) {
			logOdds = (float) (lik / m0eq);
		}
		else if (!Double.isInfinite(lik) && !Double.isNaN(lik)) {
			logOdds = (float)0.5;
		}

		float altFreq = (float) pil.getAltCount()/(pil.getAltCount()+pil.getRefCount());
		
		if (logOdds < thresh && (altFreq < 0.05 && !(estimate >.1))){
			return null;
		}
		
		c.setAltAllele(altBaseF);
		c.setRefAllele(pil.getRefBase());
		
		int qual = pil.getQualityForBase(altBaseF);
		
		byte refQual = pil.getRefQuality();

		int mutQual = Math.abs(qual -  refQual);

		
		if (pil.getRefCount()>1 && mutQual > filter.mappingQualityDifference[0]){
			return null;
		}
		
		int dp[] = pil.getDP4();

		c.setTotalDepth(totalDP);
		c.setAltQuality(qual);
		c.setDP4(dp);
		c.setDirectionalDP4(pil.getDirectionalDP4());
		c.setLikeM0(m0eq);
		c.setLikeMf(lik);
		c.setLogOdds(logOdds);
		c.setRefQuality(refQual);
		c.setPosition(pil.getPosition());
		c.setStrandedness((float) (dp[1] + dp[3])
				/ (float) (dp[0] + dp[2]));
		c.setTotalBasesInGenotype(pil.getAlts().length+1);
		
		//baseCountMap
		TByteIntHashMap baseCountMap = pil.getBaseCountMap();
		
		if (baseCountMap.isEmpty()){
			baseCountMap = pil.getBaseCountRevMap();
		}
		
		//check if positive is present
		
		TByteIntHashMap baseQualityMap = pil.getBaseQualityMap();
		
		if (!baseQualityMap.isEmpty()){
			for (byte b:baseQualityMap.keys()){
				byte comp=  LocusBasePileup.complement(b);
				if (pil.getBaseQualityRevMap().containsKey(comp)){
					baseQualityMap.put(b, Math.max(baseQualityMap.get(b),
							pil.getBaseQualityRevMap().get(comp)) );
				}
			}
		}else{
			baseQualityMap = pil.getBaseQualityRevMap();
		}
		
		c.setBaseCounts(baseCountMap);
		c.setBaseQuals(baseQualityMap);

		return c;
		
	}
	

	/**
	 * Calls a single normal pileup on its own: filtered runs go to callAndFilterSingleNormalOld, a
	 * pileup with no variants clears the locus's normal calls, and everything else goes to
	 * callSingleNormal.
	 */
	public TIntObjectHashMap<List> callNormalO(LocusPileup pileup,Locus l) throws IOException {
		
		if (this.filter.isAnyFilter){
			return this.callAndFilterSingleNormalOld(pileup,l);
		}
		
		TIntObjectHashMap<List> ret = new TIntObjectHashMap<List>(3,.9f);
		List<CandidateSNP> snps = new LinkedList<CandidateSNP>();
		List<CandidateIndel> dels = new LinkedList<CandidateIndel>();
		List<CandidateIndel> ins = new LinkedList<CandidateIndel>();
		
		ret.put(0, snps);
		ret.put(1, dels);
		ret.put(2, ins);
		if (!pileup.hasVariants()) {
			l.setNormalVars(null);
			l.haNormalVariants= false;
			return ret;
		}
		
		return callSingleNormal(pileup,l);
	}
	/**
	 * Normal calling for the pair in callPair, where component 1 is the normal and component 0 the
	 * tumour. The filtered path also scores the normal at the tumour's candidate sites, while the
	 * plain path looks at the normal pileup alone.
	 */
	public TIntObjectHashMap<List> callNormal(LocusPileup[] pileups,Locus l) throws IOException {
		LocusPileup normpileup= pileups[1];
		LocusPileup tumor = pileups[0];
		
		if (this.filter.isAnyFilter){
			return this.callAndFilterSingleNormal(pileups,l);
		}
		
		TIntObjectHashMap<List> ret = new TIntObjectHashMap<List>(3,.9f);
		List<CandidateSNP> snps = new LinkedList<CandidateSNP>();
		List<CandidateIndel> dels = new LinkedList<CandidateIndel>();
		List<CandidateIndel> ins = new LinkedList<CandidateIndel>();
		
		ret.put(0, snps);
		ret.put(1, dels);
		ret.put(2, ins);
		if (!normpileup.hasVariants()) {
			l.setNormalVars(null);
			l.haNormalVariants= false;
			return ret;
		}
		
		return callSingleNormal(normpileup,l);
	}
	
	/**
	 * Plain normal calling with the same steps as callSingle, except that it raises the normal
	 * flags and records no read-end offsets.
	 */
	private TIntObjectHashMap<List> callSingleNormal(LocusPileup normpileup, Locus l) throws IOException {
		TIntObjectHashMap<List> ret = new TIntObjectHashMap<List>(3,.9f);
		List<CandidateSNP> snps = new LinkedList<CandidateSNP>();
		List<CandidateIndel> dels = new LinkedList<CandidateIndel>();
		List<CandidateIndel> ins = new LinkedList<CandidateIndel>();
		
		ret.put(0, snps);
		ret.put(1, dels);
		ret.put(2, ins);
		if (this.filter.isAnyFilter){
			return this.callAndFilterSingleNormalOld(normpileup,l);
		}
		if (!normpileup.hasVariants()) {
			l.setNormalVars(null);
			l.haNormalVariants= false;
			return ret;
		}

		TIntList candidates = normpileup.getCandidateSNPs();
		LocusBasePileup[] bases =  normpileup.getPileup();
		if (candidates != null && !candidates.isEmpty()) {
			// snp candidates
			int[] cands = candidates.toArray();
			for (int x : cands) {
				LocusBasePileup pil = bases[x];
				if (pil == null) {
					continue;
				}
				
				if (!DoesPileupPassSNPFilter(pil,this.filter ,1)){
					continue;
				}

				byte[] temp2 = pil.getAlts();
				if (temp2 == null || temp2.length == 0) {
					continue;
				}
				
				for (int i = 0; i < temp2.length; i++) {
					byte altBase = temp2[i];
					double estimate = pil.estimateAltAlleleFraction(altBase);
					int totalDP =  pil.getDepth();
					
					int altCount =pil.getCountForBase(altBase);
					
					if (estimate < minAltFreq){
						continue;
					}
					
					if (this.filter.isAnyFilter && altCount < this.filter.altReadsThresh){
						continue;
					}

					CandidateSNP c = new CandidateSNP(altCount);
					
					if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
						c.setSingleConsensusRead(pil.getSingleConsensusRead());
						c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
					}

					double lik = pil.Likelihood(altBase, estimate);
					double m0eq = pil.Likelihood(altBase, 0);
					float logOdds = 0;
					// The score is the log10 gain over the null fraction, as in callSingle; a null
					// likelihood of −∞ gives an infinite score, which passes any thresh.
					if (m0eq != Double.NEGATIVE_INFINITY) {
						logOdds = (float) (lik - m0eq);
					} else {
						logOdds = Float.POSITIVE_INFINITY;
					}
					
					if (logOdds < thresh){
						continue;
					}

					c.setAltAllele(temp2[i]);
					c.setRefAllele(pil.getRefBase());

					int qual = pil.getQualityForBase(temp2[i]);
					byte refQual = pil.getRefQuality();

					int dp[] = pil.getDP4();

					c.setTotalDepth(totalDP);
					c.setAltQuality(qual);
					c.setDP4(dp);
					c.setDirectionalDP4(pil.getDirectionalDP4());
					c.setLikeM0(m0eq);
					c.setLikeMf(lik);
					c.setLogOdds(logOdds);
					c.setRefQuality(refQual);
					c.setPosition(pil.getPosition());
					c.setStrandedness((float) (dp[1] + dp[3])
							/ (float) (dp[0] + dp[2]));
					
					c.setTotalBasesInGenotype(temp2.length+1);
					
					//baseCountMap
					TByteIntHashMap baseCountMap = new TByteIntHashMap(pil.getBaseCountMap());
					
					
					if (!baseCountMap.isEmpty()){
						for (byte b:baseCountMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							if (pil.getBaseCountRevMap().containsKey(comp)){
								baseCountMap.put(b, baseCountMap.get(b)+pil.getBaseCountRevMap().get(comp) );
							}
						}
					}else{
						baseCountMap = pil.getBaseCountRevMap();
					}
					
					//check if positive is present
					
					TByteIntHashMap baseQualityMap = pil.getBaseQualityMap();
					
					if (!baseQualityMap.isEmpty()){
						for (byte b:baseQualityMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							if (pil.getBaseQualityRevMap().containsKey(comp)){
								baseQualityMap.put(b, Math.max(baseQualityMap.get(b),pil.getBaseQualityRevMap().get(comp)) );
							}
						}
					}else{
						baseQualityMap = pil.getBaseQualityRevMap();
					}
					
					c.setBaseCounts(baseCountMap);
					c.setBaseQuals(baseQualityMap);

					snps.add(c);
				}
			}
		}

		TIntList candidatesDel = normpileup.getCandidateDels();
		if (candidatesDel != null && !candidatesDel.isEmpty()) {
			
			int[] del = candidatesDel.toArray();
			int size = del.length;
			TIntObjectHashMap<String> delRef = normpileup.getDelRef();
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!delRef.containsKey(index)) {
					continue;
				}
				LocusBasePileup pil = bases[index];
				if (pil == null || !pil.hasDel()) {
					continue;
				}
				
				int[] indelCounts = pil.getIndelCounts();
				int totalDP = pil.getDepth();
				float estimate= (float) pil.estimateAltAlleleFractionForDel();
				
				if (estimate < minAltFreq){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[0]);
				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}
				
				
				c.setDel(true);
				String allele = delRef.get(index);
				// The alt is the first base of the stored reference string.
				c.setAlt(allele.substring(0, 1));
				
				c.setRef(delRef.get(index));
				c.setAF(estimate);
				int qual = 16;
				byte refQual = pil.getRefQuality();
				int[] dp4 = {totalDP, 0, indelCounts[0], 0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				dels.add(c);
				
			}
		}

		// get insertions
		candidatesDel = normpileup.getCandidateIns();
		if (candidatesDel != null && !candidatesDel.isEmpty()) {
			int[] del = candidatesDel.toArray();
			int size = del.length;
			TIntObjectHashMap insref = normpileup.getAltIns();
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!insref.containsKey(index)) {
					continue;
				}
				LocusBasePileup pil = bases[index];
				if (pil == null || !pil.hasIns()) {
					continue;
				}
				int[] indelCounts = pil.getIndelCounts();
				int totalDP = pil.getDepth();
				float numins = (float) pil.estimateAltAlleleFractionForIns();

				if (numins<minAltFreq){
					continue;
				}
				
				// Insertions alone also need a total depth of at least minReadDepth[0].
				if (totalDP< minReadDepth[0]){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[1]);
				
				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}
				
				c.setDel(false);
				c.setAlt((String)insref.get(index));
				c.setAF(numins);
				c.setRef(""+ (char)pil.getRefBase());
				byte qual = pil.getInsQuality()[1];
				byte refQual = pil.getRefQuality();
				int[] dp4 = {totalDP, 0, indelCounts[1],  0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				
				ins.add(c);
			}
		}
		
		//now are there any variants?
		if (!snps.isEmpty()){
			this.hasNormalVariants=true;
			l.haNormalVariants=true;
			ret.put(0, snps);	
		}
		
		if (!dels.isEmpty()){
			this.hasNormalVariants=true;
			l.haNormalVariants=true;
			ret.put(1, dels);
		}
		if (!ins.isEmpty()){
			this.hasNormalVariants=true;
			l.haNormalVariants=true;
			ret.put(2,ins);
		}
		
		return ret;
	}



	/**
	 * Filtered calling on one pileup that follows callAndFilterSingle but raises the normal flags
	 * and attaches no consensus statistics. Deletion candidates get no allele fraction here. The
	 * indel thresholds use index 0.
	 */
	private TIntObjectHashMap<List> callAndFilterSingleNormalOld(LocusPileup pileup,Locus loc) throws IOException {
		
		int index =0; //filter settings of the first sample
		
		
		TIntObjectHashMap<List> ret = new TIntObjectHashMap<List>(3,.9f);
		List<CandidateSNP> snps = new LinkedList<CandidateSNP>();
		List<CandidateIndel> dels = new LinkedList<CandidateIndel>();
		List<CandidateIndel> ins = new LinkedList<CandidateIndel>();
		
		ret.put(0, snps);
		ret.put(1, dels);
		ret.put(2, ins);
		if (!pileup.hasVariants()) {
			return ret;
		}
		
		//if this is being called, assume that the filter is on.
		//check the average pileup
		double sum = pileup.getAvgReadDepth();
		
		// Same region check as the tumour path: an average depth under the threshold clears and
		// frees the locus and returns empty lists.
		if (sum <  filter.regionFilterAvgReadDepth[index]){
			loc.setHasVariants(false);
			loc.hasSNP=false;
			loc.hasIns =false;
			loc.hasDels=false;
			loc.free();
			return ret;
			
		}

		TIntList candidates = pileup.getCandidateSNPs();

		LocusBasePileup[] bases = pileup.getPileup();
		if (candidates != null && !candidates.isEmpty()) {
			// snp candidates
			int[] cands = candidates.toArray();
			for (int x : cands) {

				LocusBasePileup pil = bases[x];
				if (pil == null) {
					continue;
				}
				
				if (!DoesPileupPassSNPFilter(pil,this.filter ,1)){
					continue;
				}

				byte[] temp2 = pil.getAlts();
				if (temp2 == null || temp2.length == 0) {
					continue;
				}
				
				for (int i = 0; i < temp2.length; i++) {
					CandidateSNP c = this.DoesBasePassFilter(temp2[i], pil, this.filter, index);
					if (c!=null){
						snps.add(c);
					}
					
				}
				
			}
		}

		TIntList candidatesDel = pileup.getCandidateDels();
		if (candidatesDel != null && !candidatesDel.isEmpty()) {
					
			int[] del = candidatesDel.toArray();
			int size = del.length;
			TIntObjectHashMap<String> delRef = pileup.getDelRef();
			for (int x = 0; x < size; x++) {
				int index1 = del[x];
				if (!delRef.containsKey(index1)) {
					continue;
				}

				LocusBasePileup pil = bases[index1];
				if (pil == null || !pil.hasDel()) {
					continue;
				}
				if (!DoesPileupPassIndelFilter(pil,filter,index)){
					continue;
				}
				byte ref = pil.getRefBase();
				int[] indelCounts = pil.getIndelCounts();
				int totalDP = pil.getDepth();
				float estimate= (float) pil.estimateAltAlleleFractionForDel();
				
				if (estimate < minAltFreq){
					continue;
				}
				CandidateIndel c = new CandidateIndel(indelCounts[0]);
				
				c.setDel(true);
				
				String allele = delRef.get(index1);
				c.setAlt(allele.substring(0, 1));
				
				c.setRef(delRef.get(index1));
				
				int qual = 16;
				byte refQual = pil.getRefQuality();
				double odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[0], 0};
				
				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setStart(pil.getPosition());
				c.setEnd(c.getStart()+ allele.length());
				c.setTotalDepth(totalDP);
				c.setIndexOnLocus(index1);
				dels.add(c);
				
			}
		}

		// get insertions
		candidatesDel = pileup.getCandidateIns();
		if (candidatesDel != null && !candidatesDel.isEmpty()) {
			int[] del = candidatesDel.toArray();
			int size = del.length;
			TIntObjectHashMap insref = pileup.getAltIns();
			for (int x = 0; x < size; x++) {
				int index1 = del[x];
				if (insref == null ||  !insref.containsKey(index1)) {
					continue;
				}
				LocusBasePileup pil = bases[index1];
				if (pil == null || !pil.hasIns()) {
					continue;
				}
				
				if (!DoesPileupPassIndelFilter(pil,filter,index)){
					continue;
				}
				
				int[] indelCounts = pil.getIndelCounts();
				int[] counts = pil.getRefCounts();
				int totalDP = pil.getDepth();
				float numins = (float) pil.estimateAltAlleleFractionForIns();

				if (numins<this.minAltFreq){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[1]);

				c.setDel(false);
				c.setAlt((String)insref.get(index1));
				c.setRef(""+(char)pil.getRefBase());
				byte qual = pil.getInsQuality()[1];
				byte refQual = pil.getRefQuality();
				int odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[1],  0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setStart(pil.getPosition());
				c.setEnd(c.getStart()+ ((String)insref.get(index1)).length());
				c.setTotalDepth(totalDP);
				
				c.setIndexOnLocus(index1);
				ins.add(c);
			}
		}
		
		
		// make sure that none of the sites have too many variants;
		// insertion sites often produce false variants
		if (filter.isFilterIndel){
			//filter out dels
			List<CandidateIndel> delTemp= this.FilterDels(dels,index);
			// Same indel spread and frequency filters as callAndFilterSingle, with index 0.
			List<CandidateIndel> removers = new ArrayList();
			for (CandidateIndel indel : delTemp){
				int basePilIndex = indel.getIndexOnLocus();
				LocusBasePileup pil = bases[basePilIndex];
				int altCount = pil.getIndelCounts()[0]; 
				int refCount = pil.getRefCount();
				int totaldp = pil.getDepth();
			
				float freqCap = filter.percentReadsForIndel[index]/100f;
				
				
				if (refCount > 0.2 * totaldp ){
					freqCap = freqCap/2f;
				}
						
				if (altCount < totaldp*freqCap ){
					removers.add(indel);
				}
			}
			
			
			dels.removeAll(removers);
			
			List<CandidateIndel> insTemp= this.FilterDels(ins,index);
			List<CandidateIndel> removers1 = new ArrayList();
			
			for (CandidateIndel indel : insTemp){
				int basePilIndex = indel.getIndexOnLocus();
				LocusBasePileup pil = bases[basePilIndex];
				int altCount = pil.getIndelCounts()[1]; 
				int refCount = pil.getRefCount();
				int totaldp = pil.getDepth();
				float freqCap =  filter.percentReadsForIndel[index]/100f;
				
				
				if (refCount > 0.2 * totaldp ){
					freqCap = freqCap/2f;
				}
						
				if (altCount < totaldp*freqCap ){
					removers1.add(indel);
				}
			}
			
			ins.removeAll(removers1);
		
		}
		
		
		//now are there any variants?
		if (!snps.isEmpty()){
			this.hasNormalVariants=true;
			loc.haNormalVariants=true;
			ret.put(0, snps);	
		}
		
		if (!dels.isEmpty()){
			this.hasNormalVariants=true;
			loc.haNormalVariants=true;
			ret.put(1, dels);
		}
		if (!ins.isEmpty()){
			this.hasNormalVariants=true;
			loc.haNormalVariants=true;
			ret.put(2,ins);
		}
		
		return ret;
	}
	
	/**
	 * Filtered normal calling that also covers the tumour's sites. The SNP and deletion candidate
	 * indices of both pileups are merged, de-duplicated and sorted, then scored on the normal
	 * pileup, so the normal is examined at every site either sample flagged. Insertions use the
	 * normal's candidates only, and the SNP pileup filter is not applied here.
	 */
	private TIntObjectHashMap<List> callAndFilterSingleNormal(LocusPileup[] pileupArr,Locus loc) throws IOException {
		LocusPileup normpileup= pileupArr[1];
		LocusPileup tumor = pileupArr[0];
		
		int index =0; //filter settings of the first sample
		
		
		TIntObjectHashMap<List> ret = new TIntObjectHashMap<List>(3,.9f);
		List<CandidateSNP> snps = new LinkedList<CandidateSNP>();
		List<CandidateIndel> dels = new LinkedList<CandidateIndel>();
		List<CandidateIndel> ins = new LinkedList<CandidateIndel>();
		
		ret.put(0, snps);
		ret.put(1, dels);
		ret.put(2, ins);
		if (!normpileup.hasVariants()) {
			return ret;
		}
		
		//if this is being called, assume that the filter is on.
		//check the average pileup
		double sum = normpileup.getAvgReadDepth();
		
		if (sum <  filter.regionFilterAvgReadDepth[index]){
			loc.setHasVariants(false);
			loc.hasSNP=false;
			loc.hasIns =false;
			loc.hasDels=false;
			loc.free();
			return ret;
			
		}

		//snp candidates of both samples are evaluated on the normal pileup
		TIntList candidates1 = tumor.getCandidateSNPs();
		TIntList candidates2 = normpileup.getCandidateSNPs();
		// A hash set keeps one copy of indices found in both lists: normal {3, 7} and tumour {7,
		// 9} give 3, 7, 9 after sorting.
		TIntHashSet mergedCands = new TIntHashSet(candidates2);
		mergedCands.addAll(candidates1);
		TIntList candidates = new TIntArrayList(mergedCands);
		candidates.sort();
		
		LocusBasePileup[] bases = normpileup.getPileup();
		if (candidates != null && !candidates.isEmpty()) {
			// snp candidates
			int[] cands = candidates.toArray();
			for (int x : cands) {
				LocusBasePileup pil = bases[x];
				if (pil == null) {
					continue;
				}

				byte[] temp2 = pil.getAlts();
				// An empty alt array is not skipped; it simply gives the loop no iterations.
				if (temp2 == null) {
					continue;
				}
				
				for (int i = 0; i < temp2.length; i++) {
					CandidateSNP c = this.DoesBasePassFilter(temp2[i], pil, this.filter, index);
					if (c!=null){
						if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
							c.setSingleConsensusRead(pil.getSingleConsensusRead());
							c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
						}
						
						snps.add(c);
					}
					
				}
				
			}
		}

		TIntList delCand1 = normpileup.getCandidateDels();
		TIntList delCand2 = tumor.getCandidateDels();
		
		TIntHashSet mergedDelCands = new TIntHashSet(delCand1);
		mergedDelCands.addAll(delCand2);
		TIntList candidatesDel= new TIntArrayList( mergedDelCands);
		candidatesDel.sort();
		TIntObjectHashMap<String> delRef = normpileup.getDelRef();
		
		if (candidatesDel != null && !candidatesDel.isEmpty() && delRef != null && !delRef.isEmpty()) {
			
			int[] del = candidatesDel.toArray();
			int size = del.length;
			for (int x = 0; x < size; x++) {
				int indexLoc = del[x];
				if (!delRef.containsKey(indexLoc)) {
					continue;
				}
				LocusBasePileup pil = bases[indexLoc];
				if (pil == null || !pil.hasDel()) {
					continue;
				}
				
				if (!DoesPileupPassIndelFilter(pil,filter,index)){
					continue;
				}
				
				int[] indelCounts = pil.getIndelCounts();
				
				int totalDP = pil.getDepth();
				
				float estimate = (float) pil.estimateAltAlleleFractionForDel();
				
				if (estimate < minAltFreq){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[0]);
				
				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}
				
				c.setDel(true);

				String allele = delRef.get(indexLoc);
				c.setAlt(allele.substring(0, 1));
				
				c.setRef(delRef.get(indexLoc));
				c.setAF(estimate);
				int qual = 16;
				byte refQual = pil.getRefQuality();
				int[] dp4 = {totalDP, 0, indelCounts[0], 0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());

				c.setStart(pil.getPosition());
				c.setEnd(c.getStart()+ allele.length());

				c.setTotalDepth(totalDP);
				c.setIndexOnLocus(indexLoc);
				dels.add(c);
				
			}
		} 

		// get insertions
		TIntList candidatesIns = normpileup.getCandidateIns();
		TIntObjectHashMap insref= normpileup.getAltIns();
		if (candidatesIns != null && !candidatesIns.isEmpty() && insref != null && !insref.isEmpty()) {
			int[] del = candidatesIns.toArray();
			int size = del.length;
			
			for (int x = 0; x < size; x++) {
				int indLoc = del[x];
				
				if (insref == null || !insref.containsKey(indLoc)) {
					continue;
				}
				LocusBasePileup pil = bases[indLoc];
				if (pil == null || !pil.hasIns()) {
					continue;
				}
				
				if (!DoesPileupPassIndelFilter(pil,filter,index)){
					continue;
				}
				
				int[] indelCounts = pil.getIndelCounts();
				int[] counts = pil.getRefCounts();
				float numins = (float) pil.estimateAltAlleleFractionForIns();
				
				int totalDP = pil.getDepth();
				
				if (numins<minAltFreq){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[1]);

				if (this.filter!= null && this.filter.reportConsensusStatsInVCF()){
					c.setSingleConsensusRead(pil.getSingleConsensusRead());
					c.setDuplexConsensusRead(pil.getDuplexConsensusRead());
				}
				
				c.setDel(false);

				int insertSize = ((String)insref.get(indLoc)).length();  

				c.setAlt((String)insref.get(indLoc));
				c.setRef(""+ (char)pil.getRefBase());

				byte qual = pil.getInsQuality()[1];
				byte refQual = pil.getRefQuality();
				c.setAF(numins);
				double odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[1],  0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(pil.getDirectionalDP4());
				c.setRefQuality(refQual);
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setStart(pil.getPosition());
				c.setEnd(c.getStart()+ insertSize);

				c.setTotalDepth(totalDP);
				c.setIndexOnLocus(indLoc);
				ins.add(c);

			}
		}
		
		// make sure that none of the sites have too many variants;
		// insertion sites often produce false variants
		if (filter.isFilterIndel){
			//filter out dels
			List<CandidateIndel> delTemp= this.FilterDels(dels,index);
			// Same indel spread and frequency filters as callAndFilterSingle, applied to the
			// normal pileup's base pileups.
			List<CandidateIndel> removers = new ArrayList();
			for (CandidateIndel indel : delTemp){
				int basePilIndex = indel.getIndexOnLocus();
				LocusBasePileup pil = bases[basePilIndex];
				int altCount = pil.getIndelCounts()[0]; 
				int refCount = pil.getRefCount();
				int totaldp = pil.getDepth();
			
				float freqCap = filter.percentReadsForIndel[index]/100f;
				
				
				if (refCount > 0.2 * totaldp ){
					freqCap = freqCap/2f;
				}
						
				if (altCount < totaldp*freqCap ){
					removers.add(indel);
				}
			}
			
			
			dels.removeAll(removers);
			
			List<CandidateIndel> insTemp= this.FilterDels(ins,index);
			List<CandidateIndel> removers1 = new ArrayList();
			
			for (CandidateIndel indel : insTemp){
				int basePilIndex = indel.getIndexOnLocus();
				LocusBasePileup pil = bases[basePilIndex];
				int altCount = pil.getIndelCounts()[1]; 
				int refCount = pil.getRefCount();
				int totaldp = pil.getDepth();
				float freqCap =  filter.percentReadsForIndel[index]/100f;
				
				
				if (refCount > 0.2 * totaldp ){
					freqCap = freqCap/2f;
				}
						
				if (altCount < totaldp*freqCap ){
					removers1.add(indel);
				}
			}
			
			ins.removeAll(removers1);
		
		}
		
		//now are there any variants?
		if (!snps.isEmpty()){
			this.hasNormalVariants=true;
			loc.haNormalVariants=true;
			ret.put(0, snps);
		}
		
		if (!dels.isEmpty()){
			this.hasNormalVariants=true;
			loc.haNormalVariants=true;
			ret.put(1, dels);
		}
		if (!ins.isEmpty()){
			this.hasNormalVariants=true;
			loc.haNormalVariants=true;
			ret.put(2,ins);
		}
		
		return ret;
	}

	
	/**
	 * Calls common, tumour-only and normal-only variants on the paired pileup.
	 * @param l
	 * @return
	 * @throws IOException
	 */
	public Locus call(Locus l) throws IOException {
		
		// Works directly on the paired pileup, where sample 0 is the tumour and 1 the normal,
		// scoring candidates found in both samples, in the tumour only and in the normal only.
		tum.PostProcessPileups();
		if (!tum.hasVariants()){
			return l;
		}

		List<CommonPairSNP> snps = new ArrayList<CommonPairSNP>();
		List<CandidateIndel> dels = new ArrayList<CandidateIndel>();
		List<CandidateIndel> ins = new ArrayList<CandidateIndel>();
		
		// Candidate arrays are per sample, element 0 for the tumour and 1 for the normal; their
		// values index into the paired base-pileup array.
		TIntList[] candidates= tum.getCandidateSNPs();
		LocusBasePairedPileup[] bases = tum.getPileup();
		
		TIntList intersects = new TIntArrayList(candidates[0]);
		// retainAll keeps the indices found in both samples and reports whether it removed any, so
		// this block runs only when at least one tumour candidate is missing from the normal list.
		boolean nomutation=intersects.retainAll(candidates[1]);
		
		
		//get common variants
		if (nomutation && intersects!=null && !intersects.isEmpty()) {
			// snp candidates
			int[] del = intersects.toArray();
			for (int x : del) {
				LocusBasePairedPileup pil = bases[x];
				if (pil == null) {
					continue;
				}

				// Common SNPs take their alts from the normal sample but read the allele fraction,
				// depth, counts and likelihoods of both samples.
				byte[] temp2 = pil.getAlts(1); // 0 tumor 1 normal
				if (temp2 == null || temp2.length == 0) {
					continue;
				}
				
				int numadded = 0;
				for (int i = 0; i < temp2.length; i++) {
					byte altBase = temp2[i];
					double estimate = pil.estimateAltAlleleFraction(altBase,0);
					int totalDP =  pil.getDepth(0);
					pil.estimateAltAlleleFraction(altBase,1);
					
					int normDP = pil.getDepth(1);
					
					int altcount = pil.getCountForBase(altBase, 0);
					int altcountNormal = pil.getCountForBase(altBase, 1);
					
					
					// The tumour's fraction and depth gate the call: an alt under minAltFreq or
					// with fewer than minReadDepth[0] reads is skipped.
					if (estimate < minAltFreq || totalDP <minReadDepth[0]){
						continue;
					}

					CommonPairSNP c = new CommonPairSNP(altcount,altcountNormal);
					
					double lik = pil.Likelihood(altBase, estimate,0);
					double m0eq = pil.Likelihood(altBase, 0,0);
					
					double likNorm = pil.Likelihood(altBase, estimate,1);
					double m0eqNorm = pil.Likelihood(altBase, 0,1);
					float logOdds = 0;
					float logOddsNorm= 0;
					// Each sample's score is the ratio of its two log-likelihoods, left at 0 when
					// the null likelihood is 0.
					if (m0eq != 0) {
						logOdds = (float) (lik / m0eq);
					}
					
					if (m0eqNorm != 0) {
						logOddsNorm = (float) (likNorm / m0eqNorm);
					}
					
					
					// A tumour score under thresh skips the alt; a passing tumour score with a
					// failing normal score marks the call somatic.
					if (logOdds < thresh){ //potential germline mutation
						if (!(logOddsNorm < thresh)){
							c.onlyNorm=true;
						}
						continue;
					}else{
						//this seems like a somatic
						if (logOddsNorm < thresh){
							c.somatic=true;
						}
					}
					
					c.setAltAllele(temp2[i]);
					c.setRefAllele(pil.getRefBase());

					int qual = pil.getQualityForBase(temp2[i],0);
					byte refQual = pil.getRefQuality(0);
					
					//normal stuff
					int qualNorm = pil.getQualityForBase(temp2[i],1);
					byte refQualNorm = pil.getRefQuality(1);
					
					int mutQual = Math.abs(qual - refQual);
					int mutQualNorm =Math.abs(qualNorm - refQualNorm);
					
					int dp[] = pil.getDP4(temp2[i],0);
					int dpNorm[] = pil.getDP4(temp2[i], 1); 

					c.setTotalDepth(totalDP);
					c.depthN=normDP;
					
					c.setAltQuality(qual);
					c.altQualityNorm = qualNorm;
					c.setDP4(dp);
					
					c.DP4Norm = dpNorm;
					
					int[] temp1 = pil.getDirectionalDP4(0);
					int[] temp2s = pil.getDirectionalDP4(1);
					c.setDirectionalDP4(temp1);
					c.directionalDP4Norm = temp2s;
					
					c.setFiveprime( pil.getAverage5primeoffset(0));
					c.setThreeprime( pil.getAverage3primeoffset(0));
					c.setLikeM0(m0eq);
					c.setLikeMf(lik);
					
					
					c.setLogOdds(logOdds);
					c.logOddsNorm =logOddsNorm;
					
					c.setRefQuality(refQual);
					c.refQualityNorm =refQualNorm;
					
					c.altAlleleNorm =temp2[i];
					c.setPosition(pil.getPosition());
					c.setStrandedness((float) (dp[1] + dp[3])
							/ (float) (dp[0] + dp[2]));
					c.setTotalBasesInGenotype(temp2.length+1);
					
					//baseCountMap
					TByteObjectHashMap baseCountMap = pil.getBaseCountMap();
					
					
					// Paired maps hold a two-entry list per base, one entry per sample. Each entry
					// is summed with the matching entry of the complement's reverse-strand list,
					// and the qualities below take the larger value entry by entry.
					if (!baseCountMap.isEmpty()){
						
						for ( byte b: baseCountMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							if (pil.getBaseCountRevMap().containsKey(comp)){
								TIntList baseCount = (TIntList) baseCountMap.get(b);
								TIntList baseCountsNeg = (TIntList)pil.getBaseCountRevMap().get(comp);
								
								TIntList arr = new TIntArrayList();
								arr.add(baseCount.get(0)+baseCountsNeg.get(0));
								arr.add(baseCount.get(1)+baseCountsNeg.get(1));
								
								baseCountMap.put(b,arr );
							}
						}
					}else{
						baseCountMap = pil.getBaseCountRevMap();
					}
					
					//check if positive is present
					
					TByteObjectHashMap baseQualityMap = pil.getBaseQualityMap();
					
					if (!baseQualityMap.isEmpty()){
						
						for (byte b:baseQualityMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							TIntList temparr1 = (TIntList) baseQualityMap.get(b);
							
							if (pil.getBaseQualityRevMap().containsKey(comp)){
								TIntList temparr2 = (TIntList) pil.getBaseQualityRevMap().get(comp);
								
								TIntList arr = new TIntArrayList();
								arr.add(Math.max(temparr1.get(0), temparr2.get(0)));
								arr.add(Math.max(temparr1.get(1), temparr2.get(1)));
								
								baseQualityMap.put(b,arr);
								
							}
						}
					}else{
						baseQualityMap = pil.getBaseQualityRevMap();
					}
					
					c.setPairBaseCounts(baseCountMap);
					c.setPairBaseQuals(baseQualityMap);

					snps.add(c);
					numadded++;
				}
			}
		}

		
		candidates= tum.getCandidateDels();
		intersects = new TIntArrayList(candidates[0]);
		// Same retainAll rule: common deletions are read only when the intersection removed
		// something.
		nomutation=intersects.retainAll(candidates[1]);
		if (nomutation && intersects!=null && !intersects.isEmpty()) {
			int[] del = intersects.toArray();
			int size = del.length;
			TIntObjectHashMap<String> delRef = tum.getDelRef(0);
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!delRef.containsKey(index)) {
					continue;
				}
				LocusBasePairedPileup pil = bases[index];
				if (pil == null || !pil.hasDel(0)) {
					continue;
				}
				
				byte ref = pil.getRefBase();
				int[] indelCounts = pil.getIndelCounts();
				int totalDP = pil.getDepth(0);
				float estimate = (float) pil.estimateAltAlleleFractionForDel(0);
				
				if (estimate<minAltFreq){
					continue;
				}
				
				if (totalDP<minReadDepth[0]){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[0] );

				c.setDel(true);
				String allele = delRef.get(index);
				// Here the alt is the reference string after its first base.
				c.setAlt(allele.substring(1, allele.length()));
				c.setRef(delRef.get(index));
				
				int qual = 16;
				byte refQual = pil.getRefQuality(0);
				double odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[0], 0};
				
				
				c.setAltQuality(qual);
				c.setDP4(dp4);
				// The directional DP4 is the same array as DP4.
				int[] temp2s = dp4;
				c.setDirectionalDP4(temp2s);
				
				c.setFiveprime( pil.getAverage5primeoffset(0));
				c.setRefQuality(refQual);
				c.setThreeprime( pil.getAverage3primeoffset(0));
				
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				
				dels.add(c);
				
			}
		}

		// get insertions
		candidates= tum.getCandidateIns();
		intersects = new TIntArrayList(candidates[0]);
		nomutation=intersects.retainAll(candidates[1]);
		
		if (nomutation && intersects!=null && !intersects.isEmpty()) {
			int[] del = intersects.toArray();
			int size = del.length;
			TIntObjectHashMap insref = tum.getAltIns(0);
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!insref.containsKey(index)) {
					continue;
				}
				LocusBasePairedPileup pil = bases[index];
				if (pil == null || !pil.hasIns(0)) {
					continue;
				}
				
				
				int[] indelCounts = pil.getIndelCounts();
				int[] counts = pil.getRefCounts();
				int totalDP = pil.getDepth(0);
				float numins = (float) pil.estimateAltAlleleFractionForIns(0);
				
				if (numins<minAltFreq){
					continue;
				}
				
				if (totalDP<minReadDepth[0]){
					continue;
				}
				
				
				CandidateIndel c = new CandidateIndel(indelCounts[1]); 

				c.setDel(false);
				c.setAlt((String)insref.get(index));
				c.setRef(""+ (char)pil.getRefBase());
				byte qual = pil.getInsQuality()[1];
				byte refQual = pil.getRefQuality()[0];
				int odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[1],  0};
				int[] temp2s = pil.getDirectionalDP4(0);

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(temp2s);
				
				c.setFiveprime( pil.getAverage5primeoffset(0));
				c.setRefQuality(refQual);
				c.setThreeprime( pil.getAverage3primeoffset(0));
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				
				ins.add(c);
			}
		}
		
		
		
		//tumour only variants
		List<CandidateSNP> snps1 = new ArrayList<CandidateSNP>();
		List<CandidateIndel> dels1 = new ArrayList<CandidateIndel>();
		List<CandidateIndel> ins1 = new ArrayList<CandidateIndel>();
		
		candidates= tum.getCandidateSNPs();
		intersects = new TIntArrayList(candidates[0]);
		// removeAll keeps the tumour-only indices and reports whether any were removed, so this
		// block runs only when the samples share at least one candidate.
		nomutation=intersects.removeAll(candidates[1]);
		
		if (nomutation && intersects!=null && !intersects.isEmpty()) {
			// snp candidates
			int[] del = intersects.toArray();
			for (int x : del) {
				LocusBasePairedPileup pil = bases[x];
				if (pil == null) {
					continue;
				}

				byte[] temp2 = pil.getAlts(0);
				if (temp2 == null || temp2.length == 0) {
					continue;
				}
				
				int numadded = 0;
				for (int i = 0; i < temp2.length; i++) {
					byte altBase = temp2[i];
					double estimate = pil.estimateAltAlleleFraction(altBase,0);
					int totalDP = pil.getDepth(0);
					int altcount = pil.getCountForBase(altBase, 0);
					
					// Tumour-only SNPs need the minimum fraction and at least
					// filter.altReadsThresh alt reads in the tumour.
					if (estimate < minAltFreq || altcount < filter.altReadsThresh){
						continue;
					}
					
					CandidateSNP c = new CandidateSNP(altcount);
					
					double lik = pil.Likelihood(altBase, estimate, 0);
					double m0eq = pil.Likelihood(altBase, 0, 0);
					float logOdds = 0;
					if (m0eq != 0) {
						logOdds = (float) (lik / m0eq);
					}
					
					if (logOdds < thresh){
						continue;
					}
					
					c.setAltAllele(temp2[i]);
					c.setRefAllele(pil.getRefBase());
					
					int qual = pil.getQualityForBase(temp2[i],0);
					byte refQual = pil.getRefQuality(0);
					int mutQual = Math.abs(qual - refQual);
					
					int dp[] = pil.getDP4(temp2[i], 0);
					int[] temp2s = pil.getDirectionalDP4(0);
					
					c.setTotalDepth(totalDP);
					c.setAltQuality(qual);
					c.setDP4(dp);
					c.setDirectionalDP4(temp2s);
					c.setFiveprime( pil.getAverage5primeoffset(0));
					c.setThreeprime( pil.getAverage3primeoffset(0));
					c.setLikeM0(m0eq);
					c.setLikeMf(lik);
					c.setLogOdds(logOdds);
					c.setRefQuality(refQual);
					c.setPosition(pil.getPosition());
					c.setStrandedness((float) (dp[1] + dp[3])
							/ (float) (dp[0] + dp[2]));
					c.setTotalBasesInGenotype(temp2.length+1);
					
					//baseCountMap
					TByteObjectHashMap baseCountMap = pil.getBaseCountMap();
					
					
					if (!baseCountMap.isEmpty()){
						
						for ( byte b: baseCountMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							if (pil.getBaseCountRevMap().containsKey(comp)){
								TIntList baseCount = (TIntList) baseCountMap.get(b);
								TIntList baseCountsNeg = (TIntList)pil.getBaseCountRevMap().get(comp);
								
								TIntList arr = new TIntArrayList();
								arr.add(baseCount.get(0)+baseCountsNeg.get(0));
								arr.add(baseCount.get(1)+baseCountsNeg.get(1));
								
								baseCountMap.put(b,arr );
							}
						}
					}else{
						baseCountMap = pil.getBaseCountRevMap();
					}
					
					//check if positive is present
					
					TByteObjectHashMap baseQualityMap = pil.getBaseQualityMap();
					
					if (!baseQualityMap.isEmpty()){
						
						for (byte b:baseQualityMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							TIntList temparr1 = (TIntList) baseQualityMap.get(b);
							
							if (pil.getBaseQualityRevMap().containsKey(comp)){
								TIntList temparr2 = (TIntList) pil.getBaseQualityRevMap().get(comp);
								
								TIntList arr = new TIntArrayList();
								arr.add(Math.max(temparr1.get(0), temparr2.get(0)));
								arr.add(Math.max(temparr1.get(1), temparr2.get(1)));
								
								baseQualityMap.put(b,arr);
								
							}
						}
					}else{
						baseQualityMap = pil.getBaseQualityRevMap();
					}
					
					c.setPairBaseCounts(baseCountMap);
					c.setPairBaseQuals(baseQualityMap);

					snps1.add(c);
					numadded++;
					
				}
			}
		}

		
		
		candidates= tum.getCandidateDels();
		// Tumour-only deletions are the tumour candidates minus the normal ones, under the same
		// removeAll rule, with the same fraction and depth gates as the common deletions.
		TIntList tumorOnlyDels = new TIntArrayList(candidates[0]);
		nomutation=tumorOnlyDels.removeAll(candidates[1]);
		if (nomutation && tumorOnlyDels!=null && !tumorOnlyDels.isEmpty()) {
			int[] del = tumorOnlyDels.toArray();
			int size = del.length;
			TIntObjectHashMap<String> delRef = tum.getDelRef(0);
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!delRef.containsKey(index)) {
					continue;
				}
				LocusBasePairedPileup pil = bases[index];
				if (pil == null || !pil.hasDel(0)) {
					continue;
				}
				
				byte ref = pil.getRefBase();
				int[] indelCounts = pil.getIndelCounts();
				int totalDP = pil.getDepth(0);
				
				float estimate = (float) pil.estimateAltAlleleFractionForDel(0);
				if (estimate<minAltFreq){
					continue;
				}
				
				if (totalDP<minReadDepth[0]){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[0] );

				c.setDel(true);
				String allele = delRef.get(index);
				c.setAlt(allele.substring(1, allele.length()));
				c.setRef(delRef.get(index));
				
				int qual = 16;
				byte refQual = pil.getRefQuality(0);
				double odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[0], 0};
				
				
				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(dp4);
				
				c.setFiveprime( pil.getAverage5primeoffset(0));
				c.setRefQuality(refQual);
				c.setThreeprime( pil.getAverage3primeoffset(0));
				
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				dels1.add(c);
				
			}
		}

		// Tumour-only insertions follow the same rule, read from the tumour's insertion map.
		candidates= tum.getCandidateIns();
		TIntList tumorOnlyIns = new TIntArrayList(candidates[0]);
		nomutation=tumorOnlyIns.removeAll(candidates[1]);
		
		if (nomutation && tumorOnlyIns!=null && !tumorOnlyIns.isEmpty()) {
			int[] del = tumorOnlyIns.toArray();
			int size = del.length;
			TIntObjectHashMap insref = tum.getAltIns(0);
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!insref.containsKey(index)) {
					continue;
				}
				LocusBasePairedPileup pil = bases[index];
				if (pil == null || !pil.hasIns(0)) {
					continue;
				}
				
				
				int[] indelCounts = pil.getIndelCounts();
				int[] counts = pil.getRefCounts();
				int totalDP = pil.getDepth(0);
				float numins = (float) pil.estimateAltAlleleFractionForIns(0);
				
				if (numins<minAltFreq){
					continue;
				}
				
				if (totalDP<minReadDepth[0]){
					continue;
				}
				
				
				CandidateIndel c = new CandidateIndel(indelCounts[1]); 

				c.setDel(false);
				c.setAlt((String)insref.get(index));
				c.setRef(""+ (char)pil.getRefBase());
				byte qual = pil.getInsQuality()[1];
				byte refQual = pil.getRefQuality()[0];
				int odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[1],  0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(dp4);
				
				c.setFiveprime( pil.getAverage5primeoffset(0));
				c.setRefQuality(refQual);
				c.setThreeprime( pil.getAverage3primeoffset(0));
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				
				ins1.add(c);
			}
		}
		
		
		//normal only variants
		List<CandidateSNP> snps2 = new ArrayList<CandidateSNP>();
		
		candidates= tum.getCandidateSNPs();
		// Normal-only indices are the normal candidates minus the tumour ones, under the same
		// removeAll rule.
		intersects = new TIntArrayList(candidates[1]);
		nomutation=intersects.removeAll(candidates[0]);
		
		if (nomutation && intersects!=null && !intersects.isEmpty()) {
			// snp candidates
			int[] del = intersects.toArray();
			for (int x : del) {
				LocusBasePairedPileup pil = bases[x];
				if (pil == null) {
					continue;
				}

				byte[] temp2 = pil.getAlts(1);
				if (temp2 == null || temp2.length == 0) {
					continue;
				}
				
				int numadded = 0;
				for (int i = 0; i < temp2.length; i++) {
					byte altBase = temp2[i];
					double estimate = pil.estimateAltAlleleFraction(altBase,1);
					int normDP = pil.getDepth(1);
					int altcount = pil.getCountForBase(altBase, 1);
					
					// Normal-only SNPs are gated on the normal's allele fraction and alt count.
					if (estimate < minAltFreq || altcount < filter.altReadsThresh){
						continue;
					}
					
					CandidateSNP c = new CandidateSNP(altcount);
					
					double lik = pil.Likelihood(altBase, estimate, 0);
					double m0eq = pil.Likelihood(altBase, 0, 0);
					float logOdds = 0;
					if (m0eq != 0) {
						logOdds = (float) (lik / m0eq);
					}
					
					if (logOdds < thresh){
						continue;
					}
					
					c.setAltAllele(temp2[i]);
					c.setRefAllele(pil.getRefBase());
					
					int qualNorm = pil.getQualityForBase(temp2[i],1);
					byte refQualNorm = pil.getRefQuality(1);
					int mutQualNorm = Math.abs(qualNorm - refQualNorm);
					
					int dp[] = pil.getDP4(temp2[i], 1);
					int[] temp2s = pil.getDirectionalDP4(1);
					
					c.setTotalDepth(normDP);
					c.setAltQuality(qualNorm);
					c.setDP4(dp);
					c.setDirectionalDP4(temp2s);
					c.setFiveprime( pil.getAverage5primeoffset(1));
					c.setThreeprime( pil.getAverage3primeoffset(1));
					c.setLikeM0(m0eq);
					c.setLikeMf(lik);
					c.setLogOdds(logOdds);
					c.setRefQuality(refQualNorm);
					c.setPosition(pil.getPosition());
					c.setStrandedness((float) (dp[1] + dp[3])
							/ (float) (dp[0] + dp[2]));
					c.setTotalBasesInGenotype(temp2.length+1);
					
					//baseCountMap
					TByteObjectHashMap baseCountMap = pil.getBaseCountMap();
					
					
					if (!baseCountMap.isEmpty()){
						
						for ( byte b: baseCountMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							if (pil.getBaseCountRevMap().containsKey(comp)){
								TIntList baseCount = (TIntList) baseCountMap.get(b);
								TIntList baseCountsNeg = (TIntList)pil.getBaseCountRevMap().get(comp);
								
								TIntList arr = new TIntArrayList();
								arr.add(baseCount.get(0)+baseCountsNeg.get(0));
								arr.add(baseCount.get(1)+baseCountsNeg.get(1));
								
								baseCountMap.put(b,arr );
							}
						}
					}else{
						baseCountMap = pil.getBaseCountRevMap();
					}
					
					//check if positive is present
					
					TByteObjectHashMap baseQualityMap = pil.getBaseQualityMap();
					
					if (!baseQualityMap.isEmpty()){
						
						for (byte b:baseQualityMap.keys()){
							byte comp=  LocusBasePileup.complement(b);
							TIntList temparr1 = (TIntList) baseQualityMap.get(b);
							
							if (pil.getBaseQualityRevMap().containsKey(comp)){
								TIntList temparr2 = (TIntList) pil.getBaseQualityRevMap().get(comp);
								
								TIntList arr = new TIntArrayList();
								arr.add(Math.max(temparr1.get(0), temparr2.get(0)));
								arr.add(Math.max(temparr1.get(1), temparr2.get(1)));
								
								baseQualityMap.put(b,arr);
								
							}
						}
					}else{
						baseQualityMap = pil.getBaseQualityRevMap();
					}
					
					c.setPairBaseCounts(baseCountMap);
					c.setPairBaseQuals(baseQualityMap);

					snps2.add(c);
					numadded++;
				}
			}
		}
		
		candidates= tum.getCandidateDels();
		TIntList normalOnlyDels = new TIntArrayList(candidates[0]);
		nomutation=tumorOnlyDels.removeAll(candidates[1]);
		if (nomutation && normalOnlyDels!=null && !normalOnlyDels.isEmpty()) {
			int[] del = normalOnlyDels.toArray();
			int size = del.length;
			TIntObjectHashMap<String> delRef = tum.getDelRef(0);
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!delRef.containsKey(index)) {
					continue;
				}
				LocusBasePairedPileup pil = bases[index];
				if (pil == null || !pil.hasDel(1)) {
					continue;
				}
				
				byte ref = pil.getRefBase();
				int[] indelCounts = pil.getIndelCounts();
				int totalDP = pil.getDepth(1);
				
				//the allele fraction at normal
				float estimate = (float) pil.estimateAltAlleleFractionForDel(1);
				if (estimate<minAltFreq){
					continue;
				}
				
				if (totalDP<minReadDepth[0]){
					continue;
				}
				
				CandidateIndel c = new CandidateIndel(indelCounts[0] );

				c.setDel(true);
				String allele = delRef.get(index);
				c.setAlt(allele.substring(1, allele.length()));
				c.setRef(delRef.get(index));
				
				int qual = 16;
				byte refQual = pil.getRefQuality(1);
				double odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[0], 0};
				
				
				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(dp4);
				
				c.setFiveprime( pil.getAverage5primeoffset(1));
				c.setRefQuality(refQual);
				c.setThreeprime( pil.getAverage3primeoffset(1));
				
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				dels1.add(c);
				
			}
		}

		candidates= tum.getCandidateIns();
		// Normal-only insertions are the normal candidates minus the tumour ones, read from the
		// normal's insertion map with the normal's fraction and depth.
		TIntList normalOnlyIns = new TIntArrayList(candidates[1]);
		nomutation=normalOnlyIns.removeAll(candidates[0]);
		
		if (nomutation && normalOnlyIns!=null && !normalOnlyIns.isEmpty()) {
			int[] del = normalOnlyIns.toArray();
			int size = del.length;
			TIntObjectHashMap insref = tum.getAltIns(1);
			for (int x = 0; x < size; x++) {
				int index = del[x];
				if (!insref.containsKey(index)) {
					continue;
				}
				LocusBasePairedPileup pil = bases[index];
				if (pil == null || !pil.hasIns(1)) {
					continue;
				}
				
				
				int[] indelCounts = pil.getIndelCounts();
				int[] counts = pil.getRefCounts();
				int totalDP = pil.getDepth(1);
				float numins = (float) pil.estimateAltAlleleFractionForIns(1);
				
				if (numins<minAltFreq){
					continue;
				}
				
				if (totalDP<minReadDepth[0]){
					continue;
				}
				
				
				CandidateIndel c = new CandidateIndel(indelCounts[1]); 

				c.setDel(false);
				c.setAlt((String)insref.get(index));
				c.setRef(""+ (char)pil.getRefBase());
				byte qual = pil.getInsQuality()[1];
				byte refQual = pil.getRefQuality()[0];
				int odds = Math.abs(qual - refQual);
				int[] dp4 = {totalDP, 0, indelCounts[1],  0};

				c.setAltQuality(qual);
				c.setDP4(dp4);
				c.setDirectionalDP4(dp4);
				
				c.setFiveprime( pil.getAverage5primeoffset(1));
				c.setRefQuality(refQual);
				c.setThreeprime( pil.getAverage3primeoffset(1));
				c.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
				c.setPosition(pil.getPosition());
				c.setTotalDepth(totalDP);
				
				ins1.add(c);
			}
		}
		
		return l;
	}



	/**
	 * Rejects a base pileup before any per-alt scoring. With the filter on, it checks depth, the
	 * forward-to-reverse read ratio and homopolymer length. With multiallelic reporting off, it
	 * then cuts each strand's count map down to one base, removing entries from the pileup itself,
	 * so every later read of those maps sees only that base.
	 */
	private boolean DoesPileupPassSNPFilter(LocusBasePileup pileup1,
			SnppetsFilter filter,int index) {
		//the thresholds of the first sample are applied
		int filterIndex = 0;
		
		if (filter.isAnyFilter){
			
			int totalDP = pileup1.getDepth();
			if (pileup1.getDepth() < filter.mutationReadDepthTheshold[filterIndex]){ //DP 
				return false;
			}
			
			if (filter.strandedness[filterIndex] > 0 ){
				//get the ratio
				
				int[] altCountByStrand = pileup1.getTotalAltCountsByStrand();
				int[] refCountByStrand = pileup1.getRefCounts();
				// Ratio of forward to reverse reads, alt plus reference: 30 forward and 60 reverse
				// give 0.5, which is rejected when strandedness is 0.6. No reverse reads give an
				// infinite ratio, or NaN when there are no reads at all, and both pass the test.
				float x = (float)((altCountByStrand[0] +refCountByStrand[0]))/(float)((altCountByStrand[1] +refCountByStrand[1]));
				if (x < filter.strandedness[filterIndex]){
					return false;
				}
			}
			
			if (filter.homopolymerBases[filterIndex]> 0 ){
				
				// A run longer than homopolymerBases rejects the site, setting state 15 at known
				// sites.
				int stretch = pileup1.getStretch();
				if (stretch > filter.homopolymerBases[filterIndex]){
					if (pileup1.isKnown){
						pileup1.setPileupState(15);
					}
					return false;
				}
			}
			
		}
		
		//keep only the strongest allele on each strand
		if (!filter.reportMultiallelic){
			
			// 'N' with a count of −1 means the strand has no top base yet; any stored count, even
			// 0, replaces it.
			byte posBase = 'N';
			int posBaseVal =-1;
			byte complement = 'N';
			int complementVal =-1;
			
			if (!pileup1.getBaseCountMap().isEmpty() ){
				
				// Trove's keys() returns an array, so removing map entries in the loops below does
				// not disturb the iteration.
				for (byte b:pileup1.getBaseCountMap().keys()){
					if (    pileup1.getBaseCountMap().get(b)   > posBaseVal){
						posBaseVal= pileup1.getBaseCountMap().get(b);
						posBase=b;
					}
				}
				
			}
			
			
			if (!pileup1.getBaseCountRevMap().isEmpty()){
				for (byte b:pileup1.getBaseCountRevMap().keys()){
					
					if (    pileup1.getBaseCountRevMap().get(b)   > complementVal){
						complementVal= pileup1.getBaseCountRevMap().get(b);
						complement=b;
					}
				}
			}
			
			
			//check if filtering is still valid
			if (posBase == 'N' && complement == 'N' ){
				// A site with no entries on either strand, or with no positive count on either, is
				// rejected.
				return false;
				
			}else if (posBaseVal<=0 && complementVal<=0){
				return false;
			}
			
			// Only the reverse strand has entries: the complement of its top base becomes the
			// forward base, and each map keeps just that one base.
			if (posBase == 'N'){
				posBase =  LocusBasePileup.complement(complement);
				
				for (byte b:pileup1.getBaseCountRevMap().keys()){
					if (b!=complement){
						pileup1.getBaseCountRevMap().remove(b);
					}
				}
				for (byte b:pileup1.getBaseCountMap().keys()){
					if (b!=posBase){
						pileup1.getBaseCountMap().remove(b);
					}
				}
				
			}else if (complement == 'N' ){
				complement = LocusBasePileup.complement(posBase);
				
				for (byte b:pileup1.getBaseCountMap().keys()){
					if (b!=posBase){
						pileup1.getBaseCountMap().remove(b);
					}
				}
				
				for (byte b:pileup1.getBaseCountRevMap().keys()){
					if (b!= LocusBasePileup.complement(posBase)){
						pileup1.getBaseCountRevMap().remove(b);
					}
				}
				
			}else if (posBase != LocusBasePileup.complement(complement)){
				
				//keep the one with the highest count
				if ( complementVal > posBaseVal){
					// The strands disagree: the strand with the higher top count decides, and a
					// tie goes to the forward strand. Example: a forward top of A with 12 and a
					// reverse top of C with 20 make C's complement the forward base, so the
					// forward map keeps only that base, if present, and the reverse map only C.
					posBase = LocusBasePileup.complement(complement);
					for (byte b:pileup1.getBaseCountMap().keys()){
						if (b!=posBase){
							pileup1.getBaseCountMap().remove(b);
						}
					}
					
					complement = LocusBasePileup.complement(posBase);
					for (byte b:pileup1.getBaseCountRevMap().keys()){
						if (b!= complement){
							pileup1.getBaseCountRevMap().remove(b);
						}
					}
					
				}else{
					for (byte b:pileup1.getBaseCountMap().keys()){
						if (b!=posBase){
							pileup1.getBaseCountMap().remove(b);
						}
					}
					
					complement = LocusBasePileup.complement(posBase);
					for (byte b:pileup1.getBaseCountRevMap().keys()){
						if (b!= complement){
							pileup1.getBaseCountRevMap().remove(b);
						}
					}
					
				}
			}else {
				//both strands agree
				for (byte b:pileup1.getBaseCountMap().keys()){
					if (b!=posBase){
						pileup1.getBaseCountMap().remove(b);
					}
				}
				
				complement = LocusBasePileup.complement(posBase);
				for (byte b:pileup1.getBaseCountRevMap().keys()){
					if (b!= complement){
						pileup1.getBaseCountRevMap().remove(b);
					}
				}
			}
			
			if (posBase== 'N'){
				return false;
			}
		}
		
		
		return true;
	}
	/**
	 * Passes an indel site unless the filter is on and the site's depth is below
	 * indelReadDepthTheshold for the given sample index; with the filter off, every site passes.
	 */
	private boolean DoesPileupPassIndelFilter(LocusBasePileup pileup, SnppetsFilter filter,
			int index) {
		if (filter.isAnyFilter){
			int totalDP = pileup.getDepth();
			if (pileup.getDepth() < filter.indelReadDepthTheshold[index]){ //DP 
				return false;
			}
		}
			
		return true;
	}


	public static void main(String[] args) {
	}

}

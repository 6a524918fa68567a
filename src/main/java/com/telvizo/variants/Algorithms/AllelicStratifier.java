package com.telvizo.variants.Algorithms;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * a class to partition the alt and ref allele reads. There typically will
 * be a fair number of ref alleles in the dataset, so the ref reads are
 * randomly sub-sampled while all other reads (alt, indels) are kept.
 *
 * a read is considered ref when its CIGAR consists of a single M element.
 * 
 * at most 2 alleles (ref and alt) are supported, each with its own Stratifier.
 */
public class AllelicStratifier<V extends SAMRecord > {
	
	
	List<Stratifier<V>> stratifiers=null; 
	
	int numAlleles=1;
	
	private boolean hasAlt = false;
	/**
	 * stratifier levels cannot be larger than 2, extra levels are ignored
	 * 
	 * @param levels target sizes per allele
	 * @param sampleRefOnly passed on to each Stratifier
	 * @param padTo2 pad a single level to 2 levels
	 */
	public AllelicStratifier(int[] levels, boolean sampleRefOnly, boolean padTo2){

		// An empty or null level array is rejected before any stratifier is built.
		if(levels==null || levels.length < 1){
			throw new IllegalArgumentException("invalid allele target sizes");
		}else if(padTo2 && levels.length <2 ){
			// A single level is padded with -1 as the second (alt) target, so numAlleles becomes 2
			// and examine takes the ref/alt branch.
			int[] l2 = new int[2];
			l2[0] = levels[0];
			l2[1] = -1;
			levels= l2;
		}
		/**
		 * make sure only 2 are passed. Quietly ignore the rest
		 */
		if(levels.length  >2){
			// Only the first two targets are kept, e.g. {10, 20, 30} becomes {10, 20}.
			int[] l2 = new int[2];
			System.arraycopy(levels, 0, l2, 0, l2.length);
			levels = l2;
		}
		numAlleles=levels.length;

		/**
		 * create stratifiers of the proper type
		 */
		stratifiers = new ArrayList<Stratifier<V>>();
		for(int i=0; i< numAlleles; i++){
			stratifiers.add( new Stratifier(levels[i],sampleRefOnly) );
		}
		
	}
	/** test/development
	 */
	public AllelicStratifier(){
		
		
	}
	/**
	 * determine if the read is the ref allele
	 * @return true if the read's CIGAR is a single match element
	 * 
	 */
	private static boolean isRef(SAMRecord r){
		// Only a single M element counts as ref; soft clips, indels or any second CIGAR element
		// send the read down the alt path.
		return(r.getCigar().getCigarElements().size()==1 && r.getCigar().getCigarElements().get(0).getOperator() == CigarOperator.M  ); 
	}
	
	/**
	 * determine whether each read in the list is ref or alt,
	 * then dispatch to either the ref stratifier or the alt stratifier
	 * @param v
	 */
	public void examine(List<V> v){
		List<List<V>> l2;
		/**
		 * simply use number of alleles to decide decision tree. 
		 */
		switch(numAlleles){
		// With one allele every read goes to the same stratifier, with no ref/alt split; l2 is
		// built but not returned.
		case 1: Stratifier<V> s = this.stratifiers.get(0);
				s.examine(v);	
				l2 = new LinkedList<List<V>>();
				l2.add( s.getOutput() );
				break;
		case 2:
				/**
				 * note we currently asume 1st allele is ref => stratifiers[0] = refStratifier;...
				 */
				Stratifier<V> refStratifier = this.stratifiers.get(0);
				Stratifier<V> altStratifier = this.stratifiers.get(1);
				
				// Each read is sent to one stratifier by its CIGAR alone; stratifiers[0] is
				// assumed to hold the ref allele.
				for (V r : v){
					if(isRef( r )){
						refStratifier.examine(r);
					}
					else{//? indel or alt
						altStratifier.examine(r);
					}
				}
				break;
		default: throw new IllegalArgumentException("more than 2 alleles not supported yet");
			
		}
	}
	
	/**
	 * randomly sample the ref reads and keep all other reads.
	 * @param v  list of reads 
	 * @param coverage (roi specific) to use for parameter 
	 * @return  alt, indel + sampled ref reads; 
	 */
	public List<V> examineRefOnly(List<V> v, int coverage){
		List<V> keptReads;
		
		int effectiveNumReads =0;
		
		keptReads= new ArrayList<V>();

		for(V x: v){
			if (isRef( x ) ){
				
				// The draw is in [0, v.size()), so each ref read passes with chance about
				// coverage/size; coverage >= size keeps every ref read up to the cap.
				int rand = ThreadLocalRandom.current().nextInt(0, v.size() );//gen rand int up to the incoming list of rows
				// The cap is checked before increment with <=, so up to coverage+1 ref reads can
				// be kept.
				if(effectiveNumReads <=  coverage && rand<coverage ){
					keptReads.add(x);
					effectiveNumReads++;
				}
			}	
			else{
				keptReads.add( x );
				// hasAlt is never cleared here, so it stays true across calls until
				// setHasAlt(false).
				hasAlt = true;
			}
		}
		return keptReads;
	}
	
	/**
	 * randomly sample the ref reads and keep all other reads, in separate lists
	 * @param v
	 * @param coverage
	 * @return list of the sampled ref reads followed by list of the other reads
	 */
	public List<List<V>> examineBoth(List<V> v, int coverage){
		List<V> sampledRefReads;
		List<V> otherReads;
		
		int effectiveNumReads =0;
		
		sampledRefReads= new ArrayList<V>();
		otherReads= new ArrayList<V>();
		
		for(V x: v){
			if (isRef( x ) ){
				
				int rand = ThreadLocalRandom.current().nextInt(0, v.size() );//gen rand int up to the incoming list of rows
				// Same sampling rule as examineRefOnly: up to coverage+1 ref reads, each kept with
				// chance about coverage/size.
				if(effectiveNumReads <=  coverage && rand<coverage ){
					sampledRefReads.add(x);
					effectiveNumReads++;
				}
			}	
			else{
				otherReads.add( x );
				hasAlt = true;
			}
		}
		
		// Index 0 holds sampled ref reads and index 1 holds every non-ref read.
		List<List<V>> res = new ArrayList<List<V>>();
		res.add(sampledRefReads);
		res.add(otherReads);
		return res;
	}
		
	public void clear(){

		for (Stratifier<V> s: stratifiers){
			s.reset();
		}
		
	}
	
	/**
	 * @return output of the ref stratifier
	 */
	public List<V> getRefSampledReads(){
		return stratifiers.get(0).getOutput();
		
	}
	/**
	 * @return output of the alt stratifier
	 */
	public List<V> getAltSampledReads(){
		// Needs two stratifiers; with one level and no padding this throws
		// IndexOutOfBoundsException.
		return stratifiers.get(1).getOutput();
		
	}
	
	/**
	 * return sampled reads in a single list.
	 * @return merged list of sampled reads
	 */
	public List<V> getAllSampledReads(){
		List<V> all =  new ArrayList();
		all.addAll(stratifiers.get(0).getOutput());
		if(stratifiers.size() > 1) all.addAll(stratifiers.get(1).getOutput());
		return all;
	}
	/**
	 * @param args
	 */
	public static void main(String[] args) {

	}

	public boolean hasAlt() {
		return hasAlt;
	}

	public void setHasAlt(boolean hasAlt) {
		this.hasAlt = hasAlt;
	}

}

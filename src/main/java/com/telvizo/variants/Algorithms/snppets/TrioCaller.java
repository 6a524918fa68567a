package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.mutation.entities.pileup.StrandedPileup;

import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * Similar to SomaticCaller, but comparing the child pairwise against each parent
 * 
 *
 */
public class TrioCaller {

	/**
	 * The child is always the sample that is compared. The mother and father are each used as the
	 * reference.
	 */
	private Pileup child =null;

	private Pileup mother =null;

	private Pileup father =null;



	private float minAltFreq;
	private float thresh;
	private float mutationRate;
	private float riskRatio = 10.0f;

	private TIntObjectHashMap<Object> variantMap;











	/**
	 * @return the minAltFreq
	 */
	public float getMinAltFreq() {
		return minAltFreq;
	}

	/**
	 * @param minAltFreq the minAltFreq to set
	 */
	public void setMinAltFreq(float minAltFreq) {
		this.minAltFreq = minAltFreq;
	}

	/**
	 * @return the thresh
	 */
	public float getThresh() {
		return thresh;
	}

	/**
	 * @param thresh the thresh to set
	 */
	public void setThresh(float thresh) {
		this.thresh = thresh;
	}

	/**
	 * @return the mutationRate
	 */
	public float getMutationRate() {
		return mutationRate;
	}

	/**
	 * @param mutationRate the mutationRate to set
	 */
	public void setMutationRate(float mutationRate) {
		this.mutationRate = mutationRate;
	}

	/**
	 * @return the variantMap
	 */
	public TIntObjectHashMap<Object> getVariantMap() {
		return variantMap;
	}

	/**
	 * @param variantMap the variantMap to set
	 */
	public void setVariantMap(TIntObjectHashMap<Object> variantMap) {
		this.variantMap = variantMap;
	}

	/**
	 * @return the child
	 */
	public Pileup getChild() {
		return child;
	}

	/**
	 * @param child the child to set
	 */
	public void setChild(Pileup child) {
		this.child = child;
	}

	/**
	 * @return the mother
	 */
	public Pileup getMother() {
		return mother;
	}

	/**
	 * @param mother the mother to set
	 */
	public void setMother(Pileup mother) {
		this.mother = mother;
	}

	/**
	 * @return the father
	 */
	public Pileup getFather() {
		return father;
	}

	/**
	 * @param father the father to set
	 */
	public void setFather(Pileup father) {
		this.father = father;
	}



/**
	   * general constructor
	   * @param child
	   * @param mother
	   * @param father
	   * @param minAltFreq
	   * @param thresh
	   * @param mutationRate
	   * @param riskRatio
	   */
	  public TrioCaller(Pileup child, Pileup mother, Pileup father, float minAltFreq, float thresh, float mutationRate, float riskRatio) {
		this.child = child;
		this.mother = mother;
		this.father = father;
		
		this.minAltFreq = minAltFreq;
		this.thresh = thresh;
		this.mutationRate = mutationRate;
		this.riskRatio = riskRatio;
		variantMap = new TIntObjectHashMap();

	}
	
	

	/**
	   * the main logic for detecting variants:
	   * compares the child against the mother, then against the father
	   * overrides internal fields 
	   */
	
	 
	 public void call( ) {
		 
		 // The order matters: the father pass reads back the somatic flags, risks and odds left by
		 // the mother pass and merges its own results into them.
		 callPairwise(child, mother);
		 callPairwise(child, father);
		 
	 }
	 
	 
	/**
	   * call somatics, accessing base level
	   * overrides internal fields
	   * 
	   * @param sample Pileup for T sample
	   * @param other Pileup for N* sample
	   */
	public void callPairwise(Pileup sample, Pileup other) {	

		StrandedPileup[] sampleStrands = sample.getPileup();
		StrandedPileup[] otherStrands = other.getPileup();
		// Positions are paired by index, and pileups of different lengths are rejected before any
		// strand is changed.
		int	length = sampleStrands.length;

		if (length!= otherStrands.length){

			throw new IllegalArgumentException("lengths dont match");
		}
		for (int lindex=0; lindex < length; lindex++) {

			if (sampleStrands[lindex].hasAlt()) {	

				//state array for this position

				float[] varState = new float[10];

				//this is 0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0 for homozygous reference
				byte[] sampleAlts = sampleStrands[lindex].getAlts();

				for (int j=0; j< sampleAlts.length; j++){

					//alt allele likelihood test
					byte alt2 = sampleAlts[j];
					double freq =	sampleStrands[lindex].estimateAltAlleleFraction(alt2);
					if (freq < this.minAltFreq){

						//below the minimum alt frequency: not called
					}else{

						double p1 = sampleStrands[lindex].Likelihood(alt2, freq);
						double p2 = sampleStrands[lindex].Likelihood(alt2, 0.0);
						float o1 = 0.0f;
						if (p2 != Double.NEGATIVE_INFINITY){
							o1 = (float) (p1 - p2);
						} else {
							o1 = Float.POSITIVE_INFINITY;
						}

						if (o1 < this.thresh){
							// odds below threshold: not called
						}else{
							varState[0] = 1.0f;
							// Sample odds for allele j are stored in slot 2+j of a ten-slot state
							// array.
							varState[2+j] = o1;

						}		

					}


				}

				// the sample's own odds, kept before slot 2 is reused as a flag
				float[] sampleOdds = varState.clone();
				//check alt from normal (if doesn't exist, then somatic & not in GERMLINE)
				if (otherStrands[lindex].hasAlt()){
					varState[1] = 1.0f;

					byte[] otherAlts = otherStrands[lindex].getAlts();


					// Gives each sample allele's index in the other sample's list, or -1 when the
					// other sample lacks it. Alleles at -1 are skipped below.
					int[] alleleIndex = Indexof(sampleAlts, otherAlts);
					for (int j=0; j< sampleAlts.length; j++){


						//alt allele likelihood test
						byte alt1 = sampleAlts[j];
						if ( (otherAlts == null) || (otherAlts.length==0) ) continue;
						if ((alleleIndex == null) || (alleleIndex.length-1 < j)) continue;
						//use the matching allele of the other sample; skip alleles it does not have
						try{
							if ((alleleIndex[j] >= 0) && (alleleIndex[j] < otherAlts.length) ){
								alt1 = otherAlts[alleleIndex[j]];
							}else continue;
						}catch(Exception e){
							e.printStackTrace();

						}


						double freq =	otherStrands[lindex].estimateAltAlleleFraction(alt1);
						if (freq < this.minAltFreq){

							//no variant in the other sample if its allele frequency is < minAltFreq	

							varState[1] = 0.0f;
							// Slot 2 doubles as the flag meaning the allele is absent or below
							// threshold in the other sample. That sends the position down the
							// somatic path.
							varState[2] = 1.0f;

						}else{

							double p1 = otherStrands[lindex].Likelihood(alt1, freq);
							double p2 = otherStrands[lindex].Likelihood(alt1, 0.0);
							float o1 = 0.0f;
							if (p2 > Double.NEGATIVE_INFINITY){
								o1 = (float) (p1 - p2);
							}

							if (o1 < this.thresh){

								varState[1] = 0.0f;
								varState[2] = 1.0f;

							}else{
								varState[0] = 1.0f;
								// The other sample's odds are stored in slot 6 plus its own allele
								// index.
								varState[6+alleleIndex[j]] = o1;

							}		

						}

					}

					boolean[] somaticbool = new boolean[sampleAlts.length];
					float[] riskfloat = new float[sampleAlts.length];
					float[] odds = new float[4];
					if (varState[2] != 0.0){

						boolean somaticdone = false;
						for (int j=0; j< sampleAlts.length; j++){
							//compute only for alts in tumour



							if (varState[2+j] > 0.0){

								if (sampleOdds[2+j] <= 0.0) continue;
								// k is 10 raised to the sample-minus-other odds difference, and
								// the risk is k / (1 - mu + mu*k). A difference of 2 with mu =
								// 0.001 gives about 91.
								double k = Math.pow(10.0,(sampleOdds[2+j] - (alleleIndex[j] >= 0 ? varState[6+alleleIndex[j]] : 0.0f)));
								riskfloat[j] = (float) (k / (1-mutationRate+mutationRate*k));

								if (riskfloat[j] > riskRatio){							    
									somaticbool[j] = true;
								}
								odds[j] = sampleOdds[2+j];
								somaticdone = true;
							}						

						}
						
						//combine with the somatic flags of an earlier comparison
						boolean[] oldSomatics = sampleStrands[lindex].getSomatics();
						// An allele stays somatic only if every comparison so far flagged it, so
						// the final result requires it to be somatic against both parents. Flags
						// from an earlier pass with a different length are ignored.
						if (oldSomatics!=null  && oldSomatics.length==somaticbool.length) {
							for (int i=0; i<somaticbool.length; i++) {
								somaticbool[i] = somaticbool[i] && oldSomatics[i];
							}
						}
						sampleStrands[lindex].setSomatics(somaticbool);	
						
						
						
						//keep the maximum of risks and odds over the comparisons
						float[] oldRisks = sampleStrands[lindex].getRisks();
						float[] oldOdds = sampleStrands[lindex].getOdds();
						// Across passes, the highest risk seen for each allele is kept.
						if (oldRisks!=null && riskfloat!=null  && oldRisks.length == riskfloat.length) {
							for (int i=0; i<riskfloat.length; i++) {
								riskfloat[i] = Math.max(riskfloat[i], oldRisks[i]);
							}
									
						}
						sampleStrands[lindex].setRisks(riskfloat);
						
						// Odds are also kept at their maximum. Both arrays have four slots, so an
						// earlier odds array of that length is always merged.
						if (oldOdds!=null && odds!=null && oldOdds.length == odds.length) {
							for (int i=0; i<odds.length; i++) {
								odds[i] = Math.max(odds[i], oldOdds[i]);
							}
									
						}
						if (!somaticdone){
							sampleStrands[lindex].setNoAlts();
						}else{
							sampleStrands[lindex].setOdds(odds);;
						}
					}else {

						if (varState[0] != 0.0){
							// A germline call here clears any somatic call from the earlier pass.
							sampleStrands[lindex].setSomatic(false);
							boolean germlinedone = false;
							for (int j=0; j< sampleAlts.length; j++){
								if (varState[2+j] > 0.0){
									odds[j] = varState[2+j];
									germlinedone = true;

								}						

							}

							if (!germlinedone){
								sampleStrands[lindex].setNoAlts();								
							}else{
								sampleStrands[lindex].setOdds(odds);								 

							}


						}else {
							//if varState[0] == 0.0 assign the other sample's odds to the matching alleles
							if (varState[1] !=0.0){
								boolean germlinedone = false;
								for (int j=0; j< sampleAlts.length; j++){
									// The other sample's odds are keyed by its own allele index
									// and written to its own strand.
									if (varState[6+alleleIndex[j]] > 0.0){
										odds[alleleIndex[j]] = varState[6+alleleIndex[j]];
										germlinedone = true;

									}						

								}
								if (!germlinedone){
									otherStrands[lindex].setNoAlts();								
								}else{
									otherStrands[lindex].setOdds(odds);								 

								}						


							}
						}

					}

					sampleStrands[lindex].setVarState(varState);
					// Both strands share one state array, and the second pass replaces the
					// sample's array from the first.
					otherStrands[lindex].setVarState(varState);

				}else{

					///absent from norm --> so not a germline SNP
					varState[1] = 0.0f;
					varState[2] = 1.0f;					
					sampleStrands[lindex].setVarState(varState);

				}



			}//had alts in tum
		}//loop on tum
		sample.setPileup(sampleStrands);
		other.setPileup(otherStrands);

	}

	/**
	 * Returns the first matching index in otherAlleles for each sampleAlleles entry, or -1 when there is
	 * no match.
	 */
	public int[] Indexof(byte[] sampleAlleles, byte[] otherAlleles){

		///returns -1 for an allele that is not found in otherAlleles


		int[] alleleIdx = new int[sampleAlleles.length];
		for (int tidx=0; tidx < sampleAlleles.length;tidx++){
			byte allele = sampleAlleles[tidx];
			boolean found = false;
			for (int nidx=0; nidx < otherAlleles.length;nidx++){
				byte nall = otherAlleles[nidx];
				if (allele == nall) {
					found = true;
					alleleIdx[tidx] = nidx;
					break;
				}

			}
			if ( !found ) alleleIdx[tidx] = -1;	    	

		}
		return alleleIdx;

	}



	public static void main(String args[]) {




	}

}

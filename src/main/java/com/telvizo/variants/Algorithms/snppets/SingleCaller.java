package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.mutation.entities.pileup.StrandedPileup;

import gnu.trove.map.hash.TIntObjectHashMap;

public class SingleCaller {

	private Pileup tum = null;

	/**
	 * Returns the pileup that call() rewrote in place, so it reflects the per-position odds and
	 * state after a call.
	 */
	public Pileup getUpdatedTumourPileup() {
		return tum;
	}

	public void setUpdatedTumourPileup(Pileup tum) {
		this.tum = tum;
	}
	protected double logF; // log10(fraction)
	protected double logOneMinusF;
	protected double logHalf;
	protected byte ref;
	private float minAltFreq;
	private float thresh;
	private float mutationRate = 0.001f;
	private float riskRatio = 10.0f;

	private TIntObjectHashMap variantMap;




	/**
	 * riskRatio is accepted but not stored, so the field keeps its default of 10.
	 */
	public SingleCaller(Pileup tum, float minAltFreq, float thresh, float mutationRate, float riskRatio) {
		this.tum = tum;
		this.minAltFreq = minAltFreq;
		this.thresh = thresh;
		this.mutationRate = mutationRate;
		variantMap = new TIntObjectHashMap();

	}


	/**
	 * Scores each position that has alternate alleles and writes the odds, no-alt flag and state
	 * array back into the tumour pileup.
	 */
	public void call() {
		StrandedPileup[] tumStrands = tum.getPileup();
		int	length = tum.getPileup().length;
		for (int i=0; i < length; i++) {

			if (tumStrands[i].hasAlt()) {	

				//state array for this position
				float[] varState = new float[10];
				byte[] alts = tumStrands[i].getAlts();


				// A position flagged as having alternates but with no alleles listed is skipped
				// and keeps no state array.
				if ((alts == null) || (alts.length==0)) continue;
				float[] odds = new float[alts.length];
				boolean hasOdds = false;
				for (int j=0; j< alts.length; j++){
					//alt allele likelihood test
					byte alt1 = alts[j];

					double freq =	tumStrands[i].estimateAltAlleleFraction(alt1);			  
					if (freq < minAltFreq){
						//below the minimum alt frequency: not called
					}else{
						double p1 = tumStrands[i].Likelihood(alt1, freq);
						double p2 = tumStrands[i].Likelihood(alt1, 0.0);
						float o1 = 0.0f;
						if (p2 != Double.NEGATIVE_INFINITY){
							// The pileup likelihoods are log10, so the odds p1 - p2 are log10 of the
							// likelihood at the estimated fraction over the likelihood at fraction 0,
							// e.g. log10(0.02 / 0.001) = 1.3. When the likelihood at fraction 0 is 0
							// the odds are infinite, so the allele passes any threshold.
							o1 = (float) (p1 - p2);
						} else {
							o1 = Float.POSITIVE_INFINITY;
						}

						if (o1 < thresh){
							// odds below threshold are marked as -1
							odds[j] = -1.0f;
						}else{
							odds[j] = o1;
							hasOdds = true;
							varState[0] = 1.0f;
							// Odds for alt j go in slot 2+j of the ten-slot state array, so at
							// most eight alternates fit before an index error.
							varState[2+j] = o1;

						}		

					}
				}
				// Slot 1 is set for every scored position, whether or not any allele passed.
				varState[1] = 1.0f;
				if (!hasOdds){
					tumStrands[i].setNoAlts();	

				}else{
					tumStrands[i].setOdds(odds);	 

				}


				tumStrands[i].setVarState(varState);

			}
		}
		tum.setPileup(tumStrands);

	}
	public static void main(String args[]) {





	}

}

package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.mutation.entities.pileup.StrandedPileup;

import gnu.trove.map.hash.TIntObjectHashMap;

public class SomaticCaller {

	private Pileup tum =null;

	private Pileup norm =null;

	public Pileup getUpdatedTumourPileup() {
		return tum;
	}

	public void setUpdatedTumourPileup(Pileup tum) {
		this.tum = tum;
	}

	public Pileup getUpdatedNormalPileup() {
		return norm;
	}

	public void setUpdatedNormalPileup(Pileup norm) {
		this.norm = norm;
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




	public SomaticCaller(Pileup tum,Pileup norm, float minAltFreq, float thresh, float mutationRate, float riskRatio) {
		this.tum = tum;
		this.norm = norm;

		this.minAltFreq = minAltFreq;
		this.thresh = thresh;
		this.mutationRate = mutationRate;
		this.riskRatio = riskRatio;
		variantMap = new TIntObjectHashMap();

	}


	/**
	 * Scores tumour alternates, then compares them with the matched normal at the same index to
	 * split somatic from germline calls. Both pileups are updated in place.
	 */
	public void call() {	

		StrandedPileup[] tumStrands = tum.getPileup();
		StrandedPileup[] normStrands = norm.getPileup();
		int	length = tum.getPileup().length;

		// Positions are paired by array index, so both pileups must cover the same positions in
		// the same order.
		if (length!= norm.getPileup().length){

			throw new IllegalArgumentException("lengths dont match");
		}
		for (int i=0; i < length; i++) {

			if (tumStrands[i].hasAlt()) {	

				//state array for this position

				float[] varState = new float[10];

				//this is 0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0,0.0 for homozygous reference
				byte[] tumalts = tumStrands[i].getAlts();

				// Tumour odds for allele j go in slot 2+j.
				for (int j=0; j< tumalts.length; j++){

					//alt allele likelihood test
					byte tumAlt = tumalts[j];
					double freq =	tumStrands[i].estimateAltAlleleFraction(tumAlt);
					if (freq < this.minAltFreq){

						//below the minimum alt frequency: not called
					}else{

						double p1 = tumStrands[i].Likelihood(tumAlt, freq);
						double p2 = tumStrands[i].Likelihood(tumAlt, 0.0);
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
							varState[2+j] = o1;

						}		

					}


				}

				// the tumour's own odds, kept before slot 2 is reused as a flag
				float[] tumourOdds = varState.clone();
				//check alt from normal (if doesn't exist, then somatic & not in GERMLINE)
				if (normStrands[i].hasAlt()){
					// Slot 1 marks that the normal carries a matching alternate. It is cleared
					// below if that allele fails the frequency or odds test, and slot 2 is then
					// set to 1.
					varState[1] = 1.0f;

					byte[] normalts = normStrands[i].getAlts();

					// Maps each tumour allele to its position in the normal's allele list, or -1
					// when the normal lacks it.
					int[] alleleIndex = Indexof(tumalts, normalts);
					for (int j=0; j< tumalts.length; j++){

						// tumour allele not seen in the normal
						if (alleleIndex[j] < 0) continue;

						//alt allele likelihood test
						byte normAlt = normalts[alleleIndex[j]];

						double freq =	normStrands[i].estimateAltAlleleFraction(normAlt);
						if (freq < this.minAltFreq){

							//no variant in the normal if its allele frequency is < minAltFreq	
							varState[1] = 0.0f;
							varState[2] = 1.0f;

						}else{

							double p1 = normStrands[i].Likelihood(normAlt, freq);
							double p2 = normStrands[i].Likelihood(normAlt, 0.0);
							float o1 = 0.0f;
							if (p2 > Double.NEGATIVE_INFINITY){
								o1 = (float) (p1 - p2);
							}

							if (o1 < this.thresh){
								varState[1] = 0.0f;
								varState[2] = 1.0f;

							}else{
								varState[0] = 1.0f;
								// Normal odds are stored in slot 6 plus the allele's index in the
								// normal's list, not its tumour index.
								varState[6+alleleIndex[j]] = o1;

							}		

						}

					}

					float[] odds = new float[4];
					// A nonzero slot 2 takes the somatic path, and risks are computed for every
					// tumour allele with positive odds.
					if (varState[2] != 0.0){

						setSomaticCalls(tumStrands[i], tumalts.length, tumourOdds, varState, alleleIndex);
					}else {

						if (varState[0] != 0.0){

							tumStrands[i].setSomatic(false);
							boolean germlinedone = false;
							for (int j=0; j< tumalts.length; j++){
								if (varState[2+j] > 0.0){
									odds[j] = varState[2+j];
									germlinedone = true;

								}						

							}

							if (!germlinedone){
								tumStrands[i].setNoAlts();								
							}else{
								tumStrands[i].setOdds(odds);								 

							}


						}else {
							//if varState[0] == 0.0 assign the normal's odds to the matching alleles
							if (varState[1] !=0.0){
								boolean germlinedone = false;
								for (int j=0; j< tumalts.length; j++){
									// Here the odds are keyed by the normal allele index, and they
									// are written to the normal's strand.
									if (varState[6+alleleIndex[j]] > 0.0){
										odds[alleleIndex[j]] = varState[6+alleleIndex[j]];
										germlinedone = true;

									}						

								}
								if (!germlinedone){
									normStrands[i].setNoAlts();								
								}else{
									normStrands[i].setOdds(odds);								 

								}						


							}
						}
					}

					tumStrands[i].setVarState(varState);
					// Both strands receive the same array object, so a later change through one is
					// seen by the other.
					normStrands[i].setVarState(varState);

				}else{

					setSomaticCalls(tumStrands[i], tumalts.length, tumourOdds, varState, null);
					tumStrands[i].setVarState(varState);
					normStrands[i].setVarState(varState);

					///absent from norm --> so not a germline SNP
					varState[1] = 0.0f;
					varState[2] = 1.0f;					

				}



			}//had alts in tum
		}//loop on tum
		tum.setPileup(tumStrands);
		norm.setPileup(normStrands);

	}

	/**
	 * Flags each tumour allele with positive odds as somatic when its risk is above riskRatio, and
	 * stores the flags, risks and odds on the tumour strand. Flags and risks are stored even when
	 * no allele qualified.
	 * @param strand the tumour strand at this position
	 * @param numAlts the number of tumour alleles
	 * @param tumourOdds the tumour's odds, allele j in slot 2+j
	 * @param varState the position's state, the normal's odds in slot 6 plus the normal's index
	 * @param alleleIndex each tumour allele's index among the normal's alts, -1 where the normal
	 *        lacks it; null when the normal has no alts
	 */
	private void setSomaticCalls(StrandedPileup strand, int numAlts, float[] tumourOdds, float[] varState, int[] alleleIndex) {
		boolean[] somaticbool = new boolean[numAlts];
		float[] riskfloat = new float[numAlts];
		float[] odds = new float[4];
		boolean somaticdone = false;
		for (int j=0; j< numAlts; j++){
			//compute only for alts in tumour
			if (varState[2+j] <= 0.0 || tumourOdds[2+j] <= 0.0) continue;
			// k is 10 raised to the tumour-minus-normal odds difference. With a difference of 2,
			// k = 100, and with a mutation rate of 0.001 the risk is 100 / (0.999 + 0.1), about 91.
			// That is above 10, so the allele is flagged somatic.
			float normalOdds = (alleleIndex == null || alleleIndex[j] < 0) ? 0.0f : varState[6+alleleIndex[j]];
			double k = Math.pow(10.0,(tumourOdds[2+j] - normalOdds));
			riskfloat[j] = (float) (k / (1-mutationRate+mutationRate*k));

			if (riskfloat[j] > riskRatio){
				somaticbool[j] = true;
			}
			odds[j] = tumourOdds[2+j];
			somaticdone = true;
		}
		strand.setSomatics(somaticbool);
		strand.setRisks(riskfloat);
		if (!somaticdone){
			strand.setNoAlts();
		}else{
			// The odds array has four slots, indexed by tumour allele.
			strand.setOdds(odds);
		}
	}

	/**
	 * Returns the first index in normallele equal to each tumallele entry, or -1 when there is
	 * none. The result has the same length as tumallele.
	 */
	public int[] Indexof(byte[] tumallele, byte[] normallele){

		///returns -1 for an allele that is not found in normallele


		int[] alleleIdx = new int[tumallele.length];
		for (int tidx=0; tidx < tumallele.length;tidx++){
			byte allele = tumallele[tidx];
			boolean found = false;
			for (int nidx=0; nidx < normallele.length;nidx++){
				byte nall = normallele[nidx];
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

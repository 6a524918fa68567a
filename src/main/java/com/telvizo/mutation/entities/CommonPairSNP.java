/*
 * Holds one site seen in two samples: CandidateSNP fields hold the first sample, and public fields
 * ending in Norm hold the normal sample, read and written directly.
 */
package com.telvizo.mutation.entities;

public class CommonPairSNP extends CandidateSNP{
	
	public byte altAlleleNorm = 'N';
	/**
	 * Unlike DP4 in CandidateSNP, not allocated by the constructor, so null until assigned.
	 */
	public int [] DP4Norm = null;//[0] - refFirstPair, [1]- refSecondPair, [2] - altFirstPair, [3] - altSecondPair
		
	public int [] directionalDP4Norm = null;//[0] - refFirstPair, [1]- refSecondPair, [2] - altFirstPair, [3] - altSecondPair
				
	public int totalDepthNorm = 0;
	public int altQualityNorm;
	public int refQualityNorm;
	public float strandednessNorm;//[0 - 0.5]
	public float fiveprimeNorm, threeprimeNorm;
	public float logOddsNorm;
	
	public boolean onlyNorm, somatic;
	public int depthN;//For computing ratio
	
	private int [] altCounts;
	
	public int[] getAltCounts() {
		return altCounts;
	}

	public void setAltCounts(int[] altCounts) {
		this.altCounts = altCounts;
	}

	/**
	 * Passes the first count to CandidateSNP as altCount and keeps both: (7, 2) gives
	 * getAltCount() 7 and altCounts {7, 2}.
	 */
	public CommonPairSNP(int tumorAltcounts, int normalAltCounts){
		super(tumorAltcounts);
		this.altCounts = new int [] {tumorAltcounts, normalAltCounts};
	}
	
	public static void main(String [] args){
		
	}
}

/*
 * Mutable record of one candidate single-base variant: position, ref and alt allele bytes, allele
 * frequencies, DP4 read counts by allele and pair, depth, qualities, strand and flank values,
 * likelihoods and count maps keyed by base byte. Array and map getters return the stored objects,
 * so callers change them in place. The constructor allocates both four-slot DP4 arrays; every
 * other array, map and the paired normal candidate stay null until set.
 */
package com.telvizo.mutation.entities;

import gnu.trove.list.TIntList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.map.hash.TByteObjectHashMap;

public class CandidateSNP {

	private int position;
	private byte refAllele;
	/**
	 * 'N' until an alternate allele is set.
	 */
	private byte altAllele = 'N';
	
	/**
	 * Multi-allele alternates and their frequencies; null until set.
	 */
	private byte [] altMultiAlleles = null;
	private double [] altMultAF = null;
	
	private double AF = 0;
	private double [] parentAF = null;
	
	/**
	 * Allocated as four zeros by the constructor; setDP4 swaps in the caller's array without
	 * checking its length.
	 */
	private int [] DP4 = null;//[0] - refFirstPair, [1]- refSecondPair, [2] - altFirstPair, [3] - altSecondPair
	
	private int [] directionalDP4 = null;//[0] - refFirstPair, [1]- refSecondPair, [2] - altFirstPair, [3] - altSecondPair
			
	private int totalDepth = 0;
	private int altQuality;
	private int refQuality;
	private float strandedness;//[0 - 0.5]
	private float fiveprime, threeprime;
	private float logOdds;
	private double likeMf, likeM0;
	/**
	 * Defaults to 2.
	 */
	private int totalBasesInGenotype = 2;
	
	/**
	 * Keyed by allele byte; null until setBaseCounts or setBaseQuals is called.
	 */
	private TByteIntHashMap baseCounts;// A, C, G, T, *, Indel .. single and double etc
	private TByteIntHashMap baseQuals;// A, C, G, T, *, Indel .. single and double etc
	
	private TByteObjectHashMap<TIntList> pairBaseCounts;// A, C, G, T, *, Indel .. single and double etc
	private TByteObjectHashMap<TIntList> pairBaseQuality;// A, C, G, T, *, Indel .. single and double etc
	
	/**
	 * Public fields read and written directly; statusflag starts at 2 and clr at -1.
	 */
	public int statusflag= 2;
	public TIntList companionList=null;//Companion Candidates of indels for MNVs
	public float clr = -1;//[initially -1]
	public float [] trioStatus=null;//only for trio
	public String trioGenotype=null;
	
	//Only for known database 
	public int knownState = 1;//[0 - 1] Used for the known databases like dbSNP
	/**
	 * -1 until set; CandidateIndel also starts knownState at 1.
	 */
	public int knownIndex = -1;
	
	
	//  Additional variables for test samples when supplied TWIN or BLOOD NORMAL
	
	private CandidateSNP pairedSNP=null;//Paired Normal Candidate SNP
	
	public int[] getDirectionalDP4() {
		return directionalDP4;
	}

	public void setDirectionalDP4(int[] directionalDP4) {
		this.directionalDP4 = directionalDP4;
	}

	/**
	 * null unless a paired normal candidate was attached through setPairedSNP.
	 */
	public CandidateSNP getPairedSNP() {
		return pairedSNP;
	}

	public void setPairedSNP(CandidateSNP pairedSNP) {
		this.pairedSNP = pairedSNP;
	}

	public int getTotalBasesInGenotype() {
		return totalBasesInGenotype;
	}

	public void setTotalBasesInGenotype(int totalBasesInGenotype) {
		this.totalBasesInGenotype = totalBasesInGenotype;
	}
	
	
	public float getLogOdds() {
		return logOdds;
	}

	public void setLogOdds(float logOdds) {
		this.logOdds = logOdds;
	}
	
	public double getLikeMf() {
		return likeMf;
	}

	public void setLikeMf(double likeMf) {
		this.likeMf = likeMf;
	}

	public double getLikeM0() {
		return likeM0;
	}

	public void setLikeM0(double likeM0) {
		this.likeM0 = likeM0;
	}


	
	private int altCount = 0;
	

	/**
	 * Stores altCount through its setter and allocates zeroed DP4 arrays so callers can fill slots
	 * without creating them.
	 */
	public CandidateSNP(int altCount){
		setAltCount(altCount);
		DP4 = new int[4];
		directionalDP4 = new int[4];
	}
	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public byte getRefAllele() {
		return refAllele;
	}

	public void setRefAllele(byte refAllele) {
		this.refAllele = refAllele;
	}

	public byte getAltAllele() {
		return altAllele;
	}

	public void setAltAllele(byte altAllele) {
		this.altAllele = altAllele;
	}

	/**
	 * Returns the stored array itself; writes through it change this candidate.
	 */
	public int[] getDP4() {
		return DP4;
	}

	public void setDP4(int[] dp4) {
		DP4 = dp4;
	}

	public int getTotalDepth() {
		return totalDepth;
	}

	public void setTotalDepth(int totalDepth) {
		this.totalDepth = totalDepth;
	}

	public int getAltQuality() {
		return altQuality;
	}

	public void setAltQuality(int altQuality) {
		this.altQuality = altQuality;
	}

	public int getRefQuality() {
		return refQuality;
	}

	public void setRefQuality(int refQuality) {
		this.refQuality = refQuality;
	}

	public float getStrandedness() {
		return strandedness;
	}

	public void setStrandedness(float strandedness) {
		this.strandedness = strandedness;
	}

	public float getFiveprime() {
		return fiveprime;
	}

	public void setFiveprime(float fiveprime) {
		this.fiveprime = fiveprime;
	}

	public float getThreeprime() {
		return threeprime;
	}

	public void setThreeprime(float threeprime) {
		this.threeprime = threeprime;
	}

	public static void main(String []args){
		
	}


	public TByteIntHashMap getBaseCounts() {
		return baseCounts;
	}
	
	public TByteIntHashMap getBaseQuals() {
		return baseQuals;
	}

	public void setBaseCounts(TByteIntHashMap baseCounts) {
		this.baseCounts = baseCounts;
	}
	
	public void setBaseQuals(TByteIntHashMap baseQuals) {
		this.baseQuals = baseQuals;
	}
	
	
	public void setPairBaseCounts(TByteObjectHashMap<TIntList> pairBaseCounts) {
		this.pairBaseCounts = pairBaseCounts;
	}

	public void setPairBaseQuals(TByteObjectHashMap<TIntList> pairBaseQuality) {
		this.pairBaseQuality = pairBaseQuality;
	}
	
	
	public int getAltCount() {
		return altCount;
	}

	public void setAltCount(int altCount) {
		this.altCount = altCount;
	}
	
	

	public byte[] getAltMultiAlleles() {
		return altMultiAlleles;
	}
	public void setAltMultiAlleles(byte[] altMultiAlleles) {
		this.altMultiAlleles = altMultiAlleles;
	}
	public double[] getAltMultAF() {
		return altMultAF;
	}
	public void setAltMultAF(double[] altMultAF) {
		this.altMultAF = altMultAF;
	}
	public double getAF() {
		return AF;
	}
	public void setAF(double af) {
		AF = af;
	}
	
	public double[] getParentAF() {
		return parentAF;
	}
	public void setParentAF(double[] parentAF) {
		this.parentAF = parentAF;
	}
	//DCS counts
	private int singleConsensusRead, duplexConsensusRead;
	/**
	 * Single and duplex consensus read counts, 0 until set.
	 */
	public int getSingleConsensusRead(){
		return singleConsensusRead;
	}
	public void setSingleConsensusRead(int singleConsesusRead){
		this.singleConsensusRead = singleConsesusRead;
	}
	public int getDuplexConsensusRead(){
		return duplexConsensusRead;
	}
	public void setDuplexConsensusRead(int duplexConsesusRead){
		this.duplexConsensusRead = duplexConsesusRead;
	}

	//evidence status to keep SNP and remove from DB in weak case or keep SNP from DB
	protected boolean weakEvidence = false;
	/**
	 * weakEvidence is protected, so subclasses may read or set it without these accessors; it
	 * starts false.
	 */
	public boolean isWeakEvidence() {
		return weakEvidence;
	}

	public void setWeakEvidence(boolean weakEvidence) {
		this.weakEvidence = weakEvidence;
	}

}

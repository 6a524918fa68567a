/*
 * Holds the settings of one copy number run as plain fields. A static factory fills the fifteen
 * run inputs and thresholds in one call. The filter, merge and arm-split settings start at their
 * field defaults and change only through setters. Getters hand out the stored array and map
 * themselves, so a caller that changes them changes these settings too.
 */
package com.telvizo.copynumber.params;

import java.nio.file.Path;
import java.util.HashMap;

/**
 * Settings of a copy number run: input samples, design tracks, segmentation and calling thresholds
 * and the probe filters.
 */
public class CnppetParams {

	private String sampleFile;
	private String referenceFile;
	private String genomeReference;
	private String designSNPFile;
	private String snpOutputFile;
	/**
	 * The segmentation and calling thresholds start at zero until the factory sets them.
	 */
	private int iterationLimit;
	private double breakPenalty;
	private double minLogRatio;
	private int minProbes;
	private double confidence;
	private double fdrThreshold;
	private Path cytobandFile;
	private Path backboneCoverage;
	private Path backboneCoverage2;
	private Path customCoverage;

	private boolean designFilterFlag;
	private int nestingFilter;
	/**
	 * doMerge and processingFlag are the only boolean settings that start true; every other switch
	 * starts false.
	 */
	private boolean doMerge = true;
	private boolean newNesting;
	private boolean extend;
	private boolean handleGauss;
	private boolean discardNonUnique;
	/**
	 * Each filter flag starts false and pairs with the bound that follows it, so a bound set
	 * without its flag is never applied.
	 */
	private boolean gcFlag;
	/**
	 * Two-element GC range with index 0 as the lower and index 1 as the upper bound. Like the
	 * other filter bounds, both start at -1.
	 */
	private double[] gc = { -1, -1 };
	private boolean entropyFlag;
	private double minEntropy = -1;
	private boolean dustFlag;
	private double maxDust = -1;
	private boolean mapFlag;
	private double minMappability = -1;
	private boolean processingFlag = true;
	private int minAberrationSize;
	private int mergeDistance;
	/**
	 * Starts empty, so no chromosome has a p/q boundary until a map is set, and a look-up by
	 * chromosome name gives null.
	 */
	private HashMap<String, Integer> pqSplits = new HashMap<>();

	/**
	 * @param iterationLimit   most segmentation rounds per chromosome arm
	 * @param breakPenalty     score a new breakpoint must reach
	 * @param minLogRatio      smallest absolute mean log ratio of a call
	 * @param minProbes        fewest probes in a call
	 * @param confidence       confidence level of a call
	 * @param fdrThreshold     false discovery rate cut-off
	 */
	public static CnppetParams MakeCnppetParams(String sampleFile, String referenceFile, String genomeReference,
			String designSNPFile, String snpOutputFile, int iterationLimit, double breakPenalty, double minLogRatio,
			int minProbes, double confidence, double fdrThreshold, Path cytobandFile, Path backboneCoverage,
			Path backboneCoverage2, Path customCoverage) {
		// Fields not passed here keep their declared defaults, so a caller adjusts them afterwards
		// through the setters.
		CnppetParams p = new CnppetParams();
		p.sampleFile = sampleFile;
		p.referenceFile = referenceFile;
		p.genomeReference = genomeReference;
		p.designSNPFile = designSNPFile;
		p.snpOutputFile = snpOutputFile;
		p.iterationLimit = iterationLimit;
		p.breakPenalty = breakPenalty;
		p.minLogRatio = minLogRatio;
		p.minProbes = minProbes;
		p.confidence = confidence;
		p.fdrThreshold = fdrThreshold;
		p.cytobandFile = cytobandFile;
		p.backboneCoverage = backboneCoverage;
		p.backboneCoverage2 = backboneCoverage2;
		p.customCoverage = customCoverage;
		return p;
	}

	public String getReferenceFile() {
		return referenceFile;
	}

	public String getGenomeReference() {
		return genomeReference;
	}

	public int getIterationLimit() {
		return iterationLimit;
	}

	public double getBreakPenalty() {
		return breakPenalty;
	}

	public double getMinLogRatio() {
		return minLogRatio;
	}

	public int getMinProbes() {
		return minProbes;
	}

	public double getConfidence() {
		return confidence;
	}

	public void setDesignFilterFlag(boolean designFilterFlag) {
		this.designFilterFlag = designFilterFlag;
	}

	public void setNestingFilter(int nestingFilter) {
		this.nestingFilter = nestingFilter;
	}

	public boolean isDoMerge() {
		return doMerge;
	}

	public void setDoMerge(boolean doMerge) {
		this.doMerge = doMerge;
	}

	public void setNewNesting(boolean newNesting) {
		this.newNesting = newNesting;
	}

	public void setExtend(boolean extend) {
		this.extend = extend;
	}

	public void setHandleGauss(boolean handleGauss) {
		this.handleGauss = handleGauss;
	}

	public void setDiscardNonUnique(boolean discardNonUnique) {
		this.discardNonUnique = discardNonUnique;
	}

	public boolean isGCFlag() {
		return gcFlag;
	}

	public void setGCFlag(boolean gcFlag) {
		this.gcFlag = gcFlag;
	}

	/**
	 * Returns the stored array, not a copy, so writing to it changes the range that later reads
	 * see.
	 */
	public double[] getGC() {
		return gc;
	}

	/**
	 * Keeps the caller's array as given, with no length check. Readers index 0 and 1, so it needs
	 * at least two elements.
	 */
	public void setGC(double[] gc) {
		this.gc = gc;
	}

	public boolean isEntropyFlag() {
		return entropyFlag;
	}

	public void setEntropyFlag(boolean entropyFlag) {
		this.entropyFlag = entropyFlag;
	}

	public double getMinEntropy() {
		return minEntropy;
	}

	public void setMinEntropy(double minEntropy) {
		this.minEntropy = minEntropy;
	}

	public boolean isDustFlag() {
		return dustFlag;
	}

	public void setDustFlag(boolean dustFlag) {
		this.dustFlag = dustFlag;
	}

	public double getMaxDust() {
		return maxDust;
	}

	public void setMaxDust(double maxDust) {
		this.maxDust = maxDust;
	}

	public boolean isMapFlag() {
		return mapFlag;
	}

	public void setMapFlag(boolean mapFlag) {
		this.mapFlag = mapFlag;
	}

	public double getMinMappability() {
		return minMappability;
	}

	public void setMinMappability(double minMappability) {
		this.minMappability = minMappability;
	}

	public void setProcessingFlag(boolean processingFlag) {
		this.processingFlag = processingFlag;
	}

	public int getMinAberrationSize() {
		return minAberrationSize;
	}

	public void setMinAberrationSize(int minAberrationSize) {
		this.minAberrationSize = minAberrationSize;
	}

	public int getMergeDistance() {
		return mergeDistance;
	}

	public void setMergeDistance(int mergeDistance) {
		this.mergeDistance = mergeDistance;
	}

	/**
	 * The live map, keyed by chromosome name, with the position where the p arm ends as the value.
	 */
	public HashMap<String, Integer> getPQSplits() {
		return pqSplits;
	}

	/**
	 * Replaces the whole map. The argument is stored, not copied, and a null replaces the empty
	 * default.
	 */
	public void setPQSplits(HashMap<String, Integer> pqSplits) {
		this.pqSplits = pqSplits;
	}
}

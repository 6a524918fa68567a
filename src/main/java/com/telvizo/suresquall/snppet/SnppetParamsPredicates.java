/*
 * Holds the calling thresholds for point mutations and for indels as mutable fields. The
 * constructor keeps only the target-region path. MakeVariantFilters then fills the point-mutation
 * thresholds, makeIndelFilters fills the indel ones, and two setters supply the base threshold and
 * the sample name. Until its setter runs, each field keeps its Java default (0, 0.0, false or
 * null).
 */
package com.telvizo.suresquall.snppet;

import java.nio.file.Path;

/**
 * The thresholds a streamed single-sample call must pass, for point mutations and for indels,
 * over the given target regions.
 */
public class SnppetParamsPredicates {

	private final Path targets;
	private float readQuality;
	private int minReadsSupportingSnp;
	private float alleleFraction;
	private int qualityThresholdLowFrequency;
	private int variantPositionThreshold;
	private int distanceFromEnd;
	private int mapQualityDiff;
	private int homopolymerBases;
	private boolean reportMultipleAlleles;
	private boolean indelRealignment;
	private int minReadsSupportingIndel;
	private float percentReadsSupportingIndel;
	/**
	 * Kept apart from alleleFraction so that makeIndelFilters, whose parameter has that same name,
	 * sets the indel fraction without overwriting the point-mutation one.
	 */
	private float indelAlleleFraction;
	private int baseThreshold;
	private String sampleName;

	/**
	 * Of its five arguments only the target path is stored; the thresholds come from the make
	 * methods called afterwards.
	 */
	public SnppetParamsPredicates(Path targets, Object knownVariants, Object filterRegions, boolean useBAQ, boolean filterTracks) {
		this.targets = targets;
	}

	public void MakeVariantFilters(float readQuality, int minReadsSupportingSnp, float alleleFraction,
			int qualityThresholdLowFrequency, int variantPositionThreshold, int distanceFromEnd, int mapQualityDiff,
			int homopolymerBases, boolean reportMultipleAlleles, boolean indelRealignment) {
		this.readQuality = readQuality;
		this.minReadsSupportingSnp = minReadsSupportingSnp;
		this.alleleFraction = alleleFraction;
		this.qualityThresholdLowFrequency = qualityThresholdLowFrequency;
		this.variantPositionThreshold = variantPositionThreshold;
		this.distanceFromEnd = distanceFromEnd;
		this.mapQualityDiff = mapQualityDiff;
		this.homopolymerBases = homopolymerBases;
		this.reportMultipleAlleles = reportMultipleAlleles;
		this.indelRealignment = indelRealignment;
	}

	public void makeIndelFilters(int minReadsSupportingIndel, float percentReadsSupportingIndel, float alleleFraction) {
		this.minReadsSupportingIndel = minReadsSupportingIndel;
		this.percentReadsSupportingIndel = percentReadsSupportingIndel;
		this.indelAlleleFraction = alleleFraction;
	}

	public void setBaseThreshold(int baseThreshold) {
		this.baseThreshold = baseThreshold;
	}

	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
	}
}

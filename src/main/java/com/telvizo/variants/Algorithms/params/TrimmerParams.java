package com.telvizo.variants.Algorithms.params;

/**
 * Settings of the FASTQ read trimmer.
 *
 * transformEncoding: the quality encoding code AlignerParams sets (0 Auto Detect, 1 Phred +33,
 * 2 Phred +64, 3 Sanger); maskBases: bases with a quality
 * below it are written as N (0: none); qualityTrim: the 3' end is cut back to the last base of at
 * least this quality (0: none); minfractionRead: a read shorter than this fraction of its original
 * length after trimming is discarded; minAdaptorOverlapinBases: shortest adaptor overlap that is
 * cut; matesOverlap: shortest overlap of the two mates that is used to find the adaptor.
 */
public class TrimmerParams {

	/**
	 * This holds the code from 0 to 3 listed in the class comment.
	 */
	private final int transformEncoding;
	private final int maskBases;
	private final int qualityTrim;
	/**
	 * At 0.3, a 150-base read must keep at least 45 bases.
	 */
	private final double minfractionRead;
	private final int minAdaptorOverlapinBases;
	private final int matesOverlap;
	private boolean oldTrim;

	/**
	 * The values are stored as given, with no range checks.
	 */
	public TrimmerParams(int transformEncoding, int maskBases, int qualityTrim, double minfractionRead,
			int minAdaptorOverlapinBases, int matesOverlap) {
		this.transformEncoding = transformEncoding;
		this.maskBases = maskBases;
		this.qualityTrim = qualityTrim;
		this.minfractionRead = minfractionRead;
		this.minAdaptorOverlapinBases = minAdaptorOverlapinBases;
		this.matesOverlap = matesOverlap;
	}

	public int getTransformEncoding() {
		return transformEncoding;
	}

	public int getMaskBases() {
		return maskBases;
	}

	public int getQualityTrim() {
		return qualityTrim;
	}

	public double getMinfractionRead() {
		return minfractionRead;
	}

	public int getMinAdaptorOverlapinBases() {
		return minAdaptorOverlapinBases;
	}

	public int getMatesOverlap() {
		return matesOverlap;
	}

	public void setOldTrim(boolean oldTrim) {
		this.oldTrim = oldTrim;
	}
}

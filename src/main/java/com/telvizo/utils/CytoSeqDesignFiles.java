package com.telvizo.utils;

/**
 * The files of a design folder that the copy-number steps look up, by the end of their names (case ignored).
 */
public enum CytoSeqDesignFiles {

	/** The covered regions, e.g. "x_covered.bed". */
	COVERED_FILE("covered.bed"),
	/** The target regions, e.g. "x_target.bed". */
	TARGET_FILE("target.bed"),
	/** The features of the covered regions, e.g. "x_covered_features.txt". */
	FEATURE_FILE("covered_features.txt");

	/**
	 * Compared case-insensitively against the end of a file name, so "covered.bed" also matches
	 * "x_Covered.bed".
	 */
	private final String fileNameEnd;

	private CytoSeqDesignFiles(String fileNameEnd) {
		this.fileNameEnd = fileNameEnd;
	}

	public String getFileNameEnd() {
		return fileNameEnd;
	}
}

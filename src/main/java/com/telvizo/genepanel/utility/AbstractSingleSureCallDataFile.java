package com.telvizo.genepanel.utility;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * One sample: its read files (a FASTQ pair, or a BAM) and its coverage file.
 */
public abstract class AbstractSingleSureCallDataFile extends AbstractSureCallDataFile {

	/** The sample's files joined by '|', e.g. "a_R1.fastq|a_R2.fastq" or "a.bam". */
	@Expose
	protected String filePaths;

	@Expose
	protected String coverageFilePath;

	public String getFilePaths() {
		return filePaths;
	}

	public void setFilePaths(String filePaths) {
		this.filePaths = filePaths;
	}

	public String getCoverageFilePath() {
		return coverageFilePath;
	}

	public void setCoverageFilePath(String coverageFilePath) {
		this.coverageFilePath = coverageFilePath;
	}

	@Override
	public void updateFilePath(String filePath) {
		// Replaces the whole '|'-joined list, so after alignment a FASTQ pair becomes the one BAM
		// path.
		this.filePaths = filePath;
	}

	/** A single sample is its own data list. */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends AbstractSureCallDataFile> ArrayList<T> getDataList() {
		ArrayList<T> list = new ArrayList<T>();
		// Unchecked: the caller's T must be a type this object has, else a ClassCastException
		// comes at the caller's use.
		list.add((T) this);
		return list;
	}
}

package com.telvizo.genepanel.job;

import com.google.gson.annotations.Expose;

/**
 * One sample of a job: its id, its name, the BAM file made for it and its read group.
 */
public class SampleInfo {

	@Expose
	private String sampleID;
	@Expose
	private String sampleName;
	@Expose
	private String bamFileName;
	/**
	 * Gson's default naming uses this field name, lower case g, as the JSON member.
	 */
	@Expose
	private ReadGroupInfo readgroupInfo;

	public SampleInfo() {
	}

	/**
	 * Leaves bamFileName and readgroupInfo null.
	 */
	public SampleInfo(String sampleID, String sampleName) {
		this.sampleID = sampleID;
		this.sampleName = sampleName;
	}

	public String getSampleID() {
		return sampleID;
	}

	public void setSampleID(String sampleID) {
		this.sampleID = sampleID;
	}

	public String getSampleName() {
		return sampleName;
	}

	public void setSampleName(String sampleName) {
		this.sampleName = sampleName;
	}

	public String getbamFileName() {
		return bamFileName;
	}

	public ReadGroupInfo getReadgroupInfo() {
		return readgroupInfo;
	}
}

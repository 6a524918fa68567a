package com.telvizo.genepanel.utility;

import com.google.gson.annotations.Expose;
import com.telvizo.genepanel.entities.AnalysisMethod;
import com.telvizo.genepanel.job.SampleInfo;
import com.telvizo.utils.ExtendedHashMap;
import com.telvizo.utils.ExtendedTreeMap;

/**
 * A sample (or a group of samples) of a job, with its sample information, the design it was sequenced with and its
 * sample properties. Saved in SureCallJobArgs.json through {@link AbstractSureCallDataFileAdapter}, which keeps the
 * concrete kind.
 */
public abstract class AbstractSureCallDataFile implements ISureCallDataFile {

	@Expose
	protected SampleInfo sampleInfo;

	/**
	 * Starts empty, so a newly built sample can be filled without a null check.
	 */
	@Expose
	protected ExtendedHashMap<String, Object> designInfo = new ExtendedHashMap<String, Object>();

	/**
	 * Starts empty, so a newly built sample can be filled without a null check.
	 */
	@Expose
	protected ExtendedTreeMap<String, Object> sampleProperties = new ExtendedTreeMap<String, Object>();

	@Expose
	protected AnalysisMethod analysisMethod;

	@Expose
	protected String jobTypeName;

	public SampleInfo getSampleInfo() {
		return sampleInfo;
	}

	public void setSampleInfo(SampleInfo sampleInfo) {
		this.sampleInfo = sampleInfo;
	}

	public ExtendedHashMap<String, Object> getDesignInfo() {
		return designInfo;
	}

	public void setDesignInfo(ExtendedHashMap<String, Object> designInfo) {
		this.designInfo = designInfo;
	}

	public ExtendedTreeMap<String, Object> getSampleProperties() {
		return sampleProperties;
	}

	@Override
	public AnalysisMethod getAnalysisMethod() {
		return analysisMethod;
	}

	public void setAnalysisMethod(AnalysisMethod analysisMethod) {
		this.analysisMethod = analysisMethod;
	}

	public String getJobTypeName() {
		return jobTypeName;
	}

	/** A sample property, e.g. "inputBAMFilePath" once the sample is aligned. */
	public Object getProperty(String key) {
		return sampleProperties.get(key);
	}

	public void setProperty(String key, String value) {
		// Values set here are always Strings, though the map holds Objects.
		sampleProperties.put(key, value);
	}

	/** The sample at index in {@link #getDataList()}. */
	public AbstractSureCallDataFile getData(int index) {
		// For a single sample the list has one entry, so any index but 0 throws
		// IndexOutOfBoundsException.
		return this.<AbstractSureCallDataFile>getDataList().get(index);
	}

	/** Points the sample at the file that replaces its reads (the BAM an aligner or a step wrote). */
	public abstract void updateFilePath(String filePath);
}

package com.telvizo.mutation.application;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import com.google.gson.annotations.Expose;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.variants.Algorithms.params.IParams;

/**
 * The run state of a pipeline job that the steps share: whether alignment succeeded, whether the
 * job can go on, whether BAM files are merged, the VCF made for each sample (by sample id) in
 * this run, and the preprocessor parameters made for each data file (kept for the run only, not
 * saved in SureCallJobArgs.json).
 */
public class SureCallJobState {

	@Expose
	private boolean alignerSuccess = true;
	@Expose
	private boolean canProceed = true;
	@Expose
	private boolean mergeBAMFile;

	@Expose
	private LinkedHashMap<String, String> outputVCFPaths = new LinkedHashMap<>();

	private transient HashMap<AbstractSureCallDataFile, IParams> preParams = new HashMap<>();

	public boolean isAlignerSuccess() {
		return alignerSuccess;
	}

	public void setAlignerSuccess(boolean alignerSuccess) {
		this.alignerSuccess = alignerSuccess;
	}

	public boolean canProceed() {
		return canProceed;
	}

	public void setCanProceed(boolean canProceed) {
		this.canProceed = canProceed;
	}

	public boolean isMergeBAMFile() {
		return mergeBAMFile;
	}

	public void setMergeBAMFile(boolean mergeBAMFile) {
		this.mergeBAMFile = mergeBAMFile;
	}

	public HashMap<AbstractSureCallDataFile, IParams> getPreParams() {
		// Rebuilt empty whenever it is null (for example after setPreParams(null)), so the
		// per-file methods below never see a null map.
		if (preParams == null)
			preParams = new HashMap<>();
		return preParams;
	}

	public void setPreParams(HashMap<AbstractSureCallDataFile, IParams> preParams) {
		this.preParams = preParams;
	}

	public boolean hasPreParamsForFile(AbstractSureCallDataFile file) {
		// A file mapped to null counts the same as a file with no entry.
		return getPreParams().get(file) != null;
	}

	public void setPreParamsForFile(AbstractSureCallDataFile file, IParams params) {
		getPreParams().put(file, params);
	}

	public void setOutputVCF(String sampleId, String vcfPath) {
		// A second path for the same sample replaces the first but keeps the place the sample
		// first got in the order.
		outputVCFPaths.put(sampleId, vcfPath);
	}

	/**
	 * The VCF paths set with setOutputVCF, in the order the samples were first set.
	 */
	public List<String> getOutPutVCFPathList() {
		// A copy: changing the returned list does not change the stored paths.
		return new ArrayList<>(outputVCFPaths.values());
	}
}

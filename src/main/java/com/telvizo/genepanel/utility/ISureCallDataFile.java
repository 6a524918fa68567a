package com.telvizo.genepanel.utility;

import com.telvizo.genepanel.entities.AnalysisMethod;

import java.util.ArrayList;

/**
 * The input of a job as the steps see it: one or more samples, each an {@link AbstractSureCallDataFile}, analysed with
 * one analysis method.
 */
public interface ISureCallDataFile {

	/**
	 * The samples of this input: the file itself for a single sample, its members (tumor first, then normal; child,
	 * mother, father) for a pair or trio.
	 */
	<T extends AbstractSureCallDataFile> ArrayList<T> getDataList();

	/**
	 * Per input, not per sample: all samples of a pair or trio are analysed with this one method.
	 */
	AnalysisMethod getAnalysisMethod();
}

package com.telvizo.variants.Algorithms.params;

import java.util.ArrayList;

//An interface for input parameters for later steps of  the pipeline.
//Inputs are what files will be used to overlay/annotate with effects.

public interface IStepInputParam {

	/**
	 * This sets the input BAM paths as a list, so one step can take several BAM files.
	 */
	public abstract void setInputBAMFilePath(ArrayList<String> inputBamFilePath);

	public abstract ArrayList<String> getOutputBAMFilePath();

	public abstract String getProcessedFile();

	public abstract ArrayList<String> getInputBAMFilePath();

}

package com.telvizo.variants.Algorithms.params;

import java.util.List;
import java.util.Properties;

/**
 * The parameter object every algorithm is configured with: its algorithm name, its input and
 * output files, and the command lines it runs.
 */
public interface IParams {

	/**
	 * This is the name the algorithm is known by.
	 */
	public abstract String getAlgoName();

	/**
	 * Each array is one command line to run.
	 */
	public abstract List<String[]> GetCommands();

	public abstract String getInputFiles();

	public abstract void setInputFiles(String inputFiles);

	public abstract String getOutputFiles();

	public abstract void setOutputFiles(String outputFiles);

	/**
	 * This is called to finish setup before use.
	 */
	public abstract void init();

	/**
	 * Settings the algorithm reads and the flags it leaves for later steps.
	 */
	public abstract Properties getProperties();

}

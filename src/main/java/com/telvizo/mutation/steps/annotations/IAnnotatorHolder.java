package com.telvizo.mutation.steps.annotations;

/**
 * Holds the database-backed annotators of a job.
 */
public interface IAnnotatorHolder {

	/**
	 * True when the annotation database can be reached.
	 */
	boolean isReadyToConnect();

	IAnnotator getClinVarAnnotator();
}

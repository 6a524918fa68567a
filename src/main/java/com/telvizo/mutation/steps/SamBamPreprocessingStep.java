package com.telvizo.mutation.steps;

import org.apache.log4j.Logger;

/**
 * Logger of the SAM/BAM preprocessing (read depth and target coverage), shared by the classes
 * that do that work, such as AnalyzableTargetDetailsWriter.
 */
public class SamBamPreprocessingStep {

	/**
	 * Package-private, so only classes in this package log through it.
	 */
	static final Logger objLogger = Logger.getLogger(SamBamPreprocessingStep.class);
}

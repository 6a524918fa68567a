package com.telvizo.variants.common;

import com.telvizo.mutation.application.SureCallJobArguements;

/**
 * The job's arguments as handed to the annotators of one report run.
 */
public class VariantPrecis {

	private final SureCallJobArguements jobArguments;

	/**
	 * The arguments object is kept as passed, not copied.
	 */
	public VariantPrecis(SureCallJobArguements jobArguments) {
		this.jobArguments = jobArguments;
	}

	public SureCallJobArguements getJobArguments() {
		return jobArguments;
	}
}

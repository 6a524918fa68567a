package com.telvizo.genepanel.constants;

/**
 * Keys of job, analysis and configuration properties.
 */
public interface Keys {

	/**
	 * Each key is its own name as text, so key and constant name stay equal.
	 */
	String CN_PREPROCESSING_PARAMS_FLAG = "CN_PREPROCESSING_PARAMS_FLAG";
	String MAX_ATTEMPT_FOR_FUTURE_GET = "MAX_ATTEMPT_FOR_FUTURE_GET";
}

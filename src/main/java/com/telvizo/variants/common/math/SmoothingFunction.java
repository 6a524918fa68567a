package com.telvizo.variants.common.math;

/**
 * Defines smoothing fuction to use while Smoothing Logratios.
 */
public enum SmoothingFunction
{

	/**
	 * Each constant selects a weight kernel in Smoothing; triangle is also the fallback.
	 */
	RECTANGULAR, TRIANGLE, GAUSSIAN, Biexponential, Lorentzian

}

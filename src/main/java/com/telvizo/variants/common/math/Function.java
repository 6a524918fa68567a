package com.telvizo.variants.common.math;

/**
 * A fitted model distribution: its value (density) at x and its cumulative value at x.
 */
public interface Function {

	public float getValue(float x);

	/**
	 * The cumulative value belonging to getValue, taken at the same x.
	 */
	public float getCummValue(float x);
}

package com.telvizo.variants.common.math;

import org.apache.commons.math3.special.Erf;

/**
 * Error function helpers. errorFunctionInverse(0.5) is about 0.4769, so an interquartile range
 * divided by 2 * sqrt(2) * 0.4769 (= 1.349) estimates a normal standard deviation.
 */
public class ErrorFunction {

	/**
	 * Inverse of erf on (-1, 1); +-infinity at +-1 and NaN outside.
	 */
	public static double errorFunctionInverse(double y) {
		// Example: erf is odd, so errorFunctionInverse(-0.5) is about -0.4769, and
		// errorFunctionInverse(0) is 0.
		return Erf.erfInv(y);
	}
}

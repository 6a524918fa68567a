/*
 * Clamps a value from above: anything at or over the limit becomes the limit, so with 2, 3.7
 * yields 2.
 */
package com.telvizo.variants.Algorithms.CNV;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class VectorMin implements UnivariateFunction {

	private double threshold;
	
	public VectorMin(double limit)
	{
		threshold = limit;
	}
	
	@Override
	public double value(double arg0) throws IllegalArgumentException {
		return arg0 >= threshold ? threshold : arg0;
	}

}

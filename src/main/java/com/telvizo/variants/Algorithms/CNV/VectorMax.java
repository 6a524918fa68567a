/*
 * Clamps a value from below: anything at or under the threshold becomes the threshold, so with
 * 0.5, 0.2 yields 0.5.
 */
package com.telvizo.variants.Algorithms.CNV;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class VectorMax implements UnivariateFunction {

	private double threshold;
	
	public VectorMax(double lowerBound)
	{
		threshold = lowerBound;
	}
	
	@Override
	public double value(double arg0) throws IllegalArgumentException {
		return arg0 <= threshold ? threshold : arg0;
	}

}

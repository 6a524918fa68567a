package com.telvizo.variants.common.math;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class GaussFitTest {

	/**
	 * The density of N(3, 1) at x = -1, -0.8, ..., 7, fitted from a peak hint at x = 2: one
	 * component with mean 3, sigma 1 and coefficient 1 (the area under the density).
	 */
	@Test
	public void densityOfAKnownNormalIsFittedBack() throws Exception {
		// 41 points from -1 to 7 in steps of 0.2 (-1 + 0.2 * 40 = 7), covering the mean plus and
		// minus 4 sigma.
		float[] x = new float[41];
		float[] y = new float[41];
		for (int i = 0; i < x.length; i++) {
			x[i] = -1 + 0.2f * i;
			y[i] = (float) (Math.exp(-0.5 * (x[i] - 3) * (x[i] - 3)) / Math.sqrt(2 * Math.PI));
		}
		List<Float> peaks = new ArrayList<Float>();
		// x[15] = -1 + 0.2 * 15 = 2, a hint one sigma below the true mean.
		peaks.add(x[15]);

		GaussParams[] fit = new GaussFit(1000).fit(x, y, 1, peaks, true);

		assertEquals(1, fit.length);
		assertEquals(3.0, fit[0].getMean(), 1e-3);
		assertEquals(1.0, fit[0].getSigma(), 1e-3);
		assertEquals(1.0, fit[0].getCoeff(), 1e-3);
	}
}

package com.telvizo.variants.Algorithms.suresnp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RobustRegressionTest {

	/**
	 * Called as ClusterCNAssigner calls it (bisquare, tuning 4.685): the points on y = 1 + 2x
	 * are fitted exactly and the one outlier (x = 9, y = 100 instead of 19) gets no weight.
	 */
	@Test
	public void bisquareFitIgnoresOutlier() throws Exception {
		// Nine points lie on y = 1 + 2x; the tenth, at x = 9, is 100.
		float[] x = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		float[] y = { 1, 3, 5, 7, 9, 11, 13, 15, 17, 100 };
		RobustRegression r = new RobustRegression();
		float[] fitted = r.doRegression(x, y, 0.1f, 3, 4.685f, 1);
		assertArrayEquals(new float[] { 1, 3, 5, 7, 9, 11, 13, 15, 17, 19 }, fitted, 1e-3f);
		// Intercept 1, slope 2.
		assertArrayEquals(new float[] { 1, 2 }, r.getParameters(), 1e-4f);
		// mean squared residual: (100 - 19)^2 / 10
		assertEquals(656.1f, r.getErrorEstimates()[2], 0.05f);
	}

	@Test(expected = Exception.class)
	public void errorEstimatesBeforeRegressionAreRefused() throws Exception {
		// No estimates exist before doRegression has run.
		new RobustRegression().getErrorEstimates();
	}
}

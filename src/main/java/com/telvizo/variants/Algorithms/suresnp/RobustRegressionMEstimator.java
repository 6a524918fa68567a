package com.telvizo.variants.Algorithms.suresnp;

import java.util.Arrays;

/**
 * Straight-line M-estimator regression y = beta[0] + beta[1] * x, fitted by iteratively
 * reweighted least squares with Tukey's bisquare or Huber's weights.
 * <ul>
 * <li>estimatorScale: the tuning constant of the weight function (4.685 for bisquare, 1.345 for
 * Huber give 95% efficiency on normal errors).</li>
 * <li>weightFunction: {@link Regression#MESTIMATOR_HUBER} for Huber, anything else bisquare.</li>
 * <li>interceptMode: 0 fits a line through the origin, any other value fits an intercept.</li>
 * <li>dataScaling: 0 compares the raw residuals with the tuning constant, any other value first
 * divides them by the robust residual scale MAD / 0.6745.</li>
 * </ul>
 */
public class RobustRegressionMEstimator {

	/**
	 * The iteration stops after this many reweightings even if the fit has not settled.
	 */
	private static final int MAX_ITERATIONS = 50;
	private static final double TOLERANCE = 1e-7;

	/**
	 * Fits the line and returns the fitted y values.
	 */
	public float[] DoRegressionMestimator(float[] xData, float[] yData, float estimatorScale, int weightFunction,
			float interceptMode, int dataScaling) {
		float[] beta = DoRegressionReturnParameters(xData, yData, estimatorScale, weightFunction, interceptMode, dataScaling);
		return GetNewYdata(xData, beta[0], beta[1]);
	}

	/**
	 * Fits the line and returns {intercept, slope}.
	 */
	public float[] DoRegressionReturnParameters(float[] xData, float[] yData, float estimatorScale, int weightFunction,
			float interceptMode, int dataScaling) {
		int n = xData.length;
		// interceptMode is a float, so only exactly 0 means "through the origin".
		boolean intercept = interceptMode != 0;
		double[] w = new double[n];
		Arrays.fill(w, 1.0);
		// The iteration starts from ordinary least squares, with every weight 1.
		double[] beta = weightedFit(xData, yData, w, intercept);
		if (beta == null)
			return new float[] { Float.NaN, Float.NaN };

		double[] res = new double[n];
		for (int it = 0; it < MAX_ITERATIONS; it++) {
			for (int i = 0; i < n; i++)
				res[i] = yData[i] - (beta[0] + beta[1] * xData[i]);
			double s = 1.0;
			if (dataScaling != 0) {
				// MAD / 0.6745 estimates the standard deviation of normal errors.
				s = mad(res) / 0.6745;
				if (s <= 0)
					break; // at least half the points lie on the line: it is the fit
			}
			for (int i = 0; i < n; i++) {
				// u is the residual in units of the tuning constant times the residual scale.
				double u = res[i] / (s * estimatorScale);
				if (weightFunction == Regression.MESTIMATOR_HUBER)
					w[i] = Math.abs(u) <= 1 ? 1.0 : 1.0 / Math.abs(u);
				else
					w[i] = Math.abs(u) < 1 ? (1 - u * u) * (1 - u * u) : 0.0;
			}
			double[] next = weightedFit(xData, yData, w, intercept);
			// When the weights cannot fix a line, for example all zero, the last fit is kept.
			if (next == null)
				break;
			double change = Math.abs(next[0] - beta[0]) + Math.abs(next[1] - beta[1]);
			beta = next;
			// The tolerance is relative to the size of the parameters, so large intercepts do not
			// stall convergence.
			if (change < TOLERANCE * (1 + Math.abs(beta[0]) + Math.abs(beta[1])))
				break;
		}
		return new float[] { (float) beta[0], (float) beta[1] };
	}

	/**
	 * y values of the line at the given x.
	 */
	public float[] GetNewYdata(float[] xData, float intercept, float slope) {
		float[] y = new float[xData.length];
		for (int i = 0; i < xData.length; i++)
			y[i] = intercept + slope * xData[i];
		return y;
	}

	/**
	 * Goodness of the fit of the given line: {sum of squared residuals, coefficient of
	 * determination R^2, mean squared residual}.
	 */
	public float[] AnalyzeRegressionFit(float[] xData, float[] yData, float intercept, float slope) {
		int n = yData.length;
		double mean = 0;
		for (float y : yData)
			mean += y;
		// Empty data gives NaN for all three results.
		mean /= n;
		double sse = 0, sst = 0;
		for (int i = 0; i < n; i++) {
			double r = yData[i] - (intercept + slope * xData[i]);
			sse += r * r;
			sst += (yData[i] - mean) * (yData[i] - mean);
		}
		// With constant y there is no variance to explain, so R^2 is NaN.
		double r2 = sst > 0 ? 1 - sse / sst : Double.NaN;
		return new float[] { (float) sse, (float) r2, (float) (sse / n) };
	}

	/** Weighted least squares line; null when the weighted x values cannot fix a slope. */
	private static double[] weightedFit(float[] x, float[] y, double[] w, boolean intercept) {
		double sw = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;
		for (int i = 0; i < x.length; i++) {
			sw += w[i];
			sx += w[i] * x[i];
			sy += w[i] * y[i];
			sxx += w[i] * x[i] * x[i];
			sxy += w[i] * x[i] * y[i];
		}
		if (!intercept) {
			if (sxx == 0)
				return null;
			return new double[] { 0.0, sxy / sxx };
		}
		double det = sw * sxx - sx * sx;
		// The singularity test is relative to sw * sxx, so it does not depend on the scale of x.
		if (sw == 0 || Math.abs(det) < 1e-12 * Math.max(1.0, sw * sxx))
			return null;
		double slope = (sw * sxy - sx * sy) / det;
		return new double[] { (sy - slope * sx) / sw, slope };
	}

	private static double mad(double[] r) {
		double[] a = r.clone();
		double med = median(a);
		for (int i = 0; i < a.length; i++)
			a[i] = Math.abs(r[i] - med);
		return median(a);
	}

	private static double median(double[] a) {
		double[] s = a.clone();
		Arrays.sort(s);
		int n = s.length;
		return n % 2 == 1 ? s[n / 2] : (s[n / 2 - 1] + s[n / 2]) / 2.0;
	}
}

package com.telvizo.variants.Algorithms.CNV;

import java.util.Arrays;

/**
 * Total-variation denoising of a one-dimensional profile (log ratios along the genome): for a
 * smoothing parameter lambda it finds x minimising
 * 1/2 * sum (y[i] - x[i])^2 + lambda * sum |x[i+1] - x[i]|,
 * which flattens noise into piecewise constant segments and keeps the steps.
 * <p>
 * The problem is solved through its dual, min 1/2 |y - D'z|^2 with |z[i]| <= lambda (D the
 * difference operator), by projected gradient steps of size 1/4, stopping when the solution
 * no longer moves or after the given number of iterations. Then x = y - D'z.
 */
public class DenoiseTV {

	/**
	 * Iteration stops once no value of the solution moves by this much or more.
	 */
	private static final double CONVERGENCE = 1e-12;

	private final double[] input;
	private final double maxLambda;
	private final int maxIterations;
	private double[] signal;
	/** dual variables of the last solution, reused as the start of the next one */
	private double[] dual;

	/**
	 * @param signal        the noisy profile
	 * @param maxLambda     largest smoothing parameter the SIC search tries
	 * @param maxIterations iteration limit of one denoising
	 */
	public DenoiseTV(double[] signal, double maxLambda, int maxIterations) {
		this.input = signal;
		this.maxLambda = maxLambda;
		this.maxIterations = maxIterations;
	}

	/**
	 * Prepares the profile: values that are not finite (the log of a zero depth) are replaced by
	 * the median of the finite ones. Returns false when there is nothing to denoise.
	 */
	public boolean PreProcess() {
		// Empty arrays are still set, so the later methods see a non-null profile.
		if (input == null || input.length == 0) {
			signal = new double[0];
			dual = new double[0];
			return false;
		}
		// This holds the finite values, sorted, to take their median.
		double[] finite = Arrays.stream(input).filter(v -> !Double.isNaN(v) && !Double.isInfinite(v)).sorted().toArray();
		double median = 0.0;
		// With an even count the median is the mean of the middle two. With no finite values every
		// entry becomes 0.0.
		if (finite.length > 0)
			median = finite.length % 2 == 1 ? finite[finite.length / 2]
					: (finite[finite.length / 2 - 1] + finite[finite.length / 2]) / 2.0;
		signal = new double[input.length];
		for (int i = 0; i < input.length; i++)
			signal[i] = Double.isNaN(input[i]) || Double.isInfinite(input[i]) ? median : input[i];
		dual = new double[input.length - 1];
		return true;
	}

	/**
	 * The denoised profile for this smoothing parameter.
	 */
	public double[] generateDenoised(double lambda) {
		// This prepares the profile lazily if the caller skipped PreProcess.
		if (signal == null)
			PreProcess();
		int n = signal.length;
		// With fewer than two values there is no difference to penalise, so a copy of the profile
		// comes back.
		if (n < 2)
			return signal.clone();
		// This works on the shared dual array so the next call starts from this solution. Clipping
		// first brings it inside the new, possibly smaller, bound.
		double[] z = dual;
		for (int i = 0; i < z.length; i++)
			z[i] = clip(z[i], lambda);
		double[] x = primal(z);
		// With maxIterations 0 the result is the primal of the clipped start.
		for (int it = 0; it < maxIterations; it++) {
			// gradient of the dual objective is -D x; step 1/4 is safe since |D D'| <= 4
			for (int i = 0; i < z.length; i++)
				z[i] = clip(z[i] + 0.25 * (x[i + 1] - x[i]), lambda);
			double[] next = primal(z);
			double moved = 0;
			for (int i = 0; i < n; i++)
				moved = Math.max(moved, Math.abs(next[i] - x[i]));
			x = next;
			if (moved < CONVERGENCE)
				break;
		}
		return x;
	}

	/**
	 * Schwarz information criterion search: denoises with lambda = maxLambda, 0.9 * maxLambda,
	 * ... down to 0.1 and returns the lambda minimising
	 * n * ln(RSS / n) + segments * ln(n).
	 */
	public double SICcriterion() {
		if (signal == null)
			PreProcess();
		int n = signal.length;
		// There is nothing to choose from, so the largest lambda is returned.
		if (n < 2)
			return maxLambda;
		double best = maxLambda;
		double bestSic = Double.POSITIVE_INFINITY;
		double scale = 0;
		for (double v : signal)
			scale = Math.max(scale, Math.abs(v));
		// The segment test is relative to the largest magnitude, with a floor of 1e-6.
		double tolerance = 1e-6 * Math.max(1.0, scale);
		// The lambdas fall geometrically. maxLambda 1 tries 1, 0.9, 0.81, ... down to 0.9^21 ≈
		// 0.109, which is 22 values. A maxLambda below 0.1 tries none.
		for (double lambda = maxLambda; lambda >= 0.1; lambda *= 0.9) {
			double[] x = generateDenoised(lambda);
			double rss = 0;
			int segments = 1;
			for (int i = 0; i < n; i++) {
				rss += (signal[i] - x[i]) * (signal[i] - x[i]);
				if (i > 0 && Math.abs(x[i] - x[i - 1]) > tolerance)
					segments++;
			}
			// The floor keeps the log finite when the fit is exact.
			double sic = n * Math.log(Math.max(rss, Double.MIN_NORMAL) / n) + segments * Math.log(n);
			// Strict less-than means ties keep the earlier, larger lambda.
			if (sic < bestSic) {
				bestSic = sic;
				best = lambda;
			}
		}
		return best;
	}

	/** x = y - D'z, where (D'z)[i] = z[i-1] - z[i] */
	private double[] primal(double[] z) {
		int n = signal.length;
		double[] x = new double[n];
		for (int i = 0; i < n; i++) {
			// The boundary differences are taken as zero. For n = 3 and z = [a, b], x = [y0 + a,
			// y1 - a + b, y2 - b].
			double left = i > 0 ? z[i - 1] : 0.0;
			double right = i < n - 1 ? z[i] : 0.0;
			x[i] = signal[i] - (left - right);
		}
		return x;
	}

	private static double clip(double v, double bound) {
		return Math.max(-bound, Math.min(bound, v));
	}
}

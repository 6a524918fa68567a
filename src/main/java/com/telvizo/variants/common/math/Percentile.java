package com.telvizo.variants.common.math;

import java.util.Arrays;

/**
 * Percentiles by the midpoint rule used across the project: sorted value i sits at percentile
 * (i + 0.5) * 100 / n, targets in between are interpolated linearly and targets beyond the ends
 * take the end values. For {10, 20, 30, 40}: p25 = 15, p75 = 35, p5 = 10.
 */
public class Percentile {

	/** The percentile p (0..100) of data in any order; data is not reordered. */
	public float calculatePercentile(float[] data, int p) {
		// Sorting a copy leaves the caller's array in its original order.
		float[] sorted = Arrays.copyOf(data, data.length);
		Arrays.sort(sorted);
		return calculatePercentileSorted(sorted, p);
	}

	/** The percentile p (0..100) of data already sorted ascending. */
	public float calculatePercentileSorted(float[] sorted, int p) {
		int n = sorted.length;
		// An empty array has no percentile and yields NaN.
		if (n == 0)
			return Float.NaN;
		// Target position among the sorted indices. For n = 4 and p = 25, 25 * 4 / 100 - 0.5 =
		// 0.5, halfway between sorted[0] and sorted[1].
		double pos = p * n / 100.0 - 0.5;
		if (pos <= 0)
			return sorted[0];
		if (pos >= n - 1)
			return sorted[n - 1];
		int lo = (int) Math.floor(pos);
		double frac = pos - lo;
		return (float) (sorted[lo] + frac * (sorted[lo + 1] - sorted[lo]));
	}
}

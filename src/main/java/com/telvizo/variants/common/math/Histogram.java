package com.telvizo.variants.common.math;

/**
 * Counts of values in bins of equal width starting at min: bin j holds the values in
 * [min + j * width, min + (j + 1) * width). The number of bins is ceil((max - min) / width), at
 * least one, and the last bin also takes a value equal to max. Values outside [min, max] are not
 * counted.
 */
public class Histogram {

	private final double[] counts;

	/**
	 * @param sorted true when data is in ascending order, so counting can stop at the first value
	 *               above max
	 */
	public Histogram(double binWidth, double min, double max, float[] data, boolean sorted) {
		// The 1e-9 stops floating error from adding a bin. Example: min 0, max 1, width 0.1 gives
		// 10 bins, not 11.
		int n = (int) Math.ceil((max - min) / binWidth - 1e-9);
		counts = new double[Math.max(1, n)];
		for (float v : data) {
			if (v > max) {
				// In sorted data every later value also lies above max, so counting can stop here.
				if (sorted)
					break;
				continue;
			}
			if (v < min)
				continue;
			// A value equal to max falls one past the last bin and is clamped into it.
			int bin = (int) Math.floor((v - min) / binWidth);
			counts[Math.min(bin, counts.length - 1)]++;
		}
	}

	public int numBins() {
		return counts.length;
	}

	public double getValueOfBin(int bin) {
		return counts[bin];
	}
}

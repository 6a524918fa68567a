package com.telvizo.variants.Algorithms.CNV;

import htsjdk.samtools.util.Interval;

/**
 * Coverage of a region of the coverage bed file, able to describe itself as a line of the
 * coverage file: chromosome, start, end, reads and mean depth, tab separated.
 */
public class CoverageInformation extends Coverage {

	private static final long serialVersionUID = 1L;

	public CoverageInformation(Interval interval, int padding) {
		super(interval, padding);
	}

	/** A copy of the depths and read count of another coverage. */
	public CoverageInformation(Coverage coverage) {
		// The copy has no padding, so only the interval's own bases are kept.
		super(coverage.getInterval(), 0);
		int[] from = coverage.getDepths();
		int[] to = getDepths();
		// The shift skips the source's leading padding. For 140 source entries and 100 target
		// entries the shift is 20, so index 0 takes from index 20.
		int shift = Math.max(0, (from.length - to.length) / 2);
		for (int i = 0; i < to.length && i + shift < from.length; i++)
			to[i] = from[i + shift];
		// The read count is carried over one increment at a time.
		for (int i = 0; i < coverage.getTotalReadCnt(); i++)
			incrementReadCnt();
	}

	public int getBasesBelowThreshold(int threshold) {
		return getCountofBasesBelowThreshold(threshold);
	}

	/** Percentage of the bases below the threshold, e.g. 25.0 for 30 of 120 bases. */
	public double getPercentofBasesBelowThreshold(int threshold) {
		int n = getDepths().length;
		// A zero-length depth array gives 0.0 rather than dividing by zero.
		return n == 0 ? 0.0 : 100.0 * getCountofBasesBelowThreshold(threshold) / n;
	}

	private double getMeanDepth() {
		int[] d = getDepths();
		long sum = 0;
		for (int x : d)
			sum += x;
		return d.length == 0 ? 0.0 : (double) sum / d.length;
	}

	@Override
	public String toString() {
		Interval i = getInterval();
		// Mean depth has two decimals. Depths 10, 11, 11 give "10.67".
		return i.getContig() + "\t" + i.getStart() + "\t" + i.getEnd() + "\t" + getTotalReadCnt() + "\t"
				+ String.format("%.2f", getMeanDepth());
	}
}

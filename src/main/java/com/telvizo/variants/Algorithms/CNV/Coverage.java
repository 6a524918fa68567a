package com.telvizo.variants.Algorithms.CNV;

import htsjdk.samtools.util.Interval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-base read depth over one interval (plus padding on each side) and the number of reads
 * that touched it. Offsets passed to {@link #addBase(int)} count from the interval start.
 */
public class Coverage implements Serializable {

	/**
	 * Index 0 of depths is interval start minus padding, so the array covers the interval plus
	 * padding bases on each side.
	 */
	private static final long serialVersionUID = 1L;
	private final Interval interval;
	private final int padding;
	private final int[] depths;
	private int readCount = 0;

	public Coverage(Interval interval, int padding) {
		this.interval = interval;
		this.padding = padding;
		// For an interval of length 100 with padding 20 this makes 140 entries.
		this.depths = new int[interval.length() + 2 * padding];
	}

	public Interval getInterval() {
		return interval;
	}

	/** One more read base at this offset from the interval start; offsets outside are ignored. */
	public void addBase(int offset) {
		// The valid offsets run from -padding up to length + padding - 1. With padding 20, offset
		// -20 goes to index 0.
		int index = offset + padding;
		if (index >= 0 && index < depths.length)
			depths[index]++;
	}

	public void incrementReadCnt() {
		readCount++;
	}

	public int getTotalReadCnt() {
		return readCount;
	}

	/** Reads counted on this interval (callers count only reads that passed their filters). */
	public int getNumQualityReads() {
		return readCount;
	}

	public int[] getDepths() {
		return depths;
	}

	/**
	 * Padding bases count too, so the result can exceed the interval length.
	 */
	public int getCountofBasesBelowThreshold(int threshold) {
		int count = 0;
		for (int d : depths)
			if (d < threshold)
				count++;
		return count;
	}

	/**
	 * An empty depth array gives false.
	 */
	public boolean isAnyBaseBelowThreshold(int threshold) {
		for (int d : depths)
			if (d < threshold)
				return true;
		return false;
	}

	/** Genomic positions whose depth is below the threshold, in ascending order. */
	public List<Integer> getBadLocations(int threshold) {
		List<Integer> bad = new ArrayList<Integer>();
		// Index i maps to position first + i. With start 1000 and padding 20, index 0 is position
		// 980.
		int first = interval.getStart() - padding;
		for (int i = 0; i < depths.length; i++)
			if (depths[i] < threshold)
				bad.add(first + i);
		return bad;
	}
}

/*
 * Sorts htsjdk intervals by chromosome in reference order, using start and then end only to break
 * ties, so chr2:500-600 comes before chr10:1-5.
 */
package com.telvizo.genepanel.utility;

import htsjdk.samtools.util.Interval;

import java.util.Comparator;

/**
 * Orders intervals by chromosome (as {@link ChromosomeComparator}), then start, then end.
 */
public class IntervalComparator implements Comparator<Interval> {

	private final ChromosomeComparator chromosomeComparator = new ChromosomeComparator();

	@Override
	public int compare(Interval o1, Interval o2) {
		int result = chromosomeComparator.compare(o1.getContig(), o2.getContig());
		if (result == 0) {
			result = Integer.compare(o1.getStart(), o2.getStart());
		}
		// Reached only when contig and start both tie, so chr1:10-20 sorts before chr1:10-30.
		if (result == 0) {
			result = Integer.compare(o1.getEnd(), o2.getEnd());
		}
		return result;
	}
}

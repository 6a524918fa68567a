package com.telvizo.mutation.entityhandlers;

import com.telvizo.genepanel.utility.BedUtil;
import com.telvizo.genepanel.utility.IntervalComparator;

import htsjdk.samtools.util.Interval;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.RecursiveTask;
import java.util.stream.Collectors;

/**
 * 
 * This is fork join task class to sort and merge intervals by chromosome
 * 
 *
 */
class IntervalsSorter extends RecursiveTask<Collection<Interval>> {
	private static final long serialVersionUID = 1L;

	private File				chrFile;

	private String				chr;
	private List<String>		mergeIntervalsTrackList;
	List<String>				sortIntervalsTrackList;

	private String				trackName;

	/**
	 * public IntervalsSorter Constructor
	 * 
	 * @param chr
	 *            chromosome the intervals belong to
	 * @param chrFile
	 *            bed file holding the intervals of the chromosome
	 * @param mergeIntervalsTrackList
	 *            tracks whose intervals are merged
	 * @param sortIntervalsTrackList
	 *            tracks whose intervals are sorted
	 * @param trackName
	 *            track of the intervals
	 */
	public IntervalsSorter(final String chr, final File chrFile, final List<String> mergeIntervalsTrackList, final List<String> sortIntervalsTrackList,
			final String trackName) {
		this.chr = chr;
		this.chrFile = chrFile;
		this.mergeIntervalsTrackList = mergeIntervalsTrackList;
		this.sortIntervalsTrackList = sortIntervalsTrackList;
		this.trackName = trackName;

	}

	@Override
	protected Collection<Interval> compute() {
		return sortAndMergeOverlappingIntervals();

	}

	/**
	 * sortAndMergeOverlappingIntervals function is used to sort merge the intervals of the chromosome file.it uses LinkedHashSet to merge overlapping
	 * intervals. if overlapping occurs between 2 intervals, then the merged interval name is same as name of the first interval
	 * 
	 * @return the sorted intervals, or the merged intervals if the track is to be merged
	 */

	private Collection<Interval> sortAndMergeOverlappingIntervals() {
		// LinkedHashSet keeps intervals in the order they are added, which is the sorted order,
		// and drops equal intervals.
		LinkedHashSet<Interval> mergedIntervals = new LinkedHashSet<Interval>();
		List<Interval> intevalList = BedUtil.getIntervalListByChr(this.chrFile.getAbsolutePath());
		
		if (intevalList != null && !intevalList.isEmpty()) {
			List<Interval> sortedIntervalList = intevalList;
			// Only listed tracks are sorted. Merging a track that is not also sorted walks the
			// intervals in file order.
			if (this.sortIntervalsTrackList.contains(this.trackName)) {
				sortedIntervalList = intevalList.parallelStream().sorted(new IntervalComparator()).collect(Collectors.toList());

			}

			if (this.mergeIntervalsTrackList.contains(this.trackName)) {
				mergeIntervals(mergedIntervals, sortedIntervalList);
			} else {
				// Unmerged tracks return the list. Merged tracks, and an empty or unreadable file,
				// return the set.
				return sortedIntervalList;
			}
		}
		/** return merged intervals */
		return mergedIntervals;
	}

	/**
	 * Needs a non-empty list ordered by start. Touching intervals merge, and the merged interval
	 * keeps the first name. For example, 100-200 and 200-250 become 100-250, while 100-200 and
	 * 201-250 stay apart.
	 */
	private void mergeIntervals(Set<Interval> mergedIntervals, List<Interval> sortedIntervalList) {
		Interval interval1 = sortedIntervalList.get(0);
		for (int i = 1; i < sortedIntervalList.size(); i++) {
			Interval interval2 = sortedIntervalList.get(i);
			// if interval 2 starts within interval 1
			if ((interval1.getStart() <= interval2.getStart()) && (interval1.getEnd() >= interval2.getStart())) {
				/** create the merged interval starting with the start of the first */

				interval1 = new Interval(this.chr, interval1.getStart(), Math.max(interval1.getEnd(), interval2.getEnd()), false, interval1.getName());

			} else if (interval1.getStart() > interval2.getStart() && interval1.getStart() <= interval2.getEnd()) {
				/** create the merged interval starting with the start of the second */

				interval1 = new Interval(this.chr, interval2.getStart(), Math.max(interval1.getEnd(), interval2.getEnd()), false, interval1.getName());

			} else {
				mergedIntervals.add(interval1);
				interval1 = interval2;
			}
		}
		mergedIntervals.add(interval1);

	}

}

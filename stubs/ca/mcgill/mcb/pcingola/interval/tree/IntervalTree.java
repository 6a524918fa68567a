// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval.tree;

import ca.mcgill.mcb.pcingola.interval.Interval;
import ca.mcgill.mcb.pcingola.interval.Marker;
import ca.mcgill.mcb.pcingola.interval.Markers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The markers of one chromosome, sorted by start once built; answers which markers hold a
 * position or overlap an interval (by coordinates only).
 */
public class IntervalTree {
	private final List<Marker> markers = new ArrayList<Marker>();
	private int[] maxEnd; // maxEnd[i]: largest end among markers[0..i]
	private boolean built;

	public void add(Marker marker) {
		markers.add(marker);
		built = false;
	}

	public synchronized void build() {
		markers.sort(Comparator.comparingInt(Marker::getStart));
		maxEnd = new int[markers.size()];
		int max = Integer.MIN_VALUE;
		for (int i = 0; i < markers.size(); i++) {
			max = Math.max(max, markers.get(i).getEnd());
			maxEnd[i] = max;
		}
		built = true;
	}

	/**
	 * Markers overlapping [start, end]
	 */
	private synchronized Markers query(int start, int end) {
		if (!built) build();
		Markers result = new Markers();
		// Last marker starting at or before 'end'
		int lo = 0, hi = markers.size() - 1, last = -1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			if (markers.get(mid).getStart() <= end) {
				last = mid;
				lo = mid + 1;
			} else hi = mid - 1;
		}
		List<Marker> found = new ArrayList<Marker>();
		for (int i = last; i >= 0 && maxEnd[i] >= start; i--)
			if (markers.get(i).getEnd() >= start) found.add(markers.get(i));
		for (int i = found.size() - 1; i >= 0; i--)
			result.add(found.get(i));
		return result;
	}

	/**
	 * Markers overlapping the interval
	 */
	public Markers query(Interval interval) {
		return query(interval.getStart(), interval.getEnd());
	}

	/**
	 * Markers holding the position
	 */
	public Markers stab(Integer point) {
		return query(point, point);
	}
}

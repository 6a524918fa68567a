package com.telvizo.surecall.bamprocessor;

import java.util.concurrent.BlockingQueue;

/**
 * Read depth statistics of target regions, handed from the producers to a consumer through a
 * queue; a PoisonRecord marks the end.
 */
public abstract class ReadDepthStatisticsList {

	/**
	 * The consumer stops at a PoisonRecord, whose location fields are null and 0.
	 */
	protected BlockingQueue<DataPoint> dataPoints;

	/**
	 * Depth statistics over the bases of one region.
	 */
	public static class Stats {
		private long sum;
		private int bases;
		private int basesBelowThreshold;
		/**
		 * With no bases, min and max keep these extremes, as a PoisonRecord's stats do.
		 */
		private int min = Integer.MAX_VALUE;
		private int max = Integer.MIN_VALUE;

		public double getAverage() {
			// A region with no bases averages 0.
			return bases == 0 ? 0 : (double) sum / bases;
		}

		public int getMin() {
			return min;
		}

		public int getMax() {
			return max;
		}

		public double getPerBasesBelowThresh() {
			// A region with no bases counts as 100 percent below threshold.
			return bases == 0 ? 100 : 100.0 * basesBelowThreshold / bases;
		}
	}

	/**
	 * One region: its location, its depth statistics and the ';'-separated "chr\tstart\tend"
	 * stretches below the threshold (null when there are none).
	 */
	public static class DataPoint {
		private final String chr;
		private final int start;
		private final int end;
		private final Stats stats;
		private final String badIntervalList;

		public DataPoint(String chr, int start, int end, Stats stats, String badIntervalList) {
			this.chr = chr;
			this.start = start;
			this.end = end;
			this.stats = stats;
			this.badIntervalList = badIntervalList;
		}

		public Stats getStats() {
			return stats;
		}

		public String getBadIntervalList() {
			return badIntervalList;
		}

		/**
		 * "chr:start-end".
		 */
		public String getLocation() {
			return chr + ":" + start + "-" + end;
		}

		public String getLocationTabSep() {
			return chr + "\t" + start + "\t" + end;
		}
	}

	/**
	 * The end-of-data marker.
	 */
	public static class PoisonRecord extends DataPoint {
		public PoisonRecord() {
			// Its location prints as "null:0-0", so tell it apart by its type.
			super(null, 0, 0, new Stats(), null);
		}
	}
}

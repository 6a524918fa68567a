/*
 * Holds an interval array set directly by the caller, with no parsing. getIntervals returns null
 * until setIntervals is called.
 */
package com.telvizo.mutation.eutils;

public class DummyIntervalProvider implements IntervalProvider {
	private IntervalForEutil[] intervals;
	@Override
	public IntervalForEutil[] getIntervals() {
		return intervals;
	}

	/**
	 * @param intervals the intervals to set
	 */
	public void setIntervals(IntervalForEutil[] intervals) {
		this.intervals = intervals;
	}

}

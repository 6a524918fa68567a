/*
 * Supplies an array of IntervalForEutil, however the implementation obtains it.
 */
package com.telvizo.mutation.eutils;

public interface IntervalProvider {
	public IntervalForEutil[] getIntervals();
}

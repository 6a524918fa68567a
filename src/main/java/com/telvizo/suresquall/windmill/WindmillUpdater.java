package com.telvizo.suresquall.windmill;

import com.telvizo.suresquall.snppet.SnppetParamsPredicates;
import com.telvizo.suresquall.windmill.entities.Wind;

/**
 * Decides the call on each pileup column of the stream.
 */
public class WindmillUpdater {

	static final int MIN_DEPTH = 10;
	static final double MIN_ALLELE_FRACTION = 0.05;
	static final double HOM_ALLELE_FRACTION = 0.85;

	private final SnppetParamsPredicates filters;

	public WindmillUpdater(SnppetParamsPredicates filters) {
		this.filters = filters;
	}

	/**
	 * Calls the column's top non-reference base when the column is deep enough and that base's
	 * share reaches the minimum fraction: homozygous from the homozygous fraction on, else
	 * heterozygous. True when a variant was called.
	 */
	public boolean update(Wind wind) {
		int depth = wind.getDepth();
		char alt = wind.getTopAlt();
		// Fewer than 10 counted bases, or no non-reference base at all, gives no call.
		if (depth < MIN_DEPTH || alt == '.') {
			return false;
		}
		// Example: 3 alternate bases at depth 40 give 0.075, called 0/1. 35 of 40 give 0.875,
		// called 1/1.
		double af = (double) wind.getCount(alt) / depth;
		if (af < MIN_ALLELE_FRACTION) {
			return false;
		}
		wind.setCall(alt, af >= HOM_ALLELE_FRACTION ? "1/1" : "0/1");
		return true;
	}
}

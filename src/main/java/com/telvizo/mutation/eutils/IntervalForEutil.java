package com.telvizo.mutation.eutils;

/**
 * One interval of the design to look SNPs up in: chromosome number (X, Y and M as 23, 24 and 25),
 * start and stop.
 */
public class IntervalForEutil {

	/**
	 * Stored as given; this class does not map X, Y or M to numbers.
	 */
	private int chr;
	private int start;
	private int stop;

	public int getChr() {
		return chr;
	}

	public void setChr(int chr) {
		this.chr = chr;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getStop() {
		return stop;
	}

	public void setStop(int stop) {
		this.stop = stop;
	}

	/**
	 * The interval as an Entrez SNP search term, for example "(1[CHR] AND 100:200[CHRPOS])".
	 */
	public String getQueryString() {
		return "(" + chr + "[CHR] AND " + start + ":" + stop + "[CHRPOS])";
	}

	@Override
	public String toString() {
		// For example "1:100-200".
		return chr + ":" + start + "-" + stop;
	}
}

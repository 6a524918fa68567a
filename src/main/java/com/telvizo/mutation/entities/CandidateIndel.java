/*
 * Holds one candidate indel on top of the counts and qualities of CandidateSNP: its start and end,
 * ref and alt text, a deletion flag, and flags for filtering and for overlap with known entries.
 * Indels sort by start, then end.
 */
package com.telvizo.mutation.entities;

public class CandidateIndel extends CandidateSNP implements Comparable<CandidateIndel> {
	private int start, end;
	
	/**
	 * -1 until setIndexOnLocus is called.
	 */
	private int indexOnLocus = -1;
	
	private boolean isFilteredIndel = false;

	private boolean overlapsKnown = false;

	private boolean isDel = false;
	private String ref = "", alt = "";

	public boolean isFilteredIndel() {
		return isFilteredIndel;
	}

	public void setFilteredIndel(boolean isFilteredIndel) {
		this.isFilteredIndel = isFilteredIndel;
	}

	public int getIndexOnLocus() {
		return indexOnLocus;
	}

	public void setIndexOnLocus(int indexOnLocus) {
		this.indexOnLocus = indexOnLocus;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}

	public boolean isDel() {
		return isDel;
	}

	public void setDel(boolean isDel) {
		this.isDel = isDel;
	}

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getAlt() {
		return alt;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}

	public boolean isOverlapsKnown() {
		return overlapsKnown;
	}

	/**
	 * Both flank values start at 10000 where CandidateSNP leaves them 0; knownState is set to 1,
	 * its default.
	 */
	public CandidateIndel(int altCount) {
		super(altCount);
		knownState = 1;
		setFiveprime(10000);
		setThreeprime(10000);
	}

	public static void main(String args[]) {

	}

	/**
	 * Orders by start, then end: (5, 9) sorts before (5, 12). Two different indels with the same
	 * span compare as 0, so a sorted set keeps only one.
	 */
	@Override
	public int compareTo(CandidateIndel indelEntry) {
		int compVal = 0;
		if (this == indelEntry) {
			compVal = 0;
		} else if (this.getStart() < indelEntry.getStart()) {
			compVal = -1;
		} else if (this.getStart() > indelEntry.getStart()) {
			compVal = 1;
		} else if (this.getEnd() < indelEntry.getEnd()) {
			compVal = -1;
		} else if (this.getEnd() > indelEntry.getEnd()) {
			compVal = 1;
		}

		return compVal;
	}

	public void setOverlapsKnown(boolean overlapsKnown) {
		this.overlapsKnown = overlapsKnown;
	}

}

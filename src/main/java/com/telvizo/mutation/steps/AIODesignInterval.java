/*
 * Value type for a design interval: a chromosome string, integer start and stop, the source BED
 * line and an optional track name. Equality compares only chromosome, start and stop, so bedLine
 * and trackName never affect equals or ordering. hashCode uses the interval length, which agrees
 * with equals because equal intervals have equal lengths.
 */
package com.telvizo.mutation.steps;

class AIODesignInterval implements Comparable<AIODesignInterval> {
	public String chr;
    public String bedLine;
    public String trackName;
	int start;
	int stop;
	public AIODesignInterval(String chr, int start, int stop, String bedLine) {
		super();
		this.chr = chr;
		this.start = start;
		this.stop = stop;
		this.bedLine = bedLine;
	}

	/**
	 * @return the chr
	 */
	public String getChr() {
		return chr;
	}

	/**
	 * @param chr
	 *            the chr to set
	 */
	public void setChr(String chr) {
		this.chr = chr;
	}

	/**
	 * @return the start
	 */
	public int getStart() {
		return start;
	}

	/**
	 * @param start
	 *            the start to set
	 */
	public void setStart(int start) {
		this.start = start;
	}

	/**
	 * @return the stop
	 */
	public int getStop() {
		return stop;
	}

	/**
	 * @param stop
	 *            the stop to set
	 */
	public void setStop(int stop) {
		this.stop = stop;
	}

	/**
	 * @return the bedLine
	 */
	public String getBedLine() {
		return bedLine;
	}
	

	/**
	 * @return the trackName
	 */
	public String getTrackName() {
		return trackName;
	}

	/**
	 * @param trackName the trackName to set
	 */
	public void setTrackName(String trackName) {
		this.trackName = trackName;
	}

	@Override
	public String toString() {
		// Writes only chromosome, start and stop, tab-separated and ending in a trailing tab.
		// bedLine and trackName are left out.
		return chr + "\t" + start + "\t" + stop + "\t";
	}

	@Override
	public int hashCode() {
		return Math.abs(getStop() - getStart());
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof AIODesignInterval)) {
			return false;
		}

		AIODesignInterval x = (AIODesignInterval) obj;

		return (x.chr.equals(this.chr) && x.start == this.start && x.stop == this.stop);
	}

	/**
	 * Orders by chromosome rank, then start, then stop. chrX, chrY and chrM, in any case, rank 23,
	 * 24 and 25. Other names lose their first "chr" and are parsed as integers, so chr2 sorts
	 * before chr10. A name that does not reduce to an integer throws NumberFormatException.
	 */
	@Override
	public int compareTo(AIODesignInterval x) {
		String thisChr = this.getChr();
		String xChr = x.getChr();

		int thisChrNum;
		if (thisChr.equalsIgnoreCase("chrx")) {
			thisChrNum = 23;
		} else if (thisChr.equalsIgnoreCase("chry")) {
			thisChrNum = 24;
		} else if (thisChr.equalsIgnoreCase("chrm")) {
			thisChrNum = 25;
		} else {
			thisChrNum = Integer.parseInt(thisChr.replaceFirst("chr", ""));
		}

		int xChrNum;
		if (xChr.equalsIgnoreCase("chrx")) {
			xChrNum = 23;
		} else if (xChr.equalsIgnoreCase("chry")) {
			xChrNum = 24;
		} else if (xChr.equalsIgnoreCase("chrm")) {
			xChrNum = 25;
		} else {
			xChrNum = Integer.parseInt(xChr.replaceFirst("chr", ""));
		}

		int diff = thisChrNum - xChrNum;
		if (diff == 0)
			diff = this.getStart() - x.getStart();
		if (diff == 0)
			diff = this.getStop() - x.getStop();

		return diff;
	}
}

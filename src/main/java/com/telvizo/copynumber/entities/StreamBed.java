package com.telvizo.copynumber.entities;

/**
 * A copy number segment: position, mean log ratio and the call made on it (amplification,
 * deletion or loss of heterozygosity).
 */
public class StreamBed {

	protected String chr;
	protected int start;
	protected int stop;
	protected int size;
	protected double logRatio;
	protected double scaledLogRatio;
	protected int clone;
	protected double CN;
	protected int numPoints;
	protected double score;
	protected boolean isFiltered;
	protected boolean del;
	protected boolean loh;

	public String getChr() {
		return chr;
	}

	public void setChr(String chr) {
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

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public double getLogRatio() {
		return logRatio;
	}

	/**
	 * Sets the log ratio and the deletion flag that follows from its sign.
	 */
	public void setLogRatio(double logRatio) {
		this.logRatio = logRatio;
		// This overwrites any deletion flag set earlier, so setDel must come after it to override
		// the sign.
		this.del = logRatio < 0;
	}

	public double getScaledLogRatio() {
		return scaledLogRatio;
	}

	public int getClone() {
		return clone;
	}

	public double getCN() {
		return CN;
	}

	public int getNumPoints() {
		return numPoints;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}

	public boolean isFiltered() {
		return isFiltered;
	}

	/**
	 * A gain: neither a deletion nor LOH, with a log ratio above zero.
	 */
	public boolean isAmp() {
		// A deletion or LOH flag outranks a positive ratio.
		return !del && !loh && logRatio > 0;
	}

	public boolean isDel() {
		return del;
	}

	public void setDel(boolean del) {
		this.del = del;
	}

	public boolean isLOH() {
		return loh;
	}

	public void setLOH(boolean loh) {
		this.loh = loh;
	}

	/**
	 * 1 for a gain, -1 for a deletion, 0 otherwise (LOH included).
	 */
	public int getType() {
		// LOH is checked first, so an LOH segment with a negative ratio gives 0, not -1.
		if (loh) {
			return 0;
		}
		return del ? -1 : isAmp() ? 1 : 0;
	}

	/**
	 * Extra key/value information of the segment; a plain segment keeps none.
	 */
	public void updateInfo(String key, String value) {
	}

	@Override
	public String toString() {
		// Same precedence as getType; a ratio of exactly 0 with no flags prints NA.
		String type = loh ? "LOH" : del ? "DEL" : isAmp() ? "AMP" : "NA";
		return chr + "\t" + start + "\t" + stop + "\t" + logRatio + "\t" + numPoints + "\t" + CN + "\t" + type;
	}
}

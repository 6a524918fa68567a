package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.interval.Marker;

/* Entry of a BED file */
public class BedFileEntry  extends Marker{
	private String chr;
	private int start;
	private int stop;
	private String line;
	/**
	 * Defaults to empty when the BED line has no fourth column.
	 */
	private String chrArmIndel="";
	/**
	 * @return the line
	 */
	public String getLine() {
		return line;
	}
	/**
	 * @param line the line to set
	 */
	public void setLine(String line) {
		this.line = line;
	}
	/**
	 * @return the chrArmIndel
	 */
	public String getChrArmIndel() {
		return chrArmIndel;
	}
	/**
	 * @param chrArmIndel the chrArmIndel to set
	 */
	public void setChrArmIndel(String chrArmIndel) {
		this.chrArmIndel = chrArmIndel;
	}
	int lineNum;

}

package com.telvizo.surecall.qcmetric;

/**
 * An exon of the exon BED file and how many of its bases were found below the depth threshold.
 */
public class ExonIterval {

	private final String chr;
	private final int start;
	private final int end;
	private final String extraInfo;
	private int countofBasesBelowThreshold;
	/**
	 * ExonIterval has no equals, so the reported set tracks objects. Exons re-read from the file
	 * count as never reported.
	 */
	private boolean addedIntable;
	/**
	 * Empty until set, so toString then prints an empty last column.
	 */
	private String percentage = "";

	public ExonIterval(String chr, int start, int end, String extraInfo) {
		this.chr = chr;
		this.start = start;
		this.end = end;
		this.extraInfo = extraInfo;
	}

	public String getChr() {
		return chr;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	/**
	 * The exon's name column(s) of the BED line.
	 */
	public String getExtraInfo() {
		return extraInfo;
	}

	public int getSizeOfExon() {
		return end - start;
	}

	public int getCountofBasesBelowThreshold() {
		return countofBasesBelowThreshold;
	}

	void addBasesBelowThreshold(int count) {
		// Capped at the exon's size: size 100, count 80, adding 40 gives 100.
		countofBasesBelowThreshold = Math.min(getSizeOfExon(), countofBasesBelowThreshold + count);
	}

	/**
	 * True once the exon has been reported below threshold before.
	 */
	public boolean isAddedIntable() {
		return addedIntable;
	}

	void setAddedIntable(boolean addedIntable) {
		this.addedIntable = addedIntable;
	}

	public void setPercentage(String percentage) {
		this.percentage = percentage;
	}

	/**
	 * A BED line: chromosome, start, end, name and the share of bases below threshold.
	 */
	@Override
	public String toString() {
		// The name may hold tabs from the BED line's remaining columns. The trailing newline lets
		// the lines be joined as they are.
		return chr + "\t" + start + "\t" + end + "\t" + extraInfo + "\t" + percentage + "\n";
	}
}

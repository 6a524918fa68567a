// Stand-in for the Broad IGV bigBed/bigWig reader (package org.broad.igv.bbfile), written from
// the project's callers: a small reader of the values of a bigWig file in a region.
package org.broad.igv.bbfile;

/**
 * One value of a bigWig file over the bases [startBase, endBase) (zero based) of a chromosome.
 */
public class WigItem {

	private final String chromosome;
	private final int startBase;
	private final int endBase;
	private final float wigValue;

	public WigItem(String chromosome, int startBase, int endBase, float wigValue) {
		this.chromosome = chromosome;
		this.startBase = startBase;
		this.endBase = endBase;
		this.wigValue = wigValue;
	}

	public int getStartBase() {
		return startBase;
	}

	public int getEndBase() {
		return endBase;
	}

	public float getWigValue() {
		return wigValue;
	}

	@Override
	public String toString() {
		return chromosome + ":" + startBase + "-" + endBase + "=" + wigValue;
	}
}

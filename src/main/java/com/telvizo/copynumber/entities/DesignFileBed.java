package com.telvizo.copynumber.entities;

/**
 * One line of a design feature file: chromosome, start, end and the probe's GC content, entropy,
 * DUST score and mappability.
 */
public class DesignFileBed {

	private final String chr;
	private final int chrIndex;
	private final int start;
	private final int end;
	private final double gc;
	private final double entropy;
	private final double dust;
	private final double mappability;

	public DesignFileBed(String chr, int chrIndex, int start, int end, double gc, double entropy, double dust,
			double mappability) {
		this.chr = chr;
		this.chrIndex = chrIndex;
		this.start = start;
		this.end = end;
		this.gc = gc;
		this.entropy = entropy;
		this.dust = dust;
		this.mappability = mappability;
	}

	public String getChr() {
		return chr;
	}

	public int getChrIndex() {
		return chrIndex;
	}

	public int getStart() {
		return start;
	}

	public int getEnd() {
		return end;
	}

	public double getGc() {
		return gc;
	}

	public double getEntropy() {
		return entropy;
	}

	public double getDust() {
		return dust;
	}

	public double getMappability() {
		return mappability;
	}

	/**
	 * True when both beds lie on the same chromosome and share at least one base.
	 */
	public boolean intersects(DesignFileBed other) {
		// Ends are inclusive, so a bed ending at 100 and one starting at 100 intersect; both the
		// index and the name must match.
		return chrIndex == other.chrIndex && chr.equals(other.chr) && start <= other.end && other.start <= end;
	}

	/**
	 * The union of two intersecting beds. The scores of the merged bed are the length-weighted
	 * means of the two.
	 */
	public DesignFileBed mergeBed(DesignFileBed other) {
		// Each weight is at least 1, so a zero-length bed still counts and the sum is never zero.
		double w1 = Math.max(1, end - start);
		double w2 = Math.max(1, other.end - other.start);
		double sum = w1 + w2;
		// Chromosome fields come from this bed. Beds of 100 and 300 bases with GC 0.4 and 0.6
		// merge to GC 0.55.
		return new DesignFileBed(chr, chrIndex, Math.min(start, other.start), Math.max(end, other.end),
				(gc * w1 + other.gc * w2) / sum, (entropy * w1 + other.entropy * w2) / sum,
				(dust * w1 + other.dust * w2) / sum, (mappability * w1 + other.mappability * w2) / sum);
	}

	@Override
	public String toString() {
		// The chromosome index is not written.
		return chr + "\t" + start + "\t" + end + "\t" + gc + "\t" + entropy + "\t" + dust + "\t" + mappability;
	}
}

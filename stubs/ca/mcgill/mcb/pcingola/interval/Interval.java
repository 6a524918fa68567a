// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval;

import java.io.Serializable;

/**
 * A genomic interval: zero-based start and end (both inclusive) on the chromosome found among its
 * parents.
 */
public class Interval implements Serializable, Comparable<Interval> {
	private static final long serialVersionUID = 1L;
	protected Marker parent;
	protected int start, end;
	protected int strand;
	protected String id = "";

	public Interval() {
	}

	public Interval(Marker parent, int start, int end, int strand, String id) {
		this.parent = parent;
		this.start = start;
		this.end = end;
		this.strand = strand;
		this.id = id;
	}

	/**
	 * Chromosome this interval is on (the first Chromosome among itself and its parents), or null
	 */
	public Chromosome getChromosome() {
		for (Interval i = this; i != null; i = i.parent)
			if (i instanceof Chromosome) return (Chromosome) i;
		return null;
	}

	/**
	 * Chromosome name, "" when there is no chromosome
	 */
	public String getChromosomeName() {
		Chromosome chr = getChromosome();
		return chr != null ? chr.getId() : "";
	}

	/**
	 * Same chromosome (by name) and at least one base in common
	 */
	public boolean intersects(Interval interval) {
		if (interval == null) return false;
		if (!getChromosomeName().equals(interval.getChromosomeName())) return false;
		return interval.start <= end && start <= interval.end;
	}

	/**
	 * Does the position lie in this interval?
	 */
	public boolean intersects(int point) {
		return start <= point && point <= end;
	}

	public int size() {
		return end - start + 1;
	}

	/**
	 * Order by chromosome name, start, end
	 */
	@Override
	public int compareTo(Interval i) {
		int c = getChromosomeName().compareTo(i.getChromosomeName());
		if (c != 0) return c;
		if (start != i.start) return Integer.compare(start, i.start);
		return Integer.compare(end, i.end);
	}

	public Marker getParent() {
		return parent;
	}

	public void setParent(Marker parent) {
		this.parent = parent;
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

	public int getStrand() {
		return strand;
	}

	public void setStrand(int strand) {
		this.strand = strand;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return getChromosomeName() + ":" + start + "-" + end;
	}
}

package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * A closed genomic interval (chromosome, start and stop, 1-based, both ends included) that the
 * pileup and calling tasks pass between them. It also carries what the tasks found on it: the
 * candidate variants of the region and the VCF entries made for it.
 * Natural order is by chromosome number, then start, then stop.
 */
public class GenomicCoordinates implements Comparable<GenomicCoordinates> {

	private final String chr;
	/**
	 * Only this number orders chromosomes; the name in chr is never compared.
	 */
	private final int chrNumber;
	private final int start;
	private final int stop;

	/**
	 * setEntries may put null here; getEntSize reads that as 0.
	 */
	private List<VcfEntry> entries = new ArrayList<VcfEntry>();
	private List<CandidateVariant> candidates = new ArrayList<CandidateVariant>();
	private boolean hasVariants = false;

	public GenomicCoordinates(String chr, int chrNumber, int start, int stop) {
		this.chr = chr;
		this.chrNumber = chrNumber;
		this.start = start;
		this.stop = stop;
	}

	public String getChr() {
		return chr;
	}

	public int getStart() {
		return start;
	}

	public int getStop() {
		return stop;
	}

	/**
	 * Number of positions in the interval, both ends counted: 100-109 gives 10.
	 */
	public int size() {
		// start equal to stop gives 1.
		return stop - start + 1;
	}

	public List<VcfEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<VcfEntry> entries) {
		this.entries = entries;
	}

	public int getEntSize() {
		return entries == null ? 0 : entries.size();
	}

	public List<CandidateVariant> getCandidates() {
		return candidates;
	}

	public void setCandidates(List<CandidateVariant> candidates) {
		this.candidates = candidates;
	}

	public boolean HasVariants() {
		return hasVariants;
	}

	public void setHasVariants(boolean hasVariants) {
		this.hasVariants = hasVariants;
	}

	@Override
	public int compareTo(GenomicCoordinates other) {
		// Integer.compare avoids the overflow a plain subtraction of large values could give.
		if (chrNumber != other.chrNumber)
			return Integer.compare(chrNumber, other.chrNumber);
		if (start != other.start)
			return Integer.compare(start, other.start);
		return Integer.compare(stop, other.stop);
	}

	@Override
	public String toString() {
		return chr + ":" + start + "-" + stop;
	}
}

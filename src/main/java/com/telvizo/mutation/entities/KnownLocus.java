/*
 * A Locus that also gathers the VCF entries found at it, plus a map from string keys to integer
 * counts that callers replace as a whole through its setter.
 */
package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KnownLocus extends Locus {

	private List<VcfEntry> entries = new ArrayList<VcfEntry>();

	private HashMap<String, Integer> filteredVCFEntries = new HashMap<String, Integer>();

	public void setFilteredVCFEntries(HashMap<String, Integer> filteredVCFEntries) {
		this.filteredVCFEntries = filteredVCFEntries;
	}
	public HashMap<String, Integer> getFilteredVCFEntries() {
		return filteredVCFEntries;
	}
	public List<VcfEntry> getEntries() {
		return entries;
	}

	/**
	 * A null argument is ignored, so the current list stays in place.
	 */
	public void setEntries(List<VcfEntry> entries) {
		if (entries != null) {
			this.entries = entries;
		}
	}

	public KnownLocus(String chr, int index, int start, int stop) {
		super(chr, index, start, stop);
		this.entries = new ArrayList<VcfEntry>();
	}

	public KnownLocus(String chr, int index, int start, int stop, List<VcfEntry> entries) {
		super(chr, index, start, stop);
		this.entries = entries;
	}

	public KnownLocus(String chr, int start, int end) {
		super(chr, start, end);
	}

	public static void main(String[] args) {
	}

	/**
	 * Duplicates are judged by VcfEntry equality through contains; a null list, which the
	 * five-argument constructor can store, is replaced by a fresh one first.
	 */
	public void addEntry(VcfEntry entry) {
		if (this.entries == null) {
			entries = new ArrayList<VcfEntry>();
		}
		if (entries != null) {
			if (!this.entries.contains(entry)) {
				this.entries.add(entry);
			}
		}
	}

}

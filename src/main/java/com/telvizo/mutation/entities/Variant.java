package com.telvizo.mutation.entities;

/**
 * The reference and alternate alleles of one BCF/VCF entry. The ALT text is split on commas, so
 * "G,T" gives two alternates; "." gives none.
 */
public class Variant {

	private final BCFEntry entry;
	private final String ref;
	private final String[] alts;

	public Variant(BCFEntry entry, String alts) {
		this.entry = entry;
		// ref is read from the entry once, at construction.
		this.ref = entry.getRef();
		// null, "" and "." all give an empty array, so toString then shows nothing after '>'.
		this.alts = (alts == null || alts.isEmpty() || alts.equals(".")) ? new String[0] : alts.split(",");
	}

	public BCFEntry getEntry() {
		return entry;
	}

	public String getRef() {
		return ref;
	}

	public String[] getAlts() {
		return alts;
	}

	/**
	 * For example "chr1:100 A>G,T".
	 */
	@Override
	public String toString() {
		return entry.getChrom() + ":" + entry.getStart() + " " + ref + ">" + String.join(",", alts);
	}
}

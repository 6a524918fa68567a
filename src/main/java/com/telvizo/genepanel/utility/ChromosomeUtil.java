package com.telvizo.genepanel.utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The chromosomes the pipeline works on, in the order of the reference genome's sequences: chr1 ... chr22, chrX, chrY,
 * chrM (numbered 0 to 24; X, Y and M are the 23rd, 24th and 25th chromosome).
 */
public class ChromosomeUtil {

	/**
	 * A chromosome's index in this list is its sequence number, so reordering the list changes the
	 * order ChromosomeComparator sorts by.
	 */
	private static final List<String> CHR_NAMES;
	static {
		List<String> names = new ArrayList<String>();
		for (int i = 1; i <= 22; i++) {
			names.add("chr" + i);
		}
		names.add("chrX");
		names.add("chrY");
		names.add("chrM");
		CHR_NAMES = Collections.unmodifiableList(names);
	}

	private ChromosomeUtil() {
	}

	public static List<String> getChrNames() {
		return CHR_NAMES;
	}

	/**
	 * The index of the chromosome among the reference's sequences (chr1 is 0, chrX 22, chrM 24), or -1 for a name that
	 * is not one of them. Case is ignored and the "chr" prefix may be left out ("1", "X").
	 */
	public static int getSequenceNumberForChromosome(String chromosome) {
		if (chromosome == null) {
			return -1;
		}
		String name = chromosome.trim();
		// Only "M" reaches chrM; "MT" becomes "chrMT" and answers -1. Surrounding blanks are
		// dropped first.
		if (!name.toLowerCase().startsWith("chr")) {
			name = "chr" + name;
		}
		for (int i = 0; i < CHR_NAMES.size(); i++) {
			if (CHR_NAMES.get(i).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}
}

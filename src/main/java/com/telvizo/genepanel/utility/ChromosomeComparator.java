package com.telvizo.genepanel.utility;

import java.util.Comparator;

/**
 * Orders chromosome names as the reference does (chr1, chr2, ... chr22, chrX, chrY, chrM); names that are not among
 * them come last, in text order.
 */
public class ChromosomeComparator implements Comparator<String> {

	@Override
	public int compare(String chr1, String chr2) {
		// Names the reference does not list get -1, so "1" and "chr1" both give 0 and compare
		// equal.
		int n1 = ChromosomeUtil.getSequenceNumberForChromosome(chr1);
		int n2 = ChromosomeUtil.getSequenceNumberForChromosome(chr2);
		if (n1 >= 0 && n2 >= 0) {
			return Integer.compare(n1, n2);
		}
		if (n1 >= 0) {
			return -1;
		}
		if (n2 >= 0) {
			return 1;
		}
		return chr1.compareTo(chr2);
	}
}

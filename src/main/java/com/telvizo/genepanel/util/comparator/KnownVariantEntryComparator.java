package com.telvizo.genepanel.util.comparator;

import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.utility.ChromosomeComparator;

import java.util.Comparator;

/**
 * Orders known-variant entries by chromosome (in ChromosomeComparator's order), then start, then
 * stop, as rows of a sorted VCF.
 */
public class KnownVariantEntryComparator implements Comparator<KnownVariantEntry> {

	private final ChromosomeComparator chromosomeComparator = new ChromosomeComparator();

	@Override
	public int compare(KnownVariantEntry first, KnownVariantEntry second) {
		// The chromosome order decides first; start and stop only break ties.
		int result = chromosomeComparator.compare(first.getChr(), second.getChr());
		if (result == 0) {
			// Integer.compare cannot overflow the way subtracting positions could.
			result = Integer.compare(first.getStart(), second.getStart());
		}
		if (result == 0) {
			result = Integer.compare(first.getStop(), second.getStop());
		}
		return result;
	}
}

package com.telvizo.copynumber.functional;

import com.telvizo.copynumber.entities.DesignFileBed;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Probe filters on design feature entries. The thresholds are static: the latest value set applies
 * to every predicate handed out.
 */
public final class DesignFilterPredicates {

	/**
	 * Until set, the maxima of -1 reject every bed with a non-negative score, while the minima of
	 * -1 pass them.
	 */
	private static float minGC = -1;
	private static float maxGC = -1;
	private static float minEntropyscore = -1;
	private static float maxDUSTscore = -1;
	private static float minMappability = -1;

	private DesignFilterPredicates() {
	}

	public static void setMinGC(float value) {
		minGC = value;
	}

	public static void setMaxGC(float value) {
		maxGC = value;
	}

	public static void setMinEntropyscore(float value) {
		minEntropyscore = value;
	}

	public static void setMaxDUSTscore(float value) {
		maxDUSTscore = value;
	}

	public static void setMinMappability(float value) {
		minMappability = value;
	}

	public static Predicate<DesignFileBed> isPassminGC() {
		// The float threshold widens to double: with minGC 0.1f (0.100000001490116) a bed with GC
		// 0.1 fails.
		return bed -> bed.getGc() >= minGC;
	}

	public static Predicate<DesignFileBed> isPassmaxGC() {
		return bed -> bed.getGc() <= maxGC;
	}

	public static Predicate<DesignFileBed> isPassEntropy() {
		return bed -> bed.getEntropy() >= minEntropyscore;
	}

	public static Predicate<DesignFileBed> isPassDUSTscore() {
		return bed -> bed.getDust() <= maxDUSTscore;
	}

	public static Predicate<DesignFileBed> isPassMappability() {
		return bed -> bed.getMappability() >= minMappability;
	}

	/**
	 * Keeps the entries that pass every predicate in the list; an empty list keeps all.
	 */
	public static Stream<DesignFileBed> StreamFilterBedEntries(Stream<DesignFileBed> entries,
			List<Predicate<DesignFileBed>> predicates) {
		// Predicates combine in list order; once one fails, the later ones are not evaluated.
		Predicate<DesignFileBed> all = predicates.stream().reduce(bed -> true, Predicate::and);
		return entries.filter(all);
	}
}

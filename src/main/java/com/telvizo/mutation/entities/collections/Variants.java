package com.telvizo.mutation.entities.collections;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Genotype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One variant site: its location, alleles (the reference first, then the alternates), the
 * genotypes of the samples, quality, filters and INFO attributes. Records are built once and not
 * changed afterwards; VariantsFactory makes changed copies.
 */
public class Variants {

	public enum Type {
		NO_VARIATION, SNP, MNP, INDEL, SYMBOLIC, MIXED
	}

	/** log10 of the error probability not set */
	public static final double NO_LOG10_PERROR = 1.0;

	private final String source;
	private final String chr;
	private final String id;
	private final String referenceBaseForIndel;
	private final long start;
	private final long stop;
	private final List<Allele> alleles;
	private final Genotypes genotypes;
	private final double log10PError;
	private final Set<String> filters;
	private final Map<String, Object> attributes;
	private final boolean fullyDecoded;
	/**
	 * Filled on the first getType call and kept, since the alleles never change after
	 * construction.
	 */
	private Type type = null;

	/**
	 * Full constructor.
	 *
	 * @param chr the chromosome id
	 * @param id the id of the site (typically dbSNP id), "." or null for none
	 * @param referenceBaseForIndel for indels, the reference base before the event, or null
	 * @param start the start
	 * @param stop the stop
	 * @param alleles the alleles, with the reference allele first
	 * @param genotypes the genotypes, or null for none
	 * @param log10PError log10 of the probability that the site is not a variant (QUAL / -10)
	 * @param filters the filters the site failed; empty if it passed all, null if none were applied
	 * @param attributes INFO attributes
	 * @param fullyDecoded true if the record has been fully decoded
	 * @param validationToPerform checks to run now
	 */
	public Variants(final String chr, final String id, final String referenceBaseForIndel, final long start,
			final long stop, final Collection<Allele> alleles, final Genotypes genotypes, final double log10PError,
			final Set<String> filters, final Map<String, Object> attributes, boolean fullyDecoded,
			EnumSet<Validation> validationToPerform) {
		// No source name; the record is checked as the caller asks.
		this(null, chr, id, referenceBaseForIndel, start, stop, alleles, genotypes, log10PError, filters, attributes,
				fullyDecoded, validationToPerform);
	}

	/**
	 * Constructor with the name of the record's source (the caller or file it came from), as
	 * VariantsFactory builds records.
	 */
	public Variants(final String source, final String chr, final String id, final long start, final long stop,
			final Collection<Allele> alleles, final Genotypes genotypes, final double log10PError,
			final Set<String> filters, final Map<String, Object> attributes) {
		// Records made this way are marked fully decoded, carry no indel reference base and run
		// every check.
		this(source, chr, id, null, start, stop, alleles, genotypes, log10PError, filters, attributes, true,
				EnumSet.allOf(Validation.class));
	}

	/**
	 * Copy constructor.
	 */
	public Variants(final Variants other) {
		// Only the argument checks run again; the allele and genotype checks are skipped.
		this(other.source, other.chr, other.id, other.referenceBaseForIndel, other.start, other.stop, other.alleles,
				other.genotypes, other.log10PError, other.filters, other.attributes, other.fullyDecoded,
				EnumSet.noneOf(Validation.class));
	}

	private Variants(final String source, final String chr, final String id, final String referenceBaseForIndel,
			final long start, final long stop, final Collection<Allele> alleles, final Genotypes genotypes,
			final double log10PError, final Set<String> filters, final Map<String, Object> attributes,
			boolean fullyDecoded, EnumSet<Validation> validationToPerform) {
		// The arguments are checked before any field is set, so a refused record is never half
		// built.
		if (chr == null)
			throw new IllegalArgumentException("Chromosome cannot be null");
		if (alleles == null || alleles.isEmpty())
			throw new IllegalArgumentException("Alleles cannot be null or empty: a record needs its reference allele");
		if (stop < start)
			throw new IllegalArgumentException("Stop " + stop + " is before start " + start + " at " + chr);
		// Above zero would mean a probability over 1.
		if (log10PError > 0 && log10PError != NO_LOG10_PERROR)
			throw new IllegalArgumentException("log10PError cannot be > 0: " + log10PError);
		this.source = source;
		this.chr = chr;
		// A null or empty id is stored as ".", so hasID needs only to compare with ".".
		this.id = id == null || id.isEmpty() ? "." : id;
		this.referenceBaseForIndel = referenceBaseForIndel;
		this.start = start;
		this.stop = stop;
		// Copied first, so later changes to the caller's collection do not reach the record.
		this.alleles = Collections.unmodifiableList(new ArrayList<Allele>(alleles));
		this.genotypes = genotypes == null ? Genotypes.NO_GENOTYPES : genotypes;
		this.log10PError = log10PError;
		// Null stays null to keep "no filters applied" apart from "passed all" (an empty set).
		this.filters = filters == null ? null : Collections.unmodifiableSet(new HashSet<String>(filters));
		// The copy keeps the key order of the given map.
		this.attributes = attributes == null ? Collections.<String, Object>emptyMap()
				: Collections.unmodifiableMap(new LinkedHashMap<String, Object>(attributes));
		this.fullyDecoded = fullyDecoded;
		// A null set runs no checks.
		if (validationToPerform != null) {
			if (validationToPerform.contains(Validation.ALLELES))
				validateAlleles();
			if (validationToPerform.contains(Validation.GENOTYPES))
				validateGenotypes();
		}
	}

	/**
	 * Compares every pair, the reference included, so two equal alleles anywhere throw.
	 */
	private void validateAlleles() {
		for (int i = 0; i < alleles.size(); i++) {
			for (int j = i + 1; j < alleles.size(); j++) {
				if (alleles.get(i).equals(alleles.get(j), true))
					throw new IllegalArgumentException("Duplicate allele added to Variants at " + chr + ":" + start);
			}
		}
	}

	private void validateGenotypes() {
		for (Genotype g : genotypes) {
			for (Allele a : g.getAlleles()) {
				// No-call alleles are skipped, so a genotype with missing calls passes.
				if (a.isCalled() && !hasAllele(a))
					throw new IllegalStateException("Allele in genotype not in the record's alleles at " + chr + ":" + start);
			}
		}
	}

	private boolean hasAllele(Allele a) {
		for (Allele b : alleles)
			if (b.equals(a, true))
				return true;
		return false;
	}

	/**
	 * Number of bases of an allele.
	 */
	private static int basesOf(Allele a) {
		// Uses length() when the allele has no bases.
		return a.getBases() != null ? a.getBases().length : a.length();
	}

	public static boolean hasSymbolicAlleles(final List<Allele> alleles) {
		for (Allele a : alleles) {
			if (a.isSymbolic())
				return true;
		}
		return false;
	}

	public String getSource() {
		return source;
	}

	public String getChr() {
		return chr;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return stop;
	}

	/**
	 * Number of reference positions covered, both ends counted.
	 */
	public long getSize() {
		// Start 100 and stop 102 give 3; a single base, 100 to 100, gives 1.
		return stop - start + 1;
	}

	public boolean hasID() {
		return !".".equals(id);
	}

	public String getID() {
		return id;
	}

	public List<Allele> getAlleles() {
		return alleles;
	}

	public int getNAlleles() {
		return alleles.size();
	}

	public Allele getReference() {
		// The constructor refuses an empty allele list, so index 0 always exists.
		return alleles.get(0);
	}

	public List<Allele> getAlternateAlleles() {
		// Empty when only the reference is present.
		return alleles.subList(1, alleles.size());
	}

	public Allele getAlternateAllele(int i) {
		// i counts from 0 among the alternates: 0 gives the allele right after the reference.
		return alleles.get(i + 1);
	}

	public boolean isBiallelic() {
		return alleles.size() == 2;
	}

	/**
	 * True when both records hold the same alleles in any order.
	 */
	public boolean hasSameAllelesAs(final Variants other) {
		// Order is ignored: the sizes must match and every allele here must be in the other
		// record.
		if (other == null || alleles.size() != other.alleles.size())
			return false;
		for (Allele a : alleles) {
			if (!other.alleles.contains(a))
				return false;
		}
		return true;
	}

	/**
	 * The kind of change: SNP (one base for one base), MNP (several bases for as many), INDEL
	 * (different lengths), SYMBOLIC, MIXED (alternates of different kinds) or NO_VARIATION.
	 */
	public Type getType() {
		// Ref A with alts C and G gives SNP; ref AC with alt GT gives MNP; ref A with alts C and
		// AT gives MIXED; no alternates gives NO_VARIATION.
		if (type == null) {
			Type t = Type.NO_VARIATION;
			int refLength = basesOf(getReference());
			for (Allele alt : getAlternateAlleles()) {
				Type altType;
				// A symbolic alternate is typed before its length is looked at.
				if (alt.isSymbolic())
					altType = Type.SYMBOLIC;
				else if (basesOf(alt) == refLength)
					altType = refLength == 1 ? Type.SNP : Type.MNP;
				else
					altType = Type.INDEL;
				// The first alternate sets the type; any alternate of another kind turns it into
				// MIXED.
				if (t == Type.NO_VARIATION)
					t = altType;
				else if (t != altType)
					t = Type.MIXED;
			}
			type = t;
		}
		return type;
	}

	public boolean isVariant() {
		return getType() != Type.NO_VARIATION;
	}

	public boolean isSNP() {
		return getType() == Type.SNP;
	}

	public boolean isMNP() {
		return getType() == Type.MNP;
	}

	public boolean isIndel() {
		return getType() == Type.INDEL;
	}

	public boolean isSymbolic() {
		return getType() == Type.SYMBOLIC;
	}

	public boolean isMixed() {
		return getType() == Type.MIXED;
	}

	public double getLog10PError() {
		return log10PError;
	}

	public boolean hasLog10PError() {
		return log10PError != NO_LOG10_PERROR;
	}

	/**
	 * QUAL: -10 times log10PError, so -3.5 gives 35.
	 */
	public double getPhredScaledQual() {
		// Without a set error this returns -10, so check hasLog10PError first.
		return -10.0 * log10PError;
	}

	/**
	 * Null when no filters were applied, else the failed filters (empty: passed all).
	 */
	public Set<String> getFilters() {
		// Empty both when no filters were applied and when all passed; filtersWereApplied tells
		// the two apart.
		return filters == null ? Collections.<String>emptySet() : filters;
	}

	public boolean filtersWereApplied() {
		return filters != null;
	}

	public boolean isFiltered() {
		// A record with no filters applied counts as not filtered.
		return filters != null && !filters.isEmpty();
	}

	public boolean isNotFiltered() {
		return !isFiltered();
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public boolean hasAttribute(String key) {
		return attributes.containsKey(key);
	}

	public Object getAttribute(String key) {
		return attributes.get(key);
	}

	public String getAttributeAsString(String key, String defaultValue) {
		Object x = attributes.get(key);
		if (x == null)
			return defaultValue;
		if (x instanceof String)
			return (String) x;
		return String.valueOf(x);
	}

	public int getAttributeAsInt(String key, int defaultValue) {
		Object x = attributes.get(key);
		// "." marks a missing value and gives the default; other strings are trimmed and parsed,
		// and a non-number throws NumberFormatException.
		if (x == null || x.equals("."))
			return defaultValue;
		if (x instanceof Number)
			return ((Number) x).intValue();
		return Integer.valueOf(String.valueOf(x).trim());
	}

	public double getAttributeAsDouble(String key, double defaultValue) {
		Object x = attributes.get(key);
		if (x == null || x.equals("."))
			return defaultValue;
		if (x instanceof Number)
			return ((Number) x).doubleValue();
		return Double.valueOf(String.valueOf(x).trim());
	}

	public Genotypes getGenotypes() {
		return genotypes;
	}

	public boolean hasGenotypes() {
		return !genotypes.isEmpty();
	}

	/**
	 * Number of called chromosomes over all genotypes: each called allele of each genotype counts
	 * once, so a diploid 0/1 counts 2 and a no-call counts 0.
	 */
	public int getCalledChrCount() {
		// The sample set does not change the count; an empty one is passed.
		return getCalledChrCount(new HashSet<String>(0));
	}

	/**
	 * Genotypes here hold no sample names, so the count is over all genotypes whatever the set.
	 */
	public int getCalledChrCount(Set<String> sampleIds) {
		int n = 0;
		for (Genotype g : genotypes) {
			for (Allele a : g.getAlleles()) {
				if (a.isCalled())
					n++;
			}
		}
		return n;
	}

	/**
	 * Number of chromosomes carrying the allele over all genotypes.
	 */
	public int getCalledChrCount(Allele a) {
		return getCalledChrCount(a, new HashSet<String>(0));
	}

	public int getCalledChrCount(Allele a, Set<String> sampleIds) {
		int n = 0;
		for (Genotype g : genotypes) {
			// Adds up each genotype's count of the allele.
			n += g.count(a);
		}
		return n;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// QUAL shows "." when no error probability is set.
		sb.append("[Variants ").append(source == null ? "" : source).append(" @ ").append(chr).append(':')
				.append(start).append('-').append(stop).append(" Q").append(hasLog10PError() ? String.format("%.2f", getPhredScaledQual()) : ".")
				.append(" type=").append(getType()).append(" alleles=");
		for (int i = 0; i < alleles.size(); i++) {
			Allele a = alleles.get(i);
			if (i > 0)
				sb.append(',');
			// The reference is printed first and marked with '*'.
			sb.append(a.getBases() != null ? new String(a.getBases()) : a.toString());
			if (i == 0)
				sb.append('*');
		}
		sb.append(" attr=").append(attributes).append(" filters=").append(getFilters()).append(']');
		return sb.toString();
	}
}

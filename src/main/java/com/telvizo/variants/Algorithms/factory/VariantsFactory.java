package com.telvizo.variants.Algorithms.factory;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Genotype;
import com.telvizo.mutation.entities.collections.Genotypes;
import com.telvizo.mutation.entities.collections.Variants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds Variants records: set the fields, then make(). A builder made from a record starts with
 * all its fields, so a changed copy is made by setting only what differs. make() can be called
 * more than once; each call builds a new record from the current fields.
 */
public class VariantsFactory {
	/**
	 * the fields of the record being built
	 */
	private String source = null;
	private String chr = null;
	/**
	 * "." is the VCF empty ID.
	 */
	private String id = ".";
	/**
	 * Minus one marks the location as not set.
	 */
	private long start = -1;
	private long stop = -1;
	private List<Allele> alleles = null;
	private Genotypes genotypes = Genotypes.NO_GENOTYPES;
	private double log10PError = Variants.NO_LOG10_PERROR;
	/**
	 * null: no filters applied
	 */
	private Set<String> filters = null;
	private Map<String, Object> attributes = null;

	public VariantsFactory() {
	}

	/**
	 * Initialize with the source, location and alleles (the reference allele first)
	 */
	public VariantsFactory(String source, String chr, long start, long stop, Collection<Allele> alleles) {
		source(source);
		loc(chr, start, stop);
		alleles(alleles);
	}

	/**
	 * Initialize as a copy of the fields of an already built record
	 * @param parent
	 */
	public VariantsFactory(Variants parent) {
		this.source = parent.getSource();
		this.chr = parent.getChr();
		this.id = parent.getID();
		this.start = parent.getStart();
		this.stop = parent.getEnd();
		this.alleles = parent.getAlleles();
		this.genotypes = parent.getGenotypes();
		this.log10PError = parent.getLog10PError();
		// Null here keeps "no filters applied" distinct from "passed all", which is an empty set.
		this.filters = parent.filtersWereApplied() ? parent.getFilters() : null;
		this.attributes = parent.getAttributes();
	}

	public VariantsFactory source(String source) {
		this.source = source;
		return this;
	}

	public VariantsFactory id(String id) {
		this.id = id;
		return this;
	}

	public VariantsFactory loc(String chr, long start, long stop) {
		this.chr = chr;
		this.start = start;
		this.stop = stop;
		return this;
	}

	public VariantsFactory alleles(Collection<Allele> alleles) {
		// The caller's collection is copied, so later changes to it do not reach the builder.
		this.alleles = new ArrayList<Allele>(alleles);
		return this;
	}

	/**
	 * null means no genotypes
	 */
	public VariantsFactory genotypes(Genotypes genotypes) {
		// A null argument falls back to NO_GENOTYPES, so the field is never null.
		this.genotypes = genotypes == null ? Genotypes.NO_GENOTYPES : genotypes;
		return this;
	}

	public VariantsFactory genotypes(Collection<Genotype> genotypes) {
		return genotypes(genotypes == null ? null : Genotypes.copy(genotypes));
	}

	/**
	 * log10 of the probability that the site is not a variant: QUAL / -10
	 */
	public VariantsFactory log10PError(double log10PError) {
		this.log10PError = log10PError;
		return this;
	}

	/**
	 * the filters the site failed; empty if it passed all
	 */
	public VariantsFactory filters(Set<String> filters) {
		// Null means no filters were applied, and an empty set means the site passed.
		this.filters = filters;
		return this;
	}

	public VariantsFactory attributes(Map<String, Object> attributes) {
		this.attributes = attributes;
		return this;
	}

	/**
	 * Builds the record; the record checks its alleles and genotypes.
	 */
	public Variants make() {
		// The attributes and filters objects are passed as held, so every record made shares them.
		return new Variants(source, chr, id, start, stop, alleles, genotypes, log10PError, filters, attributes);
	}
}

package com.telvizo.mutation.entities.collections;

import com.telvizo.mutation.entities.Allele;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Likelihood of each read under each allele (or haplotype): read -> (allele -> log10 likelihood).
 * Reads and alleles keep the order in which they were first added.
 */
public class Alleles {

	/**
	 * Outer and inner maps are LinkedHashMaps so iteration follows first-added order for reads and
	 * for each read's alleles.
	 */
	private final Map<SAMRecord, Map<Allele, Double>> likelihoodReadMap = new LinkedHashMap<SAMRecord, Map<Allele, Double>>();
	private final List<Allele> alleles = new ArrayList<Allele>();

	/**
	 * Records the likelihood of the read under the allele; a second value for the same pair
	 * replaces the first.
	 */
	public void add(SAMRecord read, Allele allele, double likelihood) {
		Map<Allele, Double> perAllele = likelihoodReadMap.get(read);
		if (perAllele == null) {
			perAllele = new LinkedHashMap<Allele, Double>();
			likelihoodReadMap.put(read, perAllele);
		}
		perAllele.put(allele, likelihood);
		// Linear lookup per add; it keeps each allele listed once, at its first appearance.
		if (!alleles.contains(allele))
			alleles.add(allele);
	}

	public Map<SAMRecord, Map<Allele, Double>> getLikelihoodReadMap() {
		// The live map, not a copy: changes made through it bypass the allele list.
		return likelihoodReadMap;
	}

	/**
	 * The alleles that have likelihoods, in first-added order.
	 */
	public List<Allele> getAlleles() {
		return alleles;
	}

	public int size() {
		// Counts reads, not alleles or read-allele pairs.
		return likelihoodReadMap.size();
	}

	public boolean isEmpty() {
		return likelihoodReadMap.isEmpty();
	}
}

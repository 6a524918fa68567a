package com.telvizo.variants.Algorithms.snppet.models;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pedigree reachable from a root member (through parents and children) as a Bayesian
 * network: founders take every genotype with equal prior, a child's genotype follows from its
 * parents by Mendelian transmission, and each member's reads contribute the pileup probability
 * of its genotype. {@link #computeLikelihood()} sums the product over all genotype assignments.
 */
public class PedigreeTree {

	/** The ten diploid genotypes over A, G, C, T. */
	public static final List<String> ORDERED_GENOTYPES = genotypes(2);
	/** The twenty triploid genotypes over A, G, C, T. */
	public static final List<String> TRI_ORDERED_GENOTYPES = genotypes(3);

	private final List<IPedigreeMember> members;

	public PedigreeTree(IPedigreeMember root) {
		this.members = orderMembers(root);
	}

	/**
	 * P(reads of all members) under the pedigree; members whose probabilities are not computed
	 * yet contribute nothing.
	 */
	public Double computeLikelihood() {
		int n = members.size();
		List<List<String>> states = new ArrayList<List<String>>(n);
		for (IPedigreeMember m : members) {
			Map<String, Double> probs = m.getTransitionalProbabilities() == null ? null
					: m.getTransitionalProbabilities().getPileupProbMap();
			states.add(probs == null ? Collections.<String>emptyList() : new ArrayList<String>(probs.keySet()));
		}
		return sum(0, new String[n], states);
	}

	private double sum(int index, String[] assigned, List<List<String>> states) {
		if (index == members.size())
			return 1.0;
		IPedigreeMember m = members.get(index);
		List<String> genotypes = states.get(index);
		if (genotypes.isEmpty()) {
			assigned[index] = null;
			return sum(index + 1, assigned, states);
		}
		int mother = members.indexOf(m.getMother());
		int father = members.indexOf(m.getFather());
		double total = 0.0;
		for (String g : genotypes) {
			Double pileup = m.getPileupProb(g);
			if (pileup == null || pileup == 0.0)
				continue;
			double p;
			if (mother >= 0 && father >= 0 && assigned[mother] != null && assigned[father] != null)
				p = transmission(assigned[mother], assigned[father], g);
			else
				p = 1.0 / genotypes.size();
			if (p == 0.0)
				continue;
			assigned[index] = g;
			total += p * pileup * sum(index + 1, assigned, states);
		}
		assigned[index] = null;
		return total;
	}

	/**
	 * P(child genotype | parents). Diploid: one allele from each parent, each parental allele
	 * with probability 1/2. Other ploidies: every child allele drawn from the parents' alleles
	 * pooled.
	 */
	static double transmission(String mother, String father, String child) {
		if (child.length() == 2 && mother.length() == 2 && father.length() == 2) {
			double p = 0.0;
			for (int i = 0; i < 2; i++)
				for (int j = 0; j < 2; j++)
					if (sameGenotype("" + mother.charAt(i) + father.charAt(j), child))
						p += 0.25;
			return p;
		}
		String pool = mother + father;
		int[] counts = new int[128];
		for (char c : child.toCharArray())
			counts[c & 127]++;
		double p = factorial(child.length());
		for (int c = 0; c < counts.length; c++) {
			if (counts[c] == 0)
				continue;
			double freq = 0;
			for (char a : pool.toCharArray())
				if ((a & 127) == c)
					freq++;
			freq /= pool.length();
			p *= Math.pow(freq, counts[c]) / factorial(counts[c]);
		}
		return p;
	}

	private static boolean sameGenotype(String a, String b) {
		char[] x = a.toUpperCase().toCharArray();
		char[] y = b.toUpperCase().toCharArray();
		Arrays.sort(x);
		Arrays.sort(y);
		return Arrays.equals(x, y);
	}

	private static double factorial(int n) {
		double f = 1;
		for (int i = 2; i <= n; i++)
			f *= i;
		return f;
	}

	/** All members reachable from the root, parents before their children. */
	private static List<IPedigreeMember> orderMembers(IPedigreeMember root) {
		Set<IPedigreeMember> seen = new LinkedHashSet<IPedigreeMember>();
		Deque<IPedigreeMember> todo = new ArrayDeque<IPedigreeMember>();
		if (root != null)
			todo.add(root);
		while (!todo.isEmpty()) {
			IPedigreeMember m = todo.poll();
			if (!seen.add(m))
				continue;
			if (m.getMother() != null)
				todo.add(m.getMother());
			if (m.getFather() != null)
				todo.add(m.getFather());
			if (m.getChildren() != null)
				todo.addAll(m.getChildren());
		}
		List<IPedigreeMember> ordered = new ArrayList<IPedigreeMember>();
		Set<IPedigreeMember> placed = new LinkedHashSet<IPedigreeMember>();
		while (ordered.size() < seen.size()) {
			boolean progress = false;
			for (IPedigreeMember m : seen) {
				if (placed.contains(m))
					continue;
				boolean parentsPlaced = (m.getMother() == null || placed.contains(m.getMother()) || !seen.contains(m.getMother()))
						&& (m.getFather() == null || placed.contains(m.getFather()) || !seen.contains(m.getFather()));
				if (parentsPlaced) {
					ordered.add(m);
					placed.add(m);
					progress = true;
				}
			}
			if (!progress) // a cycle: take the rest as they come
				for (IPedigreeMember m : seen)
					if (placed.add(m))
						ordered.add(m);
		}
		return ordered;
	}

	private static List<String> genotypes(int ploidy) {
		List<String> out = new ArrayList<String>();
		addGenotypes(out, "", 0, ploidy);
		return Collections.unmodifiableList(out);
	}

	private static void addGenotypes(List<String> out, String prefix, int from, int left) {
		if (left == 0) {
			out.add(prefix);
			return;
		}
		for (int i = from; i < TransitionalProbabilities.NUCLEOTIDES.size(); i++)
			addGenotypes(out, prefix + TransitionalProbabilities.NUCLEOTIDES.get(i), i, left - 1);
	}
}

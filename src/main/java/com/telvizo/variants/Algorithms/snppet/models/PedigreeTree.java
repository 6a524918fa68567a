package com.telvizo.variants.Algorithms.snppet.models;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The pedigree reachable from a root member (through parents and children). Each member's
 * genotype is weighted by its pileup probability (normalised over the ordered genotypes), and
 * {@link #computeLikelihood()} sums these weights over the genotype assignments in which every
 * child's alleles can come from its parents: the probability that the members' genotypes follow
 * Mendelian inheritance. An inherited call comes near 1, a de novo one near 0.
 */
public class PedigreeTree {

	/**
	 * The sixteen ordered diploid genotypes over A, G, C, T: a heterozygote appears in both orders
	 * ("AG" and "GA"), each with half its likelihood.
	 */
	public static final List<String> ORDERED_GENOTYPES = genotypes(2);
	/** The sixty-four ordered triploid genotypes over A, G, C, T. */
	public static final List<String> TRI_ORDERED_GENOTYPES = genotypes(3);

	/**
	 * Parents come before their children here, so by the time sum reaches a member its parents
	 * already have genotypes. The cycle fallback in orderMembers is the one exception.
	 */
	private final List<IPedigreeMember> members;

	public PedigreeTree(IPedigreeMember root) {
		this.members = orderMembers(root);
	}

	/**
	 * The probability that the members' genotypes are Mendelian-consistent; members whose
	 * probabilities are not computed yet contribute nothing.
	 */
	public Double computeLikelihood() {
		int n = members.size();
		List<List<String>> states = new ArrayList<List<String>>(n);
		for (IPedigreeMember m : members) {
			Map<String, Double> probs = m.getTransitionalProbabilities() == null ? null
					: m.getTransitionalProbabilities().getPileupProbMap();
			// A member without a pileup map gets an empty genotype list. sum then skips it with a
			// factor of 1, and it never constrains its children.
			states.add(probs == null ? Collections.<String>emptyList() : new ArrayList<String>(probs.keySet()));
		}
		return sum(0, new String[n], states);
	}

	/**
	 * Depth-first over every genotype assignment. The cost is the product of the members' genotype
	 * counts, for example 16^3 = 4096 for a diploid trio.
	 */
	private double sum(int index, String[] assigned, List<List<String>> states) {
		if (index == members.size())
			return 1.0;
		IPedigreeMember m = members.get(index);
		List<String> genotypes = states.get(index);
		if (genotypes.isEmpty()) {
			// A null entry means "no genotype", so this member's children are checked against no
			// parent pair.
			assigned[index] = null;
			return sum(index + 1, assigned, states);
		}
		int mother = members.indexOf(m.getMother());
		int father = members.indexOf(m.getFather());
		double total = 0.0;
		for (String g : genotypes) {
			Double pileup = m.getPileupProb(g);
			// A genotype with zero or no weight would add nothing, so the whole branch below it is
			// pruned.
			if (pileup == null || pileup == 0.0)
				continue;
			// A genotype is rejected only when both parents are in the tree and both are assigned.
			// With one parent known, anything goes.
			if (mother >= 0 && father >= 0 && assigned[mother] != null && assigned[father] != null
					&& !inherited(assigned[mother], assigned[father], g))
				continue;
			assigned[index] = g;
			total += pileup * sum(index + 1, assigned, states);
		}
		// Cleared on return so that a member placed before its parents by the cycle fallback never
		// sees a genotype left over from another branch.
		assigned[index] = null;
		return total;
	}

	/**
	 * Whether the child's genotype can come from the parents'. Diploid: one allele from each
	 * parent, in either order. Other ploidies: every child allele carried by a parent.
	 */
	static boolean inherited(String mother, String father, String child) {
		// Example: mother "AG", father "CT". Child "GT" passes. Child "GA" fails: G from the
		// mother needs A from the father, and A from the mother needs G from the father.
		if (child.length() == 2 && mother.length() == 2 && father.length() == 2)
			return mother.indexOf(child.charAt(0)) >= 0 && father.indexOf(child.charAt(1)) >= 0
					|| mother.indexOf(child.charAt(1)) >= 0 && father.indexOf(child.charAt(0)) >= 0;
		// Only membership is checked, not counts. Child "AAA" passes for mother "AGG", father
		// "CCC".
		for (char c : child.toCharArray())
			if ((mother + father).indexOf(c) < 0)
				return false;
		return true;
	}

	/** All members reachable from the root, parents before their children. */
	private static List<IPedigreeMember> orderMembers(IPedigreeMember root) {
		Set<IPedigreeMember> seen = new LinkedHashSet<IPedigreeMember>();
		Deque<IPedigreeMember> todo = new ArrayDeque<IPedigreeMember>();
		if (root != null)
			todo.add(root);
		while (!todo.isEmpty()) {
			IPedigreeMember m = todo.poll();
			// A member reached twice, for example as a parent and as a sibling's parent, is kept
			// once.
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
		// Each pass places every member whose parents are already placed. Passes repeat until all
		// are in.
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
			// Without this fallback the loop would never end on a parent cycle.
			if (!progress) // a cycle: take the rest as they come
				for (IPedigreeMember m : seen)
					if (placed.add(m))
						ordered.add(m);
		}
		return ordered;
	}

	private static List<String> genotypes(int ploidy) {
		List<String> out = new ArrayList<String>();
		addGenotypes(out, "", ploidy);
		return Collections.unmodifiableList(out);
	}

	private static void addGenotypes(List<String> out, String prefix, int left) {
		if (left == 0) {
			out.add(prefix);
			return;
		}
		// The order of NUCLEOTIDES fixes the order of the list. Each level multiplies the count by
		// four: 16 for ploidy 2, 64 for ploidy 3.
		for (String nucleotide : TransitionalProbabilities.NUCLEOTIDES)
			addGenotypes(out, prefix + nucleotide, left - 1);
	}
}

package com.telvizo.variants.Algorithms.snppet.likelihoods;

import com.telvizo.mutation.entities.DiploidGenotype;

/**
 * Genotype likelihoods of one sample, held as log10 values in the VCF genotype order: for
 * alleles 0..n-1 the unordered pair (j, k), j <= k, has index k * (k + 1) / 2 + j, so the order
 * is 0/0, 0/1, 1/1, 0/2, 1/2, 2/2, ...
 * <p>
 * A phred-scaled likelihood (PL) is -10 * log10, normalised so the most likely genotype has
 * PL 0.
 */
public class Likelihood {

	/**
	 * The two allele indices (alleleIndex1 <= alleleIndex2) of a diploid genotype index.
	 */
	public static class PairLikelihood {
		public final int alleleIndex1;
		public final int alleleIndex2;

		private PairLikelihood(int alleleIndex1, int alleleIndex2) {
			this.alleleIndex1 = alleleIndex1;
			this.alleleIndex2 = alleleIndex2;
		}
	}

	private final double[] log10Likelihoods;

	private Likelihood(double[] log10Likelihoods) {
		this.log10Likelihoods = log10Likelihoods;
	}

	public static Likelihood fromLog10Likelihoods(double[] log10Likelihoods) {
		// Copied so later changes to the caller's array do not reach this object.
		return new Likelihood(log10Likelihoods.clone());
	}

	/** PL 30 gives log10 likelihood -3. */
	public static Likelihood fromPLs(int[] pls) {
		double[] l = new double[pls.length];
		for (int i = 0; i < pls.length; i++)
			l[i] = pls[i] / -10.0;
		return new Likelihood(l);
	}

	/** The log10 likelihoods. */
	public double[] getAsVector() {
		return log10Likelihoods.clone();
	}

	/** The likelihoods as PLs, the most likely genotype at 0. */
	public int[] getAsPLs() {
		return toPLs(log10Likelihoods);
	}

	/** Number of unordered genotypes of the given ploidy over numAlleles alleles: C(n + p - 1, p). */
	public static int numLikelihoods(int numAlleles, int ploidy) {
		long r = 1;
		for (int i = 1; i <= ploidy; i++)
			r = r * (numAlleles - 1 + i) / i;
		return (int) r;
	}

	/** The allele pair of a diploid genotype index: 0 -> 0/0, 1 -> 0/1, 2 -> 1/1, 3 -> 0/2 ... */
	public static PairLikelihood getAllelePair(int index) {
		if (index < 0)
			throw new IllegalArgumentException("genotype index must not be negative: " + index);
		// The square root can be off by one after rounding; the two loops correct it. Index 4
		// gives k = 2 and 4 - 3 = 1, so 1/2.
		int k = (int) Math.floor((Math.sqrt(8.0 * index + 1) - 1) / 2);
		while (k * (k + 1) / 2 > index)
			k--;
		while ((k + 1) * (k + 2) / 2 <= index)
			k++;
		return new PairLikelihood(index - k * (k + 1) / 2, k);
	}

	/**
	 * log10 of the probability that the chosen genotype is wrong, from log10 likelihoods: minus
	 * the margin of the chosen genotype over the best other one; when another genotype is more
	 * likely, log10 of one minus the chosen genotype's normalised probability.
	 */
	public static double getGQLog10FromLikelihoods(int chosen, double[] likelihoods) {
		double best = Double.NEGATIVE_INFINITY;
		// The chosen index is skipped. A one-entry array leaves best at -infinity, so the result
		// is -infinity.
		for (int i = 0; i < likelihoods.length; i++)
			if (i != chosen && likelihoods[i] > best)
				best = likelihoods[i];
		double margin = likelihoods[chosen] - best;
		// {-1, -3, -5} with chosen 0 gives a margin of 2, so -2.
		if (margin >= 0)
			return -margin;
		double max = Double.NEGATIVE_INFINITY;
		for (double l : likelihoods)
			max = Math.max(max, l);
		double sum = 0;
		for (double l : likelihoods)
			sum += Math.pow(10, l - max);
		// p is the chosen genotype's share of the summed probabilities. The result is log10(1 -
		// p).
		return Math.log10(1.0 - Math.pow(10, likelihoods[chosen] - max) / sum);
	}

	/** Comma separated PLs of the log10 likelihoods, e.g. {-1, -3, -5} gives "0,20,40". */
	public static String convertLikelihoodsToPLString(double[] likelihoods) {
		if (likelihoods == null)
			return ".";
		StringBuilder s = new StringBuilder();
		for (int pl : toPLs(likelihoods)) {
			if (s.length() > 0)
				s.append(',');
			s.append(pl);
		}
		return s.toString();
	}

	/**
	 * PL string of just the given genotypes, each read at its ordinal in the full likelihood
	 * array and normalised among themselves.
	 */
	public static String convertLikelihoodsToPLString(double[] likelihoods, DiploidGenotype[] genotypes) {
		double[] picked = new double[genotypes.length];
		for (int i = 0; i < genotypes.length; i++)
			picked[i] = likelihoods[genotypes[i].ordinal()];
		return convertLikelihoodsToPLString(picked);
	}

	private static int[] toPLs(double[] log10Likelihoods) {
		double max = Double.NEGATIVE_INFINITY;
		for (double l : log10Likelihoods)
			max = Math.max(max, l);
		int[] pls = new int[log10Likelihoods.length];
		for (int i = 0; i < pls.length; i++) {
			// A -infinity entry rounds to Long.MAX_VALUE and is clamped to Integer.MAX_VALUE. When
			// every entry is -infinity, the NaN differences round to 0.
			long pl = Math.round(-10.0 * (log10Likelihoods[i] - max));
			pls[i] = (int) Math.min(Integer.MAX_VALUE, pl);
		}
		return pls;
	}
}

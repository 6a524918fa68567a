package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Genotype;
import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.mutation.entities.collections.Alleles;
import com.telvizo.mutation.entities.collections.Variants;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Estimate;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Exact allele frequency model for bi-allelic sites in diploid samples. From the genotype
 * likelihoods (PLs) of the N samples it computes, for every alternate allele count k = 0..2N,
 * P(D | AC = k) = sum over genotype assignments with k alternate copies of
 * prod_j C(2, g_j) L_j(g_j), divided by C(2N, k), and combines it with the allele frequency
 * prior (log10, entry k for AC = k) into the posterior that the site is polymorphic.
 */
public class DiploidModel implements Model<Variants, Alleles> {

	/** Alleles of a genotype whose call is left open. */
	protected static final List<Allele> dummy_diploid = Arrays.asList(Haplotype.NO_CALL, Haplotype.NO_CALL);

	private final int sampleSize;
	private ModelState modelState = null;
	private final String type = "SNP";

	public DiploidModel(int sampleSize) {
		this.sampleSize = sampleSize;
	}

	/**
	 * The estimate of a bi-allelic site from its genotypes' PLs; genotypes without PLs carry no
	 * information and are skipped.
	 */
	public Estimate nonRefProbabilty(Variants variants, final double[] log10AlleleFrequencyPriors) {
		List<Allele> alleles = variants.getAlleles();
		// The array layout of z below assumes exactly one alternate allele.
		if (alleles.size() != 2)
			throw new IllegalStateException("The exact diploid model needs a bi-allelic site but got " + alleles.size() + " alleles");
		return exact(variants.getGenotypes(), alleles, log10AlleleFrequencyPriors);
	}

	/** The exact calculation on the genotypes of a bi-allelic site (reference first in alleles). */
	static Estimate exact(List<Genotype> genotypes, List<Allele> alleles, double[] log10AlleleFrequencyPriors) {
		// z[k] = log10 sum over the samples so far of prod C(2, g) L(g) with k alternate copies
		double[] z = new double[] { 0.0 };
		int chromosomes = 0;
		for (Genotype g : genotypes) {
			// Skipped genotypes add no chromosomes, so the binomial uses only the samples that
			// have PLs.
			if (g == null || g.getPL() == null)
				continue;
			double[] gl = Likelihood.fromPLs(g.getPL()).getAsVector();
			// Each sample adds up to two alternate copies, so z covers AC 0..2N.
			double[] next = new double[z.length + 2];
			Arrays.fill(next, Double.NEGATIVE_INFINITY);
			for (int k = 0; k < z.length; k++)
				for (int a = 0; a < 3 && a < gl.length; a++) {
					// Heterozygotes are weighted by C(2,1) = 2. PL {0,10,20} gives z = {0, -0.699,
					// -2}.
					double term = z[k] + gl[a] + (a == 1 ? Math.log10(2) : 0.0);
					next[k + a] = log10Sum(next[k + a], term);
				}
			z = next;
			chromosomes += 2;
		}
		double[] log10LofAC = new double[z.length];
		for (int k = 0; k < z.length; k++)
			log10LofAC[k] = z[k] - log10Binomial(chromosomes, k);

		int mle = 0;
		// On ties the smaller count wins.
		for (int k = 1; k < log10LofAC.length; k++)
			if (log10LofAC[k] > log10LofAC[mle])
				mle = k;

		double likeAndPriorGT0 = Double.NEGATIVE_INFINITY;
		double priorGT0 = Double.NEGATIVE_INFINITY;
		for (int k = 1; k < log10LofAC.length; k++) {
			double prior = prior(log10AlleleFrequencyPriors, k);
			likeAndPriorGT0 = log10Sum(likeAndPriorGT0, log10LofAC[k] + prior);
			priorGT0 = log10Sum(priorGT0, prior);
		}
		// The second entry is the prior-weighted mean likelihood over AC >= 1. Adding priorGT0
		// back gives likeAndPriorGT0, so Estimate's posterior equals posteriorGT0 - norm.
		double[] log10LofK = { log10LofAC[0], likeAndPriorGT0 - priorGT0 };
		double[] log10Priors = { prior(log10AlleleFrequencyPriors, 0), priorGT0 };
		double posterior0 = log10LofK[0] + log10Priors[0];
		double posteriorGT0 = likeAndPriorGT0;
		// With no usable genotypes, nothing has AC > 0, and the non-reference posterior is log10 0
		// = -infinity.
		double norm = log10Sum(posterior0, posteriorGT0);

		Map<Allele, Double> log10pNonRef = new HashMap<Allele, Double>();
		log10pNonRef.put(alleles.get(1), posteriorGT0 - norm);
		return new Estimate(new int[] { mle }, chromosomes, alleles, log10LofK, log10Priors, log10pNonRef);
	}

	/** The prior of AC = k; counts beyond the prior vector take its last entry. */
	private static double prior(double[] priors, int k) {
		// Counts past the end reuse the last entry. An empty prior array throws.
		return priors[Math.min(k, priors.length - 1)];
	}

	private static double log10Sum(double a, double b) {
		double max = Math.max(a, b);
		if (max == Double.NEGATIVE_INFINITY)
			return max;
		return max + Math.log10(Math.pow(10, a - max) + Math.pow(10, b - max));
	}

	private static double log10Binomial(int n, int k) {
		double r = 0;
		// The sum of log10((n - k + i) / i). C(4,2) gives log10 3 + log10 2 = log10 6.
		for (int i = 1; i <= k; i++)
			r += Math.log10(n - k + i) - Math.log10(i);
		return r;
	}

	@Override
	public void build(Variants targetSet, Alleles hypotheses, boolean fixedHypotheses, boolean printFlag) {
	}

	@Override
	public Variants fit(Variants variants, Alleles alleles, boolean fixedHypotheses, boolean printFlag) {
		return variants;
	}

	@Override
	public Variants calculate(Variants variants, Alleles alleles, boolean fixedHypotheses, boolean printFlag) {
		return variants;
	}

	@Override
	public Variants refine(Variants variants, boolean fixedHypotheses, boolean printFlag) {
		return variants;
	}

	@Override
	public ModelState getModelState() {
		return modelState;
	}

	@Override
	public void setModelState(ModelState modelState) {
		this.modelState = modelState;
	}

	/** "SNP": the priors for the model are the SNP heterozygosity priors. */
	@Override
	public String getType() {
		return type;
	}
}

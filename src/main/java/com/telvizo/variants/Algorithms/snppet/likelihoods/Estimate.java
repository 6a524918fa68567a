package com.telvizo.variants.Algorithms.snppet.likelihoods;

import com.telvizo.mutation.entities.Allele;

import java.util.List;
import java.util.Map;

/**
 * Result of an allele frequency calculation at a site: the maximum-likelihood allele count of
 * each alternate allele, the log10 likelihoods and priors of "no alternate copy" (AF = 0) and
 * "some alternate copy" (AF > 0), the posterior that follows from them, and for each alternate
 * allele the log10 posterior that it is present.
 */
public class Estimate {

	private final int[] alleleCountsOfMLE;
	private final int alleleNumberOfMLE;
	private final List<Allele> allelesUsedInGenotyping;
	private final double[] log10LikelihoodsOfAC;
	private final double[] log10PriorsOfAC;
	private final double[] log10PosteriorsOfAC;
	private final Map<Allele, Double> log10pNonRefByAllele;

	/**
	 * @param alleleCountsOfMLE    maximum-likelihood count of each alternate allele, in the order
	 *                             of the alternate alleles
	 * @param alleleNumberOfMLE    number of chromosomes those counts are out of
	 * @param alleles              the alleles, reference first
	 * @param log10LofK            {log10 L(AF = 0), log10 L(AF > 0)}
	 * @param log10PriorsOfAC      {log10 P(AF = 0), log10 P(AF > 0)}
	 * @param log10pNonRefByAllele log10 posterior that each alternate allele is present
	 */
	public Estimate(int[] alleleCountsOfMLE, int alleleNumberOfMLE, List<Allele> alleles, double[] log10LofK,
			double[] log10PriorsOfAC, Map<Allele, Double> log10pNonRefByAllele) {
		this.alleleCountsOfMLE = alleleCountsOfMLE;
		this.alleleNumberOfMLE = alleleNumberOfMLE;
		this.allelesUsedInGenotyping = alleles;
		this.log10LikelihoodsOfAC = log10LofK;
		this.log10PriorsOfAC = log10PriorsOfAC;
		// Likelihood plus prior in log10, then normalised so the two posteriors sum to 1. p0 = p1
		// = -2 gives about -0.301 for each.
		double p0 = log10LofK[0] + log10PriorsOfAC[0];
		double p1 = log10LofK[1] + log10PriorsOfAC[1];
		double norm = log10SumLog10(p0, p1);
		this.log10PosteriorsOfAC = new double[] { p0 - norm, p1 - norm };
		this.log10pNonRefByAllele = log10pNonRefByAllele;
	}

	public List<Allele> getAllelesUsedInGenotyping() {
		return allelesUsedInGenotyping;
	}


	/** Maximum-likelihood count of this alternate allele. */
	public int getMaxLikelihoodAlleleCounts(Allele allele) {
		int index = allelesUsedInGenotyping.indexOf(allele);
		// Index 0 is the reference and -1 means absent; both are rejected. Counts are stored
		// without the reference, hence index - 1.
		if (index < 1)
			throw new IllegalArgumentException("Not an alternate allele of this estimate: " + allele);
		return alleleCountsOfMLE[index - 1];
	}



	public double getLog10PosteriorOfAFEq0() {
		return log10PosteriorsOfAC[0];
	}

	public double getLog10PosteriorOfAFGT0() {
		return log10PosteriorsOfAC[1];
	}

	/**
	 * True when the phred-scaled posterior that this allele is absent reaches the threshold:
	 * for 30, P(allele absent) must be below 10^-3.
	 */
	public boolean isPolymorphicPhredScaledQual(Allele allele, double minPNonRefPhredScaledQual) {
		if (minPNonRefPhredScaledQual < 0)
			throw new IllegalArgumentException("phred-scaled quality must be >= 0: " + minPNonRefPhredScaledQual);
		Double log10pNonRef = log10pNonRefByAllele.get(allele);
		if (log10pNonRef == null)
			throw new IllegalArgumentException("No posterior for allele " + allele);
		// log10(1 - 10^x), accurate also when x is close to 0
		double log10pRef = Math.log10(-Math.expm1(log10pNonRef * Math.log(10)));
		// Strict: at threshold 30, a pRef of exactly 10^-3 fails.
		return log10pRef < minPNonRefPhredScaledQual / -10.0;
	}

	static double log10SumLog10(double a, double b) {
		double max = Math.max(a, b);
		// Both -infinity would make a - max NaN, so -infinity is returned as is.
		if (max == Double.NEGATIVE_INFINITY)
			return max;
		return max + Math.log10(Math.pow(10, a - max) + Math.pow(10, b - max));
	}
}

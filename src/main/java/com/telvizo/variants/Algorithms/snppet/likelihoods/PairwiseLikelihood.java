package com.telvizo.variants.Algorithms.snppet.likelihoods;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.mutation.entities.collections.Alleles;

import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Read-versus-haplotype likelihoods from a pair hidden Markov model (match, insertion and
 * deletion states). The whole read is aligned to any part of the haplotype; a base matches
 * with probability 1 - e and mismatches with e / 3, e from its base quality. Gaps open with
 * phred quality {@value #GAP_OPEN_QUALITY} and continue with the phred penalty given at
 * construction. The result is log10 P(read | haplotype).
 */
public class PairwiseLikelihood implements ILike {

	private static final int GAP_OPEN_QUALITY = 45;
	/** start value of the forward sums, keeps long reads clear of underflow */
	private static final double INITIAL = Math.pow(2, 1020);
	private static final double LOG10_INITIAL = Math.log10(INITIAL);

	private final double gapContinuation;
	private double[][] match = new double[0][0];
	private double[][] insertion = new double[0][0];
	private double[][] deletion = new double[0][0];

	/**
	 * @param gapContinuationPenalty phred-scaled probability of extending a gap
	 */
	public PairwiseLikelihood(byte gapContinuationPenalty) {
		// A penalty of 10 gives 0.1.
		this.gapContinuation = Math.pow(10, -gapContinuationPenalty / 10.0);
	}

	/** Sizes the matrices for reads and haplotypes up to these lengths (they grow on demand). */
	public void initialize(int maxReadLength, int maxHapLength) {
		match = new double[maxReadLength + 1][maxHapLength + 1];
		insertion = new double[maxReadLength + 1][maxHapLength + 1];
		deletion = new double[maxReadLength + 1][maxHapLength + 1];
	}

	/** log10 P(read | haplotype). */
	public double computeReadLikelihood(byte[] hap, byte[] read, byte[] quals) {
		int r = read.length, h = hap.length;
		if (h == 0)
			return Double.NEGATIVE_INFINITY;
		if (match.length < r + 1 || match[0].length < h + 1)
			initialize(Math.max(r, match.length - 1), Math.max(h, match.length == 0 ? 0 : match[0].length - 1));
		// 45 gives about 3.16e-5.
		double open = Math.pow(10, -GAP_OPEN_QUALITY / 10.0);
		// The match-to-match probability is what is left after opening an insertion or a deletion.
		double mm = 1.0 - 2 * open;
		double gapToMatch = 1.0 - gapContinuation;
		for (int j = 0; j <= h; j++) {
			match[0][j] = 0;
			insertion[0][j] = 0;
			// The read may start at any of the h haplotype positions, each with weight INITIAL /
			// h.
			deletion[0][j] = INITIAL / h;
		}
		for (int i = 1; i <= r; i++) {
			// Column 0 stays 0: no read base can align before the haplotype's first base.
			match[i][0] = insertion[i][0] = deletion[i][0] = 0;
			// A missing quality array counts as Q30, and qualities below 1 are raised to 1. Q30
			// gives e = 0.001.
			double e = Math.pow(10, -Math.max(quals == null || quals.length == 0 ? 30 : quals[i - 1], 1) / 10.0);
			for (int j = 1; j <= h; j++) {
				double prior = Character.toUpperCase(read[i - 1]) == Character.toUpperCase(hap[j - 1])
						|| read[i - 1] == 'N' || hap[j - 1] == 'N' ? 1 - e : e / 3;
				match[i][j] = prior * (match[i - 1][j - 1] * mm + (insertion[i - 1][j - 1] + deletion[i - 1][j - 1]) * gapToMatch);
				insertion[i][j] = match[i - 1][j] * open + insertion[i - 1][j] * gapContinuation;
				deletion[i][j] = match[i][j - 1] * open + deletion[i][j - 1] * gapContinuation;
			}
		}
		double sum = 0;
		// The read may end at any column. Deletion is left out, so the path ends on a read base.
		for (int j = 1; j <= h; j++)
			sum += match[r][j] + insertion[r][j];
		// When no path exists, sum is 0 and the result is -infinity.
		return Math.log10(sum) - LOG10_INITIAL;
	}

	@Override
	public Alleles Compute(List<Haplotype> haplotypes, List<SAMRecord> reads) {
		Alleles alleles = new Alleles();
		for (SAMRecord read : reads)
			for (Haplotype hap : haplotypes)
				alleles.add(read, hap, computeReadLikelihood(hap.getBases(), read.getReadBases(), read.getBaseQualities()));
		return alleles;
	}

	@Override
	public Map<String, Alleles> ComputeMultiSample(List<Haplotype> haplotypes, Map<String, List<SAMRecord>> reads) {
		Map<String, Alleles> out = new LinkedHashMap<String, Alleles>();
		for (Map.Entry<String, List<SAMRecord>> e : reads.entrySet())
			out.put(e.getKey(), Compute(haplotypes, e.getValue()));
		return out;
	}

	/**
	 * The numHaps haplotypes best supported by the reads: each haplotype scores the sum over
	 * reads of its log10 likelihood relative to the read's best haplotype.
	 */
	@Override
	public List<Haplotype> GetTopRanked(List<Haplotype> haps, Alleles likeli, int numHaps) {
		final Map<Haplotype, Double> score = new LinkedHashMap<Haplotype, Double>();
		for (Haplotype h : haps)
			score.put(h, 0.0);
		for (Map<Allele, Double> perRead : likeli.getLikelihoodReadMap().values()) {
			double best = Collections.max(perRead.values());
			for (Haplotype h : haps) {
				// A read without a likelihood for a haplotype adds nothing to that haplotype's
				// score.
				Double l = perRead.get(h);
				if (l != null)
					score.put(h, score.get(h) + (l - best));
			}
		}
		List<Haplotype> ranked = new ArrayList<Haplotype>(haps);
		// Collections.sort is stable, so tied haplotypes keep their input order.
		Collections.sort(ranked, new Comparator<Haplotype>() {
			@Override
			public int compare(Haplotype a, Haplotype b) {
				return Double.compare(score.get(b), score.get(a));
			}
		});
		// A numHaps above the list size returns every haplotype. The returned list is a copy.
		return new ArrayList<Haplotype>(ranked.subList(0, Math.min(numHaps, ranked.size())));
	}

	/**
	 * Diploid genotype log10 likelihoods of one sample: entry [j][k] (k <= j) is
	 * sum over reads of log10((P(read | allele j) + P(read | allele k)) / 2). Alleles a read has
	 * no likelihood for count as impossible for it.
	 */
	public static double[][] computeDiploidHaplotypeLikelihoods(Alleles readLikelihoods, List<Allele> alleles) {
		int n = alleles.size();
		double[][] gl = new double[n][n];
		for (double[] row : gl)
			Arrays.fill(row, 0.0);
		for (Map<Allele, Double> perRead : readLikelihoods.getLikelihoodReadMap().values()) {
			for (int j = 0; j < n; j++) {
				double lj = value(perRead, alleles.get(j));
				// Only k <= j is filled; gl[k][j] for k < j stays 0.
				for (int k = 0; k <= j; k++) {
					double lk = value(perRead, alleles.get(k));
					double max = Math.max(lj, lk);
					// lj = -1 and lk = -infinity give -1 - log10 2, about -1.301. Two -infinity
					// values give -infinity.
					double pair = max == Double.NEGATIVE_INFINITY ? max
							: max + Math.log10((Math.pow(10, lj - max) + Math.pow(10, lk - max)) / 2.0);
					gl[j][k] += pair;
				}
			}
		}
		return gl;
	}

	private static double value(Map<Allele, Double> perRead, Allele allele) {
		Double v = perRead.get(allele);
		return v == null ? Double.NEGATIVE_INFINITY : v;
	}
}

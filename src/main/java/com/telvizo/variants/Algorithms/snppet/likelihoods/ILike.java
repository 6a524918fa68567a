package com.telvizo.variants.Algorithms.snppet.likelihoods;

import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.mutation.entities.collections.Alleles;

import htsjdk.samtools.SAMRecord;

import java.util.List;
import java.util.Map;

public interface ILike {
	
	/**
	 * Computes the alleles of the haplotypes from the reads.
	 */
	public Alleles Compute(List<Haplotype> readsPerPosn, List<SAMRecord> reads);

	/**
	 * Computes the alleles of the haplotypes for each sample's reads.
	 *
	 * @param haplotypes the haplotypes
	 * @param reads the reads per sample
	 * @return the alleles per sample
	 */
	public Map<String, Alleles> ComputeMultiSample(List<Haplotype> haplotypes, Map<String, List<SAMRecord>> reads);
	
	/**
	 * Get top ranked candidates
	 * */
	public List<Haplotype> GetTopRanked(List<Haplotype> haps, Alleles likeli, int numHaps);

}

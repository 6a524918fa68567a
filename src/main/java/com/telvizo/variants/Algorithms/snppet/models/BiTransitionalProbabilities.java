/*
 * Computes genotype likelihoods for one sample at one locus, where each genotype has one or two
 * distinct bases. computeGenotypeProbs first assigns each genotype a probability of observing each
 * base, based on the per-base error rates. computeGenotypeTransitionProbs then scores the read
 * counts against every genotype with a log multinomial, normalises those scores into pileupProbMap
 * and multiplies them into per-base transition probabilities. The two compute calls must run in
 * that order, because the pileup scoring reads genotypeProbsMap. Results live in the inherited
 * maps, keyed by genotype string.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.CombinatoricsUtils;

public class BiTransitionalProbabilities extends TransitionalProbabilities {
	/**
	 * The ten unordered two-base genotypes over A, C, G and T, each listed once in alphabetical
	 * order.
	 */
	public final static List<String> GENOTYPES = Arrays.asList("AA","AC","AG","AT","CC","CG","CT","GG","GT","TT");
	public static List<String> GENOTYPES_CURRENT = null;
	public final static String HOMOZYGOUS = "HOMOZYGOUS";
	public final static String HETEROZYGOUS = "TRI_HETEROZYGOUS";
	
	public BiTransitionalProbabilities(Map<Byte,Double> baseErrorProbMap){
		super(baseErrorProbMap);
	}
	@Override
	public void computeGenotypeProbs(Map<Byte,Integer> alleleCountMap){
		// Genotypes come from PedigreeTree.ORDERED_GENOTYPES, so every map built here is keyed by
		// that list.
		for(String genotype:PedigreeTree.ORDERED_GENOTYPES){
			String allelicType=getAllelicType(genotype);
			Map<Byte,Double> genotypeProbs = new HashMap<>();
			for(String nucleotide: NUCLEOTIDES){
				Byte byteNucleotide=(byte)nucleotide.charAt(0);
				Double baseError = baseErrorProbMap.get(byteNucleotide);
				switch (allelicType) {
				// A single-base genotype expects its base with probability 1-e and each of the
				// other three with e/3, where e is that base's own error rate.
				case HOMOZYGOUS: {
					if (genotype.contains(nucleotide)) {
						genotypeProbs.put(byteNucleotide, (1 - baseError));
					} else {
						genotypeProbs.put(byteNucleotide, baseError / 3.0);
					}
				}
					break;
				// A two-base genotype gives each of its bases (1-e)/2 and each other base e/2.
				case HETEROZYGOUS: {
					if (genotype.contains(nucleotide)) {
						genotypeProbs.put(byteNucleotide, (1 - baseError) / 2.0);
					} else {
						genotypeProbs.put(byteNucleotide, baseError / 2.0);
					}
				}
					break;

				// A genotype with no bases or more than two distinct bases gets an empty
				// probability map.
				default:
					break;
				}
			}
			genotypeProbsMap.put(genotype, genotypeProbs);
		}
	}
	
	@Override
	public void computeGenotypeTransitionProbs(Map<Byte,Integer> alleleCountMap){
		computePileupProbs(alleleCountMap);
		for(String genotype:genotypeProbsMap.keySet()){
			Map<Byte,Double> genotypeProbs=genotypeProbsMap.get(genotype);
			Map<Byte, Double> transitionProb = new HashMap<>();
			for(String nucleotide:NUCLEOTIDES){
				Byte byteNucleotide=(byte)nucleotide.charAt(0);
				// Example: genotype probability 0.99 for A times a normalised pileup probability
				// of 0.8 gives a transition probability of 0.792.
				transitionProb.put(byteNucleotide,genotypeProbs.get(byteNucleotide)*pileupProbMap.get(genotype));
			}
			genotypeTransitionProbsMap.put(genotype, transitionProb);
		}
		
	}

	@Override
	public void computePileupProbs(Map<Byte, Integer> alleleCountMap) {
		Integer totalReads=0;
		for (Byte nucleotide : alleleCountMap.keySet()) {
			totalReads+=alleleCountMap.get(nucleotide);
		}
		// The heterozygous scores are halved, then all scores are divided by their sum so they add
		// up to 1 across genotypes.
		Double sumPileupProb=0.0;
		for(String genotype:PedigreeTree.ORDERED_GENOTYPES){
			Double multinomialProb = computeMultinomialProbsA(alleleCountMap, genotype, totalReads);
			String allelicType = getAllelicType(genotype);
			switch (allelicType) {
			case HOMOZYGOUS:
				break;
			case HETEROZYGOUS:
				multinomialProb=multinomialProb/2.0;
				break;
			default:
				break;
			}
			pileupProbMap.put(genotype, multinomialProb);
			sumPileupProb+=multinomialProb;
		}
		for(String genotype:PedigreeTree.ORDERED_GENOTYPES){
			// If the sum is zero, every genotype gets Double.MIN_NORMAL instead of a division by
			// zero.
			if(sumPileupProb==0){
				pileupProbMap.put(genotype, Double.MIN_NORMAL);
			}else{
				pileupProbMap.put(genotype, pileupProbMap.get(genotype)/sumPileupProb);
			}
		}
	}

	@Override
	public Double computeMultinomialProbs(Map<Byte, Integer> alleleCountMap,
			String genotype, Integer totalReads) {
		Map<Byte,Double> genotypeProbMap = genotypeProbsMap.get(genotype);
        BigInteger numerator=BigInteger.valueOf(1);
		for(int i=1;i<=totalReads;i++){
            numerator=numerator.multiply(BigInteger.valueOf(i));
		}

		for (Byte nucleotide : alleleCountMap.keySet()) {
			BigInteger denominator=BigInteger.valueOf(1);
			Integer ai = alleleCountMap.get(nucleotide);
			for(int i=1;i<=ai;i++){
                denominator=denominator.multiply(BigInteger.valueOf(i));
			}
			// Dividing by each ai! in turn stays exact, because partial quotients of a multinomial
			// coefficient are integers when the counts sum to at most n.
			numerator=numerator.divide(denominator);
		}
        Double multinomialProbs= numerator.doubleValue();
		for (Byte nucleotide : alleleCountMap.keySet()) {
			Integer ai = alleleCountMap.get(nucleotide);
			multinomialProbs *= Math.pow(genotypeProbMap.get(nucleotide), ai);
		}

		return multinomialProbs;
	}
    public Double computeMultinomialProbsA(Map<Byte, Integer> alleleCountMap,
                                          String genotype, Integer totalReads) {
        Map<Byte,Double> genotypeProbMap = genotypeProbsMap.get(genotype);
        Double logProb=0.0;
        logProb=CombinatoricsUtils.factorialLog(totalReads);
        for (Byte nucleotide : alleleCountMap.keySet()) {
            Integer ai = alleleCountMap.get(nucleotide);
            logProb=logProb-CombinatoricsUtils.factorialLog(ai);
        }
        for (Byte nucleotide : alleleCountMap.keySet()) {
            // Bases missing from the genotype's map add no term, instead of failing the lookup.
            if(genotypeProbMap.containsKey(nucleotide)) {
                Integer ai = alleleCountMap.get(nucleotide);
                logProb = logProb + ai * Math.log(genotypeProbMap.get(nucleotide));
            }
        }
        Double multinomialProb=Math.exp(logProb);
        // An underflow to 0 becomes Double.MIN_NORMAL, so the genotype still has a nonzero score
        // before normalisation.
        if(Math.exp(logProb)==0){
            multinomialProb=Double.MIN_NORMAL;
        }

        return multinomialProb;
    }

	@Override
	public Double getTransProb(String genotype, String currentBase) {
		// Only the first character of currentBase is used. The genotype must already have been
		// scored by computeGenotypeTransitionProbs.
		Byte nucleotide=(byte)currentBase.charAt(0);
		return genotypeTransitionProbsMap.get(genotype).get(nucleotide);
	}

	@Override
	public String getAllelicType(String genotype) {
		Set<String> alleles =new HashSet<>();
		for(int i=0;i<genotype.length();i++){
			alleles.add(genotype.substring(i, i+1));
		}
		String allelicType="";
		// Counts the distinct characters: 1 is homozygous, 2 is heterozygous, and any other count
		// returns an empty string.
		switch(alleles.size()){
		case 1:allelicType=HOMOZYGOUS;break;
		case 2:allelicType=HETEROZYGOUS;break;
		default:break;
		}
		return allelicType;
	}
	private void createGenotypeSubset(Map<Byte, Integer> alleleCountMap) {
		List<String> genotypes_current = new ArrayList<>();
		HashSet<Character> alleleCountBases=new HashSet<>();
		for(Byte nucleotide:alleleCountMap.keySet()){
			alleleCountBases.add((char)nucleotide.byteValue());
		}
		for(String genotype: PedigreeTree.ORDERED_GENOTYPES){
			HashSet<Character> genotypeBases =new HashSet<>();
			genotypeBases.add(genotype.charAt(0));genotypeBases.add(genotype.charAt(1));
			genotypeBases.retainAll(alleleCountBases);
			if(genotypeBases.size()>0){
				genotypes_current.add(genotype);
			}
		}
		GENOTYPES_CURRENT = genotypes_current;
	}
}

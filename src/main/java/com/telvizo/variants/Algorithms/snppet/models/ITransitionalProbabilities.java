package com.telvizo.variants.Algorithms.snppet.models;

import java.util.Map;

/**
 * This interface class contains all the method reference that are available for any transitional probability model.
 */
public interface ITransitionalProbabilities {

    /**
     * This method compute and populates all the genotype probabilities.
     *
     * @param alleleCountMap
     */
    public void computeGenotypeProbs(Map<Byte, Integer> alleleCountMap);

    /**
     * This method computes and populates the genotype transition probabilities.
     *
     * @param alleleCountMap
     */
    public void computeGenotypeTransitionProbs(Map<Byte, Integer> alleleCountMap);

    /**
     * This method computes and populates the pileup or sequencing probabilities.
     *
     * @param alleleCountMap
     */
    public void computePileupProbs(Map<Byte, Integer> alleleCountMap);

    /**
     * This method computes the multinomial probability.
     *
     * @param alleleCountMap
     * @param genotypeEntry
     * @param numberOfAlleles
     * @return
     */
    public Double computeMultinomialProbs(Map<Byte, Integer> alleleCountMap, String genotypeEntry, Integer numberOfAlleles);

    /**
     * This method retrieves the transition probability, using the source and destination genotype.
     *
     * @param genotypeFrom
     * @param genotypeTo
     * @return
     */
    public Double getTransProb(String genotypeFrom, String genotypeTo);

    /**
     * This method gets the allelic signature for a pair of alleles.
     * @param genotype
     * @return
     */
    public String getAllelicType(String genotype);


    /**
     * This method gets the Base Error Probability reference map.
     *
     * @return
     */
    public Map<Byte, Double> getBaseErrorProbMap();

    /**
     * This method sets the Base Error Probability reference map.
     *
     * @param baseErrorProbMap
     */
    public void setBaseErrorProbMap(Map<Byte, Double> baseErrorProbMap);

    /**
     * This method gets the Genotype Probability reference map.
     *
     * @return
     */
    public Map<String, Map<Byte, Double>> getGenotypeProbsMap();

    /**
     * This method sets the Genotype Probability reference map.
     *
     * @param genotypeProbsMap
     */
    public void setGenotypeProbsMap(Map<String, Map<Byte, Double>> genotypeProbsMap);

    /**
     * This method gets the Genotype Transition Probability reference map.
     *
     * @return
     */
    public Map<String, Map<Byte, Double>> getGenotypeTransitionProbsMap();

    /**
     * This method sets the Genotype Transition Probability reference map.
     *
     * @param genotypeTransitionProbsMap
     */
    public void setGenotypeTransitionProbsMap(Map<String, Map<Byte, Double>> genotypeTransitionProbsMap);

    /**
     * This method gets the Pileup Probability reference map.
     *
     * @return
     */
    public Map<String, Double> getPileupProbMap();

    /**
     * This method sets the Pileup Probability reference map.
     *
     * @param pileupProbMap
     */
    public void setPileupProbMap(Map<String, Double> pileupProbMap);
}

/*
 * Holds four probability maps: a byte-keyed error map passed to the constructor, plus genotype,
 * genotype-transition and pileup maps that the constructor starts as empty HashMaps. Getters and
 * setters hand out and replace the map objects themselves, so callers and this object share state.
 * Two constants fix a nucleotide list and its size.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;


public class TransitionalProbabilities implements ITransitionalProbabilities
{
    /**
     * Arrays.asList gives a fixed-size list in the order A, G, C, T: set works, but add or remove
     * throws UnsupportedOperationException.
     */
    public static final List<String> NUCLEOTIDES = Arrays.asList("A", "G", "C", "T");
    /**
     * A boxed Integer equal to the size of NUCLEOTIDES.
     */
    public static final Integer NUM_NUCLEOTIDES = 4;
    // Emission probabilities for nucleotides
    Map<Byte, Double> baseErrorProbMap;

    // Hidden states and their probabilities
    protected Map<String, Map<Byte, Double>> genotypeProbsMap;

    // Transition probabilities between genotypes
    protected Map<String, Map<Byte, Double>> genotypeTransitionProbsMap;

    // Observation probabilities and sequence
    protected Map<String, Double> pileupProbMap;

    public void computePileupProbs(Map<Byte,Integer> baseCounts)
    {
        // no-op
    }
    public void computeGenotypeProbs(Map<Byte,Integer> baseCounts)
    {
        // no-op
    }
    public void computeGenotypeTransitionProbs(Map<Byte,Integer> baseCounts)
    {
        // no-op
    }
    public Double computeMultinomialProbs(Map<Byte,Integer> baseCounts, String genotype, Integer num_nonref_alleles)
    {
        return null;
    }
    public Double getTransProb(String fromType, String toType)
    {
        return null;
    }
    public String getAllelicType(String genotype)
    {
        return null;
    }

    public TransitionalProbabilities(Map<Byte, Double> baseErrorProbMap)
    {
        // Stored by reference, so later changes the caller makes to this map are seen here.
        this.baseErrorProbMap = baseErrorProbMap;
        this.genotypeProbsMap = new HashMap<String, Map<Byte, Double>>();
        this.genotypeTransitionProbsMap = new HashMap<String, Map<Byte, Double>>();
        this.pileupProbMap    = new HashMap<String, Double>();
    }


    /**
     * Returns the live map, not a copy, so edits made through it change this object's state.
     */
    public Map<Byte, Double> getBaseErrorProbMap() {
        return baseErrorProbMap;
    }

    public void setBaseErrorProbMap(Map<Byte, Double> baseErrorProbMap) {
        this.baseErrorProbMap = baseErrorProbMap;
    }

    public Map<String, Map<Byte, Double>> getGenotypeProbsMap() {
        return genotypeProbsMap;
    }

    public void setGenotypeProbsMap(Map<String, Map<Byte, Double>> genotypeProbsMap) {
        this.genotypeProbsMap = genotypeProbsMap;
    }

    public Map<String, Map<Byte, Double>> getGenotypeTransitionProbsMap() {
        return genotypeTransitionProbsMap;
    }

    public void setGenotypeTransitionProbsMap(Map<String, Map<Byte, Double>> genotypeTransitionProbsMap) {
        this.genotypeTransitionProbsMap = genotypeTransitionProbsMap;
    }

    public Map<String, Double> getPileupProbMap() {
        return pileupProbMap;
    }

    public void setPileupProbMap(Map<String, Double> pileupProbMap) {
        this.pileupProbMap = pileupProbMap;
    }


}

/*
 * Scores the genotypes of a three-allele locus against observed base counts. computeGenotypeProbs
 * uses each base's error probability to give the chance of reading each nucleotide under each
 * genotype. computePileupProbs turns those into a multinomial likelihood of the counts per
 * genotype, weighted by allelic type and normalised to sum to one. computeGenotypeTransitionProbs
 * multiplies the two into per-genotype, per-base values that getTransProb reads. The steps share
 * the inherited maps and must run in this order, since each step reads what the previous one
 * filled.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.util.CombinatoricsUtils;

public class TriTransitionalProbabilities extends TransitionalProbabilities {

    // all the possible genotypes
    public static final List<String> TRI_GENOTYPES = Arrays.asList("AAA", "AAC", "AAG", "AAT",
            "ACC", "ACG",
            "ACT", "AGG", "AGT", "ATT", "CCC", "CCG", "CCT", "CGG", "CGT", "CTT", "GGG", "GGT",
            "GTT", "TTT");

    // definition for three allelic homozygous as the three alleles are the same
    public static final String TRI_HOMOZYGOUS = "TRI_HOMOZYGOUS";

    // definition for semi-homozygous as two alleles are the same
    public static final String SEMI_HOMOZYGOUS = "SEMI_HOMOZYGOUS";

    // definition for tri-allelic heterozygous as all the three alleles in the genotype are all different from each other
    public static final String TRI_HETEROZYGOUS = "TRI_HETEROZYGOUS";

    /**
     * The compute methods look up every NUCLEOTIDES base in this error map and unbox the result,
     * so each base needs an entry.
     */
    public TriTransitionalProbabilities(Map<Byte, Double> baseErrorProbMap) {
        super(baseErrorProbMap);
    }

    /**
     * Calculate the probability distribution of bases for each genotype
     */
    @Override
    public void computeGenotypeProbs(Map<Byte, Integer> alleleCountMap) {

    // for homozygous , the correct allele: 1-Pe ; wrong ones: Pe/3
    // for heterozygous , the correct alleles: 1/3 - Pe/3 ; wrong one: Pe
    // for semi-homozygous , the allele present twice: 2/3 - Pe/2; the allele present once: 1/3 - Pe/2; wrong ones: Pe/2
        for (final String genotype : PedigreeTree.TRI_ORDERED_GENOTYPES) {
            // getAllelicType picks the formula; a type of "" matches no case and leaves this
            // genotype's map empty.
            String allelicType = getAllelicType(genotype);
            Map<Byte, Double> genotypeProbs = new HashMap<Byte, Double>();
            for (final String base : NUCLEOTIDES) {
                // Only the first character of each NUCLEOTIDES entry is used, cast to byte to
                // match the Byte keys of the error and count maps.
                Byte byteBase = (byte) base.charAt(0);
                Double pE = baseErrorProbMap.get(byteBase);
                switch (allelicType) {
                // For AAA, A gets 1 - pE and C, G and T get pE/3 each. pE is always the error
                // probability of the base being scored.
                case TriTransitionalProbabilities.TRI_HOMOZYGOUS:
                    if (genotype.contains(base)) {
                        genotypeProbs.put(byteBase, 1 - pE);
                    } else {
                        genotypeProbs.put(byteBase, pE / 3);
                    }
                    break;
                case TriTransitionalProbabilities.SEMI_HOMOZYGOUS:
                    if (genotype.contains(base)) {
                        // Occurrences are counted by the length removed: for AAC and base A, 3 - 1
                        // = 2, so A gets 0.666666 - pE/2, C gets 0.333333 - pE/2, and G and T get
                        // pE/2 each.
                        if (genotype.length() - genotype.replace(base, "").length() == 2) {
                            genotypeProbs.put(byteBase, 0.666666 - pE / 2);
                        } else {
                            genotypeProbs.put(byteBase, 0.333333 - pE / 2);
                        }
                    } else {
                        genotypeProbs.put(byteBase, pE / 2);
                    }
                    break;
                // For ACG, each of A, C and G gets 0.333333 - pE/3, and T gets pE.
                case TriTransitionalProbabilities.TRI_HETEROZYGOUS:
                    if (genotype.contains(base)) {
                        genotypeProbs.put(byteBase, 0.333333 - pE / 3);
                    } else {
                        genotypeProbs.put(byteBase, pE);
                    }
                    break;
                default:
                    break;
                }
                genotypeProbsMap.put(genotype, genotypeProbs);
            }
        }
    }

    @Override
    public void computeGenotypeTransitionProbs(Map<Byte, Integer> alleleCountMap) {
        // Pileup probabilities are recomputed here from genotypeProbsMap, so computeGenotypeProbs
        // must already have run with the same error map.
        computePileupProbs(alleleCountMap);
        for (final String genotype : genotypeProbsMap.keySet()) {
            @SuppressWarnings("unchecked")
            Map<Byte, Double> genotypeProbs = genotypeProbsMap.get(genotype);
            Map<Byte, Double> genotypeTransitionProbs = new HashMap<Byte, Double>();
            for (final String base : NUCLEOTIDES) {
                Byte byteBase = (byte) base.charAt(0);
                // Each value is the base probability under the genotype scaled by that genotype's
                // normalised weight; for example, 0.9 × 0.25 = 0.225.
                genotypeTransitionProbs.put(byteBase, genotypeProbs.get(byteBase)
                        * pileupProbMap.get(genotype));
            }
            genotypeTransitionProbsMap.put(genotype, genotypeTransitionProbs);
        }
    }

    /**
     * Calculate probability distribution of pileup among all the ordered genotypes
     */
    @Override
    public void computePileupProbs(Map<Byte, Integer> alleleCountMap) {

        // Total reads n for the multinomial coefficient; an empty map gives n = 0.
        Integer totalAlleleCount = 0;
        for (final Byte allele : alleleCountMap.keySet()) {
            totalAlleleCount += alleleCountMap.get(allele);
        }

        Double pileupProbSum = 0d;
        for (final String genotype : PedigreeTree.TRI_ORDERED_GENOTYPES) {
            Double numerator = computeMultinomialProbsA(alleleCountMap, genotype, totalAlleleCount);
            // if the result is NaN or zero, take the minimum value
            if (numerator.isNaN() || numerator == 0d) {
                // 0 * ln(0) is NaN when a zero count meets a zero probability, and exp underflows
                // to 0 for deep pileups. Double.MIN_VALUE keeps every genotype positive and the
                // sum below non-zero.
                numerator = Double.MIN_VALUE;
            }
            String allelicType = getAllelicType(genotype);
            switch (allelicType) {
            // The divisors 3 and 6 are the numbers of distinct orderings of three alleles with one
            // repeated (AAC, ACA, CAA) or all different (3!). Homozygous genotypes keep a weight
            // of 1.
            case SEMI_HOMOZYGOUS:
                numerator = numerator / 3;
                break;
            case TRI_HETEROZYGOUS:
                numerator = numerator / 6;
                break;
            case TRI_HOMOZYGOUS:
            default:
                break;
            }
            pileupProbMap.put(genotype, numerator);
            pileupProbSum += numerator;
        }
        // Normalising makes the weights sum to 1; raw values 0.2 and 0.6 become 0.25 and 0.75.
        for (final String genotype : PedigreeTree.TRI_ORDERED_GENOTYPES) {
            pileupProbMap.put(genotype, pileupProbMap.get(genotype) / pileupProbSum);
        }
    }

    /**
     * Calculate the multinomial probabilities for a certain genotype
     */
    @Override
    public Double computeMultinomialProbs(Map<Byte, Integer> alleleCountMap, String genotype,
            Integer totalAlleleCount) {
        // Exact variant; computePileupProbs calls computeMultinomialProbsA, not this method. The
        // coefficient n!/(k1!…km!) is built in BigInteger, and each division is exact when
        // totalAlleleCount is the sum of the counts.
        Map<Byte, Double> genotypeProbs = genotypeProbsMap.get(genotype);
        // Calculate factorial of totalAlleleCount
        BigInteger factTotalAllele = BigInteger.valueOf(1);
        for (int i = 1; i <= totalAlleleCount; i++) {
            factTotalAllele = factTotalAllele.multiply(BigInteger.valueOf(i));
        }
        // Calculate multiplicant of each fact of allelCount
        BigInteger allelesCountFact;
        for (final Byte allele : alleleCountMap.keySet()) {
            allelesCountFact = BigInteger.valueOf(1);
            Integer alleleCount = alleleCountMap.get(allele);
            for (int i = 1; i <= alleleCount; i++) {
                allelesCountFact = allelesCountFact.multiply(BigInteger.valueOf(i));
            }
            factTotalAllele = factTotalAllele.divide(allelesCountFact);
        }
        //Transfer factTotalAllele to double type 
        Double probs = factTotalAllele.doubleValue();
        // Calculate the probability
        for (final Byte allele : alleleCountMap.keySet()) {
            Integer alleleCount = alleleCountMap.get(allele);
            // Each allele key must have an entry in genotypeProbs. pow(p, 0) is 1, so zero counts
            // leave the product unchanged.
            probs = probs * Math.pow(genotypeProbs.get(allele), alleleCount);
        }

        return probs;
    }

    /**
     * Calculate the multinomial probabilities for a certain genotype, using logarithms
     */
    public Double computeMultinomialProbsA(Map<Byte, Integer> alleleCountMap, String genotype,
            Integer totalAlleleCount) {
        @SuppressWarnings("unchecked")
        Map<Byte, Double> genotypeProbs = this.genotypeProbsMap.get(genotype);
        Double lnProbs = 0d;
        // Works in logs so large factorials do not overflow: ln P = ln n! - Σ ln kᵢ! + Σ kᵢ ln pᵢ.
        // For A=2, C=1 with p_A=0.6 and p_C=0.3, this gives 3 × 0.36 × 0.3 = 0.324.
        lnProbs = CombinatoricsUtils.factorialLog(totalAlleleCount);
        for (final Byte allele : alleleCountMap.keySet()) {
            Integer alleleCount = alleleCountMap.get(allele);
            lnProbs -= CombinatoricsUtils.factorialLog(alleleCount);
        }
        for (final Byte allele : alleleCountMap.keySet()) {
            Integer alleleCount = alleleCountMap.get(allele);
            // A zero probability with a positive count adds -Infinity, so exp returns 0; with a
            // zero count the term is NaN.
            lnProbs += alleleCount * Math.log(genotypeProbs.get(allele));
        }
        return Math.exp(lnProbs);
    }

    /**
     * Get transitional probability
     */
    @Override
    public Double getTransProb(String genotype, String base) {
        // genotypeTransitionProbsMap must already hold genotype, as filled by
        // computeGenotypeTransitionProbs. Only the first character of base is used.
        Byte byteBase = (byte) base.charAt(0);
        return genotypeTransitionProbsMap.get(genotype).get(byteBase);
    }

    @Override
    public String getAllelicType(String genotype) {
        String allelicType = "";
        // Counts distinct characters: AAA gives 1, AAC gives 2 and ACG gives 3; any other count
        // returns the empty string.
        Set<String> bases = new HashSet<String>();
        for (int i = 0; i < genotype.length(); i++) {
            bases.add(genotype.substring(i, i + 1));
        }
        // if one allele, homozygous ; if two alleles, semi-homozygous; if three alleles, heterozygous
        switch (bases.size()) {
        case 1:
            allelicType = TriTransitionalProbabilities.TRI_HOMOZYGOUS;
            break;
        case 2:
            allelicType = TriTransitionalProbabilities.SEMI_HOMOZYGOUS;
            break;
        case 3:
            allelicType = TriTransitionalProbabilities.TRI_HETEROZYGOUS;
            break;
        default:
            break;
        }
        return allelicType;
    }

    /**
     * Plain accessors over the inherited maps; once a map is replaced, later compute calls write
     * into and read from the new one.
     */
    @Override
    public Map<Byte, Double> getBaseErrorProbMap() {
        return baseErrorProbMap;
    }

    @Override
    public void setBaseErrorProbMap(Map<Byte, Double> baseErrorProbMap) {
        this.baseErrorProbMap = baseErrorProbMap;
    }

    @Override
    public Map<String, Map<Byte, Double>> getGenotypeProbsMap() {
        return genotypeProbsMap;
    }

    @Override
    public void setGenotypeProbsMap(Map<String, Map<Byte, Double>> genotypeProbsMap) {
        this.genotypeProbsMap = genotypeProbsMap;
    }

    @Override
    public Map<String, Map<Byte, Double>> getGenotypeTransitionProbsMap() {
        return genotypeTransitionProbsMap;
    }

    @Override
    public void setGenotypeTransitionProbsMap(
            Map<String, Map<Byte, Double>> genotypeTransitionProbsMap) {
        this.genotypeTransitionProbsMap = genotypeTransitionProbsMap;
    }

    @Override
    public Map<String, Double> getPileupProbMap() {
        return pileupProbMap;
    }

    @Override
    public void setPileupProbMap(Map<String, Double> pileupProbMap) {
        this.pileupProbMap = pileupProbMap;
    }

}

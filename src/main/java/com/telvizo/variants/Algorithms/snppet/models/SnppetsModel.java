/*
 * Computes log10 genotype likelihoods for SNP and indel candidates from Phred base qualities and
 * DP4 read counts. The constructor turns a per-base error rate into two log10 terms, which
 * computeLog10Likelihoods and computeLog10IndelLikelihoods use as the prior weight of each true
 * base. The getGenotypeLikelihoods overloads take the four-entry base vector from
 * computeLog10Likelihoods and enumerate genotype pairs through MakePossibleGenotypes. For each
 * pair they weight its two base likelihoods by read counts and by the allele fraction, then add
 * the log10 result at the genotype's ordinal. getIndelGenotypeLikelihoods scores three indel
 * states and normalizes them, and extractRefHetHom picks the homozygous-reference, heterozygous
 * and homozygous-variant values out of a genotype-indexed array.
 */
package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.CandidateIndel;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.CommonPairSNP;
import com.telvizo.mutation.entities.DiploidGenotype;
import com.telvizo.variants.Algorithms.snppet.Genotyper;
import com.telvizo.variants.common.Utils;

import gnu.trove.map.hash.TByteIntHashMap;

import java.util.ArrayList;
import java.util.List;

public class SnppetsModel
{
    private double logLikelihoodOfNoALTs = 0.0;
    protected double log10MLE;
    protected double log10MAP;

    private double snpHet = 0.25;
    private int ploidy = 2;

    private  double log10_error_3 ;
    private  double log10_1_minus_error ;

    protected static final double log10_3 = Math.log10(3.0);

    public SnppetsModel(int ploidy, float error)
    {
        this.ploidy = ploidy;
        // For error 0.01 this is log10(0.01) - log10(3) ≈ -2.477, the error shared evenly over the
        // three other bases; error must lie strictly between 0 and 1 for this and the next term to
        // be finite.
        log10_error_3 = Math.log10(error) - log10_3;
        // For error 0.01 this is log10(0.99) ≈ -0.0044.
        log10_1_minus_error = Math.log10(1.0 - error);
    }

    /**
     * Priors come from Genotyper with the fixed snpHet of 0.25; the argument, not the ploidy
     * field, is passed on.
     */
    public double[] GetSNPPriors(int ploidy)
    {
        return Genotyper.computeAlleleFrequencyPriors(ploidy, snpHet);
    }

    /**
     * Turns a Phred quality into a log10 probability: Q20 is an error of 0.01, so a match gives
     * log10(0.99) ≈ -0.0044 and a mismatch gives -2 - 0.477 = -2.477. A quality of 0 on a match
     * gives log10(0), which is -Infinity, so computeLog10Likelihoods skips zero qualities.
     */
    protected double log10PofObservingBaseGivenChromosome(byte observedBase, byte chromBase, byte qual) {
        double logP;

        if ( observedBase == chromBase )
        {
            // the base is consistent with the chromosome -- it's prob is one minus the probability of an error
            logP = Math.log10(1 - Math.pow(10, (qual / -10.0)));
        } else {
            // the base is inconsistent with the chromosome -- it's prob is qual / -10 - log10(3)
            logP = qual / -10.0 + -log10_3;
        }

        return logP;
    }


    // Likelihoods are stored at the index given by Utils.simpleBaseToBaseIndex.
    protected double[] computeLog10Likelihoods(byte chromalt, byte chromalt_qual,
            byte chromref, byte chromref_qual)
    {
        double[] log10Likelihoods = new double[4];

        byte[] chromosomes
                = new byte[]{'A', 'T', 'G', 'C'};

        // For each base in the chromosome's alphabet A,T,G and C
        for (byte chrom : chromosomes)
        {
            // Each candidate base's likelihood is a sum over the four possible true bases, done in
            // linear space and turned back to log10 when stored.
            double likelihoodSum = 0.0;

            // Sum over every possible true base: prior of matching chrom,
            // plus the observation likelihoods of the alt and ref bases
            for (byte altChrom : chromosomes)
            {
                // The candidate base itself gets weight 1 - error and each of the other three gets
                // error/3, so the four weights add to 1.
                double thisLikelihood = chrom == altChrom ?
                        log10_1_minus_error
                        : log10_error_3;

                // A zero quality leaves that observation out; with both qualities zero every entry
                // reduces to log10 of the weights' sum, which is 0.
                if(chromalt_qual!=0)
                    thisLikelihood += log10PofObservingBaseGivenChromosome(chromalt, altChrom, chromalt_qual);

                if(chromref_qual!=0)
                    thisLikelihood += log10PofObservingBaseGivenChromosome(chromref, altChrom, chromref_qual);

                // Back to linear space so the four true-base terms can be added.
                likelihoodSum += Math.pow(10, thisLikelihood);
            }

            log10Likelihoods[Utils.simpleBaseToBaseIndex(chrom)] = Math.log10(likelihoodSum);
        }

        return log10Likelihoods;
    }
    /**
     * Returns {ref, alt} log10 scores, and an entry stays 0.0 when its quality or count is zero.
     * The ref entry is refCount * (1 - error), so 10 reads with error 0.01 give log10(9.9) ≈
     * 0.996. The alt entry is altCount * error/3 * the alt mismatch probability, so 5 reads at Q30
     * give 5 * 0.00333 * 0.000333 ≈ 5.56e-6, whose log10 is ≈ -5.26.
     */
    protected double[] computeLog10IndelLikelihoods(int refCount,byte chromref_qual,
            int altCount, byte chromalt_qual)
    {
        double[] log10IndelLikelihoods = new double[2];

        double log10_1_minus_noRef = log10_1_minus_error;
        double log10_1_minus_noAlt = log10_error_3;

        double log1ref =0.0, log2ref =0.0;
        if(chromref_qual!=0 && refCount!=0)
        {
            log2ref = Math.log10(1.0 - Math.pow(10, (chromref_qual / -10.0))); // noError
        }

        // Mismatch log10 for the alt quality, as in log10PofObservingBaseGivenChromosome: Q30
        // gives -3 - 0.477 = -3.477.
        double log10_3alt = chromalt_qual / -10.0 + -log10_3;

        double likelihood = 0.0, altLikelihood = 0.0;
        if( chromref_qual!=0 &&  refCount!=0)
        {
            likelihood += ((double)refCount * Math.pow(10, log10_1_minus_noRef + log1ref));
            log10IndelLikelihoods[0] = Math.log10(likelihood);
        }

        if(chromalt_qual != 0 && altCount != 0)
        {
            altLikelihood += ((double)altCount * Math.pow(10, log10_1_minus_noAlt + log10_3alt));
            log10IndelLikelihoods[1] = Math.log10(altLikelihood);
        }

        return log10IndelLikelihoods;
    }

    /**
     * Lists every unordered pair, repeats included, of bases with a nonzero count. Starting j at i
     * emits each pair once, so nonzero A and C yield {A,A}, {A,C} and {C,C}, in the map's key
     * order.
     */
    private List<byte[]> MakePossibleCombinations(CandidateSNP snp)
    {
        List<byte[]>   possibleSets = new ArrayList<byte[]>();

        TByteIntHashMap baseCounts = snp.getBaseCounts();
        byte[] observedBases = baseCounts.keys();
        for(int i = 0; i < observedBases.length; i++)
        {
            if(baseCounts.get(observedBases[i])!=0)
            {
                for(int j = i; j < observedBases.length; j++)
                {
                    if(baseCounts.get(observedBases[j])!=0)
                    {
                        possibleSets.add(new byte[]{observedBases[i],observedBases[j]});
                    }
                }
            }
        }

        return possibleSets;
    }
    /**
     * Makes the same pairs as MakePossibleCombinations but as DiploidGenotype values, plus one
     * ref/base genotype per counted base when ref reads exist. A pair can appear twice: with ref A
     * and a nonzero A count, (A,A) comes from both loops.
     */
    private List<DiploidGenotype> MakePossibleGenotypes(CandidateSNP snp, int totalRefCount)
    {
        List<DiploidGenotype> possibleSets = new ArrayList<DiploidGenotype>();

        TByteIntHashMap baseCounts = snp.getBaseCounts();
        // With no counts the list is empty, so callers return an array of zeros.
        if(baseCounts==null || baseCounts.isEmpty())
            return possibleSets;

        byte[] observedBases = baseCounts.keys();
        for(int i = 0; i < observedBases.length; i++)
        {


            if(baseCounts.get(observedBases[i])!=0)
            {
                for(int j = i; j < observedBases.length; j++)
                {
                    if(baseCounts.get(observedBases[j])!=0)
                    {
                        possibleSets.add(DiploidGenotype.createDiploidGenotype(observedBases[i],observedBases[j]));
                    }
                }
            }
        }

        if(totalRefCount==0)
            return possibleSets;

        // ref reads exist, so also add the ref/observed-base genotypes
        byte ref = snp.getRefAllele();
        for (int i = 0; i < observedBases.length; i++)
        {
            if(baseCounts.get(observedBases[i])!=0)
            {
                possibleSets.add(DiploidGenotype.createDiploidGenotype(ref,observedBases[i]));
            }
        }


        return possibleSets;
    }

    /**
     * A heterozygote that contains the ref scales its ref copy by 1 - allelicFreq and its other
     * copy by allelicFreq, while homozygotes and non-ref pairs halve each copy. Each copy is
     * weighted by its read count, and the log10 of the sum is stored. Genotypes that
     * MakePossibleGenotypes does not produce stay 0.0.
     */
    public double[] getGenotypeLikelihoods(CandidateSNP snp)
    {
        byte chromalt = snp.getAltAllele();
        byte chromalt_qual = (byte) snp.getAltQuality();
        byte chromref = snp.getRefAllele();
        byte chromref_qual = (byte) snp.getRefQuality();
        int[] dp4 = snp.getDP4();
        // The alt fraction here is one minus ref reads over getTotalDepth, not over the DP4 sum.
        // Depth 20 with 15 ref reads gives 0.25, so log10Divisor = log10(4) ≈ 0.602 and
        // log10Divisor2 = log10(4/3) ≈ 0.125. A fraction of 0 or 1 makes one divisor infinite.
        double allelicFreq = 1.0 - (double)(dp4[0]+dp4[1])/(double)snp.getTotalDepth();

        int totalRefCount = (dp4[0]+dp4[1]);
        double[] chromosomeLikelihoods = computeLog10Likelihoods(chromalt, chromalt_qual,
                chromref, chromref_qual);

        double log10Divisor = Math.log10(1.0 / allelicFreq );

        double log10Divisor2 = Math.log10(1.0 / (1.0 - allelicFreq) );


        double log10Of2 = Math.log10(2);
        double[] genotypeLikelihoods = new double[DiploidGenotype.values().length];
        TByteIntHashMap baseCounts = snp.getBaseCounts();
        for (DiploidGenotype g : MakePossibleGenotypes(snp,  totalRefCount))
        {
            double d1 = 0.0, d2 = 0.0;
            int count1 = 1, count2 = 1; // either a base count or the refCount
            if(g.base1 == chromref || g.base2 == chromref)
            {
                if(g.base1 == g.base2)
                {
                    // Homozygous ref: both copies use the ref count and are halved, so count 10
                    // and per-base likelihood L give 10·L/2 + 10·L/2 = 10·L.
                    d1 = d2 = log10Of2;
                    count1 = count2 = totalRefCount; // both bases are REF
                }
                else
                {
                    // Subtracting log10(1/(1-f)) multiplies the ref copy's linear likelihood by 1
                    // - f, and subtracting log10(1/f) multiplies the other copy by f; at f = 0.25
                    // the ref copy keeps 75%.
                    d1 = g.base1 == chromref ? log10Divisor2 : log10Divisor;
                    d2 = g.base2 == chromref ? log10Divisor2 : log10Divisor;
                    count1 = g.base1 == chromref ? totalRefCount : baseCounts.get(g.base1);
                    count2 = g.base2 == chromref ? totalRefCount : baseCounts.get(g.base2);
                }
            }
            else
            {
                // neither genotype is ref allele
                d1=d2 = log10Of2;
                count1 = baseCounts.get(g.base1);
                count2 = baseCounts.get(g.base2);
            }

            double likelihood = 0.0;
            likelihood += (double)count1 * Math.pow(10,chromosomeLikelihoods[Utils.simpleBaseToBaseIndex(g.base1)] - d1);
            likelihood +=(double) count2 * Math.pow(10, chromosomeLikelihoods[Utils.simpleBaseToBaseIndex(g.base2)] - d2);

            double log10L = Math.log10(likelihood);
            double dp4Log10L = log10L;

            // Math.abs stores the magnitude of the log10, so this overload's entries are
            // non-negative, unlike the signed sums of the CommonPairSNP overload; += adds again
            // for a genotype listed twice.
            genotypeLikelihoods[g.ordinal()] += Math.abs(dp4Log10L);
        }

        return genotypeLikelihoods;
    }
    /**
     * Index 0 scores the pair's primary alleles, qualities and DP4 counts, and any other index
     * uses the Norm fields. Both paths share the ref allele and base counts and follow the
     * CandidateSNP weighting, but they add the signed log10.
     */
    public double[] getGenotypeLikelihoods(CommonPairSNP snp, int index)
    {
        double[] genotypeLikelihoods = null;

        // Declared once for both paths; every branch of the loops sets all four before use, so no
        // value carries from one genotype to the next.
        double d1 = 0.0, d2 = 0.0;
        int count1 = 1, count2 = 1; // either a base count or the refCount
        if(index == 0)
        {
            byte chromalt = snp.getAltAllele();
            byte chromalt_qual = (byte) snp.getAltQuality();
            byte chromref = snp.getRefAllele();
            byte chromref_qual = (byte) snp.getRefQuality();
            int[] dp4 = snp.getDP4();
            // This is the alt share of the DP4 reads: {6,4,5,5} gives 10/20 = 0.5. Zero alt or
            // zero ref reads make a divisor below infinite.
            double allelicFreq = (double)(dp4[2]+dp4[3]) / (double)(dp4[0]+dp4[1]+dp4[2]+dp4[3]);

            int totalRefCount = (dp4[0]+dp4[1]);
            double[] chromosomeLikelihoods = computeLog10Likelihoods(chromalt, chromalt_qual,
                    chromref, chromref_qual);

            double log10Divisor = Math.log10(1.0 / allelicFreq);

            double log10Divisor2 = Math.log10(1.0 / (1.0 - allelicFreq));


            double log10Of2 = Math.log10(2);
            genotypeLikelihoods = new double[DiploidGenotype.values().length];
            TByteIntHashMap baseCounts = snp.getBaseCounts();
            for (DiploidGenotype g : MakePossibleGenotypes(snp,  totalRefCount))
            {
                if(g.base1 == chromref || g.base2 == chromref)
                {
                    if(g.base1 == g.base2)
                    {
                        d1 = d2 = log10Of2;
                        count1 = count2 = totalRefCount; // both bases are REF
                    }
                    else
                    {
                        d1 = g.base1 == chromref ? log10Divisor2 : log10Divisor;
                        d2 = g.base2 == chromref ? log10Divisor2 : log10Divisor;
                        count1 = g.base1 == chromref ? totalRefCount : baseCounts.get(g.base1);
                        count2 = g.base2 == chromref ? totalRefCount : baseCounts.get(g.base2);
                    }
                }
                else
                {
                    // neither genotype is ref allele
                    d1=d2 = log10Of2;
                    count1 = baseCounts.get(g.base1);
                    count2 = baseCounts.get(g.base2);
                }

                double likelihood = 0.0;
                likelihood += (double)count1 * Math.pow(10,chromosomeLikelihoods[Utils.simpleBaseToBaseIndex(g.base1)] - d1);
                likelihood +=(double) count2 * Math.pow(10, chromosomeLikelihoods[Utils.simpleBaseToBaseIndex(g.base2)] - d2);

                double log10L = Math.log10(likelihood);
                double dp4Log10L = log10L;

                genotypeLikelihoods[g.ordinal()] += dp4Log10L;
            }

            return genotypeLikelihoods;
        }

        // From here the normalized alt allele, qualities and DP4 are used, while the base counts
        // and the ref allele still come from the getters.
        byte chromalt = snp.altAlleleNorm;
        byte chromalt_qual = (byte) snp.altQualityNorm;
        byte chromref = snp.getRefAllele();
        byte chromref_qual = (byte) snp.refQualityNorm;
        int[] dp4Norm = snp.DP4Norm;
        // DP4Norm {3,3,2,2} gives 4/10 = 0.4, so log10Divisor ≈ 0.398 and log10Divisor2 ≈ 0.222.
        double allelicFreq = (double)(dp4Norm[2]+dp4Norm[3])/ (double)(dp4Norm[0]+dp4Norm[1]+dp4Norm[2]+dp4Norm[3]);

        int totalRefCount = (dp4Norm[0]+dp4Norm[1]);
        double[] chromosomeLikelihoods = computeLog10Likelihoods(chromalt, chromalt_qual,
                chromref, chromref_qual);

        double log10Divisor = Math.log10(1.0 / allelicFreq);

        double log10Divisor2 = Math.log10(1.0 / (1.0 - allelicFreq));


        double log10Of2 = Math.log10(2);
        genotypeLikelihoods = new double[DiploidGenotype.values().length];
        TByteIntHashMap baseCounts = snp.getBaseCounts();
        for (DiploidGenotype g : MakePossibleGenotypes(snp,  totalRefCount))
        {
            if(g.base1 == chromref || g.base2 == chromref)
            {
                if(g.base1 == g.base2)
                {
                    d1 = d2 = log10Of2;
                    count1 = count2 = totalRefCount; // both bases are REF
                }
                else
                {
                    d1 = g.base1 == chromref ? log10Divisor2 : log10Divisor;
                    d2 = g.base2 == chromref ? log10Divisor2 : log10Divisor;
                    count1 = g.base1 == chromref ? totalRefCount : baseCounts.get(g.base1);
                    count2 = g.base2 == chromref ? totalRefCount : baseCounts.get(g.base2);
                }
            }
            else
            {
                // neither genotype is ref allele
                d1=d2 = log10Of2;
                count1 = baseCounts.get(g.base1);
                count2 = baseCounts.get(g.base2);
            }

            double likelihood = 0.0;
            likelihood += (double)count1 * Math.pow(10,chromosomeLikelihoods[Utils.simpleBaseToBaseIndex(g.base1)] - d1);
            likelihood +=(double) count2 * Math.pow(10, chromosomeLikelihoods[Utils.simpleBaseToBaseIndex(g.base2)] - d2);

            double log10L = Math.log10(likelihood);
            double dp4Log10L = log10L;

            genotypeLikelihoods[g.ordinal()] += dp4Log10L;
        }
        return genotypeLikelihoods;
    }

    /**
     * Gets the log10 observation likelihoods for each HomRef, Het and HomVar.
     * @param likelihoods
     * @param refAllele
     * @param altAllele
     * @return
     */
    public static double[] extractRefHetHom(double[] likelihoods, byte refAllele, byte altAllele)
    {
        // Each of the three values stays 0.0 when no genotype matches. When several match, as for
        // a heterozygote stored in both base orders, the one latest in values() order wins. If
        // refAllele equals altAllele, all three return the homozygous entry.
        double homRef = 0.0;
        double het = 0.0;
        double homVar = 0.0;


        for (DiploidGenotype g : DiploidGenotype.values())
        {
            if(g.base1 == g.base2 && g.base1 == refAllele)
            {
                homRef = likelihoods[g.ordinal()];
            }
            if(g.base1 == refAllele && g.base2 == altAllele || (g.base1 == altAllele && g.base2 == refAllele))
            {
                het = likelihoods[g.ordinal()];
            }
            if(g.base1 == g.base2 && g.base1 == altAllele)
            {
                homVar = likelihoods[g.ordinal()];
            }
        }

        return new double[]{homRef, het, homVar};
    }
    public static double[] extractRefHetHom(double[] likelihoods, byte refAllele, byte altAllele, DiploidGenotype[] possibles)
    {
        double homRef = 0.0;
        double het = 0.0;
        double homVar = 0.0;


        // Only the given genotypes are scanned, but likelihoods is still indexed by ordinal, so it
        // must be sized like DiploidGenotype.values().
        for (DiploidGenotype g : possibles)
        {
            if(g.base1 == g.base2 && g.base1 == refAllele)
            {
                homRef = likelihoods[g.ordinal()];
            }
            if(g.base1 == refAllele && g.base2 == altAllele || (g.base1 == altAllele && g.base2 == refAllele))
            {
                het = likelihoods[g.ordinal()];
            }
            if(g.base1 == g.base2 && g.base1 == altAllele)
            {
                homVar = likelihoods[g.ordinal()];
            }
        }

        return new double[]{homRef, het, homVar};
    }

    /**
     * Adds the log prior to the log likelihood index by index, then normalizes with
     * Utils.logNormalize; priors must be at least as long as likelihoods.
     */
    private static double[] computePosteriors(final double[] likelihoods, final double[] priors) {
        double[] posteriors = new double[likelihoods.length];

        for (int i = 0; i < likelihoods.length; i++) {
            double mL = likelihoods[i];
            double mP = priors[i];
            posteriors[i] = mL + mP;
        }
        posteriors = Utils.logNormalize(posteriors, true,false);

        return posteriors;
    }


    public double[] getIndelGenotypeLikelihoods(CandidateIndel indel)
    {
        double[] genotypeLikelihoods = null;
        double allelicFreq;

        int[] dp4 = indel.getDP4();
        // This is the alt share of the reads without a pseudo-count, so zero alt or zero ref
        // reads give infinite divisors below.
        allelicFreq = (double)(dp4[2]+dp4[3]) / (double)(dp4[0]+dp4[1]+dp4[2]+dp4[3]);

        int refCount = dp4[0]+dp4[1];
        byte chromref_qual = (byte) indel.getRefQuality();
        byte chromalt_qual = (byte) indel.getAltQuality();
        int altCount = dp4[2]+dp4[3];

        double[] chromosomeLikelihoods = computeLog10IndelLikelihoods(refCount, chromref_qual, altCount, chromalt_qual);

        double log10Divisor = Math.log10(1.0 / allelicFreq);

        double log10Divisor2 = Math.log10(1.0 / (1.0 - allelicFreq));


        double log10Of2 = Math.log10(2);
        genotypeLikelihoods = new double[3]; // ref het var indel

        // alt reads relative to ref reads, with one pseudo-count on ref
        double altfreq = altCount / (refCount + 1.0);

        //
        // HOMREF 0
        // Pr(REF) ~ sum Pr(D|REF) + Pr(REF)
        double likelihood = 0.0;
        {
            // Both copies of a homozygous genotype are added, each halved by log10Of2.
            likelihood += (double) refCount * Math.pow(10, chromosomeLikelihoods[0] - log10Of2);
            likelihood += (double) refCount * Math.pow(10, chromosomeLikelihoods[0] - log10Of2);
            // Weighted by the ref share implied by altfreq: refCount 10 and altCount 2 give
            // altfreq 2/11 ≈ 0.182, so the sum keeps 81.8%.
            likelihood *= (1.0 - altfreq);
            // The added 1.0 keeps the log10 finite when there are no ref reads: the sum is then 0
            // and the entry becomes log10(1) = 0.
            likelihood += 1.0;
            double log10L = Math.log10(likelihood);
            genotypeLikelihoods[0] += log10L;
        }

        //
        // HETERO 1
        // Pr(het) ~ sum Pr(D|alt)*alt + sum Pr(D|ref)*ref
        likelihood = 0.0;
        {

            // The heterozygote scales ref reads by 1 - allelicFreq and alt reads by allelicFreq,
            // the same divisor scheme as the SNP overloads.
            likelihood += (double) refCount * Math.pow(10, chromosomeLikelihoods[0] - log10Divisor2);
            likelihood += (double) altCount * Math.pow(10, chromosomeLikelihoods[1] - log10Divisor);
            //
            if(altfreq < 0.2)
            {
                // this helps push the allelic freq down to 0.2 and towards 0
                likelihood *= altfreq;
            }
            // With altfreq 0.182 the het sum was multiplied by 0.182, lowering its log10 by about
            // 0.74; at 0.2 or above it is left unscaled.
            double log10L = Math.log10(likelihood);
            genotypeLikelihoods[1] += log10L;

        }

        //
        // HOMVAR 2
        // Pr(homvar) ~ sum Pr(D|alt)*alt
        likelihood = 0.0;
        {
            // homvar ~ sum altCount*pr(d|ALT)
            likelihood += (double)altCount * Math.pow(10, chromosomeLikelihoods[1] - log10Of2) ;
            likelihood += (double)altCount * Math.pow(10, chromosomeLikelihoods[1] - log10Of2) ;

            // Between 0.2 and 0.8 exclusive, the division removes the count weighting and leaves
            // 10 to the alt score, since the two halves add back to altCount copies. At exactly
            // 0.2 or 0.8 neither branch applies.
            if(altfreq>0.2 && altfreq < 0.8)
            {
                likelihood /= altCount;
            }

            else if(altfreq > 0.8)
            {
                // Above 0.8 the homRef and het log10 entries already stored are multiplied by 1 -
                // altfreq, so altfreq 0.9 scales them to a tenth.
                genotypeLikelihoods[0] = (genotypeLikelihoods[0] * (1-altfreq));
                genotypeLikelihoods[1] = (genotypeLikelihoods[1] * (1-altfreq));
                double log10L = Math.log10(likelihood)*2 * (altfreq);
            }

            double log10L = Math.log10(likelihood) ;

            genotypeLikelihoods[2] += log10L;

        }

        // Returns {homRef, het, homVar} after Utils.logNormalize with both flags false.
        return Utils.logNormalize(genotypeLikelihoods, false,false);
    }

}

package com.telvizo.variants.Algorithms.snppet.models;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Genotype;
import com.telvizo.mutation.entities.collections.Variants;
import com.telvizo.variants.Algorithms.factory.GenotypeFactory;
import com.telvizo.variants.Algorithms.factory.VariantsFactory;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Estimate;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;
import com.telvizo.variants.common.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Genotype likelihoods for diploid multi-allelic sites, computed by splitting the site
 * into independent bi-allelic contexts.
 */

public class DiploidMultiAllelicModel extends DiploidModel {
    /**
     * This is log10(1e-10), which equals -10.
     */
    private static final double MIN_LOG10_CONFIDENCE_TO_INCLUDE_ALLELE_IN_POSTERIOR = Math.log10(1e-10);
    private static final int[] BIALLELIC_NON_INFORMATIVE_PLS = new int[]{0, 0, 0};
    private static final CompareEstimatesByPNonRef compareEstimatesByPNonRef = new CompareEstimatesByPNonRef();
    private DiploidModel biAlleleExactModel = new DiploidModel(1);

    protected DiploidMultiAllelicModel(final int ploidy) {
        super(ploidy);
    }

    public static void main(@SuppressWarnings("unused") final String[] args) {
    }

    @Override
    public Estimate nonRefProbabilty(Variants variants, final double[] log10AlleleFrequencyPriors) {
        // There is one estimate per alt allele, in the order of the alleles in the variants.
        final List<Estimate> independentAlleles = computeAlleleIndependentExact(variants, log10AlleleFrequencyPriors);
        // An empty list means no bi-allelic context was produced, so an exception is thrown rather
        // than returning an estimate.
        if ( independentAlleles.size() == 0 )
            throw new IllegalStateException("Independent alleles model returned an empty list of results at VC " + variants);
        // With a single alt allele, the bi-allelic estimate is the result.
        if ( independentAlleles.size() == 1 )
            return independentAlleles.get(0);
        return null;
    }

    /**
     * Returns a list of independent estimates  for each of the alt alleles in vc
     *
     * The posterior is going to be only for the sufficient statistic values for each alt allele (from 0 -> 2N for the
     * ith alternative allele).  Importantly, posteriors for A/B are independent of A/C, so we can just
     * compute the conditional likelihoods P(D | AC = i).  The result is that our most likely state is just a simple
     * collection of the most likely state for each allele.  The nth state of the array is the state of the nth
     * allele (which is the (most likely state) + 1 for the ref).
     * <p/>
     * Note that we are treating the multi-allelic case as a series of independent binomials.  While not exactly true,
     * if you think about it it's essentially true.
     * <p/>
     * Note that genotype posteriors are not returned here, since they cannot be computed for
     * independent alleles.
     *
     * @param vc                   vc to compute the allele independent estimates
     * @param log10AlleleFrequencyPriors the prior over allele frequencies, a vector of length 2*nSamples
     * @return a list of Estimate for each alt allele in vc.
     */
    protected final List<Estimate> computeAlleleIndependentExact(
            final Variants vc,
            final double[] log10AlleleFrequencyPriors) {
        final List<Estimate> results = new LinkedList<Estimate>();

        // cycle through allele conditionals, and for each one:
        for ( final Variants conditionalVC : makeAlleleConditionalContexts(vc) ) {
            // estimate this alternate allele with the bi-allelic model
            final Estimate estimate = biAlleleExactModel.nonRefProbabilty(conditionalVC, log10AlleleFrequencyPriors);

            results.add(estimate);
        }

        return results;
    }


    /**
     * Returns a list of bi-allelic contexts that represent subcontexts of vc so that
     * each one has a single alt allele, covering each alt allele in turn in the order of vc.
     * A bi-allelic vc is returned as it is.
     *
     * @param vc the vc we want to decompose into independent biallelic subcontexts
     * @return the ordered list of biallelic subcontexts
     */
    protected final List<Variants> makeAlleleConditionalContexts(final Variants vc) {
        // This is the number of alt alleles, excluding the reference.
        final int alleleCount = vc.getNAlleles() - 1;

        // A site with a single alt needs no splitting, so the context is passed through unchanged.
        if ( alleleCount == 1 ) {
            // fast path for bi-allelic case.
            return Collections.singletonList(vc);
        } else {
            final List<Variants> vcs = new LinkedList<Variants>();
            // cycle through, generating a new vc for each alt allele we're interested in
            for ( int alt = 0; alt < alleleCount; alt++ ) {
                // add the subset context to the results
                vcs.add(biallelicCombinedGLs(vc, alt + 1));
            }
            return vcs;
        }
    }

    /**
     * Subset the variants to contain just the reference allele and the given alt allele,
     * combining the PLs of each genotype for that allele.
     *
     * @param oldVC        the original VC
     * @param originalAltAllele the alt allele we want to keep, with index
     * @return the subsetted VC
     */
    protected final Variants biallelicCombinedGLs(final Variants oldVC, final int originalAltAllele) {
        // A bi-allelic context already holds just one alt, so it is returned as it is and its
        // genotypes are not rebuilt.
        if ( oldVC.isBiallelic() )
            return oldVC;

        final int numAltAlleles = oldVC.getNAlleles() - 1;


        List<Genotype> orig_genotypes = oldVC.getGenotypes();
        List<Genotype> new_genotypes = new ArrayList<Genotype>(orig_genotypes.size());
        for ( final Genotype g : orig_genotypes ) {
            new_genotypes.add(combineGLs(g, originalAltAllele, numAltAlleles));
        }
        // Create new VC obj
        VariantsFactory builder = new VariantsFactory(oldVC);
        // Only add reference allele and alt allele to Alleles Set
        final Allele origAltAllele = oldVC.getAlternateAllele(originalAltAllele - 1);

        // The subset keeps only the reference and the chosen alt, in that order, to match the
        // three combined likelihoods per genotype.
        builder.alleles(Arrays.asList(oldVC.getReference(), origAltAllele));
        builder.genotypes(new_genotypes);
        return builder.make();
    }

    /**
     * Takes a Genotype and collapses its likelihoods to the three bi-allelic states
     * (hom ref, het, hom var) for one alt allele, all other alleles counting as reference.
     * Note that this method assumes that there's an likelihoods field.
     *
     * @param g               - genotype
     * @param originalAltAllele - Original alt allele
     * @param numAltAlleles
     * @return new Genotype
     */
    protected Genotype combineGLs(final Genotype g,
                                       final int originalAltAllele,
                                       final int numAltAlleles) {
        // Alt indices are 1-based here because index 0 is the reference allele, so the valid range
        // is 1..numAltAlleles.
        if ( originalAltAllele < 1 || originalAltAllele > numAltAlleles )
            throw new IllegalStateException("altIndex must be between 1 and nAlts " + numAltAlleles);

        // PLs are turned into log10 likelihoods and normalized into linear probabilities (the
        // false flags), so the per-genotype values can be added below; summing log values would be
        // meaningless.
        final double[] normalizedPr = Utils.logNormalize(Likelihood.fromPLs(g.getPL()).getAsVector(), false, false);

        double[] combinedPr = new double[3];
        for ( int index = 0; index < normalizedPr.length; index++  ) {

            // Each index in the full multi-allelic PL vector maps to an unordered allele pair; any
            // pair that does not contain the chosen alt allele is counted as hom ref, so other
            // alts act as reference.
            final Likelihood.PairLikelihood pair = Likelihood.getAllelePair(index);
            // With two alts and originalAltAllele 1, pairs 0/0, 0/2 and 2/2 add to hom ref, 0/1
            // and 1/2 add to het, and 1/1 alone is hom var.
            if ( pair.alleleIndex1 == originalAltAllele )
                if ( pair.alleleIndex2 == originalAltAllele )
                    combinedPr[2] = normalizedPr[index];  // hom var
                else combinedPr[1] += normalizedPr[index]; // het non ref something else
            else if ( pair.alleleIndex2 == originalAltAllele )
                combinedPr[1] += normalizedPr[index]; // het non ref is alt allele
            else combinedPr[0] += normalizedPr[index]; // hom ref

        }

        // Turning the summed probabilities back into log10 gives three bi-allelic likelihoods; a
        // state with zero combined probability becomes negative infinity.
        double[] gls = new double[3];
        for ( int i = 0; i < gls.length; i++ )
            gls[i] = Math.log10(combinedPr[i]);

        return new GenotypeFactory(g).PL(gls).alleles(dummy_diploid).make();
    }

    private static final class CompareEstimatesByPNonRef implements Comparator<Estimate> {
        @Override
        public int compare(final Estimate o1, final Estimate o2) {
            // Negating the comparison sorts estimates by descending log10 posterior of a nonzero
            // allele frequency, so the most likely non-reference allele comes first.
            return -1 * Double.compare(o1.getLog10PosteriorOfAFGT0(), o2.getLog10PosteriorOfAFGT0());
        }
    }

    /**
     * This is an estimate that also keeps the per-allele estimates it was built from.
     */
    private static class Estimates extends Estimate {
        final List<Estimate> supporting;

        private Estimates(final int[] alleleCountsofMLE,
                          final int alleleNumberOfMLE,
                          final List<Allele> alleles,
                          final double[] log10LofK,
                          final double[] log10PriorsOfAC,
                          final Map<Allele, Double> log10pNonRefByAllele,
                          final List<Estimate> supporting) {
            super(alleleCountsofMLE, alleleNumberOfMLE, alleles, log10LofK, log10PriorsOfAC, log10pNonRefByAllele);
            this.supporting = supporting;
        }

    }
}

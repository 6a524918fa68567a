package com.telvizo.variants.Algorithms.snppet;

import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.BAMRegion;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.Haplotype;
import com.telvizo.mutation.entities.collections.Alleles;
import com.telvizo.mutation.entities.collections.Calls;
import com.telvizo.mutation.entities.collections.Genotypes;
import com.telvizo.mutation.entities.collections.Variants;
import com.telvizo.mutation.entityhandlers.CoordinateReader;
import com.telvizo.variants.Algorithms.factory.GenotypeFactory;
import com.telvizo.variants.Algorithms.factory.ModelFactory;
import com.telvizo.variants.Algorithms.factory.VariantsFactory;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Estimate;
import com.telvizo.variants.Algorithms.snppet.likelihoods.PairwiseLikelihood;
import com.telvizo.variants.Algorithms.snppet.models.DiploidModel;
import com.telvizo.variants.Algorithms.snppet.models.Model;
import com.telvizo.variants.common.Utils;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.ArrayUtils;

/**
 * 'Genotyper' class objects will be used by snppet to process the assembled haplotypes and report the active alleles
 */
public class Genotyper {

    /**
     * Contamination fraction passed on when converting haplotype likelihoods to allele likelihoods
     */
    private double contamination = 0.1;

    /**
     * Ploidy of the sample.
     */
    private int ploidy = 2;
    /**
     * Heterozygous Snps
     */
    private double snpHet = 0.25;
    /**
     * Heterozygous Indels
     */
    private double indelHet = 0.25;

    /**
     * Standard threshold for emitting a call
     */
    public double STANDARD_CONFIDENCE_FOR_EMITTING = 30.0;
    /**
     * Standard threshold for calling alleles
     */
    public double STANDARD_CONFIDENCE_FOR_CALLING = 30.0;

    /**
     * Filter set to apply on the variant
     */
    private static final Set<String> filter = new HashSet<String>(1);

    /**
     * Symbolic variant allele that unassembled gappy regions will be stored as
     */
    private final static Allele SYMBOLIC_UNASSEMBLED_EVENT_ALLELE = Haplotype.create(new byte[]{0}, false);

    public double getIndelHet() {
        return indelHet;
    }

    public void setIndelHet(double indelHet) {
        this.indelHet = indelHet;
    }

    public double getSnpHet() {
        return snpHet;
    }

    public void setSnpHet(double snpHet) {
        this.snpHet = snpHet;
    }

    /**
     * Constructor specifying an end user customizable filter
     *
     * @param filter filter to be applied on the called variants
     */
    public Genotyper(String filter) {
        // The filter set is static, so every constructor call adds to the one set shared by all
        // instances; two instances built with different filters both apply the union of them.
        Genotyper.filter.add(filter);
    }

    /**
     * Default constructor
     */
    public Genotyper() {
        // Adding the same name twice leaves the set unchanged, so repeated default construction
        // does not grow it.
        Genotyper.filter.add("LOW_QUALITY");
    }

    /**
     * Function the get the genotype of the haplotype assembly.
     *
     * @param haplotypes            - haplotypes that were created through assembly of the reads
     * @param alleles               - map of read and their corresponding haplotype alleles with likelihoods
     * @param reads                 - input reads
     * @param refBases              - ref sequence bases
     * @param refLocation           - reference location of length equal to the read input
     * @param activeRegionWindow    - location of the active region
     * @param genomeLocParser       - helper method for genome location
     * @param activeAllelesToGenGen - list of given alleles to genotype; empty to genotype the assembled events instead
     * @return called variants list
     */
    public List<Calls> genotype(final List<Haplotype> haplotypes,
                                final Alleles alleles,
                                List<SAMRecord> reads,
                                byte[] refBases,
                                GenomicCoordinates refLocation,
                                GenomicCoordinates activeRegionWindow,
                                CoordinateReader genomeLocParser,
                                List<Variants> activeAllelesToGenGen) {
        Validate(haplotypes, alleles, reads, refBases, refLocation, activeRegionWindow, genomeLocParser, activeAllelesToGenGen);
        List<Calls> clippedVariants = new ArrayList<Calls>();
        // A non-empty given list switches the whole method to genotyping only those alleles;
        // assembled events are still generated on the haplotypes but their start positions are not
        // collected.
        boolean limitedGenotyping = !activeAllelesToGenGen.isEmpty();
        // A TreeSet keeps the start positions unique and visits them in ascending order, so calls
        // come out sorted by position.
        final TreeSet<Integer> startPosKeySet = new TreeSet<Integer>();
        // The counter gives each non-reference haplotype a distinct source name such as "HC0",
        // "HC1"; the priority list and merge rely on these names being unique.
        int hap = 0;

        // Assembled Alleles
        for (final Haplotype h : haplotypes) {
            // don't use reference haplotype
            if (h.isReference()) {
                continue;
            }
            // create the assembled alleles
            h.setVariantsMap(generateVariants(h,
                    h.getAlignmentStartHapwrtRef(),
                    h.getCigar(),
                    refBases,
                    h.getBases(),
                    refLocation,
                    "HC" + hap++));
            if (!limitedGenotyping) {
                // generateVariants returns an empty map for a negative alignment start, so such a
                // haplotype adds no positions.
                startPosKeySet.addAll(h.getVariantsMap().keySet());
            }
        }
        //Post Assembled alleles cleanup
        cleanUp(haplotypes);

        //Active alleles
        if (limitedGenotyping) { // Genotyping given alleles
            for (Variants vc : activeAllelesToGenGen) {
                // The start is cast to int to match the integer keys of the haplotype variant
                // maps.
                startPosKeySet.add((int) vc.getStart());
            }
        }

        for (int pos : startPosKeySet) {

            // only emit variants if they do not fall outside the boundaries specified by the active region.
            if (pos < activeRegionWindow.getStart() || pos > activeRegionWindow.getStop()) {
                continue;
            }
            //Either the haplotype or the active list of alleles
            List<Variants> eventsAtThisLoc = new ArrayList<Variants>();
            List<String> prioritizedList = new ArrayList<String>();

            if (!limitedGenotyping) {
                for (final Haplotype h : haplotypes) {
                    //Here we pull the event from the haplotype
                    final Variants vh = h.getVariantsMap().get(pos);
                    // continue if the haplotype does not have an event at the event start position
                    if (vh == null) {
                        continue;
                    }
                    // continue if there is already an event in the list with the same alleles
                    if (MatchingAlleles(eventsAtThisLoc, vh)) {
                        continue;
                    }

                    //All events from all the haplotypes are to added to construct the genotype
                    eventsAtThisLoc.add(vh);
                    prioritizedList.add(vh.getSource());

                }
            } else { // Genotyping Given alleles
                // use the given set of alleles

                hap = 0;
                for (Variants comp : activeAllelesToGenGen) {
                    if (comp.getStart() != pos) {
                        // Skipped entries still advance the index so names stay tied to list
                        // position.
                        hap++;
                        continue;
                    }

                    // we need to create a new VariantsFactory with only this alternate allele
                    // because the original VariantsFactory has all the alternate alleles for all variants at this location
                    int althap = 0;
                    for (Allele a : comp.getAlternateAlleles()) {

                        // Each alternate allele is split into its own biallelic event so it can be
                        // deduplicated and merged independently of the other alternates in the
                        // same record.
                        final List<Allele> alleles2 = new ArrayList<Allele>(2);
                        alleles2.add(comp.getReference());
                        alleles2.add(a);

                        // changed the source
                        final String newSource = "Comp" + hap + "Allele" + althap++;
                        final Variants vh = new VariantsFactory(comp).alleles(alleles2).source(newSource).make();


                        // Validate for the list of events
                        boolean isEventDuplicate = false;
                        for (Variants vh1 : eventsAtThisLoc) {
                            if (vh1.hasSameAllelesAs(vh)) {
                                isEventDuplicate = true;
                            }
                        }
                        if (!isEventDuplicate) {
                            prioritizedList.add(newSource);
                            eventsAtThisLoc.add(vh);
                        }
                    }
                    hap++;
                }

                // we now have a list of events for this start position

            }

            // A position can end up empty when its events were all duplicates or it has no given
            // alleles, and there is nothing to merge.
            if (eventsAtThisLoc.isEmpty()) {
                continue;
            }

            // Create the CandidateVariant mappings
            Map<CandidateVariant, List<Haplotype>> variantHaplotypeMap = createCandidateVariantMapper(pos, eventsAtThisLoc, haplotypes);

            // Generate a merged VariantsFactory from the events at this location
            //In order to calculate the likelihood, everything is converted to a list of haplotypes with relevant events
            validatePriorityList(prioritizedList, eventsAtThisLoc);
            Variants mergedVC = Utils.simpleMerge(eventsAtThisLoc, prioritizedList,
                    Utils.FilteredRecordMergeType.KEEP_IF_ANY_UNFILTERED,
                    Utils.GenotypeMergeType.PRIORITIZE,
                    false,
                    false,
                    null,
                    false,
                    false);

            // continue if the events at the current location could not be merged
            if (mergedVC == null) {
                continue;
            }

            // create the list of mapped alleles
            Map<Variants, Allele> cvariantMapping = new LinkedHashMap<Variants, Allele>();
            cvariantMapping.put(null, mergedVC.getReference());
            for (int alt = 0; alt < mergedVC.getAlternateAlleles().size(); alt++) {
                cvariantMapping.put(eventsAtThisLoc.get(alt), mergedVC.getAlternateAllele(alt));
            }


            //MEC
            Genotypes genotypesMEC = null;
            // Each merged allele is mapped to the haplotypes supporting it; the null key collects
            // reference-like and unclassified haplotypes.
            Map<Allele, List<Haplotype>> newalleles = MapAlleles(cvariantMapping, variantHaplotypeMap);
            Map<String, Alleles> alleleReadMatrix = HaplotypeToAlleleMap(alleles, newalleles, contamination, null);
            // This returns null when ploidy is not 2, and the builder then receives null
            // genotypes.
            genotypesMEC = calculateCandidateLikelihoods(alleleReadMatrix, mergedVC);


            mergedVC = new VariantsFactory(mergedVC).genotypes(genotypesMEC).make();

            // A call has to be made
            Model model = ModelFactory.CreateModel(12, false, 2);
            Calls call = calculateGenotypes(mergedVC, model, genomeLocParser);


            // Calls below the confidence level are dropped rather than returned filtered.
            if (call.passesConfidenceLevel) {
                clippedVariants.add(call);
            }


        }


        return clippedVariants;
    }

    /**
     * Main call is made here
     *
     * @param vc               - merged variants
     * @param model            - model used for calculation
     * @param genomeLocParser1 - used for genome loc
     * @return Called Variants
     */
    private Calls calculateGenotypes(final Variants vc, final Model model, final CoordinateReader genomeLocParser1) {
        //vc->Merged Variants with the genotype annotations
        final Estimate estimate = ((DiploidModel) model).nonRefProbabilty(vc, getPriors(model.getType(), 2));

        // Stays true until a polymorphic alternate allele is found
        boolean DefaultToAllelesThatAreNonRef = true;

        final List<Allele> calledAlleles = new ArrayList<Allele>(vc.getAlleles().size());
        final List<Integer> allelesCount = new ArrayList<Integer>(vc.getAlleles().size()); //Added to create Allele counts

        // Add reference allele
        calledAlleles.add(vc.getReference());
        for (int alt = 0; alt < estimate.getAllelesUsedInGenotyping().size(); alt++) {

            Allele a = estimate.getAllelesUsedInGenotyping().get(alt);
            if (a.isReference())//Reference has been previously added
            {
                continue;
            }

            // Only alternates whose phred-scaled polymorphism quality reaches the emitting
            // threshold are kept, together with their maximum-likelihood allele counts in the same
            // order.
            boolean isPolymorphic = estimate.isPolymorphicPhredScaledQual(a, STANDARD_CONFIDENCE_FOR_EMITTING);
            if (isPolymorphic) {
                calledAlleles.add(a);
                allelesCount.add(estimate.getMaxLikelihoodAlleleCounts(a));
                DefaultToAllelesThatAreNonRef = false;
            }
        }
        double PNonRef = Math.pow(10, estimate.getLog10PosteriorOfAFGT0());

        // QUAL is taken from the posterior of AF == 0 when an alternate allele was called, otherwise from AF > 0
        double phredScore = Math.abs(!DefaultToAllelesThatAreNonRef ? -10.0 * estimate.getLog10PosteriorOfAFEq0() : -10.0 * estimate.getLog10PosteriorOfAFGT0());

        GenomicCoordinates vcloc = genomeLocParser1.createGenomicCoordinates(vc);

        //Create the Base Variants with the original SNP
        VariantsFactory builder = new VariantsFactory("call", vcloc.getChr(), vcloc.getStart(), vcloc.getStop(), calledAlleles);
        // The error is stored as log10, so QUAL 35 becomes -3.5.
        builder.log10PError(phredScore / -10.0);
        if (!passesCallThreshold(phredScore))
            builder.filters(filter);


        builder.genotypes(Genotypes.subset(vc, calledAlleles, true));


        //Annotations for the SNP
        Map<String, Object> attributes = new HashMap<String, Object>();

        // propagate the existing attributes
        attributes.putAll(vc.getAttributes());

        if (allelesCount.size() > 0) {
            attributes.put("MLEAC", allelesCount);
            // The allele-number divisor is the called chromosome count of the record built so far;
            // the frequency is capped at 1.0. For example, a count of 1 over 2 chromosomes gives
            // 0.5.
            int an = builder.make().getCalledChrCount();

            ArrayList<Double> freqs = new ArrayList<Double>(allelesCount.size());
            for (Integer allel : allelesCount) {
                freqs.add(Math.min(1.0, (double) allel / an));
            }
            attributes.put("MLEAF", freqs);
        }

        builder.attributes(attributes);
        Variants calledVc = builder.make();

        // Confident when either QUAL or the phred-scaled non-reference posterior reaches the
        // calling threshold.
        return new Calls(calledVc, confidentlyCalled(phredScore, PNonRef));
    }

    /**
     * Compute the likelihood for each read against the alleles and return
     *
     * @param haplotypeLikelihoods Renamed from allele Genotype Likelihood Matrices
     * @param variants             Merged variants which have to be assessed
     * @return Genotypes by PL score, or null when the ploidy is not diploid
     */
    private Genotypes calculateCandidateLikelihoods(Map<String, Alleles> haplotypeLikelihoods, Variants variants) {

        final Genotypes genotypes = Genotypes.getInstance(1);

        final int variantsAlleleCnt = variants.getAlleles().size();
        // The number of unordered diploid genotypes over n alleles is n(n+1)/2; for 3 alleles that
        // is 6 entries.
        final double[] genotypeLikelihoodsLL = new double[variantsAlleleCnt * (variantsAlleleCnt + 1) / 2];

        if (ploidy == 2) {
            for (final Alleles entry : haplotypeLikelihoods.values()) {
                double[][] pl = PairwiseLikelihood.computeDiploidHaplotypeLikelihoods(entry, variants.getAlleles());
                // flatten the lower triangle of the pairwise matrix into PL order
                int idxIndex = 0;
                for (int j = 0; j < variantsAlleleCnt; j++) {
                    for (int k = 0; k <= j; k++) {
                        genotypeLikelihoodsLL[idxIndex++] = pl[j][k];
                    }
                }

                // The same array is reused for every entry; each genotype is given it after it has
                // been overwritten.
                genotypes.add(new GenotypeFactory().alleles(entry.getAlleles()).PL(genotypeLikelihoodsLL).make());
            }
            return genotypes;
        }
        return null;
    }

    /**
     * Input argument validation for the genotype function
     *
     * @param haplotypes               the haplotypes from the best assembly
     * @param alleles                  Allel to Read to likelihood Mapping
     * @param reads                    reads
     * @param refBases                 reference bases
     * @param refLoc                   refloc
     * @param activeRegionWindow       active region haplotypes
     * @param genomeLocParser          Prepresent the genome Loc
     * @param activeAllelesToGenotypes Alleles to genotype
     */
    private void Validate(final List<Haplotype> haplotypes,
                          final Alleles alleles,
                          List<SAMRecord> reads,
                          byte[] refBases,
                          GenomicCoordinates refLoc,
                          GenomicCoordinates activeRegionWindow,
                          CoordinateReader genomeLocParser,
                          List<Variants> activeAllelesToGenotypes) {
        if (haplotypes == null || haplotypes.isEmpty())
            throw new IllegalArgumentException("haplotypes input should be non-empty and non-null, got " + haplotypes);
        if (alleles == null || alleles.getLikelihoodReadMap().isEmpty())
            throw new IllegalArgumentException("haplotypeReadMap input should be non-empty and non-null, got " + alleles);
        if (refBases == null || refBases.length == 0)
            throw new IllegalArgumentException("ref bytes input should be non-empty and non-null, got " + refBases);
        // The reference length may match either the inclusive span (stop - start + 1) or the
        // exclusive span (stop - start).
        if (refLoc == null || refLoc.getStop() - refLoc.getStart() + 1 != refBases.length && refLoc.getStop() - refLoc.getStart() != refBases.length)
            throw new IllegalArgumentException(" refLoc must be non-null and length must match ref bytes, got " + refLoc);
        if (activeRegionWindow == null)
            throw new IllegalArgumentException("activeRegionWindow must be non-null, got " + activeRegionWindow);
        if (activeAllelesToGenotypes == null)
            throw new IllegalArgumentException("activeAllelesToGenotypes must be non-null, got " + activeAllelesToGenotypes);
        if (genomeLocParser == null)
            throw new IllegalArgumentException("genomeLocParser must be non-null, got " + genomeLocParser);
    }


    /**
     * Wrapper class that compares two Variants that come from a given position in the reference genome.
     */
    private static class CandidateVariant {
        /**
         * Variants to be wrapped
         */
        public Variants vc;

        /**
         * Parametrised constructor
         *
         * @param variantContext : Variants to be wrapped
         */
        public CandidateVariant(final Variants variantContext) {
            this.vc = variantContext;
        }

        @Override
        public boolean equals(final Object obj) {
            // Two wrappers are equal when both hold null, or both hold variants with the same
            // alleles; positions are not compared.
            return obj instanceof CandidateVariant &&
                    (((CandidateVariant) obj).vc == null && this.vc == null ||
                            (((CandidateVariant) obj).vc != null && this.vc != null && ((CandidateVariant) obj).vc.hasSameAllelesAs(this.vc)));
        }

        @Override
        public int hashCode() {
            // The hash uses only the alleles so it stays consistent with equals; the null wrapper
            // hashes to -1.
            return vc == null ? -1 : vc.getAlleles().hashCode();
        }


    }

    /**
     * Generate a list of variants for the haplotype using alignment to the reference haplotype
     * Cigar mapping to perform this operation is used here
     * Each variants is identified with the same source name as the haplotypes
     *
     * @param haplotype            - the haplotype the variants are generated for
     * @param startHaplotypeWrtRef - index within the reference bases
     * @param cigar                - cigar describing the alignment to the reference sequence
     * @param reference            -  bases of the reference sequence that have the same span as the cigar
     * @param alternate            - bases of the alternate chain to align to the reference
     * @param refLoc               - genome location for the referenced bases
     * @param sourceNameToAdd      - name to be added source for the variants
     * @return variants keyed by their start position, or an empty map if the start index is negative
     */
    protected static Map<Integer, Variants> generateVariants(final Haplotype haplotype, final int startHaplotypeWrtRef, final Cigar cigar, final byte[] reference, final byte[] alternate, final GenomicCoordinates refLoc, final String sourceNameToAdd) {
        final Map<Integer, Variants> variantMap = new LinkedHashMap<Integer, Variants>();
        final int startPosRefWRTHaplotype = startHaplotypeWrtRef;
        if (startPosRefWRTHaplotype < 0) {
            return variantMap;
        }

        // refPos indexes the reference bases and altPos the haplotype bases; each CIGAR operator
        // advances one or both.
        int refPos = startPosRefWRTHaplotype;
        int altPos = 0;

        for (int ndx = 0; ndx < cigar.numCigarElements(); ndx++) {
            final CigarElement ce = cigar.getCigarElement(ndx);
            final int elementLength = ce.getLength();
            switch (ce.getOperator()) {
                case I:

                    final List<Allele> insertionAlleles = new ArrayList<Allele>();
                    // Insertions and deletions are anchored one base to the left, so refPos must
                    // be at least 1 here or the index reads out of range.
                    final int insertionStart = refLoc.getStart() + refPos - 1;
                    final byte refByte = reference[refPos - 1];
                    if (Utils.isRegularBase(refByte)) {
                        insertionAlleles.add(Haplotype.create(new byte[]{refByte}, true));
                    }
                    // An insertion at the first or last CIGAR element gets the symbolic allele
                    // instead of a real alternate.
                    if (ndx != 0 && ndx != cigar.getCigarElements().size() - 1) { // insertions at the beginning/end of the haplotype have no reference base to anchor to
                        final byte[] insertionAlternateBases = ArrayUtils.addAll(ArrayUtils.add(new byte[]{}, reference[refPos - 1]), Arrays.copyOfRange(alternate, altPos, altPos + elementLength));
                        if (Utils.isAllRegularBases(insertionAlternateBases))
                            insertionAlleles.add(Haplotype.create(insertionAlternateBases, false));
                    } else {
                        // we cannot handle this yet and it should have been filtered out of the "good" region list
                        insertionAlleles.add(SYMBOLIC_UNASSEMBLED_EVENT_ALLELE);
                    }

                    // With an irregular anchor base there is no reference allele, so only a pair
                    // with both a reference and an alternate is stored.
                    if (insertionAlleles.size() == 2) { // found a proper ref and alt allele
                        variantMap.put(insertionStart, new VariantsFactory(sourceNameToAdd, refLoc.getChr(), insertionStart, insertionStart, insertionAlleles).make());
                    }
                    altPos += elementLength;
                    break;
                case S:
                    altPos += elementLength;
                    break;
                case D:
                    // The reference allele spans the padding base plus the deleted bases, refPos-1
                    // up to refPos+length exclusive; a 2-base deletion at refPos 10 copies indices
                    // 9 through 11.
                    final byte[] deletionBases = Arrays.copyOfRange(reference, refPos - 1, refPos + elementLength); // add padding base
                    final List<Allele> deletionAlleles = new ArrayList<Allele>();
                    final int deletionStart = refLoc.getStart() + refPos - 1;
                    final byte refByteDeletion = reference[refPos - 1];
                    if (Utils.isRegularBase(refByteDeletion) && Utils.isAllRegularBases(deletionBases)) {
                        deletionAlleles.add(Haplotype.create(deletionBases, true));
                        deletionAlleles.add(Haplotype.create(new byte[]{refByteDeletion}, false));
                        variantMap.put(deletionStart, new VariantsFactory(sourceNameToAdd, refLoc.getChr(), deletionStart, deletionStart + elementLength, deletionAlleles).make());
                    }

                    refPos += elementLength;
                    break;
                case M:
                case EQ:
                case X:
                    // Matching stops at the end of the reference, so bases past it are never
                    // compared.
                    for (int i = 0; i < elementLength && refPos < reference.length; i++) {

                        try {
                            final byte refByte2 = reference[refPos];
                            final byte altByte = alternate[altPos];
                            if (refByte2 != altByte) { // SNP!
                                if (Utils.isRegularBase(refByte2) && Utils.isRegularBase(altByte)) {
                                    final List<Allele> snpAlleles = new ArrayList<Allele>();
                                    snpAlleles.add(Haplotype.create(new byte[]{refByte2}, true));
                                    snpAlleles.add(Haplotype.create(new byte[]{altByte}, false));
                                    variantMap.put(refLoc.getStart() + refPos, new VariantsFactory(sourceNameToAdd, refLoc.getChr(), refLoc.getStart() + refPos, refLoc.getStart() + refPos, snpAlleles).make());
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // On an exception the positions are not advanced, so the loop moves on
                            // without stepping refPos or altPos.
                            continue;
                        }

                        refPos++;
                        altPos++;
                    }
                    break;
                default:
                    // H, N and P operators are not handled and abort variant generation for the
                    // haplotype.
                    throw new RuntimeException("Unsupported cigar operator created during SW alignment: " + ce.getOperator());
            }
        }

        return variantMap;
    }

    /**
     * Clean up the assembled haplotypes
     *
     * @param haplotypes - set of assembled haplotypes
     */
    protected static void cleanUp(List<Haplotype> haplotypes) {
        // Remove haplotypes carrying a symbolic (unassembled) event at a position where
        // any haplotype has an indel or MNP
        List<Haplotype> removeableHaplotypes = new ArrayList<Haplotype>();
        for (Haplotype hap : haplotypes) {
            for (Variants mutation : hap.getVariantsMap().values()) {
                if (mutation.isSymbolic()) {
                    for (Haplotype removeableHap : haplotypes) {
                        for (Variants removeableHapMutation : removeableHap.getVariantsMap().values()) {
                            if (mutation.getStart() == removeableHapMutation.getStart() && (removeableHapMutation.isIndel() || removeableHapMutation.isMNP())) {
                                // The break leaves only the innermost loop, so a haplotype can be
                                // added more than once; removeAll drops every copy.
                                removeableHaplotypes.add(hap);
                                break;
                            }
                        }
                    }
                }

            }
        }
        haplotypes.removeAll(removeableHaplotypes);
    }

    /**
     * Check if the variants can be added to a list
     *
     * @param allelleList existing list of events discovered
     * @param vh          single event ready to be added into the list
     * @return true if an event with the same alleles is already in the list
     */
    protected static boolean MatchingAlleles(List<Variants> allelleList, Variants vh) {
        boolean violateAllele = false;
        for (Variants a : allelleList) {
            if (a.hasSameAllelesAs(vh)) {
                violateAllele = true;
            }
        }
        return violateAllele;
    }

    protected static Map<Allele, List<Haplotype>> MapAlleles(Map<Variants, Allele> alleleMapper, Map<CandidateVariant, List<Haplotype>> haplotypeMapper) {
        final Map<Allele, List<Haplotype>> alleleHaplotypeMap = new LinkedHashMap<Allele, List<Haplotype>>();

        for (final Map.Entry<Variants, Allele> mapper : alleleMapper.entrySet()) {
            CandidateVariant key = new CandidateVariant(mapper.getKey());
            // Events with no supporting haplotypes get a null list, which HaplotypeToAlleleMap
            // would dereference.
            alleleHaplotypeMap.put(mapper.getValue(), haplotypeMapper.get(key));
        }
        return alleleHaplotypeMap;
    }

    protected Map<String, Alleles> HaplotypeToAlleleMap(final Alleles alleles, final Map<Allele, List<Haplotype>> alleleHaplotypeMap, double downSamplingFraction, final PrintStream output) {
        //Convert the Haplotype to Allele ...
        final Map<String, Alleles> alleleReadMap = new LinkedHashMap<String, Alleles>();

        final Alleles alleleLikelihoodMatrix = new Alleles();


        for (final Map.Entry<Allele, List<Haplotype>> alleleListEntry : alleleHaplotypeMap.entrySet()) {

            for (final Map.Entry<SAMRecord, Map<Allele, Double>> entry : alleles.getLikelihoodReadMap().entrySet()) {

                // best likelihood of the read over the haplotypes supporting this allele
                double maxLikelihood = Double.NEGATIVE_INFINITY;
                for (Map.Entry<Allele, Double> a : entry.getValue().entrySet()) {
                    // A read with no likelihood for any supporting haplotype keeps negative
                    // infinity for that allele.
                    if (alleleListEntry.getValue().contains(new Haplotype(a.getKey())))
                        maxLikelihood = Math.max(maxLikelihood, a.getValue());
                }

                alleleLikelihoodMatrix.add(entry.getKey(), alleleListEntry.getKey(), maxLikelihood);
            }

        }

        //Hard coding to Sample as there is only one Sample
        alleleReadMap.put("sample", alleleLikelihoodMatrix);
        return alleleReadMap;
    }

    //based on the Model this has to be generalised into a choose prior method
    protected double[] getPriors(String type, int samples) {
        if (type.toUpperCase().equals("SNP"))
            return computeAlleleFrequencyPriors(samples, snpHet);
        else if (type.toUpperCase().equals("INDEL"))
            return computeAlleleFrequencyPriors(samples, indelHet);
        else {
            throw new IllegalArgumentException("Unexpected Model Type ");
        }
    }

    /**
     * Heterozygosity based prior for Theta (probability of site being Heterozygous)
     *
     * @param N   sample size
     * @param heterozygosity Population Mutation Rate
     * @return allele frequency prior for each possible frequency (AF = 0/N, 1/N, 2/N, ..., N/N)
     */
    public static double[] computeAlleleFrequencyPriors(final int N, final double heterozygosity) {
        // Entry i is log10(theta/i) for i >= 1, and entry 0 takes the remaining mass; with N=2 and
        // theta 0.25 this gives log10(0.25), log10(0.125) and log10(0.625).
        final double[] P = new double[N + 1];
        double sum = 0.0;
        for (int i = 1; i <= N; i++) {
            final double value = heterozygosity / (double) i;
            P[i] = Math.log10(value);
            sum += value;
        }
        P[0] = Math.log10(1.0 - sum);
        return P;
    }

    public static void main(String[] args) {
        System.out.println("tes");
    }

    protected static Map<CandidateVariant, List<Haplotype>> createCandidateVariantMapper(int currentPosition, List<Variants> eventsAtThisLoc, List<Haplotype> haplotypes) {

        final Map<CandidateVariant, List<Haplotype>> variantHaplotypeMap = new LinkedHashMap<CandidateVariant, List<Haplotype>>(eventsAtThisLoc.size() + 1);
        Variants firstVC = eventsAtThisLoc.get(0);

        //Null Map -> Default Mapping for each newly discovered SNP
        CandidateVariant nullMapping = new CandidateVariant(null);
        variantHaplotypeMap.put(nullMapping, new ArrayList<Haplotype>());
        for (Variants vc : eventsAtThisLoc)
            variantHaplotypeMap.put(new CandidateVariant(vc), new ArrayList<Haplotype>());


        // most of the time one haplotype could support multiple haplotypes. during the matrix calculation, we will take the best read-haplotype score anyways
        List<Haplotype> unclassifiedHaplotypes = new ArrayList<Haplotype>(haplotypes.size());
        for (final Haplotype h : haplotypes) {
            //Artificial haplotypes
            if (h.isArtificialHaplotype() && currentPosition == h.getArtificialAllelePosition()) {
                final List<Allele> artificialAlleles = new ArrayList<Allele>(2);
                artificialAlleles.add(h.getArtificialRefAllele());
                artificialAlleles.add(h.getArtificialAltAllele());
                final Variants artificialRefVC = new VariantsFactory().source("artificialHaplotype").alleles(artificialAlleles).loc(firstVC.getChr(), firstVC.getStart(), firstVC.getStart() + h.getArtificialRefAllele().length() - 1).make();

                final CandidateVariant artificialCV = new CandidateVariant(artificialRefVC);
                if (variantHaplotypeMap.containsKey(artificialCV)) {
                    variantHaplotypeMap.get(artificialCV).add(h);
                }
            } else if (h.getVariantsMap().get(currentPosition) == null) {
                unclassifiedHaplotypes.add(h);
            } else {
                // assign the haplotype to the event with the same alleles
                boolean classifiedHaplotypes = false;
                for (final Variants vcArtifact : eventsAtThisLoc) {
                    if (h.getVariantsMap().get(currentPosition).hasSameAllelesAs(vcArtifact)) {
                        final CandidateVariant candidatedVariant = new CandidateVariant(vcArtifact);
                        variantHaplotypeMap.get(candidatedVariant).add(h);
                        classifiedHaplotypes = true;
                        break;
                    }
                }
                // if the haplotype does not have a match in one of the events, classify it below
                if (!classifiedHaplotypes) {
                    unclassifiedHaplotypes.add(h);
                }
            }
        }

        for (final Haplotype h : unclassifiedHaplotypes) {
            CandidateVariant updateEntry = new CandidateVariant(null);
            for (final Map.Entry<CandidateVariant, List<Haplotype>> elem : variantHaplotypeMap.entrySet()) {
                if (elem.getKey().equals(nullMapping))
                    continue;
                // use the first event whose haplotype's variants are all contained in this haplotype
                if (isSubSetOf(elem.getValue().get(0).getVariantsMap(), h.getVariantsMap(), true)) {
                    updateEntry = elem.getKey();
                    break;
                }
            }
            // When no event matches, the haplotype falls back to the null (reference) entry.
            variantHaplotypeMap.get(updateEntry).add(h);

        }

        return variantHaplotypeMap;

    }

    protected static boolean isSubSetOf(Map<Integer, Variants> subSet, Map<Integer, Variants> superSet, boolean exactMatch) {
        for (final Map.Entry<Integer, Variants> elem : subSet.entrySet()) {
            final Variants superSetElem = superSet.get(elem.getKey());

            if (superSetElem == null) {
                return false;
            }

            List<Allele> alternateElements = superSetElem.getAlternateAlleles();
            if (exactMatch) {
                // With exact matching, alternates are padded with extra reference bases so alleles
                // of different reference length compare equal.
                alternateElements = resolveAlternateAlleles(new Haplotype(elem.getValue().getReference()), superSetElem.getReference(), alternateElements);
            }

            // Only the first alternate of each subset event is checked.
            if (!alternateElements.contains(elem.getValue().getAlternateAllele(0))) {
                return false;
            }

        }
        return true;

    }

    private static List<Allele> resolveAlternateAlleles(Haplotype refBase, Allele baseRef, List<Allele> alternateAlleles) {
        final List<Allele> newList = new ArrayList<Allele>(alternateAlleles.size());
        List<Haplotype> rehapAlleles = new ArrayList<Haplotype>(alternateAlleles.size());
        for (Allele a : alternateAlleles) {
            rehapAlleles.add(new Haplotype(a));
        }
        // compare ref



        if (refBase.length() <= baseRef.length()) // alt is a deletion or SNP
            return alternateAlleles;

        byte[] extraBases = Arrays.copyOfRange(refBase.getBases(), baseRef.length(), refBase.length());

        for (Haplotype a : rehapAlleles) {
            // extend each alternate allele with the extra reference bases
            newList.add(Haplotype.extend(a, extraBases));
        }


        return newList;
    }

    private void validatePriorityList(List<String> priorityList, List<Variants> eventsAtthisLoc) {
        for (Variants e : eventsAtthisLoc) {
            if (!priorityList.contains(e.getSource())) {
                throw new RuntimeException(" Something went wrong in the merging of alleles.");
            }
        }
        for (String s : priorityList) {
            boolean found = false;
            for (Variants e : eventsAtthisLoc) {
                if (e.getSource().equals(s))
                    found = true;
            }
            if (!found)
                throw new RuntimeException("Event added to priority list but wasn't found on any haplotype. Something went wrong in the merging of alleles.");
        }
    }

    /**
     * Should we emit a variant with less than minimum confidence but still create a variants factory record.
     *
     * @param QUALscore            - The variant record quality value
     * @param DefaultAlleleEnabled - Flag to check if there is any Default alleles and no ref alleles
     * @return true if we should emit the variants record
     */
    protected boolean passesEmitThreshold(double QUALscore, boolean DefaultAlleleEnabled) {
        return (!DefaultAlleleEnabled && QUALscore >= Math.min(STANDARD_CONFIDENCE_FOR_CALLING, STANDARD_CONFIDENCE_FOR_EMITTING));
    }

    protected boolean passesCallThreshold(double QUALscore) {
        return QUALscore >= STANDARD_CONFIDENCE_FOR_CALLING;
    }

    //Needs to be passed by Qual score check for the Error rate assessment
    protected boolean confidentlyCalled(double phredQuality, double posterior) {
        return (phredQuality >= STANDARD_CONFIDENCE_FOR_CALLING || Utils.phredScaleErrorRate(posterior) >= STANDARD_CONFIDENCE_FOR_CALLING);
    }


    /**
     * Function the get the genotype of the haplotype assembly.
     *
     * @param haplotypes
     * @param alleles
     * @param region
     * @param samReader
     * @param activeAllelesToGenGen
     * @return called variants list
     */
    public List<Calls> genotype(final List<Haplotype> haplotypes,
                                final Alleles alleles,
                                BAMRegion region,
                                SamReader samReader,
                                List<Variants> activeAllelesToGenGen) {
        List<Calls> clippedVariants = new ArrayList<Calls>();

        GenomicCoordinates refLocation = region.getRefLocation().getCoordinatesForRegion();
        GenomicCoordinates extendedLocation = region.getExtendedrefLocation().getCoordinatesForRegion();

        CoordinateReader coordinateReader = new CoordinateReader(samReader.getFileHeader().getSequenceDictionary());
        try {
            List<SAMRecord> reads = region.getReads();
            clippedVariants = genotype(haplotypes,
                    alleles,
                    reads,
                    region.getSequence(),
                    refLocation,
                    extendedLocation,
                    coordinateReader,
                    activeAllelesToGenGen);
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<Calls>();
        }
        return clippedVariants;
    }


}

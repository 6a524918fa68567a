/*
 * Turns the variant candidates of a Locus into VCF records, and reads tab-separated region files
 * into sorted Locus arrays or padded htsjdk intervals. getMultiAlleleVCFEntries groups SNP,
 * deletion and insertion candidates by position and hands each group to a single- or
 * multi-candidate builder. Each builder writes the columns through INFO plus a GT:PL:GQ sample
 * from SnppetsModel likelihoods, then parses the text into a VcfEntry. The region readers append a
 * one-base sentinel locus and sort the result. AssignBaitAndPaddingStatus later reads the unpadded
 * bounds and SNP tracks that the Locus[] overload of getUnPaddedCoordsAssignedForAIO and
 * AnnotateCoordinatesWithSNPTrack write into loci.
 */
package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.fileIterator.VcfFileIterator;
import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.entities.KnownVariantEntry;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.PrecisStrings;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.surecall.SamBamUtil;
import com.telvizo.variants.Algorithms.snppet.likelihoods.Likelihood;
import com.telvizo.variants.Algorithms.snppet.models.SnppetsModel;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;
import com.telvizo.variants.common.Utils;

import htsjdk.samtools.util.Interval;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Every member is static and the class stores nothing besides its constants. The objects that
 * change are the Locus and candidate arguments, such as the knownState of a candidate whose
 * quality score comes out at zero.
 */
public class LocusUtils {

    /**
     * These are the INFO keys and values written by AssignBaitAndPaddingStatus,
     * ResolvePaddingForSNP and ResolvePaddingForRegion. REGION_PADDING holds the key text
     * REGION_PADDING_INDEX.
     */
    private static final String PROBE_TYPE = "PROBE_TYPE";
    private static final String PADDINGINFO = "PADDINGINFO";
    private static final String SNP_SPECIFIC = "SNP_SPECIFIC";
    private static final String GENERIC = "GENERIC";
    private static final String SNP_PROBE_PADDING_INDEX = "SNP_PROBE_PADDING_INDEX";
    private static final String REGION_PADDING = "REGION_PADDING_INDEX";
    /**
     * This is the floor used by logNormalize. A log10 probability below it, or an infinite one, is
     * replaced by the raw difference from the vector's maximum.
     */
    public static final double LOG10_P_OF_ZERO = -1e6;


    /**
     * Returns the VCF entries for one locus, or an empty list when the locus reports no variants.
     * Candidates are grouped into a position-keyed map. Single-candidate positions go through
     * getUnmixedVcfEntry and multi-candidate positions through getMixedVcfEntries, and
     * vcfEntryCounter numbers entries in the order they are produced. An exception from
     * getUnmixedVcfEntry, such as "invalid alt", leaves this method rather than being skipped.
     */
    public static List<VcfEntry> getMultiAlleleVCFEntries(Locus locus, String bam, SnppetsFilter filter, VcfFileIterator vcffile) throws Exception {
        List<VcfEntry> entries = new ArrayList<VcfEntry>();
        int altReadsThresh = filter.altReadsThresh;

        if (locus.HasVariants() == false) return entries;
        // The map starts empty so that deletions and insertions can still be grouped when the
        // locus has no SNPs.
        ConcurrentHashMap<Integer, List<CandidateSNP>> cds = new ConcurrentHashMap<>();
        List<CandidateSNP> SNP_2AL = null;
        if (locus.hasSNP) {
            SNP_2AL = locus.getCandidateSNPS();

            // Replaces the empty map with SNP candidates keyed by position. The deletion and
            // insertion steps below add to this same map.
            cds = SeparateDiAndMultiAllelicCandidates(locus, filter);
        }

        // Deletions go in before insertions, and both calls add to the map they receive and return
        // it. So a SNP at 101 and a deletion starting at 100 with ref "ACG" share the list at key
        // 101.
        if (locus.hasDels) cds = SeparateDiAndMultiAllelicDels(cds, filter, locus.getCandidateDels());
        if (locus.hasIns) cds = SeparateDiAndMultiAllelicIns(cds, filter, locus.getCandidateIns());

        int vcfEntryCounter = 0;
        // ConcurrentHashMap gives no ordering guarantee for its keys, so entries are not
        // necessarily emitted in position order.
        for (Integer pos : cds.keySet()) {
            List<CandidateSNP> snps = cds.get(pos.intValue());
            // Several candidates at one position, such as two alt alleles or a SNP covered by a
            // deletion, take the mixed path. That path may return null, in which case nothing is
            // added to the list or the counter.
            if (snps.size() > 1) {
                List<VcfEntry> entry = getMixedVcfEntries(snps, locus, vcffile, filter, vcfEntryCounter);
                if (entry != null) {
                    entries.addAll(entry);
                    vcfEntryCounter += entry.size();
                }
            } else if (!snps.isEmpty()) {
                // a deletion keyed at several positions is emitted only at its start
                if (snps.get(0) instanceof CandidateIndel && ((CandidateIndel) snps.get(0)).getStart() != pos.intValue()) continue;
                // A lone SNP, a lone insertion, or a deletion at its start position gets one
                // entry, and the counter moves by one for each entry added.
                VcfEntry entry = getUnmixedVcfEntry(snps.get(0), locus, vcffile, filter, vcfEntryCounter);
                entries.add(entry);
                vcfEntryCounter++;
            }
        }

        return entries;
    }

    /**
     * Builds one VCF entry for a single candidate, and an indel is handed to
     * GetUnmixedEntryForInDel. A SNP gets a line of CHROM, POS, an empty ID, one-character REF and
     * ALT, QUAL, PASS or fail, and an INFO string. A GT:PL:GQ sample from
     * getGenotypeDiploidDiallele follows. The candidate's knownState may be set to 6 along the
     * way.
     */
    private static VcfEntry getUnmixedVcfEntry(CandidateSNP candidateSNP, Locus locus, VcfFileIterator vcffile, SnppetsFilter filter, int vcfEntryCounter) throws Exception {
        SnppetsModel model = new SnppetsModel(2, 1e-4f);

        if ((candidateSNP instanceof CandidateIndel) == false) {
            StringBuffer vcfEntry = new StringBuffer();
            String tab = "\t";
            vcfEntry.append(locus.getChr()).append(tab);
            vcfEntry.append(candidateSNP.getPosition()).append(tab);
            vcfEntry.append("").append(tab);
            // Alleles are stored as character codes, so each is cast to char and made into a
            // one-letter string.
            String alt = (((char) candidateSNP.getAltAllele())) + "";
            String ref = (((char) candidateSNP.getRefAllele())) + "";
            // REF and ALT that differ only in letter case count as equal and abort the entry with
            // an exception.
            if (ref.equalsIgnoreCase(alt)) throw new Exception("invalid alt");
            vcfEntry.append(ref).append(tab);
            vcfEntry.append(alt).append(tab);

            // QUAL is |log10(logOdds) × 10 × altQuality|, capped at 255. For example, logOdds 100
            // with altQuality 3 gives |2 × 10 × 3| = 60, while logOdds 1 gives log10 = 0 and so 0.
            // A negative logOdds makes log10 NaN, and casting min(255, NaN) to int yields 0.
            int qual = (int) Math.min(255, Math.abs(Math.log10(candidateSNP.getLogOdds()) * 10 * candidateSNP.getAltQuality()));
            // When the first score is 0, the fallback is the absolute gap between 10^altQuality
            // and 10^refQuality, capped at 255. For example, altQuality 1 and refQuality 0 give
            // |10 − 1| = 9.
            if (qual <= 0)
                qual = (int) Math.min(255, Math.abs(Math.pow(10, candidateSNP.getAltQuality()) - Math.pow(10, candidateSNP.getRefQuality())));

            // A score still at 0 marks the entry "fail" and sets knownState to 6 before
            // getKnownInfo runs. If such a candidate's knownIndex is set, it lands in
            // getKnownInfo's default branch.
            boolean fail = false;
            if (candidateSNP instanceof CandidateIndel) {
                if (qual <= 0) {
                    candidateSNP.knownState = 6;
                    fail = true;
                }
            } else {
                if (qual <= 0) {
                    candidateSNP.knownState = 6;
                    fail = true;
                }
            }

            vcfEntry.append(qual).append(tab);
            int[] dp4 = candidateSNP.getDP4();
            int[] directionaldp4 = candidateSNP.getDirectionalDP4();
            float af = 0.0f;

            // AF is altCount divided by (totalDepth − 1), with a divisor of 1 when the depth is 0
            // or 1. For example, 30 alt reads at depth 101 give 30 / 100 = 0.3, and the DP field
            // below uses the same reduced depth.
            af = candidateSNP.getAltCount() / ((candidateSNP.getTotalDepth() > 1) ? candidateSNP.getTotalDepth() - 1.0f : 1.0f);
            // An AF under 0.001, such as 0 alt reads, marks the entry "fail" even when QUAL is
            // positive.
            if (af < 0.001)
                fail = true;
            if (fail)
                vcfEntry.append("fail");
            else
                vcfEntry.append("PASS");
            vcfEntry.append(tab);

            StringBuffer info = new StringBuffer();

            String delin = ";";
            //altcount
            info.append("ALTCOUNT=").append(candidateSNP.getAltCount() + "").append(delin);
            //depth
            info.append("DP=").append((candidateSNP.getTotalDepth() > 1) ? (candidateSNP.getTotalDepth() - 1.0f) : 1.0f).append(delin);

            // Assumes getDP4 returns at least four counts, which are written comma-joined in array
            // order.
            String str_dp4 = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
            info.append("DP4=").append(str_dp4).append(delin);

            info.append("AF1=").append(af + "").append(delin);


            info.append("AF=").append(af + "").append(delin);
            // MQ is the larger of the alt and ref quality values.
            info.append("MQ=").append(Math.max(candidateSNP.getAltQuality(), candidateSNP.getRefQuality())).append(delin);
            info.append("IsKnownVariant=");

            boolean isknownIt = false;
            // The static type CandidateSNP selects the getKnownInfo overload declared after
            // isKnownIndel, not the CandidateIndel one near the end of the class. Only whether the
            // returned list is empty is used here.
            List<String> knownInfo = getKnownInfo(candidateSNP, locus);

            PrecisStrings.getKnownInfo(candidateSNP.knownState);
            // IsKnownVariant is 0 for knownState −1. getKnownInfo also returns an empty list when
            // knownIndex is −1, which likewise gives 0.
            if (candidateSNP.knownState == -1) {
                info.append(0).append(delin);
            } else if (knownInfo.isEmpty())
                info.append(0).append(delin);
            else
                info.append(1).append(delin);

            boolean reportGenotype = true;

            String strval = vcfEntry.toString() + info.toString();
            // This entry without sample columns is returned only if reportGenotype is false. With
            // the flag set, the method returns the version that carries the FORMAT and sample
            // columns.
            VcfEntry entry = new VcfEntry(vcffile, strval, vcfEntryCounter, true);

            if (reportGenotype) {

                String formatField = "GT:PL:GQ";
                // The AF computed above steers the genotype: a value between 0.3 and 0.75 forces
                // 0/1, and one above 0.95 forces 1/1.
                String genotype = getGenotypeDiploidDiallele(candidateSNP, af);
                String strval_gt = vcfEntry.toString() + info.toString() + tab +
                        formatField + tab +
                        genotype;

                return new VcfEntry(vcffile, strval_gt, vcfEntryCounter, true);
            }
            return entry;
        } else
            return GetUnmixedEntryForInDel(vcffile, (CandidateIndel) candidateSNP, vcfEntryCounter, locus);
    }

    /**
     * Builds one VCF entry for an indel. POS is one less than the indel's position, QUAL is at
     * least 20, and FILTER is always "Pass". INFO carries ALTCOUNT, DP, DP4, STDP4, AF1, AF, MQ
     * and IsKnownVariant, followed by a GT:PL:GQ sample from getGenotypeIndel. The output matches
     * GetEntryForInDel called without a filter.
     */
    private static VcfEntry GetUnmixedEntryForInDel(VcfFileIterator vcffile, CandidateIndel indel, int vcfEntryCounter, Locus locus) throws Exception {
        SnppetsModel model = new SnppetsModel(2, 1e-4f);
        double[] gls = model.getIndelGenotypeLikelihoods(indel);


        StringBuffer vcfEntry = new StringBuffer();
        String tab = "\t";
        vcfEntry.append(locus.getChr()).append(tab);
        // POS is written as getPosition() − 1, so an indel at position 1001 is reported at 1000.
        vcfEntry.append(indel.getPosition() - 1).append(tab);

        vcfEntry.append("").append(tab);
        String alt = indel.getAlt();
        String ref = indel.getRef();
        // An indel whose REF and ALT strings match when case is ignored stops the entry with an
        // exception.
        if (ref.equalsIgnoreCase(alt))
            throw new Exception("invalid alt");

        vcfEntry.append(ref).append(tab);
        vcfEntry.append(alt).append(tab);

        // Uses the same formula as the SNP path but multiplies by a further 10 before the 255 cap.
        // So logOdds 100 with altQuality 3 gives 600, which is capped to 255.
        int qual = (int) Math.min(255, 10 * Math.abs(Math.log10(indel.getLogOdds()) * 10 * indel.getAltQuality()));

        if (qual <= 0)
            qual = (int) Math.min(255, Math.abs(Math.pow(10, indel.getAltQuality()) - Math.pow(10, indel.getRefQuality())));
        // Any score of 20 or less, including the fallback result, is raised to 20, so indel QUAL
        // lies in 20..255.
        if (qual <= 20)
            qual = 20;


        vcfEntry.append(qual).append(tab);
        // The SNP path writes "PASS" or "fail", but indels always carry the mixed-case "Pass".
        String pass = "Pass";
        vcfEntry.append(pass).append(tab);

        StringBuffer info = new StringBuffer();

        String delin = ";";
        // ALTCOUNT below is the sum of the third and fourth DP4 counts, not getAltCount().
        int[] dp4 = indel.getDP4();
        //altcount
        info.append("ALTCOUNT=").append(dp4[2] + dp4[3]).append(delin);
        //depth
        info.append("DP=").append(indel.getTotalDepth()).append(delin);


        int[] directionaldp4 = indel.getDirectionalDP4();
        // This first AF is replaced below whenever DP4 is present. With totalDepth 0, float
        // division gives NaN or Infinity instead of throwing.
        float af = (float) indel.getAltCount() / (float) indel.getTotalDepth();
        String str_dp4 = "";
        String str_dp4_st = "";
        if (dp4 != null) {
            // AF from DP4 is (dp4[2] + dp4[3]) / totalDepth. For example, counts 40,30,12,8 at
            // depth 90 give 20 / 90 ≈ 0.222.
            af = (float) (dp4[2] + dp4[3]) / (float) indel.getTotalDepth();
            str_dp4 = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
            str_dp4_st = str_dp4;
            // When directional counts exist they replace the DP4 text, while STDP4 always keeps
            // the standard four counts.
            if (directionaldp4 != null)
                str_dp4 = directionaldp4[0] + "," + directionaldp4[1]
                        + "," + directionaldp4[2] + "," + directionaldp4[3];
            info.append("DP4=").append(str_dp4).append(delin);

            info.append("STDP4=").append(str_dp4_st).append(delin);


        } else
            throw new Exception("dp4 not set");


        info.append("AF1=").append(af + "").append(delin);


        info.append("AF=").append(af + "").append(delin);
        info.append("MQ=").append(Math.max(indel.getAltQuality(), indel.getRefQuality())).append(delin);
        info.append("IsKnownVariant=");

        boolean isknownIt = false;
        // Because the static type is CandidateIndel, this resolves to the CandidateIndel overload
        // of getKnownInfo. The IsKnownVariant value below comes from isKnownIndel instead.
        List<String> knownInfo = getKnownInfo(indel, locus);

        PrecisStrings.getKnownInfo(indel.knownState);
        if (isKnownIndel(indel, locus))
            info.append(1).append(delin);
        else
            info.append(0).append(delin);

        boolean reportGenotype = true;

        String strval = vcfEntry.toString() + info.toString();
        VcfEntry entry = new VcfEntry(vcffile, strval, vcfEntryCounter, true);

        if (reportGenotype) {

            String formatField = "GT:PL:GQ";
            String genotype = getGenotypeIndel(indel, af);
            String strval_gt = vcfEntry.toString() + info.toString() + tab +
                    formatField + tab +
                    genotype;

            return new VcfEntry(vcffile, strval_gt, vcfEntryCounter, true);
        }

        return entry;
    }

    /**
     * Decides IsKnownVariant for an indel. When the locus has known entries, it looks for one
     * whose span covers the base before the indel start and that is multi-base on the same side: a
     * long known REF for a long candidate REF, or a long known allele for a long candidate ALT. If
     * none is found, a deletion is looked up in knownStatesDEL by its offset from the locus start.
     * Without known entries, deletions use knownStatesDEL and insertions use knownStatesINS.
     */
    private static boolean isKnownIndel(CandidateIndel candidateSNP, Locus locus) {
        boolean isKnown = false;
        if (locus.knowns != null && !locus.knowns.isEmpty()) {
            for (int key : locus.knowns.keys()) {
                List<KnownVariantEntry> known = locus.knowns.get(key);
                for (KnownVariantEntry i : known) {
                    // The test uses start − 1, matching the one-base shift of POS. A known entry
                    // spanning 999..1005 covers an indel starting at 1000.
                    if (i.getStart() <= candidateSNP.getStart() - 1 && i.getStop() >= candidateSNP.getStart() - 1) {
                        KnownVariantEntry entry = i;
                        if (entry.getRef().length() > 1 && candidateSNP.getRef().length() > 1) {
                            isKnown = true;
                            // break leaves only the inner loop. The outer loop keeps running, but
                            // isKnown stays true.
                            break;
                        }
                        if (entry.getAllele().length() > 1 && candidateSNP.getAlt().length() > 1) {
                            isKnown = true;
                            break;
                        }
                    }
                }
            }
            if (!isKnown) {
                // This is the candidate's offset from the locus start; for example, position 1050
                // in a locus starting at 1000 gives key 50. In this branch only the deletion map
                // is consulted.
                int altIndex = candidateSNP.getPosition() - locus.getStart();
                if (candidateSNP.getRef().length() > 1 && locus.knownStatesDEL.containsKey(altIndex))
                    return true;
            }

        } else {
            // Uses the same offset as above. A multi-base REF is checked against knownStatesDEL
            // first, and only otherwise is a multi-base ALT checked against knownStatesINS.
            int altIndex = candidateSNP.getPosition() - locus.getStart();
            if (candidateSNP.getRef().length() > 1 && locus.knownStatesDEL.containsKey(altIndex))
                return true;

            else if (candidateSNP.getAlt().length() > 1 && locus.knownStatesINS.containsKey(altIndex))
                return true;
        }
        return isKnown;
    }

    /**
     * Returns a status list for a candidate. The list is empty when knownState or knownIndex is
     * −1. Otherwise it holds the alt allele letter, followed by a label and a "T" or "F" flag
     * chosen by knownState. States 0 and 2 to 5 name a fixed reason with "F", and state 1 means a
     * known variant. Any other state, such as the 6 set for a zero quality score, gives "Unknown"
     * with "F".
     */
    private static List<String> getKnownInfo(CandidateSNP candidateSNP, Locus locus) {
        List<String> info = new ArrayList<>();
        // A value of −1 in either field returns the empty list at once, so the SNP builders write
        // IsKnownVariant=0.
        if (candidateSNP.knownState != -1 && candidateSNP.knownIndex != -1) {
            String base = "";
            // The first element is the alt allele code cast to a single character.
            info.add(base + ((char) candidateSNP.getAltAllele()));
            if (info.isEmpty()) {
                System.out.println();
            }
            switch (candidateSNP.knownState) {
                case 0: {
                    info.add("NO DATA");
                    info.add("F");
                }
                break;
                case 1: {
                    // State 1 starts over with a fresh list, so the allele letter added above is
                    // dropped.
                    info = new ArrayList<>();
                    if (candidateSNP instanceof CandidateIndel) {
                        String alt = ((CandidateIndel) candidateSNP).getAlt();

                        int altIndex = candidateSNP.knownIndex;

                        // A knownIndex not present in locus.knowns counts as known without any
                        // allele check.
                        if (!locus.knowns.containsKey(altIndex)) {
                            info.add("KNOWN VARIANT");
                            info.add("T");
                            return info;
                        }

                        // When the index is present and above 0, the list is filled only if an
                        // entry's allele equals the indel's ALT exactly. No match, or an index of
                        // 0, leaves the list empty.
                        if (altIndex > 0) {
                            List<KnownVariantEntry> knownEntries = locus.knowns.get(altIndex);

                            populateExactInfoList(info, knownEntries, alt, base, candidateSNP);
                        }
                    } else {
                        // A plain SNP in state 1 is reported as known straight away.
                        info.add("KNOWN VARIANT");
                        info.add("T");
                        break;
                    }
                }
                break;
                case 2: {
                    info.add("FILTERED: ReadDepth");
                    info.add("F");
                }
                break;
                case 3: {
                    info.add("FILTERED: three prime");
                    info.add("F");
                }
                break;
                case 4: {
                    info.add("FILTERED: Allele Frequency");
                    info.add("F");
                }
                break;
                case 5: {
                    info.add("FILTERED: Five Prime");
                    info.add("F");
                }
                break;
                default: {
                    info.add("Unknown");
                    info.add("F");
                }
                break;

            }

            if (info.isEmpty()) {
                System.out.println();
            }
        } else
            return info;

        return info;
    }

    /**
     * Returns "GT:PL:GQ" for a two-allele SNP. Likelihoods from SnppetsModel become a PL string
     * over ref/ref, ref/alt and alt/alt, and the lowest PL picks the genotype unless the AF rules
     * override it. GQ is derived from the chosen genotype's ordinal.
     */
    private static String getGenotypeDiploidDiallele(CandidateSNP candidateSNP, float af) {
        SnppetsModel model = new SnppetsModel(2, 1e-4f);
        double[] gls = model.getGenotypeLikelihoods(candidateSNP);
        int dipIndex = -1;
        double lowest = Double.POSITIVE_INFINITY;
        // Starts as ref/alt, which stays the genotype used for GQ whenever the switch below leaves
        // it unchanged, including for index 1.
        DiploidGenotype bestDipG = DiploidGenotype.createDiploidGenotype(candidateSNP.getRefAllele(), candidateSNP.getAltAllele());
        // Order matters: index 0 is ref/ref, 1 is ref/alt and 2 is alt/alt, and the switch below
        // maps these indexes to 0/0, 0/1 and 1/1.
        DiploidGenotype[] dipGs = {DiploidGenotype.createDiploidGenotype(candidateSNP.getRefAllele(), candidateSNP.getRefAllele()),
                DiploidGenotype.createDiploidGenotype(candidateSNP.getRefAllele(), candidateSNP.getAltAllele()),
                DiploidGenotype.createDiploidGenotype(candidateSNP.getAltAllele(), candidateSNP.getAltAllele())};
        SnppetsModel.extractRefHetHom(gls, candidateSNP.getRefAllele(), candidateSNP.getAltAllele(), dipGs);
        String PL = Likelihood.convertLikelihoodsToPLString(gls, dipGs);
        String[] arrPL = PL.split(",");
        // pick the genotype with the lowest phred-scaled likelihood
        for (int i = 0; i < arrPL.length; i++) {
            // Using <= lets a later index win ties, so PLs 0,0,30 choose index 1. A non-numeric PL
            // value throws NumberFormatException.
            if (Integer.parseInt(arrPL[i]) <= lowest) {
                dipIndex = i;
                lowest = Integer.parseInt(arrPL[i]);
            }
        }


        String genotype = "*/*";
        String pl = PL;

        // An AF strictly between 0.3 and 0.75 always forces index 1, which is written as "0/1"
        // with a ref/alt bestDipG for GQ.
        if (af > 0.3f && af < 0.75f) {
            dipIndex = 1;
        }

        switch (dipIndex) {
            case 0:
                genotype = "0/0";
                bestDipG = DiploidGenotype.createDiploidGenotype(candidateSNP.getRefAllele(), candidateSNP.getRefAllele());
                break;
            case 1:
                genotype = "0/1";
                break;
            case 2:
                genotype = "1/1";
                bestDipG = DiploidGenotype.createDiploidGenotype(candidateSNP.getAltAllele(), candidateSNP.getAltAllele());
                break;
            default:
                break;
        }


        // GQ is 10 × 10^(−g / 10), truncated, where g is the value getGQLog10FromLikelihoods
        // returns for bestDipG's ordinal. A g of 0 gives 10, and a g of −10 gives 100.
        String gq = "" + (int) (10 * Math.pow(10, -1 * Likelihood.getGQLog10FromLikelihoods(bestDipG.ordinal(), gls) / 10));
        // This rule is applied last, so it overrides the AF band and the computed PL and GQ. An AF
        // of 0.96 always gives 1/1:0,0,255:255.
        if (af > 0.95) {
            genotype = "1/1";
            pl = "0,0,255";
            gq = "255";
        }
        return genotype + ":" + pl + ":" + gq;
    }

    /**
     * Appends the alt letter, "KNOWN VARIANT" and "T" once, for the first entry whose allele
     * equals alt exactly. A null list or no match adds nothing.
     */
    private static void populateExactInfoList(List<String> info, List<KnownVariantEntry> knownEntries, String alt, String base, CandidateSNP candidateSNP) {

        if (knownEntries == null) return;
        for (KnownVariantEntry entry : knownEntries) {
            if (entry.getAllele().equals(alt)) {
                info.add(base + ((char) candidateSNP.getAltAllele()));
                info.add("KNOWN VARIANT");
                info.add("T");
                break;
            }
        }
    }


    private static List<VcfEntry> getMixedVcfEntries(List<CandidateSNP> candidateSNPs, Locus locus, VcfFileIterator vcffile, SnppetsFilter filter, int vcfEntryCounter) throws Exception {
        // positions mixing SNPs and indels are not reported
        if (IsAnyIndelFound(candidateSNPs, locus)) return null;
        // This is reached only when IsAnyIndelFound is false, so the list may hold several SNPs at
        // one position.
        return GetMultiAlellicEntryForSNP(candidateSNPs, locus, vcffile, filter, vcfEntryCounter);
    }

    /**
     * Keeps only candidates with at least altReadsThresh alt reads. If none pass, it returns an
     * empty list. If exactly one passes, an unmixed entry is built from that passing candidate,
     * and any exception is swallowed into an empty list. With two or more passing
     * candidates, genotypes are computed but null is returned, so the caller adds nothing.
     */
    private static List<VcfEntry> GetMultiAlellicEntryForSNP(List<CandidateSNP> candidateSNPs, Locus locus, VcfFileIterator vcffile, SnppetsFilter filter, int vcfEntryCounter) throws Exception {
        List<CandidateSNP> tempCandidates = new ArrayList<>();

        List<VcfEntry> entries = new ArrayList<>();
        int altReadsThresh = filter.altReadsThresh;
        for (CandidateSNP cnp : candidateSNPs) {
            // The threshold is inclusive. With altReadsThresh 3, a candidate with 3 alt reads is
            // kept and one with 2 is dropped.
            if (cnp.getAltCount() >= altReadsThresh) {
                tempCandidates.add(cnp);
            }
        }

        if (tempCandidates.isEmpty()) return entries;

        if (tempCandidates.size() == 1) {
            try {
                // Exceptions here, such as "invalid alt", yield an empty list. In the
                // multi-candidate branch below, the same exception leaves the method.
                VcfEntry entry = getUnmixedVcfEntry(tempCandidates.get(0), locus, vcffile, filter, vcfEntryCounter);
                entries.add(entry);
            } catch (Exception e) {
                return entries;
            }
        } else {
            String tab = "\t";
            String delin = ";";

            StringBuffer[] vcfEntry = new StringBuffer[tempCandidates.size()];
            StringBuffer[] info = new StringBuffer[tempCandidates.size()];

            float[] altFrequency = new float[tempCandidates.size()];
            // Builds one row and one INFO buffer per kept candidate, using the same QUAL and DP
            // rules as getUnmixedVcfEntry.
            for (int i = 0; i < vcfEntry.length; ++i) {
                vcfEntry[i] = new StringBuffer();

                vcfEntry[i].append(locus.getChr()).append(tab);
                int pos = tempCandidates.get(i).getPosition();
                vcfEntry[i].append(pos).append(tab);

                vcfEntry[i].append("").append(tab);

                String alt = (((char) tempCandidates.get(i).getAltAllele())) + "";
                String ref = (((char) tempCandidates.get(i).getRefAllele())) + "";
                if (ref.equalsIgnoreCase(alt)) throw new Exception("invalid alt");
                vcfEntry[i].append(ref).append(tab);
                vcfEntry[i].append(alt).append(tab);

                int qual = (int) Math.min(255, Math.abs(Math.log10(tempCandidates.get(i).getLogOdds()) * 10 * tempCandidates.get(i).getAltQuality()));
                if (qual <= 0)
                    qual = (int) Math.min(255, Math.abs(Math.pow(10, tempCandidates.get(i).getAltQuality()) - Math.pow(10, tempCandidates.get(i).getRefQuality())));
                boolean fail = false;
                if (qual <= 0) {
                    // As in the single-candidate path, a zero score marks the row "fail" and sets
                    // knownState 6 on the candidate.
                    tempCandidates.get(i).knownState = 6;
                    fail = true;
                }

                vcfEntry[i].append(qual).append(tab);
                int[] dp4 = tempCandidates.get(i).getDP4();
                int[] directionaldp4 = tempCandidates.get(i).getDirectionalDP4();
                float af = 0f;
                // allele frequency is not computed for multi-allelic SNPs
                af = altFrequency[i] = 0f;


                vcfEntry[i].append(qual).append(tab);
                if (fail)
                    vcfEntry[i].append("fail");
                else
                    vcfEntry[i].append("PASS");
                vcfEntry[i].append(tab);

                info[i] = new StringBuffer();


                //altcount
                info[i].append("ALTCOUNT=").append(tempCandidates.get(i).getAltCount() + "").append(delin);
                //depth
                info[i].append("DP=").append((tempCandidates.get(i).getTotalDepth() > 1) ? (tempCandidates.get(i).getTotalDepth() - 1.0f) : 1.0f).append(delin);


                String str_dp4 = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
                info[i].append("DP4=").append(str_dp4).append(delin);

                info[i].append("AF1=").append(af + "").append(delin);


                info[i].append("AF=").append(af + "").append(delin);
                info[i].append("MQ=").append(Math.max(tempCandidates.get(i).getAltQuality(), tempCandidates.get(i).getRefQuality())).append(delin);
                info[i].append("IsKnownVariant=");

                boolean isknownIt = false;
                // The static type here also selects the CandidateSNP overload of getKnownInfo.
                List<String> knownInfo = getKnownInfo(tempCandidates.get(i), locus);

                PrecisStrings.getKnownInfo(tempCandidates.get(i).knownState);
                if (tempCandidates.get(i).knownState == -1) {
                    info[i].append(0).append(delin);
                } else if (knownInfo.isEmpty())
                    info[i].append(0).append(delin);
                else
                    info[i].append(1).append(delin);
            }
            boolean reportGenotype = true;
            if (reportGenotype) {

                String formatField = "GT:PL:GQ";
                String[] strvals_gts = new String[tempCandidates.size()];
                VcfEntry[] entrys_gt = new VcfEntry[tempCandidates.size()];
                String[] genotypes = new String[tempCandidates.size()];

                for (int i = 0; i < tempCandidates.size(); i++) {
                    strvals_gts[i] = vcfEntry[i].toString() + info[i].toString();
                    // Every entry built here gets the same vcfEntryCounter value.
                    entrys_gt[i] = new VcfEntry(vcffile, strvals_gts[i], vcfEntryCounter, true);

                    // altFrequency holds 0 for every candidate, so neither the 0.3–0.75 band nor
                    // the 0.95 rule applies. The lowest PL alone picks the genotype.
                    genotypes[i] = getGenotypeDiploidDiallele(tempCandidates.get(i), altFrequency[i]);
                }
                // multi-allelic genotypes are not resolved yet
                entrys_gt = ResolveMultiAlleleGenotypes(entrys_gt, genotypes, tempCandidates);
                return null;
            }
        }
        return null;
    }

    private static VcfEntry[] ResolveMultiAlleleGenotypes(VcfEntry[] entrys_gt, String[] genotypes, List<CandidateSNP> tempCandidates) {
        return null;
    }

    /**
     * Returns true only when the locus reports variants and indels and at least one list member is
     * a CandidateIndel. If the locus reports no indels, the list is not inspected.
     */
    private static boolean IsAnyIndelFound(List<CandidateSNP> candidateSNPs, Locus locus) {
        if (locus.HasVariants() && locus.hasIndels()) {
            boolean isAnyIndel = false;
            for (CandidateSNP snp : candidateSNPs) {
                if (snp instanceof CandidateIndel) {
                    isAnyIndel = true;
                }
            }
            return isAnyIndel;
        }
        return false;
    }

    /**
     * Adds each insertion to the list at its start position in the given map, creating the list
     * when it is absent, and returns the same map.
     */
    private static ConcurrentHashMap<Integer, List<CandidateSNP>> SeparateDiAndMultiAllelicIns(ConcurrentHashMap<Integer, List<CandidateSNP>> cds, SnppetsFilter filter, List<CandidateIndel> candidateIns) {

        candidateIns.stream().sequential().forEach(ins -> {
            int pos = ins.getStart();
            List<CandidateSNP> list = new ArrayList<>();
            // An existing list is extended in place, so the later put stores that same list again.
            if (cds.containsKey(pos)) list = cds.get(pos);
            list.add(ins);
            cds.put(pos, list);
        });

        return cds;
    }


    private static ConcurrentHashMap<Integer, List<CandidateSNP>> SeparateDiAndMultiAllelicDels(ConcurrentHashMap<Integer, List<CandidateSNP>> cds, SnppetsFilter filter, List<CandidateIndel> candidateDels) {
        // a deletion is registered at every reference position it covers
        candidateDels.stream().sequential().forEach(del -> {
            int from = del.getStart();
            // The end is exclusive: a deletion starting at 100 with ref "ACG" is added at 100, 101
            // and 102.
            int to = del.getStart() + del.getRef().length();
            for (int i = from; i < to; ++i) {
                List<CandidateSNP> list = new ArrayList<>();
                if (cds.containsKey(i)) list = cds.get(i);
                list.add(del);
                cds.put(i, list);
            }
        });
        return cds;
    }

    /**
     * Builds a fresh map of the locus's SNPs keyed by getPosition(), while indels elsewhere are
     * keyed by getStart(). An empty map is returned when the locus has no SNPs.
     */
    private static ConcurrentHashMap<Integer, List<CandidateSNP>> SeparateDiAndMultiAllelicCandidates(Locus locus, SnppetsFilter filter) {
        ConcurrentHashMap<Integer, List<CandidateSNP>> mapCandidates = new ConcurrentHashMap<>();
        if (!locus.hasSNP)
            return mapCandidates;


        List<CandidateSNP> candidateSNPs = locus.getCandidateSNPS();

        candidateSNPs.stream()
                .sequential()
                .forEach(snp -> {
                    int pos = snp.getPosition();
                    List<CandidateSNP> list = new ArrayList<>();
                    if (mapCandidates.containsKey(pos))
                        list = mapCandidates.get(pos);
                    list.add(snp);
                    mapCandidates.put(pos, list);
                });
        return mapCandidates;
    }

    /**
     * Reads a tab-separated region file into loci padded by the job's REGION_PADDING value and
     * returns them sorted, with a sentinel locus added. The first data file is fetched and cast to
     * AbstractSureCallDataFile, so an empty data list or a different type throws before any
     * reading.
     */
    public static Locus[] getPaddedCoordsForAIO(String locusFile, SureCallJobArguements AIOjobArgs) throws IOException {
        List<Locus> loci = new ArrayList<Locus>();
        AbstractSureCallDataFile sureCallDataFile = (AbstractSureCallDataFile) AIOjobArgs.getJobArguements().getSureCallDataFile().getDataList().
                get(0);

        HashMap<?, ?> paramMap = AIOjobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamHashMap();
        // REGION_PADDING must be present as a decimal string, since parseInt throws
        // NumberFormatException on null or non-numeric text.
        int userSpecPadding = Integer.parseInt((String) paramMap.get("REGION_PADDING"));

        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                SamBamUtil.getStreamReader(locusFile)))
        ) {

            String strline = null;
            strline = br.readLine();
            // Skips leading lines that are empty, blank, start with "#", or contain "browser" or
            // "track" anywhere. Only leading lines are skipped; a blank line later on splits into
            // one token and ends the read with "invalid bed file".
            while ((strline != null) && (strline.isEmpty() || strline.startsWith("#") || strline.trim().isEmpty() || strline.contains("browser") || strline.contains("track"))) {
                strline = br.readLine();
            }
            String chr = null;
            int lociCount = 1;
            // A file with no data line leaves strline null here, and split throws
            // NullPointerException.
            String[] tokens = strline.split("\t");
            String prevChr = tokens[0];
            //first locus
            int ichr = Utils.ChrAsInt(prevChr);
            while (strline != null) {
                tokens = strline.split("\t");
                ichr = Utils.ChrAsInt(tokens[0]);
                // The number of tab-separated columns picks the constructor, and one or two
                // columns throw IOException.
                switch (tokens.length) {
                    case 3: {
                        // With three columns (chromosome, start, stop), the chromosome is also
                        // turned into an index by Utils.ChrAsInt.
                        Locus locus = new Locus(tokens[0], ichr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), userSpecPadding, true, false);
                        loci.add(locus);
                        strline = br.readLine();
                    }
                    break;
                    case 5:
                    case 4: {
                        // Four or five columns use the constructor that takes no chromosome index.
                        Locus locus = new Locus(tokens[0], Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), userSpecPadding, true, false);
                        loci.add(locus);
                        strline = br.readLine();

                        while (tokens.length < 3 && strline != null) {
                            tokens = strline.split("\t");
                            strline = br.readLine();
                        }
                    }
                    break;
                    case 6: {
                        boolean reversed = false;
                        if (tokens[5].trim().equalsIgnoreCase("+"))
                            reversed = false;
                        // With six columns, only the first three reach the Locus.
                        Locus locus = new Locus(tokens[0], ichr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), userSpecPadding, true, false);
                        loci.add(locus);
                        strline = br.readLine();
                    }
                    break;
                    default:
                        // Seven or more columns are handled like six, and fewer than three are
                        // rejected.
                        if (tokens.length > 6) {
                            boolean reversed = false;
                            if (tokens[5].trim().equalsIgnoreCase("+"))
                                reversed = false;
                            Locus locus = new Locus(tokens[0], ichr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), userSpecPadding, true, false);
                            loci.add(locus);
                            strline = br.readLine();
                        } else {
                            throw new IOException("invalid bed file");
                        }
                }
            }

        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            throw fe;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        // trailing sentinel locus right after the last one
        Locus lastLoc = loci.get(loci.size() - 1);
        String chr = lastLoc.getChr();
        int ichr = lastLoc.getChrIndex();
        // The sentinel spans from the last read locus's stop to stop + 1 on its chromosome and
        // uses the constructor without padding. "Last" means last in file order, because sorting
        // happens afterwards.
        Locus dummy = new Locus(chr, ichr, lastLoc.getStop(), lastLoc.getStop() + 1, true, false);
        loci.add(dummy);
        // Sorting relies on Locus's natural ordering, which decides where the sentinel ends up.
        Collections.sort(loci);
        return loci.toArray(new Locus[]{});

    }

    /**
     * Reads a tab file whose last column describes the row and keeps only rows where that column
     * contains "SNP". The rows are grouped by contig and then widened by padding. Column 0 becomes
     * the interval name, column 1 the contig, and columns 2 and 3 the start and end.
     */
    public static ConcurrentMap<String, List<Interval>> getPaddedCoordsITV(String bedfile, int padding) throws IOException {
        ConcurrentMap<String, List<Interval>> paddedIntervals = new ConcurrentHashMap<>();
        try {
            Function<String, Interval> filter = bedLine -> {

                String[] tokens = bedLine.split("\t");
                String my_desc = tokens[tokens.length - 1];
                // A matching row needs at least four columns, and fewer makes the token access
                // throw. Non-matching rows return null and are dropped by the filter below.
                if (my_desc.indexOf("SNP") != -1) {
                    return new Interval(tokens[1],
                            Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3]), false,
                            tokens[0]);

                } else
                    return null;
            };
            // Sorting uses htsjdk Interval's natural order, and groupingByConcurrent then keys the
            // lists by contig.
            paddedIntervals = Files.lines(new File(bedfile).toPath())
                    .map(filter)
                    .filter(x -> x != null)
                    .sorted()
                    .collect(Collectors.groupingByConcurrent(Interval::getContig));
        } catch (IOException e) {
            throw e;
        }
        // Padding is applied after grouping, to every interval in every list.
        return addPaddint(paddedIntervals, padding);
    }

    /**
     * Replaces each contig's list in the given map with widened copies and returns that same map,
     * so the caller's map changes. Start is clamped at 0: an interval 50–200 padded by 100 becomes
     * 0–300.
     */
    public static ConcurrentMap<String, List<Interval>> addPaddint(ConcurrentMap<String, List<Interval>> paddedIntervals, int padding) {
        paddedIntervals.keySet().stream().forEach(key -> {
            Function<Interval, Interval> filter = x -> {
                int newStart = Math.max(x.getStart() - padding, 0);
                int newEnd = x.getEnd() + padding;
                return new Interval(x.getContig(), newStart, newEnd, false, x.getName());
            };
            // ConcurrentHashMap allows put while its key set is being streamed, and each key gets
            // a new list built from its old one.
            paddedIntervals.put(key, paddedIntervals.get(key).stream().sequential().map(filter).collect(Collectors.toList()));

        });
        return paddedIntervals;
    }

    /**
     * Follows the same reading rules as the job-argument overload, with the padding passed in
     * directly. AnnotateCoordinatesWithSNPTrack calls it with 0.
     */
    public static Locus[] getPaddedCoordsForAIO(String bedOrIntervals, int padding) throws IOException {
        List<Locus> loci = new ArrayList<Locus>();

        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                SamBamUtil.getStreamReader(bedOrIntervals)))
        ) {

            String strline = null;
            strline = br.readLine();
            while ((strline != null) && (strline.isEmpty() || strline.startsWith("#") || strline.trim().isEmpty() || strline.contains("browser") || strline.contains("track"))) {
                strline = br.readLine();
            }
            String chr = null;
            int lociCount = 1;
            String[] tokens = strline.split("\t");
            String prevChr = tokens[0];
            //first locus
            int ichr = Utils.ChrAsInt(prevChr);
            while (strline != null) {
                tokens = strline.split("\t");
                ichr = Utils.ChrAsInt(tokens[0]);
                switch (tokens.length) {
                    case 3: {
                        Locus locus = new Locus(tokens[0], ichr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), padding, true, false);
                        loci.add(locus);
                        strline = br.readLine();
                    }
                    break;
                    case 5:
                    case 4: {
                        Locus locus = new Locus(tokens[0], Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), padding, true, false);
                        loci.add(locus);
                        strline = br.readLine();

                        while (tokens.length < 3 && strline != null) {
                            tokens = strline.split("\t");
                            strline = br.readLine();
                        }
                    }
                    break;
                    case 6: {
                        boolean reversed = false;
                        if (tokens[5].trim().equalsIgnoreCase("+"))
                            reversed = false;
                        Locus locus = new Locus(tokens[0], ichr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), padding, true, false);


                        loci.add(locus);
                        strline = br.readLine();

                    }
                    break;
                    default:
                        if (tokens.length > 6) {
                            boolean reversed = false;
                            if (tokens[5].trim().equalsIgnoreCase("+"))
                                reversed = false;
                            Locus locus = new Locus(tokens[0], ichr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), padding, true, false);
                            loci.add(locus);
                            strline = br.readLine();
                        } else {
                            throw new IOException("invalid bed file");
                        }
                }
            }

        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            throw fe;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        // trailing sentinel locus right after the last one
        Locus lastLoc = loci.get(loci.size() - 1);
        String chr = lastLoc.getChr();
        int ichr = lastLoc.getChrIndex();
        Locus dummy = new Locus(chr, ichr, lastLoc.getStop(), lastLoc.getStop() + 1, true, false);
        loci.add(dummy);
        Collections.sort(loci);
        return loci.toArray(new Locus[]{});
    }

    /**
     * Returns loci for a region file, with padding taken from the job. If the design info has no
     * paddedCoveredIntervalsFilePath, or REGION_PADDING is 0 or negative, Locus.getCoords reads
     * the file and each locus gets that pad. Otherwise the file is parsed here with the
     * constructor flags false and true, and every locus, including the sentinel, gets the padding.
     */
    public static Locus[] getUnPaddedCoordsAssignedForAIO(String primaryVariantFile,  SureCallJobArguements jobArguements) throws IOException {
        List<Locus> loci = new ArrayList<Locus>();
        AbstractSureCallDataFile sureCallDataFile = (AbstractSureCallDataFile) jobArguements.getJobArguements().getSureCallDataFile().getDataList().
                get(0);

        // Looked up in the first data file's design info; a null value selects the early return
        // below.
        String paddedPath = (String) sureCallDataFile.getDesignInfo().get("paddedCoveredIntervalsFilePath");


        HashMap<?, ?> paramMap = null;

        paramMap = jobArguements.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamHashMap();



        int userSpecPadding = 0;



        // without padded intervals in the design, the coordinates get a padding of 0
        if(paddedPath == null){
            Locus[] unpaddedLoci = Locus.getCoords(primaryVariantFile) ;
            for(Locus i:unpaddedLoci)
                i.setPad(userSpecPadding);
            return unpaddedLoci;

        }
        // REGION_PADDING is parsed only when the padded path exists, so a missing parameter
        // matters only in that case.
        userSpecPadding = Integer.parseInt((String) paramMap.get("REGION_PADDING"));
        // A pad of 0 or less, such as −5, is set on every locus unchanged.
        if(userSpecPadding <= 0 ){
            Locus[] unpaddedLoci = Locus.getCoords(primaryVariantFile) ;
            for(Locus i:unpaddedLoci)
                i.setPad(userSpecPadding);
            return unpaddedLoci;
        }

        try (BufferedReader br = new BufferedReader(new InputStreamReader(
                SamBamUtil.getStreamReader(primaryVariantFile)))
        ) {

            String strline = null;
            strline = br.readLine();
            while ((strline != null) && (strline.isEmpty() || strline.startsWith("#") || strline.trim().isEmpty() || strline.contains("browser") || strline.contains("track"))) {
                strline = br.readLine();
            }
            String chr = null;
            int lociCount = 1;
            String[] tokens = strline.split("\t");
            String prevChr = tokens[0];
            //first locus
            int ichr = Utils.ChrAsInt(prevChr);
            while (strline != null) {
                tokens = strline.split("\t");
                ichr = Utils.ChrAsInt(tokens[0]);
                Locus locus = null;
                switch (tokens.length) {
                    case 3: {
                        locus = new Locus(tokens[0], ichr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), userSpecPadding, false, true);
                        // Every row, and the sentinel below, also receives the padding through
                        // setPad.
                        locus.setPad(userSpecPadding);
                        loci.add(locus);
                        strline = br.readLine();
                    }
                    break;
                    case 5:
                    case 4: {
                        locus = new Locus(tokens[0], Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), userSpecPadding, false, true);
                        locus.setPad(userSpecPadding);
                        loci.add(locus);
                        strline = br.readLine();

                        while (tokens.length < 3 && strline != null) {
                            tokens = strline.split("\t");
                            strline = br.readLine();
                        }
                    }
                    break;
                    case 6: {
                        boolean reversed = false;
                        if (tokens[5].trim().equalsIgnoreCase("+"))
                            reversed = false;
                        locus = new Locus(tokens[0], ichr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), userSpecPadding, false, true);
                        locus.setPad(userSpecPadding);
                        loci.add(locus);
                        strline = br.readLine();

                    }
                    break;
                    default:
                        if (tokens.length > 6) {
                            boolean reversed = false;
                            if (tokens[5].trim().equalsIgnoreCase("+"))
                                reversed = false;
                            locus = new Locus(tokens[0], ichr, Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2]), userSpecPadding, false, true);
                            locus.setPad(userSpecPadding);
                            loci.add(locus);
                            strline = br.readLine();

                        } else {
                            throw new IOException("invalid bed file");
                        }
                }

            }

        } catch (FileNotFoundException fe) {
            fe.printStackTrace();
            throw fe;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        // trailing sentinel locus right after the last one
        Locus lastLoc = loci.get(loci.size() - 1);
        String chr = lastLoc.getChr();
        int ichr = lastLoc.getChrIndex();
        // The flags match the rows above, and the sentinel gets the same padding.
        Locus dummy = new Locus(chr, ichr, lastLoc.getStop(), lastLoc.getStop() + 1, false,true);
        dummy.setPad(userSpecPadding);
        loci.add(dummy);
        Collections.sort(loci);
        return loci.toArray(new Locus[]{});

    }

    /**
     * Writes unpadded bounds into each given locus as start + REGION_PADDING and stop −
     * REGION_PADDING, and sets its pad. The returned array is new but holds the same Locus
     * objects, which are changed in place.
     */
    public static Locus[] getUnPaddedCoordsAssignedForAIO(Locus[] paddedLoci, SureCallJobArguements jobArguements) throws Exception {


        HashMap<?, ?> paramMap = null;

        paramMap = jobArguements.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamHashMap();


        int userSpecPadding = Integer.parseInt((String) paramMap.get("REGION_PADDING"));
        Function<Locus,Locus> mapper = new Function<Locus, Locus>() {


            @Override
            public Locus apply(Locus paddedLocus) {
                // For example, a locus 1000–1500 with padding 100 gets unpadded bounds 1100–1400.
                // A locus shorter than twice the padding, such as 1000–1100, ends up with
                // 1100–1000.
                paddedLocus.setUnpaddedStart(paddedLocus.getStart() + userSpecPadding);
                paddedLocus.setUnpaddedStop(paddedLocus.getStop() - userSpecPadding);
                paddedLocus.setPad(userSpecPadding);

                return paddedLocus;
            }
        };
        Locus[] unpaddedLoci = Arrays.stream(paddedLoci).sequential().map(mapper).toArray(Locus[]::new);
        return unpaddedLoci;
    }

    /**
     * Reads the filtered BED file into loci and attaches each one to the first candidate locus it
     * overlaps. In AIO mode, loci are padded with the job's REGION_PADDING and added with padded
     * and unpadded bounds through addSNPTrack. Otherwise they are read with padding 0 and added
     * through addAnnotationTrack. The candidate array is changed in place and returned.
     */
    public static Locus[] AnnotateCoordinatesWithSNPTrack(Locus[] candidateLoci, String filteredCandicateBED, SureCallJobArguements jobArgs, boolean isAIO) throws IOException {
        Locus[] TargetLoci = new Locus[]{};

        Locus[] annotatedLoci = null;
        if (isAIO) {
            annotatedLoci = LocusUtils.getPaddedCoordsForAIO(filteredCandicateBED, jobArgs);

        } else {

            annotatedLoci = getPaddedCoordsForAIO(filteredCandicateBED, 0);
        }

        // The sentinel locus added by the reader takes part in this loop like any other.
        for (Locus i : annotatedLoci) {
            for (int c = 0; c < candidateLoci.length; c++) {
                if (overlaps(i, candidateLoci[c])) {
                    Locus locus = candidateLoci[c];
                    if (isAIO)
                        locus.addSNPTrack(i.getStart(), i.getStop(), i.getUnpaddedStart(), i.getUnpaddedStop());
                    else
                        locus.addAnnotationTrack(i.getStart(), i.getStop());
                    candidateLoci[c] = locus;
                    // Each annotated locus goes to at most one candidate, the first overlap in
                    // array order, while one candidate may collect many.
                    break;
                }
            }
        }
        return candidateLoci;
    }

    /**
     * Returns true when loc1's start lies in [loc2.start, loc2.stop), loc1's stop lies in
     * (loc2.start, loc2.stop), or loc1 fully contains loc2, as loc1 10-50 does loc2 20-30.
     * Chromosome names are compared without regard to case. Loci that only touch return false,
     * for example loc1 10-20 and loc2 20-30.
     */
    public static boolean overlaps(Locus loc1, Locus loc2) {
        if (!loc1.getChr().equalsIgnoreCase(loc2.getChr()))
            return false;
        else if (loc1.getStart() <= loc2.getStop() && loc1.getStop() >= loc2.getStart()) {
            // Loci that only touch pass the outer range guard but fail all three tests, so they
            // fall through to the final false.
            if (loc1.getStart() < loc2.getStop() && loc1.getStart() >= loc2.getStart())
                return true;

            else if (loc1.getStop() > loc2.getStart() && loc1.getStop() < loc2.getStop())
                return true;

            else if (loc1.getStart() < loc2.getStart() && loc1.getStop() >= loc2.getStop())
                return true;

        } else
            return false;
        return false;
    }


    /**
     * Produces the same entry as the five-argument overload with no filter, so no consensus counts
     * are written.
     */
    public static VcfEntry GetEntryForInDel(VcfFileIterator vcffile, CandidateIndel indel, int vcfEntryCounter, Locus locus) throws Exception {
        return GetEntryForInDel(vcffile, indel, vcfEntryCounter, locus, null);


    }

    /**
     * Builds one indel VCF entry with the same rules as GetUnmixedEntryForInDel: POS one less than
     * the indel position, QUAL clamped to 20..255, FILTER "Pass", DP4 and STDP4, and a
     * getGenotypeIndel sample. A non-null filter whose reportConsensusStatsInVCF returns true adds
     * SINGLE_CONSENSUS and DUPLEX_CONSENSUS counts to INFO.
     */
    public static VcfEntry GetEntryForInDel(VcfFileIterator vcffile, CandidateIndel indel, int vcfEntryCounter, Locus locus, SnppetsFilter filter) throws Exception {
        SnppetsModel model = new SnppetsModel(2, 1e-4f);
        double[] gls = model.getIndelGenotypeLikelihoods(indel);


        StringBuffer vcfEntry = new StringBuffer();
        String tab = "\t";
        vcfEntry.append(locus.getChr()).append(tab);
        vcfEntry.append(indel.getPosition() - 1).append(tab);

        vcfEntry.append("").append(tab);
        String alt = indel.getAlt();
        String ref = indel.getRef();
        if (ref.equalsIgnoreCase(alt))
            throw new Exception("invalid alt");

        vcfEntry.append(ref).append(tab);
        vcfEntry.append(alt).append(tab);

        int qual = (int) Math.min(255, 10 * Math.abs(Math.log10(indel.getLogOdds()) * 10 * indel.getAltQuality()));

        if (qual <= 0)
            qual = (int) Math.min(255, Math.abs(Math.pow(10, indel.getAltQuality()) - Math.pow(10, indel.getRefQuality())));
        if (qual <= 20)
            qual = 20;


        vcfEntry.append(qual).append(tab);
        String pass = "Pass";

        vcfEntry.append(pass).append(tab);

        StringBuffer info = new StringBuffer();

        String delin = ";";
        int[] dp4 = indel.getDP4();
        //altcount
        info.append("ALTCOUNT=").append(dp4[2] + dp4[3]).append(delin);
        //depth
        info.append("DP=").append(indel.getTotalDepth()).append(delin);


        int[] directionaldp4 = indel.getDirectionalDP4();
        float af = (float) indel.getAltCount() / (float) indel.getTotalDepth();
        String str_dp4 = "";
        String str_dp4_st = "";
        if (dp4 != null) {
            // AF comes from the last two DP4 counts: 12 + 8 alt reads over depth 80 give 0.25.
            // This value also feeds the 0.95 rule in getGenotypeIndel.
            af = (float) (dp4[2] + dp4[3]) / (float) indel.getTotalDepth();
            str_dp4 = dp4[0] + "," + dp4[1] + "," + dp4[2] + "," + dp4[3];
            str_dp4_st = str_dp4;
            if (directionaldp4 != null)
                str_dp4 = directionaldp4[0] + "," + directionaldp4[1]
                        + "," + directionaldp4[2] + "," + directionaldp4[3];
            info.append("DP4=").append(str_dp4).append(delin);

            info.append("STDP4=").append(str_dp4_st).append(delin);


        } else
            throw new Exception("dp4 not set");


        info.append("AF1=").append(af + "").append(delin);


        info.append("AF=").append(af + "").append(delin);
        info.append("MQ=").append(Math.max(indel.getAltQuality(), indel.getRefQuality())).append(delin);
        info.append("IsKnownVariant=");

        boolean isknownIt = false;
        List<String> knownInfo = getKnownInfo(indel, locus);

        PrecisStrings.getKnownInfo(indel.knownState);
        // The flag comes from isKnownIndel, not from knownInfo.
        if (isKnownIndel(indel, locus))
            info.append(1).append(delin);
        else
            info.append(0).append(delin);

        // Consensus counts are appended after IsKnownVariant, so they end the INFO string before
        // the sample columns.
        if (filter != null && filter.reportConsensusStatsInVCF()) {
            info.append("SINGLE_CONSENSUS=" + indel.getSingleConsensusRead() + delin).
                    append("DUPLEX_CONSENSUS=" + indel.getDuplexConsensusRead() + delin);
        }
        boolean reportGenotype = true;

        String strval = vcfEntry.toString() + info.toString();
        VcfEntry entry = new VcfEntry(vcffile, strval, vcfEntryCounter, true);

        if (reportGenotype) {

            String formatField = "GT:PL:GQ";
            String genotype = getGenotypeIndel(indel, af);
            String strval_gt = vcfEntry.toString() + info.toString() + tab +
                    formatField + tab +
                    genotype;

            return new VcfEntry(vcffile, strval_gt, vcfEntryCounter, true);
        }
        return entry;
    }


    /**
     * Returns a list of one or two locus arrays, chosen by target. A target of 0 keeps the
     * candidates that intersect the BED loci, 1 returns the BED loci, and −1 returns the
     * candidates. A target of 2 returns the candidates followed by the BED loci, and any other
     * target gives an empty list.
     */
    public static List<Locus[]> getFilteredCoords(Locus[] candidateLoci, String filteredCandicateBED, int target) throws IOException {
        Locus[] TargetLoci = new Locus[]{};
        List<Locus[]> ret = new ArrayList<>();
        // With no BED path, the candidates come back unchanged whatever target says.
        if (filteredCandicateBED == null || filteredCandicateBED.isEmpty()) {
            ret.add(candidateLoci);
            return ret;
        }
        switch (target) {
            case 0:
                TargetLoci = Locus.getCoords(filteredCandicateBED);
                // The intersection is computed by Locus.getIntersecting between the candidates and
                // the BED loci.
                Locus[] targetIntersectingLoci = Locus.getIntersecting(candidateLoci, TargetLoci);
                ret.add(targetIntersectingLoci);
                break;
            case 1:
                ret.add(Locus.getCoords(filteredCandicateBED));
                break;
            case -1:
                ret.add(candidateLoci);
                break;
            case 2:
                ret.add(candidateLoci);
                ret.add(Locus.getCoords(filteredCandicateBED));
                break;
        }




        return ret;
    }

    /**
     * Adds padding-related INFO fields to a VCF entry and returns it. Exome runs, and runs without
     * an indexed VCF, get SNP_PROBE_PADDING_INDEX=0 and PROBE_TYPE=GENERIC. Otherwise, when the
     * entry's chromosome matches the locus ignoring case, the region padding and SNP probe fields
     * are resolved. A chromosome mismatch returns the entry unchanged.
     */
    public static VcfEntry AssignBaitAndPaddingStatus(VcfEntry entry, Locus locus, boolean useIndexedVCF, boolean AddRegionPaddingTag, boolean isExome, boolean getPaddedCoordsFromIntervalTree){
        if(isExome || !useIndexedVCF){
            entry.addInfo(SNP_PROBE_PADDING_INDEX, "0");
            entry.addInfo(PROBE_TYPE, GENERIC);

        }else if(useIndexedVCF){

            if (useIndexedVCF) {

                entry.getStart();
                // Region fields are added before SNP fields. Both read locus bounds and the SNP
                // track that were set on the same Locus beforehand.
                if (entry.getChromosomeNameOri().equalsIgnoreCase(locus.getChr())) {
                    entry = ResolvePaddingForRegion(entry,locus,AddRegionPaddingTag);
                    entry = ResolvePaddingForSNP(entry,locus);
                }
            }


        }
        return entry;
    }

    /**
     * Classifies an entry against the locus's SNP track. With no track, the entry is GENERIC with
     * index 0. Otherwise the track's span runs from the smallest first value to the largest second
     * value. An entry inside that span is SNP_SPECIFIC with index 0, and one outside it gets only
     * a signed distance to the padded span.
     */
    private static VcfEntry ResolvePaddingForSNP(VcfEntry entry, Locus locus) {
        int index = 0;

        int start =0 , stop = 0, paddedStart = 0, paddedStop = 0;
        // A null or empty track means the locus has no SNP probe regions.
        if (locus.getSnpTrack() == null || locus.getSnpTrack().isEmpty()) {
            entry.addInfo(SNP_PROBE_PADDING_INDEX, "0");
            entry.addInfo(PROBE_TYPE, GENERIC);
            return entry;
        }

        List<int[]> arrInfo = locus.getSnpTrack();
        if (arrInfo != null && !arrInfo.isEmpty()){
            // Only the length of the first track array decides which values are read, and shorter
            // arrays leave start and stop at 0.
            if(arrInfo.get(0).length >= 2) {
                start = arrInfo.stream().mapToInt(s -> s[0]).min().getAsInt();
                stop = arrInfo.stream().mapToInt(s -> s[1]).max().getAsInt();
            }
            // Wider arrays supply padded bounds from their third and fourth values; otherwise the
            // padded span equals the unpadded one.
            if (arrInfo.get(0).length >= 3)
            {
                paddedStart = arrInfo.stream().mapToInt(s -> s[2]).min().getAsInt();
                paddedStop = arrInfo.stream().mapToInt(s -> s[3]).max().getAsInt();
            }else{
                paddedStart = start;
                paddedStop = stop;
            }
        }

        int entryStart = entry.getStart();
        // Both ends are inclusive: with a span of 1000–1200, entries at 1000 and at 1200 are
        // SNP_SPECIFIC.
        if (entryStart >= start && entryStart <= stop) {
            entry.addInfo(PROBE_TYPE, SNP_SPECIFIC);
            entry.addInfo(SNP_PROBE_PADDING_INDEX, "0");

        } else {
            // signed distance to the nearest edge of the padded SNP probe region
            if (entry.getStart() < paddedStart) {

                // For example, paddedStart 900 with an entry at 850 gives −50, and paddedStop 1300
                // with an entry at 1330 gives 30. An entry between the span and its padded edge
                // keeps 0.
                index =  entry.getStart() - paddedStart;
            } else if (entry.getStart() > paddedStop) {
                index = entry.getStart() - paddedStop;
            }
            // PROBE_TYPE is not added on this path.
            entry.addInfo(SNP_PROBE_PADDING_INDEX, "" + index);

        }
        return entry;
    }
    /**
     * Reads the design's gene track file through getPaddedCoordsITV, keeping SNP rows padded by
     * regionPadding. When the design has no gene track, the helper returns null and the
     * toAbsolutePath call throws NullPointerException.
     */
    public static ConcurrentMap<String, List<Interval>> getSNPGenesPadded(ISureCallDataFile aioSamplePackage, int regionPadding) throws IOException {
        return LocusUtils.getPaddedCoordsITV(LocusUtils.getGeneDataFilePath(aioSamplePackage).toAbsolutePath().toString(),regionPadding);
    }

    /**
     * Reads AIO_DESIGN_GENE_TRACK from the first data file's design info. Null or blank text gives
     * null, and any other text is used as a file path without checking that the file exists.
     */
    private static Path getGeneDataFilePath(ISureCallDataFile sureCallDataFile) {
        Object geneTrack = ((HashMap<?, ?>)((AbstractSureCallDataFile) sureCallDataFile.getDataList().get(0)).getDesignInfo()).get("AIO_DESIGN_GENE_TRACK");
        if(geneTrack == null || geneTrack.toString().trim().isEmpty())
            return null;
        File f = new File(geneTrack.toString());
        Path p = null;
        if(f != null)
            p = f.toPath();
        return p;
    }

    /**
     * Writes REGION_PADDING_INDEX as the signed distance from the entry start to the locus's
     * unpadded bounds. An entry inside those bounds gets 0.
     */
    private static VcfEntry ResolvePaddingForRegion(VcfEntry entry, Locus locus, boolean AddRegionPadding) {
        int index =0;
        // With the tag disabled, the index is written as 0, so the field is present either way.
        if(!AddRegionPadding) {
            entry.addInfo(REGION_PADDING,""+index);
            return entry;
        }
        int start = locus.getStart();
        int stop = locus.getStop();
        int unpaddedStart = locus.getUnpaddedStart();
        int unpaddedStop = locus.getUnpaddedStop();
        int entryStart = entry.getStart();
        // signed distance to the nearest edge of the unpadded region
        if (entryStart < unpaddedStart) {

            index =  entryStart - unpaddedStart;
        } else if (entryStart > unpaddedStop) {
            index = entryStart - unpaddedStop;
        }
        // Only distances of 200 or more after the region are replaced by 0, and negative distances
        // always pass. With unpadded bounds 1000–1500, entry 950 gives −50 and 1600 gives 100.
        // Entry 1800 gives 300, which is written as 0.
        if(index < 200)
            entry.addInfo(REGION_PADDING,""+index);
        else
            entry.addInfo(REGION_PADDING,""+0);

        return entry;
    }

    /**
     * An older genotype rule for indels: the largest likelihood wins, ties go to the later index,
     * and GQ always uses index 1. An AF above 0.95 forces 1/1:0,0,255:255.
     */
    private static String getGenotypeIndelOld(CandidateIndel indel, float af) {

        SnppetsModel model = new SnppetsModel(2, 1e-4f);
        double[] gls = model.getIndelGenotypeLikelihoods(indel);
        int genotypeIndex = -1;
        double max = 0.0;

        // The comparison starts from 0.0, so if no likelihood is at least 0, the index stays −1
        // and the default "1/1" is kept.
        for (int i = 0; i < gls.length; i++) {
            if (gls[i] >= max) {
                genotypeIndex = i;
                max = gls[i];
            }
        }
        String genotype = "1/1";
        switch (genotypeIndex) {
            case 0:
                genotype = "0/0";
                break;
            case 1:
                genotype = "0/1";
                break;
            case 2:
                genotype = "1/1";
                break;
            default:
                break;
        }
        String pl = Likelihood.convertLikelihoodsToPLString(gls);
        // Uses the same GQ formula as getGenotypeDiploidDiallele, with the index fixed at 1.
        String gq = "" + (int) (10 * Math.pow(10, -1 * Likelihood.getGQLog10FromLikelihoods(1, gls) / 10));
        if (af > 0.95) {
            genotype = "1/1";
            pl = "0,0,255";
            gq = "255";
        }
        return genotype + ":" + pl + ":" + gq;
    }

    /**
     * The genotype with the lowest PL wins, and ties go to the later index, as in the genotype of
     * a pair's SNP: the model gives hom-ref and het nearly the same likelihood (PL 0,0,5) once
     * the alt reads pass 20%.
     */
    public static String getGenotypeIndel(CandidateIndel indel, float af) {


        SnppetsModel model = new SnppetsModel(2, 1e-4f);
        double[] gls = model.getIndelGenotypeLikelihoods(indel);
        int genotypeIndex = -1;
        // The PL string is built from the likelihoods alone, without a genotype array.
        String pl = Likelihood.convertLikelihoodsToPLString(gls);
        String[] pls = pl.split(",");
        int lowest = Integer.MAX_VALUE;

        for (int i = 0; i < pls.length; i++) {
            if (Integer.parseInt(pls[i]) <= lowest) {
                genotypeIndex = i;
                lowest = Integer.parseInt(pls[i]);
            }
        }


        String genotype = "1/1";


        switch (genotypeIndex) {
            case 0:
                genotype = "0/0";
                break;
            case 1:
                genotype = "0/1";
                break;
            case 2:
                genotype = "1/1";
                break;
            default:
                break;
        }

        // GQ is the chosen genotype's normalized probability times 100, limited to 0..99. For
        // example, probabilities 0.10, 0.85 and 0.05 with index 1 give 85.
        String gq = "" + (int) Math.max(0, Math.min(99, 100 * logNormalize(gls, false, false)[genotypeIndex]));
        // An AF above 0.95 replaces everything with 1/1:0,0,255 and a GQ of 99, rather than the
        // 255 used for the SNP genotype.
        if (af > 0.95) {
            genotype = "1/1";
            pl = "0,0,255";
            gq = "99";
        }
        return genotype + ":" + pl + ":" + gq;
    }

    /**
     * Builds a genotype string for a SNP from SnppetsModel likelihoods, using the same
     * largest-value rule as getGenotypeIndelOld.
     */
    private static String getGenotype(CandidateSNP snp, float af) {


        SnppetsModel model = new SnppetsModel(2, 1e-4f);
        double[] gls = model.getGenotypeLikelihoods(snp);
        int genotypeIndex = -1;
        double max = 0.0;

        for (int i = 0; i < gls.length; i++) {
            if (gls[i] >= max) {
                genotypeIndex = i;
                max = gls[i];
            }
        }
        String genotype = "1/1";


        switch (genotypeIndex) {
            case 0:
                genotype = "0/0";
                break;
            case 1:
                genotype = "0/1";
                break;
            case 2:
                genotype = "1/1";
                break;
            default:
                break;
        }

        String pl = Likelihood.convertLikelihoodsToPLString(gls);
        // Here the normalized probability p is used as an exponent. 10 × 10^(p/10) runs from 10
        // for p = 0 to about 12.6 for p = 1, and p = 0.5 gives about 11.2, which truncates to 11.
        String gq = "" + (int) (10 * Math.pow(10, logNormalize(gls, false, false)[genotypeIndex] / 10));
        if (af > 0.95) {
            genotype = "1/1";
            pl = "0,0,255";
            gq = "255";
        }
        return genotype + ":" + pl + ":" + gq;
    }

    /**
     * Normalizes a vector of log10 likelihoods. In place, the maximum element is
     * subtracted from all the elements; otherwise the likelihoods are converted
     * to probabilities that sum to one.
     *
     * @param vector      The vector of log10 likelihoods
     * @param takeLog10OfOutput if true, the output will be transformed back into log space
     * @param inPlace     if true, the vector will be modified in place, otherwise a modified copy will be returned
     * @return the normalized vector of likelihoods
     */
    public static double[] logNormalize(double[] vector, boolean takeLog10OfOutput, boolean inPlace) {
        // The maximum is subtracted before exponentiating, which keeps 10^x from overflowing for
        // large log values.
        double denominator = Utils.arrayMax(vector);

        // In-place mode only shifts the values and ignores takeLog10OfOutput: [−1, −2, −3] becomes
        // [0, −1, −2].
        if (inPlace) {
            for (int i = 0; i < vector.length; i++)
                vector[i] -= denominator;
            return vector;
        }

        double[] result = new double[vector.length];

        double sum = 0.0;
        for (int i = 0; i < vector.length; i++) {
            // For example, [−1, −2, −3] gives 1, 0.1 and 0.01 with a sum of 1.11, so the output is
            // about 0.901, 0.090 and 0.009.
            result[i] = Math.pow(10, vector[i] - denominator);
            sum += result[i];
        }
        for (int i = 0; i < vector.length; i++) {
            double x = result[i] / sum;
            if (takeLog10OfOutput) {
                x = Math.log10(x);
                // A probability that underflows to 0 has a log10 of −Infinity, so the shifted
                // input is used instead. For an input of −401 with a maximum of −1, the result is
                // −400 rather than −Infinity.
                if (x < LOG10_P_OF_ZERO || Double.isInfinite(x)) x = vector[i] - denominator;
            }

            result[i] = x;
        }

        return result;
    }


    /**
     * The CandidateIndel overload of the status list, chosen wherever the argument's static type
     * is CandidateIndel. It follows the SNP version except in state 1, which checks for a non-null
     * ALT string instead of the candidate's class.
     */
    private static List<String> getKnownInfo(CandidateIndel indel, Locus locus) {
        List<String> info = new ArrayList<>();
        // Has the same early exit as the SNP version: −1 in either field gives an empty list.
        if (indel.knownState != -1 && indel.knownIndex != -1) {
            String base = "";
            info.add(base + ((char) indel.getAltAllele()));
            if (info.isEmpty()) {
                System.out.println();
            }
            switch (indel.knownState) {
                case 0: {
                    info.add("NO DATA");
                    info.add("F");
                }
                break;
                case 1: {
                    info = new ArrayList<>();
                    String alt = indel.getAlt();
                    // A null ALT reports the indel as known at once.
                    if (alt != null) {

                        int altIndex = indel.knownIndex;

                        // As in the SNP version, an index absent from locus.knowns counts as
                        // known, and an index above 0 needs an exact allele match.
                        if (!locus.knowns.containsKey(altIndex)) {
                            info.add("KNOWN VARIANT");
                            info.add("T");
                            return info;
                        }

                        if (altIndex > 0) {
                            List<KnownVariantEntry> knownEntries = locus.knowns.get(altIndex);

                            populateExactInfoList(info, knownEntries, alt, base, indel);
                        }
                    } else {
                        info.add("KNOWN VARIANT");
                        info.add("T");
                        break;
                    }
                }
                break;
                case 2: {
                    info.add("FILTERED: ReadDepth");
                    info.add("F");
                }
                break;
                case 3: {
                    info.add("FILTERED: three prime");
                    info.add("F");
                }
                break;
                case 4: {
                    info.add("FILTERED: Allele Frequency");
                    info.add("F");
                }
                break;
                case 5: {
                    info.add("FILTERED: Five Prime");
                    info.add("F");
                }
                break;
                default: {
                    info.add("Unknown");
                    info.add("F");
                }
                break;

            }

            if (info.isEmpty()) {
                System.out.println();
            }
        } else
            return info;

        return info;

    }

    /**
     * The indel version of the allele matcher. It appends the alt letter, "KNOWN VARIANT" and "T"
     * after the first entry whose allele equals alt, and adds nothing for a null list.
     */
    private static void populateExactInfoList(List<String> info, List<KnownVariantEntry> knownEntries, String alt, String base, CandidateIndel indel) {

        if (knownEntries == null) return;
        for (KnownVariantEntry entry : knownEntries) {
            // The comparison is exact and case-sensitive, so "ACG" does not match "acg".
            if (entry.getAllele().equals(alt)) {
                info.add(base + ((char) indel.getAltAllele()));
                info.add("KNOWN VARIANT");
                info.add("T");
                break;
            }
        }
    }




}

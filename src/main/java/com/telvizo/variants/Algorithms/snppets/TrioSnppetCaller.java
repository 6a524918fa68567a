/*
 * Calls SNP, deletion and insertion candidates for the child, mother and father of a trio pileup,
 * then compares child SNPs with parent SNPs at the same position. callTrio drives the work: once
 * the trio pileups are post-processed, component 0 goes to callChild, 1 to callMother and 2 to
 * callFather. Each returns a map whose keys 0, 1 and 2 hold the SNP, deletion and insertion lists,
 * and callTrio stores it on the Locus. callDenovo must run after all three, because it reads those
 * lists and the has-variant flags they set. It then writes statusflag, clr and companionList on
 * the candidates. Each member caller filters sites by allele fraction, read depth and, for SNPs, a
 * likelihood ratio taken from the base pileup.
 */
package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.entities.CandidateIndel;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.pileup.LocusBasePileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.mutation.entities.pileup.LocusTrioPileup;
import com.telvizo.variants.Algorithms.snppet.models.SnppetTrioModel;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.map.hash.TCustomHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds the filter settings and the one trio pileup this instance calls on, so one caller serves
 * one trio; every call method reads these fields rather than taking thresholds as arguments.
 */
public class TrioSnppetCaller {

    protected double logF, logOneMinusF;
    protected double logHalf;
    protected byte ref;
    /**
     * Lower bound on the estimated alternate allele fraction; SNP, deletion and insertion
     * candidates below it are skipped in all three member callers and in callWithLookup.
     */
    private float minAltFreq;
    /**
     * Lower bound on the LikeMf/LikeM0 ratio kept as LogOdds; it is applied to SNPs only, and
     * deletions and insertions never face it.
     */
    private float thresh;
    /**
     * Replaced by the constructor argument, which is also passed to the trio model.
     */
    private float mutationRate = 0.001f;
    /**
     * Minimum pileup depth at a site; a site shallower than this yields no candidate of any kind.
     */
    private int minReadDepth;
    /**
     * Cut-off for the scaled ratios in callDenovo; a call wins a shared site only when 10 raised
     * to its ratio is strictly greater than this, so with the default of 10 the raw ratio must
     * exceed 1.
     */
    private int CLRTheshold = 10;

    /**
     * Source of all three member pileups; its component array is read in the order child, mother,
     * father by callTrio and callWithLookup.
     */
    private LocusTrioPileup trio;
    /**
     * Result of the last callDenovo run made from callTrio; it is false only when no member had
     * any variant.
     */
    private boolean hasDenovo;
    private SnppetTrioModel trioModel;

    /**
     * SNP configuration table taken from the trio model during construction.
     */
    private TCustomHashMap<String, float[]> lookupSNP;

    public int getCLRTheshold() {
        return CLRTheshold;
    }

    /**
     * The value is read on each comparison, so a change takes effect on the next callDenovo run.
     */
    public void setCLRTheshold(int CLRTheshold) {
        this.CLRTheshold = CLRTheshold;
    }

    /**
     * Stores the filter values, builds the trio model from mutationRate and takes its SNP table;
     * any exception from building the model passes out through the throws clause.
     */
    public TrioSnppetCaller(LocusTrioPileup trio, float minAltFreq, int minReadDepth, float thresh, float mutationRate, float MDFfakeONRate) throws Exception {

        this.trio = trio;
        this.minAltFreq = minAltFreq;
        this.thresh = thresh;
        this.mutationRate = mutationRate;
        this.minReadDepth = minReadDepth;

        trioModel = new SnppetTrioModel(2, mutationRate, 0.00000001f, false);
        lookupSNP = trioModel.GetSNPConfigurations();


    }

    /**
     * Scores the child's SNP sites only when the child pileup has variants and neither parent
     * pileup does. If the child has none, it clears locus.haschildVariants and the trio's
     * component flag first. Parent pileups and the child's indels are not examined here.
     */
    public Locus callWithLookup(Locus locus) throws IOException {

        // When post-processing returns false nothing is scored and the locus is returned as
        // passed.
        if (trio.PostProcessTrioPileups()) {

            LocusPileup[] tripileup = trio.getComponentPileups();

            // An early exit that marks the trio as having no components, matching what callDenovo
            // does when no member has variants.
            if (!tripileup[0].hasVariants()) {
                locus.haschildVariants = false;
                trio.setHasComponents(false);
                return locus;
            }

            // Child-only variation is the single case this method scores; any parental variant
            // skips it.
            if (!tripileup[1].hasVariants() && !tripileup[2].hasVariants()) {


                TIntList posArray = null;
                posArray = tripileup[0].getCandidateSNPs();

                LocusBasePileup[] all = tripileup[0].getPileup();


                // posArray values are indices into the pileup array; the genomic position comes
                // from the base pileup itself.
                if (posArray != null && !posArray.isEmpty()) {
                    int numCandidates = posArray.size();
                    for (int i = 0; i < numCandidates; i++) {
                        LocusBasePileup basePileup = all[posArray.get(i)];
                        // Empty slots in the pileup array are skipped, not treated as errors.
                        if (basePileup == null) continue;
                        byte[] alts = basePileup.getAlts();

                        byte refBase = basePileup.getRefBase();

                        if (alts == null || alts.length == 0) continue;

                        int totalCallsForSnps = 0;



                        // Each alternate base is tested on its own, so a site with two alts can
                        // give two candidates.
                        for (int altpos = 0; altpos < alts.length; ++altpos) {
                            byte alt = alts[altpos];
                            final double mle = basePileup.estimateAltAlleleFraction(alt);

                            final int depth = basePileup.getDepth();
                            final int altCnt = basePileup.getCountForBase(alt);

                            // With minAltFreq 0.1 and minReadDepth 10, an alt at fraction 0.05, or
                            // any alt at a site of depth 8, is dropped before a likelihood is
                            // computed.
                            if (mle < minAltFreq || depth < minReadDepth) {
                                continue;
                            }

                            CandidateSNP candidate = new CandidateSNP(altCnt);
                            double LikeMf, LikeM0;
                            // LogOdds holds the plain ratio LikeMf/LikeM0, not a logarithm: 0.6
                            // over 0.2 gives 3.0, which passes thresh 2. When LikeM0 is 0 it stays
                            // 0, so that site fails any positive thresh.
                            float LogOdds = 0.0F;
                            LikeMf = basePileup.Likelihood(alt, mle);
                            LikeM0 = basePileup.Likelihood(alt, 0.0);
                            if (LikeM0 != 0) {
                                LogOdds = (float) (LikeMf / LikeM0);
                            }

                            if (LogOdds < thresh) {
                                continue;
                            }

                            candidate.setAltAllele(alts[altpos]);
                            candidate.setRefAllele(basePileup.getRefBase());
                            int altQuality = basePileup.getQualityForBase(alts[altpos]);
                            byte refQuality = basePileup.getRefQuality();
                            double qualDif = Math.abs(altQuality - refQuality);

                            int[] dp4 = basePileup.getDP4(alts[altpos]);
                            candidate.setTotalDepth(depth);
                            candidate.setAltQuality(altQuality);
                            candidate.setDP4(dp4);
                            candidate.setFiveprime(basePileup.getAverage5primeoffset());
                            candidate.setThreeprime(basePileup.getAverage3primeoffset());
                            candidate.setLikeM0(LikeM0);
                            candidate.setLikeMf(LikeMf);
                            candidate.setLogOdds(LogOdds);
                            candidate.setRefQuality(refQuality);
                            candidate.setPosition(basePileup.getPosition());
                            // Computed in float after the cast, so for dp4 {6,4,3,2} this is
                            // (4+2)/(6+3) = 0.667; when elements 0 and 2 are both 0 it gives
                            // Infinity or NaN, not an exception.
                            candidate.setStrandedness((float) (dp4[1] + dp4[3]) / (dp4[0] + dp4[2]));
                            // Counts the reference plus every listed alt, for example 3 at a site
                            // with two alts, whether or not the other alts pass the filters.
                            candidate.setTotalBasesInGenotype(alts.length + 1);

                            // The forward count map is copied into a new Trove map, so the merge
                            // below adds to the copy and leaves the pileup's forward map as it
                            // was.
                            TByteIntHashMap baseCountHash = new TByteIntHashMap(basePileup.getBaseCountMap()), baseQualHash;

                            // merge reverse-strand counts of the complementary base into the forward counts
                            if (!baseCountHash.isEmpty()) {
                                for (byte b : baseCountHash.keys()) {
                                    byte compBase = LocusBasePileup.complement(b);
                                    // Example: forward A=5 and a reverse count of 3 for A's
                                    // complement give A=8. Only bases already in the forward map
                                    // are merged; bases seen only in the reverse map are not
                                    // added.
                                    if (basePileup.getBaseCountRevMap().containsKey(compBase)) baseCountHash.put(b, baseCountHash.get(b) + basePileup.getBaseCountRevMap().get(compBase));
                                }
                            } else {
                                // With no forward counts, the reverse map is used as it is, keyed
                                // by its own bases with no complementing.
                                baseCountHash = basePileup.getBaseCountRevMap();
                            }

                            // Qualities merge by maximum, not sum: a forward G quality of 30 and a
                            // reverse quality of 35 for its complement give 35 for G.
                            baseQualHash = basePileup.getBaseQualityMap();
                            if (!baseQualHash.isEmpty()) {
                                for (byte b : baseQualHash.keys()) {
                                    byte compBase = LocusBasePileup.complement(b);
                                    if (basePileup.getBaseQualityRevMap().containsKey(compBase)) baseQualHash.put(b, Math.max(baseQualHash.get(b), basePileup.getBaseQualityRevMap().get(compBase)));
                                }
                            } else {
                                baseQualHash = basePileup.getBaseQualityRevMap();
                            }
                            candidate.setBaseCounts(baseCountHash);
                            candidate.setBaseQuals(baseQualHash);
                            totalCallsForSnps++;
                        }
                    }
                }

            }

        }
        return locus;
    }

    /**
     * Runs the whole trio call; the three member calls must come before callDenovo, which reads
     * the lists and flags they leave on the locus.
     */
    public Locus callTrio(Locus locus) throws IOException {

        if (trio.PostProcessTrioPileups()) {
            LocusPileup[] tripileup = trio.getComponentPileups();

            // callChild sets the child vars to null on its no-variant path, but this setter stores
            // the returned map right after, so the child always ends with three lists, possibly
            // empty.
            locus.setChildVars(callChild(tripileup[0], locus));
            locus.setMotherVars(callMother(tripileup[1], locus));
            locus.setFatherVars(callFather(tripileup[2], locus));
            // Reads the three stored maps and the haschildVariants, hasMotherVariants and
            // hasFatherVariants flags just set above.
            hasDenovo = callDenovo(locus);
        }

        return locus;
    }

    public void free() {
    }

    /**
     * Sets statuses on the trio's calls: 0 for the child, 1 for the mother, 2 for the father, and
     * 4 for a child and mother call that share a site with no clear winner. It first applies
     * blanket statuses when only one side varies, then matches child SNPs to parent SNPs by
     * position and alt allele, using scaled likelihood ratios.
     */
    private boolean callDenovo(Locus locus) {
        TIntObjectHashMap<List> denovoList = new TIntObjectHashMap(3, .90f);

        // The only path that returns false; it also marks the trio as having no components.
        if (!locus.haschildVariants && !locus.hasMotherVariants && !locus.hasFatherVariants) {
            trio.setHasComponents(false);
            return false;
        } else if (locus.haschildVariants && !locus.hasMotherVariants && !locus.hasFatherVariants) {

            // Only the child varies: every child SNP, deletion and insertion gets status 0 and its
            // companion list is cleared.
            for (CandidateSNP snp : (List<CandidateSNP>) (List) locus.getChildVar().get(0)) {
                snp.statusflag = 0;
                snp.companionList = null;
            }


            for (CandidateIndel snp : (List<CandidateIndel>) (List) locus.getChildVar().get(1)) {
                snp.statusflag = 0;
                snp.companionList = null;
            }

            for (CandidateIndel snp : (List<CandidateIndel>) (List) locus.getChildVar().get(2)) {
                snp.statusflag = 0;
                snp.companionList = null;
            }
        } else if (!locus.haschildVariants) {
            // The child does not vary: if the father does not either, the mother's calls get
            // status 1. Otherwise the father's calls get status 2, and any maternal calls keep the
            // flags they had.
            if (!locus.hasFatherVariants) {
                for (CandidateSNP snp : (List<CandidateSNP>) (List) locus.getMotherVars().get(0)) {
                    snp.statusflag = 1;
                    snp.companionList = null;
                }


                for (CandidateIndel snp : (List<CandidateIndel>) (List) locus.getMotherVars().get(1)) {
                    snp.statusflag = 1;
                    snp.companionList = null;
                }

                for (CandidateIndel snp : (List<CandidateIndel>) (List) locus.getMotherVars().get(2)) {
                    snp.statusflag = 1;
                    snp.companionList = null;
                }



            } else {


                // Reached when the father has variants, whether or not the mother does.
                for (CandidateSNP snp : (List<CandidateSNP>) (List) locus.getFatherVars().get(0)) {
                    snp.statusflag = 2;
                    snp.companionList = null;
                }

                for (CandidateIndel snp : (List<CandidateIndel>) (List) locus.getFatherVars().get(1)) {
                    snp.statusflag = 2;
                    snp.companionList = null;
                }

                for (CandidateIndel snp : (List<CandidateIndel>) (List) locus.getFatherVars().get(2)) {
                    snp.statusflag = 2;
                    snp.companionList = null;
                }
            }
        }


        // Every path that returns true reaches the matching below, including those with an empty
        // child list, where the loop does nothing; the casts rely on key 0 holding CandidateSNP
        // lists.
        List<CandidateSNP> childSnps = (List<CandidateSNP>) (List) locus.getChildVar().get(0);
        List<CandidateSNP> motherSnps = (List<CandidateSNP>) (List) locus.getMotherVars().get(0);
        List<CandidateSNP> fatherSnps = (List<CandidateSNP>) (List) locus.getFatherVars().get(0);

        // Neither start index is advanced, so each child SNP scans both parent lists from their
        // heads.
        int startMother = 0;
        int startFather = 0;



        for (int i = 0; i < childSnps.size(); i++) {

            CandidateSNP child = childSnps.get(i);
            int childPosition = child.getPosition();


            int j = startMother;
            // The scan stops at the first parent SNP beyond the child's position, which relies on
            // the parent list being in ascending position order; parent SNPs before that position
            // are stepped over.
            while (j < motherSnps.size()) {
                CandidateSNP mother = motherSnps.get(j);
                int snpPosition = mother.getPosition();

                if (snpPosition >= childPosition) {
                    if (snpPosition > childPosition) {
                        break;
                    } else {
                        // Only the same alt allele counts as a match; a different alt at the same
                        // position lets the scan move on to the next mother SNP.
                        if (mother.getAltAllele() == child.getAltAllele()) {


                            TIntList companionsChild = child.companionList != null ? child.companionList : new TIntArrayList();
                            TIntList companionsMother = mother.companionList != null ? mother.companionList : new TIntArrayList();


                            // likelihood ratios of each call against the other, scaled by 10^x
                            double childCLR = child.getLikeMf() * mother.getLikeM0() / (mother.getLikeMf() * child.getLikeM0());
                            // The two raw ratios are reciprocals. With child LikeMf 8, LikeM0 2
                            // and mother LikeMf 4, LikeM0 2, childCLR is 8*2/(4*2) = 2 and
                            // motherCLR is 0.5; scaled, they become 100 and about 3.16, so at
                            // threshold 10 the child wins.
                            double motherCLR = mother.getLikeMf() * child.getLikeM0() / (child.getLikeMf() * mother.getLikeM0());
                            childCLR = Math.pow(10, childCLR);
                            motherCLR = Math.pow(10, motherCLR);

                            // Because the raw ratios are reciprocals, with a threshold of 10 or
                            // more at most one side can pass. A raw ratio of exactly 1 scales to
                            // 10 on both sides and fails the strict test, so it falls through to
                            // the shared case.
                            if (childCLR > CLRTheshold) {
                                // Child wins: status 0 and its scaled ratio stored in clr; the
                                // mother's flag is left unchanged.
                                child.statusflag = 0;
                                child.clr = (float) childCLR;
                                break;
                            } else if (motherCLR > CLRTheshold) {
                                // Mother wins: status 1, with no clr stored on either call.
                                mother.statusflag = 1;
                                break;
                            } else {
                                // Neither wins: both get status 4, the child records the mother's
                                // index j and the mother the child's index i, and each list is
                                // created on first use. The break means each child SNP pairs with
                                // at most one mother SNP.
                                mother.statusflag = 4;
                                child.statusflag = 4;
                                companionsChild.add(j);
                                companionsMother.add(i);
                                mother.companionList = companionsMother;
                                child.companionList = companionsChild;
                                break;
                            }
                        }
                    }
                }
                j++;
            }

            // The same positional scan against the father. A child flagged 4 against the mother
            // can be reset to 0 here if it beats the father.
            j = startFather;
            while (j < fatherSnps.size()) {
                CandidateSNP father = fatherSnps.get(j);
                int snpPosition = father.getPosition();

                if (snpPosition >= childPosition) {
                    if (snpPosition > childPosition) {
                        break;
                    } else {
                        if (father.getAltAllele() == child.getAltAllele()) {
                            TIntList companionsChild = child.companionList != null ? child.companionList : new TIntArrayList();
                            TIntList companionsFather = father.companionList != null ? father.companionList : new TIntArrayList();

                            double childCLR = child.getLikeMf() * father.getLikeM0() / (father.getLikeMf() * child.getLikeM0());
                            double fatherCLR = father.getLikeMf() * child.getLikeM0() / (child.getLikeMf() * father.getLikeM0());
                            childCLR = Math.pow(10, childCLR);
                            fatherCLR = Math.pow(10, fatherCLR);

                            if (childCLR > CLRTheshold) {
                                child.statusflag = 0;
                                child.clr = (float) childCLR;
                                break;
                            } else if (fatherCLR > CLRTheshold) {
                                father.statusflag = 2;
                                break;
                            }
                            // When neither side passes against the father, no flags change and no
                            // companion indexes are recorded, unlike the mother comparison.
                            break;
                        }
                    }
                }
                j++;
            }
        }
        // Returns true whenever any member had a variant, whatever the matching found.
        return true;
    }

    /**
     * Builds the mother's SNP, deletion and insertion lists from her pileup in that order, sets
     * hasMotherVariants, and stores the map as the locus's normal vars.
     */
    public TIntObjectHashMap<List> callMother(LocusPileup memberPileup, Locus locus) throws IOException {

        // Capacity 3 with load factor 0.90 sized for the three fixed keys.
        TIntObjectHashMap<List> motherVars = new TIntObjectHashMap(3, 0.90f);

        // no maternal calls on the Y chromosome
        if (locus.getChr().equalsIgnoreCase("chrY") ) {
            // The name is matched case-insensitively as a whole, so a chromosome named without the
            // chr prefix does not take this path; the three empty lists keep keys 0 to 2 present
            // for callDenovo's lookups.
            locus.hasMotherVariants = false;
            motherVars.put(0, new LinkedList<CandidateSNP>());
            motherVars.put(1, new LinkedList<CandidateIndel>());
            motherVars.put(2, new LinkedList<CandidateIndel>());
            return motherVars;
        }

        List<CandidateSNP> allSnps = new LinkedList<CandidateSNP>();
        List<CandidateIndel> allDels = new LinkedList<CandidateIndel>();
        List<CandidateIndel> allIns = new LinkedList<CandidateIndel>();
        // The lists are put in the map before filling, and the candidates are added through
        // motherVars.get, so filling the map also fills these lists.
        motherVars.put(0, allSnps);
        motherVars.put(1, allDels);
        motherVars.put(2, allIns);
        // With no variants the lists stay empty and the flag is cleared, but the map is still
        // returned so later get(0), get(1) and get(2) calls find lists.
        if (!memberPileup.hasVariants()) {
            locus.hasMotherVariants = false;
            return motherVars;
        }

        TIntList posArray = null;
        posArray = memberPileup.getCandidateSNPs();

        LocusBasePileup[] all = memberPileup.getPileup();

        if (posArray != null && !posArray.isEmpty()) {
            int numCandidates = posArray.size();
            for (int i = 0; i < numCandidates; i++) {
                // The candidate index picks the pileup slot, and candidate positions come from
                // that base pileup.
                LocusBasePileup basePileup = all[posArray.get(i)];
                if (basePileup == null) continue;
                byte[] alts = basePileup.getAlts();

                if (alts == null || alts.length == 0) continue;

                int totalCallsForSnps = 0;

                for (int altpos = 0; altpos < alts.length; ++altpos) {
                    byte alt = alts[altpos];
                    final double mle = basePileup.estimateAltAlleleFraction(alt);

                    final int depth = basePileup.getDepth();
                    final int altCnt = basePileup.getCountForBase(alt);



                    // Both filters apply per alt: the depth is that of the whole site, while the
                    // fraction is that of the alt.
                    if (mle < minAltFreq || depth < minReadDepth) {
                        continue;
                    }

                    CandidateSNP candidate = new CandidateSNP(altCnt);
                    double LikeMf, LikeM0;
                    float LogOdds = 0.0f;
                    LikeMf = basePileup.Likelihood(alt, mle);
                    LikeM0 = basePileup.Likelihood(alt, 0.0);
                    // A zero LikeM0 leaves LogOdds at 0, so with a positive thresh the alt is
                    // skipped below.
                    if (LikeM0 != 0) {
                        LogOdds = (float) (LikeMf / LikeM0);
                    }

                    if (LogOdds < thresh) {
                        continue;
                    }

                    candidate.setAltAllele(alts[altpos]);
                    candidate.setRefAllele(basePileup.getRefBase());
                    int altQuality = basePileup.getQualityForBase(alts[altpos]);
                    byte refQuality = basePileup.getRefQuality();
                    double qualDif = Math.abs(altQuality - refQuality);

                    int[] dp4 = basePileup.getDP4(alts[altpos]);
                    candidate.setTotalDepth(depth);
                    candidate.setAltQuality(altQuality);
                    candidate.setDP4(dp4);
                    candidate.setFiveprime(basePileup.getAverage5primeoffset());
                    candidate.setThreeprime(basePileup.getAverage3primeoffset());
                    candidate.setLikeM0(LikeM0);
                    candidate.setLikeMf(LikeMf);
                    candidate.setLogOdds(LogOdds);
                    candidate.setRefQuality(refQuality);
                    candidate.setPosition(basePileup.getPosition());
                    candidate.setStrandedness((float) (dp4[1] + dp4[3]) / (dp4[0] + dp4[2]));
                    candidate.setTotalBasesInGenotype(alts.length + 1);

                    // The strand merge matches the child's: forward counts plus the complement's
                    // reverse count, and qualities by maximum.
                    TByteIntHashMap baseCountHash = new TByteIntHashMap(basePileup.getBaseCountMap()), baseQualHash;

                    if (!baseCountHash.isEmpty()) {
                        for (byte b : baseCountHash.keys()) {
                            byte compBase = LocusBasePileup.complement(b);
                            if (basePileup.getBaseCountRevMap().containsKey(compBase)) baseCountHash.put(b, baseCountHash.get(b) + basePileup.getBaseCountRevMap().get(compBase));
                        }
                    } else {
                        baseCountHash = basePileup.getBaseCountRevMap();
                    }

                    baseQualHash = basePileup.getBaseQualityMap();
                    if (!baseQualHash.isEmpty()) {
                        for (byte b : baseQualHash.keys()) {
                            byte compBase = LocusBasePileup.complement(b);
                            if (basePileup.getBaseQualityRevMap().containsKey(compBase)) baseQualHash.put(b, Math.max(baseQualHash.get(b), basePileup.getBaseQualityRevMap().get(compBase)));
                        }
                    } else {
                        baseQualHash = basePileup.getBaseQualityRevMap();
                    }
                    candidate.setBaseCounts(baseCountHash);
                    candidate.setBaseQuals(baseQualHash);

                  // Added through the map, so it goes into allSnps, the same list object kept
                  // under key 0.
                  motherVars.get(0).add( candidate);
                    totalCallsForSnps++;
                }
            }
        }

        // Deletions are kept or dropped by fraction and depth alone; no likelihood ratio is
        // computed for them.
        posArray = memberPileup.getCandidateDels();

        if (posArray != null && !posArray.isEmpty()) {
            int numCandidates = posArray.size();
            final TIntObjectHashMap<String> delRef = memberPileup.getDelRef();

            for (int i = 0; i < numCandidates; i++) {
                final int position = posArray.get(i);

                // Positions with no reference string in delRef are skipped, since ref and alt are
                // both built from that string.
                if (!delRef.containsKey(position)) {
                    continue;
                }

                LocusBasePileup basePileup = all[position];

                if (basePileup == null) continue;

                boolean hasDel = basePileup.hasDel();
                if (!hasDel) {
                    continue;
                }

                byte refBase = basePileup.getRefBase();


                int[] indelCounts = basePileup.getIndelCounts();

                int depth = basePileup.getDepth();

                // The deletion fraction comes from the pileup's own estimator, not from the
                // per-base SNP estimate.
                float mle = (float) basePileup.estimateAltAlleleFractionForDel();
                if (mle < minAltFreq || depth < minReadDepth) {
                    continue;
                }

                String indel;
                // Built with indelCounts[0] as its count; insertions use indelCounts[1].
                CandidateIndel candidate = new CandidateIndel(indelCounts[0]);
                candidate.setDel(true);
                indel = delRef.get(position);
                // alt drops the first character of the delRef string and ref keeps all of it, so
                // delRef "ACG" gives alt "CG" and ref "ACG".
                candidate.setAlt(indel.substring(1, indel.length()));
                candidate.setRef(delRef.get(position));
                // Every deletion gets the fixed quality 16, not a quality read from the pileup.
                final int delquality = 16;
                byte refQuality = basePileup.getRefQuality();
                double qualDif = Math.abs(delquality - refQuality);

                // With depth 30 and a deletion count of 6 this is {30, 0, 6, 0}, and the
                // strandedness set below is 0/(30+6) = 0.
                int[] dpFour = {depth, 0, indelCounts[0], 0};

                candidate.setAltQuality(delquality);
                candidate.setDP4(dpFour);
                candidate.setFiveprime(basePileup.getAverage5primeoffset());
                candidate.setRefQuality(refQuality);
                candidate.setThreeprime(basePileup.getAverage3primeoffset());
                candidate.setStrandedness((float) (dpFour[1] + dpFour[3]) / (dpFour[0] + dpFour[2]));
                candidate.setPosition(basePileup.getPosition());
                candidate.setTotalDepth(depth);

                motherVars.get(1).add(candidate);
            }
        }

        // Insertions follow the deletion steps, reading altIns in place of delRef and element 1 of
        // the indel counts.
        posArray = memberPileup.getCandidateIns();
        if (posArray != null && !posArray.isEmpty()) {
            int numCandidates = posArray.size();
            final TIntObjectHashMap<String> altIns = memberPileup.getAltIns();
            for (int i = 0; i < numCandidates; i++) {
                final int position = posArray.get(i);

                // Only positions with an inserted sequence in altIns produce a candidate.
                if (!altIns.containsKey(position)) {
                    continue;
                }

                LocusBasePileup basePileup = all[position];
                if (basePileup == null) continue;

                boolean hasIns = basePileup.hasIns();
                if (!hasIns) {
                    continue;
                }
                int altCnt, refCnt;

                int[] indelCounts = basePileup.getIndelCounts();

                refCnt = basePileup.getRefCount();
                altCnt = indelCounts[1];

                int depth = basePileup.getDepth();
                // The insertion fraction is checked against the same minAltFreq and minReadDepth
                // as SNPs and deletions.
                float mle = (float) basePileup.estimateAltAlleleFractionForIns();

                if (mle < minAltFreq || depth < minReadDepth) {
                    continue;
                }

                String indel;
                CandidateIndel candidate = new CandidateIndel(indelCounts[1]);
                candidate.setDel(false);
                indel = altIns.get(position);
                // alt is the altIns string as stored, with no trimming, unlike the deletion alt.
                candidate.setAlt(indel);
                // The ref is built as the pileup's reference base as a character.
                candidate.setRef(String.valueOf((char) basePileup.getRefBase()));
                // Insertion quality is element 1 of the pileup's insertion quality array.
                final int quality = basePileup.getInsQuality()[1];
                byte refQuality = basePileup.getRefQuality();
                double qualDif = Math.abs(quality - refQuality);
                // For the same layout, depth 20 and an insertion count of 5 give {20, 0, 5, 0}.
                int[] dpFour = {depth, 0, indelCounts[1], 0};

                candidate.setAltQuality(quality);
                candidate.setDP4(dpFour);
                candidate.setFiveprime(basePileup.getAverage5primeoffset());
                candidate.setRefQuality(refQuality);
                candidate.setThreeprime(basePileup.getAverage3primeoffset());
                candidate.setStrandedness((float) (dpFour[1] + dpFour[3]) / (dpFour[0] + dpFour[2]));
                candidate.setPosition(basePileup.getPosition());
                candidate.setTotalDepth(depth);

                // Goes into allIns through the map entry under key 2.
                motherVars.get(2).add( candidate);
            }
        }

        // Each put stores a list under the key it already holds, so the map's contents do not
        // change. These checks set hasMotherVariants when any of the three lists is non-empty; if
        // all are empty the flag keeps whatever value it had before.
        if (!allSnps.isEmpty()) {
            motherVars.put(0, allSnps);
            locus.hasMotherVariants = true;
        }
        if (!allIns.isEmpty()) {
            motherVars.put(1, allDels);
            locus.hasMotherVariants = true;
        }
        if (!allDels.isEmpty()) {
            motherVars.put(2, allIns);
            locus.hasMotherVariants = true;
        }
        // callFather also calls setNormalVars and runs after this in callTrio, so after a full
        // trio call the normal vars hold the father's map.
        locus.setNormalVars(motherVars);

        return motherVars;
    }

    /**
     * The same steps as callMother for the father's pileup, without the Y-chromosome shortcut; it
     * sets hasFatherVariants and also stores its map as the locus's normal vars.
     */
    public TIntObjectHashMap<List> callFather(LocusPileup memberPileup, Locus locus) throws IOException {

        TIntObjectHashMap<List> fatherVars = new TIntObjectHashMap(3, 0.90f);

        List<CandidateSNP> allSnps = new LinkedList<CandidateSNP>();
        List<CandidateIndel> allDels = new LinkedList<CandidateIndel>();
        List<CandidateIndel> allIns = new LinkedList<CandidateIndel>();
        fatherVars.put(0, allSnps);
        fatherVars.put(1, allDels);
        fatherVars.put(2, allIns);
        // No variants: empty lists are returned and hasFatherVariants is cleared, so callDenovo's
        // father branches see nothing.
        if (!memberPileup.hasVariants()) {
            locus.hasFatherVariants = false;
            return fatherVars;
        }

        TIntList posArray = null;

        posArray = memberPileup.getCandidateSNPs();

        LocusBasePileup[] all = memberPileup.getPileup();

        if (posArray != null && !posArray.isEmpty()) {
            int numCandidates = posArray.size();
            for (int i = 0; i < numCandidates; i++) {
                // Null pileup slots and sites with no alt bases are skipped before any estimate is
                // made.
                LocusBasePileup basePileup = all[posArray.get(i)];
                if (basePileup == null) continue;
                byte[] alts = basePileup.getAlts();

                if (alts == null || alts.length == 0) continue;

                int totalCallsForSnps = 0;

                for (int altpos = 0; altpos < alts.length; ++altpos) {
                    byte alt = alts[altpos];
                    final double mle = basePileup.estimateAltAlleleFraction(alt);

                    final int depth = basePileup.getDepth();
                    final int altCnt = basePileup.getCountForBase(alt);



                    // Example: with minReadDepth 10, a site of depth 12 passes the depth test, and
                    // each alt is still checked against minAltFreq on its own.
                    if (mle < minAltFreq || depth < minReadDepth) {
                        continue;
                    }

                    CandidateSNP candidate = new CandidateSNP(altCnt);
                    double LikeMf, LikeM0;
                    float LogOdds = 0.0f;
                    LikeMf = basePileup.Likelihood(alt, mle);
                    LikeM0 = basePileup.Likelihood(alt, 0.0);
                    if (LikeM0 != 0) {
                        // The same likelihood ratio as the other members, kept on the candidate as
                        // LogOdds together with both likelihoods for callDenovo.
                        LogOdds = (float) (LikeMf / LikeM0);
                    }

                    if (LogOdds < thresh) {
                        continue;
                    }

                    candidate.setAltAllele(alts[altpos]);
                    candidate.setRefAllele(basePileup.getRefBase());
                    int altQuality = basePileup.getQualityForBase(alts[altpos]);
                    byte refQuality = basePileup.getRefQuality();
                    double qualDif = Math.abs(altQuality - refQuality);

                    int[] dp4 = basePileup.getDP4(alts[altpos]);
                    candidate.setTotalDepth(depth);
                    candidate.setAltQuality(altQuality);
                    candidate.setDP4(dp4);
                    candidate.setFiveprime(basePileup.getAverage5primeoffset());
                    candidate.setThreeprime(basePileup.getAverage3primeoffset());
                    candidate.setLikeM0(LikeM0);
                    candidate.setLikeMf(LikeMf);
                    candidate.setLogOdds(LogOdds);
                    candidate.setRefQuality(refQuality);
                    candidate.setPosition(basePileup.getPosition());
                    candidate.setStrandedness((float) (dp4[1] + dp4[3]) / (dp4[0] + dp4[2]));
                    candidate.setTotalBasesInGenotype(alts.length + 1);

                    // The copy keeps the merge from touching the pileup's forward count map.
                    TByteIntHashMap baseCountHash = new TByteIntHashMap(basePileup.getBaseCountMap()), baseQualHash;

                    if (!baseCountHash.isEmpty()) {
                        for (byte b : baseCountHash.keys()) {
                            byte compBase = LocusBasePileup.complement(b);
                            if (basePileup.getBaseCountRevMap().containsKey(compBase)) baseCountHash.put(b, baseCountHash.get(b) + basePileup.getBaseCountRevMap().get(compBase));
                        }
                    } else {
                        baseCountHash = basePileup.getBaseCountRevMap();
                    }

                    baseQualHash = basePileup.getBaseQualityMap();
                    if (!baseQualHash.isEmpty()) {
                        for (byte b : baseQualHash.keys()) {
                            byte compBase = LocusBasePileup.complement(b);
                            if (basePileup.getBaseQualityRevMap().containsKey(compBase)) baseQualHash.put(b, Math.max(baseQualHash.get(b), basePileup.getBaseQualityRevMap().get(compBase)));
                        }
                    } else {
                        baseQualHash = basePileup.getBaseQualityRevMap();
                    }
                    candidate.setBaseCounts(baseCountHash);
                    candidate.setBaseQuals(baseQualHash);

                    // Goes into allSnps through the map entry under key 0.
                    fatherVars.get(0).add( candidate);
                    totalCallsForSnps++;
                }
            }
        }

        // Deletion candidates for the father use the same fixed quality and count layout as the
        // mother's.
        posArray = memberPileup.getCandidateDels();

        if (posArray != null && !posArray.isEmpty()) {
            int numCandidates = posArray.size();
            final TIntObjectHashMap<String> delRef = memberPileup.getDelRef();

            for (int i = 0; i < numCandidates; i++) {
                final int position = posArray.get(i);

                // A deletion position needs a delRef entry; without one it is skipped.
                if (!delRef.containsKey(position)) {
                    continue;
                }

                LocusBasePileup basePileup = all[position];

                if (basePileup == null) continue;

                boolean hasDel = basePileup.hasDel();
                if (!hasDel) {
                    continue;
                }

                byte refBase = basePileup.getRefBase();


                int[] indelCounts = basePileup.getIndelCounts();

                int depth = basePileup.getDepth();

                float mle = (float) basePileup.estimateAltAlleleFractionForDel();
                if (mle < minAltFreq || depth < minReadDepth) {
                    continue;
                }

                String indel;
                CandidateIndel candidate = new CandidateIndel(indelCounts[0]);
                candidate.setDel(true);
                indel = delRef.get(position);
                // For a delRef entry "TA" this gives alt "A" and ref "TA".
                candidate.setAlt(indel.substring(1, indel.length()));
                candidate.setRef(delRef.get(position));
                final int delquality = 16;
                byte refQuality = basePileup.getRefQuality();
                double qualDif = Math.abs(delquality - refQuality);

                int[] dpFour = {depth, 0, indelCounts[0], 0};

                candidate.setAltQuality(delquality);
                candidate.setDP4(dpFour);
                candidate.setFiveprime(basePileup.getAverage5primeoffset());
                candidate.setRefQuality(refQuality);
                candidate.setThreeprime(basePileup.getAverage3primeoffset());
                candidate.setStrandedness((float) (dpFour[1] + dpFour[3]) / (dpFour[0] + dpFour[2]));
                candidate.setPosition(basePileup.getPosition());
                candidate.setTotalDepth(depth);

                // Goes into allDels through the map entry under key 1.
                fatherVars.get(1).add( candidate);
            }
        }

        posArray = memberPileup.getCandidateIns();
        if (posArray != null && !posArray.isEmpty()) {
            int numCandidates = posArray.size();
            final TIntObjectHashMap<String> altIns = memberPileup.getAltIns();
            for (int i = 0; i < numCandidates; i++) {
                final int position = posArray.get(i);

                // A candidate insertion position needs an altIns entry, and its pileup must also
                // report an insertion.
                if (!altIns.containsKey(position)) {
                    continue;
                }

                LocusBasePileup basePileup = all[position];
                if (basePileup == null) continue;

                boolean hasIns = basePileup.hasIns();
                if (!hasIns) {
                    continue;
                }
                int altCnt, refCnt;

                int[] indelCounts = basePileup.getIndelCounts();

                refCnt = basePileup.getRefCount();
                altCnt = indelCounts[1];

                int depth = basePileup.getDepth();
                float mle = (float) basePileup.estimateAltAlleleFractionForIns();

                if (mle < minAltFreq || depth < minReadDepth) {
                    continue;
                }

                String indel;
                CandidateIndel candidate = new CandidateIndel(indelCounts[1]);
                candidate.setDel(false);
                indel = altIns.get(position);
                candidate.setAlt(indel);
                // The ref is the single reference base turned into a one-character string.
                candidate.setRef(String.valueOf((char) basePileup.getRefBase()));
                final int quality = basePileup.getInsQuality()[1];
                byte refQuality = basePileup.getRefQuality();
                double qualDif = Math.abs(quality - refQuality);
                // The third element carries the insertion count, so strandedness again comes out 0
                // whenever depth plus count is positive.
                int[] dpFour = {depth, 0, indelCounts[1], 0};

                candidate.setAltQuality(quality);
                candidate.setDP4(dpFour);
                candidate.setFiveprime(basePileup.getAverage5primeoffset());
                candidate.setRefQuality(refQuality);
                candidate.setThreeprime(basePileup.getAverage3primeoffset());
                candidate.setStrandedness((float) (dpFour[1] + dpFour[3]) / (dpFour[0] + dpFour[2]));
                candidate.setPosition(basePileup.getPosition());
                candidate.setTotalDepth(depth);

                // Goes into allIns through the map entry under key 2.
                fatherVars.get(2).add( candidate);
            }
        }

        // Sets hasFatherVariants when any of the three lists is non-empty; the puts store each
        // list under the key it already holds.
        if (!allSnps.isEmpty()) {
            fatherVars.put(0, allSnps);
            locus.hasFatherVariants = true;
        }
        if (!allIns.isEmpty()) {
            fatherVars.put(1, allDels);
            locus.hasFatherVariants = true;
        }
        if (!allDels.isEmpty()) {
            fatherVars.put(2, allIns);
            locus.hasFatherVariants = true;
        }
        locus.setNormalVars(fatherVars);

        return fatherVars;
    }

    /**
     * The same member calling for the child's pileup; it sets haschildVariants and does not touch
     * the locus's normal vars.
     */
    public TIntObjectHashMap<List> callChild(LocusPileup memberPileup, Locus locus) throws IOException {
        TIntObjectHashMap<List> childVars = new TIntObjectHashMap(3, 0.90f);

        List<CandidateSNP> allSnps = new LinkedList<CandidateSNP>();
        List<CandidateIndel> allDels = new LinkedList<CandidateIndel>();
        List<CandidateIndel> allIns = new LinkedList<CandidateIndel>();
        childVars.put(0, allSnps);
        childVars.put(1, allDels);
        childVars.put(2, allIns);
        if (!memberPileup.hasVariants()) {
            // The null set here is replaced by callTrio, which stores the returned map of empty
            // lists right after this returns.
            locus.setChildVars(null);
            locus.haschildVariants = false;
            return childVars;
        }

        TIntList posArray;
        posArray = memberPileup.getCandidateSNPs();

        LocusBasePileup[] all = memberPileup.getPileup();

        if (posArray != null && !posArray.isEmpty()) {

            int numCandidates = posArray.size();

            for (int i = 0; i < numCandidates; i++) {

                // Each candidate index selects a pileup slot; a null slot is skipped.
                LocusBasePileup basePileup = all[posArray.get(i)];
                if (basePileup == null) continue;
                byte[] alts = basePileup.getAlts();

                if (alts == null || alts.length == 0) continue;

                int totalCallsForSnps = 0;

                for (int altpos = 0; altpos < alts.length; ++altpos) {
                    byte alt = alts[altpos];
                    final double mle = basePileup.estimateAltAlleleFraction(alt);

                    final int depth = basePileup.getDepth();
                    final int altCnt = basePileup.getCountForBase(alt);

                    // Example: an alt seen in 3 of 40 reads has an estimated fraction near 0.075
                    // and is dropped when minAltFreq is 0.1.
                    if (mle < minAltFreq || depth < minReadDepth) {
                        continue;
                    }

                    CandidateSNP candidate = new CandidateSNP(altCnt);
                    double LikeMf, LikeM0;
                    float LogOdds = 0.0f;
                    LikeMf = basePileup.Likelihood(alt, mle);
                    LikeM0 = basePileup.Likelihood(alt, 0.0);
                    // LikeMf is the likelihood at the estimated fraction and LikeM0 the likelihood
                    // at fraction 0; both are stored for callDenovo's ratios.
                    if (LikeM0 != 0) {
                        LogOdds = (float) (LikeMf / LikeM0);
                    }

                    if (LogOdds < thresh) {
                        continue;
                    }

                    candidate.setAltAllele(alts[altpos]);
                    candidate.setRefAllele(basePileup.getRefBase());
                    int altQuality = basePileup.getQualityForBase(alts[altpos]);
                    byte refQuality = basePileup.getRefQuality();
                    double qualDif = Math.abs(altQuality - refQuality);

                    int[] dp4 = basePileup.getDP4(alts[altpos]);
                    candidate.setTotalDepth(depth);
                    candidate.setAltQuality(altQuality);
                    candidate.setDP4(dp4);
                    candidate.setFiveprime(basePileup.getAverage5primeoffset());
                    candidate.setThreeprime(basePileup.getAverage3primeoffset());
                    candidate.setLikeM0(LikeM0);
                    candidate.setLikeMf(LikeMf);
                    candidate.setLogOdds(LogOdds);
                    candidate.setRefQuality(refQuality);
                    candidate.setPosition(basePileup.getPosition());
                    candidate.setStrandedness((float) (dp4[1] + dp4[3]) / (dp4[0] + dp4[2]));
                    // Counts every alt at the site plus the reference, even alts that fail the
                    // filters.
                    candidate.setTotalBasesInGenotype(alts.length + 1);

                    // Forward and reverse counts merge by complement as in the parent callers, so
                    // callDenovo sees strand-combined counts on child candidates too.
                    TByteIntHashMap baseCountHash = new TByteIntHashMap(basePileup.getBaseCountMap()), baseQualHash;

                    if (!baseCountHash.isEmpty()) {
                        for (byte b : baseCountHash.keys()) {
                            byte compBase = LocusBasePileup.complement(b);
                            if (basePileup.getBaseCountRevMap().containsKey(compBase)) baseCountHash.put(b, baseCountHash.get(b) + basePileup.getBaseCountRevMap().get(compBase));
                        }
                    } else {
                        baseCountHash = basePileup.getBaseCountRevMap();
                    }

                    baseQualHash = basePileup.getBaseQualityMap();
                    if (!baseQualHash.isEmpty()) {
                        for (byte b : baseQualHash.keys()) {
                            byte compBase = LocusBasePileup.complement(b);
                            if (basePileup.getBaseQualityRevMap().containsKey(compBase)) baseQualHash.put(b, Math.max(baseQualHash.get(b), basePileup.getBaseQualityRevMap().get(compBase)));
                        }
                    } else {
                        baseQualHash = basePileup.getBaseQualityRevMap();
                    }
                    candidate.setBaseCounts(baseCountHash);
                    candidate.setBaseQuals(baseQualHash);

                    // Goes into allSnps through the map entry under key 0, which callDenovo reads
                    // as the child's SNP list.
                    childVars.get(0).add( candidate);
                    totalCallsForSnps++;
                }
            }
        }

        // The child's deletion candidates, built with the same fixed quality and dpFour layout as
        // the parents'.
        posArray = memberPileup.getCandidateDels();
        if (posArray != null && !posArray.isEmpty()) {
            int numCandidates = posArray.size();
            final TIntObjectHashMap<String> delRef = memberPileup.getDelRef();

            for (int i = 0; i < numCandidates; i++) {
                final int position = posArray.get(i);

                if (!delRef.containsKey(position)) {
                    continue;
                }

                LocusBasePileup basePileup = all[position];

                if (basePileup == null) continue;

                boolean hasDel = basePileup.hasDel();
                if (!hasDel) {
                    continue;
                }

                byte refBase = basePileup.getRefBase();


                int[] indelCounts = basePileup.getIndelCounts();

                int depth = basePileup.getDepth();

                // Only fraction and depth gate a deletion.
                float mle = (float) basePileup.estimateAltAlleleFractionForDel();
                if (mle < minAltFreq || depth < minReadDepth) {
                    continue;
                }

                String indel;
                CandidateIndel candidate = new CandidateIndel(indelCounts[0]);
                candidate.setDel(true);
                indel = delRef.get(position);
                // The first character of the delRef string is dropped from alt, while ref keeps
                // the whole string.
                candidate.setAlt(indel.substring(1, indel.length()));
                candidate.setRef(delRef.get(position));
                final int delquality = 16;
                byte refQuality = basePileup.getRefQuality();
                double qualDif = Math.abs(delquality - refQuality);

                int[] dpFour = {depth, 0, indelCounts[0], 0};

                candidate.setAltQuality(delquality);
                candidate.setDP4(dpFour);
                candidate.setFiveprime(basePileup.getAverage5primeoffset());
                candidate.setRefQuality(refQuality);
                candidate.setThreeprime(basePileup.getAverage3primeoffset());
                candidate.setStrandedness((float) (dpFour[1] + dpFour[3]) / (dpFour[0] + dpFour[2]));
                candidate.setPosition(basePileup.getPosition());
                candidate.setTotalDepth(depth);

                // Goes into allDels through the map entry under key 1.
                childVars.get(1).add( candidate);
            }
        }

        // The child's insertion candidates, keyed by position in altIns.
        posArray = memberPileup.getCandidateIns();
        if (posArray != null && !posArray.isEmpty()) {
            int numCandidates = posArray.size();
            final TIntObjectHashMap<String> altIns = memberPileup.getAltIns();
            for (int i = 0; i < numCandidates; i++) {
                final int position = posArray.get(i);

                if (!altIns.containsKey(position)) {
                    continue;
                }

                LocusBasePileup basePileup = all[position];
                if (basePileup == null) continue;

                boolean hasIns = basePileup.hasIns();
                if (!hasIns) {
                    continue;
                }
                int altCnt, refCnt;

                int[] indelCounts = basePileup.getIndelCounts();

                refCnt = basePileup.getRefCount();
                altCnt = indelCounts[1];

                int depth = basePileup.getDepth();
                // The insertion fraction estimate is gated by the same thresholds as the SNP
                // fraction.
                float mle = (float) basePileup.estimateAltAlleleFractionForIns();

                if (mle < minAltFreq || depth < minReadDepth) {
                    continue;
                }

                String indel;
                CandidateIndel candidate = new CandidateIndel(indelCounts[1]);
                candidate.setDel(false);
                indel = altIns.get(position);
                candidate.setAlt(indel);
                // The ref is the reference base as a one-character string.
                candidate.setRef(String.valueOf((char) basePileup.getRefBase()));
                final int quality = basePileup.getInsQuality()[1];
                byte refQuality = basePileup.getRefQuality();
                double qualDif = Math.abs(quality - refQuality);
                // The third element holds the insertion count from indelCounts[1].
                int[] dpFour = {depth, 0, indelCounts[1], 0};

                candidate.setAltQuality(quality);
                candidate.setDP4(dpFour);
                candidate.setFiveprime(basePileup.getAverage5primeoffset());
                candidate.setRefQuality(refQuality);
                candidate.setThreeprime(basePileup.getAverage3primeoffset());
                candidate.setStrandedness((float) (dpFour[1] + dpFour[3]) / (dpFour[0] + dpFour[2]));
                candidate.setPosition(basePileup.getPosition());
                candidate.setTotalDepth(depth);

                // Goes into allIns through the map entry under key 2.
                childVars.get(2).add( candidate);
            }
        }

        // Sets haschildVariants when any list is non-empty; otherwise the flag keeps its earlier
        // value, since nothing here sets it to false.
        if (!allSnps.isEmpty()) {
            locus.haschildVariants = true;
            childVars.put(0, allSnps);
        }
        if (!allIns.isEmpty()) {
            locus.haschildVariants = true;
            childVars.put(1, allDels);
        }
        if (!allDels.isEmpty()) {
            locus.haschildVariants = true;
            childVars.put(2, allIns);
        }
        // Returns the map whose lists were filled in place; callTrio stores it as the child vars.
        return childVars;
    }

    public static void main(String[] args) {

    }

}

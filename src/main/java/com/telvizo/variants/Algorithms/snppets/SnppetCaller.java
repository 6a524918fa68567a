package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.entities.CandidateIndel;
import com.telvizo.mutation.entities.CandidateSNP;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.pileup.LocusBasePileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Calls SNPs, deletions and insertions on one tumour pileup and writes them, with the per-position
 * states of known sites, into the Locus passed to call.
 */
public class SnppetCaller {
    private LocusPileup tum = null;

    protected double logF;
    protected double logOneMinusF; // the natural logarithm of (1-f)
    protected double logHalf; // the natural logarithm of (1/2)
    protected byte ref;
    private float minAltFreq;
    private float thresh;
    private float mutationRate = (float) 1 / 1000;
    private int minReadDepth;
    private SnppetsFilter filter;
    private double avgNonzero = 0.0;
    public int minContDepth = 40;
    public int minContCount = 10;


    /**
     * get updated tumour pileup
     *
     * @return the tumour pileup
     */
    public LocusPileup getUpdatedTumourPileup() {
        return tum;
    }


    public void setUpdatedTumourPileup(LocusPileup pileup) {
        tum = pileup;
    }

    /**
     * Creates a caller for the given pileup using the thresholds of the filter
     *
     * @param tum
     * @param filter
     */
    public SnppetCaller(LocusPileup tum, SnppetsFilter filter) {
        this.tum = tum;
        minAltFreq = filter.minAlleleFreq;
        thresh = filter.varThresh;
        mutationRate = filter.mutationRate;
        minReadDepth = filter.altReadsThresh;
        this.filter = filter;
    }

    /**
     * With no filter enabled, every filter in the SnppetsFilter is switched off before calling;
     * that changes the shared filter object, so later callers that use it see the filters off too.
     */
    public Locus call(Locus locus) throws IOException {
        // check for filter
        if (filter.isAnyFilter) {
            return callAndFilter(locus);
        } else {
            filter.turnOffFilters();
            return callAndFilter(locus);
        }
    }

    private Locus callAndFilter(Locus locus) throws IOException {
        // Post-processing has to run before hasVariants, hasKnowns, getAvgReadDepth and the
        // candidate lists are read, since all of these are taken from the processed pileup.
        tum.PostProcessPileups();
        if (!tum.hasVariants() && !tum.hasKnowns()) {
            // no data or no mutations
            return locus;
        }

        float avgReadDepth = tum.getAvgReadDepth();
        // A negative average depth takes this branch: known sites still at state 1 are moved to
        // state 7 so the locus shows they were looked at, and otherwise the locus is cleared of
        // all variant flags and freed.
        if (avgReadDepth < 0) {
            // checks the knowns first, if there is no known locus to curate, then return the locus with nothing else
            if (tum.hasKnowns()) {
				/* at least a single call must have been done,
				* leaves record in the locus so this can be checked later.
				*/
                int[] knownIdx = locus.knowns.keys();
                LocusBasePileup[] pileups = tum.getPileup();
                for (int q = 0; q < knownIdx.length; q++) {
                    if (pileups[knownIdx[q]].getPileupState() == 1) {
                        pileups[knownIdx[q]].setPileupState(7);// add this state on this locus off pileup
                        locus.knownStatesSNP.put(knownIdx[q], 7);

                    }
                }
                return locus;
            }
            locus.setHasVariants(false);
            locus.hasSNP = false;
            locus.hasIns = false;
            locus.hasDels = false;
            locus.free();
            return locus;
        }
        List<CandidateIndel> dels = new ArrayList<>();
        List<CandidateSNP> snps = new ArrayList<CandidateSNP>();
        List<CandidateIndel> inss = new ArrayList();
        // here we go through each pileup and look for snps, dels, Ins
        TIntList snppos = tum.getCandidateSNPs();
        LocusBasePileup[] pileups = tum.getPileup();
        // calculate the avg non zero depth on the locus before looking for snps
        Predicate<Integer> isNotZero = i -> i != 0;
        // Mean depth over positions with non-zero depth, used later as the fallback contamination
        // count at low coverage. For depths 0, 10 and 30 it gives 20, not 13.3. Null entries in
        // pileups are skipped, and the mean is 0 when every position has zero depth.
        this.avgNonzero = Arrays.stream(pileups).filter(p -> p != null).map(p -> p.getDepth()).filter(isNotZero).mapToDouble(value ->
                value).average().orElse(0.0);
        // first look for candidate snps
        if (snppos != null && !snppos.isEmpty()) {
            int cnt = snppos.size();
            for (int i = 0; i < cnt; i++) {
                int pos = snppos.get(i);
                LocusBasePileup pileup = pileups[pos];
                if (pileup != null) {
                    // A known site is only evaluated while its state is still 1. A known site
                    // already in another state keeps that state and is only copied into
                    // knownStatesSNP.
                    if (!pileup.isKnown || pileup.getPileupState() == 1) {
                        // now for each alt base check if it passes filter
                        boolean doesPassSnp = DoesPileupPassSNPFilter(pileup, filter);
                        // set the prev state to this.
                        locus.knownStatesSNP.put(pos, pileup.getPileupState());
                        if (doesPassSnp) {
                            byte[] alts = pileup.getAlts();
                            boolean hasSNP = false;
                            if (alts != null && alts.length != 0) {
                                // Sorting puts identical alts next to each other, so the check
                                // below skips duplicates; it also sorts the array returned by
                                // getAlts in place.
                                Arrays.sort(alts);
                                for (int j = 0; j < alts.length; j++) {
                                    if (j > 0 && alts[j] == alts[j - 1])
                                        continue; // must skip a duplicate
                                    CandidateSNP temp = DoesBasePassFilter(alts[j], pileup, this.filter);
                                    if (temp == null) {
                                        locus.knownStatesSNP.put(pos, pileup.getPileupState());
                                        continue;
                                    }
                                    temp.knownIndex = pos;
                                    snps.add(temp);
                                    hasSNP = true;
                                }
                            }
                        }
                    } else {
                        locus.knownStatesSNP.put(pos, pileup.getPileupState());
                    }
                }
            }
        }
        // get list of candidates of deletions array
        TIntList delpositions = tum.getCandidateDels();
        TIntObjectHashMap<String> altdels = tum.getDelRef();
        int lastDelAlt = -1;
        String lastDelRef = null;
        if (delpositions != null && !delpositions.isEmpty() && altdels != null && !altdels.isEmpty()) {
            int cnt = delpositions.size();
            for (int i = 0; i < cnt; i++) {
                int pos = delpositions.get(i);
                String delbase = null;
                LocusBasePileup pileup = null;
                // A position that is not a deletion start takes the most recent deletion
                // reference, but only while it lies within that deletion's span. With the last
                // start at 100 and reference "ACG", positions up to 103 qualify.
                if (altdels.containsKey(pos)) {
                    delbase = altdels.get(pos);
                } else {
                    if (lastDelAlt == -1 || lastDelRef == null)
                        continue;
                    if (lastDelAlt + lastDelRef.length() >= pos) { // must overlap..
                        delbase = lastDelRef;
                    } else
                        continue; // does not overlap  allways take the most recent one..
                }
                // Every accepted position becomes the new anchor, so a run of overlapping
                // positions carries one reference forward. The anchor is cleared only after a
                // deletion is emitted.
                lastDelAlt = pos;
                lastDelRef = delbase;
                pileup = pileups[pos];
                if (pileup != null && pileup.hasDel()) {
                    int startdelpos = pos;
                    int endpos = Math.min(pileups.length, pos + delbase.length());
                    // Passes the del base
                    int[] posStartAndStop = DoesPassIndelFilter(pileups, filter, locus.knownStatesDEL, pos,
                            delbase, minAltFreq);
                    int startpos = posStartAndStop[0];
                    if (startpos < 0)
                        continue;
                    String newref = delbase;
                    // Counts, depth and quality come from startpos, the position with the highest
                    // alt fraction inside the deletion, and not from pos.
                    int[] altCounts = pileups[startpos].getIndelCounts();
                    int totalCount = pileups[startpos].getDepth();
                    float altFreq = (float) pileups[startpos].estimateAltAlleleFractionForDel();
                    // Index 0 of the indel counts holds deletion reads and index 1 holds insertion
                    // reads. State 5 marks a failed alt-read count and state 6 marks
                    // contamination.
                    if (altCounts[0] < filter.altReadsThresh) {
                        locus.knownStatesDEL.put(pos, 5);
                        continue; // continue to the next one..
                    }
                    // contamination filter
                    int contCount = (int) Math.ceil(filter.getContaminationThreshold() * pileups[startpos].getDepth());
                    if (altCounts[0] < contCount) {
                        locus.knownStatesDEL.put(pos, 6);
                        continue; // move on to the next one
                    }
                    CandidateIndel indelDel = new CandidateIndel(altCounts[0]);
                    // Any existing knownStatesDEL entry at pos counts as known, and
                    // DoesPassIndelFilter may have just written one.
                    if (pileup.isKnown || locus.knownStatesDEL.containsKey(pos)) {
                        indelDel.knownIndex = pos;
                        indelDel.knownState = 1;
                        indelDel.setOverlapsKnown(true);
                    } else {
                        indelDel.knownState = -1;
                    }
                    indelDel.setDel(true);
                    // the alt is the first base of the deleted reference
                    indelDel.setAlt(newref.substring(0, 1)); // new alt
                    // The reference is shortened to end at the returned end value only when that end
                    // falls inside the reference. The end is an absolute index, so the length is
                    // measured from pos, plus the anchor base that newref starts with.
                    if (posStartAndStop[1] != -1 && posStartAndStop[1] - pos + 1 < newref.length())
                        newref = newref.substring(0, posStartAndStop[1] - pos + 1);
                    indelDel.setRef(newref); // new ref
                    byte rq = pileups[startpos].getRefQuality();
                    int aq = 16; // fixed alt quality for deletions
                    // DP4 as {ref, 0, alt, 0}, so strandedness is 0 whenever depth plus alt count
                    // is non-zero.
                    int[] dp4 = {totalCount, 0, altCounts[0], 0};
                    indelDel.setDirectionalDP4(pileups[startpos].getDirectionalDP4());
                    indelDel.setAltQuality(aq);
                    indelDel.setDP4(dp4);
                    indelDel.setRefQuality(rq);
                    indelDel.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
                    indelDel.setPosition(pileup.getPosition());
                    indelDel.setStart(pileup.getPosition());
                    indelDel.setEnd(indelDel.getStart() + newref.length());
                    indelDel.setTotalDepth(totalCount);
                    indelDel.setIndexOnLocus(startpos);
                    indelDel.setSingleConsensusRead(pileup.getSingleConsensusRead());
                    indelDel.setDuplexConsensusRead(pileup.getDuplexConsensusRead());
                    dels.add(indelDel);
                    // Clearing the anchor keeps later positions inside an emitted deletion from
                    // reusing its reference.
                    lastDelAlt = -1;
                    lastDelRef = null;
                }
            }
        }
        // get list of candidates of insertions array
        TIntList inspositions = tum.getCandidateIns();
        TIntObjectHashMap<String> altins = tum.getAltIns();
        if (inspositions != null && !inspositions.isEmpty() && altins != null && !altins.isEmpty()) {
            int cnt = inspositions.size();
            for (int i = 0; i < cnt; i++) {
                int pos = inspositions.get(i);
                LocusBasePileup pileup = null;
                if (!altins.containsKey(pos))
                    continue;
                pileup = pileups[pos];
                if (pileup != null && pileup.hasIns()) {// this has an insertion base
                    // Passes the Ins base
                    boolean passFilter = DoesPileupPassIndelFilter(pileup, filter, locus.knownStatesINS, pos, pileups);
                    if (passFilter) {
                        int[] altCounts = pileup.getIndelCounts();
                        int[] refCounts = pileup.getRefCounts();
                        int totalCount = pileup.getDepth();
                        CandidateIndel indelIns = new CandidateIndel(altCounts[1]);
                        if (altCounts[1] >= filter.altReadsThresh) {
                            // check for contamination threshold
                            int contCount = (int) Math.ceil(filter.getContaminationThreshold() * pileup.getDepth());
                            if (altCounts[1] < contCount) {
                                // Contamination failures on insertions are written to
                                // knownStatesINS.
                                locus.knownStatesINS.put(pos, 6);
                                continue; // move on to the next one
                            }
                            LocusBasePileup prevpileup = pileup;
                            // The base before an insertion is also taken as evidence of a known
                            // site. If it is null, the insertion's own pileup is used in its
                            // place.
                            if (pos > 0)
                                prevpileup = pileups[pos - 1];
                            if (prevpileup == null)
                                prevpileup = pileup; // safe guard ref null problem
                            if (pileup.isKnown || prevpileup.isKnown) {
                                indelIns.knownIndex = pos;
                                indelIns.setOverlapsKnown(true);
                            } else {
                                indelIns.knownState = -1;
                            }
                            indelIns.setDel(false);
                            String altins2 = altins.get(pos);
                            indelIns.setAlt(altins2);
                            // An alt shorter than two characters, or a null alt, takes the
                            // pileup's reference base as ref; otherwise the ref is the first
                            // character of the alt.
                            if (altins2 == null || altins2.length() < 2) {
                                indelIns.setRef("" + (char) pileup.getRefBase());
                            } else {
                                indelIns.setRef(altins2.substring(0, 1));
                            }
                            byte aq = pileup.getInsQuality()[1];
                            byte rq = pileup.getRefQuality();
                            int q_diff = Math.abs(aq - rq);
                            // compute ref and alt
                            int[] dp4 = {totalCount, 0, altCounts[1] < totalCount ? altCounts[1] : totalCount, 0};
                            indelIns.setAltQuality(aq);
                            indelIns.setDP4(dp4);
                            indelIns.setDirectionalDP4(pileup.getDirectionalDP4());
                            indelIns.setRefQuality(rq);
                            indelIns.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
                            indelIns.setPosition(pileup.getPosition());
                            indelIns.setStart(pileup.getPosition());
                            // The end is the start plus the full length of the inserted string.
                            indelIns.setEnd(indelIns.getStart() + altins.get(pos).length());
                            indelIns.setTotalDepth(totalCount);
                            indelIns.setIndexOnLocus(pos);
                            indelIns.setSingleConsensusRead(pileup.getSingleConsensusRead());
                            indelIns.setDuplexConsensusRead(pileup.getDuplexConsensusRead());
                            inss.add(indelIns);
                        }
                    }
                }
            }
        }
        // here we apply the filters if we have indicated to do so.
        if (filter.isFilterIndel) {
            // FilterDels only sorts the list in place; the real removal is the alt-read recheck
            // below it, which marks removed ones with state 5.
            dels = FilterDels(dels, locus.knownStatesDEL);
            List<CandidateIndel> toRemove = new ArrayList<>();
            for (CandidateIndel d : dels
            ) {
                int altCount = pileups[d.getIndexOnLocus()].getIndelCounts()[0];
                int refCount = pileups[d.getIndexOnLocus()].getRefCount();
                int totalCount = pileups[d.getIndexOnLocus()].getDepth();
                if (altCount < filter.altReadsThresh) {
                    toRemove.add(d);
                    // The state key is knownIndex, which stays at its default for non-known
                    // indels, so those entries all go to the same key.
                    locus.knownStatesDEL.put(d.knownIndex, 5);
                }
            }
            dels.removeAll(toRemove);
            inss = FilterDels(inss, locus.knownStatesINS);
            toRemove = new ArrayList<>();
            for (CandidateIndel d : inss
            ) {
                int altCount = pileups[d.getIndexOnLocus()].getIndelCounts()[1];
                int refCount = pileups[d.getIndexOnLocus()].getRefCount();
                int totalCount = pileups[d.getIndexOnLocus()].getDepth();
                if (altCount < filter.altReadsThresh) {
                    toRemove.add(d);
                    locus.knownStatesINS.put(d.knownIndex, 5);
                }
            }
            inss.removeAll(toRemove);

        }
        if (!snps.isEmpty())
            locus.setSNPS(snps);
        if (!inss.isEmpty()) {
            locus.SetIns(inss);
        }
        // Passing false means deletions are only sorted by position, never merged.
        if (!dels.isEmpty())
            locus.setDels(ResolveDels(dels, false));
        return locus;
    }

    /**
     * Sorts the dels and, when requested, merges adjacent ones
     *
     * @param dels
     * @param filter whether adjacent dels are merged
     * @return
     */
    private List<CandidateIndel> ResolveDels(List<CandidateIndel> dels, boolean filter) {
        Collections.sort(dels); // sort by postion
        List<CandidateIndel> ret = null;
        if (!filter)
            return dels;
        ret = new ArrayList<>();
        if (dels.size() <= 1)
            return dels; // no need for filtering.
        CandidateIndel lastdel = null;
        lastdel = dels.get(0);
        int i = 1;
        while (i < dels.size()) {
            CandidateIndel temp = dels.get(i);
            // The gap is measured against the merged deletion built so far, so chains of adjacent
            // deletions fold into one.
            if (temp.getStart() - lastdel.getEnd() <= 1) { // offset for 0 base
                // it linked create a new one
                CandidateIndel newdel = new CandidateIndel(temp.getAltCount());
                newdel.knownState = lastdel.knownState;
                newdel.knownIndex = lastdel.knownIndex;
                newdel.setStart(lastdel.getStart());
                newdel.setEnd(temp.getEnd());
                newdel.setPosition(lastdel.getPosition());
                newdel.setAlt(lastdel.getAlt() + temp.getAlt());
                newdel.setDP4(temp.getDP4());
                newdel.setFiveprime(lastdel.getFiveprime());
                newdel.setThreeprime(temp.getThreeprime());
                newdel.setTotalDepth(temp.getTotalDepth());
                newdel.setRef(lastdel.getRef() + temp.getRef());
                newdel.setDirectionalDP4(temp.getDirectionalDP4());
                newdel.setIndexOnLocus(lastdel.getIndexOnLocus());
                newdel.setLikeM0(lastdel.getLikeM0());
                newdel.setLikeMf(lastdel.getLikeMf());
                newdel.setLogOdds(lastdel.getLogOdds());
                newdel.setSingleConsensusRead(lastdel.getSingleConsensusRead() + temp.getSingleConsensusRead());
                newdel.setDuplexConsensusRead(lastdel.getDuplexConsensusRead() + temp.getDuplexConsensusRead());
                // replace last one
                lastdel = newdel;
            } else {
                ret.add(lastdel);
                lastdel = temp;
            }
            i++;
        }
        ret.add(lastdel);
        Collections.sort(ret); // sort by postion
        return ret;
    }

    /**
     * Sorts the list of dels and collects the lengths of the overlapping ones; the list itself is returned unchanged
     *
     * @param dels the list of deletions, sorted in place
     * @return
     */
    private List<CandidateIndel> FilterDels(List<CandidateIndel> dels, TIntIntHashMap knownStates) {
        Collections.sort(dels); //
        List<CandidateIndel> ret = new ArrayList<>();
        for (int i = 0; i < dels.size(); i++) {
            List<CandidateIndel> overlappingDels = dels; // get all the overlappping ones within vicinity
            if (dels.size() > 1)
                overlappingDels = getOverlapping(dels.get(i), dels, i);

            if (!overlappingDels.isEmpty()) {
                TIntArrayList lengths = new TIntArrayList();
                float maxCompount = 1f;
                for (CandidateIndel delt : overlappingDels
                ) {
                    int length = delt.getEnd() - delt.getStart();
                    lengths.add(length);
                }
            }
        }
        return dels;
    }

    /**
     * Collects the deletions that overlap the query, skipping its own index. It stops at the first
     * deletion that starts past the query end, which relies on the list being sorted by start.
     */
    private List<CandidateIndel> getOverlapping(CandidateIndel queryDel, List<CandidateIndel> dels, int queryDelIdx) {
        List<CandidateIndel> ret = new ArrayList<>();
        for (int i = 0; i < dels.size(); i++) {
            if (i != queryDelIdx) {
                CandidateIndel temp = dels.get(i);
                if (temp.getEnd() >= queryDel.getStart()) {
                    if (temp.getStart() > queryDel.getEnd()) {
                        // its reached the max break
                        return ret;
                    }
                    ret.add(temp);
                }
            }
        }
        return ret;
    }

    /**
     * An insertion fails only when filtering is on and depth is below the indel depth threshold.
     * When it passes at a known site, or right after one, its state goes into knownStatesINS.
     */
    private boolean DoesPileupPassIndelFilter(LocusBasePileup altPileup, SnppetsFilter filter,
                                              TIntIntHashMap knownStatesINS, int pos,
                                              LocusBasePileup[] pileups) {
        int pileupState = 13; // not clean
        if (altPileup.isKnown)
            pileupState = 1;
        if (filter.isAnyFilter) {
            // State 11 is set here only on the local value and is never stored, so a rejected
            // known leaves no record.
            if (altPileup.getDepth() < filter.indelReadDepthTheshold[0]) {
                if (altPileup.isKnown)
                    pileupState = 11;
                return false;
            }
        }
        if (altPileup.isKnown)
            knownStatesINS.put(pos, pileupState);
        else {
            // pos -1 is where the insertion is build up from.
            if (pos > 0 && (pileups[pos - 1].isKnown))
                knownStatesINS.put(pos, pileupState);
        }
        return true;
    }


    /**
     * Checks if a del with reference refseq starting at pos passes the filter conditions
     *
     * @param altPileups
     * @param filter
     * @param knownStatesDEL
     * @param pos
     * @param refseq
     * @param minAltFreq
     * @return the position with the highest alt fraction and the end of the del, or {-1, -1}
     */
    private int[] DoesPassIndelFilter(LocusBasePileup[] altPileups, SnppetsFilter filter,
                                      TIntIntHashMap knownStatesDEL, int pos,
                                      String refseq, float minAltFreq) {
        int[] ret = new int[]{-1, -1};

        try {
            int pileupState = 13; // not clean
            int endpos = Math.min(altPileups.length, pos + refseq.length());
            boolean hasAnyKnowns = false;
            float maxFreq = -1;
            int maxPos = -1;
            int passedfilter = 0;
            for (int i = Math.max(pos, 0); i < endpos; i++) {

                LocusBasePileup pile = altPileups[i];
                if (pile != null) {
                    float altfreq = (float) pile.estimateAltAlleleFractionForDel();
                    // The maximum is taken before the consecutive-indel check, so the first pile
                    // without indels can still be chosen as maxPos.
                    if (altfreq > maxFreq) {// find the maximum freq position
                        maxFreq = altfreq;
                        maxPos = i;
                    }
                    if (pile.hasIndels() == false) { // must enforce a consecutive indel
                        endpos = i;
                        break;
                    }
                    if (pile.isKnown)
                        hasAnyKnowns = true;
                    if (filter.isAnyFilter) {
                        // The first pile at or below the alt threshold ends counting without
                        // shrinking endpos, so the fraction is passed over the whole span. For a
                        // span of 5 with 2 passing piles it is 0.4 and passes; with 1 it is 0.2
                        // and fails.
                        if (pile.getIndelCounts()[0] <= filter.altReadsThresh) {
                            break;
                        } else
                            passedfilter++;
                    }
                }
            }
            int delLenth = endpos - pos;
            if (delLenth > 0) { // must find an actual deletion ..
                float frac = (float) passedfilter / (float) delLenth;
                if (frac > 0.35) {
                    pileupState = 1;
                }
            } else
                pileupState = 1;

            if (filter.isAnyFilter) {
                if (((float) passedfilter / (float) delLenth < 0.35) && delLenth != 0
                ) {
                    if (pileupState == 1) {
                        // this was a known and we have to show that it was attempted
                        pileupState = 11;
                    }
                    return ret;
                }
                // This returns before the check below, so the state 14 branch never runs.
                if (maxFreq < minAltFreq) {
                    return ret;
                }
                if (maxFreq < minAltFreq && maxFreq > 0) {
                    if (pileupState == 1) {
                        pileupState = 14;
                    }
                }
            }
            if (hasAnyKnowns)
                knownStatesDEL.put(pos, pileupState);
            else {
                // Deletions next to a known base are recorded under pos - 1. This reads
                // altPileups[pos - 1] without a null check.
                if (pos > 0 && (altPileups[pos - 1].isKnown))
                    knownStatesDEL.put(pos - 1, pileupState);
            }
            ret[0] = maxPos;// we return the one with the highest start of del freq
            ret[1] = endpos;// the actual end of the del
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Tests an alt base of the pileup against the alt fraction, quality and position filters
     */
    private CandidateSNP DoesBasePassFilter(byte altBase, LocusBasePileup altPileup, SnppetsFilter filter) {
        byte complementAlt = LocusBasePileup.complement(altBase);
        // some results are reported on the complement of the alt base
        int totalDepth = altPileup.getDepth();
        int altBaseCount = altPileup.getCountForBase(altBase);
        byte compBase = altBase;
        // If the alt is absent on the forward strand, counts are taken from its complement. When
        // the complement equals the reference, it is used only if the reverse map holds it.
        if (altBaseCount == 0 && complementAlt != altPileup.getRefBase()) {
            altBaseCount = altPileup.getCountForBase(complementAlt);
            compBase = complementAlt;
        } else if (altBaseCount == 0 && complementAlt == altPileup.getRefBase() && altPileup.getBaseCountRevMap().containsKey(complementAlt)) {
            altBaseCount = altPileup.getCountForBase(complementAlt);
            compBase = complementAlt;
        }
        byte compBase2 = compBase;
        double estimatedAltAlleleFrequency = altPileup.estimateAltAlleleFraction(compBase2);
        CandidateSNP snpBase = new CandidateSNP(altBaseCount);
        snpBase.setSingleConsensusRead(altPileup.getSingleConsensusRead());
        snpBase.setDuplexConsensusRead(altPileup.getDuplexConsensusRead());
        snpBase.setRefAllele(altPileup.getRefBase());
        snpBase.setAltAllele(compBase);
        int aq = altPileup.getQualityForBase(compBase);
        byte rq = altPileup.getRefQuality();
        int q_diff = Math.abs(aq - rq);
        snpBase.setPosition(altPileup.getPosition());
        int refcount = altPileup.getRefCount();
        if (!altPileup.isKnown)
            snpBase.knownState = -1;

        // check for contamination threshold
        float contaminationThreshold = filter.getContaminationThreshold();
        int contCount = (int) Math.ceil(altPileup.getDepth() * contaminationThreshold);
        // A count equal to the rounded-up contamination count already fails. With depth 300 and
        // threshold 0.01 the count is 3, so 3 alt reads are rejected.
        if (altBaseCount <= contCount) {
            if (altPileup.isKnown)
                altPileup.setPileupState(5);
            return null;
        }

        if (filter.fiveprimeVarPosition[0] != -1) {
            float avgFivePrimeEnd = 0.0f;
            // Negative infinity remains when there is no alt count, which skips the position test
            // but still stores negative infinity as the 5' value.
            float avgPosition = Float.NEGATIVE_INFINITY;
            if (altPileup.getBase5PrimeMap().containsKey(compBase)) {
                avgFivePrimeEnd = altPileup.getBase5PrimeMap().get(compBase);
            } else if (altPileup.getBase5PrimeMap().containsKey(LocusBasePileup.complement(compBase))
                    && LocusBasePileup.complement(compBase) != this.ref) {// do for complement base
                avgFivePrimeEnd = altPileup.getBase5PrimeMap().get(LocusBasePileup.complement(compBase));
            }

            float numberAlts = altPileup.getCountForBase(compBase);
            if (numberAlts != 0) {
                avgPosition = avgFivePrimeEnd / numberAlts;
            }
            if (Float.isFinite(avgPosition)) {// test that is inf
                if (avgPosition < filter.fiveprimeVarPosition[0]) {// 5' position filter
                    if (altPileup.isKnown)
                        altPileup.setPileupState(8);

                    return null;
                }
            }
            snpBase.setFiveprime(avgPosition);
        }
        if (filter.threeprimeVarPosition[0] != -1) {// 3 prime position.
            float avgThreeePrimeEnd = 0.0f;
            float avgPosition = Float.NEGATIVE_INFINITY;
            if (altPileup.getBase3PrimeMap().containsKey(compBase)) {
                avgThreeePrimeEnd = altPileup.getBase3PrimeMap().get(compBase);
            } else if (altPileup.getBase3PrimeMap().containsKey(LocusBasePileup.complement(compBase))
                    && LocusBasePileup.complement(compBase) != this.ref) {// do for complement base
                avgThreeePrimeEnd = altPileup.getBase3PrimeMap().get(LocusBasePileup.complement(compBase));
            }
            float numberAlts = altPileup.getCountForBase(compBase);
            if (numberAlts != 0) {
                avgPosition = avgThreeePrimeEnd / numberAlts;
            }
            if (Float.isFinite(avgPosition)) {// test that is inf
                if (avgPosition < filter.threeprimeVarPosition[0]) {// 3' position filter
                    if (altPileup.isKnown)
                        altPileup.setPileupState(9);
                    return null;
                }
            }
            snpBase.setThreeprime(avgPosition);
        }
        // Only checked when there is more than one ref read; the alt quality and reference quality
        // are compared as an absolute difference.
        if (refcount > 1 && q_diff > filter.mappingQualityDifference[0]) {// threshold is the quality diff between alt and ref
            if (altPileup.isKnown)
                altPileup.setPileupState(6);
            return null;
        }

        // calculate the likelihood
        double ll_f = altPileup.Likelihood(compBase2, estimatedAltAlleleFrequency);
        double ll_mf = altPileup.Likelihood(compBase2, 0.0);
        float likelyhood = 0.0f;
        // Deal with possible infinity or NaN value problems of high coverge data
        if (ll_mf == 0 || (Double.isInfinite(ll_mf)) || Double.isInfinite(ll_f) || Double.isNaN(ll_mf) || Double.isNaN(ll_f)) {
            if (!Double.isInfinite(ll_f) && !Double.isNaN(ll_f))
                likelyhood = 0.5f;

        } else
            likelyhood = (float) (ll_f / ll_mf);

        float altfreq = (float) altPileup.getAltCount() / (float) (altPileup.getAltCount() + altPileup.getRefCount());

        double contRatio = 0.0;
        // At low depth or a low alt count, the contamination count is raised to the threshold
        // times the average non-zero depth. For an average of 200 and 0.02 it is at least 4.
        if (altPileup.getDepth() < minContDepth || altBaseCount < minContCount)// low coverage or few alt reads use the avg depth
            contCount = Math.max(contCount, (int) Math.ceil(this.avgNonzero * contaminationThreshold)); // or use the avg of the non zero positons


        // The contamination likelihood divides by totalDepth, which gives NaN or infinity at zero
        // depth; the check below then leaves contRatio at 0.
        double contLiikelyhood = altPileup.Likelihood(compBase2, (double) contCount / totalDepth);
        // Deal with possible infinity or NaN value problems of high coverge data
        if (ll_f != 0 && !Double.isInfinite(ll_f) && !Double.isInfinite(contLiikelyhood) && !Double.isNaN(ll_f) && !Double.isNaN(contLiikelyhood))
            contRatio = contLiikelyhood / ll_f;

        // Low-evidence branch: a low ratio, raw alt fraction under 5% and estimated fraction at
        // most 10%. A non-known returns null, and a known is marked 3. Every path here returns
        // null, so the fields filled in below are not returned.
        if (likelyhood < this.thresh &&
                altfreq < 0.05 && !(estimatedAltAlleleFrequency > 0.10)) {


            if (!altPileup.isKnown)
                return null;
            altPileup.setPileupState(3); // reported in vcf as low alt count

            snpBase.knownState = altPileup.getPileupState();
            snpBase.setAltAllele(compBase2);
            snpBase.setRefAllele(altPileup.getRefBase());
            if (filter.fiveprimeVarPosition[0] != -1) {
                // This reads the 5' map for the base directly and divides by all alts including
                // indels, unlike the earlier per-base average.
                float avgFivePrimeEnd = (float) altPileup.getBase5PrimeMap().get(compBase2) / (float) altPileup.getTotalAltswithIndels();
                if (avgFivePrimeEnd < filter.fiveprimeVarPosition[0]) {
                    if (altPileup.isKnown)
                        altPileup.setPileupState(8);// rejected because the average 5 prime position of the mutation is too close to the ends
                    return null;
                }
                snpBase.setFiveprime(avgFivePrimeEnd);
            }
            if (filter.threeprimeVarPosition[0] != -1) {
                float avgThreeePrimeEnd = (float) altPileup.getBase3PrimeMap().get(compBase2) / (float) altPileup.getTotalAltswithIndels();

                if (avgThreeePrimeEnd < filter.threeprimeVarPosition[0]) {
                    if (altPileup.isKnown)
                        altPileup.setPileupState(9);
                    return null;
                }
                snpBase.setThreeprime(avgThreeePrimeEnd);
            }
            if (refcount > 1 && q_diff > filter.mappingQualityDifference[0]) {// threshold is the quality diff between alt and ref
                if (altPileup.isKnown)
                    altPileup.setPileupState(6);
                return null;
            }

            int[] dp4 = altPileup.getDP4();
            snpBase.setTotalDepth(totalDepth);
            snpBase.setAltQuality(aq);
            snpBase.setDP4(dp4);
            snpBase.setDirectionalDP4(altPileup.getDirectionalDP4());
            snpBase.setLikeM0(ll_mf);
            snpBase.setLikeMf(ll_f);
            snpBase.setLogOdds(likelyhood);
            snpBase.setRefQuality(rq);
            snpBase.setPosition(altPileup.getPosition());
            snpBase.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
            snpBase.setTotalBasesInGenotype(altPileup.getAlts().length + 1);

            TByteIntHashMap baseCountMap = altPileup.getBaseCountMap();
            if (baseCountMap.isEmpty()) {
                baseCountMap = altPileup.getBaseCountRevMap();
            }
            TByteIntHashMap baseQualityMap = altPileup.getBaseQualityMap();
            if (!baseQualityMap.isEmpty()) {
                for (byte b : baseQualityMap.keys()) {
                    byte revB = LocusBasePileup.complement(b);
                    if (altPileup.getBaseQualityRevMap().containsKey(revB)) {
                        float qual1 = baseQualityMap.get(b);
                        float qual2 = altPileup.getBaseQualityRevMap().get(revB);
                        baseQualityMap.put(b, (int) Math.max(qual1, qual2));
                    }
                }
            } else {
                baseQualityMap = altPileup.getBaseQualityRevMap();
            }
            snpBase.setBaseCounts(baseCountMap);
            snpBase.setBaseQuals(baseQualityMap);
            return null;
        }
        // likelihood for low alt freq
        int depth = altPileup.getDepth();
        if (contaminationThreshold != 0) {// only if there is a threshold to be tested
            // Only considered when the alt count is below the possibly raised contamination count.
            // If the contamination likelihood ratio beats the observed ratio, non-known sites are
            // dropped and known ones are marked 6 but still returned.
            if (contRatio > 1.0
                    && altBaseCount < contCount
                    && ll_mf != 0 && !Double.isInfinite(ll_mf) && !Double.isNaN(ll_mf)) { // no point to ask this question if the alt base count is any greater than cont count
                double chat = (double) contCount / (double) depth;
                if (depth == 0)
                    chat = 1.0f;
                double ll_c = altPileup.Likelihood(compBase2, chat);
                // Deal with possible infinity or NaN value problems of high coverge data
                if (!Double.isInfinite(ll_c) && !Double.isNaN(ll_c) && (ll_c / ll_mf) > likelyhood) {
                    if (!altPileup.isKnown)
                        return null;
                    altPileup.setPileupState(6);
                }
            }
        }
        snpBase.setAltAllele(compBase2);
        snpBase.setRefAllele(altPileup.getRefBase());
        if (refcount > 1 && q_diff > filter.mappingQualityDifference[0]) {// threshold is the quality diff between alt and ref
            if (altPileup.isKnown)
                altPileup.setPileupState(6);
            return null;
        }
        int[] dp4 = altPileup.getDP4();
        snpBase.setTotalDepth(totalDepth);
        snpBase.setAltQuality(aq);
        snpBase.setDP4(dp4);
        snpBase.setDirectionalDP4(altPileup.getDirectionalDP4());
        snpBase.setLikeM0(ll_mf);
        snpBase.setLikeMf(ll_f);
        snpBase.setLogOdds(likelyhood);
        snpBase.setRefQuality(rq);
        snpBase.setPosition(altPileup.getPosition());
        snpBase.setStrandedness((float) (dp4[1] + dp4[3]) / (float) (dp4[0] + dp4[2]));
        snpBase.setTotalBasesInGenotype(altPileup.getAlts().length + 1);

        TByteIntHashMap baseCountMap = altPileup.getBaseCountMap();
        if (baseCountMap.isEmpty()) {
            baseCountMap = altPileup.getBaseCountRevMap();
        }
        TByteIntHashMap baseQualityMap = altPileup.getBaseQualityMap();
        if (!baseQualityMap.isEmpty()) {
            for (byte b : baseQualityMap.keys()) {
                byte revB = LocusBasePileup.complement(b);
                if (altPileup.getBaseQualityRevMap().containsKey(revB)) {
                    float qual1 = baseQualityMap.get(b);
                    float qual2 = altPileup.getBaseQualityRevMap().get(revB);
                    baseQualityMap.put(b, (int) Math.max(qual1, qual2));
                }
            }
        } else {
            baseQualityMap = altPileup.getBaseQualityRevMap();
        }
        snpBase.setBaseCounts(baseCountMap);
        snpBase.setBaseQuals(baseQualityMap);
        int cnt = snpBase.getAltCount();
        //  MUTATION READ DEPTH THRESH HOLD
        if (cnt < filter.altReadsThresh) {
            if (!altPileup.isKnown)
                return null;
            altPileup.setPileupState(1); // known!
            if (cnt < filter.altReadsThresh) {

                if (altPileup.isKnown)
                    altPileup.setPileupState(5);
                return null;
            }
            snpBase.knownState = altPileup.getPileupState();
            return snpBase;
        }
        // minimum alt frequency filter
        if (estimatedAltAlleleFrequency < this.minAltFreq) {
            if (!altPileup.isKnown)
                return null; // do not report..
            altPileup.setPileupState(1);
            if (estimatedAltAlleleFrequency < this.minAltFreq) {
                altPileup.setPileupState(14);
                return null;
            }
            snpBase.knownState = altPileup.getPileupState();
            return snpBase;
        }

        return snpBase;
    }


    /**
     * This filter the snp pileup to make sure the snp filter is past the threshold
     *
     * @param altPileups
     * @param filter
     * @return
     */
    private boolean DoesPileupPassSNPFilter(LocusBasePileup altPileups, SnppetsFilter filter) {
        if (altPileups.isKnown)
            altPileups.setPileupState(1);
        if (filter.isAnyFilter) {
            int depth = altPileups.getDepth();
            int dp = altPileups.getDepth();
            if (dp < filter.mutationReadDepthTheshold[0]) {
                // MUTATION READ DEPTH THRESH HOLD
                if (altPileups.isKnown)
                    altPileups.setPileupState(5);
                return false;
            }
            if (filter.stretch > 0) {

                int stretch = altPileups.getStretch();
                if (stretch > filter.stretch) {
                    if (altPileups.isKnown)
                        altPileups.setPileupState(15); // TOo many same nucs in a row
                    return false;
                }
            }

            if (!filter.reportMultiallelic) {//filter and remove
                // find the maximum
                int mapSize = 0;
                if (!altPileups.getBaseCountMap().isEmpty()) {
                    mapSize += altPileups.getBaseCountMap().keys().length;
                }
                if (!altPileups.getBaseCountRevMap().isEmpty()) {
                    mapSize += altPileups.getBaseCountRevMap().keys().length;
                }
                if (mapSize == 1) {// a single entry only so not an issue
                    return true;
                }
                byte[] knownAlt = altPileups.getKnownAlt();
                if (knownAlt == null || knownAlt.length == 0)
                    return true; // there are no knowns so we cannot remove since they number of alts are usually 1
                // The return just above catches a null or empty knownAlt, so every case reaching
                // here returns true; the pruning code below never runs.
                if (knownAlt.length >= 1) {// there is one know so we have to check if that is the highest or i smulti allelic we cannot remove
                    return true;
                }
                byte maxBase = 'N';
                int maxBCount = -1;
                byte maxRevBase = 'N';
                int maxBCountRev = -1;
                // lets get the highest count in the Map
                if (!altPileups.getBaseCountMap().isEmpty()) {
                    for (byte b : altPileups.getBaseCountMap().keys()
                    ) {
                        if (altPileups.getBaseCountMap().get(b) > maxBCount) {
                            maxBase = b;
                            maxBCount = altPileups.getBaseCountMap().get(b);
                        }
                    }
                }
                if (!altPileups.getBaseCountRevMap().isEmpty()) {
                    for (byte b : altPileups.getBaseCountRevMap().keys()
                    ) {
                        if (altPileups.getBaseCountRevMap().get(b) > maxBCountRev) {
                            maxRevBase = b;
                            maxBCountRev = altPileups.getBaseCountRevMap().get(b);
                        }
                    }
                }
                // skip if both are no base call or there are no counts
                if ((maxBase == 'N' && maxRevBase == 'N') ||
                        (maxBCount <= 0 && maxBCountRev <= 0))
                    return false; // there are no bases
                byte noBaseCall = 'N';
                // No forward maximum: the reverse maximum's complement is taken as the base, and
                // both maps are cut to match it.
                if (maxBase == 'N') {
                    maxBase = LocusBasePileup.complement(maxRevBase);
                    // remove everything in this and rev map that is not
                    for (byte b : altPileups.getBaseCountRevMap().keys()
                    ) {
                        if (b != maxRevBase) {
                            altPileups.getBaseCountRevMap().remove(b);
                            if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                altPileups.setPileupState(3);
                            }
                        }
                    }
                    // remove from the Map, consider the complemnet
                    for (byte b : altPileups.getBaseCountMap().keys()
                    ) {
                        if (b != LocusBasePileup.complement(maxBase)) {
                            altPileups.getBaseCountMap().remove(b);
                            if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                altPileups.setPileupState(3);
                            }
                        }
                    }
                } else if (maxRevBase == 'N') {// empty Map
                    byte key = maxBase;
                    for (byte b : altPileups.getBaseCountMap().keys()
                    ) {
                        if (b != key) {
                            altPileups.getBaseCountMap().remove(b);
                            if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                altPileups.setPileupState(3);
                            }
                        }
                    }
                    for (byte b : altPileups.getBaseCountRevMap().keys()
                    ) {
                        if (b != LocusBasePileup.complement(maxBase)) {
                            altPileups.getBaseCountRevMap().remove(b);
                            if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                altPileups.setPileupState(3);
                            }
                        }
                    }
                } else if (maxBase != LocusBasePileup.complement(maxRevBase)) { // testt the complement
                    // we have to pick one between
                    if (maxBCountRev > maxBCount) {
                        // rev
                        maxBase = LocusBasePileup.complement(maxRevBase);
                        for (byte b : altPileups.getBaseCountRevMap().keys()
                        ) {
                            if (b != maxRevBase) {
                                altPileups.getBaseCountRevMap().remove(b);
                                if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                    altPileups.setPileupState(3);
                                }
                            }
                        }
                        for (byte b : altPileups.getBaseCountMap().keys()
                        ) {
                            if (b != maxBase) {
                                altPileups.getBaseCountMap().remove(b);
                                if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                    altPileups.setPileupState(3);
                                }
                            }
                        }
                    } else {
                        // for
                        maxRevBase = LocusBasePileup.complement(maxBase);
                        for (byte b : altPileups.getBaseCountRevMap().keys()
                        ) {
                            if (b != maxRevBase) {
                                altPileups.getBaseCountRevMap().remove(b);
                                if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                    altPileups.setPileupState(3);
                                }
                            }
                        }
                        for (byte b : altPileups.getBaseCountMap().keys()
                        ) {
                            if (b != maxBase) {
                                altPileups.getBaseCountMap().remove(b);
                                if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                    altPileups.setPileupState(3);
                                }
                            }
                        }
                    }
                } else {
                    // they the same
                    maxRevBase = LocusBasePileup.complement(maxBase);
                    for (byte b : altPileups.getBaseCountMap().keys()
                    ) {
                        if (b != maxBase) {
                            altPileups.getBaseCountMap().remove(b);
                            if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                altPileups.setPileupState(3);
                            }
                        }
                    }
                    for (byte b : altPileups.getBaseCountRevMap().keys()
                    ) {
                        if (b != maxRevBase) {
                            altPileups.getBaseCountRevMap().remove(b);
                            if (altPileups.isKnown && b == knownAlt[0]) { // we user known alt base here since there is just one 0
                                altPileups.setPileupState(3);
                            }
                        }
                    }
                }
                if (maxBase == noBaseCall) {
                    if (altPileups.isKnown)
                        altPileups.setPileupState(14);
                    return false;
                }
            }
        }
        return true;

    }

    private String GetFormat(CandidateSNP one_snp) {
        return null;
    }


    //TODO NOT implemented yet.
    private String calculateGenotypes() {
        return null;
    }

}

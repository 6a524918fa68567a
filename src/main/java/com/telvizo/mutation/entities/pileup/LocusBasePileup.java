/*
 * Collects the read evidence seen at one reference position and turns it into variant statistics.
 * Each UpdatePileup call maps a read onto the position and classifies the base there through
 * getBase. That call also updates the strand-split reference, alternate and indel tallies through
 * incrementCounts. The read's per-base counts, peak qualities and read-end offsets then go into
 * maps split by strand. Forward maps are keyed by the read base and reverse maps by its
 * complement, so getCountForBase and getQualityForBase join the two by complementing. getAlts, the
 * Likelihood methods and the fraction estimators read these tallies afterwards, and getAlts can
 * add zero-count keys to the forward maps that later Likelihood calls then iterate.
 */
package com.telvizo.mutation.entities.pileup;

import com.telvizo.genepanel.utility.PipelineUtil;

import gnu.trove.iterator.TByteIterator;
import gnu.trove.list.TByteList;
import gnu.trove.list.array.TByteArrayList;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.set.TByteSet;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

/**
 * refBase, used in every reference comparison below, is a field of BasePileup and is set through
 * setRefBase.
 */
public class LocusBasePileup extends BasePileup {
    private int position;
    private int minBaseQual;


    /**
     * Highest quality seen per base on forward-strand reads, keyed by the base as read; Trove's
     * get returns 0 for an absent key, which the max updates start from.
     */
    private TByteIntHashMap baseQualityMap = new TByteIntHashMap(4, 0.9f);// forward
    /**
     * Forward-strand count per base; the six-argument UpdatePileup never stores reference matches
     * here, while the seven-argument one stores every non-insertion base other than N and D,
     * reference included.
     */
    private TByteIntHashMap baseCountMap = new TByteIntHashMap(4, 0.9f);

    private byte[] indelQuals; //0 for deletion, 1 for insertion
    private int[] refCounts;   //0 for fwd strand, 1 for rev strand
    private int[] totalAltCounts; //0 for fwd strand, 1 for rev strand
    public boolean isKnown = false;
    /**
     * Keyed by the complement of the read base, so a reverse-strand 'A' is stored under 'T'.
     */
    private TByteIntHashMap baseQualityRevMap;// reverse
    /**
     * Same complemented keys as baseQualityRevMap, holding counts instead of qualities.
     */
    private TByteIntHashMap baseCountRevMap;
    /**
     * Per-base running sums, not averages, of each base's distance to a read end; see
     * addEndOffsets.
     */
    private TByteIntHashMap base3PrimeMap;
    private TByteIntHashMap base5PrimeMap;
    /**
     * Index 0 counts deletion events and index 1 insertion events, both raised in incrementCounts.
     */
    private int[] indelCounts;
    /**
     * Holds the first non-empty, non-"N" inserted sequence that setInsAlt accepts; later values
     * are ignored.
     */
    private String insAlt = "";

    /**
     * Highest quality among reads matching the reference base; Likelihood(byte, double) derives
     * the reference term's error rate from it.
     */
    private byte refQuality;
    /**
     * Starts at 1 rather than 0 and is raised by both UpdatePileup overloads for non-insertion
     * events, so allele fractions divide by one more than the number of counted reads.
     */
    private int depth = 1;
    /**
     * Slots 0 and 1 hold reference matches on forward and reverse reads; slots 2 and 3 hold
     * alternates, deletions and insertions on forward and reverse reads; filled in
     * incrementCounts.
     */
    private int[] directionCounts;
    /**
     * Stays -1 until hasVariants sets 1 when variants exist and 13 otherwise; setPileupState can
     * overwrite it.
     */
    private int pileupState = -1;
    private int stretch = 0;
    private byte[] knownAlt = new byte[0];
    /**
     * hasIndels, hasDel and hasIns require the indel count to strictly exceed this value.
     */
    private int altThresh = 10;
    /**
     * Splits counted reads by whether they carry the duplex tag; only the six-argument
     * UpdatePileup updates these.
     */
    private int singleConsensusRead = 0;
    private int duplexConsensusRead = 0;


    /**
     * Returns the internal array itself, so changes made by the caller alter this pileup's counts.
     */
    public int[] getTotalAltCountsByStrand() {
        return totalAltCounts;
    }

    public void setTotalAltCountsByStrand(int[] totalAltCounts) {
        this.totalAltCounts = totalAltCounts;
    }

    public TByteIntHashMap getBase3PrimeMap() {
        return base3PrimeMap;
    }

    public void setBase3PrimeMap(TByteIntHashMap base_3_offset) {
        this.base3PrimeMap = base_3_offset;
    }

    public TByteIntHashMap getBase5PrimeMap() {
        return base5PrimeMap;
    }

    public void setBase5PrimeMap(TByteIntHashMap base_5_pos) {
        this.base5PrimeMap = base_5_pos;
    }

    public byte[] getKnownAlt() {
        return knownAlt;
    }

    public int getStretch() {
        return stretch;
    }

    public void setStretch(int stretch) {
        this.stretch = stretch;
    }

    public byte[] getIndelQuals() {
        return indelQuals;
    }

    public void setIndelQuals(byte[] indelQuals) {
        this.indelQuals = indelQuals;
    }

    public byte getRefQuality() {
        return refQuality;
    }

    public void setRefQuality(byte refQuality) {
        this.refQuality = refQuality;
    }

    @Override
    public void setRefBase(byte refBase) {
        this.refBase = refBase;
        // Each call also adds one to the forward reference count, so it feeds refCounts[0], getDP4
        // and getRefCount as if a forward reference read had been seen.
        refCounts[0] = (1 + refCounts[0]);
    }
    public LocusBasePileup(int pos, int minMappingQual, int minBaseQ, int alt_thresh) {
        this.position = pos;
        this.minBaseQual = minBaseQ;
        this.refCounts = new int[2];

        baseQualityRevMap = new TByteIntHashMap(4, 0.9f);
        baseCountRevMap = new TByteIntHashMap(4, 0.9f);
        totalAltCounts = new int[2];
        indelQuals = new byte[2];
        // The deletion quality starts at a fixed character constant while the insertion quality
        // starts at 0, so insertion max updates begin from zero.
        indelQuals[0] = (byte)'\20';
        directionCounts = new int[4];
        this.base5PrimeMap = new TByteIntHashMap(4, 0.9f);
        this.base3PrimeMap = new TByteIntHashMap(4, 0.9f);
        this.altThresh = alt_thresh;
        this.setIndelCounts(new int[2]);
        // insAlt is already "" here, and setInsAlt ignores empty values, so this leaves it empty.
        this.setInsAlt("");

    }
    /**
     * Reference slots come from the incrementCounts tallies, while alternate slots sum every entry
     * of the per-strand base maps. Example: forward map {T:3, G:1} and reverse map {A:2} give
     * dp4[2] = 4 and dp4[3] = 2.
     */
    public int[] getDP4(){
        int[] dp4 = new int[4];

        dp4[0] = this.refCounts[0];
        dp4[1] = this.refCounts[1];
        dp4[2] = this.getAllForWardCount();
        dp4[3] = this.getAllRevCount();


        return dp4;
    }
    /**
     * Sums counts over all forward keys; an empty map gives 0.
     */
    private int getAllForWardCount(){
        int count = 0;

        for (byte base : baseCountMap.keys()) {
            count += baseCountMap.get(base);

        }



        return count;
    }
    private int getAllRevCount(){
        int count = 0;

        for (byte base : baseCountRevMap.keys()) {
            count += baseCountRevMap.get(base);
        }



        return count;
    }
    /**
     * Returns the live directionCounts array in the order ref forward, ref reverse, alt forward,
     * alt reverse.
     */
    public int[] getDirectionalDP4(){
        return this.directionCounts;
    }
    /**
     * This form filters by base and mapping quality, drops reference matches and records
     * insertions only as a quality; index arrives as an offset subtracted from the distance to the
     * alignment start.
     */
    public void UpdatePileup(SAMRecord r, int minBaseQuality,
                             int minMappingQuality, CigarOperator element,
                             byte[] quals, int index) {
        // Example: position 1050, alignment start 1000 and index 0 give read offset 50; an index
        // of 5 gives 45.
        index = position - r.getAlignmentStart() - index;
        // The upper bound excludes index == read length, which is one past the last base.
        if (index < r.getReadLength() && index >= 0 //the position to be classification is within the range
                ) {

            // quals must be aligned with the read bases, since the read offset picks the quality
            // of the base at this position.
            byte qual = quals[index];
            // Both thresholds are inclusive, so a base of quality exactly minBaseQuality passes.
            if (qual >= minBaseQuality && r.getMappingQuality() >= minMappingQuality ) {
                char base = 'N'; //pass 'N' as a DEFAULT value

                int flags = r.getFlags();
                boolean isPaire = r.getReadPairedFlag();
                boolean isNegativeStrand = r.getReadNegativeStrandFlag();
                // isFirstPair takes the strand value and keeps it, so incrementCounts routes
                // reverse-strand reads to index 1 of refCounts and totalAltCounts.
                boolean isFirstPair = isNegativeStrand;
                if (flags != 0) {
                    if (isPaire) {
                        // Any exception from the flag lookup is ignored, and both strand values
                        // stay as read.
                        try {
                            r.getFirstOfPairFlag();
                        } catch (Exception e) {
                            // strand flags stay as read
                        }
                    }
                } else {
                    // A read with no flags set at all is treated as a forward read.
                    isFirstPair = false;
                    isNegativeStrand = false;
                }
                // getBase updates the ref, alt and indel tallies before the checks below, so reads
                // then rejected as N or D are already counted there.
                base = (char) getBase(element, index, r, isFirstPair, isNegativeStrand);
                // Deletions and soft-clipped bases still raise depth and the consensus counters,
                // because this runs before the N and D return.
                if (element != CigarOperator.I) {
                    depth++;
                    // Reads carrying the attribute named by the DUPLEX_TAG property count as
                    // duplex; all others count as single.
                    incrementConsensusMetric(r.getAttribute(PipelineUtil.getProperty("DUPLEX_TAG", "mg")));
                }

                if (base == 'N' || base == 'D') {
                    return;
                }

                // Only the highest insertion quality is kept; this overload does not record the
                // inserted bases.
                if (element == CigarOperator.I) {
                    indelQuals[1] = (byte) Math.max((int) (indelQuals[1]), qual);
                    return;

                }

                // Reference matches only raise refQuality and never enter the base maps, so in
                // this overload getDP4's alternate slots exclude them.
                if (base == refBase) {
                    refQuality = (byte) Math.max(refQuality, quals[index]);
                    return;
                }
                // Offsets are recorded only for non-reference, non-insertion bases.
                this.addEndOffsets((byte) base, index, isNegativeStrand, r.getReadLength());

                // Reverse-strand bases are stored complemented, so getCountForBase can add them to
                // the forward count of the same allele.
                if (isNegativeStrand) {
                    baseCountRevMap.put((byte) complement((byte) base), baseCountRevMap.get((byte) complement((byte) base)) + 1);

                    // put in max and don't care base mismatch
                    baseQualityRevMap.put((byte) complement((byte) base),
                            Math.max(qual, baseQualityRevMap.get((byte) complement((byte) base))));

                } else {
                    baseCountMap.put((byte) base, baseCountMap.get((byte) base) + 1);
                    baseQualityMap.put((byte) base, Math.max(qual, baseQualityMap.get((byte) base)));
                }

            }
        }
    }



    /**
     * Exactly one counter rises per call: duplex if the tag value is non-null, single otherwise.
     */
    private void incrementConsensusMetric(Object tag){
        if (tag!=null){
            duplexConsensusRead ++;
        }else {
            singleConsensusRead++;
        }
    }
    /**
     * For a forward read, the 5' distance is the offset and the 3' distance is the rest of the
     * read; a reverse read swaps them. Example: with read length 100 and offset 30, a forward read
     * adds 30 to the 5' sum and 70 to the 3' sum, and a reverse read adds 30 to the 3' sum and 70
     * to the 5' sum. Keys use the base as read, not its complement.
     */
    private void addEndOffsets(byte base, int offset, boolean isNegative, int readlength){
        if (!isNegative){
            if (base5PrimeMap.containsKey(base)) {
                base5PrimeMap.put(base, base5PrimeMap.get(base) + offset);
            } else {
                base5PrimeMap.put(base, offset);
            }

            if (base3PrimeMap.containsKey(base)) {
                int offset_3 = readlength - offset;
                base3PrimeMap.put(base, base3PrimeMap.get(base) + offset_3);
            } else {
                base3PrimeMap.put(base, readlength - offset);
            }
        }else {
            if (base3PrimeMap.containsKey(base)) {
                int offset_3 = offset;
                base3PrimeMap.put(base, base3PrimeMap.get(base) + offset_3);
            } else {
                base3PrimeMap.put(base, offset);
            }
            if (base5PrimeMap.containsKey(base)) {
                int offset_3 = readlength - offset;
                base5PrimeMap.put(base, base5PrimeMap.get(base) + offset_3);//adding the read_length from the ~3prime to ~5prime
            } else {
                base5PrimeMap.put(base, readlength - offset);
            }
        }
    }

    /**
     * This form applies no quality filter, skips the consensus counters, keeps reference matches
     * in the base maps and records the inserted sequence; length is the insertion length in bases.
     */
    public void UpdatePileup(SAMRecord r, int minBaseQuality,
                             int minMappingQuality, CigarOperator element,
                             byte[] quals, int index, int length) {
        index = position - r.getAlignmentStart() - index ;
        if (index < r.getReadLength() && index >= 0 //the position to be classification is within the range
                ) {

            byte qual = quals[index];
            // Depth is raised before getBase, so soft-clipped and deleted positions count toward
            // it.
            if (element != CigarOperator.I) {
                depth++;
            }


            {
                char base = 'N'; //pass 'N' as a DEFAULT value
                int flags = r.getFlags();
                boolean isPaire = r.getReadPairedFlag();
                boolean isNegativeStrand = r.getReadNegativeStrandFlag();
                boolean isFirstPair = isNegativeStrand;
                if (flags != 0) {
                    if (isPaire) {
                        try {
                            r.getFirstOfPairFlag();
                        } catch (Exception e) {
                            // strand flags stay as read
                        }
                    }
                } else {
                    isFirstPair = false;
                    isNegativeStrand = false;
                }
                base = (char) getBase(element, index, r, isFirstPair, isNegativeStrand);

                if (base == 'N' || base == 'D') {
                    return;
                }


                if (element == CigarOperator.I) {
                    // insertionsBase starts with the base at the offset and grows by the next
                    // length - 1 read bases.
                    String insertionsBase = base + "";
                    // An inserted base equal to the reference base also updates refQuality and the
                    // end offsets.
                    if (base == refBase) {
                        refQuality = (byte) Math.max(refQuality, quals[index]);
                        this.addEndOffsets((byte) base, index, isNegativeStrand, r.getReadLength());
                    }
                    int insertionQual = 0;
                    byte highestQual = qual;
                    if (length > 1) {
                        // The loop reads bases index+1 through index+length-1, and the quality sum
                        // covers only those bases while the divisor is the full length. Example:
                        // length 3 with qualities 30 and 36 after the first base gives (30 + 36) /
                        // 3 = 22 by integer division.
                        for (int i = 1; i < length; i++) {
                            insertionsBase += (char) r.getReadBases()[index + i];
                            insertionQual += r.getBaseQualities()[index + i];
                            highestQual = (byte) Math.max(highestQual, r.getBaseQualities()[index + i]);
                        }
                        // mean quality over the inserted bases
                        insertionQual = insertionQual / length;
                        // The sequence is offered to setInsAlt only when this quality beats the
                        // best insertion quality so far, and setInsAlt keeps only the first
                        // acceptable one.
                        if (insertionQual > indelQuals[1]) {
                            indelQuals[1] = (byte) Math.max((int) (indelQuals[1]), insertionQual);
                            setInsAlt(insertionsBase);
                        }
                    } else {
                        // A single-base insertion uses its own quality and always offers its base
                        // to setInsAlt.
                        indelQuals[1] = (byte) Math.max((int) (indelQuals[1]), qual);
                        setInsAlt(insertionsBase);

                    }

                    return;
                }
                // Reference matches reach this point too, since this overload has no refBase check
                // before the maps are updated.
                if (isNegativeStrand) {
                    baseCountRevMap.put((byte) complement((byte) base),
                            baseCountRevMap.get((byte) complement((byte) base)) + 1);
                    // put in max and don't care base mismatch
                    baseQualityRevMap.put((byte) complement((byte) base),
                            Math.max(qual, baseQualityRevMap.get((byte) complement((byte) base))));
                } else {
                    baseCountMap.put((byte) base, baseCountMap.get((byte) base) + 1);
                    baseQualityMap.put((byte) base, Math.max(qual, baseQualityMap.get((byte) base)));
                }
            }
        }
    }

    /**
     * Soft clips and offsets past the read end return 'N' without touching any tally. Deletions
     * return 'D', and every other case, including insertions and a read base of 'N', returns the
     * read base; all of these go through incrementCounts.
     */
    protected byte getBase(CigarOperator element, int index, SAMRecord r, boolean isFirstPair, boolean isNegativeStrand ) {
        // The read base is fetched before the operator checks, so index must lie within the read
        // even for deletions.
        byte base = r.getReadBases()[index];
        if (element == CigarOperator.D) {
            base = 'D';
        } else if (element == CigarOperator.I) {
            int t = 'N';
            if (base == 'A'){
                 t = 'W';
            }else if(base == 'T'){
                 t = 'Y';
            }else if(base == 'G'){
                 t = 'Z';
            } else if(base == 'C'){
                 t = 'X';
            }
        } else if (element == CigarOperator.S) {
            return 'N';
        }
        if (index >= r.getReadLength()){
            return 'N';
        }
        incrementCounts(base,  element,  isFirstPair,  isNegativeStrand);
        return base;
    }
    private void incrementCounts(byte base, CigarOperator element, boolean isFirstPair, boolean isNegativeStrand) {
        if (element == CigarOperator.EQ || element == CigarOperator.M) {
            if (isFirstPair) {
                // A read base of 'N' on a match operator differs from refBase and is therefore
                // tallied as an alternate here.
                if (base == refBase) {
                    this.refCounts[1]++;
                    if (isNegativeStrand) {
                        this.directionCounts[1]++;
                    } else {
                        this.directionCounts[0]++;
                    }

                } else {
                    this.totalAltCounts[1]++;
                    if (isNegativeStrand) {

                        this.directionCounts[3]++;
                    } else {
                        this.directionCounts[2]++;
                    }

                }

            } else if (base == refBase) {
                this.refCounts[0]++;
                if (isNegativeStrand) {
                    this.directionCounts[1]++;
                } else {
                    this.directionCounts[0]++;
                }

            } else {
                this.totalAltCounts[0]++;
                if (isNegativeStrand) {
                    this.directionCounts[3]++;
                } else {
                    this.directionCounts[2]++;
                }

            }
        } else if (element == CigarOperator.D) {
            // Deletions use the same strand routing as mismatches.
            if (isFirstPair) {
                //points to rev
                this.totalAltCounts[1]++;
            } else {
                this.totalAltCounts[0]++;//simply a deletion variant
            }

            if (isNegativeStrand) {
                this.directionCounts[3]++;
            } else {
                this.directionCounts[2]++;
            }
            this.indelCounts[0]++;
        } else if (element == CigarOperator.I) {

            if (isFirstPair) {
                //points to rev
                this.totalAltCounts[1]++;

            } else {
                this.totalAltCounts[0]++; // simply a insertion variant
            }

            if (isNegativeStrand) {

                this.directionCounts[3]++;
            } else {
                this.directionCounts[2]++;
            }
            this.indelCounts[1]++;
        }
    }
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getMinBaseQual() {
        return minBaseQual;
    }

    public void setMinBaseQual(int minBaseQual) {
        this.minBaseQual = minBaseQual;
    }

    public TByteIntHashMap getBaseQualityMap() {
        return baseQualityMap;
    }

    public void setBaseQualityMap(TByteIntHashMap baseQualityMap) {
        this.baseQualityMap = baseQualityMap;
    }

    public TByteIntHashMap getBaseCountMap() {
        return baseCountMap;
    }

    public void setBaseCountMap(TByteIntHashMap baseCountMap) {
        this.baseCountMap = baseCountMap;
    }

    public byte[] getInsQuality() {
        return indelQuals;
    }

    public void setInsQuality(byte[] insQuality) {
        this.indelQuals = insQuality;
    }

    public int[] getRefCounts() {
        return refCounts;
    }

    public void setRefCounts(int[] refCounts) {
        this.refCounts = refCounts;
    }

    public TByteIntHashMap getBaseQualityRevMap() {
        return baseQualityRevMap;
    }

    public void setBaseQualityRevMap(TByteIntHashMap baseQualityRevMap) {
        this.baseQualityRevMap = baseQualityRevMap;
    }

    public TByteIntHashMap getBaseCountRevMap() {
        return baseCountRevMap;
    }

    public void setBaseCountRevMap(TByteIntHashMap baseCountRevMap) {
        this.baseCountRevMap = baseCountRevMap;
    }


    /**
     * Upper- or lower-case A, C, G and T map to upper-case complements; any other byte, such as
     * 'N', comes back unchanged.
     */
    public static byte complement(byte base) {
        switch (base) {
            case 'A':
            case 'a':
                base = 'T';
                break;
            case 'C':
            case 'c':
                base = 'G';
                break;
            case 'G':
            case 'g':
                base = 'C';
                break;
            case 'T':
            case 't':
                base = 'A';
                break;
            default:
                break;
        }
        return base;
    }


    /**
     * obtain the candidates, filter out the ref base
     */
    public byte[] getAlts() {
        // The candidate list holds every forward key followed by every reverse key. Reverse keys
        // are complements, so one allele seen on both strands appears twice, for example 'T'
        // forward and 'A' reverse.
        TByteList tBList = new TByteArrayList();
        TByteSet bSet = this.baseCountMap.keySet();
        TByteSet bSRev = this.baseCountRevMap.keySet();
        tBList.addAll(bSet);
        tBList.addAll(bSRev);
        TByteIterator iter = bSet.iterator();
        TByteIterator iterRev = bSRev.iterator();


        boolean revCondition = !this.baseCountRevMap.isEmpty();
        boolean forCondition = !this.baseCountMap.isEmpty();
        // True when both maps hold data; the forward loop reuses it in its foronlyR test.
        boolean forOnlyContainsRev = !this.baseCountMap.isEmpty()
                && !this.baseCountRevMap.isEmpty();

        TByteList toRemove = new TByteArrayList(); // bases to drop from the candidates
        boolean cmplemet = false;
        while (iter.hasNext()) {
            byte b = iter.next();

            // revCAcit means the reverse strand holds the same allele as forward key b.
            boolean revCAcit = revCondition && this.baseCountRevMap.containsKey(complement(b));
            boolean forCAcit = forCondition && this.baseCountMap.containsKey(b);

            boolean containsInBoth = !this.baseCountMap.isEmpty()
                    && !this.baseCountRevMap.isEmpty() && ((this.baseCountRevMap.containsKey(b)
                    && this.baseCountMap.containsKey(b))
                    || (this.baseCountRevMap.containsKey(complement(b))
                    && this.baseCountMap.containsKey(complement(b))));

            // foronlyR holds when allele b appears on both strands in complement form while the
            // forward map has no key equal to complement(b).
            boolean foronlyR = forOnlyContainsRev
                    && this.baseCountMap.containsKey(b)
                    && this.baseCountRevMap.containsKey(complement(b))
                    && !this.baseCountMap.containsKey(complement(b));
            // if fwd reads has counds
            if (forCAcit) {
                // The reference base is always queued for removal.
                if (b == this.refBase) {
                    toRemove.add(b);
                }
                else {
                    // A forward key with a count below 1, such as one added with count 0 by an
                    // earlier getAlts call, is removed unless the reverse strand has a positive
                    // count for the same allele.
                    if (this.baseCountMap.get(b) < 1) {
                        if (!revCAcit || this.baseCountRevMap.get(complement(b)) < 1) {
                            toRemove.add(b);
                        }
                    }
                }
            }
            // Removing complement(b) drops the reverse-strand duplicate. Example with refBase 'C',
            // forward {T:3} and reverse {A:2}: b = 'T' passes, foronlyR is true and containsInBoth
            // is false, so 'A' is queued and getAlts returns only 'T'.
            if (forCAcit && foronlyR && !containsInBoth) {
                // drop the complement from the candidates
                toRemove.add(complement(b));
                // Once set, the flag stays set for the whole reverse loop and suppresses its count
                // checks for every later key.
                cmplemet = true;
            }
        }

        while (iterRev.hasNext()) {

            byte b = iterRev.next();

            boolean revCAcit = !this.baseCountRevMap.isEmpty()
                    && this.baseCountRevMap.containsKey(b);

            // Here forCAcit means the forward map holds the same allele as reverse key b.
            boolean forCAcit = !this.baseCountMap.isEmpty()
                    && this.baseCountMap.containsKey(complement(b));

            boolean containsInBoth = !this.baseCountMap.isEmpty()
                    && !this.baseCountRevMap.isEmpty()
                    && ((this.baseCountRevMap.containsKey(b) && this.baseCountMap
                    .containsKey(b))
                    || (this.baseCountRevMap.containsKey(complement(b)) && this.baseCountMap
                    .containsKey(complement(b))));

            boolean foronlyR = !this.baseCountMap.isEmpty()
                    && !this.baseCountRevMap.isEmpty()
                    && this.baseCountMap.containsKey(complement(b))
                    && this.baseCountRevMap.containsKey(b)
                    && !this.baseCountRevMap.containsKey(complement(b));


            // When the forward map lacks the allele, a reverse key equal to complement(refBase) is
            // removed as the reference allele; when the forward map has it, a key equal to refBase
            // is removed instead. Either removal sets cmplemet.
            if (!forCAcit && revCAcit) {
                if (b == complement(refBase)) {
                    toRemove.add(b);
                    cmplemet = true;
                }
            } else if (b == refBase) {
                toRemove.add(b);
                cmplemet = true;
            }

            // only while no complement or ref base has been dropped
            if (!cmplemet) {
                if (forCAcit) {
                    if (this.baseCountMap.get(b) < 1) {
                        if (!revCAcit
                                || this.baseCountRevMap.get(b) < 1) {
                            toRemove.add(b);
                        }
                    }
                } else {
                    // A reverse-only allele with a positive count is kept and mirrored into the
                    // forward maps with count 0 and its reverse quality. getDP4 is unaffected, but
                    // Likelihood and getQualityForBase then see the key. Example: refBase 'C',
                    // forward empty and reverse {A:2}: 'A' stays in the result and the forward map
                    // gains 'T' with count 0.
                    if (this.baseCountRevMap.get((b)) < 1) {
                        toRemove.add(b);
                    } else { // there is no forward alt
                        this.baseCountMap.put(complement(b), 0);//set complement to 0
                        this.baseQualityMap.put(complement(b), this.baseQualityRevMap.get(b));

                    }
                }
            }
            // if there are alts on complement
            if (!cmplemet && revCAcit && foronlyR && !containsInBoth) {
                // drop the complement from the candidates
                toRemove.add(complement(b));
            }
        }


        // Each queued value removes one matching entry from the list.
        for (int i = 0; i < toRemove.size(); i++) {
            tBList.remove(toRemove.get(i)); //        reduce all bases which are not alt

        }


        // An empty array, not null, is returned when every candidate was removed.
        if (tBList != null && !tBList.isEmpty()) {
            byte[] alt = new byte[tBList.size()];
            for (int i = 0; i < alt.length; i++) {
                alt[i] = tBList.get(i);
            }
            return alt;
        } else {
            return new byte[0];
        }
    }


    public static void main(String[] args) {

    }

    public int[] getIndelCounts() {
        return indelCounts;
    }

    public void setIndelCounts(int[] indelCounts) {
        this.indelCounts = indelCounts;
    }


    /**
     * Deletions and insertions are already in totalAltCounts through incrementCounts, so any indel
     * makes this true; hasIndels only adds a threshold test on indels alone.
     */
    public boolean hasVariants() {
        boolean hasV = this.totalAltCounts[0]
                + this.totalAltCounts[1] > 0
                || this.hasIndels();
        if (hasV) this.pileupState = 1;
        else this.pileupState = 13;
        return hasV;
    }

    public boolean hasIndels() {
        // Example: with altThresh 10, 6 deletions plus 5 insertions give 11 > 10 and return true,
        // while a total of 10 returns false.
        return (this.indelCounts[0] + this.indelCounts[1]) > this.altThresh;
    }

    public boolean hasDel() {
        return (this.indelCounts[0]) > this.altThresh;
    }

    public boolean hasIns() {
        return (this.indelCounts[1]) > this.altThresh;
    }

    public String getInsAlt() {
        return insAlt;
    }

    public void setInsAlt(String insAlt) {
        // Replacement happens only while the current value is null, empty or "N", and only with a
        // non-empty value other than "N" (case-insensitive), so the first such sequence sticks.
        if (null == this.insAlt || this.insAlt.isEmpty() || this.insAlt.equalsIgnoreCase("N")) {
            if (!insAlt.equalsIgnoreCase("N") && !insAlt.isEmpty())
                this.insAlt = insAlt;
        }
    }

    /*
     * return log-likelihood
     * */
    public double Likelihood(byte refAlleleBase, byte altBase, double altOffset) {
        // Each forward key contributes once regardless of its count, with an error rate from its
        // best quality across strands. Example: quality 30 gives pError 0.001, and with altOffset
        // 0.5 the reference term is log10(0.5 * 0.001 / 3 + 0.5 * 0.999), about -0.301. Bases
        // other than ref and alt use log10(2 * pError / 3).
        double lnLikeResult = 0D;


        for (byte base : this.baseCountMap.keys()) {
            double pError = Math.pow(10.0D, (double) getQualityForBase(base) / (-10.0D));    //quality of base can be retrived from either rev or fwd strand
            if (base == refAlleleBase) {
                lnLikeResult += Math.log10(altOffset * pError / 3 + (1 - altOffset) * (1 - pError));
            } else if (base == altBase) {
                lnLikeResult += Math.log10(altOffset * (1 - pError) + (1 - altOffset) * pError / 3);
            } else {
                lnLikeResult += Math.log10(2 * pError / 3);
            }
        }
        return lnLikeResult;
    }


    public double Likelihood(byte altBase, double altOffset) {
        double lnLikeResult = 0D;

        //add reference base to the mutation computation

        byte[] bytes = this.baseCountMap.keys();
        // The reference base is appended to the forward keys so its term is added even when no
        // forward read showed it.
        byte[] bases = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, bases, 0, bytes.length);
        bases[bases.length - 1] = this.getRefBase();

        int countRef = this.getRefCount();
        // Qualities are floored at 1, so a missing entry gives a pError of about 0.794 rather than
        // 1.
        int qRef = Math.max(1, this.getRefQuality());

        for (byte base : bases) {
            int bq = Math.max(1, getQualityForBase(base));
            int baseCount = getCountForBase(base);
            // A base with no direct count borrows its complement's count unless that complement is
            // the reference base.
            if (baseCount == 0 && this.complement(base) != this.refBase)
                baseCount = getCountForBase(this.complement(base));
            double pError = Math.pow(10.0D, (double) bq / (-10.0D));

            // The reference term is weighted by getRefCount and uses refQuality instead of the
            // per-base quality.
            if (base == this.refBase) {
                double pErrorRC = Math.pow(10.0D, (double) qRef / (-10.0D));
                lnLikeResult += countRef * Math.log10(altOffset * (pErrorRC) / 3 + (1 - altOffset) * (1 - pErrorRC));
            } else if (base == altBase) {
                // Example: quality 20 gives pError 0.01, and with 4 reads at altOffset 0.5 the
                // term is 4 * log10(0.5 * 0.99 + 0.5 * 0.01 / 3), about -1.216.
                lnLikeResult += baseCount * Math.log10(altOffset * (1 - pError) + (1 - altOffset) * pError / 3);
            } else {
                lnLikeResult += baseCount * Math.log10(2 * pError / 3);
            }

        }
        return lnLikeResult;
    }

    /*
     * return log-likelihood
     * */
    public double Likelihood() {
        // Uses the same per-key scheme with a fixed allele fraction of 0.5, treating every
        // non-reference key other than 'N' as the alternate.
        double lnLikeResult = 0D;
        double halfcoeffienct = 0.5D;

        for (byte base : this.baseCountMap.keys()) {
            double pError = Math.pow(10.0D, (double) getQualityForBase(base) / (-10.0D));    //quality of base can be retrived from either rev or fwd strand
            if (base == refBase) {

                lnLikeResult += Math.log10(halfcoeffienct * pError / 3 + (1 - halfcoeffienct) * (1 - pError));
            } else if (base != 'N') {
                lnLikeResult += Math.log10(halfcoeffienct * (1 - pError) + (1 - halfcoeffienct) * pError / 3);
            } else {
                lnLikeResult += Math.log10(2 * pError / 3);
            }
        }
        return lnLikeResult;
    }

    /**
     * take max
     *
     * @param base
     */
    public int getQualityForBase(byte base) {
        // Combines the forward quality of base with the reverse quality of its complement, which
        // is the same allele on the other strand. Example: forward {A:30} and reverse {T:35} give
        // 35 for 'A'.
        int quality = 0;
        byte c = complement(base);
        int qForward = this.baseQualityMap.get(base);
        int qRev = 0;
        if (this.baseQualityRevMap.containsKey(c)) {
            qRev = this.baseQualityRevMap.get(c);
        }
        quality = Math.max(qForward, qRev);
        // When neither strand holds the allele directly and complement(base) is not the reference,
        // the other orientation is read instead: the forward quality of the complement and the
        // reverse quality of base. This matches the mirrored keys that getAlts writes.
        if (!this.baseQualityMap.containsKey(base)
                && !this.baseQualityRevMap.containsKey(c) && c != this.refBase) {
            quality = this.baseQualityMap.get(complement(base));
            if (this.baseQualityRevMap.containsKey(base)) {
                qRev = this.baseQualityRevMap.get(base);
            }
            quality = Math.max(quality, qRev);
        }
        return quality;
    }


    public double estimateAltAlleleFraction(byte base) {

        // With no alternate tallies at all, the method returns 0 before any quality lookup.
        if (this.getAltCount() == 0) {
            return 0.d;
        }


        double af = 0.d;
        int quality = 0;
        quality = getQualityForBase(base);
        if (quality == 0) {
            getQualityForBase(this.complement(base));
        }


        // A best quality below minBaseQual, including 0 for an unseen base, yields 0.
        if (quality < this.minBaseQual) {
            return af;
        }


        // complement case
        double baseCount = getCountForBase(base);
        if (baseCount == 0 && this.complement(base) != this.refBase)
            baseCount = getCountForBase(this.complement(base));

        // Example: 9 counted reads raise depth from 1 to 10, so a count of 4 gives 0.4; baseCount
        // is a double, so the division is not integer.
        af = depth == 0 ? 1D : baseCount / depth;

        return af;
    }

    public double[] estimateMultAltAlleleFraction(byte[] base) {
        double[] afs = null;
        // An empty input returns null, not an empty array.
        if (base.length > 0) {
            afs = new double[base.length];
            for (int i = 0; i < base.length; i++) {
                byte b = base[i];


                if (this.getAltCount() == 0) {
                    afs[i] = 0.d;

                }


                int quality = 0;
                quality = getQualityForBase(b);
                if (quality == 0) {
                    getQualityForBase(this.complement(b));
                }

                if (quality < this.minBaseQual) {
                    afs[i] = 0.d;
                }


                // complement case
                double baseCount = getCountForBase(b);
                if (baseCount == 0 && this.complement(b) != this.refBase)
                    baseCount = getCountForBase(this.complement(b));
                // Each entry is the combined strand count, with complement fallback, divided by
                // depth, as in estimateAltAlleleFraction.
                afs[i] = depth == 0 ? 1D : baseCount / depth;
            }
        }
        return afs;

    }


    public int getDepth() {
        return depth;
    }


    /**
     * Example: forward {A:3} and reverse {T:2} give 5 for 'A'.
     */
    public int getCountForBase(byte base) {
        int b5 = baseCountMap.get(base);
        int tmp = 0;
        byte c = complement(base);
        if (this.baseCountRevMap.containsKey(c)) {
            tmp = this.baseCountRevMap.get(c);
        }

        b5 += tmp;
        return b5;
    }

    public int getAltCount() {
        return totalAltCounts[0] + totalAltCounts[1];
    }


    public int getRefCount() {
        return refCounts[0] + refCounts[1];
    }


    /**
     * incrementCounts already adds each deletion and insertion to totalAltCounts, so every indel
     * contributes to both terms of this sum.
     */
    public int getTotalAltswithIndels() {
        return (this.getAltCount() + this.indelCounts[0] + this.indelCounts[1]);
    }


    public double estimateAltAlleleFractionForDel() {

        double af = 0.d;
        // The cast avoids integer division; for example, 3 deletions at depth 10 give 0.3.
        af = depth == 0 ? 1D : this.indelCounts[0] / (double) depth;

        return af;
    }

    public double estimateAltAlleleFractionForIns() {

        double af = 0.d;
        // Insertions never raise depth, so this denominator excludes the insertion reads it is
        // compared against.
        af = depth == 0 ? 1D : this.indelCounts[1] / (double) depth;

        return af;
    }

    public void setIsKnown(boolean isKnown) {
        this.isKnown = isKnown;
    }

    public void setPileupState(int state) {
        this.pileupState = state;
    }

    public int getPileupState() {
        return this.pileupState;
    }


    public void setKnownAlt(char[] knownAlt) {
        // A null or empty argument keeps the previous value, which starts as an empty array.
        if (knownAlt == null || knownAlt.length == 0) {
            return;
        }
        this.knownAlt = new byte[knownAlt.length];
        for (int i = 0; i < knownAlt.length; i++) {
            // Each char is narrowed to its low byte.
            this.knownAlt[i] = (byte) knownAlt[i];
        }

    }


    /**
     * dp4[0], dp4[1]:
     * forward, reverse count of wildtype
     * dp4[2], dp4[3]:
     * forward, reverse count of alt
     *
     */
    @Deprecated
    public int[] getDP4(byte base) {
        // The base argument is ignored, and the result is the same as getDP4().
        return getDP4();
    }


    @Deprecated
    public float getAverage5primeoffset() {
        // Returns a fixed constant and reads neither base5PrimeMap nor base3PrimeMap.
        return 10000;
    }

    @Deprecated
    public float getAverage3primeoffset() {
        return 10000;
    }

    public int getSingleConsensusRead() {
        return singleConsensusRead;
    }

    public void setSingleConsensusRead(int singleConsensusRead) {
        this.singleConsensusRead = singleConsensusRead;
    }

    public int getDuplexConsensusRead() {
        return duplexConsensusRead;
    }

    public void setDuplexConsensusRead(int duplexConsensusRead) {
        this.duplexConsensusRead = duplexConsensusRead;
    }
}

/*
 * Builds a per-position base pileup that keeps forward-strand and reverse-strand reads apart. Each
 * SAMRecord passed to an UpdatePileup method is checked for a covering read offset and a base
 * quality at or above the threshold. It then adds its distance from both read ends to running
 * totals and goes through getBase, which also bumps the inherited reference and alternate counters
 * via incrementCounts. The base is counted and its best quality kept in the forward maps, or,
 * complemented, in the reverse maps. getDP4, getAlts, estimateAltAlleleFraction and the Likelihood
 * overloads read those shared maps, merging strands by complementing the base, and free() drops
 * the maps once the pileup is done.
 */
package com.telvizo.mutation.entities.pileup;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import gnu.trove.iterator.TByteIterator;
import gnu.trove.list.TByteList;
import gnu.trove.list.array.TByteArrayList;
import gnu.trove.map.hash.TByteFloatHashMap;
import gnu.trove.map.hash.TByteIntHashMap;
import gnu.trove.set.TByteSet;

import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

public class StrandedPileup extends ReadlessBasePileup {
    /**
     * Reverse-strand maps are keyed by the complement of the base read from the record, so asking
     * about base X on the reverse side means looking up complement(X).
     */
    public TByteIntHashMap baseQualityRevMap;
    public TByteIntHashMap baseCountRevMap;
    public TByteFloatHashMap baseMedianRevMap;
    public TByteFloatHashMap baseSigmaRevMap;
    /**
     * Running sums of read offsets, added for every read that passes the quality check, even when
     * its base later comes back as 'N'; the getters turn them into means.
     */
    private float average5primeoffset =0.0f;
    private float average3primeoffset =0.0f;

    public float getAverage5primeoffset(){
        // Float division by getCount(), so a count of zero gives NaN or Infinity rather than an
        // exception.
        return average5primeoffset/getCount();
    }
    public float getAverage3primeoffset(){
        return average3primeoffset/getCount();
    }

    public StrandedPileup(int position,int minMapQual,int minBaseQual){
        super(position,minMapQual,minBaseQual);
        // Initial capacity 4 with load factor 0.9 holds one key per nucleotide without rehashing.
        baseQualityRevMap = new TByteIntHashMap(4,0.9F);
        baseCountRevMap = new TByteIntHashMap(4,0.9F);
        baseMedianRevMap = new TByteFloatHashMap(4,0.9F);
        baseSigmaRevMap = new TByteFloatHashMap(4,0.9F);
    }

    // returns an integer vector:
    //  forward reference count, reverse reference count, forward alternative count, reverse alternative count
    public int[] getDP4(byte baseForRef){
        int[] DP4 = new int[4];
        // refCount includes reverse-strand reference hits, so the forward-only count is the total
        // minus refRevCount.
        DP4[0] = refCount - refRevCount;
        DP4[1] = refRevCount;
        DP4[2] = baseCountMap.get(baseForRef);    // Alt count non-reverse
        DP4[3] = baseCountRevMap.get(complement(baseForRef));  // Alt count reversed

        return DP4;
    }


    @Override
    public void UpdatePileup(SAMRecord record, int baseQualityThreshold, CigarOperator op) {
        // htsjdk returns a 1-based read position, or 0 when no aligned base covers the reference
        // position; minus one gives a 0-based index, and the -1 case is rejected by the bounds
        // check.
        int i = record.getReadPositionAtReferencePosition(position) - 1;
        if(i >= record.getReadLength() || i < 0 ){
           return ;
        }

        byte baseQuality =  record.getBaseQualities()[i];
        if(baseQuality < baseQualityThreshold){
            return;
        }
        byte base = 'N';
        boolean negativeStrand = false;
        // A read counts as negative strand when it is reverse-complemented, whatever its pair flags.
        negativeStrand = record.getReadNegativeStrandFlag();
        // Example: a 100-base read with i=10 adds 10 to the 5' sum and 90 to the 3' sum on the
        // forward strand; on the reverse strand the two swap, because SAM stores a reverse read's
        // bases reverse-complemented, putting its 5' end at the far side.
        if(!negativeStrand){
            average5primeoffset += i;
            average3primeoffset += (record.getReadLength() - i);
        }else{
            average3primeoffset += i;
            average5primeoffset += (record.getReadLength() - i);
        }
        // getBase has to run before the map updates because it also moves refCount or altCount; a
        // deletion returns 'D' without touching them, and 'D' is then counted in the maps like any
        // other base.
        base = getBase(op, i, record,negativeStrand);
        if(base == 'N'){
            return ;
        }
        if (negativeStrand) {
            byte revbase = complement(base);
            baseCountRevMap.put(revbase, baseCountRevMap.get(revbase) + 1);
            // Keeps the highest quality seen for the base rather than a sum; Trove returns 0 for a
            // missing key, so the first read simply stores its own quality.
            baseQualityRevMap.put(revbase, Math.max(baseQuality, baseQualityRevMap.get(revbase)));
        }
        else {
            baseCountMap.put(base, baseCountMap.get(base) + 1);
            baseQualityMap.put(base, Math.max(baseQuality, baseQualityMap.get(base)));
        }
    }

    @Override
    public void UpdatePileup(SAMRecord record, int baseQualityThreshold, CigarOperator op, byte[] baseQualities)
    {
        // Same steps as the overload above, except the quality comes from the caller's array,
        // which must be indexable by the same read offset as the record's bases.
        int i = record.getReadPositionAtReferencePosition(position) - 1;
        if(i >= record.getReadLength() || i < 0 ){
            return ;
        }

        byte baseQuality =  baseQualities[i];
        if(baseQuality < baseQualityThreshold){
            return;
        }
        byte base = 'N';
        boolean negativeStrand = false;
        negativeStrand = record.getReadNegativeStrandFlag();
        if(!negativeStrand){
            average5primeoffset += i;
            average3primeoffset += (record.getReadLength() - i);
        }else{
            average3primeoffset += i;
            average5primeoffset += (record.getReadLength() - i);
        }
        base = getBase(op, i, record,negativeStrand);
        if(base == 'N'){
            return ;
        }
        if (negativeStrand) {
            byte revbase = complement(base);
            baseCountRevMap.put(revbase, baseCountRevMap.get(revbase) + 1);
            baseQualityRevMap.put(revbase, Math.max(baseQuality, baseQualityRevMap.get(revbase)));
        }
        else {
            baseCountMap.put(base, baseCountMap.get(base) + 1);
            baseQualityMap.put(base, Math.max(baseQuality, baseQualityMap.get(base)));
        }
    }

    public void UpdatePileupVCF(SAMRecord record, int baseQualityThreshold, CigarOperator op, byte[] baseQualities,VcfEntry vcfEntry)
    {
        // Same filtering, offset sums and strand-split counting as the overload taking a quality
        // array.
        int i = record.getReadPositionAtReferencePosition(position) - 1;
        if(i >= record.getReadLength() || i < 0 ){
            return ;
        }

        byte baseQuality =  baseQualities[i];
        if(baseQuality < baseQualityThreshold){
            return;
        }
        byte base = 'N';
        boolean negativeStrand = false;
        negativeStrand = record.getReadNegativeStrandFlag();
        if(!negativeStrand){
            average5primeoffset += i;
            average3primeoffset += (record.getReadLength() - i);
        }else{
            average3primeoffset += i;
            average5primeoffset += (record.getReadLength() - i);
        }
        base = getBase(op, i, record,negativeStrand);
        if(base == 'N'){
            return ;
        }
        if (negativeStrand) {
            byte revbase = complement(base);
            baseCountRevMap.put(revbase, baseCountRevMap.get(revbase) + 1);
            baseQualityRevMap.put(revbase, Math.max(baseQuality, baseQualityRevMap.get(revbase)));
        } else {
            baseCountMap.put(base, baseCountMap.get(base) + 1);
            baseQualityMap.put(base, Math.max(baseQuality, baseQualityMap.get(base)));
        }
    }


    @Override
    protected byte getBase(CigarOperator op, int i, SAMRecord readA,boolean negativeStrand) {
        // The deletion check comes first, so a deletion never indexes the read bases and never
        // changes the ref or alt counters.
        if (op == CigarOperator.D) {
            return 'D';
        }
        if(i >= readA.getReadLength())
        {
            return 'N';
        }
        byte base = readA.getReadBases()[i];
        incrementCounts(base,op,negativeStrand);
        return base;
    }

    private void incrementCounts(byte base, CigarOperator op,boolean reverseStrand) {
        final byte qbase = base;
        // The first M or = base seen becomes the reference through setRefBase and counts as a
        // reference hit; later bases are compared with it. A reverse-strand hit raises both the
        // total and the reverse counter, so refCount and altCount stay strand-combined.
        if (op == CigarOperator.EQ || op == CigarOperator.M) {
            if (!isRefSet) {
                if (reverseStrand) {
                    setRefBase(qbase, true);
                    isRefSet = true;
                    refRevCount++;
                    refCount++;
                }
                else {
                    setRefBase(base, true);
                    isRefSet = true;
                    refCount++;
                }
            }
            else if (reverseStrand) {
                if (qbase == refBase) {
                    refRevCount++;
                    refCount++;
                }
                else {
                    altRevCount++;
                    altCount++;
                }
            }
            else {
                if (base == refBase) {
                    refCount++;
                }
                else {
                   altCount++;
                }
            }
        }
        else if (op == CigarOperator.S || op == CigarOperator.H) {
            // ignore these
        }
        else {
            // Other operators are compared with refBase but never set it, so before any M or =
            // base they are judged against whatever refBase already holds.
            if (reverseStrand) {
                if (qbase == refBase) {
                    refRevCount++;
                    refCount++;
                }
                else {
                    altRevCount++;
                    altCount++;
                }
            }
            else {
                if (base == refBase) {
                    refCount++;
                }
                else {
                    altCount++;
                }
            }
        }
    }

    @Override
    public int getRefCount() { return refCount; }
    @Override
    public int getAltCount() { return altCount; }

    @Override
    public TByteList getAltBases() {
        TByteList altBases = new TByteArrayList();
        byte[] alts = getAlts();
        for (byte alt : alts) {
            altBases.add(alt);
        }
        return altBases;
    }

    @Override
    public byte[] getAlts() {
        // Starts from every forward-strand key, then drops the reference base and every key whose
        // forward count is below 1, so only bases seen on forward reads can be reported.
        TByteList tmpAlts = new TByteArrayList();
        TByteSet baseset = baseCountMap.keySet();
        tmpAlts.addAll(baseset);

        TByteIterator  itr = baseset.iterator();
        TByteList keystoremove = new TByteArrayList();

        while(itr.hasNext()){
            final byte keyvalue = itr.next();
            if(keyvalue == refBase){
                keystoremove.add(keyvalue);
                continue;
            }

            if(baseCountMap.get(keyvalue) < 1){
                // reverse strand check
                if(baseCountRevMap.isEmpty() || !baseCountRevMap.containsKey(complement(keyvalue)) || baseCountRevMap.get(complement(keyvalue)) <1){
                    keystoremove.add(keyvalue);
                }
                keystoremove.add(keyvalue);
            }

        }
        for(int i = 0; i < keystoremove.size(); i++){
            // TByteList.remove(byte) removes the first matching value; removing a value that is
            // already gone leaves the list unchanged.
            tmpAlts.remove(keystoremove.get(i));
        }

        byte[] out = null;
        if(tmpAlts != null && !tmpAlts.isEmpty()){
            out = new byte[tmpAlts.size()];
            for(int i = 0; i < out.length; i++)
            {
                out[i] = tmpAlts.get(i);
            }
        }
        else {
            // Returns a zero-length array rather than null when nothing remains, so callers can
            // loop without a null check.
            out = new byte[0];
        }

        return out;

    }

    @Override
    public double estimateAltAlleleFraction(byte base) {
        // Example: a base seen 3 times forward and 2 times reverse, with refCount 15 and altCount
        // 5, gives 5 / 20 = 0.25.
        if (!this.hasAlt()) return 0.0;
        if (this.getQualityForBase(base) < this.minBaseQual) return 0.0;
        double baseCount = (double) this.getCountForBase(base);
        double totalCount = (double)(this.getAltCount() + this.getRefCount());
        double alleleFraction = (totalCount == 0.0) ? 0.0 : baseCount / totalCount;
        return alleleFraction;
    }

    public int getCountForBase(byte base) {
        // Trove returns 0 for a missing key, so a base absent on either strand adds nothing to the
        // sum.
        int baseCountFWD = baseCountMap.get(base);
        int baseCountREV = 0;
        byte revbase = complement(base);
        if (baseCountRevMap.containsKey(revbase)) {
            baseCountREV = baseCountRevMap.get(revbase);
        }
        return baseCountFWD + baseCountREV;
    }

    public int getQualityForBase(byte base) {
        int baseQualFWD = baseQualityMap.get(base);
        int baseQualREV = 0;
        byte revbase = complement(base);
        if (baseQualityRevMap.containsKey(revbase)) {
            baseQualREV = baseQualityRevMap.get(revbase);
        }
        // The strands are merged by taking the better of the two best qualities, not by averaging.
        return Math.max(baseQualFWD, baseQualREV);
    }

    @Override
    public double Likelihood(byte alt, byte refbase,double expectedAltFraction) {
        double llk = 0.0;
        // Loops over forward-strand keys only; each base adds one term at its best quality. Phred
        // conversion: q=30 gives p=0.001, and with expectedAltFraction 0.5 a reference base adds
        // log10(0.5*0.001/3 + 0.5*0.999), about -0.301.
        for (byte base : baseCountMap.keys()) {
            int q = getQualityForBase(base);
            double p = Math.pow(10.0, (((double) q) / -10.0));
            if (base == refbase) {
                llk = llk + Math.log10((expectedAltFraction * p / 3.0) + ((1.0 - expectedAltFraction) * (1.0 - p)));
            }
            else if (base == alt) {
                llk = llk + Math.log10((expectedAltFraction * (1.0 - p)) + ((1.0 - expectedAltFraction) * p / 3.0));
            }
            else {
                // Any base other than ref and alt scores 2p/3, independent of the expected
                // fraction.
                llk = llk + Math.log10(2.0 * p / 3.0);
            }
        }
        return llk;
    }

    @Override
    public double Likelihood(byte alt, double expectedAltFraction) {
        double llk = 0.0;
        for (byte base : baseCountMap.keys()) {
            int rms = getQualityForBase(base);
            float median = baseMedianMap.get(base);
            float sigma = baseSigmaMap.get(base);
            float ratio = 0.0f;
            int basecount = getCountForBase(base);

            // A median of 0 falls back to the best quality; the ratio is median/sigma, or the
            // median itself when sigma is not positive. Example: median 30 and sigma 5 give a
            // ratio of 6, which takes the per-entry path.
            median = (median == 0.0) ? rms : median;
            ratio = (sigma > 0.0) ? median / sigma : median;

            double p = Math.pow(10.0, (((double) rms) / -10.0));
            if (base == refBase) {
                if (ratio > 0.2 && basecount > 0) {
                    // Each entry of getError's result is read as a Phred score and adds its own
                    // term; the other branch instead multiplies a single quality term by
                    // basecount.
                    int[] error = getError(median, sigma, basecount);
                    for (int n = 0; n < error.length; n++) {
                        double ep = Math.pow(10.0, (((double) error[n]) / -10.0));
                        llk = llk + Math.log10(expectedAltFraction * ep / 3.0 + (1.0 - expectedAltFraction) * (1.0 - ep));
                    }
                }
                else {
                    llk = llk + ((double) basecount * Math.log10(expectedAltFraction * p / 3.0 + (1.0 - expectedAltFraction) * (1.0 - p)));
                }
            }
            else if (base == alt) {
                if (ratio > 0.2 && basecount > 0) {
                    int[] error = getError(median, sigma, basecount);
                    for (int n = 0; n < error.length; n++) {
                        double ep = Math.pow(10.0, (((double) error[n]) / -10.0));
                        llk = llk + Math.log10(expectedAltFraction * (1.0 - ep) + (1.0 - expectedAltFraction) * ep / 3.0);
                    }
                }
                else {
                    llk = llk + ((double) basecount * Math.log10((expectedAltFraction * (1.0 - p)) + ((1.0 - expectedAltFraction) * p / 3.0)));
                }
            }
            else {
                if (ratio > 0.2 && basecount > 0) {
                    int[] error = getError(median, sigma, basecount);
                    for (int n = 0; n < error.length; n++) {
                        double ep = Math.pow(10.0, (((double) error[n]) / -10.0));
                        llk = llk + Math.log10(2.0 * ep / 3.0);
                    }
                }
                else {
                    llk = llk + ((double) basecount * Math.log10(2.0 * p / 3.0));
                }
            }
        }
        return llk;
    }

    @Override
    public double Likelihood() {
        double llk = 0.0;
        // Scores the pileup against a fixed 0.5 fraction; every base other than refBase and 'N' is
        // scored as an alternate.
        double expectedRefFraction = 0.5;
        for (byte base : baseCountMap.keys()) {
            int q = getQualityForBase(base);
            double p = Math.pow(10.0, (((double) q) / -10.0));
            if (base == refBase) {
                llk = llk + Math.log10((expectedRefFraction * (p / 3.0)) + ((1.0 - expectedRefFraction) * (1.0 - p)));
            }
            else if (base != (byte) 'N') {
                llk = llk + Math.log10((expectedRefFraction * (1.0 - p)) + ((1.0 - expectedRefFraction) * p / 3.0));
            }
            else {
                llk = llk + Math.log10(2.0 * p / 3.0);
            }
        }
        return llk;
    }


    public void free(){
        // After this call, any method that reads these maps throws NullPointerException, so call
        // it only once the pileup is no longer queried or updated.
        baseCountMap=null;
        baseCountRevMap=null;
        baseMedianMap = null;
        baseQualityMap=null;
        baseQualityRevMap=null;
        insCountMap=null;

        baseSigmaMap=null;
    }

}

/*
 * Models one allele: a run of read bases aligned to the reference, with its CIGAR, start position,
 * alternate sequence, per-base Phred qualities and an AlleleType. Subset trims reference bases
 * from either end, and Add merges extra CIGAR elements, sequence and qualities onto either side.
 * Both then rebuild the Cigar, re-derive type and length through updateTypeAndLengthFromCigar, and
 * reset genomicLength to the CIGAR's reference length. The quality methods sum windows of
 * baseQualities found by offsets from position, and Utils.phred2ln turns the sums into log scale.
 * equals compares the constructor-set bases array, which Subset, Add and MergeAllele leave
 * untouched, while those three edit altSequence.
 */
package com.telvizo.mutation.entities;

import com.telvizo.variants.common.Utils;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Allele {

    /**
     * Set by the constructors, setType and MergeAllele, or derived from the CIGAR in
     * updateTypeAndLengthFromCigar; isCalled treats NULL and GENOTYPE as not called.
     */
    public enum AlleleType{
        GENOTYPE, REFRENCE, SNP, INSERTION, DELETION, MNP, COMPLEX, NULL, SYMBOLIC
    }
    public short strand = 0;
    public Cigar cigar;
    /**
     * Reference coordinate of the first entry of baseQualities and altSequence, so every quality
     * offset is measured from it; Subset moves it right by numTrimLeft, and Add on the 5' side
     * moves it left.
     */
    public volatile long position;
    public volatile int length;
    /**
     * Reference bases spanned by the allele; Subset, Add and MergeAllele overwrite it with the
     * rebuilt CIGAR's reference length.
     */
    public volatile int genomicLength;
    /**
     * Read by GetOffset, and by GetSubQualityForAllele when this allele is the argument, to locate
     * the allele inside another allele's qualities.
     */
    public volatile long currentRefPosition;
    public volatile char currentBase;
    /**
     * MergeAllele copies basesRight from the merged allele and adds that allele's genomic length
     * when it is a reference allele.
     */
    public volatile int basesLeft, basesRight;
    /**
     * Expected to match baseQualities one-to-one; getCurrentBaseQuality throws for a REFRENCE
     * allele whose lengths differ.
     */
    public String altSequence;
    /**
     * MergeAllele lowers it to the minimum over merged non-reference alleles.
     */
    public double quality;
    public double mapQuality;
    public int repeatBoundary;
    public boolean isMasked = false;
    public boolean isProcessed = false;
    public boolean isNull = false;
    /**
     * Phred-scaled per-base qualities, indexed from position; all quality sums read this array.
     */
    public int[] baseQualities;
    /**
     * Assigned only by the constructors and compared by equals, so trimming or merging changes
     * altSequence but not this array.
     */
    protected  byte[] bases = null;
    protected AlleleType type = AlleleType.NULL;


    public byte[] getBases() {
    return bases;
    }

    public Cigar getCigar() {
    return cigar;
    }

    public void setCigar(Cigar cigar) {
    this.cigar = cigar;
    }

    public int length() {
    return length;
    }

    public void setLength(int length) {
    this.length = length;
    }

    public int GenomicLength() {
    return genomicLength;
    }

    public void setGenomicLength(int genomicLength) {
    this.genomicLength = genomicLength;
    }

    public long getCurrentRefPosition() {
    return currentRefPosition;
    }

    public void setCurrentRefPosition(long currentRefPosition) {
    this.currentRefPosition = currentRefPosition;
    }

    public AlleleType getType() {
    return type;
    }

    public void setType(AlleleType type) {
    this.type = type;
    }
    public Allele(String sequence, AlleleType type){
        // getBytes uses the platform default charset.
        this.bases = sequence.getBytes();
        this.type = type;
    }
    public Allele(String sequence){
        // Constructors without an explicit type default to REFRENCE.
        this.bases = sequence.getBytes();
        this.type = AlleleType.REFRENCE;
    }
    public Allele(byte[] sequence, AlleleType type){
        // The caller's array is stored as given, without copying.
        this.bases = sequence;
        this.type = type;
    }
    public Allele(byte[] sequence){
        this.bases = sequence;
        this.type = AlleleType.REFRENCE;
    }


    /**
     * Index of currentRefPosition in baseQualities; negative when currentRefPosition lies before
     * position.
     */
    public long GetOffset() {
        return currentRefPosition - position;
    }

    /**
     * Sums refLength qualities starting at the offset of refStart from this allele's position.
     */
    public int getSubQuality(long refStart, int refLength) {
        // Example: position 100, refStart 103 and refLength 2 sum baseQualities[3] and
        // baseQualities[4]; nothing checks bounds, so a range past the array throws
        // ArrayIndexOutOfBoundsException.
        int offset = (int) (refStart - position);
        int score = 0;
        for (int k = 0; k < refLength; k++) {
            score += baseQualities[offset + k];
        }
        return score;
    }

    public double getLogSubQuality(int refStart, int refLength) {
        // The int refStart widens to long when passed to getSubQuality.
        return Utils.phred2ln(getSubQuality(refStart, refLength));
    }

    /**
     * Picks a window of this allele's qualities around the other allele's location, sums it and
     * scales the sum to the other allele's length. For SNP and other types start 0 and end 1 stay,
     * so only baseQualities[0] is summed, and the scale factor len/len leaves it unchanged.
     */
    public int GetSubQualityForAllele(Allele allele) {
        int score = 0;
        int offset = (int) (allele.getCurrentRefPosition() - this.position);
        int len = allele.length();
        int windowSize = len;
        int start = 0;
        int end = 1;
        // Insertions take len plus one flank base on each side, centred on offset; example: len 3,
        // offset 10 and 20 qualities give windowSize 5, start 8, entries 8 to 12, and the sum
        // times 3/5.
        if (allele.getType() == AlleleType.INSERTION) {
            windowSize = len + 2; // add flanks
            // A window wider than the array shrinks to the whole array.
            if (windowSize > this.baseQualities.length) {
                windowSize = this.baseQualities.length;
                start = 0;
            } else {
                if (offset < windowSize / 2) {
                    start = 0;
                } else {
                    start = offset - windowSize / 2;
                }
                //make sure that the added flanks (window size) lie within the length of the baseQualities array
                if ((start + windowSize) > this.baseQualities.length) {
                    // Moves the window left so it ends at the last quality. windowSize is no larger than
                    // the array here, so start stays non-negative.
                    start = this.baseQualities.length - windowSize;
                }
            }
            end = start + windowSize;
        } else if ((allele.type == AlleleType.DELETION)) {
            windowSize = len + 2; // add flanks
            if (windowSize > this.baseQualities.length) {
                windowSize = this.baseQualities.length;
                start = 0;
            } else {
                if (offset < 1) {
                    start = 0;
                } else {
                    start = offset - 1;
                }
                if ((start + windowSize) > this.baseQualities.length) {
                    start = this.baseQualities.length - windowSize;
                }
            }
            end = start + windowSize;
        } else if ((allele.type == AlleleType.MNP)) {
            windowSize = len;
            if (windowSize > this.baseQualities.length) {
                windowSize = this.baseQualities.length;
                start = 0;
            } else {
                if (offset < 1) {
                    start = 0;
                } else {
                    start = offset;
                }
                if ((start + windowSize) > this.baseQualities.length) {
                    start = this.baseQualities.length - windowSize;
                }
            }
            end = start + windowSize;
        }
        for (int k = start; k < end; k++) {
            score += baseQualities[k];
        }
        // Scales the window sum by len/windowSize using floating-point division. An empty window leaves
        // the sum unscaled.
        if (windowSize > 0) {
            // The scaled value is truncated toward zero by the int cast.
            score = (int) (score * ((double) len / windowSize));
        }
        return score;
    }

    public double GetLogSubQualityForAllele(Allele allele) {
        return Utils.phred2ln(GetSubQualityForAllele(allele));
    }

    /**
     * Only REFRENCE alleles yield a value, read at GetOffset; every other type returns -1. An
     * offset outside the array, or an altSequence length unequal to the quality count, throws
     * IllegalArgumentException.
     */
    public int getCurrentBaseQuality() {
        int quality = -1;
        switch(type) {
            case REFRENCE:
                int offset = (int) GetOffset();
                if ((altSequence.length() != baseQualities.length) || (offset < 0) || (offset >= baseQualities.length)) {
                    throw new IllegalArgumentException("inconsistent current base");
                } else {
                    quality = baseQualities[offset];
                }
                break;
            case SYMBOLIC:
                break;
            case COMPLEX:
                break;
            default:
                break;
        }
        return quality;
    }

    public double getLogCurrentBaseQuality() {
        try {
            int quality = getCurrentBaseQuality();
            // A result of 0 or -1, and any exception, including a null altSequence, gives 0
            // instead of a log value.
            return quality > 0 ? Utils.phred2ln(quality) : 0;
        } catch (Exception ex) {
            return 0;
        }
    }

    public boolean isInsertion() {
        return type == AlleleType.INSERTION;
    }

    public boolean isDeletion() {
        return type == AlleleType.DELETION;
    }

    public boolean isSNP() {
        return type == AlleleType.SNP;
    }

    public boolean isRefrence() {
        return type == AlleleType.REFRENCE;
    }

    public boolean isNonRefrence() {
        // Uses the stored type, while isReference judges from the CIGAR, so the two can disagree.
        return isCalled() && type != AlleleType.REFRENCE;
    }

    @Override
    public boolean equals(Object other){
        // Delegates with ignoreRefState false, so reference state must match.
        return !(other instanceof Allele)
                ? false : equals((Allele)other, false);
    }

    public boolean equals(Allele other, boolean ignoreRefState) {
        // && binds tighter than ||, so identity alone returns true; otherwise reference state
        // (unless ignored), null type and the content of bases must all match, and Arrays.equals
        // treats two null arrays as equal.
        return this == other
                || (isReference() == other.isReference() || ignoreRefState)
                && isNull() == other.isNull()
                && (bases == other.bases || Arrays.equals(bases , other.bases));
    }

    /**
     * Trims numTrimLeft reference bases from the 5' end and numTrimRight from the 3' end of the
     * CIGAR, sequence and qualities. Removed elements are appended to trimmedLeftElements for the left side
     * and prepended to trimmedRightElements for the right side.
     */
    public Allele Subset(int numTrimLeft, int numTrimRight, List<CigarElement> trimmedLeftElements, List<CigarElement> trimmedRightElements) {
        // processedLeft and processedRight count read bases (M, X, I) removed from each side and
        // drive the altSequence and quality trimming, while the numTrim values count reference
        // bases (M, X, D).
        int processedLeft = 0;
        int processedRight = 0;
        CigarElement cigarElement = null;
        List<CigarElement> cigarElements = this.cigar.getCigarElements();
        String op = "";

        //start from the left side (5')
        trimLeft:
        if(numTrimLeft > 0) {
            int remainingLeft = numTrimLeft;
            // Removes whole elements until remainingLeft turns negative; an element that exactly
            // uses up the count does not stop the loop. Example: 5M2I5M with numTrimLeft 5 also
            // removes 2I and then 5M, puts 5M back, and leaves processedLeft 7.
            // trimmedLeftElements receives each removed element at full length.
            do {
                //remove left
                if (!cigarElements.isEmpty()) {
                    cigarElement = cigarElements.remove(0);
                    op = cigarElement.getOperator().toString();
                } else {
                    // An empty list ends the left trim without putting anything back.
                    break trimLeft;
                }

                switch (op) {
                    case "M":
                    case "X":
                        remainingLeft -= cigarElement.getLength();
                        processedLeft += cigarElement.getLength();
                        break;
                    case "D":
                        remainingLeft -= cigarElement.getLength();
                        break;
                    case "I":
                        processedLeft += cigarElement.getLength();
                        break;
                    default:
                        break;
                }
                trimmedLeftElements.add(cigarElement);
            } while (remainingLeft >= 0);

            // The length is the overshoot, the part of the last removed element that lies past the
            // trim point; example: 5M2I5M with numTrimLeft 3 removes 5M, remainingLeft becomes -2,
            // and 2M is reinserted.
            CigarElement cigarElement1 = new CigarElement(-remainingLeft, cigarElement.getOperator());
            // The element that crossed the boundary is put back as its shortened remainder
            // cigarElement1.
            cigarElements.add(0, cigarElement1);
            switch (op) {
                case "M":
                case "X":
                    // Takes back the reinserted read bases; in the 3-base example processedLeft
                    // goes from 5 to 3.
                    processedLeft += remainingLeft;
                    break;
                // A deletion holds no read bases, so nothing is taken back; example: 3M4D3M with
                // numTrimLeft 5 reinserts 2D and leaves processedLeft 3.
                case "D":
                    break;
                case "I":
                    processedLeft += remainingLeft;
                    break;
                default:
                    break;

            }
        }

        trimRight:
        if(numTrimRight > 0) {
            //start from the right side (3')
            int remainingRight = numTrimRight;

            //remove right
            do {
                // Unlike the left side, the loop also stops once remainingRight is exactly 0,
                // skipping reinsertion; so 5M2I5M with numTrimRight 5 keeps the 2I.
                if (!cigarElements.isEmpty() && remainingRight > 0) {
                    cigarElement = cigarElements.remove(cigarElements.size() - 1);
                    op = cigarElement.getOperator().toString();
                } else {
                    break trimRight;
                }

                switch (op) {
                    case "M":
                    case "X":
                        processedRight += cigarElement.getLength();
                        remainingRight -= cigarElement.getLength();
                        break;
                    case "D":
                        remainingRight -= cigarElement.getLength();
                        break;
                    case "I":
                        processedRight += cigarElement.getLength();
                        break;
                    default:
                        break;
                }

                // Prepending keeps trimmedRightElements in reference order.
                trimmedRightElements.add(0, cigarElement);
            } while (remainingRight >= 0);

            // The kept part of the element that crossed the boundary, appended back to the CIGAR;
            // example: 5M2I5M with numTrimRight 3 yields 2M here, 3M in trimmedRightElements and
            // processedRight 3.
            CigarElement cigarElement1 = new CigarElement(-remainingRight, cigarElement.getOperator());
            // Shrinks the first element of trimmedRightElements, which is the one that crossed the
            // boundary, to the trimmed part. remainingRight is negative here, so adding it
            // shortens the element.
            CigarElement cigarElement2 = new CigarElement(trimmedRightElements.get(0).getLength() + remainingRight, trimmedRightElements.get(0).getOperator());

            cigarElements.add(cigarElement1);
            trimmedRightElements.set(0, cigarElement2);
            switch (op) {
                case "M":
                case "X":
                    processedRight += remainingRight;
                    break;
                case "D":
                    break;
                case "I":
                    processedRight += remainingRight;
                    break;
                default:
                    break;

            }
        }

        String trimmedLeftSequence = this.altSequence.substring(0, processedLeft);
        String trimmedRightSequence = this.altSequence.substring(this.altSequence.length() - processedRight);

        // substring throws StringIndexOutOfBoundsException when processedLeft plus processedRight
        // exceeds the sequence length.
        this.altSequence = this.altSequence.substring(processedLeft, this.altSequence.length());
        this.altSequence = this.altSequence.substring(0, this.altSequence.length() - processedRight);

        // Keeps the qualities of the bases left after trimming both sides.
        int newQLength = baseQualities.length - processedLeft - processedRight;
        int[] newBQ = new int[newQLength];
        System.arraycopy(this.baseQualities, processedLeft, newBQ,0, newQLength);
        baseQualities = newBQ;

        // updateTypeAndLengthFromCigar resets length only for REFRENCE, COMPLEX and NULL, and to
        // this same value.
        this.length = this.altSequence.length();
        this.cigar = new Cigar(cigarElements);
        updateTypeAndLengthFromCigar();
        // Moves the start by reference bases, not read bases.
        this.position += numTrimLeft;
        this.genomicLength -= numTrimLeft;
        this.genomicLength -= numTrimRight;
        // The final span comes from the rebuilt CIGAR, whatever the subtractions above produced.
        this.genomicLength = this.cigar.getReferenceLength();

        return this;

    }

    /**
     * modifyPosition true merges onto the 5' side, prepending CIGAR, sequence and qualities; false
     * appends on the 3' side. Same-operator elements meeting at the join are combined. Example: 4M
     * with [2I, 3M] prepended moves position back 3 and gives 2I7M.
     */
    public Allele Add(boolean modifyPosition, List<CigarElement> cigarToMerge, String sequenceToMerge, int[] baseQualitiesToMerge) {

        // When merging on the 5' side, every reference-consuming element moves the position left.
        for (CigarElement cigarElement : cigarToMerge) {
            switch (cigarElement.getOperator().toString()) {
                case "M":
                case "X":
                case "D":
                    if (modifyPosition) {
                        this.position -= cigarElement.getLength();
                    }
                    break;

                default:
                    continue;
            }
        }
        int newLen;
        // Works on a copy, so the current Cigar's element list is not edited.
        List<CigarElement> cigar = new ArrayList<CigarElement>(this.cigar.getCigarElements());
        cigarToMerge = new ArrayList<CigarElement>(cigarToMerge);
        int[] baseQualities = new int[this.baseQualities.length + baseQualitiesToMerge.length];
        if (modifyPosition) {
            // An empty cigarToMerge leaves the CIGAR as it was, yet the sequence and qualities are
            // still merged; a non-empty one needs a non-empty current CIGAR for get(0).
            if (!cigarToMerge.isEmpty()) {
                CigarElement last = cigarToMerge.get(cigarToMerge.size() - 1);
                CigarElement first = cigar.get(0);
                if (last.getOperator() == first.getOperator()) {
                    newLen = first.getLength() + last.getLength();
                    cigar.set(0, new CigarElement(newLen, first.getOperator()));
                    // This removes from the copy, so the caller's list stays as it was.
                    cigarToMerge.remove(cigarToMerge.size() - 1);
                    List<CigarElement> tmp = new ArrayList<>();
                    for (CigarElement c : cigarToMerge) {
                        tmp.add(c);
                    }
                    for (CigarElement c : cigar) {
                        tmp.add(c);
                    }
                    cigar = tmp;
                } else {
                    List<CigarElement> tmp = new ArrayList<>();
                    for (CigarElement c : cigarToMerge) {
                        tmp.add(c);
                    }
                    for (CigarElement c : cigar) {
                        tmp.add(c);
                    }
                    cigar = tmp;
                }
            }
            this.altSequence = sequenceToMerge + this.altSequence;
            System.arraycopy(baseQualitiesToMerge, 0, baseQualities, 0, baseQualitiesToMerge.length);
            System.arraycopy(this.baseQualities, 0, baseQualities, baseQualitiesToMerge.length, this.baseQualities.length);
            this.baseQualities = baseQualities;
        } else {
            // The 3' join compares the first merged element with the current last one; example: 4M
            // with [3M, 1X] appended gives 7M1X.
            if (!cigarToMerge.isEmpty()) {
                List<CigarElement> tmp = new ArrayList<>();
                CigarElement first = cigarToMerge.get(0);
                CigarElement last = cigar.get(cigar.size() - 1);
                if (first.getOperator() == last.getOperator()) {
                    newLen = last.getLength() + first.getLength();
                    cigar.set(cigar.size() - 1, new CigarElement(newLen, last.getOperator()));
                    // After combining the elements, the rest of cigarToMerge is appended.
                    cigarToMerge.remove(0);
                    for (CigarElement c : cigar) {
                        tmp.add(c);
                    }
                    for (CigarElement c : cigarToMerge) {
                        tmp.add(c);
                    }
                    cigar = tmp;
                } else {
                    for (CigarElement c : cigar) {
                        tmp.add(c);
                    }
                    for (CigarElement c : cigarToMerge) {
                        tmp.add(c);
                    }
                    cigar = tmp;
                }
            }
            this.altSequence = this.altSequence + sequenceToMerge;
            System.arraycopy(this.baseQualities, 0, baseQualities, 0, this.baseQualities.length);
            System.arraycopy(baseQualitiesToMerge, 0, baseQualities, this.baseQualities.length, baseQualitiesToMerge.length);
            this.baseQualities = baseQualities;
        }
        this.cigar = new Cigar(cigar);
        // Reclassifies, since merging can turn e.g. an SNP into COMPLEX.
        updateTypeAndLengthFromCigar();
        this.genomicLength = this.cigar.getReferenceLength();
        return this;

    }

    private void updateTypeAndLengthFromCigar() {
        List<CigarElement> cigarElements = this.cigar.getCigarElements();
        // Groups elements by operator letter in first-seen order; the group count and sizes decide
        // the type.
        Map<String, List<CigarElement>> mapOfcigarOperator = new LinkedHashMap<>();
        List<CigarElement> cigars;
        for (CigarElement cigarElement : cigarElements) {
            List<CigarElement> existing = mapOfcigarOperator.get(cigarElement.getOperator().toString());
            if (existing == null || existing.isEmpty()) {
                cigars = new ArrayList<>();
            } else {
                cigars = existing;
            }
            cigars.add(cigarElement);
            mapOfcigarOperator.put(cigarElement.getOperator().toString(), cigars);
        }
        // Set & test
        if (mapOfcigarOperator.keySet().size() == 1) {
            for (String operator : mapOfcigarOperator.keySet()) {
                List<CigarElement> cigarElmnts = mapOfcigarOperator.get(operator);
                if (cigarElmnts.size() == 1) {
                    CigarElement cig = cigarElmnts.get(0);
                    switch (cig.getOperator().toString()) {
                        case "M":
                            type = AlleleType.REFRENCE;
                            break;
                        case "D":
                            type = AlleleType.DELETION;
                            break;
                        case "I":
                            type = AlleleType.INSERTION;
                            break;
                        case "X":
                            // 'X' can indicate both SNP and MNP
                            if (cig.getLength() > 1) {
                                type = AlleleType.MNP;
                            } else {
                                type = AlleleType.SNP;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        } else if (mapOfcigarOperator.keySet().size() == 2) {
            if (mapOfcigarOperator.containsKey("M")) {
                if (mapOfcigarOperator.containsKey("I") && mapOfcigarOperator.get("I").size() == 1) {
                    type = AlleleType.INSERTION;
                } else if (mapOfcigarOperator.containsKey("D") && mapOfcigarOperator.get("D").size() == 1) {
                    type = AlleleType.DELETION;
                } else if (mapOfcigarOperator.containsKey("X") && mapOfcigarOperator.get("X").size() == 1) {
                    // 'X' can indicate both SNP and MNP
                    if (mapOfcigarOperator.get("X").get(0).getLength() > 1) {
                        type = AlleleType.MNP;
                    } else {
                        type = AlleleType.SNP;
                    }
                } else {
                    type = AlleleType.COMPLEX;
                }
            } else {
                type = AlleleType.COMPLEX;
            }
        } else {
            type = AlleleType.COMPLEX;
        }

        // REFRENCE falls through into COMPLEX; those and NULL take length from altSequence, and
        // other types keep their previous length.
        switch (type) {
            case REFRENCE:
                length = altSequence.length();
            case COMPLEX:
                length = altSequence.length();
                break;
            case NULL:
                length = altSequence.length();
                break;
        }
    }
    /**
     * Appends nextAllele on the 3' side: sequence, length, qualities and CIGAR via
     * Utils.mergeCigar, with the type given by the caller rather than derived. Example: a
     * reference next allele with basesRight 2 and genomicLength 5 leaves basesRight 7 and quality
     * unchanged.
     */
    public void MergeAllele(Allele nextAllele, AlleleType mergeType){

        type = mergeType;
        altSequence += nextAllele.altSequence;
        length += nextAllele.length;
        basesRight = nextAllele.basesRight;
        basesRight = nextAllele.basesRight;
        int[] newBaseQualities = new int[(baseQualities.length + nextAllele.baseQualities.length)];
        System.arraycopy(baseQualities,0,newBaseQualities,0,baseQualities.length);
        System.arraycopy(nextAllele.baseQualities,0,newBaseQualities,baseQualities.length,nextAllele.baseQualities.length);
        baseQualities = newBaseQualities;

        if(nextAllele.type != AlleleType.REFRENCE){
            quality = Math.min(nextAllele.quality, quality);
        } else {
            basesRight += nextAllele.GenomicLength();
        }

        cigar = Utils.mergeCigar(cigar, nextAllele.cigar);
        genomicLength = cigar.getReferenceLength();
    }

    public Allele(){
        // Leaves bases, cigar, altSequence and baseQualities null.
        this.type = AlleleType.NULL;
    }

    /**
     * Answers from the CIGAR when there is one, and leaves the stored type as it is.
     */
    private boolean isRef(){
        // Any CIGAR other than a single M element returns false, including one made only of M
        // elements such as 2M3M; only without a CIGAR does the stored type decide.
        if (cigar != null && !cigar.isEmpty()) {
            List<CigarElement> cigarElements = cigar.getCigarElements();
            if (cigarElements.size() == 1 && cigarElements.get(0).getOperator() == CigarOperator.M) {
                return true;
            }
            for (CigarElement cigarElement : cigarElements) {
                if (cigarElement.getOperator() == CigarOperator.M) {
                    continue;
                } else if (cigarElement.getOperator() == CigarOperator.I) {
                    return false;
                } else if (cigarElement.getOperator() == CigarOperator.D) {
                    return false;
                }
                return false;
            }
            return false;
        }
        return type == AlleleType.REFRENCE;

    }

    public static void main(String[] args){
    }

    public boolean isNull(){
       return type == AlleleType.NULL;
    }
    public boolean isReference(){
        // Judged from the CIGAR when present, so an allele of type REFRENCE with CIGAR 2M1X is not
        // a reference.
        return isRef();
    }
    public boolean isComplex() {
        return type == AlleleType.COMPLEX;
    }
    public boolean isMNP() {
        return type == AlleleType.MNP;
    }
    public boolean isSymbolic() {
        return type == AlleleType.SYMBOLIC;
    }
    public boolean isCalled() { return type != AlleleType.NULL && type != AlleleType.GENOTYPE && type != AlleleType.GENOTYPE; }
}

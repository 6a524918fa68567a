package com.telvizo.mutation.entities;

/**
 * One candidate single-base change found in a pileup: the reference base at an offset of a
 * region, one alternate base ('D' for a deletion of the reference base, 'I' for an insertion after
 * it) and the read evidence the calling tasks gathered for it.
 * The position is the offset inside its region, so the genomic position is the region start plus
 * the position.
 */
public class CandidateVariant {

	private final GenomicCoordinates location;
	private final int position;
	private final byte refAllele;
	/**
	 * 'N' means not set yet; toString writes no line while the alternate is still 'N'.
	 */
	private byte altAllele = 'N';
	/**
	 * A deletion is written only once this holds a real base; 'N' or 0 means no preceding base.
	 */
	private byte prevBase = 'N';

	/**
	 * setAltAllele keeps this in step: only 'D' and 'I' make it true.
	 */
	public boolean isIndel = false;

	private float tumorF;
	private double normalF;
	private float fatherF;
	private double tumorLodFStar;
	private boolean somatic = false;
	private int totalCount;
	private int altCount;
	private int strandedness;
	private int altQuality;
	private int refQuality;
	private int totalBasesInGenotype = 2;
	private float fiveprime;
	private float threeprime;
	private float mapQ0Reads;
	private int[] dp4;

	public CandidateVariant(GenomicCoordinates location, int position, byte refAllele) {
		this.location = location;
		this.position = position;
		this.refAllele = refAllele;
	}

	public GenomicCoordinates getLocation() {
		return location;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * 1-based position on the chromosome: region start plus offset.
	 */
	public int getGenomicPosition() {
		// Region starting at 1000 with offset 5 gives 1005.
		return location.getStart() + position;
	}

	public byte getRefAllele() {
		return refAllele;
	}

	public byte getAltAllele() {
		return altAllele;
	}

	public void setAltAllele(byte altAllele) {
		this.altAllele = altAllele;
		// Recomputed on every set, so setting a plain base after 'D' clears the indel flag.
		this.isIndel = altAllele == 'D' || altAllele == 'I';
	}

	public byte getPrevBase() {
		return prevBase;
	}

	public void setPrevBase(byte prevBase) {
		this.prevBase = prevBase;
	}

	public float getTumorF() {
		return tumorF;
	}

	public void setTumorF(float tumorF) {
		this.tumorF = tumorF;
	}

	public void setNormalF(double normalF) {
		this.normalF = normalF;
	}

	public void setFatherF(float fatherF) {
		this.fatherF = fatherF;
	}

	public void setTumorLodFStar(double tumorLodFStar) {
		this.tumorLodFStar = tumorLodFStar;
	}

	public boolean isSomatic() {
		return somatic;
	}

	public void setSomatic(boolean somatic) {
		this.somatic = somatic;
	}

	/**
	 * A candidate that is not somatic but still carries an alternate frequency in the normal
	 * sample is seen in both samples.
	 */
	public boolean isAlsoNormal() {
		// normalF stays 0 unless set, so a candidate without normal data is never "also normal".
		return !somatic && normalF > 0;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getAltCount() {
		return altCount;
	}

	public void setAltCount(int altCount) {
		this.altCount = altCount;
	}

	/**
	 * Alternate reads over all reads at the position; 0 when no read covers it.
	 */
	public float getAlleleFreq() {
		// Float division: 3 alternate reads out of 12 gives 0.25.
		return totalCount > 0 ? (float) altCount / totalCount : 0f;
	}

	public int getStrandedness() {
		return strandedness;
	}

	public void setStrandedness(int strandedness) {
		this.strandedness = strandedness;
	}

	public int getAltQuality() {
		return altQuality;
	}

	public void setAltQuality(int altQuality) {
		this.altQuality = altQuality;
	}

	public int getRefQuality() {
		return refQuality;
	}

	public void setRefQuality(int refQuality) {
		this.refQuality = refQuality;
	}

	public int getTotalBasesInGenotype() {
		return totalBasesInGenotype;
	}

	public void setTotalBasesInGenotype(int totalBasesInGenotype) {
		this.totalBasesInGenotype = totalBasesInGenotype;
	}

	public float getFiveprime() {
		return fiveprime;
	}

	public void setFivePrimePos(float fiveprime) {
		this.fiveprime = fiveprime;
	}

	public float getThreeprime() {
		return threeprime;
	}

	public void setThreePrimePos(float threeprime) {
		this.threeprime = threeprime;
	}

	public void setMapQ0Reads(float mapQ0Reads) {
		this.mapQ0Reads = mapQ0Reads;
	}

	public int[] getDP4() {
		return dp4;
	}

	public void setDp4(int[] dp4) {
		this.dp4 = dp4;
	}

	/**
	 * Phred-scaled quality of the call: the summed base quality of the alternate reads, using the
	 * best alternate base quality for each read, capped at 255.
	 */
	public int getQuality() {
		// Multiplied as long so a large count times quality cannot wrap before the cap: 10 reads
		// at 30 gives 300, written as 255; 3 at 30 gives 90.
		return (int) Math.min(255L, (long) altCount * altQuality);
	}

	/**
	 * The candidate as a VCF data line (CHROM POS ID REF ALT QUAL FILTER INFO), or "" when it has
	 * no line: an insertion (its bases are not held here), an alternate equal to the reference or
	 * a deletion without its preceding base. A deletion is written VCF style from the base before
	 * it: preceding base plus deleted base as REF, the preceding base as ALT, one position earlier.
	 */
	@Override
	public String toString() {
		// The null location is checked first because the position and CHROM both come from it.
		if (location == null || altAllele == 'I' || altAllele == 'N' || altAllele == refAllele)
			return "";
		int pos = getGenomicPosition();
		String ref = String.valueOf((char) refAllele);
		String alt = String.valueOf((char) altAllele);
		if (altAllele == 'D') {
			if (prevBase == 'N' || prevBase == 0)
				return "";
			// A C deleted at 1005 after an A becomes POS 1004, REF AC, ALT A.
			pos = pos - 1;
			ref = (char) prevBase + ref;
			alt = String.valueOf((char) prevBase);
		}
		float af = getAlleleFreq();
		StringBuilder sb = new StringBuilder();
		sb.append(location.getChr()).append('\t').append(pos).append('\t').append('.').append('\t');
		sb.append(ref).append('\t').append(alt).append('\t').append(getQuality()).append('\t');
		sb.append("PASS").append('\t');
		sb.append("DP=").append(totalCount);
		sb.append(";ALTCOUNT=").append(altCount);
		// DP4 is written only when exactly four counts are held.
		if (dp4 != null && dp4.length == 4)
			sb.append(";DP4=").append(dp4[0]).append(',').append(dp4[1]).append(',').append(dp4[2]).append(',').append(dp4[3]);
		sb.append(";AF1=").append(af);
		sb.append(";AF=").append(af);
		// MQ is the larger of the alternate and reference quality.
		sb.append(";MQ=").append(Math.max(altQuality, refQuality));
		if (isIndel)
			sb.append(";INDEL");
		return sb.toString();
	}
}

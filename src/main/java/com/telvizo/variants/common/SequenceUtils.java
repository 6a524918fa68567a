package com.telvizo.variants.common;

import com.telvizo.mutation.entities.PhredEncoding;
import com.telvizo.mutation.entities.Sequence;

/**
 * Read helpers: guesses the Phred encoding of FASTQ qualities from the records seen, and gives
 * the default adaptor sequences trimmed from read ends.
 */
public class SequenceUtils {

	/** Illumina TruSeq adapter seen at the 3' end of read 1 */
	private static final String ILLUMINA_MATE1_ADAPTOR = "AGATCGGAAGAGCACACGTCTGAACTCCAGTCA";
	/** Illumina TruSeq adapter seen at the 3' end of read 2 */
	private static final String ILLUMINA_MATE2_ADAPTOR = "AGATCGGAAGAGCGTCGTGTAGGGAAAGAGTGT";
	/** Ion Torrent A adapter */
	private static final String ION_ADAPTOR = "CCATCTCATCCCTGCGTGTCTCCGACTCAG";
	/** Ion Torrent P1 adapter */
	private static final String ION_VECTOR = "CCACTACGCCTCCGCTTTCCTCTCTATGGGCAGTCGGTGAT";

	/**
	 * MAX_VALUE means no quality character has been seen yet.
	 */
	private int minQualityChar = Integer.MAX_VALUE;

	/** Takes the record's quality characters into account for the encoding guess. */
	public void processSequence(Sequence seq) {
		String q = seq == null ? null : seq.getQuality();
		if (q == null)
			return;
		for (int i = 0; i < q.length(); i++)
			minQualityChar = Math.min(minQualityChar, q.charAt(i));
	}

	/**
	 * The encoding whose offset fits the lowest quality character seen: below ';' (59) only
	 * Sanger is possible, below '@' (64) Solexa/ABI, otherwise Illumina 1.3+. Sanger when no
	 * quality was seen.
	 */
	public PhredEncoding getEncoding() {
		// The sentinel check is needed: MAX_VALUE would otherwise read as Illumina. Example: a
		// lowest character of '#' (35) gives Sanger, and 'B' (66) gives Illumina 1.3+.
		if (minQualityChar < PhredEncoding.ABI.getOffset() || minQualityChar == Integer.MAX_VALUE)
			return PhredEncoding.SANGER;
		// Example: a lowest character of '=' (61) fits only the ABI offset, not Illumina's.
		if (minQualityChar < PhredEncoding.ILLUMINA.getOffset())
			return PhredEncoding.ABI;
		return PhredEncoding.ILLUMINA;
	}

	public static String GetIlluminaMate1Adaptor() {
		return ILLUMINA_MATE1_ADAPTOR;
	}

	public static String GetIlluminaMate2Adaptor() {
		return ILLUMINA_MATE2_ADAPTOR;
	}

	public static String GetIONAdaptor() {
		return ION_ADAPTOR;
	}

	public static String GetIONVector() {
		return ION_VECTOR;
	}
}

package com.telvizo.mutation.entities;

/**
 * How a FASTQ quality character maps to a Phred score: score = character code - offset.
 * Sanger uses '!' (33), ABI/Solexa ';' (59) and Illumina 1.3+ '@' (64).
 */
public enum PhredEncoding {
	SANGER(33), ABI(59), ILLUMINA(64);

	private final int offset;

	PhredEncoding(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * 'I' in Sanger encoding gives 40.
	 */
	public int toScore(char quality) {
		// No range check: a character below the offset gives a negative score.
		return quality - offset;
	}

	/**
	 * 40 in Sanger encoding gives 'I'.
	 */
	public char toChar(int score) {
		return (char) (score + offset);
	}
}

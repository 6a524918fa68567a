package com.telvizo.mutation.entities;

/**
 * One FASTQ record: name (without '@'), bases, comment (the text after '+') and the quality
 * string, with the Phred offset its quality characters are read with.
 */
public class Sequence {

	private final String name;
	private final String sequence;
	private final String comment;
	private final String quality;
	private final int phredOffset;

	public Sequence(String name, String sequence, String comment, String quality, int phredOffset) {
		this.name = name;
		this.sequence = sequence;
		this.comment = comment;
		this.quality = quality;
		this.phredOffset = phredOffset;
	}

	public String getName() {
		return name;
	}

	public String getSequence() {
		return sequence;
	}

	public String getComment() {
		return comment;
	}

	public String getQuality() {
		return quality;
	}

	public int getPhredOffset() {
		return phredOffset;
	}

	/**
	 * The quality string as numbers: Phred scores (character code minus the offset) when
	 * asScores is true, else the character codes themselves. With offset 33, "I#" gives 40, 2.
	 */
	public int[] getQualityAsInteger(boolean asScores) {
		int[] values = new int[quality.length()];
		// With shift 0 the raw codes come back: 'I' gives 73.
		int shift = asScores ? phredOffset : 0;
		for (int i = 0; i < values.length; i++) {
			// One value per quality character; an empty quality gives an empty array.
			values[i] = quality.charAt(i) - shift;
		}
		return values;
	}
}

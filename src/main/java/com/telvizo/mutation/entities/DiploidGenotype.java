package com.telvizo.mutation.entities;

/**
 * The ten unordered diploid genotypes over the bases A, C, G and T. The two bases are kept in
 * alphabetical order, so createDiploidGenotype('G', 'A') and ('A', 'G') give the same AG.
 */
public enum DiploidGenotype {
	AA('A', 'A'), AC('A', 'C'), AG('A', 'G'), AT('A', 'T'),
	CC('C', 'C'), CG('C', 'G'), CT('C', 'T'),
	GG('G', 'G'), GT('G', 'T'),
	TT('T', 'T');

	public final byte base1;
	public final byte base2;

	DiploidGenotype(char base1, char base2) {
		this.base1 = (byte) base1;
		this.base2 = (byte) base2;
	}

	public boolean isHom() {
		return base1 == base2;
	}

	public boolean isHet() {
		return base1 != base2;
	}

	/**
	 * Bases are matched without regard to case. Anything other than A, C, G or T is refused.
	 */
	public static DiploidGenotype createDiploidGenotype(byte b1, byte b2) {
		// Upper-cased first, so 'a' and 'A' find the same genotype.
		byte x = (byte) Character.toUpperCase((char) b1);
		byte y = (byte) Character.toUpperCase((char) b2);
		// Byte order of A, C, G and T is alphabetical, so the swap puts the pair in the same order
		// as the constants.
		if (x > y) {
			byte t = x;
			x = y;
			y = t;
		}
		for (DiploidGenotype g : values()) {
			if (g.base1 == x && g.base2 == y)
				return g;
		}
		// Any base outside A, C, G and T, such as 'N', fails here, whatever its partner.
		throw new IllegalArgumentException("Invalid diploid genotype bases: " + (char) b1 + "/" + (char) b2);
	}

	public static DiploidGenotype createDiploidGenotype(char b1, char b2) {
		return createDiploidGenotype((byte) b1, (byte) b2);
	}
}

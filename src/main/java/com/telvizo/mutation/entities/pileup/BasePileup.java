/*
 * Holds the reference base shown for a pileup position, defaulting to 'N' until setRefBase is
 * called. It also defines shared constants: the set of CIGAR operators that consume reference
 * bases, and single-byte markers for a deletion and for each base followed by an insertion.
 */
package com.telvizo.mutation.entities.pileup;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;

import java.util.EnumSet;
import java.util.LinkedList;

public abstract class BasePileup {
	protected byte refBase = 'N';

	private static final LinkedList<CigarElement> EMPTY_LINKED_LIST = new LinkedList < CigarElement >();

	/**
	 * CIGAR operators that consume reference bases.
	 */
	public static final EnumSet<CigarOperator> ON_GENOME_OPERATORS =
			EnumSet.of(CigarOperator.M, CigarOperator.EQ, CigarOperator.X, CigarOperator.D);
	/**
	 * Byte markers: 'D' with fixed quality 16 for a deleted position, and W, X, Y, Z for A, C, T,
	 * G followed by an insertion, so one byte carries both facts.
	 */
	public static final byte DELETION_BASE = 'D';
	public static final byte DELETION_QUAL = 16;
	public static final byte A_FOLLOWED_BY_INSERTION_BASE = 'W';
	public static final byte C_FOLLOWED_BY_INSERTION_BASE = 'X';
	public static final byte T_FOLLOWED_BY_INSERTION_BASE = 'Y';
	public static final byte G_FOLLOWED_BY_INSERTION_BASE = 'Z';

	public byte getRefBase() {
		return refBase;
	}

	public void setRefBase(byte refBase) {
		this.refBase = refBase;
	}

	public static void main(final String[] args) {

	}

}

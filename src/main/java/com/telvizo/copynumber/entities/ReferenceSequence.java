package com.telvizo.copynumber.entities;

import htsjdk.samtools.reference.ReferenceSequenceFile;
import htsjdk.samtools.reference.ReferenceSequenceFileFactory;

import java.io.File;

/**
 * Bases of an indexed FASTA reference.
 */
public class ReferenceSequence {

	private final ReferenceSequenceFile fasta;

	public ReferenceSequence(File fastaFile) {
		this.fasta = ReferenceSequenceFileFactory.getReferenceSequenceFile(fastaFile);
	}

	/**
	 * The upper-case base at a 1-based position.
	 */
	public synchronized char getBase(String chr, int pos) {
		// Start and end are both pos, so exactly one base is read; synchronized keeps concurrent
		// callers off the single reader at once.
		return Character.toUpperCase((char) fasta.getSubsequenceAt(chr, pos, pos).getBases()[0]);
	}
}

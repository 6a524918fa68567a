package com.telvizo.mutation.entities;

import java.util.Arrays;

/**
 * A vertex of the read network: a run of bases whose last kmer bases form its k-mer. A fresh node
 * holds exactly one k-mer; merged nodes hold a longer run. Two nodes are equal when their bases
 * are equal.
 */
public class Node {

	private final byte[] sequence;
	public final int kmer;

	public Node(byte[] sequence, int kmer) {
		this.sequence = sequence;
		this.kmer = kmer;
	}

	public byte[] getSequence() {
		return sequence;
	}

	/**
	 * The bases this node adds after the k-1 bases it shares with its predecessor: from position
	 * kmer-1 to the end. For a single k-mer that is its last base.
	 */
	public byte[] getSuffix() {
		// With kmer 3, ACGTT gives GTT: the shared AC is dropped; a single k-mer ACG gives G.
		return Arrays.copyOfRange(sequence, kmer - 1, sequence.length);
	}

	@Override
	public boolean equals(Object o) {
		// Only the bases count; kmer is ignored. The array is stored as given, so changing it
		// after the node is in a map or set breaks lookups.
		return o instanceof Node && Arrays.equals(sequence, ((Node) o).sequence);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(sequence);
	}

	@Override
	public String toString() {
		return new String(sequence);
	}
}

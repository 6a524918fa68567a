package com.telvizo.variants.Algorithms.snppets;

import com.telvizo.mutation.entities.ReferenceSequence;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMRecord;

/**
 * Base alignment quality (BAQ): a profile hidden Markov model aligns the read (without its soft
 * clips) to the reference span it covers, starting anywhere on the reference, and each base's
 * quality is capped by the phred-scaled posterior probability that the base sits where the
 * read's CIGAR puts it. Bases near indels or in repeats that could be placed elsewhere get
 * lower qualities; a read aligned without doubt keeps its own qualities.
 * <p>
 * States: match (read base on a reference base), insertion (read base between reference bases)
 * and a silent deletion state. Gaps open with the phred penalty given at construction and
 * extend with probability 0.1.
 */
public class ProfileHMM {

	/** How the qualities are obtained. */
	public enum CalculationMode {
		/** always computed from the model */
		RECALCULATE
	}

	/** What happens to the read. */
	public enum QualityMode {
		/** the read is left as it is; the qualities are only returned */
		DONT_MODIFY
	}

	private static final double GAP_EXTEND = 0.1;
	private static final int MAX_QUAL = 93;

	private final double gapOpen;
	private final ReferenceSequence reference;
	private final String chr;

	/**
	 * @param gapOpenPenalty phred-scaled gap open probability (40 gives 1e-4)
	 * @param reference      the reference of the reads
	 * @param chr            their chromosome
	 */
	public ProfileHMM(double gapOpenPenalty, ReferenceSequence reference, String chr) {
		// Phred to probability: a penalty of 40 gives 10^-4, and 30 gives 10^-3.
		this.gapOpen = Math.pow(10, -gapOpenPenalty / 10.0);
		this.reference = reference;
		this.chr = chr;
	}

	/**
	 * The BAQ-capped base qualities of the read; refBases is the reference from the read's
	 * alignment start on (at least up to its alignment end). Soft-clipped bases keep their
	 * qualities.
	 */
	public byte[] baqRead(SAMRecord read, byte[] refBases, CalculationMode calculationMode, QualityMode qualityMode) {
		byte[] bases = read.getReadBases();
		byte[] quals = read.getBaseQualities();
		// The read itself is never touched. Only this copy is lowered.
		byte[] out = quals.clone();
		int n = bases.length;
		// An empty read, a missing reference or qualities of another length leave the qualities as
		// they are.
		if (n == 0 || refBases == null || refBases.length == 0 || quals.length != n)
			return out;

		// read offset -> reference offset (from the alignment start) set by the CIGAR; -1 for an
		// insertion, -2 for a soft clip
		int[] refOffset = new int[n];
		int readPos = 0, refPos = 0;
		// D and N advance only the reference. H, P and any other operator consume neither read nor
		// reference.
		for (CigarElement e : read.getCigar().getCigarElements()) {
			for (int k = 0; k < e.getLength(); k++) {
				switch (e.getOperator()) {
				case M:
				case EQ:
				case X:
					refOffset[readPos++] = refPos++;
					break;
				case I:
					refOffset[readPos++] = -1;
					break;
				case S:
					refOffset[readPos++] = -2;
					break;
				case D:
				case N:
					refPos++;
					break;
				default:
					break;
				}
			}
		}
		// Soft clips at both ends are left out of the model, and the loop below leaves their
		// qualities as read.
		int first = 0, last = n - 1;
		while (first < n && refOffset[first] == -2)
			first++;
		while (last >= first && refOffset[last] == -2)
			last--;
		int len = last - first + 1;
		int m = refBases.length;
		if (len <= 0)
			return out;

		// A match leaves to insertion or to deletion with gapOpen each, so it stays a match with 1
		// - 2 * gapOpen. A gap returns to match with 0.9.
		double mm = 1 - 2 * gapOpen, gm = 1 - GAP_EXTEND;
		double[][] fM = new double[len + 1][m + 1], fI = new double[len + 1][m + 1], fD = new double[len + 1][m + 1];
		for (int i = 1; i <= len; i++) {
			for (int j = 0; j <= m; j++) {
				if (j >= 1) {
					// The first read base may start on any reference base, each with weight 1/m.
					double into = i == 1 ? 1.0 / m
							: fM[i - 1][j - 1] * mm + (fI[i - 1][j - 1] + fD[i - 1][j - 1]) * gm;
					fM[i][j] = emit(bases[first + i - 1], refBases[j - 1], quals[first + i - 1]) * into;
				}
				// An insertion emits any base with 0.25 and does not advance the reference.
				fI[i][j] = 0.25 * (fM[i - 1][j] * gapOpen + fI[i - 1][j] * GAP_EXTEND);
				if (j >= 1)
					fD[i][j] = fM[i][j - 1] * gapOpen + fD[i][j - 1] * GAP_EXTEND;
			}
		}
		double z = 0;
		for (int j = 0; j <= m; j++)
			z += fM[len][j] + fI[len][j];
		// A z of zero, NaN or infinity gives no usable posterior, so the qualities are kept.
		if (!(z > 0) || Double.isInfinite(z))
			return out;

		double[][] bM = new double[len + 1][m + 2], bI = new double[len + 1][m + 2], bD = new double[len + 1][m + 2];
		for (int j = 0; j <= m; j++) {
			// Every ending is allowed, so the backward pass starts at 1 in the last row.
			bM[len][j] = 1;
			bI[len][j] = 1;
		}
		for (int i = len - 1; i >= 1; i--) {
			for (int j = m; j >= 0; j--) {
				double toMatch = j < m ? emit(bases[first + i], refBases[j], quals[first + i]) * bM[i + 1][j + 1] : 0.0;
				double toInsert = 0.25 * bI[i + 1][j];
				double toDelete = j < m ? bD[i][j + 1] : 0.0;
				// The backward transitions mirror the forward ones: gm from a gap to match,
				// GAP_EXTEND within a gap, gapOpen out of a match.
				bD[i][j] = gm * toMatch + GAP_EXTEND * toDelete;
				bI[i][j] = gm * toMatch + GAP_EXTEND * toInsert;
				bM[i][j] = mm * toMatch + gapOpen * toInsert + gapOpen * toDelete;
			}
		}

		int lastRef = -1;
		for (int i = 1; i <= len; i++) {
			int offset = refOffset[first + i - 1];
			double p;
			if (offset >= 0) {
				lastRef = offset;
				// The posterior that read base i sits in match on the reference column its CIGAR
				// gives, which is offset + 1.
				p = offset + 1 <= m ? fM[i][offset + 1] * bM[i][offset + 1] / z : 0.0;
			} else {
				// An inserted base is scored at the column after the last aligned reference base,
				// which is column 0 for a leading insertion.
				int j = Math.min(lastRef + 1, m);
				p = fI[i][j] * bI[i][j] / z;
			}
			double error = Math.max(1 - p, 0);
			// Example: p = 0.999 gives error 0.001 and BAQ 30. p = 1 gives 93.
			int baq = error <= 0 ? MAX_QUAL : (int) Math.min(MAX_QUAL, Math.round(-10 * Math.log10(error)));
			// BAQ can only lower a quality, never raise it.
			out[first + i - 1] = (byte) Math.min(quals[first + i - 1], baq);
		}
		return out;
	}

	private static double emit(byte readBase, byte refBase, byte qual) {
		// The quality is floored at 1, so e is at most about 0.79. At Q30 a match emits 0.999 and
		// a mismatch 0.00033.
		double e = Math.pow(10, -Math.max(qual, 1) / 10.0);
		if (Character.toUpperCase(readBase) == 'N' || Character.toUpperCase(refBase) == 'N')
			return 0.25;
		return Character.toUpperCase(readBase) == Character.toUpperCase(refBase) ? 1 - e : e / 3;
	}
}

package com.telvizo.mutation.entities.pileup;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.util.List;

public class IndelPileup extends LocusPileup {

	public IndelPileup(final Locus locus, final List < SAMRecord > reads, final int minMapQual, final int minBaseQual, final int minNumReads, final int nQmark,
			final ReferenceSequence ref, final boolean computeBQSR) throws IOException {
		super(locus, reads, minMapQual, minBaseQual, minNumReads, nQmark, ref, computeBQSR, true);
		UpdatePileupsWithBaq(reads, false);
	}

	private void UpdatePileupsWithBaq(final List < SAMRecord > reads, final boolean isInitialization) {
		for (final SAMRecord read : reads) {
			if (!isValid(read)) {
				continue;
			}

			try { // just in case

				// get used cigar
				final List < CigarElement > cigElements = read.getCigar().getCigarElements();
				// get index structure
				// index is (reference position, read base index, consumed element length, unused)
				final int[] index = new int[4];
				// Walk starts at whichever is later, the locus start or the read's alignment
				// start, so positions before the locus are never visited.
				index[0] = Math.max(locus.getStart(), read.getAlignmentStart());
				index[1] = getStartBaseIndex(read, cigElements);
				index[2] = 0;
				index[3] = 0;

				// A read that starts after the locus gives a negative offset; clamp it to the
				// first base of the read.
				if (index[1] < 0) {
					index[1] = 0;
				}

				// for each element in the cigar, update index, updatePileup
				boolean isInsertion = false;
				CigarElement cigElement = null;
				final byte[] baseQuals = read.getBaseQualities();

				for (int i = 0; i < cigElements.size(); i++) {
					cigElement = cigElements.get(i);
					if ((cigElement.getOperator() == CigarOperator.M) || (cigElement.getOperator() == CigarOperator.EQ)) {
						isInsertion = UpdatePileupForMatch(read, cigElement, baseQuals, index, isInsertion);
					} else if (cigElement.getOperator() == CigarOperator.D) {
						// Deletions consume no read bases and so leave the index untouched here.
						continue;
					} else if (cigElement.getOperator() == CigarOperator.I) {
						isInsertion = UpdatePileupForIns(read, cigElement, baseQuals, index, isInsertion);
					} else if (cigElement.getOperator() == CigarOperator.S) {
						isInsertion = UpdatePileupForSkip(read, cigElement, baseQuals, index, isInsertion);
					}
				} // end for cigElements.size()
			} catch (final Exception e) {
				// just go to next read
			}
		} // end foreach read
	}// end updatePileupBAQ

	/*
	 * Advances the index over a match element. Until the first part of the
	 * match past the current read index has been reached, only the consumed
	 * length is accumulated.
	 */
	@Override
	public boolean UpdatePileupForMatch(final SAMRecord read, final CigarElement element, final byte[] baseQuals, final int[] index, boolean isInsertion) {
		final int len = element.getLength();

		// One past the last reference position to count, bounded by both the read end and the
		// locus stop.
		final int endI = Math.min(read.getAlignmentEnd(), locus.getStop() + 1);

		// Offset of the current reference position from the locus start; zero when the walk begins
		// at the locus.
		final int startLocalIndex = index[0] - locus.getStart();	// local reference index

		if (!isInsertion) {
			// bases of this element past the current read index
			final int elementEndI = len + index[2] - index[1];
			// Elements ending at or before the read index only add to the consumed length; the
			// first one reaching past it switches to normal advancing.
			if (elementEndI > 0) {
				isInsertion = true;
				// the new final length of the match
				final int actualLen = Math.min(endI - locus.getStart(),
						startLocalIndex + elementEndI);

				index[0] += elementEndI;
				index[1] += elementEndI;
				index[2] += elementEndI;
			} else { // this case is when the match is included in another
				// region, so just move on to the next element
				index[2] += element.getLength();
				return isInsertion;
			}
		} else { // just add as is
			// get actual length
			final int readLen = read.getReadLength();
			// Clamp to the bases left in the read, so a match longer than the read tail never
			// moves the read index past the read's end.
			final int matchLen = Math.min(element.getLength(), readLen - index[1]);
			final int actualLen = Math.min(
					endI - locus.getStart(),
					startLocalIndex + matchLen);

			index[0] += matchLen;
			index[1] += matchLen;
			index[2] += matchLen;

		} // insertion if else end
		return isInsertion;
	}

	/**
	 * @return the index from the read's beginning for the start of the locus
	 */
	private int getStartBaseIndex(final SAMRecord read,
			final List < CigarElement > elements) {
		// the length of this read to start from
		final int length = locus.getStart() - read.getAlignmentStart();
		// the index to return
		int retIndex = length;
		// the length counted so far
		int counter = 0;

		for (final CigarElement element : elements) {
			final int elementLength = element.getLength();
			final CigarOperator opr = element.getOperator();

			// only when the length has been reached, break and return the
			// index
			if (counter >= length) {
				break;
			}
			switch (opr) {
			case S:
				// Soft clips occupy read bases without covering reference, so only the read index
				// grows.
				retIndex += elementLength;
				break;
			case M:
				counter += elementLength;
				break;
			case I:
				retIndex += elementLength;
				// An insertion counts as a single reference step, which keeps leading insertions
				// from being skipped before the locus is reached.
				counter++;	// consider this as 1 - the count is only to filter
				// out beginning bases
				break;
			case D:
				// Deletions cover reference but no read bases, so the read index shrinks by their length.
				counter += elementLength;
				retIndex -= elementLength;
				break;
			default:
				counter += elementLength;
				retIndex += elementLength;
				break;
			}
		}
		return retIndex;
	}
}

/*
 * Removes VCF entries at a known locus when they fail per-sample thresholds from a SnppetsFilter.
 * Each removed entry gets a numeric reason code, keyed by chromosome, 1-based position and alts.
 * The constructor stores the locus, entries, filter and sample index, then runs UpdatePileup on
 * the reads at once. For SNPs, the filtering works from the reads and the DP4 field. For indels,
 * it works from CIGAR element lengths and the IS and DP fields. Failing entries are removed from
 * the same list object that was passed in, so the caller's list shrinks.
 */
package com.telvizo.mutation.entities.pileup;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.mutation.entities.KnownLocus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;
import com.telvizo.variants.common.Utils;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KnownLocusPileup {
	KnownLocus locus = null;
	private float avgReadDepth = Float.POSITIVE_INFINITY;
	private ReferenceSequence ref;
	private List < VcfEntry > entries;
	/**
	 * Keys look like chr_pos_alts; values are the reason codes set in UpdatePileup. Only entries
	 * that fail a threshold test get a key, not those dropped for parse errors.
	 */
	private HashMap < String, Integer > filteredVCFEntries = new HashMap < String, Integer >();
	private SnppetsFilter filter;
	/**
	 * Chooses which element of each filter threshold array applies. Index 0 is used when
	 * sampleIndex is past the array's end.
	 */
	int sampleIndex = 0;

	public HashMap < String, Integer > getFilteredVCFEntries() {
		return filteredVCFEntries;
	}

	public void setFilteredVCFEntries(
			final HashMap < String, Integer > filteredVCFEntries) {
		this.filteredVCFEntries = filteredVCFEntries;
	}

	public KnownLocus getLocus() {
		return locus;
	}

	public void setLocus(final KnownLocus locus) {
		this.locus = locus;
	}

	public ReferenceSequence getRef() {
		return ref;
	}

	public void setRef(final ReferenceSequence ref) {
		this.ref = ref;
	}

	public List < VcfEntry > getEntries() {
		return entries;
	}

	public void setEntries(final List < VcfEntry > entries) {
		this.entries = entries;
	}

	/**
	 * Filtering happens inside construction, so the entries list is already pruned when the
	 * constructor returns.
	 */
	public KnownLocusPileup(final KnownLocus locus, final List < VcfEntry > entries,
			final List < SAMRecord > reads, final SnppetsFilter filter, final int sampleIndex) {
		super();
		this.locus = locus;
		this.entries = entries;
		this.filter = filter;
		this.filteredVCFEntries = new HashMap < String, Integer >();
		this.sampleIndex = sampleIndex;
		UpdatePileup(reads);
	}

	/**
	 * The per-entry arrays are indexed by position in entries, so removals are deferred until
	 * after the loop. Each entry records at most one reason, because every failed test ends with
	 * continue.
	 */
	public void UpdatePileup(final List < SAMRecord > reads) {
		if ((entries == null) || entries.isEmpty()) {
			return;
		}
		final float[] fiveprime = new float[entries.size()];
		final float[] threeprime = new float[entries.size()];
		final float[] aBias = new float[entries.size()];
		final float[] altQuals = new float[entries.size()];
		final float[] refQuals = new float[entries.size()];
		final float[] probMq = new float[entries.size()];
		final float[] altLength = new float[entries.size()];
		final float[] percentIndel = new float[entries.size()];
		final List < VcfEntry > tmpDelete = new ArrayList < VcfEntry >();
		VcfEntry curr = null;
		// Reason codes: 8 for 5' distance, 9 for 3' distance, 14 for strandedness, 6 for quality
		// difference, 11 for both indel tests.
		Integer fiveprimeFiltered = 8;
		Integer threeprimeFiltered = 9;
		Integer strandedFiltered = 14;
		Integer mapQualFiltered = 6;
		Integer nReadsFiltered = 11;

		for (int i = 0; i < entries.size(); i++) {
			curr = entries.get(i);

			// Null entries are skipped and left in the list.
			if (curr == null) {
				continue;
			}
			try {
				if (curr.isSnp()) {
					// Adds one to the entry's start to get the 1-based reference coordinate that
					// SAMRecord positions use. Only the first character of the first alt and of
					// ref is compared with read bases.
					final int pos = curr.getStart() + 1;
					final byte allelicBase = (byte) curr.getAlts()[0].toCharArray()[0];
					final byte ref = (byte) curr.getRef().toCharArray()[0];
					// If DP or DP4 cannot be parsed, the exception reaches the outer catch and the
					// entry is removed.
					final Integer totDepth = Integer.parseInt(curr.getInfo("DP"));
					final String[] fwdrev = curr.getInfo("DP4").split(",");
					int nAltReads = 0;
					int nReadsSupportingRef = 0;

					for (final SAMRecord read : reads) {
						boolean readReverseStrand = read.getReadNegativeStrandFlag();
						try {
							read.getFirstOfPairFlag();
						} catch (final Exception ex) {
						}
						// Reads that do not cover pos add nothing to either allele.
						if ((read.getAlignmentEnd() < pos) || (read.getAlignmentStart() > pos)) {
							continue;
						}

						final byte[] bases = read.getReadBases();
						// Offset into the read bases at the SNP, allowing for soft clips and
						// indels earlier in the read; negative when the SNP falls in a deletion.
						final int index = read.getReadPositionAtReferencePosition(pos) - 1;
						if ((index < 0) || (index >= bases.length)) {
							continue;
						}
						final byte b = bases[index];

						// In SAM, reverse-strand reads are stored reference-oriented, so their 5'
						// end is on the right. For a 100-base read with the alt at index 10, a
						// forward read adds 10 to fiveprime and 90 to threeprime; a reverse read
						// swaps these. Bases matching neither allele are ignored.
						if (b == allelicBase) {// reads supporting alternate
							// base
							if (!readReverseStrand) {
								fiveprime[i] += index;
								threeprime[i] += read.getReadLength() - index;
								nAltReads += 1;
							} else {
								threeprime[i] += index;
								fiveprime[i] += read.getReadLength() - index;
								nAltReads += 1;
							}
							// Qualities are summed here and averaged below.
							altQuals[i] += read.getBaseQualities()[index];
						} else if (b == ref) { // reads supporting reference
							refQuals[i] += read.getBaseQualities()[index];
							nReadsSupportingRef += 1;
						}
					}// read for each.

					// normalize Threeprime fiveprime distance from the variant
					fiveprime[i] = fiveprime[i] / nAltReads;
					// The float numerator makes this float division. With no alt reads, 0/0 gives
					// NaN, and the isNaN guards below then let the entry pass these tests.
					threeprime[i] = threeprime[i] / nAltReads;

					// normalize base quals
					altQuals[i] = altQuals[i] / nAltReads;
					refQuals[i] = refQuals[i] / nReadsSupportingRef;
					// ratio of reference to alternate reads from DP4
					aBias[i] = (float) (Integer.parseInt(fwdrev[0]) + Integer.parseInt(fwdrev[1])) / (Integer.parseInt(fwdrev[2]) + Integer.parseInt(fwdrev[3]));
					// aBias above is DP4 reference reads over alternate reads; for example,
					// 30,20,5,5 gives 5.0. probMq is the average alt base quality minus the
					// average ref base quality.
					probMq[i] = altQuals[i] - refQuals[i];

					// For example, with sampleIndex 2 and a one-element array, the threshold at
					// index 0 is used.
					float fiveprimeFilter = filter.fiveprimeVarPosition[0];
					if (sampleIndex < filter.fiveprimeVarPosition.length) {
						fiveprimeFilter = filter.fiveprimeVarPosition[sampleIndex];
					}
					if (!Float.isNaN(fiveprime[i]) && (fiveprime[i] < fiveprimeFilter)) {
						// record failed.
						tmpDelete.add(curr);
						this.filteredVCFEntries.put(curr.getChromosomeName() + "_" + (curr.getStart() + 1) + "_" + curr.getAltsStr(), fiveprimeFiltered);
						continue;
					}

					int threeprimeFilter = filter.threeprimeVarPosition[0];
					if (sampleIndex < filter.threeprimeVarPosition.length) {
						threeprimeFilter = filter.threeprimeVarPosition[sampleIndex];
					}
					if (!Float.isNaN(threeprime[i]) && (threeprime[i] < threeprimeFilter)) {
						// record failed.
						tmpDelete.add(curr);
						this.filteredVCFEntries.put(curr.getChromosomeName() + "_" + (curr.getStart() + 1) + "_" + curr.getAltsStr(), threeprimeFiltered);
						continue;
					}

					float strandednessFilter = filter.strandedness[0];
					if (sampleIndex < filter.strandedness.length) {
						strandednessFilter = filter.strandedness[sampleIndex];
					}
					// This test has no NaN guard, but NaN and Infinity (zero alt counts in DP4)
					// both compare false here, so such entries pass. It fails when reference reads
					// are few relative to alternate reads.
					if (aBias[i] < strandednessFilter) {
						// record failed
						tmpDelete.add(curr);
						this.filteredVCFEntries.put(curr.getChromosomeName() + "_" + (curr.getStart() + 1) + "_" + curr.getAltsStr(), strandedFiltered);

						continue;
					}

					int probMqFilter = filter.mappingQualityDifference[0];
					if (sampleIndex < filter.mappingQualityDifference.length) {
						probMqFilter = filter.mappingQualityDifference[sampleIndex];
					}
					// Fails when alt bases average more than the threshold above ref bases in
					// quality.
					if (!Float.isNaN(probMq[i]) && (probMq[i] > probMqFilter)) {
						// record failed
						tmpDelete.add(curr);
						this.filteredVCFEntries.put(curr.getChromosomeName() + "_" + (curr.getStart() + 1) + "_" + curr.getAltsStr(), mapQualFiltered);
						continue;
					}
				} else if (filter.isFilterIndel) {
					altLength[i] = (float) examineAlts(reads, curr);
					final String[] indelInfo = curr.getInfo("IS").split(",");
					final float fReads = Float.parseFloat(indelInfo[0]);
					final Float nnTmp = Float.parseFloat(indelInfo[1]);
					final Integer totDepth = Integer.parseInt(curr.getInfo("DP"));
					// For example, IS starting with 6 and DP 40 gives 0.15, which is compared
					// below as 15 percent.
					percentIndel[i] = fReads / totDepth;

					float varIndelSizeFilter = filter.varIndelSize[0];
					if (sampleIndex < filter.varIndelSize.length) {
						varIndelSizeFilter = filter.varIndelSize[sampleIndex];
					}
					if (altLength[i] > varIndelSizeFilter) {
						tmpDelete.add(curr);
						this.filteredVCFEntries.put(curr.getChromosomeName() + "_" + (curr.getStart() + 1) + "_" + curr.getAltsStr(), nReadsFiltered);
						continue;
					}

					float percentReadsForIndel = filter.percentReadsForIndel[0];
					if (sampleIndex < filter.percentReadsForIndel.length) {
						percentReadsForIndel = filter.percentReadsForIndel[sampleIndex];
					}
					if (((percentIndel[i] * 100f) < percentReadsForIndel)) {
						tmpDelete.add(curr);
						this.filteredVCFEntries.put(curr.getChromosomeName() + "_" + (curr.getStart() + 1) + "_" + curr.getAltsStr(), nReadsFiltered);
						continue;
					}
				}
			} catch (final Exception ex) {
				// missing or malformed fields: drop the entry
				tmpDelete.add(curr);
			}
		}

		// removeAll drops every element equal to an entry in tmpDelete.
		if (((entries != null) && !entries.isEmpty()) && ((tmpDelete != null) && !tmpDelete.isEmpty())) {
			entries.removeAll(tmpDelete);
		}
	}

	/**
	 * Walks each read's CIGAR while tracking the reference position. It collects the lengths of
	 * non-deletion elements that reach the entry's span, then returns the square root of their
	 * variance divided by their median. Reads that do not reach the entry add nothing.
	 */
	private double examineAlts(final List < SAMRecord > reads, final VcfEntry entry) {
		int length;
		final List < Integer > altLengths = new ArrayList < Integer >();
		int refIndex;
		for (final SAMRecord read : reads) {
			final List < CigarElement > readCigElements = read.getCigar().getCigarElements();
			refIndex = read.getAlignmentStart();
			for (final CigarElement cigElem : readCigElements) {
				length = cigElem.getLength();
				final int refLength = cigElem.getOperator().consumesReferenceBases() ? length : 0;
				// Deletions advance the position but are never collected.
				if (cigElem.getOperator() == CigarOperator.D) {
					refIndex += length;
					continue;
				}
				// Element ends before the entry, so it is skipped but its reference length still
				// advances the reference position.
				if (refIndex + refLength < entry.getStart()) {
					refIndex += refLength;
					continue; // not even covered at all.
				}
				if (refIndex > entry.getEnd()) {
					break; // past the entry
				}
				// Every overlapping non-deletion element is collected, including matches and
				// clips, not only insertions.
				altLengths.add(cigElem.getLength());
				refIndex += refLength;
			}
		} // end for (total reads)
		// m stays 1 if calcMedian throws. A median of 0 makes the result infinite or NaN.
		float m = 1.0f;
		try {
			m = Utils.calcMedian(altLengths);
		} catch (final Exception ex2) {
		}
		return Math.sqrt(Utils.calcVar(altLengths)) / m;
	}

	public static void main(final String[] args) {

	}
}

package com.telvizo.variants.Algorithms;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.entities.CandidateVariant;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.mutation.entities.pileup.StrandedPileup;
import com.telvizo.mutation.entityhandlers.SingleSampleFileReader;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.common.Utils;

import gnu.trove.list.TByteList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

/**
 * Builds candidate variants from BAM pileups around VCF entries, filters them by thresholds, and
 * keeps only the VCF entries whose start matches a surviving candidate.
 */
public class MutationFilter {

	public static List<VcfEntry> FilterSingleSample(
			final ForkJoinPool commonPool, final List<VcfEntry> vcfEntries,
			final SureCallJobArguements arguements) throws IOException {
		List<CandidateVariant> variants = null;
		try {
			variants = MakeCandidatesFromVCFSingleSample(commonPool, vcfEntries,
					arguements, 50);
		} catch (final IOException e) {
			throw e;
		}
		variants = FilterCandidates(variants, arguements);
		return filterEntriesWithVariantSingleSample(vcfEntries, variants);
	}

	public static List<VcfEntry> filterEntriesWithVariantSingleSample(
			final List<VcfEntry> vcfEntries,
			final List<CandidateVariant> variants) {

		final List<VcfEntry> filteredEntries = new ArrayList<VcfEntry>();
		// Entries are matched on chromosome and position: the entry's zero-based start plus one
		// against the candidate's one-based genomic position. Cost is entries times candidates.
		for (int index = 0; index < vcfEntries.size(); index++) {
			final VcfEntry vcfEntry = vcfEntries.get(index);
			final int vcfEntryPos = vcfEntry.getStart();
			for (int candidateIndex = 0; candidateIndex < variants.size(); candidateIndex++) {
				if (vcfEntryPos + 1 == variants.get(candidateIndex).getGenomicPosition()
						&& vcfEntry.getChromosomeName().equals(variants.get(candidateIndex).getLocation().getChr())) {
					filteredEntries.add(vcfEntry);
					break;
				}
			}
		}
		return filteredEntries;
	}

	public static List<CandidateVariant> FilterCandidates(
			final List<CandidateVariant> variants,
			final SureCallJobArguements arguements) {
		// Remove Candidates that do not meed the
		// Filter conditions.
		final List<CandidateVariant> filteredCandidates = new ArrayList<CandidateVariant>();
		final HashMap<String, String> map = arguements.getJobArguements()
				.getSureCallDataFile().getAnalysisMethod().getParamHashMap();

		int fPrime = 10;
		int tPrime = 10;
		int strandedness = 0;

		int MIN_TOTAL_NUMBER_OF_BASES_COVERING_THE_SITE = 0;
		int MIN_FOR_NUMBER_OF_READS_SAID_TO_HAVE_THIS_ALLELE = 0;
		float MAX_DIFFERENCE_BETWEEN_MEAN_OF_MAPPING_QUALITY_FOR_THOSE_READS_WITH_REF_AND_THOSE_WITH_ALT_ALLELE = 0;
		int MIN_STRANDEDNESS = 0;
		float MIN_AF_LOW_FREQ_HETEROZYGOUS = 0.10f; // assuming
		// heterozygous
		float MIN_AF_LOW_FREQ_HOMOZYGOUS = 0.10f;
		float THRESHOLD_CONFIDENCE_SCORE_FOR_SNV = 0;
		float threshold = 0.1f; // default threshold value, it is read from the
		// param hashmap.

		int THRESHOLD_FOR_INDEL_CALLING = 0;

		// Please bare in mind that these values
		// are just examples of value of params
		// depending on the algorithm used the values
		// may vary

		// we set up Threasholds here

		fPrime = map.get("AVERAGE_VARIANT_POSITION") == null ? 10
				: Integer.parseInt(map.get("AVERAGE_VARIANT_POSITION").split(
						",")[0]);
		tPrime = map.get("DISTANCE_TO_3_INCHES") == null ? 10 : Integer
				.parseInt(map.get("DISTANCE_TO_3_INCHES").split(",")[0]);
		strandedness = map.get("STRANDEDNESS") == null ? 0 : Integer
				.parseInt(map.get("STRANDEDNESS").split(",")[0]);

		MIN_TOTAL_NUMBER_OF_BASES_COVERING_THE_SITE = 0; // Default for now it
		// is too small could be
		// different per each
		// algo
		MIN_FOR_NUMBER_OF_READS_SAID_TO_HAVE_THIS_ALLELE = 0; // Default for now
		// it is too small
		// could be different
		// per each algo
		MAX_DIFFERENCE_BETWEEN_MEAN_OF_MAPPING_QUALITY_FOR_THOSE_READS_WITH_REF_AND_THOSE_WITH_ALT_ALLELE = Integer
				.parseInt(map.get("MAPPING_QUALITY_DIFFERENCE").split(",")[0]); // parameter
		// of
		// the
		// algo
		THRESHOLD_FOR_INDEL_CALLING = Integer.parseInt(map.get(
				"HOMOPOLYMER_BASES").split(",")[0]);
		THRESHOLD_CONFIDENCE_SCORE_FOR_SNV = 0.0f; // this is by default

		// the confidence score
		// could be different
		// for some algos
		MIN_AF_LOW_FREQ_HETEROZYGOUS = Float.parseFloat(map.get(
				"MIN_AF_LOW_FREQ_HETEROZYGOUS").split(",")[0]);
		MIN_AF_LOW_FREQ_HOMOZYGOUS = Float.parseFloat(map.get(
				"MIN_AF_LOW_FREQ_HOMOZYGOUS").split(",")[0]);

		// we get a threshold as an input
		threshold = Float.parseFloat(map.get("THRESHOLD_FOR_VARIANT_CALLING")
				.split(",")[0]);

		float hetero_to_be_used = 0.1f;

		// minimum difference between alt and ref quality
		int minQualityDifference = 0;

		// The allele-frequency cut is the smaller of the two minima, e.g. 0.05 and 0.10 give 0.05.
		hetero_to_be_used = Math.min(MIN_AF_LOW_FREQ_HETEROZYGOUS,
				MIN_AF_LOW_FREQ_HOMOZYGOUS);

		for (final CandidateVariant variant : variants) {

			// Only SNVs can pass; indels are always dropped and THRESHOLD_FOR_INDEL_CALLING and
			// threshold are parsed but not applied.
			if (variant.isIndel == false) {

				// Compared as values; this rejects a candidate whose alt allele equals its ref.
				if (variant.getRefAllele() != variant.getAltAllele()) {
					if (variant.getTotalCount() >= MIN_TOTAL_NUMBER_OF_BASES_COVERING_THE_SITE) {

						// Written as not-less-than so a frequency equal to the cut passes.
						if (!(variant.getAlleleFreq() < hetero_to_be_used)) {

							int altQuality = variant.getAltQuality();
							// With MIN_STRANDEDNESS and minQualityDifference at 0, this check and
							// the next pass any non-negative quality.
							if (altQuality >= MIN_STRANDEDNESS) {

								if (Math.abs(altQuality
										- variant.getRefQuality()) >= minQualityDifference) {

									if (variant.getStrandedness() >= strandedness) {
										if (variant.getFiveprime() >= fPrime) {
											if (variant.getThreeprime() >= tPrime) {
												// we pass on for further
												// considaration

												filteredCandidates
														.add(variant);

											}
										}
									}
								}
							}
						}
					}
				}

			}

		}

		return filteredCandidates;// input for the caller

	}

	public static List<CandidateVariant> MakeCandidatesFromVCFSingleSample(
			final ForkJoinPool commonPool, final List<VcfEntry> vcfEntries,
			final SureCallJobArguements arguements, final int maximumNoOfRegions)
			throws IOException {
		final List<CandidateVariant> allCandidates = new ArrayList<CandidateVariant>();
		// Entries are grouped into regions padded by 100 bases; the VCF list must be non-empty and
		// sorted by chromosome and position.
		final List<GenomicCoordinates> entryGroups = MakeConiguousChunks(
				vcfEntries, 500);

		SingleSampleFileReader fileReader = null;
		final ReferenceSequence refSeq;
		try {
			refSeq = SequenceFactory.MakeReference(arguements);
		} catch (final IOException e) {
			throw e;
		}
		final String bamFile = ((AlignedSingleSureCallDataFile) arguements
				.getSureCallInputFile()).getFilePaths();
		final File bFile = new File(bamFile);
		if (bFile.exists() == false) {
			throw new IOException("Bam file does not exist");
		}
		final String baiFile = bFile.getAbsolutePath() + ".bai";
		// Fewer regions than the limit are queried in one call; otherwise regions go in batches of
		// maximumNoOfRegions.
		if (entryGroups.size() < maximumNoOfRegions) {

			int minPos = 0;// start pos
			int maxPos = 0;// end pos
			minPos = 0;// it is ok to start from 0
			maxPos = 0;
			fileReader = new SingleSampleFileReader(bamFile, baiFile, minPos,
					maxPos, refSeq);

			final Pileup[] entryPileups = fileReader.queryVCFPileupFromFiles(
					commonPool,
					entryGroups.toArray(new GenomicCoordinates[] {}));
			for (int groupIndex = 0; groupIndex < entryGroups.size(); groupIndex++) {
				final GenomicCoordinates coords = entryGroups.get(groupIndex);
				final GenomicCoordinates genomicCoords = getVCFVariantsSingle(
						coords, entryPileups[groupIndex]);

				final List<CandidateVariant> candidates = genomicCoords
						.getCandidates(); // temporarily
				// candidates for the
				// genomicCoordinates
				allCandidates.addAll(candidates);
			}

		} else {

			int startVariants = 0;
			int entryIndex = 0;

			int endVariants = startVariants + maximumNoOfRegions;

			// Batch bounds are [startVariants, entryIndex); e.g. 120 regions with a limit of 50
			// give 0-50, 50-100 and 100-120.
			for (entryIndex = maximumNoOfRegions; startVariants < entryGroups
					.size(); entryIndex = Math.min(entryGroups.size(),
							startVariants + maximumNoOfRegions)) {

				entryIndex = Math.min(entryGroups.size(), startVariants
						+ maximumNoOfRegions);

				// if it is greater we will subdivide

				endVariants = entryIndex;
				final GenomicCoordinates[] coordinatesToProcess = new GenomicCoordinates[endVariants
						- startVariants];

				for (int groupNo = 0; groupNo < coordinatesToProcess.length; groupNo++) {
					coordinatesToProcess[groupNo] = entryGroups
							.get(startVariants + groupNo);
				}

				// A new reader is made per batch; 0 and 0 are passed as the positions.
				fileReader = new SingleSampleFileReader(bamFile,
						baiFile, 0, 0, refSeq);

				final Pileup[] pileups = fileReader.queryVCFPileupFromFiles(
						commonPool, coordinatesToProcess);

				for (int groupNo = 0; groupNo < coordinatesToProcess.length; groupNo++) {

					final GenomicCoordinates genomicCoords = getVCFVariantsSingle(
							coordinatesToProcess[groupNo], pileups[groupNo]);
					final List<CandidateVariant> candidates = genomicCoords
							.getCandidates(); // temporarily candidates for the
					// genomicCoordinates
					allCandidates.addAll(candidates);
				}

				startVariants = entryIndex;
			}

		}
		return allCandidates;
	}

	private static GenomicCoordinates getVCFVariantsSingle(
			final GenomicCoordinates coords, final Pileup pileup) {
		// gets a collection of existing vcf entries for each one of those
		// makes a candidate variant
		try {

			final List<CandidateVariant> localCandidates = new ArrayList<CandidateVariant>();

			final StrandedPileup[] samplePileup = pileup.getPileup();

			for (int index = 0; index < samplePileup.length; index++) {
				if (samplePileup[index].hasAlt() == false) {
					// Positions with no alternate base are freed at once and give no candidate.
					samplePileup[index].free();
				} else {

					// we have some variants in this sample region
					final byte refBase = samplePileup[index].getRefBase();
					// both strands for fwd and rev
					final int refQuality = samplePileup[index]
							.getQualityForBase(refBase);
					// both strands for fwd and rev
					final TByteList altBases = samplePileup[index]
							.getAltBases();

					final int defaultMinimumReadCoverage = 1;

					// Iterate for : Homo and Hetero mutations
					for (int altIndex = 0; altIndex < altBases.size(); altIndex++) {
						final byte altBase = altBases.get(altIndex);

						final CandidateVariant candidate = new CandidateVariant(
								coords, index, refBase);
						// checked for Indel on previous base
						if (altBase == 'D') { // default position of Deletion
							// value
							final byte prevBase = samplePileup[index]
									.getPrevBase();
							candidate.setPrevBase(prevBase);
						}

						candidate.setAltAllele(altBase);

						candidate.setTotalCount(samplePileup[index].getCount());

						final int altCount = samplePileup[index]
								.getCountForBase(altBase);
						final int revCount = samplePileup[index]
								.getAltRevCount();
						// Strandedness is |altCount - 2*revCount|, i.e. forward minus reverse alt
						// reads; e.g. 10 alt with 3 reverse gives |7 - 3| = 4.
						candidate.setStrandedness(Math.abs(samplePileup[index]
								.getAltCount() - revCount - revCount));

						candidate.setAltCount(altCount);
						candidate.setAltQuality((samplePileup[index]
								.getQualityForBase(altBase)));

						candidate.setRefQuality(refQuality);
						// Counts the ref base plus each distinct alt base at the position.
						candidate.setTotalBasesInGenotype(altBases.size() + 1);
						candidate
								.setFivePrimePos(samplePileup[index]
										.getAverage5primeoffset());
						candidate
								.setThreePrimePos(samplePileup[index]
										.getAverage3primeoffset());
						float mapQuality = samplePileup[index].baseMedianMap
								.get(altBase);
						// A median mapping quality of exactly 0 falls back to the base-quality map
						// value.
						if (mapQuality == 0.f) {
							mapQuality = samplePileup[index].baseQualityMap
									.get(altBase);
						}
						candidate.setMapQ0Reads(mapQuality);
						candidate.setDp4(samplePileup[index].getDP4(altBase)); // setting
						// dp4

						// we will have one additional parameter
						// which is Map quality we must discard those
						// with mapquality <= 33.
						if (mapQuality > 33) {
							localCandidates.add(candidate);
						}

					}

				}

			}
			if (localCandidates.isEmpty() == false) {
				coords.setCandidates(localCandidates);
				coords.setHasVariants(true);
			} else {
				coords.setHasVariants(false);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return coords;
	}

	public static List<GenomicCoordinates> MakeConiguousChunks(
			final List<VcfEntry> vcfEntries, final int maxLength) {

		final List<GenomicCoordinates> genomicCoordinates = new ArrayList<GenomicCoordinates>();
		int currentStart = 0;
		int currentEnd = 0;

		// Throws IndexOutOfBoundsException on an empty list.
		final VcfEntry firstVcf = vcfEntries.get(0);
		String currentChr = firstVcf.getChromosomeName();
		currentStart = firstVcf.getStart();
		currentEnd = firstVcf.getEnd();
		int currentChrNumber = Utils.ChrAsInt(currentChr);
		List<VcfEntry> entryList = new ArrayList<VcfEntry>();
		entryList.add(firstVcf);
		for (int vcfEntryNo = 1; vcfEntryNo < vcfEntries.size(); vcfEntryNo++) {
			final VcfEntry vcfEntry = vcfEntries.get(vcfEntryNo);
			final int chrNumber = Utils.ChrAsInt(vcfEntry
					.getChromosomeName());

			// A chromosome change closes the current region with 100 bases of padding on each
			// side.
			if (currentChrNumber != chrNumber) {// new region.
				final GenomicCoordinates coords = new GenomicCoordinates(
						currentChr, currentChrNumber, currentStart - 100,
						currentEnd + 100);
				coords.setEntries(entryList);

				genomicCoordinates.add(coords);

				currentStart = vcfEntries.get(vcfEntryNo).getStart();
				currentEnd = vcfEntries.get(vcfEntryNo).getEnd();
				currentChr = vcfEntries.get(vcfEntryNo).getChromosomeName();
				currentChrNumber = chrNumber;

				// The entry that opened the new chromosome starts the new list.
				entryList = new ArrayList<VcfEntry>();
				entryList.add(vcfEntries.get(vcfEntryNo));

			}

			else {
				final int vcfEntryStart = vcfEntries.get(vcfEntryNo).getStart();
				final int vcfEntryEnd = vcfEntries.get(vcfEntryNo).getEnd();
				// Only if it is for the same chromosome

				if ((vcfEntryEnd - currentEnd) > maxLength) { // chunk too
					// big
					// It is far away
					// from the
					// previous
					// one
					final GenomicCoordinates coords = new GenomicCoordinates(
							currentChr, currentChrNumber, currentStart - 100,
							currentEnd + 100);
					coords.setEntries(entryList);

					genomicCoordinates.add(coords);
					currentStart = vcfEntryStart;
					currentEnd = vcfEntryEnd;

					currentChr = vcfEntries.get(vcfEntryNo)
							.getChromosomeName();
					currentChrNumber = chrNumber;
					entryList = new ArrayList<VcfEntry>();

				} else {
					currentEnd = Math.max(currentEnd, vcfEntryEnd);
				}
				entryList.add(vcfEntries.get(vcfEntryNo));

			}

		}
		// The last open region is closed here with the same padding.
		final GenomicCoordinates lastCoords = new GenomicCoordinates(
				currentChr, currentChrNumber, currentStart - 100,
				currentEnd + 100);
		lastCoords.setEntries(entryList);
		genomicCoordinates.add(lastCoords);
		return genomicCoordinates;

	}
}

package com.telvizo.mutation.entityhandlers;

import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.collections.Variants;

import htsjdk.samtools.SAMSequenceDictionary;
import htsjdk.samtools.SAMSequenceRecord;

/**
 * Makes GenomicCoordinates for contigs of a sequence dictionary (the BAM header's), numbering each
 * chromosome by its index in the dictionary.
 */
public class CoordinateReader {

	private final SAMSequenceDictionary dictionary;

	public CoordinateReader(SAMSequenceDictionary dictionary) {
		if (dictionary == null)
			throw new IllegalArgumentException("Sequence dictionary cannot be null");
		this.dictionary = dictionary;
	}

	/**
	 * Coordinates for a contig and interval; the contig must be in the dictionary and the interval
	 * within it.
	 */
	public GenomicCoordinates createGenomicCoordinates(String chr, int start, int stop) {
		SAMSequenceRecord record = dictionary.getSequence(chr);
		if (record == null)
			throw new IllegalArgumentException("Contig " + chr + " is not in the sequence dictionary");
		// The interval is 1-based with both ends included: start at least 1, stop at most the
		// contig length.
		if (start < 1 || stop < start || stop > record.getSequenceLength())
			throw new IllegalArgumentException("Invalid interval " + chr + ":" + start + "-" + stop);
		// The contig's index in the dictionary becomes the chromosome number.
		return new GenomicCoordinates(chr, record.getSequenceIndex(), start, stop);
	}

	/**
	 * The span of the record, from its start to its end.
	 */
	public GenomicCoordinates createGenomicCoordinates(Variants vc) {
		// The record's long positions are narrowed to int before the lookup and the checks.
		return createGenomicCoordinates(vc.getChr(), (int) vc.getStart(), (int) vc.getEnd());
	}
}

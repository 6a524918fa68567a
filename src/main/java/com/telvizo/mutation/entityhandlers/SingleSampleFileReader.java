/*
 * Runs pileup queries for one BAM file and its index by building a fork-join task per call,
 * invoking it and returning the array the task fills. The constructor opens one SureCallSamReader
 * over the pair. Most query methods share that reader with their task, but the unphased Locus and
 * indel queries pass the file paths instead. Mapping and base quality thresholds, fixed at
 * construction, go to each task along with the optional barcode and alt-read thresholds. Call
 * close when done to release the reader.
 */
package com.telvizo.mutation.entityhandlers;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.KnownLocus;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.IndelPileup;
import com.telvizo.mutation.entities.pileup.KnownLocusPileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;
import com.telvizo.variants.Algorithms.tasks.KnownLocusTask;
import com.telvizo.variants.Algorithms.tasks.PhasedSingleSamplePileUpTask;
import com.telvizo.variants.Algorithms.tasks.PhasedSingleSampleVCFPileupTask;
import com.telvizo.variants.Algorithms.tasks.snppetTasks.PhasedIndelPileupTask;
import com.telvizo.variants.Algorithms.tasks.snppetTasks.PhasedLocusPileupTask;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Phaser;

public class SingleSampleFileReader {
	private final String files;
	private final String indexFiles;
	/**
	 * Opened once in the constructor, handed to the phased, GenomicCoordinates, VCF and known-site
	 * tasks, and released by close.
	 */
	private final SureCallSamReader readers;
	private final int mapQual;
	private final int baseQual;
	private ReferenceSequence refSeq;

	/**
	 * Barcode threshold forwarded to Locus pileup tasks; stays -1 unless the SnppetsFilter
	 * constructor sets it from barcodeReadsThresh.
	 */
	private int barcodeFilter = -1;
	/**
	 * Null unless set by the second constructor or setFilter; when present, its altReadsThresh is
	 * applied by two of the Locus queries.
	 */
	private SnppetsFilter filter = null;

	public SnppetsFilter getFilter()
	{
		return filter;
	}

	public void setFilter(SnppetsFilter filter)
	{
		this.filter = filter;
	}

	public SingleSampleFileReader(String f1, String f2, int map,
			int base, ReferenceSequence seq) throws IOException {
		// Both paths must be non-null or an IOException is thrown; the reader constructor also
		// throws if either file is missing on disk.
		if (f1 != null && f2 != null) {
			files = f1;
			indexFiles = f2;
			readers = new SureCallSamReader(new File(files), new File(
					indexFiles), false);
			baseQual = base;
			mapQual = map;
			refSeq = seq;
		} else {
			throw new IOException("invalid bam files and index pairing");
		}
	}

	public SingleSampleFileReader(String f1, String f2,
			ReferenceSequence seq, final SnppetsFilter filter) throws IOException {
		if (f1 != null && f2 != null) {
			files = f1;
			indexFiles = f2;
			readers = new SureCallSamReader(new File(files), new File(
					indexFiles), false);
			// filter must be non-null here; thresholds are copied from it once, so a later
			// setFilter does not change baseQual, mapQual or barcodeFilter.
			baseQual = filter.baseQualityThreshold[0];
			mapQual = filter.minReadQuality;
			refSeq = seq;
			barcodeFilter = filter.barcodeReadsThresh;
			this.filter = filter;
		} else {
			throw new IOException("invalid bam files and index pairing");
		}
	}
	/**
	 *
	 * @return null if bam file read errors ...and then this can be handled by calling method
	 */
	public Pileup[] queryPileupFromFiles(GenomicCoordinates[] queryLoci,
			boolean phased) {
		// Unphased requests go to the one-argument overload, so the task below is always built
		// with phased true.
		if (phased == false) {
			return queryPileupFromFiles(queryLoci);
		}
		Pileup[] pileups = new Pileup[queryLoci.length];
		PhasedSingleSamplePileUpTask task = new PhasedSingleSamplePileUpTask(
				queryLoci, getReaders(), new Phaser(), mapQual, baseQual,
				pileups, refSeq, phased);
		// invoke waits for the task to finish before get reads its result; an interruption or
		// execution failure is printed and null returned for the caller to handle.
		SureCallFJPool.GetFJPool().invoke(task);
		try {
			pileups = task.get();
			return pileups;
		} catch (InterruptedException | ExecutionException ex) {
			ex.printStackTrace();
			return null;
		}

	}

	public LocusPileup[] queryPileupFromFiles(Locus[] queryLoci,
			boolean phased) throws Exception {
		if (phased == false) {
			return queryPileupFromFiles(queryLoci);
		}
		LocusPileup[] pileups = new LocusPileup[queryLoci.length];
		PhasedLocusPileupTask task = new PhasedLocusPileupTask(queryLoci,
				getReaders(), new Phaser(), mapQual, baseQual, pileups, 0,
				refSeq, phased);
		// The barcode threshold is always passed, -1 included; the alt-read threshold only when a
		// filter is set.
		task.setHaloBarcodeFilter(this.barcodeFilter);
		if (this.filter!=null)
		{
			task.setAltReadsFilter(filter.altReadsThresh);
		}
		SureCallFJPool.GetFJPool().invoke(task);
		return task.getPileups();
	}

	public LocusPileup[] queryPileupFromFiles(Locus[] queryLoci,
			boolean phased, Phaser phaser) throws Exception {
		if (phased == false) {
			return queryPileupFromFiles(queryLoci);
		}
		LocusPileup[] pileups = new LocusPileup[queryLoci.length];
		// Uses the caller's phaser so the task can take part in an outer phase; unlike the
		// overload above, no alt-read threshold is set.
		PhasedLocusPileupTask task = new PhasedLocusPileupTask(queryLoci,
				getReaders(), phaser, mapQual, baseQual, pileups, 0, refSeq,
				phased);
		task.setHaloBarcodeFilter(this.barcodeFilter);
		SureCallFJPool.GetFJPool().invoke(task);

		return task.getPileups();
	}

	public LocusPileup[] queryPileupFromFiles(final Locus[] queryLoci)
			throws Exception {
		final LocusPileup[] pileups = new LocusPileup[queryLoci.length];
		// Gives the task the BAM and index paths rather than the shared reader, with phased false.
		final PhasedLocusPileupTask task = new PhasedLocusPileupTask(queryLoci,
				readers.getFile(), readers.getIndexFile(), new Phaser(),
				mapQual, baseQual, pileups, 0, refSeq, false);
		task.setHaloBarcodeFilter(barcodeFilter);
		if (this.filter!=null)
		{
			task.setAltReadsFilter(filter.altReadsThresh);
		}
		SureCallFJPool.GetFJPool().invoke(task);
		return task.getPileups();
	}

	public IndelPileup[] queryIndelFromFiles(final Locus[] queryLoci)
			throws Exception {
		final IndelPileup[] pileups = new IndelPileup[queryLoci.length];
		// Indel pileups get no barcode or alt-read threshold; only the two quality thresholds
		// apply.
		final PhasedIndelPileupTask task = new PhasedIndelPileupTask(queryLoci,
				readers.getFile(), readers.getIndexFile(), new Phaser(),
				mapQual, baseQual, pileups, 0, refSeq, false);
		SureCallFJPool.GetFJPool().invoke(task);
		return task.getPileups();
	}



	/**
	 *
	 * @return null if bam file read errors ...and then this can be handled by calling method
	 */
	public Pileup[] queryPileupFromFiles(GenomicCoordinates[] queryLoci) {
		Pileup[] pileups = new Pileup[queryLoci.length];
		PhasedSingleSamplePileUpTask task = new PhasedSingleSamplePileUpTask(
				queryLoci, getReaders(), new Phaser(), mapQual, baseQual,
				pileups, refSeq, false);
		SureCallFJPool.GetFJPool().invoke(task);
		try {
			pileups = task.get();
			return pileups;
		} catch (InterruptedException | ExecutionException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public Pileup[] queryVCFPileupFromFiles(ForkJoinPool pool,
			GenomicCoordinates[] queryLoci) {
		Pileup[] pileups = new Pileup[queryLoci.length];
		PhasedSingleSampleVCFPileupTask task = new PhasedSingleSampleVCFPileupTask(
				queryLoci, getReaders(), new Phaser(), mapQual, baseQual,
				pileups, refSeq, false);
		// Runs on the caller's pool instead of the shared SureCall pool.
		pool.invoke(task);
		try {
			pileups = task.get();
			return pileups;
		} catch (InterruptedException | ExecutionException ex) {
			ex.printStackTrace();
		}
		return null;
	}

	public KnownLocus[] queryKnownSitesFromFiles(KnownLocus[] queryLoci, final SnppetsFilter filter, int option) {
			KnownLocus[] knownLoci = queryLoci;

		KnownLocusPileup[] pileups = new KnownLocusPileup[queryLoci.length];
		// The task gets the filter argument, not this.filter, plus option unchanged; the method
		// returns the task's loci, not the pileups array.
		KnownLocusTask task = new KnownLocusTask(queryLoci, getReaders(),
				new Phaser(), filter, pileups, refSeq, option);

		SureCallFJPool.GetFJPool().invoke(task);
		queryLoci = task.getLoci();
		return queryLoci;
	}


	/**
	 * Runs one unphased pileup over a single chr1 range with both quality thresholds at 0; refSeq
	 * stays null if loading the reference fails.
	 */
	public static void main(String[] args) {
		String file = "E:\\cancerdataFromDonor\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted_13Oct2013_10_21_58_93.bam";
		String file1 = "E:\\cancerdataFromDonor\\FASTqCustomCancerPanel\\2_AAACATCG_Sorted.bam";
		String[] bams = new String[] { file, file1 };
		file = "E:\\cancerdataFromDonor\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted_13Oct2013_10_21_58_93.bam.bai";
		file1 = "E:\\cancerdataFromDonor\\FASTqCustomCancerPanel\\3_AAACATCG_Sorted.bam.bai";
		String[] bamIndexes = new String[] { file, file1 };
		GenomicCoordinates temp = new GenomicCoordinates("chr1", 1, 2441350,
				2441478);
		GenomicCoordinates[] t = new GenomicCoordinates[] { temp };
		String refPath = "C:\\agilent\\Agilent_SureCall_2.0.0.9\\Server\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta";
		ReferenceSequence refSeq = null;
		try {
			refSeq = SequenceFactory.MakeReference(refPath);
		} catch (final IOException e) {
			e.printStackTrace();
		}

		try {
			SingleSampleFileReader sr = new SingleSampleFileReader(bams[0],
					bamIndexes[0], 0, 0, refSeq);
			Pileup[] s = sr.queryPileupFromFiles(t);
		} catch (final IOException e) {
			e.printStackTrace();
		}

	}

	public SureCallSamReader getReaders() {
		return readers;
	}
	public void close()
	{
		try {
			// Failures while closing are printed, not thrown.
			readers.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}

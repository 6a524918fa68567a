package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.mutation.entities.BAMRegion;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.collections.Haplotypes;
import com.telvizo.variants.Algorithms.params.AssembleParams;
import com.telvizo.variants.Algorithms.params.ReadFilterParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

/**
 * Fork/join task that runs local haplotype assembly over the loci array in chunks of chunkSize
 * loci: each leaf turns its loci into BAM regions of the first input file and assembles and
 * genotypes them through a {@link HaplotypeTask}. The results of all leaves are merged into one
 * shared Haplotypes collection; the loci array is returned as it is.
 */
public class PhasedHaplotypeTask extends PhasedTask<GenomicCoordinates[]> {

	private static final long serialVersionUID = 1L;

	private final GenomicCoordinates[] loci;
	private final String[] inputFiles;
	private final int chunkSize;
	private final ReadFilterParams filterParams;
	private final AssembleParams assembleParams;
	private final Haplotypes haplotypes;
	/**
	 * Not final: setReference must be called before compute, since child tasks copy the reference
	 * when they are created.
	 */
	private ReferenceSequence reference = null;

	/**
	 * Root constructor: covers the whole array, indexes 0 to loci.length - 1.
	 */
	public PhasedHaplotypeTask(Phaser phaser, GenomicCoordinates[] loci, String[] inputFiles, int chunkSize,
			ReadFilterParams filterParams, AssembleParams assembleParams) {
		// Null loci give the empty range 0..-1, which processes nothing.
		this(0, loci == null ? -1 : loci.length - 1, phaser, loci, inputFiles, chunkSize, filterParams, assembleParams,
				new Haplotypes(), null);
	}

	protected PhasedHaplotypeTask(int left, int right, Phaser phaser, GenomicCoordinates[] loci, String[] inputFiles,
			int chunkSize, ReadFilterParams filterParams, AssembleParams assembleParams, Haplotypes haplotypes,
			ReferenceSequence reference) {
		super(left, right, phaser);
		this.loci = loci;
		this.inputFiles = inputFiles;
		// A chunk size below 1 is taken as 1, so each split always makes progress.
		this.chunkSize = Math.max(1, chunkSize);
		this.filterParams = filterParams;
		this.assembleParams = assembleParams;
		this.haplotypes = haplotypes;
		this.reference = reference;
		// Every task registers at construction, before it is forked, so the phase cannot advance
		// until all tasks have arrived.
		phaser.register();
	}

	public GenomicCoordinates[] getLoci() {
		return loci;
	}

	public void setReference(ReferenceSequence reference) {
		this.reference = reference;
	}

	@Override
	protected GenomicCoordinates[] compute() {
		if (right - left + 1 > chunkSize) {
			// The first chunk is split off and the rest goes to a task that splits again. Example:
			// 10 loci in chunks of 4 give 0..3, 4..7 and 8..9.
			int middle = left + chunkSize - 1;
			new PhasedHaplotypeTask(left, middle, phaser, loci, inputFiles, chunkSize, filterParams, assembleParams,
					haplotypes, reference).fork();
			new PhasedHaplotypeTask(middle + 1, right, phaser, loci, inputFiles, chunkSize, filterParams,
					assembleParams, haplotypes, reference).fork();
		} else if (right >= left) {
			process();
		}
		// Only the root waits for the whole tree. Other tasks deregister so the phaser's party
		// count falls back.
		if (isRoot())
			phaser.arriveAndAwaitAdvance();
		else
			phaser.arriveAndDeregister();
		return loci;
	}

	/** Assembles this task's loci; a failure is reported and leaves the loci as they are. */
	private void process() {
		// Without input files there are no reads, so this chunk is skipped.
		if (inputFiles == null || inputFiles.length == 0)
			return;
		try {
			List<BAMRegion> regions = new ArrayList<BAMRegion>();
			for (int i = left; i <= right; i++) {
				GenomicCoordinates locus = loci[i];
				if (locus == null)
					continue;
				// Only the first input file is read.
				regions.add(BAMRegion.MakeBAMRegion(inputFiles[0], locus.getChr(), locus.getStart(), locus.getStop(), 0,
						false, 100, true));
			}
			if (regions.isEmpty())
				return;
			HaplotypeTask task = new HaplotypeTask(inputFiles[0], regions, haplotypes);
			task.setReference(reference);
			task.setLocalAssemblyParams(assembleParams);
			task.setReadFilter(filterParams);
			task.compute();
		} catch (Exception e) {
			// A failing chunk is printed and dropped. The other chunks carry on.
			e.printStackTrace();
		}
	}

	@Override
	protected boolean isRoot() {
		// The root is whichever task covers the whole array. With a single chunk it also processes
		// the loci itself.
		return left == 0 && loci != null && right == loci.length - 1;
	}
}

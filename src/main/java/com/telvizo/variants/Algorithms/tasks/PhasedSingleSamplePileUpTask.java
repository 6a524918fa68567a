/*
 * Builds a pileup for each locus in an array from one sample's reads and stores it at the same
 * index of the shared pileups array. Ranges split into their first index and the rest. Both halves
 * run through direct compute calls rather than forks, so the whole tree runs in the calling
 * thread, left half before right. Each task registers with the phaser when built; non-root tasks
 * arrive and deregister before closing their reader, and the root waits for the phase to advance
 * before returning the array.
 */
package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.mutation.entityhandlers.SureCallSamReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

/**
 * Builds pileups for many loci from one reader. Each split copies the reader so that each child
 * queries through its own instance, which the child closes when it is done.
 */
public class PhasedSingleSamplePileUpTask extends PhasedTask<Pileup[]> {
	private static final long serialVersionUID = -7656305408537716656L;

	private final SureCallSamReader files;

	private final GenomicCoordinates[] loc;

	private Pileup[] pileups;

	private int mapQual = 0;

	private int baseQual = 0;

	private ReferenceSequence ref = null;

	private boolean baq;

	public Pileup[] getPileups() {
		return pileups;
	}

	public void setPileups(Pileup[] pileups) {
		this.pileups = pileups;
	}

	public ReferenceSequence getRef() {
		return ref;
	}

	public void setRef(ReferenceSequence ref) {
		this.ref = ref;
	}

	public PhasedSingleSamplePileUpTask(GenomicCoordinates[] loc, SureCallSamReader files, Phaser phaser, int mapQual,
			int baseQual, Pileup[] pileups, ReferenceSequence ref, boolean baq) {
		this(0, loc.length - 1, phaser, loc, files, pileups, mapQual, baseQual, ref, baq);
		this.pileups = pileups;
		this.mapQual = mapQual;
		this.baseQual = baseQual;
		this.baq = baq;
	}

	public boolean isBaq() {
		return baq;
	}

	public void setBaq(boolean baq) {
		this.baq = baq;
	}

	protected PhasedSingleSamplePileUpTask(int left, int right, Phaser phaser, GenomicCoordinates[] loc,
			SureCallSamReader files, Pileup[] pileups, int mapQual, int baseQual, ReferenceSequence ref, boolean baq) {
		super(left, right, phaser);
		this.files = files;
		this.loc = loc;
		this.pileups = pileups;
		phaser.register();
		this.mapQual = mapQual;
		this.baseQual = baseQual;
		this.ref = ref;
		this.baq = baq;
	}

	public static void main(String[] args) {

	}

	@Override
	protected Pileup[] compute() {
		if (right - left > 0) {
			try {
				SureCallSamReader leftReader = new SureCallSamReader(files);
				SureCallSamReader rightReader = new SureCallSamReader(files);
				PhasedSingleSamplePileUpTask leftTask = new PhasedSingleSamplePileUpTask(this.left, this.left, phaser,
						loc, leftReader, this.pileups, mapQual, baseQual, ref, baq);
				PhasedSingleSamplePileUpTask rightTask = new PhasedSingleSamplePileUpTask(this.left + 1, this.right,
						phaser, loc, rightReader, this.pileups, mapQual, baseQual, ref, baq);
				// A direct compute call finishes this child's whole subtree before the next line
				// runs, so no join is needed.
				leftTask.compute();
				rightTask.compute();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			Pileup p = process();
		}

		if (isRoot()) {
			phaser.arriveAndAwaitAdvance();
			return pileups;
		}
		phaser.arriveAndDeregister();
		// A child's reader is the copy its parent opened for it; the root's belongs to the caller.
		files.close();
		left++;
		return this.pileups;

	}

	private Pileup process() {

		try {
			List records = files.query(loc[left], false);
			// A null or empty query result becomes an empty list, so a Pileup is still built and
			// the slot filled for a locus with no reads.
			if (records == null || records.isEmpty()) {
				records = new ArrayList<>();
			}
			Object o = null;
			Pileup pi = null;
			// The baq flag picks the Pileup constructor; false uses the form without it.
			if (this.baq) {
				pi = new Pileup(this.loc[left], records, mapQual, baseQual, ref, baq);
			} else {
				pi = new Pileup(this.loc[left], records, mapQual, baseQual, ref);
			}
			if (pi == null) {
				return null;
			}
			pileups[left] = pi;
			return pi;
		} catch (Exception ex) {
			// Failures are printed and the slot keeps its earlier value.
			ex.printStackTrace();
			return null;
		}

	}

	@Override
	protected boolean isRoot() {
		// With four loci, only the task with left 0 and right 3 is the root.
		return left == 0 && right == loc.length - 1;
	}

}

/*
 * Builds one pileup per sample reader for a single locus, in parallel. The root covers reader
 * indices 0 to files.length - 1 and splits off one index at a time to the left; each leaf queries
 * its reader and stores the pileup at the same index of the shared pileups array. Children are
 * forked but not joined, so the root learns they are done only through the phaser. Each task
 * registers as it is built, each non-root arrives and deregisters, and the root waits for the
 * phase to advance.
 */
package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.mutation.entityhandlers.SureCallSamReader;

import java.util.List;
import java.util.concurrent.Phaser;

public class PhasedPileupTask extends PhasedTask<Pileup[]> {
	private static final long serialVersionUID = -1288682852641587157L;
	private final SureCallSamReader[] files;
	private final GenomicCoordinates loc;
	private Pileup[] pileups;
	private ReferenceSequence ref = null;
	private boolean baq;

	private int mapQual = 0;

	private int baseQual = 0;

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

	public PhasedPileupTask(GenomicCoordinates loc, SureCallSamReader[] files, Phaser phaser, int mapQual, int baseQual,
			Pileup[] pileups, ReferenceSequence ref, boolean baq) {
		this(0, files.length - 1, phaser, loc, files, pileups, mapQual, baseQual, ref, baq);
		this.pileups = pileups;
		this.mapQual = mapQual;
		this.baseQual = baseQual;
	}

	protected PhasedPileupTask(int left, int right, Phaser phaser, GenomicCoordinates loc, SureCallSamReader[] files,
			Pileup[] pileups, int mapQual, int baseQual, ReferenceSequence ref, boolean baq) {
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
		// With three readers, [0,2] forks [0,0] and [1,2], and [1,2] forks [1,1] and [2,2].
		if (right - left > 0) {
			PhasedPileupTask leftTask = new PhasedPileupTask(left, left, phaser, loc, files, pileups, mapQual, baseQual,
					ref, baq);
			PhasedPileupTask rightTask = new PhasedPileupTask(left + 1, right, phaser, loc, files, pileups, mapQual,
					baseQual, ref, baq);
			leftTask.fork();
			rightTask.fork();
		} else {
			Pileup p = process();
		}

		if (isRoot()) {
			phaser.arriveAndAwaitAdvance();
			return pileups;
		} else {
			phaser.arriveAndDeregister();
			return this.pileups;
		}
	}

	private Pileup process() {

		try {
			// In a leaf, left is both the reader index and the pileups slot.
			List records = files[left].query(loc, false);
			Object o = null;
			Pileup pileup = null;
			// The baq flag picks the Pileup constructor; false uses the form without it.
			if (this.baq) {
				pileup = new Pileup(this.loc, records, mapQual, baseQual, ref, baq);
			} else {
				pileup = new Pileup(this.loc, records, mapQual, baseQual, ref);
			}

			pileups[left] = pileup;
			return pileup;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	@Override
	protected boolean isRoot() {
		// Besides returning the answer, this advances left by one, so compute calls it only once,
		// after process has used left.
		boolean root = left == 0 && right == files.length - 1;
		left++;
		return root;
	}
}

/*
 * Builds a pileup for every locus in an array from one sample's reads, using the Pileup form with
 * an extra flag, and stores each one at its locus index in the shared pileups array. Ranges split
 * into their first index and the rest, and each child is forked with its own reader copy. Children
 * are not joined: every task registers with the phaser as it is built, and each non-root arrives
 * and deregisters before closing its reader. The root's arriveAndAwaitAdvance therefore returns
 * once every registered party has arrived.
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

public class PhasedSingleSampleVCFPileupTask extends PhasedTask<Pileup[]> {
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

	public PhasedSingleSampleVCFPileupTask(GenomicCoordinates[] loc, SureCallSamReader files, Phaser phaser,
			int mapQual, int baseQual, Pileup[] pileups, ReferenceSequence ref, boolean baq) {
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

	protected PhasedSingleSampleVCFPileupTask(int left, int right, Phaser phaser, GenomicCoordinates[] loc,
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
				// Each child gets its own reader copy because forked children query at the same
				// time; each child closes its copy when it is done.
				SureCallSamReader leftReader = new SureCallSamReader(files);
				SureCallSamReader rightReader = new SureCallSamReader(files);
				PhasedSingleSampleVCFPileupTask leftTask = new PhasedSingleSampleVCFPileupTask(this.left, this.left,
						phaser, loc, leftReader, this.pileups, mapQual, baseQual, ref, baq);
				PhasedSingleSampleVCFPileupTask rightTask = new PhasedSingleSampleVCFPileupTask(this.left + 1,
						this.right, phaser, loc, rightReader, this.pileups, mapQual, baseQual, ref, baq);
				// With three loci, [0,2] forks [0,0] and [1,2], and [1,2] forks [1,1] and [2,2];
				// only the three leaves query reads.
				leftTask.fork();
				rightTask.fork();
			} catch (IOException e) {
				// If a copy fails, the error is printed and no locus in this range is processed,
				// though this task still arrives at the phaser below.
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
			// A null or empty query result becomes an empty list, so the locus still gets a Pileup
			// with no reads.
			if (records == null || records.isEmpty()) {
				records = new ArrayList<>();
			}

			// Unlike the single-sample pileup task, baq is passed through in every case, followed
			// by a trailing true argument.
			Pileup pi = new Pileup(this.loc[left], records, mapQual, baseQual, ref, baq, true);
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
		// Only the task spanning every locus is the root; with five loci that means left 0 and
		// right 4.
		return left == 0 && right == loc.length - 1;
	}

}

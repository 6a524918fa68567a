/*
 * Walks a shared loci array in fixed-size inclusive chunks, reading indel pileups for each chunk
 * from two alignment files and writing the getVariants results back into the array. compute splits
 * the range into a leading chunk of process+1 loci and the remainder, and runs both through the
 * SureCallFJPool pool one after the other. A Phaser tracks completion: every task registers in its
 * constructor, each child arrives and deregisters when done, and the root waits for the phase to
 * advance before returning the array.
 */
package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.IndelPileup;
import com.telvizo.mutation.entityhandlers.SingleSampleFileReader;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;

import java.util.concurrent.Phaser;

public class AhblezaPairIndelTask extends PhasedPairSnppetTask {

	private static final long serialVersionUID = -3538342774913792444L;

	public AhblezaPairIndelTask(Phaser phaser, Locus[] loci, String[] files,
			String[] indexfiles, int process, int mapQual, int baseQual,
			int[] minReadDepth, SnppetsFilter filter, ReferenceSequence ref, boolean baq,boolean _callIndel) {
		// The public constructor covers the whole array, from 0 to loci.length - 1.
		this(0, loci.length - 1, phaser, loci, files, indexfiles, process,
				mapQual, baseQual, minReadDepth, filter, ref,
				baq, _callIndel);
	}

	public AhblezaPairIndelTask(int left, int right, Phaser phaser, Locus[] loci,
			String[] files, String[] indexfiles, int process, int mapQual, int baseQual,
			int[] minReadDepth, SnppetsFilter filters , ReferenceSequence ref, boolean baq,
			boolean _callIndel ) {
		super(left,right,phaser,loci,files,indexfiles, process,
				mapQual, baseQual, minReadDepth, filters, ref,
				baq, _callIndel);
		
		this.loci = loci;
		this.files = files;
		this.indexfiles = indexfiles;
		// The stored mapping quality comes from filters.minReadQuality; the mapQual argument only
		// goes to the superclass constructor.
		this.mapqual = filters.minReadQuality;
		this.basequal = baseQual;
		this.minTum = minReadDepth;
		this.ref = ref;
		this.isBaq = baq;
		this.filters = filters;
		this.callIndel = _callIndel;
		// Registering here, before the task runs, keeps the phase open until this task arrives.
		// Children are built inside their parent's compute, so they are counted before the parent
		// arrives.
		this.phaser.register();
	}

	@Override
	protected Locus[] compute() {
		// Example: left 0, right 250 and process 100 give the ranges 0..100 and 101..250. The
		// first range spans exactly process and is processed directly, while the second splits
		// again into 101..201 and 202..250.
		if (this.right - this.left > process) {
			AhblezaPairIndelTask task1 = new AhblezaPairIndelTask(this.left,
					this.left + process, phaser, loci, files, indexfiles,
					process, mapqual, basequal, minTum, filters, ref, isBaq,
					callIndel);
			AhblezaPairIndelTask task2 = new AhblezaPairIndelTask(this.left
					+ process + 1, this.right, this.phaser, loci, files,
					indexfiles, process, mapqual, basequal, minTum,
					filters, ref, isBaq, callIndel);
			// invoke blocks until each subtask finishes, so task1 completes before task2 starts.
			SureCallFJPool.GetFJPool().invoke(task1);
			SureCallFJPool.GetFJPool().invoke(task2);

		} else {
			this.loci = process();
		}

		if (isRoot()) {
			// The root waits until every registered child has arrived before it returns loci.
			phaser.arriveAndAwaitAdvance();

			return loci;
		} else {
			phaser.arriveAndDeregister();
			this.left = this.left + this.process;
			return loci;
		}
	}

	@Override
	protected Locus[] process() {
		// temp holds loci[left..right], so pileup index p matches loci[left + p].
		Locus[] temp = new Locus[right - this.left + 1];
		for (int j = this.left; j <= this.right; j++) {
			temp[j - this.left] = (loci[j]);
		}
		SingleSampleFileReader reader = null;
		SingleSampleFileReader reader2 = null;
		try {
			reader = new SingleSampleFileReader(files[0],
					indexfiles[0], ref, filters);

			reader2 = new SingleSampleFileReader(files[1],
					indexfiles[1], ref, filters);
			IndelPileup[] pileups = null;
			IndelPileup[] pileups2 = null;

			pileups = reader.queryIndelFromFiles(temp);
			pileups2 = reader2.queryIndelFromFiles(temp);

			// If either file returns no pileups, nothing is written.
			if (pileups == null || pileups.length == 0 || pileups2 == null || pileups2.length == 0) {
				return loci;
			}

			// Only indices present in both pileup arrays are paired.
			int limit = Math.min(pileups.length, pileups2.length);

			for (int p = 0; p < limit; p++) {
				if (pileups[p] != null && pileups2[p] != null) {
					loci[this.left + p] = getVariants(temp[p], pileups[p],pileups2[p]);
				}
			}

			reader.close();
			reader2.close();

			// Setting the readers to null after closing keeps the finally block from closing them
			// again. On the early return or on an exception they are still non-null, so they are
			// closed there.
			reader = null;
			reader2 = null;
			pileups = null;
			pileups2 = null;

			System.out.println("processed from:"
					+ this.left + "to:" + right);

		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex);
		} finally {
			// Each close has its own try, so a failure closing the first reader does not skip the
			// second.
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				if (reader2 != null) reader2.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		temp = null;
		return loci;
	}

	private Locus getVariants(Locus locus, IndelPileup p1, IndelPileup p2) {

		return locus;

	}
}

package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.LocusPedigreePileup;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.mutation.entityhandlers.SingleSampleFileReader;
import com.telvizo.variants.Algorithms.snppets.PedigreeSnppetCaller;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

/**
 * This class handles the lowest level of granularity for parent-child-child pedigree (SNPPetS) calling workflows
 * Handles pileup triple creation and deregistration from the phaser
 * Delegates task for calling on PedigreePileups to the pedigree caller class
 */
public class PhasedPedigreeSnppetTask extends PhasedPairSnppetTask {

	/**
	 * General constructor for initial per-sample chunk creation
	 * @param phaser - synchronizes threads at higher levels
	 * @param loci - loci to be used
	 * @param bamfiles - bamfiles to query
	 * @param bamindices - bamindices to use for query
	 * @param process - the per-chunk per thread loci size
	 * @param mapqual - per-locus map quality
	 * @param basequal - per-locus base quality
	 * @param minTumor - min count cutoffs for the pileups
	 * @param filt - parameters for L-booster algorithm and SNPPetS scoring
	 * @param ref - referencesequence to use
	 */
	public PhasedPedigreeSnppetTask(Phaser phaser, Locus[] loci,
			String[] bamfiles, String[] bamindices, int process,
			int mapqual, int basequal, int[] minTumor, SnppetsFilter filt,
			ReferenceSequence ref, boolean IsBaq) {
		// Fixed false for the last flag, so this task never runs in whatever mode that flag
		// selects in the pair task.
		super(phaser, loci, bamfiles, bamindices, process, mapqual, basequal, minTumor, filt, ref, IsBaq, false);
	}

	/**
	 * Creates a per-chunk task by passing everything along
	 * @param left
	 * @param right
	 * @param phaser
	 * @param loci
	 * @param bamfiles
	 * @param bamindices
	 * @param process
	 * @param mapqual
	 * @param basequal
	 * @param minTumor
	 * @param filt
	 * @param ref
	 */
	public PhasedPedigreeSnppetTask(int left, int right, Phaser phaser,
			Locus[] loci, String[] bamfiles, String[] bamindices, int process,
			int mapqual, int basequal, int[] minTumor, SnppetsFilter filt,
			ReferenceSequence ref, boolean IsBaq) {
		super(left, right, phaser, loci, bamfiles, bamindices, process, mapqual, basequal,
				minTumor, filt, ref, IsBaq, false);
	}


	/**
	 * Recursive per-locus chunk task generation structure
	 */
	@Override
	protected Locus[] compute() {
		// A range wider than process is split into two pieces at left+process: the first covers
		// process+1 loci and the second takes the rest and may split again. Example: left=0,
		// right=10000, process=3000 gives [0,3000] and [3001,10000].
		if ((right - left) > process)
		{
			// Only the first child includes index left+process, so the locus at the split point is
			// processed once.
			PhasedPedigreeSnppetTask l = new PhasedPedigreeSnppetTask(left, (left + process), phaser, loci, files, indexfiles, process, mapqual, basequal, minTum, filters, ref, isBaq);
			PhasedPedigreeSnppetTask r = new PhasedPedigreeSnppetTask((left + process + 1), right, phaser, loci, files, indexfiles, process, mapqual, basequal, minTum, filters, ref, isBaq);

			// invoke blocks until the child finishes, so the two halves run one after the other
			// rather than in parallel.
			SureCallFJPool.GetFJPool().invoke(l);
			SureCallFJPool.GetFJPool().invoke(r);
		}
		else
		{
			loci = process();
		}

		// The root waits on the phaser until every registered child has arrived, so the loci it
		// returns are complete. Every other task deregisters instead, so the root is not held up
		// by finished chunks.
		if (isRoot()) {
			phaser.arriveAndAwaitAdvance();
			return loci;
		} else {
			phaser.arriveAndDeregister();
			// Changes left after processing is done, which can change what isRoot() reports for
			// this task later.
			left = left + process;
			return loci;
		}
	}

	@Override
	/**
	 * Handles triple pileup generation and Parent - Extreme Tumor Scoring
	 * NOTE: In this case the second file should be IMMEDIATE Child, while the third file should be EXTREME Child
	 */
	protected Locus[] process() {
		//Generate a list of Locus objects
		Locus[] pileuploci = new Locus[this.right - this.left + 1];
		// right is inclusive, so the chunk has right-left+1 loci, copied in order to offset zero.
		for (int i = this.left; i <= this.right; i++) {
			pileuploci[i - this.left] = loci[i];
		}

		try 
		{
			// File order matters. Index 0 is the parent, index 1 is the immediate child and index
			// 2 is the extreme child, which is the order the pedigree pileup receives them.
			SingleSampleFileReader normalBAM = new SingleSampleFileReader(files[0],
					indexfiles[0], mapqual, basequal, ref);

			SingleSampleFileReader immChildBAM = new SingleSampleFileReader(files[1],
					indexfiles[1], mapqual, basequal, ref);

			SingleSampleFileReader extChildBAm = new SingleSampleFileReader(files[2],
					indexfiles[2], mapqual, basequal, ref);

			LocusPileup[] normalPileups = normalBAM.queryPileupFromFiles(pileuploci,isBaq);

			LocusPileup[] ichildPileups = immChildBAM.queryPileupFromFiles(pileuploci,isBaq);

			LocusPileup[] echildPileups = extChildBAm.queryPileupFromFiles(pileuploci,isBaq);

			if (normalPileups != null && ichildPileups != null && echildPileups != null) {

				for (int i = 0; i < normalPileups.length; i++) {

					// A locus is called only when all three samples have a pileup for it.
					// Otherwise it is left as it was.
					if (normalPileups[i] == null || ichildPileups[i] == null || echildPileups[i] == null)
						continue;

					//Create a pileup triple from the respective per-sample pileups
					List<LocusPileup> lp = new ArrayList<LocusPileup>();
					lp.add(normalPileups[i]);
					lp.add(ichildPileups[i]);
					lp.add(echildPileups[i]);

					LocusPedigreePileup trio;
					trio = new LocusPedigreePileup(lp);

					if (trio != null) 
					{

						//Generate Variant calls
						loci[this.left + i] = getPedigreeVariants(pileuploci[i],trio);
					}
				}
			}

			normalPileups = null;
			ichildPileups = null;
			echildPileups = null;
			// The readers are closed only on the success path. If an exception is thrown, they are
			// left open.
			normalBAM.close();
			immChildBAM.close();
			extChildBAm.close();
			normalBAM = null;
			immChildBAM = null;
			extChildBAm = null;

			System.out.println("processed from:" + this.left + "to:" + this.right);

		} catch (Exception e) {
			// An exception here is rethrown, so a failed chunk is not returned as called.
			e.printStackTrace();
			System.out.println("oops");
			throw new RuntimeException(e);
		}

		return loci;

	}

	/**
	 * Calls a pedigree variant and sets the return as an annotation in the locus object
	 * @param locus
	 * @param pileup
	 * @return
	 */
	private Locus getPedigreeVariants(Locus locus, LocusPedigreePileup pileup) {
		// If the caller fails, the original locus is returned unchanged, so one bad locus does not
		// stop the chunk.
		try {
			PedigreeSnppetCaller ts = new PedigreeSnppetCaller(pileup, filters);

			locus = ts.call(locus);

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Error in !" + locus.getChr() + ":" + locus.getStart() + "-" + locus.getStop());

		}

		return locus;
	}

	public static void main(String[] args) {
	}

}

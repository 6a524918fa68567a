package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.mutation.entities.pileup.LocusTrioPileup;
import com.telvizo.mutation.entityhandlers.SingleSampleFileReader;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;
import com.telvizo.variants.Algorithms.snppets.TrioLookupCaller;

import java.util.concurrent.Phaser;

/**
 * This class handles the lowest level of granularity for parent-parent-tumor (SNPPetS) calling workflows
 * Handles pileup triple creation and deregistration from the phaser
 * Delegates task for calling on TrioPileups to the trio caller class
 */
public class PhasedTrioSnppetTask extends PhasedPairSnppetTask {

    /**
     * General constructor for initial per-sample chunk creation
     *
     * @param phaser     - synchronizes threads at higher levels
     * @param loci       - loci to be used
     * @param bamfiles   - bamfiles to query
     * @param bamindices - bamindices to use for query
     * @param process    - the per-chunk per thread loci size
     * @param mapqual    - per-locus map quality
     * @param basequal   - per-locus base quality
     * @param minTumor   - min count cutoffs for the pileups
     * @param filt       - parameters for L-booster algorithm and SNPPetS scoring
     * @param ref        - referencesequence to use
     */
    public PhasedTrioSnppetTask(Phaser phaser, Locus[] loci,
                                String[] bamfiles, String[] bamindices, int process,
                                int mapqual, int basequal, int[] minTumor, SnppetsFilter filt,
                                ReferenceSequence ref, boolean IsBaq) {
        // Fixed false for the last flag, matching the pedigree task.
        super(phaser, loci, bamfiles, bamindices, process, mapqual, basequal, minTumor, filt, ref, IsBaq, false);
    }

    /**
     * Creates a per-chunk task by passing everything along
     *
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
    public PhasedTrioSnppetTask(int left, int right, Phaser phaser,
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
        // A range is split when it holds more than process+1 loci. The split point at left+process
        // belongs to the left half only.
        if ((right - left) > process) {
            PhasedTrioSnppetTask l = new PhasedTrioSnppetTask(left, (left + process), phaser, loci, files, indexfiles, process, mapqual, basequal, minTum, filters, ref, isBaq);
            PhasedTrioSnppetTask r = new PhasedTrioSnppetTask((left + process + 1), right, phaser, loci, files, indexfiles, process, mapqual, basequal, minTum, filters, ref, isBaq);

            // Each invoke call waits for its child, so the halves run one after the other. Each
            // child deregisters from the phaser when it finishes.
            SureCallFJPool.GetFJPool().invoke(l);
            SureCallFJPool.GetFJPool().invoke(r);
        } else {
            loci = process();
        }

        // The root blocks until all registered parties arrive, and then returns the shared loci
        // array with every chunk written.
        if (isRoot()) {
            phaser.arriveAndAwaitAdvance();
            return loci;
        } else {
            phaser.arriveAndDeregister();
            // Shifts left after the work is done. It has no effect on the loci that were already
            // written.
            left = left + process;
            return loci;
        }
    }

    @Override
    /**
     * Handles triple pileup generation and Somatic Scoring
     */
    protected Locus[] process() {
        //Generate a list of Locus objects
        Locus[] pileuploci = new Locus[this.right - this.left + 1];
        // right is inclusive. For example, left=3000 and right=6000 gives a chunk of 3001 loci.
        for (int i = this.left; i <= this.right; i++) {
            pileuploci[i - this.left] = loci[i];
        }

        try {
            // Index 0 is the normal sample, and indices 1 and 2 are the tumor samples. The trio
            // pileup receives them in that order.
            SingleSampleFileReader normalBAM = new SingleSampleFileReader(files[0],
                    indexfiles[0], mapqual, basequal, ref);

            SingleSampleFileReader tum1BAM = new SingleSampleFileReader(files[1],
                    indexfiles[1], mapqual, basequal, ref);

            SingleSampleFileReader tum2BAM = new SingleSampleFileReader(files[2],
                    indexfiles[2], mapqual, basequal, ref);

            LocusPileup[] normalPileups = normalBAM.queryPileupFromFiles(pileuploci, isBaq);

            LocusPileup[] tumor1Pileups = tum1BAM.queryPileupFromFiles(pileuploci, isBaq);

            LocusPileup[] tumor2Pileups = tum2BAM.queryPileupFromFiles(pileuploci, isBaq);

            // If any sample returns no pileup array, the whole chunk is left uncalled.
            if (normalPileups != null && tumor1Pileups != null && tumor2Pileups != null) {

                for (int i = 0; i < normalPileups.length; i++) {

                    // A locus is scored only when all three samples have a pileup for it.
                    if (normalPileups[i] == null || tumor1Pileups[i] == null || tumor2Pileups[i] == null)
                        continue;

                    //Create a pileup triple from the respective per-sample pileups
                    LocusTrioPileup trio = new LocusTrioPileup(normalPileups[i], tumor1Pileups[i], tumor2Pileups[i]);

                    if (trio != null) {

                        //Generate  variant calls
                        loci[this.left + i] = getTrioVariants(pileuploci[i], trio);
                        // The trio is freed right after its call, so the caller must not keep a
                        // reference to it.
                        trio.free();
                    }
                }
            }


            normalPileups = null;
            tumor1Pileups = null;
            tumor2Pileups = null;
            // Readers are closed only when no exception occurs.
            normalBAM.close();
            tum1BAM.close();
            tum2BAM.close();
            normalBAM = null;
            tum1BAM = null;
            tum2BAM = null;

            System.out.println("processed from:" + this.left + "to:" + this.right);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("oops");
            throw new RuntimeException(e);
        }

        return loci;
    }

    /**
     * Calls a trio variant and sets the return as an annotation in the locus object
     *
     * @param locus
     * @param pileup
     * @return
     */
    private Locus getTrioVariants(Locus locus, LocusTrioPileup pileup) {
        try {
            // minAltFreq, minTum and threshold come from the pair task, and the two literal values
            // are passed through as given.
            TrioLookupCaller ts = new TrioLookupCaller(pileup, minAltFreq, minTum, threshold, .001f, 5.0f, filters);
            locus = ts.call(locus);

        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("Error!");
        }

        return locus;
    }


    public static void main(String[] args) {
    }

}

/*
 * Runs SNPPetS variant calling for one sample over a shared array of loci as a fork/join task
 * tree. compute() splits the index range into chunks of at most process+1 loci. Each leaf's
 * process() opens the sample's file, builds a pileup per locus and stores the caller's result back
 * into the same array slot. Every task registers with the shared Phaser when built. Non-root tasks
 * deregister when done, while the root arrives and waits for the phase to advance before returning
 * the array. main wires these together on a target list and writes the resulting VCF entries.
 */
package com.telvizo.variants.Algorithms.tasks.snppetTasks;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.pileup.LocusPileup;
import com.telvizo.mutation.entityhandlers.SingleSampleFileReader;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.snppets.SnppetCaller;
import com.telvizo.variants.Algorithms.snppets.SnppetsFilter;
import com.telvizo.variants.Algorithms.tasks.PhasedTask;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

/**
 * ForkJoin-enabled class to load bamfile and create pileups for a chunk of loci and then process them for variants
 */
public class PhasedSnppetTask extends PhasedTask<Locus[]> {
	private static final long serialVersionUID = 1785904514537052120L;

	public Locus[] getLoci() {
		return loci;
	}

	public void setLoci(Locus[] loci) {
		this.loci = loci;
	}
	/**
	 * Every task in one tree holds this same array, and leaves write only inside their own [left,
	 * right] range, so their writes never overlap.
	 */
	protected Locus[] loci = null;
	protected String files = null;
	protected String indexfiles = null;
	protected ReferenceSequence ref = null;
	/**
	 * Chunk width: a range is split while right-left exceeds this value.
	 */
	private final int process;

	protected final SnppetsFilter filter;

	/**
	 * Creates bamfile query-processing-handler task with the specified parameters
	 * @param phaser
	 * @param loci
	 * @param bamfiles
	 * @param indicies
	 * @param process
	 * @param ref
	 * @param filter
	 */
	public PhasedSnppetTask(Phaser phaser,
			Locus[] loci, String bamfiles, String indicies,
			int process, ReferenceSequence ref, SnppetsFilter filter) {
		// The root covers the whole array. Example: 5000 loci with process=3000 gives root
		// [0,4999], which splits into [0,3000] and [3001,4999].
		this(0, loci.length - 1, phaser, loci, bamfiles, indicies, process, ref, filter);
	}
	/**
	 * Recursive chunk task-handler structure
	 * @param left
	 * @param right
	 * @param phaser
	 * @param loci
	 * @param bamfiles
	 * @param indices
	 * @param process
	 * @param ref
	 * @param filter
	 */
	protected PhasedSnppetTask(int left, int right, Phaser phaser,
			Locus[] loci, String bamfiles, String indices,
			int process, ReferenceSequence ref, SnppetsFilter filter) {
		super(left, right, phaser);
		this.loci = loci;
		this.files = bamfiles;
		this.process = process;
		this.indexfiles = indices;
		this.filter = filter;
		this.ref = ref;
		// Each task counts as a phaser party from construction until compute() ends with an
		// arrival.
		this.phaser.register();
	}

	@Override
	protected Locus[] compute() {
		if ((right - left) > process) {
			PhasedSnppetTask l = new PhasedSnppetTask(left, (left + process),
					phaser, loci, files, indexfiles, process, ref, filter);
			// This child starts at left+process+1, just after the index where the left child ends,
			// so each locus is processed by exactly one task.
			PhasedSnppetTask r = new PhasedSnppetTask((left + process + 1), right,
					phaser, loci, files, indexfiles, process, ref, filter);

			// invoke waits for l to finish before r is submitted, so the two halves run one after
			// the other.
			SureCallFJPool.GetFJPool().invoke(l);
			SureCallFJPool.GetFJPool().invoke(r);
		} else {
			loci = process();
		}
		// The root waits for the phase to advance, so its caller gets the array only once the
		// phaser's registered parties have all arrived.
		if (isRoot()) {
			phaser.arriveAndAwaitAdvance();
			return loci;
		} else {
			phaser.arriveAndDeregister();
			left = left + process;
			return loci;
		}
	}

	@Override
	protected boolean isRoot() {
		// A range is the root only when it spans every index. Example: with 5000 loci only
		// [0,4999] qualifies, and no child of a split can span that much.
		return (right - left) == (loci.length - 1);
	}

	protected Locus[] process() {
		// pileuploci[i] is loci[left+i], the chunk slice in the order the reader queries it.
		Locus[] pileuploci = new Locus[this.right - this.left + 1];
		for (int i = this.left; i <= this.right; i++) {
			pileuploci[i - this.left] = loci[i];
		}
		try {
			//Open bamfile stream and create pileups
			SingleSampleFileReader sampleFile = new SingleSampleFileReader(files,
					indexfiles, this.ref, this.filter);

			// Returned pileups are indexed in step with pileuploci, which lets slot i be written
			// back to loci[left+i].
			LocusPileup[] pileups = sampleFile.queryPileupFromFiles(pileuploci, this.filter.isBaq);

			if (pileups != null) {

				for (int i = 0; i < pileups.length; i++) {

					// A missing locus or pileup leaves that array slot unchanged.
					if (pileuploci[i] == null || pileups[i] == null)
						continue;

					//Call variants and assign

					loci[i + this.left] = getVariants(pileuploci[i], pileups[i]);


					// The pileup is released once its locus has been called, because nothing reads
					// it afterwards.
					pileups[i].free();
				}
			}
			sampleFile.close();


		} catch (Exception e) {
			// A reader or pileup failure is rethrown, so the chunk is not returned as called.
			e.printStackTrace();
			throw new RuntimeException(e);
		}

		return loci;
	}

	/**
	 * Attempts to call variants, returns input locus when variant calling fails
	 * @param locus
	 * @param pileup
	 * @return
	 */
	protected Locus getVariants(Locus locus, LocusPileup pileup) {
		// If the caller throws, the stack trace is printed and the input locus comes back as it
		// was.
		try {

			SnppetCaller ts = new SnppetCaller(pileup, this.filter);
			locus = ts.call(locus);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return locus;
	}


	public static void main(String[] args) {
		String[] files = new String[2];
		files[0] = "E:\\cancerdataFromDonor\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted_13Oct2013_10_21_58_93.bam";
		files[1] = "E:\\cancerdataFromDonor\\FASTqCustomCancerPanel\\2_AAACATCG_Sorted.bam";

		String[] bamindices = new String[2];
		bamindices[0] = "E:\\cancerdataFromDonor\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted_13Oct2013_10_21_58_93.bam.bai";
		bamindices[1] = "E:\\cancerdataFromDonor\\FASTqCustomCancerPanel\\3_AAACATCG_Sorted.bam.bai";
		String gpr = "C:\\agilent\\Agilent_SureCall_2.0.0.10\\Server\\CommonStorage\\gprdesigns\\GPRDesign13823962619351007736577\\00313-1335437889_covered.bed";
		Locus loci = new Locus("chr1", 1, 2444296, 2444508);
		Locus loci1 = new Locus("chr1", 1, 2445410, 2445558);
		Locus loci2 = new Locus("chr1", 1, 2446970, 2447186);
		Locus loci3 = new Locus("chr1", 1, 2449572, 2449733);
		Locus[] loc = new Locus[4];

		loc[0] = loci;
		loc[1] = loci1;
		loc[2] = loci2;
		loc[3] = loci3;
		try {
			// The target file's coordinates replace the four hand-built loci. If reading fails,
			// those four stay in use.
			loc = Locus.getCoords(gpr);
		}
		catch (IOException e) {

			e.printStackTrace();
		}
		String vcf = "C:\\Users\\sampleuser\\test2.vcf";
		ReferenceSequence ref = null;
		try {
			ref = SequenceFactory.MakeReference(
					"C:\\agilent\\Agilent_SureCall_2.0.0.10\\Server\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta");


		}
		catch (IOException e) {

			e.printStackTrace();
		}

		try
		{
			// Opening the writer creates or truncates the output file before calling starts.
			BufferedWriter out = new BufferedWriter(new FileWriter(vcf));
			out.write("\n");
			out.close();

			SnppetsFilter params = new SnppetsFilter();
			PhasedSnppetTask ps = new PhasedSnppetTask(new Phaser(), loc, files[0], bamindices[0], 3000, ref, params);
			// invoke blocks until the root task returns, so getLoci then sees every chunk's
			// results.
			SureCallFJPool.GetFJPool().invoke(ps);
			loc = ps.getLoci();

			ArrayList<Locus> statlist = new ArrayList<Locus>();

			BufferedWriter out1 = new BufferedWriter(new FileWriter(vcf));
			for (Locus var : loc) 
			{
				// Only loci that came back with variants add lines to the output.
				if(var.HasVariants())
				{
					try
					{

						List<VcfEntry> model = var.getVCFEntries(vcf);
						System.out.println("model");
						for(VcfEntry vt: model)
						{
							out1.write(vt.toString() + "\n");
							System.out.println(vt.toString());
						}
						System.out.println("written");
					}
					catch (Exception e1)
					{
						System.out.println("error1");
						e1.printStackTrace();
					}

				}
			}
			out1.close();
			System.out.println("done");

		} 
		catch (Exception e) 
		{

			e.printStackTrace();
			System.out.println("error");
		}

	}
}

/*
 * Calls variants over an array of genomic loci with fork/join tasks that share a Phaser. The root
 * covers every index and keeps splitting its range by a stride of process until a range spans at
 * most process + 1 indices. Each leaf walks its range and, for each locus, pulls one pileup per
 * sample file; for a tumour/normal pair it has SomaticCaller attach candidate variants to that
 * locus object. All tasks share one loci array and each writes only its own indices. Each task
 * registers with the phaser when built, non-root tasks arrive and deregister when done, and the
 * root waits for the phase to advance before returning the filled array.
 */
package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.CandidateVariant;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.collections.CandidateVariants;
import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.mutation.entities.pileup.StrandedPileup;
import com.telvizo.mutation.entityhandlers.MultiSampleFileReader;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.snppets.SingleCaller;
import com.telvizo.variants.Algorithms.snppets.SomaticCaller;

import gnu.trove.list.TByteList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

/**
 * Every task in one tree holds the same loci, files, index files and reference objects; only left
 * and right differ between tasks.
 */
public class PhasedPairSnppetTask extends PhasedTask<GenomicCoordinates[]> {
	private static final long serialVersionUID = -7262882917093989816L;
	/**
	 * Shared by every task in a tree; a leaf stores the called result back at its own index, and
	 * the root returns the array once all work is done.
	 */
	private GenomicCoordinates[] loci;
	private ReferenceSequence ref = null;
	private String[] files = null;
	private String[] indexfiles = null;
	/**
	 * Stride of the split; because splitting needs right - left > process, a leaf can cover up to
	 * process + 1 consecutive loci.
	 */
	private int process = 1;
	private int mapqual = 0;
	private int basequal = 0;
	private int minTum = 0;
	/**
	 * Minimum alternate allele frequency passed to both callers.
	 */
	private float minAltFreq = 0.01f;
	/**
	 * Odds cut-off: an alternate allele whose odds are below it produces no candidate.
	 */
	private float threshold = 0.1f;
	private boolean isBaq;

	public GenomicCoordinates[] getLoci() {
		return loci;
	}

	public void setLoci(GenomicCoordinates[] loci) {
		this.loci = loci;
	}

	public ReferenceSequence getRef() {
		return ref;
	}

	public void setRef(ReferenceSequence ref) {
		this.ref = ref;
	}

	public PhasedPairSnppetTask(Phaser phaser, GenomicCoordinates[] loci, String[] files, String[] indexfiles,
			int process, int mapqual, int basequal, int minTum, ReferenceSequence ref, boolean isBaq) {
		// The public constructor builds the root, whose range runs from 0 to loci.length - 1 so
		// that isRoot recognises it.
		this(0, loci.length - 1, phaser, loci, files, indexfiles, process, mapqual, basequal, minTum, ref, isBaq);
	}

	protected PhasedPairSnppetTask(int left, int right, Phaser phaser, GenomicCoordinates[] loci, String[] files,
			String[] indexfiles, int process, int mapqual, int basequal, int minTum, ReferenceSequence ref,
			boolean isBaq) {
		super(left, right, phaser);
		this.loci = loci;
		this.files = files;
		this.process = process;
		this.indexfiles = indexfiles;
		this.mapqual = mapqual;
		this.basequal = basequal;
		this.minTum = minTum;
		// Each task adds one phaser party as it is built and, unless it is the root, removes it
		// with arriveAndDeregister at the end of compute, so the count drops back once a subtree
		// finishes.
		phaser.register();
		this.ref = ref;
		this.isBaq = isBaq;
	}

	@Override
	protected GenomicCoordinates[] compute() {
		// Split is by a stride of process loci: the left child gets [left, left + process - 1] and the
		// right child gets the rest. With process = 3000 and three loci, no split happens and one
		// task covers every index.
		if (right - left > process) {
			// With 7000 loci, [0,6999] splits into [0,2999] and [3000,6999], which splits again
			// into [3000,5999] and [6000,6999].
			PhasedPairSnppetTask leftTask = new PhasedPairSnppetTask(left, left + process - 1, phaser, loci, files,
					this.indexfiles, process, mapqual, basequal, minTum, ref, isBaq);

			PhasedPairSnppetTask rightTask = new PhasedPairSnppetTask(left + process, right, phaser, loci, files,
					this.indexfiles, process, mapqual, basequal, minTum, ref, isBaq);
			// Children are forked and joined, so a failure in either reaches this task's caller.
			leftTask.fork();
			rightTask.fork();
			leftTask.join();
			rightTask.join();
		} else {
			// process() fills in only loci[left], so the leaf steps left across its whole range.
			int start = left;
			// left doubles as the cursor that process() reads, so it is advanced here and reset
			// afterwards; isRoot compares right - left and would misjudge the width if left were
			// not reset.
			for (; left <= right; left++) {
				// process() returns the same shared array, so this assignment leaves this.loci
				// pointing where it already did.
				this.loci = process();
			}
			left = start;
		}

		if (isRoot()) {
			// The root waits until every registered party, itself included, has arrived for this
			// phase.
			phaser.arriveAndAwaitAdvance();
			return loci;
		} else {
			phaser.arriveAndDeregister();
			left += process;
			return this.loci;
		}
	}

	/**
	 * Builds pileups for loci[left] from all sample files and, when there are exactly two (tumour,
	 * normal), replaces that entry with the called result. Errors are printed and rethrown.
	 */
	private GenomicCoordinates[] process() {

		// A null entry still goes through the reader query but skips calling below.
		GenomicCoordinates loc = loci[left];
		try {
			// A reader is built for each locus and closed right after its query, so concurrent
			// leaves never share a reader.
			MultiSampleFileReader mysamReader = new MultiSampleFileReader(files, this.indexfiles, mapqual, basequal,
					ref);
			Pileup[] pileups = mysamReader.queryPileupFromFiles(loc);
			mysamReader.close();
			// With no pileups the entry is left as it was.
			if (pileups == null) {
				return this.loci;
			}
			// pileups[0] is treated as the tumour sample and pileups[1] as the normal sample.
			if (loc != null && pileups != null && pileups.length == 2) {
				this.loci[left] = getVariants(loc, pileups);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		return this.loci;
	}

	/**
	 * Single-sample calling: runs SingleCaller on one pileup, then builds one candidate for each
	 * alternate allele whose odds reach threshold and whose median value is above 33. Any failure
	 * is printed and the locus is returned without its candidates or hasVariants being set.
	 */
	private GenomicCoordinates getVariants(GenomicCoordinates loc, Pileup pileup) {
		GenomicCoordinates gc = loc;
		try {
			List<CandidateVariant> variants = new ArrayList<CandidateVariant>();
			SingleCaller caller = new SingleCaller(pileup, minAltFreq, threshold, 0.001f, 5.0f);
			caller.call();
			// Every later read uses the caller's updated pileup, not the one passed in.
			pileup = caller.getUpdatedTumourPileup();
			StrandedPileup[] tumourPileups = pileup.getPileup();
			for (int i = 0; i < tumourPileups.length; i++) {

				if (tumourPileups[i].hasAlt()) {
					byte ref = tumourPileups[i].getRefBase();
					int refQual = tumourPileups[i].getQualityForBase(ref);
					TByteList tumourAlts = tumourPileups[i].getAltBases();
					float[] tum_odds = tumourPileups[i].getOdds();
					int genoid = 1;
					for (int k = 0; k < tumourAlts.size(); k++) {
						byte ta = tumourAlts.get(k);
						// An allele is kept only when odds exist and reach threshold; with
						// threshold 0.1, odds of 0.08 skip the allele and odds of 0.12 keep it.
						if (!(tum_odds == null || (tum_odds != null && tum_odds.length < k) || (tum_odds[k] < threshold))) {
							CandidateVariant cv = new CandidateVariant(loc, i, ref);
							// Deletions, marked by the alt byte 'D', also record the base before
							// the position.
							if (ta == (byte) 'D') {
								cv.setPrevBase(tumourPileups[i].getPrevBase());
							}
							cv.setAltAllele(ta);

							cv.setTumorF(tum_odds[k]);
							cv.setTotalCount(tumourPileups[i].getCount());
							int altCount = tumourPileups[i].getCountForBase(ta);
							int rev = tumourPileups[i].getAltRevCount();
							int stra = tumourPileups[i].getAltCount();
							// Strandedness is |altCount - 2 * altRevCount|: 10 alt reads with 3
							// reverse give |10 - 6| = 4, and 10 with 5 reverse give 0.
							cv.setStrandedness(Math.abs(stra - rev - rev));
							cv.setAltCount(altCount);
							cv.setAltQuality(tumourPileups[i].getQualityForBase(ta));
							cv.setRefQuality(refQual);
							// The genotype size counts the reference plus each alternate allele,
							// so two alts give 3.
							cv.setTotalBasesInGenotype(tumourAlts.size() + 1);
							float five = tumourPileups[i].getAverage5primeoffset();
							cv.setFivePrimePos(five);
							float three = tumourPileups[i].getAverage3primeoffset();
							cv.setThreePrimePos(three);
							// The allele's median map value is used, falling back to its quality
							// map value when that is 0.
							float med = tumourPileups[i].baseMedianMap.get(ta);
							if (med == 0)
								med = tumourPileups[i].baseQualityMap.get(ta);
							cv.setMapQ0Reads(med);
							cv.setTumorLodFStar(tumourPileups[i].getLodAlt());
							cv.setNormalF(tumourPileups[i].getLodRef());
							int[] DPFour = tumourPileups[i].getDP4(ta);
							cv.setDp4(DPFour);
							// Only candidates whose value is above 33 are kept: 34 passes and 33
							// does not.
							if (med > 33) {
								variants.add(cv);
							}
						}
					}
				}
			}

			// Candidates are set on the same object that was passed in, so the caller's loci entry
			// sees them.
			if (!variants.isEmpty()) {
				gc.setCandidates(variants);
				gc.setHasVariants(true);
			} else {
				gc.setHasVariants(false);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return gc;
	}

	/**
	 * Somatic calling for a tumour/normal pair: SomaticCaller updates both pileups, then each
	 * tumour position with an alternate allele yields one candidate per tumour alt whose tumour
	 * and normal odds both reach threshold.
	 */
	private GenomicCoordinates getVariants(GenomicCoordinates gc, Pileup[] pileups) {
		List<CandidateVariant> variants = new ArrayList<CandidateVariant>();
		SomaticCaller caller = new SomaticCaller(pileups[0], pileups[1], minAltFreq, threshold, 0.001f, 5.0f);
		caller.call();
		Pileup tumpile = caller.getUpdatedTumourPileup();
		Pileup norPile = caller.getUpdatedNormalPileup();
		StrandedPileup[] tumourPileups = tumpile.getPileup();
		StrandedPileup[] normalPileups = norPile.getPileup();
		for (int i = 0; i < tumourPileups.length; i++) {

			if (tumourPileups[i].hasAlt()) {

				byte ref = tumourPileups[i].getRefBase();
				TByteList tumourAlts = tumourPileups[i].getAltBases();
				// Normal alleles and odds are read with the same index k as the tumour alleles, so
				// they must have at least as many entries as tumourAlts.
				TByteList normalAlts = normalPileups[i].getAltBases();
				float[] tum_odds = tumourPileups[i].getOdds();
				float[] nor_odds = normalPileups[i].getOdds();
				// Positions with no tumour or no normal odds are skipped before indexing into them.
				if (tum_odds == null || tum_odds.length == 0 || nor_odds == null)
					continue;

				for (int k = 0; k < tumourAlts.size(); k++) {
					byte ta = tumourAlts.get(k);
					byte na = normalAlts.get(k);
					// With threshold 0.1, tumour odds of 0.3 with normal odds of 0.05 skip the
					// allele; both at 0.1 or above keep it.
					if ((tum_odds[k] < threshold) || (nor_odds[k] < threshold))
						continue;
					CandidateVariant cv = new CandidateVariant(gc, i, ref);
					cv.setAltAllele(ta);
					// Somatic status is taken per position from the tumour pileup, so every alt at
					// that position gets the same value.
					cv.setSomatic(tumourPileups[i].isSomatic());
					cv.setTumorF(tum_odds[k]);
					cv.setNormalF(nor_odds[k]);
					cv.setTotalCount(tumourPileups[i].getCount());
					// The alt count comes from the tumour count map directly, not from
					// getCountForBase as in the single-sample path.
					cv.setAltCount(tumourPileups[i].baseCountMap.get(ta));
					cv.setTotalBasesInGenotype(tumourAlts.size() + 1);
					float med = tumourPileups[i].baseMedianMap.get(ta);
					if (med == 0)
						med = tumourPileups[i].baseQualityMap.get(ta);
					cv.setMapQ0Reads(med);

					variants.add(cv);

					// This setter runs after the add, which still works because the list holds
					// the same object.
					cv.setTumorLodFStar(tumourPileups[i].getLodAlt());
				}
			}

		}

		// An empty list leaves any earlier candidates on gc untouched but marks the locus as
		// having none.
		if (!variants.isEmpty()) {
			gc.setCandidates(variants);
			gc.setHasVariants(true);
		} else {
			gc.setHasVariants(false);
		}

		return gc;
	}

	@SuppressWarnings("unused")
	private int partition() {
		left = left + 1;
		return left;
	}

	@Override
	protected boolean isRoot() {
		// Only the task covering the whole array has a width of loci.length - 1; with three loci
		// that is left 0 and right 2.
		return right - left == loci.length - 1;
	}

	/**
	 * Runs one tumour/normal pair of alignment files and their indexes over three loci with stride
	 * 3000 on the shared pool. It then writes each candidate's text, one per line, to an output
	 * file and builds entries for every locus that has variants.
	 */
	public static void main(String[] args) {
		String[] st = new String[2];
		st[0] = "E:\\cancerdataFromSampleSource\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted_13Oct2013_10_21_58_93.bam";
		st[1] = "E:\\cancerdataFromSampleSource\\FASTqCustomCancerPanel\\3_AACCGAGA_Sorted_10Oct2013_04_43_24_114.bam";

		String[] idxs = new String[2];
		idxs[0] = "E:\\cancerdataFromSampleSource\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted_13Oct2013_10_21_58_93.bam.bai";
		idxs[1] = "E:\\cancerdataFromSampleSource\\FASTqCustomCancerPanel\\3_AACCGAGA_Sorted_10Oct2013_04_43_24_114.bam.bai";
		String bedPath = "C:\\agilent\\Agilent_SureCall_2.0.0.9\\Server\\CommonStorage\\gprdesigns\\GPRDesign13812815321041528031707\\72-1.covered.bed";
		GenomicCoordinates loc = new GenomicCoordinates("chr1", 1, 2441350, 2441478);
		GenomicCoordinates loc1 = new GenomicCoordinates("chr20", 20, 6750743, 6759766);
		GenomicCoordinates loc2 = new GenomicCoordinates("chr11", 11, 106558244, 106681234);
		GenomicCoordinates[] postions = { loc, loc1, loc2 };

		String vcfPathToWrite = "C:\\Users\\sampleuser\\test2.vcf";

		String refPath = "C:\\agilent\\Agilent_SureCall_2.0.0.9\\Server\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta";
		ReferenceSequence ref = null;
		try {
			// If the reference fails to load, the error is printed and the run continues with ref
			// null.
			ref = SequenceFactory.MakeReference(refPath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		BufferedWriter bw;
		try {
			bw = new BufferedWriter(new FileWriter(vcfPathToWrite));
			// A new Phaser starts with no parties, so the root's own registration is its only
			// party before any split.
			PhasedPairSnppetTask ppt = new PhasedPairSnppetTask(new Phaser(), postions, st, idxs, 3000, 0, 0, 0, ref,
					true);
			SureCallFJPool.GetFJPool().invoke(ppt);

			GenomicCoordinates[] results = ppt.getLoci();
			List entries = new ArrayList<>();
			// The root returns the shared array, so results are read straight from the locus
			// objects.
			for (GenomicCoordinates gc : results) {
				if (gc.HasVariants()) {
					List<CandidateVariant> cd = gc.getCandidates();
					try {
						List entry = CandidateVariants.getEntriesForCandidates(cd, vcfPathToWrite);
						gc.setEntries(entry);
						for (CandidateVariant c : cd) {
							bw.write(c.toString() + "\n");
						}
						entries.addAll(entry);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			bw.close();// Close after all variants added to vcf

		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
}

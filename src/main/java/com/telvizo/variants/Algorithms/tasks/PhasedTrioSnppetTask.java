/*
 * Runs trio variant calling over an array of genomic regions, splitting the index range of the
 * shared loci array across fork/join tasks. Each leaf walks its loci one at a time, opening a
 * MultiSampleFileReader per locus and passing the first three pileups it returns to TrioCaller.
 * Candidates come from the getChild() pileup's alternate bases with the other two samples' odds
 * attached, and each updated coordinate is written back into loci in place. Every task registers
 * with the shared Phaser when built and deregisters when its compute() ends, the top task
 * included.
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
import com.telvizo.variants.Algorithms.snppets.TrioCaller;

import gnu.trove.list.TByteList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

public class PhasedTrioSnppetTask extends PhasedTask<GenomicCoordinates[]> {

	private static final long serialVersionUID = 1592939326791783431L;
	private GenomicCoordinates[] loci;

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

	private ReferenceSequence ref = null;
	private String[] files = null;
	private String[] indexfiles = null;
	/**
	 * Largest difference right − left that a task processes without splitting, so a leaf covers at
	 * most process + 1 loci; the constructor always overwrites the default of 1.
	 */
	private int process = 1;
	private int mapqual = 0;
	private int basequal = 0;
	private int minTum = 0;
	private float minAltFreq = 0.01f;
	/**
	 * Least child odds value an alt needs to become a candidate; it is also passed to TrioCaller.
	 */
	private float threshold = 0.1f;
	private boolean isBaq = false;

	public PhasedTrioSnppetTask(Phaser phaser, GenomicCoordinates[] loci, String[] files, String[] indexfiles,
			int process, int mapqual, int basequal, int minTum, ReferenceSequence ref, boolean isBaq) {
		// The top task spans 0 to loci.length − 1; an empty array gives right −1, so no locus is
		// processed.
		this(0, loci.length - 1, phaser, loci, files, indexfiles, process, mapqual, basequal, minTum, ref, isBaq);
	}

	protected PhasedTrioSnppetTask(int left, int right, Phaser phaser, GenomicCoordinates[] loci, String[] files,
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
		// Each task adds one party here and removes it with arriveAndDeregister at the end of
		// compute().
		phaser.register();
		this.ref = ref;
		this.isBaq = isBaq;
	}

	@Override
	protected GenomicCoordinates[] compute() {

		if ((right - left) > process) {

			// Example: three loci (left 0, right 2) with process 1 split into 0..1 and 2..2; with
			// process 3000, as in main, the top task processes all three itself.
			PhasedTrioSnppetTask task1 = new PhasedTrioSnppetTask(left, left + process, phaser, loci, this.files,
					this.indexfiles, process, mapqual, basequal, minTum, ref, isBaq);
			PhasedTrioSnppetTask task2 = new PhasedTrioSnppetTask(left + process + 1, right, phaser, loci, this.files,
					this.indexfiles, process, mapqual, basequal, minTum, ref, isBaq);
			task1.fork();
			task2.fork();
			task1.join();
			// Joining both children makes this task return only after every locus in its range is
			// done, and rethrows any failure from below.
			task2.join();

		} else {
			loci = process();
		}

		// isRoot() always returns false here, so even the top task only deregisters and never
		// waits on the phaser; a splitting task joins its forked children instead.
		if (this.isRoot()) {
			phaser.arriveAndAwaitAdvance();

			return loci;
		} else {
			phaser.arriveAndDeregister();
			left = left + process;
		}

		return loci;

	}

	/**
	 * Every locus from loci[left] to loci[right] inclusive is processed.
	 */
	private GenomicCoordinates[] process() {

		for (int i = left; i <= right; i++) {
		GenomicCoordinates chunk = loci[i];

		try {

			// A new reader is opened and closed for every locus rather than once per range.
			MultiSampleFileReader mutliSampleFileReader = new MultiSampleFileReader(files, indexfiles, mapqual,
					basequal, ref);
			Pileup[] pileups = mutliSampleFileReader.queryPileupFromFiles(chunk);
			mutliSampleFileReader.close();

			// A null pileup array or a null locus leaves loci[i] as it was.
			if (pileups != null) {

				if ((chunk == null) || (pileups == null)) {
					continue;
				} else {
					// getVariants has no catch of its own, so its failures also land in the catch
					// below.
					loci[i] = getVariants(chunk, pileups);
				}
			}
		}

		catch (Exception e) {
			// The first failure ends the loop, so later loci in this range keep their prior
			// values, and the RuntimeException travels up through join.
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		}

		return loci;
	}

	/**
	 * Expects at least three pileups; positions are walked by the child pileup's index and the
	 * other two sub-pileups are read at the same index, so they need at least as many positions.
	 */
	private GenomicCoordinates getVariants(GenomicCoordinates existingsnpt, Pileup[] pileups) {

		List<CandidateVariant> candidates = new ArrayList<CandidateVariant>();
		TrioCaller trioCaller = new TrioCaller(pileups[0], pileups[1], pileups[2], minAltFreq, threshold, 0.001f, 5.0f);
		trioCaller.call();
		Pileup tmpChildPileup = trioCaller.getChild();
		Pileup tmpMotherPileup = trioCaller.getMother();
		Pileup tmpFatherPileup = trioCaller.getFather();

		StrandedPileup[] tmpChildSubPileup = tmpChildPileup.getPileup();
		StrandedPileup[] tmpMotherSubPileup = tmpMotherPileup.getPileup();
		StrandedPileup[] tmpFatherSubPileup = tmpFatherPileup.getPileup();
		for (int index = 0; index < tmpChildSubPileup.length; index++) {

			// Only positions where the child has an alternate base are examined.
			if (!tmpChildSubPileup[index].hasAlt()) {
				continue;
			} else {
				byte refBase = tmpChildSubPileup[index].getRefBase();
				TByteList childAlts = tmpChildSubPileup[index].getAltBases();
				TByteList motherAlts = tmpMotherSubPileup[index].getAltBases();
				TByteList fatherAlts = tmpFatherSubPileup[index].getAltBases();
				float[] childTumorF = tmpChildSubPileup[index].getOdds();
				float[] motherTumorF = tmpMotherSubPileup[index].getOdds();
				float[] fatherTumorF = tmpFatherSubPileup[index].getOdds();

				boolean hasVariant = true;

				// A position is skipped when the child's odds are missing or empty or either
				// parent's odds are missing; empty parent odds still go on.
				if ((childTumorF == null) || (childTumorF.length == 0) || (motherTumorF == null)
						|| (fatherTumorF == null)) {
					continue;
				}
				// Each child alt needs a matching entry in childTumorF, which is indexed directly.
				for (int tmpIndex = 0; tmpIndex < childAlts.size(); tmpIndex++) {
					byte altBase = childAlts.get(tmpIndex);
					if ((childTumorF[tmpIndex] < threshold)) {
						continue;
					} else {
						CandidateVariant candidate = new CandidateVariant(existingsnpt, index, refBase);
						candidate.setAltAllele(altBase);
						candidate.setSomatic(tmpChildSubPileup[index].isSomatic());
						candidate.setTumorF(childTumorF[tmpIndex]);
						// The child's reference LOD is set first, so the mother's odds copied
						// below replace it.
						candidate.setNormalF(tmpChildSubPileup[index].getLodRef());
						// Parent odds are copied only when tmpIndex is below length − 1: with
						// mother odds of length 2, alt 0 gets motherTumorF[0] and alt 1 keeps the
						// child's reference LOD.
						if (tmpIndex < (motherTumorF.length - 1)) {
							candidate.setNormalF(motherTumorF[tmpIndex]);
						}
						// The father uses the same bound; beyond it fatherF is not set here.
						if (tmpIndex < (fatherTumorF.length - 1)) {
							candidate.setFatherF(fatherTumorF[tmpIndex]);
						}
						candidate.setTotalCount(tmpChildSubPileup[index].getCount());
						// The alt count is read from the child's base count map; every alt passing
						// the odds test becomes a candidate, with no quality cut.
						candidate.setAltCount(tmpChildSubPileup[index].baseCountMap.get(altBase));
						candidate.setTotalBasesInGenotype(childAlts.size() + 1);
						// fall back to the base quality when no median is recorded
						float medianQuality = tmpChildSubPileup[index].baseMedianMap.get(altBase);
						if (medianQuality == 0.0f) {
							medianQuality = tmpChildSubPileup[index].baseQualityMap.get(altBase);
						}
						candidate.setMapQ0Reads(medianQuality);
						// The candidate is added before its LOD field is set; the list holds the
						// same object, so the later value still appears on it.
						candidates.add(candidate);
						candidate.setTumorLodFStar(tmpChildSubPileup[index].getLodAlt());

					}

				}
			}

		}
		// An empty result clears only the flag and leaves any earlier candidate list on the
		// coordinate.
		if (!candidates.isEmpty()) {
			existingsnpt.setCandidates(candidates);
			existingsnpt.setHasVariants(true);
		} else {
			existingsnpt.setHasVariants(false);
		}

		return existingsnpt;
	}

	/**
	 * Runs three chr22 regions against three alignment files with BAQ on and process 3000, writing
	 * each candidate's toString() to the output file, one per line.
	 */
	public static void main(String[] args) {
		String[] files = new String[3];
		files[0] = "C:\\Users\\analyst\\callers\\Trio\\bam\\L004_I003_chr22_child_Sorted_17Oct2013_14_58_33_501.bam";
		files[1] = "C:\\Users\\analyst\\callers\\Trio\\bam\\L004_I004_chr22_father_Sorted_17Oct2013_14_59_01_741.bam";
		files[2] = "C:\\Users\\analyst\\callers\\Trio\\bam\\L004_I005_chr22_mother_Sorted_17Oct2013_14_58_44_996.bam";
		String[] indexes = new String[3];
		indexes[0] = "C:\\Users\\analyst\\callers\\Trio\\bam\\L004_I003_chr22_child_Sorted_17Oct2013_14_58_33_501.bam.bai";
		indexes[1] = "C:\\Users\\analyst\\callers\\Trio\\bam\\L004_I004_chr22_father_Sorted_17Oct2013_14_59_01_741.bam.bai";
		indexes[2] = "C:\\Users\\analyst\\callers\\Trio\\bam\\L004_I005_chr22_mother_Sorted_17Oct2013_14_58_44_996.bam.bai";

		String coveredBed = "C:\\agilent\\" + "Agilent_SureCall_2.0.0.9\\"
				+ "Server" + "\\CommonStorage\\gprdesigns\\GPRDesign13812815321041528031707\\72-1.covered.bed";
		GenomicCoordinates tmpCoord = new GenomicCoordinates("chr22", 22, 18910351, 18910862);
		GenomicCoordinates tmpCoord1 = new GenomicCoordinates("chr22", 22, 51171513, 51179270);
		GenomicCoordinates tmpCoord2 = new GenomicCoordinates("chr22", 22, 51216246, 51219086);
		GenomicCoordinates[] coordinates = { tmpCoord, tmpCoord1, tmpCoord2 };
		String outputfile = "C:\\Users\\analyst\\test2.vcf";

		String refpath = "C:\\agilent\\Agilent_SureCall_2.0.0.9\\Server\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta";
		ReferenceSequence refference = null;
		try {
			// If loading fails, the error is printed and the task still runs with a null
			// reference.
			refference = SequenceFactory.MakeReference(refpath);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		try {

			BufferedWriter bw = new BufferedWriter(new FileWriter(outputfile));
			PhasedTrioSnppetTask task = new PhasedTrioSnppetTask(new Phaser(), coordinates, files, indexes, 3000, 0, 0,
					0, refference, true);
			// invoke blocks until the top task's compute() returns; no task waits on the phaser,
			// so completion rests on the joins.
			SureCallFJPool.GetFJPool().invoke(task);
			GenomicCoordinates[] outLoci = task.getLoci();
			List entries = new ArrayList();
			for (GenomicCoordinates coordinate : outLoci) {
				if (coordinate.HasVariants()) {
					List<CandidateVariant> candidateVariants = coordinate.getCandidates();
					List coordEntries = null;
					try {
						coordEntries = CandidateVariants.getEntriesForTrioCandidates(candidateVariants, outputfile);
						coordinate.setEntries(coordEntries);
						for (CandidateVariant candidateVariant : candidateVariants) {
							bw.write(candidateVariant.toString() + "\n");
						}
						entries.addAll(coordEntries);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			bw.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected boolean isRoot() {
		return false;
	}

}

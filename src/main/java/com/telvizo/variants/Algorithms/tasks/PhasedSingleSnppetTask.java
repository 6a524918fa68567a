/*
 * Finds candidate variants for an array of genomic regions from one sample's alignment files,
 * splitting the index range of the shared loci array across fork/join tasks. Each task registers
 * with a shared Phaser when built and arrives once when done. Leaves copy their slice of loci,
 * query pileups for it through a SingleSampleFileReader, and run SingleCaller on each pileup.
 * Results are written back into the same loci array in place, so the root's return value and
 * getLoci() show every leaf's work once the root has joined its children.
 */
package com.telvizo.variants.Algorithms.tasks;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.CandidateVariant;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.collections.CandidateVariants;
import com.telvizo.mutation.entities.pileup.Pileup;
import com.telvizo.mutation.entities.pileup.StrandedPileup;
import com.telvizo.mutation.entityhandlers.SingleSampleFileReader;
import com.telvizo.variants.Algorithms.factory.SequenceFactory;
import com.telvizo.variants.Algorithms.snppets.SingleCaller;

import gnu.trove.list.TByteList;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

public class PhasedSingleSnppetTask extends PhasedTask<GenomicCoordinates[]> {

	private static final long serialVersionUID = 2559428839237310086L;

	/**
	 * Shared by every task in one tree; each leaf writes only the slots from its own left to
	 * right, so no two tasks write the same slot.
	 */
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

	private String files = null;
	private String indexfiles = null;
	/**
	 * Largest difference right − left that a task processes without splitting, so a leaf covers at
	 * most process + 1 loci; it must not be negative, since with −1 the second child gets its
	 * parent's exact range and splitting never ends.
	 */
	private final int process;
	private int mapqual = 0;
	private int basequal = 0;
	private int minTum = 0;
	private float minAltFreq = 0.01f;
	/**
	 * Both values are fixed and passed to SingleCaller; threshold is also the least odds value an
	 * alt needs to become a candidate.
	 */
	private float threshold = 0.1F;
	private ReferenceSequence ref = null;
	private boolean isBaq = false;

	public PhasedSingleSnppetTask(Phaser phaser, GenomicCoordinates[] loci, String files,
			String indexfiles, int process, int mapqual, int basequal, int minTum, ReferenceSequence ref,boolean isBaq) {
		// The public entry spans the whole array, 0 to loci.length − 1, and that full span is what
		// isRoot() recognises.
		this(0, loci.length - 1, phaser, loci, files, indexfiles, process, mapqual, basequal, minTum, ref,isBaq);
	}

	protected PhasedSingleSnppetTask(int left, int right, Phaser phaser, GenomicCoordinates[] loci, String files,
			String indexfiles, int process, int mapqual, int basequal, int minTum, ReferenceSequence ref,boolean isBaq) {
		super(left, right, phaser);
		this.loci = loci;
		this.files = files;
		this.process = process;
		this.indexfiles = indexfiles;
		this.mapqual = mapqual;
		this.basequal = basequal;
		this.minTum = minTum;
		this.ref = ref;
		this.isBaq = isBaq;
		// Registering here counts each task as a party before it is forked; compute() balances it
		// with exactly one arrive per task.
		phaser.register();
	}

	public boolean isBaq() {
		return isBaq;
	}

	public void setBaq(boolean isBaq) {
		this.isBaq = isBaq;
	}

	@Override
	protected GenomicCoordinates[] compute() {

		// Splits off a leading child covering left to left + process and a second child covering
		// the rest from left + process + 1, so each locus is handled once.
		if ((right - left) > process) {

			// Example: left 0, right 9, process 3 gives children 0..3 and 4..9; the second splits
			// again into 4..7 and 8..9, each handled as a leaf.
			PhasedSingleSnppetTask task1 = new PhasedSingleSnppetTask(left, left + process, phaser, loci, this.files,
					this.indexfiles, process, mapqual, basequal, minTum, ref,isBaq());
			PhasedSingleSnppetTask task2 = new PhasedSingleSnppetTask(left + process + 1, right, phaser, loci,
					this.files, this.indexfiles, process, mapqual, basequal, minTum, ref,isBaq);
			// Both children are forked before either is joined, so they can run in parallel on the
			// pool.
			task1.fork();
			task2.fork();
			task1.join();
			task2.join();

		} else {
			loci = process();
		}

		// A splitting task joins its children, so a leaf's failure reaches the root; the root also
		// waits on the phaser, and its return value is the shared array, filled in place by the
		// children.
		if (this.isRoot()) {
			// Descendants have arrived and deregistered before their joins return, so this wait
			// only blocks on other parties registered with the same phaser.
			phaser.arriveAndAwaitAdvance();

			return loci;
		} else {
			phaser.arriveAndDeregister();
			left += process;
		}

		return loci;

	}

	private GenomicCoordinates[] process() {

		// Copies loci[left..right] into a zero-based chunk for the reader; e.g. left 4, right 7
		// gives a four-element chunk with chunk[0] = loci[4].
		GenomicCoordinates[] chunk = new GenomicCoordinates[right - left + 1];
		for (int index = left; index <= right; index++) {
			chunk[index - left] = loci[index];
		}

		try {

			SingleSampleFileReader singleSampleFileReader = new SingleSampleFileReader(files, indexfiles, mapqual,
					basequal,ref);
			Pileup[] pileups = null;
			// The BAQ flag picks the reader overload; either call returns the pileups for the
			// whole chunk at once.
			if(isBaq)
			{
				 pileups = singleSampleFileReader.queryPileupFromFiles(chunk,isBaq);
			}
			else
			{
				 pileups = singleSampleFileReader.queryPileupFromFiles(chunk);
			}

			// A null result leaves this slice of loci as it was.
			if (pileups != null) {

				for (int index = 0; index < pileups.length; index++) {

					// Regions on chr21, matched without regard to case, are printed to standard
					// output before the null check.
					if((chunk[index] != null) && chunk[index].getChr().equalsIgnoreCase("chr21"))
					{
						System.out.println(chunk[index].toString());
					}
					if ((chunk[index] == null) || (pileups[index] == null)) {
						continue;
                    } else {
						// Pileups line up with chunk by position, so offset index maps back to
						// loci[index + left] in the shared array.
						loci[index + left] = getVariants(chunk[index], pileups[index]);
					}
				}

			}
			// close() is reached only when nothing above has thrown.
			singleSampleFileReader.close();
		}

		catch (Exception e) {
			e.printStackTrace();
			// Wrapping in RuntimeException lets the failure leave compute(), which cannot throw
			// checked exceptions, and reach the joining parent.
			throw new RuntimeException(e);
		}

		return loci;
	}

	/**
	 * Runs SingleCaller on one region's pileup, then for each position with alternate bases turns
	 * every alt whose odds reach threshold into a CandidateVariant with counts, qualities, offsets
	 * and LOD values; existingsnpt itself is mutated and returned.
	 */
	private GenomicCoordinates getVariants(GenomicCoordinates existingsnpt, Pileup pileups) {
		try {
			List<CandidateVariant> candidates = new ArrayList<CandidateVariant>();
			SingleCaller singleCaller = new SingleCaller(pileups, minAltFreq, threshold, 0.001f, 5.0f);
			singleCaller.call();
			StrandedPileup[] tmpPileups = singleCaller.getUpdatedTumourPileup().getPileup();
			for (int index = 0; index < tmpPileups.length; index++) {
				// Positions with no alternate base are released with free() and produce no
				// candidate.
				if (!tmpPileups[index].hasAlt()) {
					tmpPileups[index].free();
					continue;
				} else {
					byte refBase = tmpPileups[index].getRefBase();
					int refQuality = tmpPileups[index].getQualityForBase(refBase);
					TByteList alts = tmpPileups[index].getAltBases();
					float[] tumorF = tmpPileups[index].getOdds();
					boolean hasVariant = true;
					for (int tmpIndex = 0; tmpIndex < alts.size(); tmpIndex++) {
						byte altBase = alts.get(tmpIndex);
						// Odds are matched to alts by index; an alt with no odds entry is skipped
						// rather than failing.
						if ((tumorF == null) || (!(tumorF.length > tmpIndex))) {
							continue;
						}
						// With threshold 0.1, odds of 0.05 are dropped while 0.1 or more go on.
						if (tumorF[tmpIndex] < threshold) {
							continue;
						} else {
							// index is the position's offset within the stranded pileup array.
							CandidateVariant candidate = new CandidateVariant(existingsnpt, index, refBase);
							// deletions also record the base preceding them
							if(altBase=='D')
							{
								candidate.setPrevBase(tmpPileups[index].getPrevBase());
							}
							candidate.setAltAllele(altBase);
							candidate.setTumorF(tumorF[tmpIndex]);

							candidate.setTotalCount(tmpPileups[index].getCount());

							int tmpAltCount = tmpPileups[index].getCountForBase(altBase);
							int tmpAltRevCount = tmpPileups[index].getAltRevCount();
							// Strandedness is |altCount − 2 × altRevCount|; e.g. altCount 10 and
							// altRevCount 3 give |10 − 3 − 3| = 4.
							candidate.setStrandedness(Math.abs(tmpPileups[index].getAltCount()-tmpAltRevCount-tmpAltRevCount));
							candidate.setAltCount(tmpAltCount);
							candidate.setAltQuality(tmpPileups[index].getQualityForBase(altBase));
							candidate.setRefQuality(refQuality);
							// Genotype size counts the reference base plus every alt at the
							// position, so two alts give 3.
							candidate.setTotalBasesInGenotype(alts.size() + 1);
							candidate.setFivePrimePos(tmpPileups[index].getAverage5primeoffset());
							candidate.setThreePrimePos(tmpPileups[index].getAverage3primeoffset());
							// fall back to the base quality when no median is recorded
							float medianQuality = tmpPileups[index].baseMedianMap.get(altBase);
							if (medianQuality == 0.0f) {
								medianQuality = tmpPileups[index].baseQualityMap.get(altBase);
							}
							candidate.setMapQ0Reads(medianQuality);
							candidate.setTumorLodFStar(tmpPileups[index].getLodAlt());
							candidate.setNormalF(tmpPileups[index].getLodRef());
							candidate.setDp4(tmpPileups[index].getDP4(altBase));
							// Only candidates whose quality value is above 33 are kept; exactly 33
							// is dropped even though the candidate has been fully built.
							if(medianQuality>33)
							{
							candidates.add(candidate);
							}
						}

					}
				}

			}
			// When nothing passes, only the flag is cleared and any candidate list already on the
			// coordinate is left in place.
			if (!candidates.isEmpty()) {
				existingsnpt.setCandidates(candidates);
				existingsnpt.setHasVariants(true);
			} else {
				existingsnpt.setHasVariants(false);
			}

		}

		catch (Exception e) {
			// A failure is printed and swallowed, so the coordinate comes back without its
			// candidates or flag set by this call.
			e.printStackTrace();
		}
		return existingsnpt;
	}

	@SuppressWarnings("unused")
	private GenomicCoordinates getVariantsWithIndels(GenomicCoordinates existingsnpt, Pileup pileups) {

		return existingsnpt;
	}

	@Override
	protected boolean isRoot() {
		// Only a task spanning the whole array counts as root, since each child's range is
		// narrower than its parent's.
		return (right - left) == (loci.length - 1);
	}

	private int partition() {
		return (left = left + process);
	}

	/**
	 * Runs one region from a single alignment file with BAQ on and process 3000, then writes each
	 * found candidate's toString() to the output file, one per line.
	 */
	public static void main(String[] args) {
		String[] files = new String[2];

		files[0] = "C:\\Users\\analyst\\Desktop\\tiny_trio\\B907_2__Sorted_09Oct2013_08_14_24_358.bam";
		files[0] =
				"E:\\cancerdataFromCollaborator\\FASTqCustomCancerPanel\\1_AAACATCG_Sorted_13Oct2013_10_21_58_93.bam";
		files[1] =
				"E:\\cancerdataFromCollaborator\\FASTqCustomCancerPanel\\2_AAACATCG_Sorted.bam";
		String[] indexes = new String[2];
		indexes[0] = "C:\\Users\\analyst\\Desktop\\tiny_trio\\B907_2__Sorted_09Oct2013_08_14_24_358.bam.bai";
		indexes[1] =
				"E:\\cancerdataFromCollaborator\\FASTqCustomCancerPanel\\3_AAACATCG_Sorted.bam.bai";

		String coveredBed =
				"C:\\agilent\\" + "Agilent_SureCall_2.0.0.9\\"
						+ "Server" + "\\CommonStorage\\gprdesigns\\GPRDesign13812815321041528031707\\72-1.covered.bed";

		GenomicCoordinates tmpCoord = new GenomicCoordinates("chr3", 3, 30691880, 30713126);

		GenomicCoordinates[] coordinates = { tmpCoord };
		String outputfile = "C:\\Users\\analyst\\test2.vcf";

		String refpath = "C:\\agilent\\Agilent_SureCall_2.0.0.10\\Server\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta";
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
			PhasedSingleSnppetTask task = new PhasedSingleSnppetTask(new Phaser(), coordinates, files[0], indexes[0],
					3000, 0, 0, 0, refference,true);
			// invoke blocks until the root's compute() returns; getLoci() then reads the same
			// array that was passed in, filled in place.
			SureCallFJPool.GetFJPool().invoke(task);
			GenomicCoordinates[] outLoci = task.getLoci();
			List entries = new ArrayList();
			for (GenomicCoordinates coordinate : outLoci) {
				if (coordinate.HasVariants()) {
					List<CandidateVariant> candidateVariants = coordinate.getCandidates();
					List coordEntries = null;
					// A failure while building entries for one coordinate is printed and the loop
					// moves on to the next.
					try {
						coordEntries = CandidateVariants.getEntriesForCandidates(candidateVariants, outputfile);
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

}

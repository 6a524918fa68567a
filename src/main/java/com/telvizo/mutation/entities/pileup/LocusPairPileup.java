/*
 * Builds a tumor/normal paired pileup over one locus: one LocusBasePairedPileup slot per reference
 * position. Each slot gets its reference base and is then fed the aligned bases of every accepted
 * read, with sample id 0 for tumor reads and 1 for normal reads. The first constructor fills the
 * slots by walking each read's CIGAR with a shared four-int state array, passing each element to
 * the match, deletion or insertion updater, with base qualities optionally recalculated through
 * ProfileHMM. PostProcessPileups must run after the slots are filled: it drops variant-free slots,
 * records candidate slot indices per sample, and groups adjacent indel slots into deletion
 * reference strings and insertion alt strings keyed by each run's first slot index. The second
 * constructor instead wraps two existing LocusPileup objects, which PostProcessPairPileups
 * post-processes.
 */
package com.telvizo.mutation.entities.pileup;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.variants.Algorithms.snppets.ProfileHMM;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.util.List;

public class LocusPairPileup {
	private Locus locus = null;
	/**
	 * One slot per locus position, slot i describing reference position locus start + i;
	 * PostProcessPileups sets slots without variants to null, so readers after that step must
	 * check for null.
	 */
	private LocusBasePairedPileup[] pileup = null;
	/**
	 * Reads below this mapping quality are rejected by isValid; the value is also handed to every
	 * slot and to each UpdatePileup call.
	 */
	private int minMapQual;
	private int minBaseQual;

	/**
	 * Upper-cased reference bytes; slot i takes seq[i] as its reference base, so the array must be
	 * at least as long as the locus.
	 */
	private byte[] seq;
	/**
	 * Kept after construction because MakeDelRef fetches reference bases from it during
	 * PostProcessPileups.
	 */
	private ReferenceSequence ref;
	/*
	 * Candidate SNP locations at index 0 are from tumor samples, 1 from normal
	 * samples
	 */
	private TIntList[] candidateSNPs = null;

	/*
	 * Candidate positions with insertions
	 */
	private TIntList[] candidateIns = null;

	/*
	 * Candidate positions with deletions
	 */
	private TIntList[] candidateDels = null;

	/*
	 * Map of insertions for the tumor sample
	 */

	private TIntObjectHashMap<String> altInsTum = null;

	/*
	 * Map of deletions for the tumor sample
	 */
	private TIntObjectHashMap<String> delRefTum = null;

	/*
	 * Map of insertions for the normal sample
	 */
	private TIntObjectHashMap<String> altInsNorm = null;

	/*
	 * Map of deletions for the normal sample
	 */
	private TIntObjectHashMap<String> delRefNorm = null;

	private int readDepthFilter;

	/**
	 * Index 0 holds the tumor pileup and index 1 the normal one when set by the second
	 * constructor; PostProcessPairPileups requires exactly these two.
	 */
	private LocusPileup[] componentPileups;

	/**
	 * PostProcessPairPileups acts only when this flag is true and componentPileups is non-null.
	 */
	private boolean hasComponents;

	/**
	 * Slots may be null once PostProcessPileups has run, and the whole array is null after free.
	 */
	public LocusBasePairedPileup[] getPileup() {
		return pileup;
	}

	public void setPileup(LocusBasePairedPileup[] pileup) {
		this.pileup = pileup;
	}

	/**
	 * Each list holds pileup slot indices, not chromosome positions, in the ascending order
	 * PostProcessPileups adds them.
	 */
	public TIntList[] getCandidateSNPs() {
		return candidateSNPs;
	}

	public void setCandidateSNPs(TIntList[] candidateSNPs) {
		this.candidateSNPs = candidateSNPs;
	}

	public TIntList[] getCandidateDels() {
		return candidateDels;
	}

	public void setCandidateDels(TIntList[] candidateDels) {
		this.candidateDels = candidateDels;
	}

	public TIntList[] getCandidateIns() {
		return candidateIns;
	}

	public void setCandidateIns(TIntList[] candidateIns) {
		this.candidateIns = candidateIns;
	}

	public boolean isHasComponents() {
		return hasComponents;
	}

	public void setHasComponents(boolean hasComponents) {
		// Turning the flag off drops any stored components; turning it on keeps them.
		if (!hasComponents) {
			componentPileups = null;
		}
		this.hasComponents = hasComponents;
	}

	/**
	 * Null unless the second constructor or the setter stored components.
	 */
	public LocusPileup[] getComponentPileups() {
		return componentPileups;
	}

	public void setComponentPileups(LocusPileup[] componentPileups) {
		this.componentPileups = componentPileups;
	}

	/**
	 * Reads are processed before this returns, so the slots hold all counts and PostProcessPileups
	 * can run next; an unreadable reference raises IOException.
	 */
	public LocusPairPileup(Locus locus, List<SAMRecord> tumorReads, List<SAMRecord> normalReads, int minMapQual,
			int minBaseQual, int readDepthFilter, ReferenceSequence ref, boolean recalculateBAQ) throws IOException {
		this.locus = locus;
		int len = locus.getLength();
		pileup = new LocusBasePairedPileup[len];
		int start = locus.getStart();

		this.minMapQual = minMapQual;
		this.minBaseQual = minBaseQual;
		this.readDepthFilter = readDepthFilter;
		candidateSNPs = new TIntList[] { new TIntArrayList(), new TIntArrayList() };
		candidateDels = new TIntList[] { new TIntArrayList(), new TIntArrayList() };
		candidateIns = new TIntList[] { new TIntArrayList(), new TIntArrayList() };
		this.ref = ref;

		try {
			// The span runs from one before the locus start to one past its stop, as
			// ReferenceSequence counts them; only its first len bytes are read below.
			seq = ref.getSequence(locus.getChr(), locus.getStart() - 1, locus.getStop() + 1);
			seq = new String(seq).toUpperCase().getBytes();
		} catch (IOException ioe) {
			throw ioe;
		}

		for (int i = 0; i < len; i++) {
			// Slot index and chromosome position differ by the fixed offset start.
			this.pileup[i] = new LocusBasePairedPileup((start + i), minMapQual, minBaseQual);
			this.pileup[i].setRefBase(seq[i]);
		}

		// With recalculateBAQ false each read's own base qualities are used instead of
		// BAQ-adjusted ones.
		if (recalculateBAQ)
			this.UpdatePileupsWithBaq(tumorReads, normalReads, true);
		else
			this.UpdatePileupsWithBaq(tumorReads, normalReads, false);
	}

	/**
	 * Builds slots carrying only reference bases and counts no reads; quality settings, reference
	 * and sequence all come from the tumor pileup, and PostProcessPairPileups later requires both
	 * inputs to have the same locus length.
	 */
	public LocusPairPileup(LocusPileup tum, LocusPileup norm) throws Exception {
		locus = tum.getLocus();
		int len = locus.getLength();
		pileup = new LocusBasePairedPileup[len];
		int start = locus.getStart();

		this.minMapQual = tum.getMinMapQual();
		this.minBaseQual = tum.getMinBaseQual();
		this.readDepthFilter = tum.getReadDepthFilter();
		candidateSNPs = new TIntList[] { new TIntArrayList(), new TIntArrayList() };
		candidateDels = new TIntList[] { new TIntArrayList(), new TIntArrayList() };
		candidateIns = new TIntList[] { new TIntArrayList(), new TIntArrayList() };
		this.ref = tum.getRef();

		seq = tum.getSeq();

		for (int i = 0; i < len; i++) {
			this.pileup[i] = new LocusBasePairedPileup((start + i), minMapQual, minBaseQual);
			this.pileup[i].setRefBase(seq[i]);
		}

		componentPileups = new LocusPileup[2];
		componentPileups[0] = tum;
		componentPileups[1] = norm;
		hasComponents = true;
	}

	private void UpdatePileupsWithBaq(List<SAMRecord> tumorReads, List<SAMRecord> normalReads, boolean toBaQ) {

		// One model is built per call and reused for every read of both samples.
		ProfileHMM profileHmm = new ProfileHMM(40.0, ref, locus.getChr());
		ProfileHMM.CalculationMode calcMode = ProfileHMM.CalculationMode.RECALCULATE;
		ProfileHMM.QualityMode qualMode = ProfileHMM.QualityMode.DONT_MODIFY;
		int pos = -1;

		for (SAMRecord read : tumorReads) {
			if (!this.isValid(read))
				continue;

			try {

				Cigar cigar = read.getCigar();

				List<CigarElement> cigarElements = cigar.getCigarElements();

				// Reads starting before the locus are placed from the locus start; later reads
				// from their own alignment start.
				pos = Math.max(locus.getStart(), read.getAlignmentStart());

				// Number of read bases to skip before the first base at the locus; negative when
				// the read starts after the locus start, hence the clamp to zero. Example: read
				// start 120, locus start 110 gives -10, clamped to 0.
				int ind = getStartBaseIndex(read, cigarElements);

				if (ind < 0)
					ind = 0;

				// state[0] is the reference position of the next slot to fill, advanced by match
				// and deletion elements; state[1] counts read bases passed, starting from the skip
				// above, advanced by match, insertion and soft-clip elements; state[2] grows with
				// every element; state[3] falls with insertions, rises with deletions and is
				// handed to each UpdatePileup call.
				int[] state = new int[] { pos, // current position
						ind, // current index
						0, // avg index of current indels
						0 // current index in array window
				};

				// False until the first element that reaches past the skipped read bases; from
				// then on every element takes the end-map branch of its updater.
				boolean updatePos = false;

				byte[] baseq = null;
				// BAQ qualities are computed against the reference from the read's alignment start
				// to one past its end.
				if (toBaQ) {
					baseq = profileHmm.baqRead(read,
							ref.getSequence(locus.getChr(), read.getAlignmentStart(), read.getAlignmentEnd() + 1),
							calcMode, qualMode);
				} else
					baseq = read.getBaseQualities();

				for (int i = 0; i < cigarElements.size(); i++) {
					try {
						CigarElement cigarel = cigarElements.get(i);

						if (cigarel.getOperator().equals(CigarOperator.M)
								|| cigarel.getOperator().equals(CigarOperator.EQ)) {
							updatePos = UpdatePileupForMatch(read, cigarel, baseq, state, updatePos, 0);
						} else if (cigarel.getOperator().equals(CigarOperator.D)) {
							updatePos = UpdatePileupForDels(read, cigarel, baseq, state, updatePos, 0);
						} else if (cigarel.getOperator().equals(CigarOperator.I)
								|| cigarel.getOperator().equals(CigarOperator.S)) {
							updatePos = UpdatePileupForIns(read, cigarel, baseq, state, updatePos, 0);
						}

					} catch (Exception e) {
						// A failing element is printed and the walk goes on with the read's next
						// element.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// reads that fail to process are skipped
			}
		}

		// Same walk as the tumor loop with sample id 1, but with no per-element catch, so one
		// failing element abandons the rest of that read.
		for (SAMRecord read : normalReads) {
			if (!this.isValid(read))
				continue;

			try {

				Cigar cigar = read.getCigar();

				List<CigarElement> cigarElements = cigar.getCigarElements();

				pos = Math.max(locus.getStart(), read.getAlignmentStart());

				int ind = getStartBaseIndex(read, cigarElements);

				if (ind < 0)
					ind = 0;

				int[] state = new int[] { pos, // current position
						ind, // current index
						0, // avg index of current indels
						0 // current index in array window
				};

				boolean updatePos = false;

				byte[] baseq = null;
				if (toBaQ) {
					baseq = profileHmm.baqRead(read,
							ref.getSequence(locus.getChr(), read.getAlignmentStart(), read.getAlignmentEnd() + 1),
							calcMode, qualMode);
				} else
					baseq = read.getBaseQualities();

				for (int i = 0; i < cigarElements.size(); i++) {
					CigarElement cigarel = cigarElements.get(i);
					if (cigarel.getOperator().equals(CigarOperator.M)
							|| cigarel.getOperator().equals(CigarOperator.EQ)) {
						updatePos = UpdatePileupForMatch(read, cigarel, baseq, state, updatePos, 1);
					} else if (cigarel.getOperator().equals(CigarOperator.D)) {
						updatePos = UpdatePileupForDels(read, cigarel, baseq, state, updatePos, 1);
					} else if (cigarel.getOperator().equals(CigarOperator.I)
							|| cigarel.getOperator().equals(CigarOperator.S)) {
						updatePos = UpdatePileupForIns(read, cigarel, baseq, state, updatePos, 1);
					}

				}
			} catch (Exception e) {
				// reads that fail to process are skipped
			}
		}
	}

	/**
	 * Starts from the reference distance between the read's alignment start and the locus start
	 * and walks whole CIGAR elements until the reference pointer reaches it. Insertions and soft
	 * clips add their lengths to the count, an insertion moves the pointer by one, M and D move
	 * only the pointer, hard clips do nothing and other operators move both. Example: alignment
	 * start 100, locus start 110, CIGAR 5S45M gives 10 + 5 = 15. A read starting after the locus
	 * fails the first check and returns its negative distance.
	 */
	private int getStartBaseIndex(SAMRecord read, List<CigarElement> cigarElements) {
		int pos = locus.getStart() - read.getAlignmentStart();
		int startBaseCtr = pos;
		int locusPtr = 0;

		for (CigarElement cigarel : cigarElements) {
			int cigarLen = cigarel.getLength();
			CigarOperator op = cigarel.getOperator();

			if (locusPtr >= pos)
				break;
			switch (op) {
			case M:
				locusPtr += cigarLen;
				break;
			case D:
				locusPtr += cigarLen;
				break;
			case I:
				startBaseCtr += cigarLen;
				locusPtr++;
				break;
			case S:
				startBaseCtr += cigarLen;
				break;
			case H:
				break;
			default:
				locusPtr += cigarLen;
				startBaseCtr += cigarLen;
			}
		}

		return startBaseCtr;
	}

	private boolean UpdatePileupForIns(SAMRecord read, CigarElement cigarel, byte[] baseq, int[] state,
			boolean updatePos, int sampleId) {
		boolean toUpdate = updatePos;
		int cigarLen = cigarel.getLength();
		int[] posBP = new int[2];
		int maxEnd = -1;
		posBP[0] = state[0] - locus.getStart();
		maxEnd = Math.min(read.getAlignmentEnd(), locus.getStop());
		// update array for only start and end position
		if (!updatePos) {
			// start map
			int shiftLen = 0;
			shiftLen = cigarLen + state[2] - state[1]; // aligned base
															// count

			if (shiftLen > 0) {
				// update array
				toUpdate = true;
				posBP[1] = Math.min(maxEnd - locus.getStart(), posBP[0] + shiftLen);

				for (int i = posBP[0]; i < posBP[1]; i++) {
					pileup[i].UpdatePileup(read, minBaseQual, minMapQual, cigarel.getOperator(), baseq, state[3],
							sampleId);
				}

				state[1] += shiftLen; // increment aligned base count
				state[2] += shiftLen;
				state[3] -= shiftLen; // decrement read base remaining
			} else {
				// only indels
				state[2] += cigarel.getLength(); // increment StartBase count
				state[3] -= cigarel.getLength(); // decrement read base
															// remaining
			}
		} else {
			// end map
			int minLen = Math.min(cigarel.getLength(), read.getReadLength() - state[1]);
			posBP[1] = Math.min(maxEnd - locus.getStart(), posBP[0] + minLen);

			for (int i = posBP[0]; i < posBP[1]; i++) {
				pileup[i].UpdatePileup(read, minBaseQual, minMapQual, cigarel.getOperator(), baseq, state[3],
						sampleId);
			}

			state[1] += minLen; // increment aligned base count
			state[2] += minLen;
			state[3] -= minLen; // decrement read base remaining

		}

		return toUpdate;
	}

	/**
	 * Handles D elements: they advance state[0] and state[3] but never state[1], as no read bases
	 * are consumed. Both branches bound the filled slots by the read's alignment end and the locus
	 * stop, as the insertion updater does, and the end-map span is still capped at readLength -
	 * state[1].
	 */
	private boolean UpdatePileupForDels(SAMRecord read, CigarElement cigarel, byte[] baseq, int[] state,
			boolean updatePos, int sampleId) {
		boolean toUpdate = updatePos;
		int cigarLen = cigarel.getLength();
		int[] posBP = new int[2];
		int maxEnd = -1;
		posBP[0] = state[0] - locus.getStart();
		maxEnd = Math.min(read.getAlignmentEnd(), locus.getStop());
		// state is array of
		// state[0] = current position on chromosome
		// state[1] = aligned base count
		// state[2] = total read length for normal cigar elements
		// state[3] = avg previous pos for indels
		if (!updatePos) {
			// if cigar type "D" then only "I" and "D" type will progress
			// start map
			int shiftLen = 0;
			shiftLen = cigarLen + state[2] - state[1]; // aligned base
														// count

			if (shiftLen > 0) {
				// update array
				toUpdate = true;
				posBP[1] = Math.min(maxEnd - locus.getStart(), posBP[0] + shiftLen);

				for (int i = posBP[0]; i < posBP[1]; i++) {
					pileup[i].UpdatePileup(read, minBaseQual, minMapQual, cigarel.getOperator(), baseq, state[3],
							sampleId);
				}

				state[0] += shiftLen; // increment mapping base count
				state[2] += shiftLen;
				state[3] += shiftLen;
			} else {
				// only indels
				state[2] += cigarel.getLength(); // increment StartBase count
				state[3] += cigarel.getLength(); // increment indel count
			}
		} else {
			// end map
			int minLen = Math.min(cigarel.getLength(), read.getReadLength() - state[1]);
			posBP[1] = Math.min(maxEnd - locus.getStart(), posBP[0] + minLen);

			for (int i = posBP[0]; i < posBP[1]; i++) {
				pileup[i].UpdatePileup(read, minBaseQual, minMapQual, cigarel.getOperator(), baseq, state[3],
						sampleId);
			}

			state[0] += minLen; // increment mapping base count
			state[2] += minLen;
			state[3] += minLen;

		}

		return toUpdate;
	}

	/**
	 * Handles M and = elements, advancing both the reference position and the read-base count.
	 * Example: read aligned 100 to 149 as 50M, locus 110 to 130, state starts [110, 10, 0, 0];
	 * shiftLen is 50 + 0 - 10 = 40 and maxEnd is min(149, 131) = 131, so slots 0 through 20 are
	 * filled and state becomes [150, 50, 40, 0].
	 */
	public boolean UpdatePileupForMatch(SAMRecord read, CigarElement cigarel, byte[] baseq, int[] state,
			boolean updatePos, int sampleId) {
		boolean toUpdate = updatePos;
		int cigarLen = cigarel.getLength();
		int[] posBP = new int[2];
		int maxEnd = -1;
		posBP[0] = state[0] - locus.getStart();
		// The bound uses locus stop + 1, so a match can reach the slot at the locus stop, one
		// further than the indel updaters reach.
		maxEnd = Math.min(read.getAlignmentEnd(), locus.getStop() + 1);
		// state is array of
		// state[0] = current position on chromosome
		// state[1] = aligned base count
		// state[2] = total read length for normal cigar elements
		// state[3] = avg previous pos for indels

		if (updatePos == false) {
			// start map

			int shiftLen = 0;
			shiftLen = cigarLen + state[2] - state[1]; // aligned base
														// count

			if (shiftLen > 0) {
				// update array
				toUpdate = true;
				posBP[1] = Math.min(maxEnd - locus.getStart(), posBP[0] + shiftLen);

				for (int i = posBP[0]; i < posBP[1]; i++) {
					pileup[i].UpdatePileup(read, minBaseQual, minMapQual, cigarel.getOperator(), baseq, state[3],
							sampleId);
				}

				state[0] += shiftLen; // increment mapping base count
				state[1] += shiftLen; // increment aligned base count
				state[2] += shiftLen;
			} else {
				// only indels
				state[2] += cigarel.getLength(); // increment StartBase count
			}
		} else {
			// end map
			int minLen = Math.min(cigarel.getLength(), read.getReadLength() - state[1]);
			posBP[1] = Math.min(maxEnd - locus.getStart(), posBP[0] + minLen);

			for (int i = posBP[0]; i < posBP[1]; i++) {
				pileup[i].UpdatePileup(read, minBaseQual, minMapQual, cigarel.getOperator(), baseq, state[3],
						sampleId);
			}

			state[0] += minLen; // increment mapping base count
			state[1] += minLen; // increment aligned base count
			state[2] += minLen;
		}

		return toUpdate;
	}

	/**
	 * Rejects unmapped reads, reads failing vendor quality checks and reads whose mapping quality
	 * is below minMapQual; a quality equal to the threshold passes.
	 */
	public boolean isValid(SAMRecord read) {
		if (read.getReadUnmappedFlag()
				|| read.getMappingQuality() < minMapQual
				|| read.getReadFailsVendorQualityCheckFlag())
			return false;

		return true;
	}

	/**
	 * Returns false when there are no components, when the array does not hold exactly two, or
	 * when their locus lengths differ, and true after both have run their own PostProcessPileups.
	 * This object's own slots are not post-processed here.
	 */
	public boolean PostProcessPairPileups() throws IOException {
		if (componentPileups != null && this.isHasComponents()) {
			LocusPileup[] comp = this.getComponentPileups();
			if (comp == null) {
				return false;
			}
			if (comp.length != 2 || (comp[0].getLocus().getLength() != comp[1].getLocus().getLength()))
				return false;

			comp[0].PostProcessPileups();

			comp[1].PostProcessPileups();

			this.componentPileups[0] = comp[0];
			this.componentPileups[1] = comp[1];
			return true;
		}

		return false;
	}

	/**
	 * Run it once, after the slots are filled: it sets variant-free slots to null, and the loop
	 * below calls methods on every slot.
	 */
	public void PostProcessPileups() throws IOException {

		LocusBasePairedPileup p;
		for (int i = 0; i < pileup.length; i++) {
			p = pileup[i];

			if (!p.hasVariants()) {
				pileup[i] = null;
			} else {
				if (p.hasVariants(0))
					candidateSNPs[0].add(i);

				if (p.hasVariants(1))
					candidateSNPs[1].add(i);

				// An indel slot counts as a deletion when hasDel is true for that sample and
				// otherwise as an insertion, so each indel slot lands in exactly one of the two
				// lists per sample.
				if (p.hasIndels(0)) {
					if (p.hasDel(0))
						candidateDels[0].add(i);
					else
						candidateIns[0].add(i);
				}

				if (p.hasIndels(1)) {
					if (p.hasDel(1))
						candidateDels[1].add(i);
					else
						candidateIns[1].add(i);
				}
			}
		}

		// Grouping runs only if either sample has some indel candidate, and each sample's pass
		// also needs its own SNP candidate list to be non-empty.
		boolean processIndels = !(candidateIns[0].isEmpty() && candidateDels[0].isEmpty()
				&& candidateIns[1].isEmpty() && candidateDels[1].isEmpty());

		if (!candidateSNPs[0].isEmpty() && processIndels) {
			LocusBasePairedPileup prev = null;

			int size = candidateSNPs[0].size();

			int prevDelStart = -1;
			int prevInsStart = -1;
			TIntList da = null;
			TIntList ia = null;

			if (!candidateDels[0].isEmpty()) {
				// diff gives the gaps between neighbouring candidate indices. The deletion and
				// insertion groupings treat a gap above 1 as the boundary between separate indels.
				da = diff(candidateDels[0], 1);
				delRefTum = new TIntObjectHashMap<String>();

				if (!candidateIns[0].isEmpty()) {
					altInsTum = new TIntObjectHashMap<String>();
					ia = diff(candidateIns[0], 1);
				}

			} else {
				if (!candidateIns[0].isEmpty()) {
					altInsTum = new TIntObjectHashMap<String>();
					ia = diff(candidateIns[0], 1);
				}
			}

			if (!candidateDels[1].isEmpty()) {
				// The normal-sample gaps set here are replaced by the tumor gaps before the tumor
				// loop.
				da = diff(candidateDels[1], 1);
				delRefNorm = new TIntObjectHashMap<String>();
				if (!candidateIns[1].isEmpty()) {
					altInsNorm = new TIntObjectHashMap<String>();
					ia = diff(candidateIns[1], 1);
				}
			} else if (!candidateIns[1].isEmpty()) {
				altInsNorm = new TIntObjectHashMap<String>();
				ia = diff(candidateIns[1], 1);

			}

			int prevDel = 0;
			int prevIns = 0;

			boolean processDel = false;
			boolean processIns = false;

			da = diff(candidateDels[0], 1);
			ia = diff(candidateIns[0], 1);
			int lastDelPos = -1;

			// Walks tumor candidate slots in ascending order, keeping at most one open deletion
			// run and one open insertion run, keyed by the run's first slot. Example: deletions at
			// slots 5, 6, 7 then a non-deletion candidate at slot 9 give one entry under key 5,
			// spanning from slot 4's position, if slot 4 is still present, to slot 7's.
			for (int i = 0; i < size; i++) {
				int index = candidateSNPs[0].get(i);
				p = pileup[index];

				if (p == null)
					continue;

				prev = index > 0 ? pileup[index - 1] : null;

				if (p.hasDel(0)) {
					// keep accumulating until there exist a distance between two deletions
					int delIndex = candidateDels[0].indexOf(index);
					lastDelPos = p.getPosition();

					if (processDel == false) {
						// The run's start is the previous slot's position when that slot is still
						// present, otherwise the current slot's own position.
						if (candidateSNPs[0].get(i) > 0 && prev != null)
							prevDelStart = prev.getPosition();
						else
							prevDelStart = p.getPosition();

						prevDel = index;
						processDel = true;
					} else {
						if (delIndex < candidateDels[0].size() - 1) {
							// da.get(delIndex) is the gap from this deletion slot to the next one;
							// a gap above 1 closes the run at the current slot.
							if (da.get(delIndex) > 1) {
								// there is distance so add prvious deletion
								String ref = MakeDelRef(prevDelStart, p.getPosition());
								delRefTum.put(prevDel, ref);
								prevDel = candidateDels[0].get(delIndex + 1);
								processDel = false;
							}
						}
					}
				} else if (processDel) {
					int delIndex = candidateDels[0].indexOf(index);
					String ref = MakeDelRef(prevDelStart, lastDelPos);
					delRefTum.put(prevDel, ref);
					prevDel = candidateDels[0].get(delIndex + 1);
					processDel = false;

				} else {
					// Insertions are only considered on slots without a deletion while no deletion
					// run is open.
					if (p.hasIns(0)) {
						if (processIns == false) {

							if (candidateSNPs[0].get(i) > 0 && prev != null)
								prevInsStart = prev.getPosition();
							else
								prevInsStart = p.getPosition();

							prevIns = index;
							processIns = true;
						} else {
							int insIndex = candidateIns[0].indexOf(index);

							if (insIndex < candidateIns[0].size() - 1) {
								// Closing on a gap passes index + 1 so MakeInsAlt includes the
								// current slot; closing on a non-insertion slot below passes
								// index, which excludes it.
								if (ia.get(insIndex) > 1) {
									// there is distance so add previous insertion
									String insAlt = MakeInsAlt(prevIns, index + 1, prevInsStart, 0);
									altInsTum.put(prevIns, insAlt);
									prevIns = candidateIns[0].get(insIndex + 1);
									processIns = false;
								}
							}
						}
					} else if (processIns) {
						int insIndex = candidateIns[0].indexOf(index);
						String insAlt = MakeInsAlt(prevIns, index, prevInsStart, 0);
						altInsTum.put(prevIns, insAlt);
						prevIns = candidateIns[0].get(insIndex + 1);
						processIns = false;
					}
				}
			}

			// Runs still open after the loop are closed at the last deletion position or, for
			// insertions, allowed to extend to the last slot.
			if (processDel)
				delRefTum.put(prevDel, MakeDelRef(prevDelStart, lastDelPos));
			if (processIns)
				altInsTum.put(prevIns, MakeInsAlt(prevIns, pileup.length, prevInsStart, 0));
		}

		// This repeats the tumor grouping for the normal sample, with sample id 1. The tumor
		// lookups are created here only when the first pass did not create them.
		if (!candidateSNPs[1].isEmpty() && processIndels) {
			LocusBasePairedPileup prev = null;

			int size = candidateSNPs[1].size();

			int prevDelStart = -1;
			int prevInsStart = -1;
			TIntList da = null;
			TIntList ia = null;

			if (!candidateDels[0].isEmpty()) {
				da = diff(candidateDels[0], 1);
				if (delRefTum == null)
					delRefTum = new TIntObjectHashMap<String>();

				if (!candidateIns[0].isEmpty()) {
					if (altInsTum == null)
						altInsTum = new TIntObjectHashMap<String>();
					ia = diff(candidateIns[0], 1);
				}

			} else {
				if (!candidateIns[0].isEmpty()) {
					if (altInsTum == null)
						altInsTum = new TIntObjectHashMap<String>();
					ia = diff(candidateIns[0], 1);
				}
			}

			if (!candidateDels[1].isEmpty()) {
				// da and ia hold the normal gaps when the normal lists are non-empty and otherwise
				// keep the tumor gaps computed just above.
				da = diff(candidateDels[1], 1);
				// Made afresh here, replacing the empty normal maps the tumor pass may have
				// created.
				delRefNorm = new TIntObjectHashMap<String>();
				if (!candidateIns[1].isEmpty()) {
					altInsNorm = new TIntObjectHashMap<String>();
					ia = diff(candidateIns[1], 1);
				}
			} else if (!candidateIns[1].isEmpty()) {
				altInsNorm = new TIntObjectHashMap<String>();
				ia = diff(candidateIns[1], 1);

			}

			int prevDel = 0;
			int prevIns = 0;

			boolean processDel = false;
			boolean processIns = false;
			int lastDelPos = -1;

			for (int i = 0; i < size; i++) {
				int index = candidateSNPs[1].get(i);
				p = pileup[index];

				if (p == null)
					continue;

				prev = index > 0 ? pileup[index - 1] : null;

				if (p.hasDel(1)) {
					// keep accumulating until there exist a distance between two deletions
					int delIndex = candidateDels[1].indexOf(index);
					lastDelPos = p.getPosition();

					if (processDel == false) {
						if (candidateSNPs[1].get(i) > 0 && prev != null)
							prevDelStart = prev.getPosition();
						else
							prevDelStart = p.getPosition();

						prevDel = index;
						processDel = true;
					} else {
						if (delIndex < candidateDels[1].size() - 1) {
							if (da.get(delIndex) > 1) {
								// there is distance so add prvious deletion
								String ref = MakeDelRef(prevDelStart, p.getPosition());
								delRefNorm.put(prevDel, ref);
								prevDel = candidateDels[1].get(delIndex + 1);
								processDel = false;
							}
						}
					}
				} else if (processDel) {
					int delIndex = candidateDels[1].indexOf(index);
					String ref = MakeDelRef(prevDelStart, lastDelPos);
					delRefNorm.put(prevDel, ref);
					prevDel = candidateDels[1].get(delIndex + 1);
					processDel = false;

				} else {
					if (p.hasIns(1)) {
						if (processIns == false) {

							if (candidateSNPs[1].get(i) > 0 && prev != null)
								prevInsStart = prev.getPosition();
							else
								prevInsStart = p.getPosition();

							prevIns = index;
							processIns = true;
						} else {
							int insIndex = candidateIns[1].indexOf(index);

							if (insIndex < candidateIns[1].size() - 1) {
								if (ia.get(insIndex) > 1) {
									// there is distance so add previous insertion
									String insAlt = MakeInsAlt(prevIns, index + 1, prevInsStart, 1);
									altInsNorm.put(prevIns, insAlt);
									prevIns = candidateIns[1].get(insIndex + 1);
									processIns = false;
								}
							}
						}
					} else if (processIns) {
						int insIndex = candidateIns[1].indexOf(index);
						String insAlt = MakeInsAlt(prevIns, index, prevInsStart, 1);
						altInsNorm.put(prevIns, insAlt);
						prevIns = candidateIns[1].get(insIndex + 1);
						processIns = false;
					}
				}
			}

			if (processDel)
				delRefNorm.put(prevDel, MakeDelRef(prevDelStart, lastDelPos));
			if (processIns)
				altInsNorm.put(prevIns, MakeInsAlt(prevIns, pileup.length, prevInsStart, 1));
		}

	}

	/**
	 * True when any candidate list for the sample is non-empty; both constructors start with empty
	 * lists, so this is false until PostProcessPileups fills them.
	 */
	public boolean hasVariants(int sampleId) {
		return candidateSNPs[sampleId] != null && !candidateSNPs[sampleId].isEmpty()
				|| candidateDels[sampleId] != null && !candidateDels[sampleId].isEmpty()
				|| candidateIns[sampleId] != null && !candidateIns[sampleId].isEmpty();
	}

	public boolean hasVariants() {
		return hasVariants(0) || hasVariants(1);
	}

	/**
	 * Fetches reference bases from start - 1 to end in ReferenceSequence's coordinates, start
	 * being the anchor position chosen by the caller; an IOException reaches PostProcessPileups'
	 * caller.
	 */
	private String MakeDelRef(int start, int end) throws IOException {
		String ref = "";
		try {
			byte[] indelSeq = this.ref.getSequence(locus.getChr(), start - 1, end);
			ref = new String(indelSeq);
		} catch (IOException e1) {
			throw e1;
		}

		return ref;
	}

	/**
	 * Slot i of an insertion holds its inserted base number i - start, so the result joins the
	 * bases of the slots from start up to end or up to the first slot without an insertion. An N
	 * at any point makes the result empty.
	 */
	private String MakeInsAlt(int start, int end, int insStart, int sampleIndex) {
		String alt = "";
		for (int i = start; i < end && pileup[i] != null && pileup[i].hasIns(sampleIndex); i++) {
			String tmp = "" + GetAlt(pileup[i].getInsAlt(sampleIndex));
			// An N discards the whole alt, so the map then stores an empty string for that run.
			if (tmp.equalsIgnoreCase("N")) {
				alt = "";
				break;
			}

			alt += tmp;
		}

		return alt;
	}

	// W, X, Y and Z stand for the bases A, C, T and G
	private String GetAlt(byte mutation) {
		String alt;
		// Any byte other than the eight upper-case letters below, lower-case bases included, maps
		// to N.
		if (mutation == 'N')
			return "N";

		if (mutation == 'W') {
			alt = "A";
		} else if (mutation == 'X') {
			alt = "C";
		} else if (mutation == 'Y') {
			alt = "T";
		} else if (mutation == 'Z') {
			alt = "G";
		} else if (mutation == 'A') {
			alt = "A";
		} else if (mutation == 'C') {
			alt = "C";
		} else if (mutation == 'T') {
			alt = "T";
		} else if (mutation == 'G') {
			alt = "G";
		} else
			alt = "N";

		return alt;
	}

	/**
	 * Returns size - lag differences, entry j being array[j + lag] - array[j]; for lag 1, [3, 4,
	 * 7] gives [1, 3], and a list no longer than lag gives an empty result. Callers index it by a
	 * slot's place in the candidate list, so entry j is the gap to the following candidate.
	 */
	private TIntList diff(TIntList array, int lag) {
		TIntList diffArray = new TIntArrayList();
		int size = array.size();

		if (size < lag)
			return diffArray;

		int index = 0;
		for (; index < size - lag; index++) {
			diffArray.add(array.get(index + lag) - array.get(index));
		}
		return diffArray;
	}

	public static void main(String args[]) {
	}

	/**
	 * Drops only the slot array; candidate lists and indel maps stay readable, but
	 * PostProcessPileups reads pileup.length and cannot run after this.
	 */
	public void free() {
		this.pileup = null;
	}

	/**
	 * Any id other than 0 selects the normal sample; the result is null when PostProcessPileups
	 * created no map for that sample, and keys are the slot index of each run's first insertion.
	 */
	public TIntObjectHashMap<String> getAltIns(int sampleId) {
		if (sampleId == 0)
			return altInsTum;
		else
			return altInsNorm;
	}

	/**
	 * Same sample rule as getAltIns; values are the reference strings built by MakeDelRef.
	 */
	public TIntObjectHashMap<String> getDelRef(int sampleId) {
		if (sampleId == 0)
			return delRefTum;
		else
			return delRefNorm;
	}
}

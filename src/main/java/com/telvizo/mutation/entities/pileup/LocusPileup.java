package com.telvizo.mutation.entities.pileup;

import com.telvizo.mutation.entities.Locus;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.variants.Algorithms.snppets.ProfileHMM;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.util.List;

public class LocusPileup
{
    
    /** The locus for this pileup. */
    protected Locus locus = null;
    
    /** The actual pileups */
    private LocusBasePileup[] pileup = null;
    
    int skipCounter = 0;
    
    /** Minimum mapping quality for reads to use */
    protected int minMapQual = 0;
    
    /** Minimum base quality for reads to use */
    protected int minBaseQual = 0;
    
    /** The sequence at the same locus as the pileup. */
    private byte[] seq;
    
    /** Average read depth for the whole pileup. */
    private float avgReadDepth = -1;
    
    /** The reference sequence being pileup up. */
    private ReferenceSequence ref;
    
    /** Candidate indexes to call SNPs at */
    private TIntList candidateSNPs = null;
    
    /** Candidate indexes to call dels at */
    private TIntList candidateDels = null;
    
    /** Candidate indexes to call inss at */
    private TIntList candidateIns = null;
    
    /** Alternate insertion values keyed on index */
    private TIntObjectHashMap<String> altIns = null;
    
    /** Deletion reference keyed on start position */
    private TIntObjectHashMap<String> delRef = null;
    
    private int readDepthFilter;
    
    public Locus getLocus() {
        return this.locus;
    }

    public void setLocus(Locus locus) {
        this.locus = locus;
    }
    
    public int getMinMapQual() {
        return minMapQual;
    }

    public void setMinMapQual(int minMapQual) {
        this.minMapQual = minMapQual;
    }

    public int getMinBaseQual() {
        return minBaseQual;
    }

    public void setMinBaseQual(int minBaseQual) {
        this.minBaseQual = minBaseQual;
    }

    public byte[] getSeq() {
        return seq;
    }

    public void setSeq(byte[] seq) {
        this.seq = seq;
    }

    public ReferenceSequence getRef() {
        return ref;
    }

    public void setRef(ReferenceSequence ref) {
        this.ref = ref;
    }

    public int getReadDepthFilter() {
        return readDepthFilter;
    }

    public void setReadDepthFilter(int readDepthFilter) {
        this.readDepthFilter = readDepthFilter;
    }

    public LocusBasePileup[] getPileup() {
        return pileup;
    }

    public void setPileup(LocusBasePileup[] pileup) {
        this.pileup = pileup;
    }

    public TIntList getCandidateSNPs() {
        return candidateSNPs;
    }

    public void setCandidateSNPs(TIntList candidateSNPs) {
        this.candidateSNPs = candidateSNPs;
    }

    public TIntList getCandidateDels() {
        return candidateDels;
    }

    public void setCandidateDels(TIntList candidateDels) {
        this.candidateDels = candidateDels;
    }

    public TIntList getCandidateIns() {
        return candidateIns;
    }

    public void setCandidateIns(TIntList candidateIns) {
        this.candidateIns = candidateIns;
    }

    public TIntObjectHashMap<String> getAltIns() {
		// altIns is created lazily here, while getDelRef can return null.
		if(altIns == null) altIns = new TIntObjectHashMap<String>();
        return altIns;
    }

    public void setAltIns(TIntObjectHashMap<String> altIns) {
        this.altIns = altIns;
    }

    public TIntObjectHashMap<String> getDelRef() {
		return delRef;
    }

    public void setDelRef(TIntObjectHashMap<String> delRef) {
        this.delRef = delRef;
    }

	public LocusPileup(Locus locus, List<SAMRecord> reads, int minMapQualr, int minBaseQualr,
            int readDepthFilter, int altReadsThresh, ReferenceSequence ref, boolean computeBQSR) throws IOException
    {
        this.locus = locus; // one-based
        final int length = locus.getLength();
        this.pileup = new LocusBasePileup[length]; // This straddles both locus.getStart(), and locus.getStop()
        final int start = locus.getStart(); // one-based
        
        this.minMapQual = minMapQualr;
        this.minBaseQual = minBaseQualr;
        this.readDepthFilter = readDepthFilter;
        candidateSNPs = new TIntArrayList();
        candidateDels = new TIntArrayList();
        candidateIns = new TIntArrayList();

        this.ref = ref;
        try
        {
            // The fetch spans from one before the start to one after the stop. Index i of seq is
            // then used as the reference base for pileup position i.
            this.seq = ref.getSequence(locus.getChr(), locus.getStart() - 1, locus.getStop() + 1); // A one-based buffer.
            // Uppercasing makes the byte comparisons in getStretch and the pileups independent of
            // case.
            this.seq = (new String(seq)).toUpperCase().getBytes(); // The reference may be lower-case, so make case irrelevant.
        }
        catch (IOException e)
        {
            throw e;
        }
        
        for (int  i = 0; i < length; ++i) {
            final int locusPosition = start+i;
            pileup[i] = new LocusBasePileup(locusPosition, minMapQualr, minBaseQualr, altReadsThresh);
            pileup[i].setRefBase(seq[i]);
            int stretch = getStretch(i, length); 
            pileup[i].setStretch(stretch);
            if(this.locus.isKnown(i)) {
            	pileup[i].setIsKnown(true);
            	// Only the first known alternate allele for a position is kept.
            	pileup[i].setKnownAlt(this.locus.getKnown(i).get(0));
            }
        }
        
        if(computeBQSR) {
        	UpdatePileupsWithBaq(reads, true);
        }else {
        	UpdatePileupsWithBaq(reads, false);
        }
        
    }  

	public LocusPileup(final Locus locus, final List<SAMRecord> reads, 
			final int minMapQualr, final int minBaseQualr,
            final int readDepthFilter, final int altReadsThresh,
            final ReferenceSequence ref, final boolean computeBQSR, boolean fillPileupDataStructures) throws IOException
    {
        this.locus = locus; // one-based
        final int length = locus.getLength();
        this.pileup = new LocusBasePileup[length]; // This straddles both locus.getStart(), and locus.getStop()
        final int start = locus.getStart(); // one-based
        
        this.minMapQual = minMapQualr;
        this.minBaseQual = minBaseQualr;
        this.readDepthFilter = readDepthFilter;
        candidateSNPs = new TIntArrayList();
        candidateDels = new TIntArrayList();
        candidateIns = new TIntArrayList();

        this.ref = ref;
        try
        {
            this.seq = ref.getSequence(locus.getChr(), locus.getStart() - 1, locus.getStop() + 1); // A one-based buffer.
            this.seq = (new String(seq)).toUpperCase().getBytes(); // The reference may be lower-case, so make case irrelevant.
        }
        catch (final IOException e)
        {
            throw e;
        }
        
        for (int  i = 0; i < length; ++i) {
            final int locusPosition = start+i;
            pileup[i] = new LocusBasePileup(locusPosition, minMapQualr, minBaseQualr, altReadsThresh);
            pileup[i].setRefBase(seq[i]);
            int stretch = getStretch(i, length); 
            pileup[i].setStretch(stretch);
            if(this.locus.isKnown(i)) {
            	pileup[i].setIsKnown(true);
            	pileup[i].setKnownAlt(this.locus.getKnown(i).get(0));
            }
        }
        
        // When this flag is false, no reads are processed, and only the per-position reference
        // data is set up.
        if(fillPileupDataStructures) {
            if(computeBQSR) {
                UpdatePileupsWithBaq(reads, true);
            }else {
                UpdatePileupsWithBaq(reads, false);
            }
        }
        
    }

	public boolean hasKnowns() {
		return locus.knowns != null && !locus.knowns.isEmpty();
	}
    
    /**
     * This returns the length of the run of identical reference bases that contains index i,
     * counted within [1, length). The minimum is 1.
     */
    private int getStretch(int i, int length) {
		int c = 1;
        // The leftward scan stops before index 0, so seq[0] is never counted in a stretch.
        for(int x = i-1; x > 0; x--) {
        	if(seq[x] == seq[i])
        		c++;
        	else
        		break;
        }
        for(int y = i+1; y < length; y++) {
        	if(seq[y] == seq[i])
        		c++;
        	else
        		break;
        }
		return c;
	}

	/**
	 * General function for going through reads and computing the pileups
	 * @param reads
	 * @param useBAQ
	 */
	private void UpdatePileupsWithBaq(final List<SAMRecord> reads, final boolean useBAQ) {
		// One ProfileHMM is built per call and reused for every read. The argument 40 is passed
		// through unchanged.
		final ProfileHMM hmm = new ProfileHMM(40, this.ref, locus.getChr());
        final ProfileHMM.CalculationMode calcMode = ProfileHMM.CalculationMode.RECALCULATE;
        final ProfileHMM.QualityMode qualMode = ProfileHMM.QualityMode.DONT_MODIFY;
        byte[] baseQuals = null;
                
		for(SAMRecord r : reads) {
			// Reads that are unmapped, below the mapping-quality minimum, or fail the vendor check
			// are dropped before any state is built.
			if(!isValid(r)) continue;
			try {
				CigarOperator currentOp;
				// The Cigar operation located at the current location.
				List<CigarElement> cigs = r.getCigar().getCigarElements();
				int locusOffset = 0;

				// State information for Cigar operations.
				int recordStart = Math.max(locus.getStart(), r.getAlignmentStart()); // note left->right order of locus, r.alStart (BED v BAM)
				// The base index is where the locus start falls inside the read's base array. It
				// counts soft clips and insertions before the locus, which consume read bases but
				// no reference positions.
				int baseIndex = getStartBaseIndex(r, cigs);
			
				// A read that starts after the locus start gives a negative offset. Clamping to
				// zero starts reading at the read's first base.
				baseIndex = baseIndex < 0 ? 0 : baseIndex;

				// varState holds { reference position, index into the read's bases, cigar offset
				// relative to the locus start, offset applied to base-quality lookups }. The
				// Update* handlers mutate it in place, so their order along the cigar is what
				// keeps the read and reference positions in step.
				int[] varState = new int[] { recordStart, baseIndex, locusOffset, locusOffset };
				boolean activeAt = false; 

				if(useBAQ) {
					// The reference slice covers the read's aligned span. The quality mode is set
					// so that BAQ recalculates without modifying the record.
					baseQuals = hmm.baqRead(r, ref.getSequence(locus.getChr(), r.getAlignmentStart(), r.getAlignmentEnd()+1), calcMode, qualMode);
				}else {
					baseQuals = r.getBaseQualities();
				}

				// iterate through the cigars in this record 
				for (int u = 0; u < cigs.size(); u++)
				{
					CigarElement ce = cigs.get(u);	
					currentOp = ce.getOperator();
					if(currentOp == CigarOperator.M || currentOp == CigarOperator.EQ || currentOp == CigarOperator.X) {
					    activeAt = this.UpdatePileupForMatch(r, ce, baseQuals, varState, activeAt);
					}else if(currentOp == CigarOperator.D) {
					    activeAt = this.UpdatePileupForDels(r, ce, baseQuals, varState, activeAt);
					}else if(currentOp == CigarOperator.I) {
						activeAt = this.UpdatePileupForIns(r, ce, baseQuals, varState, activeAt);
					}else if(currentOp == CigarOperator.S) {
						activeAt = this.UpdatePileupForSkip(r, ce, baseQuals, varState, activeAt);
					}

				}
				// The counter goes up once per read that is parsed without an exception, and once
				// more after the loop. It starts at -1, so the net total equals the number of
				// parsed reads.
				this.avgReadDepth += 1.0f;         
			}catch(Exception e) {
				// reads that cannot be parsed are skipped
			}
		}
		this.avgReadDepth += 1.0f;
	}

	private int getStartBaseIndex(final SAMRecord r, final List<CigarElement> cigElementsToks) {
		// This is positive when the read begins before the locus. Example: locus start 1000 and
		// alignment start 990 give 10, so ten reference positions must be consumed before the
		// locus.
		int locusOffset = locus.getStart() - r.getAlignmentStart();
		int bI = locusOffset; // baseIndex // position within the base array

		int currentIndex = 0; 
		for (CigarElement ce : cigElementsToks) {
			int cl = ce.getLength();
			CigarOperator currentOp = ce.getOperator();
			// don't worry about consuming or advancing if the base index is already set to where it needs to be
			if(currentIndex >= locusOffset) break;

			switch(currentOp) {
			case S:
				bI += cl; 
				break;
			case M: // 1-based. Also includes match/miss
				currentIndex += cl;
				break;	
			case I: // insertion to the reference
				bI += cl;
				// An insertion advances the reference count by only one, even though it consumes
				// cl read bases.
				currentIndex += 1; // allow the insertion
				break;
			case D: // deletion from the reference
				currentIndex += cl;
				break;
			case H: // hard-clipped bases are absent from the read and the reference
				break;
			default:
				currentIndex += cl; // for every one you consume
				bI += cl; // increase the location within the base array
				break;
			}
		}
		return bI;
	}

	/**
	 * Update the pileup for skips. (S)
	 * NOTE: Modifies varState values.
	 * @param ce
	 * @param baseQuals
	 * @param varState
	 * @param activeAt Mechanism to tell the method if we've already passed the locus.
	 * @return If we have passed the locus.
	 */
    protected boolean UpdatePileupForSkip(final SAMRecord r, final CigarElement ce, final byte[] baseQuals , final int[] varState, final boolean activeAt) {
        boolean activeAtr = activeAt;
        
        // dereference
        final int cl = ce.getLength();
        if(!activeAt) {   
            // When the clip reaches past the read index, the read index skips the clipped bases.
            // varState[3] goes down so that later quality lookups line up with the unclipped
            // bases.
            if(cl+varState[2]-varState[1] > 0) varState[1] += ce.getLength(); // if we are in the next cigar then reset from the beginning of the base string
            varState[2] += ce.getLength();
            varState[3] -= ce.getLength(); // this accounting for the fact of deletes having no base quals
        }else { // already active: consume the clipped bases
        	skipCounter++;
            varState[1] += ce.getLength(); // add the read length in
            varState[2] += ce.getLength(); // add the read length in
            varState[3] -= ce.getLength(); // "use it" also.
        }
        
        return activeAtr;
    }
    
    /**
     * Update the pileup for insertions. (I)
     * NOTE: Modifies varState values.
     * @param ce
     * @param baseQuals
     * @param varState
     * @param activeAt Mechanism to tell the method if we've already passed the locus.
     * @return If we have passed the locus.
     */
    protected boolean UpdatePileupForIns(final SAMRecord r, final CigarElement ce, final byte[] baseQuals , final int[] varState, final boolean activeAt) {
        boolean activeAtr = activeAt;
                    
        // dereference
        final int cl = ce.getLength();
        final int[] readpos = new int[2];
        // Important! The var state increments if the bases were used or consumed, so we don't need them again if this routine's been run before.
        readpos[0] = varState[0] - locus.getStart(); // read start 
        final int b_stop = Math.min(r.getAlignmentEnd(), locus.getStop()); // boundary
        if(!activeAt) { // if we are still on the cigars... just increment with some probs...
        	// diff is how far this element reaches past the read index, starting from the locus
        	// offset. A positive value means the element covers the locus start, and the read
        	// becomes active.
        	int diff = cl+varState[2]-varState[1];
        	if(diff > 0) {
        		// the element reaches the locus, so become active
        		activeAtr = true;
        		// The upper bound is one past the read start, so the insertion is recorded at the
        		// base before it as well as at the base itself. It is also capped at the alignment
        		// end or locus stop.
        		readpos[1] = Math.min(readpos[0] + 1, b_stop-locus.getStart()); // we want +1 because we need the position BEFORE the ins

        		for(int bi = readpos[0]; bi < readpos[1]+1; bi++) {
        			pileup[bi].UpdatePileup(r, minBaseQual, minMapQual, ce.getOperator(), baseQuals, varState[3], diff);
        		}
        		varState[1] += diff; // add the read length in
        		varState[2] += diff; // add the read length in
        		varState[3] -= diff;

        	}else { // varState[2] = locus offset
        		// varState[1] = readAt
        		varState[2] += ce.getLength(); // add the read length in
        		varState[3] -= ce.getLength(); // "use it" also.

        	}
        }else { // already active: add the inserted bases to the pileup
        	// The length is capped at the read bases that remain, so the read index cannot run
        	// past the end of the read.
        	int diff = Math.min(ce.getLength(), r.getReadLength() - varState[1]);
        	readpos[1] = Math.min(readpos[0] + 1, b_stop-locus.getStart());

        	// This loop uses a strict bound, unlike the inactive branch, which uses readpos[1]+1.
        	for(int bi = readpos[0]; bi < readpos[1]; bi++) {
        		pileup[bi].UpdatePileup(r, minBaseQual, minMapQual, ce.getOperator(), baseQuals, varState[3], diff);
        	}
        	varState[1] += diff; // add the read length in
        	varState[2] += diff; // add the read length in
        	varState[3] -= diff; // "use it" also.
        }

        return activeAtr;
    }
    

    private boolean UpdatePileupForDels(final SAMRecord r, final CigarElement ce, final byte[] baseQuals , final int[] varState, final boolean activeAt) {
        boolean activeAtr = activeAt;
                    
        // dereference
        final int cl = ce.getLength();
        final int[] readpos = new int[2];
        // Important! The var state increments if the bases were used or consumed, so we don't need them again if this routine's been run before.
        readpos[0] = varState[0] - locus.getStart(); // read start 
        final int b_stop = Math.min(r.getAlignmentEnd(), locus.getStop()); // boundary
        if(!activeAt) { // if we are still on the cigars... just increment with some probs...
        	int diff = cl+varState[2]-varState[1];
        	if(diff > 0) {
        		// the element reaches the locus, so become active
        		activeAtr = true;
        		readpos[1] = Math.min(b_stop-locus.getStart(), readpos[0] + diff); 
        		boolean deletionCrossedLocusBoundary = false;
        		// A deletion that would run past the locus stop is not added to the pileup, but
        		// varState still advances past it.
        		if((varState[0]+ce.getLength()) > locus.getStop()) deletionCrossedLocusBoundary = true;
        		if(!deletionCrossedLocusBoundary) {
        			for(int bi = readpos[0]; bi < readpos[1]; bi++) {
        				// Deleted positions have no base quality, so the quality and mapping
        				// thresholds passed are zero.
        				pileup[bi].UpdatePileup(r, 0, 0, ce.getOperator(), baseQuals, varState[3]); // deletes have no qual by definition
        			}	
        		}
        		
        		varState[0] += diff; // now we are at a new ref pos
                varState[2] += ce.getLength(); // nothing gets dumped b/c it's on ref
                // Deletions consume reference but not read bases. varState[3] goes up so that
                // later base-quality indexes stay aligned with the read.
                varState[3] += ce.getLength(); // "use it". Deletion is on ref

        	}else { // varState[2] = locus offset
        		// varState[1] = readAt
        		varState[2] += ce.getLength(); // add the read length in
        		varState[3] += ce.getLength(); // "use it" also.

        	}
        }else { // already active: add the deleted positions to the pileup
        	final int diff = Math.min(ce.getLength(), r.getReadLength() - varState[1]);
        	readpos[1] = Math.min(b_stop - locus.getStart(),
        	        readpos[0] + diff);

            boolean deletionCrossedLocusBoundary = false;
            if((varState[0]+ce.getLength()) > locus.getStop()) deletionCrossedLocusBoundary = true;
		    if(!deletionCrossedLocusBoundary) {
        	    for(int bi = readpos[0]; bi < readpos[1]; bi++) {
        		    pileup[bi].UpdatePileup(r, 0, 0, ce.getOperator(), baseQuals, varState[3]);
        	    }
		    }
        	
		    varState[0] += diff; // now we are at a new ref pos
            varState[2] += diff; // nothing gets dumped b/c it's on ref
        	varState[3] += diff; // "use it". Deletion is on ref
        }
        return activeAtr;
    }

    /**
	 * Update the pileup for matches. (M, EQ)
	 * NOTE: Modifies varState values.
	 * @param ce The CigarElement
	 * @param baseQuals The current base qualities (used in a BAQ)
	 * @param varState The current state of the variables being evaluated (locus, cigar, etc)
	 * @param activeAt Mechanism to tell the method if we've already passed the locus.
	 * @return If we have passed the locus.
	 */
	public boolean UpdatePileupForMatch(final SAMRecord r, final CigarElement ce, final byte[] baseQuals , final int[] varState, final boolean activeAt) {
        boolean activeAtr = activeAt;
        
        // dereference
        final int cl = ce.getLength();
        final int[] readpos = new int[2];
        // Important! The var state increments if the bases were used or consumed, so we don't need them again if this routine's been run before.
        readpos[0] = varState[0] - locus.getStart(); // read start 
        // The locus stop plus one lets the last locus position be filled. Without it, the final
        // base is never piled up.
        final int b_stop = Math.min(r.getAlignmentEnd(), locus.getStop()+1); // boundary. Adding 1 triggers the call at the next step. Otherwise, space is skipped.
        if(!activeAt) { // if we are still on the cigars... just increment with some probs...
        	int diff = cl+varState[2]-varState[1];
        	if(diff > 0) {
        		// the element reaches the locus, so become active
        		activeAtr = true;
        		readpos[1] = Math.min(b_stop-locus.getStart(), readpos[0] + diff); 

        		for(int bi = readpos[0]; bi < readpos[1]; bi++) {
        			pileup[bi].UpdatePileup(r, minBaseQual, minMapQual, ce.getOperator(), baseQuals, varState[3]);
        		}
        		
        		// Matches advance the reference, the read and the cigar offset by the same amount.
        		varState[0] += diff; // now we are at a new ref pos
        		varState[1] += diff; // add the read length in
        		varState[2] += diff; // add the read length in

        	}else { // varState[2] = locus offset
        		// varState[1] = readAt
        		varState[2] += ce.getLength(); // add the read length in
        		// we are moving forward in expectation that we have another match coming up

        	}
        }else { // already active: add the matched bases to the pileup
        	int diff = Math.min(ce.getLength(), r.getReadLength() - varState[1]);
        	readpos[1] = Math.min(b_stop-locus.getStart(), readpos[0] + diff); 

        	for(int bi = readpos[0]; bi < readpos[1]; bi++) {
        		pileup[bi].UpdatePileup(r, minBaseQual, minMapQual, ce.getOperator(), baseQuals, varState[3]);
        	}
        	varState[0] += diff; // now we are at a new ref pos
        	varState[1] += diff; // look at us moving along the read
        	varState[2] += diff; // Read, and Locus, move at the same speed
        }    
        return activeAtr;
    }  

	public void UpdatePileups(SAMRecord r, CigarElement ce, int aS, int dI, int readLen, byte[] bq) {
		CigarOperator dO = ce.getOperator();
		int[] readpos = new int[2];
		int diff;
		if(dO == CigarOperator.EQ) { // update the current cigar position
			int sp = Math.max(aS, r.getAlignmentStart()); // start pos
			int ep = Math.min(r.getAlignmentStart(), locus.getStop());
			readpos[0] = sp - locus.getStart(); // read start 
			readpos[1] = ep - locus.getStart();
			for(int i = readpos[0]; i < readpos[1]; i++) {
				pileup[i].UpdatePileup(r, minBaseQual, minMapQual, dO, bq, 0);
			}
		}else if(dO == CigarOperator.D) { // 
			int sp = Math.max(aS, r.getAlignmentStart());
			int ep = Math.min(sp + readLen, locus.getStop());
			if(sp + readLen > locus.getStop()) return;
			readpos[0] = sp - locus.getStart();
			readpos[1] = ep - locus.getStart();
			for(int i = readpos[0]; i < readpos[1]; i++) {
				pileup[i].UpdatePileup(r, minBaseQual, minMapQual, dO, bq, 0);
			}
		}else if(dO == CigarOperator.I) { // update the insert position
			int sp = Math.max(dI+r.getAlignmentStart(), locus.getStart());
			readpos[0] = sp - locus.getStart(); // read start 
			if(sp > locus.getStart()) // do not allow for SOFT_CLIPS or INSERTIONS that are not locus-relevant 
				if(readpos[0] > 0) // true all the time
					this.pileup[readpos[0]].UpdatePileup(r, minBaseQual, minMapQual, dO, bq, 0);
		}else { //  the soft clips
			int sp = Math.max(aS, r.getAlignmentStart()); // start pos
			int ep = Math.min(r.getAlignmentEnd(), locus.getStop());
			readpos[0] = sp - locus.getStart(); // read start 
			// check does it cross the terminus?
			diff = Math.min(ep - locus.getStart(), readpos[0]+readLen);
			readpos[1] = diff; // only read drift occurs here. NOT ref drift
			for(int i = readpos[0]; i < readpos[1]; i++) {
				pileup[i].UpdatePileup(r, minBaseQual, minMapQual, dO, bq, 0);
			}
		}
	
	}

	/**
	 * Check tool specific criteria around SAMRecord.
	 * 
	 * @param r SAMRecord to check.
	 * @return true if criteria met.
	 */
	public boolean isValid(final SAMRecord r) {
		// These filters apply only at the read level. Base-quality filtering happens per position
		// in LocusBasePileup.
		if(r.getReadUnmappedFlag()) return false;
		if(r.getMappingQuality() < minMapQual) return false;
		if(r.getReadFailsVendorQualityCheckFlag()) return false;
		return true;
	}
    
	public void PostProcessPileups() throws IOException {
		
		// get the average read depth at the locus
		avgReadDepth = avgReadDepth/locus.getLength();
			
		for(int ii = 0; ii < this.pileup.length; ii++) {
            final LocusBasePileup b = this.pileup[ii];
			if(b == null) continue;
            
			// getAlts is called before the variant checks, which depend on its results.
			b.getAlts();
			final boolean KPA = b.isKnown; // known position at this locus
			
			// A position with no alternate evidence adds no candidate. A known position gets state
			// 14 when more than one reference read covers it, otherwise state 13.
			if(!b.hasVariants() || b.getTotalAltswithIndels() == 0) {
				if(KPA) {
				    int c = b.getRefCounts()[0] + b.getRefCounts()[1];
				    if(c > 1) {
			            this.pileup[ii].setPileupState(14);
		                locus.knownStatesSNP.put(ii, 14);
				    }else {
				        this.pileup[ii].setPileupState(13);
		                locus.knownStatesSNP.put(ii, 13);
				    }
				}
				
				continue;
			}
			if(!b.hasVariants()) {
				if(KPA) {
				    this.pileup[ii].setPileupState(14);
	                locus.knownStatesSNP.put(ii, 14);
				}
				continue;
			}

			// Rule: it's always a SNP at this point. Can also be an ins or a del.
			candidateSNPs.add(ii);
			if(KPA) {
				this.pileup[ii].setPileupState(1);
	            locus.knownStatesSNP.put(ii, 1);
			}
			
			if(!b.hasIndels()) continue;
			
            if(b.hasDel()) {
				if(b.hasIns()) candidateIns.add(ii); // del and ins
				candidateDels.add(ii); // del
			}else {
			    if(b.hasDel()) candidateDels.add(ii);
				candidateIns.add(ii); // ins
			}
		}
		TIntList diff_dels = null;
		boolean d = !candidateIns.isEmpty() || !candidateDels.isEmpty(); // the deletions or insert is not empty, then perform "diff' or "lazy positional accounting"
	
		
		if(!candidateSNPs.isEmpty() && d) {// if there are indels, then they might not be adjacent
			int ism = candidateSNPs.size();
			int insAt = 0, delStFrom = 0, right = 0, delStAt = 0;
			if(!candidateDels.isEmpty()) {
				// diff_dels holds the gaps between consecutive deletion indexes. A gap of 1 means
				// adjacent deletions that merge into one range.
				diff_dels = diff(candidateDels, 1); // look at the intervals between ranges
				delRef = new TIntObjectHashMap<String>();
				if(!candidateIns.isEmpty()) { 
					altIns = new TIntObjectHashMap<String>();
					diff(candidateIns, 1);
				}
			}else { // empty dels
				if(!candidateIns.isEmpty()) {
					altIns = new TIntObjectHashMap<String>();
					diff(candidateIns, 1);
				}
			}
	        int insFromAt = 0;
            boolean del = false, in = false;
			for(int i = 0; i < ism; i++) {
				int mapTo = candidateSNPs.get(i);
				final LocusBasePileup b = this.pileup[mapTo];
				b.getPosition();
				if(b != null && b.hasVariants()) {
					if(b.hasDel()) {
						int nextRep = candidateDels.indexOf(mapTo);
						if(!del) { // if in delete range
						    LocusBasePileup pb = b; // previous
							if(mapTo!=0) pb = pileup[mapTo-1]; // get the previous base
							if(candidateSNPs.get(i)>0 && pb!=null) // not the first index and not empty
								delStFrom = pb.getPosition();
							else
								delStFrom = b.getPosition();

							// The deletion reference starts at the previous base, which acts as
							// the anchor, unless the run begins at index 0.
							delStAt = mapTo;
							right = delStFrom + 1;
							del = true; }
						// A deletion run closes when the next deletion index is not adjacent.
						// delRef is keyed on the index where the run started.
						if(nextRep < candidateDels.size()-1 && diff_dels.get(nextRep) != 1) { // the next deletion is not adjacent, so close this one
							right = b.getPosition();
							String ref = MakeDelRef(delStFrom,right);
							delRef.put(delStAt, ref);
							delStAt = candidateDels.get(nextRep+1);
							del = false;}
					}else if(del) { // new base is not a deletion => end the del
						int nextR = candidateDels.indexOf(mapTo);
						if(nextR != -1) {
							right = b.getPosition();
						}else {
							int soFar = mapTo;
							int tI = i;
							while(candidateDels.indexOf(soFar) == -1 && tI > 0) {
								tI--;
								soFar = candidateSNPs.get(tI); 
							}
							if(candidateDels.indexOf(soFar) != -1) {
								right = pileup[soFar].getPosition(); // we have to have an anchor base
							}}
						String ref = MakeDelRef(delStFrom,right);
						delRef.put(delStAt, ref);
						int nextRep = candidateDels.indexOf(mapTo);
						delStAt = candidateDels.get(nextRep+1);
						del = false;}
					if(b.hasIns()) {
						insAt = b.getPosition(); // start from
						insFromAt = mapTo;
						if(mapTo != 0) { // ignore the corner case for now
							String ins = b.getInsAlt();
                            if(!ins.isEmpty()) {
                                // prefix the insert with its anchor base
                                byte[] bb = ref.getSequence(getLocus().getChr(), insAt-2, insAt-1);
                                char base = ' ';
                                if(bb != null && bb.length >= 1) {
                                    base = ((char) bb[0]); 
                                }
                                altIns.put(insFromAt, base+ins);
                                
                                in = true;
                            }
                        }
					}
				}else { // if current base is not a variant		
					if(in) { // case where we're in an insert
						int nextInsAt = candidateIns.indexOf(mapTo);
                        String ins = b.getInsAlt();
                        byte[] bb = ref.getSequence(getLocus().getChr(), insAt-2, insAt-1);
                        char base = ' ';
                        if(bb != null && bb.length >= 1) {
                            base = ((char) bb[0]); 
                        }
						altIns.put(insFromAt, base+ins);
						in = false;
					}
					if(del) {
						right = this.pileup[mapTo].getPosition();
						String ref = MakeDelRef(delStFrom,right);
						delRef.put(delStAt, ref);
						del = false;
					}
				}
			}
			if(in) { // an insert is still open at the last candidate
				int mapTo = candidateSNPs.get(candidateSNPs.size()-1);
				int nextInsAt = candidateIns.indexOf(mapTo);
				if(nextInsAt > -1) {
					String ins = this.pileup[mapTo].getInsAlt();
                    byte[] bb = ref.getSequence(getLocus().getChr(), insAt-2, insAt-1);
                    char base = ' ';
                    if(bb != null && bb.length >= 1) {
                        base = ((char) bb[0]); 
                    }
					// When an insertion is already stored at this key, the longer one is kept.
					if(!altIns.containsKey(mapTo)) altIns.put(mapTo, base+ins);
					else {
						if(altIns.get(mapTo).length() < ins.length()) altIns.put(mapTo, base+ins);
					}	
				}
				in = false;}
			if(del) {
				int mapTo = candidateSNPs.get(candidateSNPs.size()-1); 
				int nextDelAt = candidateDels.indexOf(mapTo);
				if(nextDelAt > -1) {
					right = this.pileup[mapTo].getPosition();
                    String ref = MakeDelRef(delStFrom,right);
                    delRef.put(delStAt, ref);
					del = false;
				}
			}
		}
        
        // Empty maps become null, so callers can test for null to see that there are no indels.
        if(altIns != null && altIns.isEmpty()) altIns = null;
        if(delRef != null && delRef.isEmpty()) delRef = null;
		
	}



	public float getAvgReadDepth() {
		// A depth of zero or below, or NaN, is reported as positive infinity rather than zero.
		if(this.avgReadDepth <= 0 || Float.isNaN(this.avgReadDepth)) return Float.POSITIVE_INFINITY;
		return avgReadDepth;
	}

	public void setAvgReadDepth(float avgReadDepth) {
		this.avgReadDepth = avgReadDepth;
	}

	private String MakeInsAlt(int ii, int right, int bloat) {
		// set the alt from the longest insertion
		String a = "";
		int RR = Math.min(right, pileup.length-1);
		int ia = pileup[ii].getIndelCounts()[1];
		String ai = pileup[ii].getInsAlt();
		for(int k = ii; k < RR; k++) {
			LocusBasePileup v = pileup[k]; 
			if(v == null) continue;
			String iM = pileup[k].getInsAlt();
			int t = pileup[k].getIndelCounts()[1];
			// The insertion replaces the current one only if it is both longer and has more
			// supporting counts. An empty current alternate is always replaced.
			if((iM.length() > ai.length() && t > ia) || ai.isEmpty()) {
				ai = iM;
				ia = t;
			}
		}

		return ai;
	}

	public boolean hasVariants() {
		if((candidateSNPs == null || candidateSNPs.isEmpty()) && 
				(candidateDels == null || candidateDels.isEmpty()) && 
				(candidateIns == null || candidateIns.isEmpty())) return false;
			else
			return true;
	}


	private String GetAlt(byte b) {
		if((char) b == 'N') {
			return "N" ;
		}else if((char) b == 'W') {
			return "A";
		}else if((char) b == 'X') {
			return "C";
		}else if((char) b == 'Y') {
			return "T";
		}else if((char) b == 'Z') {
			return "G";
		}else if((char) b == 'A') {
			return "A";
		}else if((char) b == 'C') {
			return "C";
		}else if((char) b == 'T') {
			return "T";
		}else if((char) b == 'G') {
			return "G";
		}
		return "N";
	}

	private String MakeDelRef(int left, int right) throws IOException {
		byte[] bb = null;
		// This is the reference from left-1 to right, which includes the anchor base before the
		// deletion.
		bb = ref.getSequence(locus.getChr(), left-1, right);
		return new String(bb);
	}


	/** Difference function for aggregating positions in the deletions and insertions
	 * 
	 * @param input the positions
	 * @param step
	 * @return the differences between positions step apart, or the input itself if it is not longer than step
	 */
	private TIntList diff(TIntList input, int step)
	{
		TIntList output = new TIntArrayList();
		final int n = input.size();

		// When the input has step elements or fewer, the input list itself is returned, not a
		// copy. Otherwise the result has n - step entries.
		if (n <= step)
		{
			// Vector must be longer than step
			output=input;
		}  	
		for (int i = 0; i < n - step; i++)
		{
			// Example: positions [4,5,9] with step 1 give [1,4].
			output.add(input.get(i + step) - input.get(i));
		}
		return output;
	}

	/**
	 * After this call, any method that touches the pileup array throws a NullPointerException.
	 */
	public void free() { this.pileup = null; }
    
    
}

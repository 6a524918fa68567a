/*
 * Builds a per-position read pileup over a genomic locus, with one StrandedPileup per reference
 * position, indexed by position minus the locus start. A constructor fetches the locus reference
 * and seeds each position's reference base. It then filters reads with isValid and walks each
 * read's CIGAR, tracking a reference position (cigarpos) and a read offset, and hands each
 * in-locus stretch of an operator to an UpdatePileups or UpdatePileupsVCF overload. Those
 * overloads clip the stretch to the locus, turn it into array indices, and route matches,
 * deletions and insertions to the matching StrandedPileup calls. Qualities come from the record or
 * from a ProfileHMM BAQ pass, while the variant-only mode limits updates to positions named by the
 * locus's VCF entries. The locus, seq, ref and threshold fields are set in the constructors and
 * read by the update methods, so they must be in place before any update runs.
 */
package com.telvizo.mutation.entities.pileup;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.variants.Algorithms.snppets.ProfileHMM;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Mutable holder: setPileup and setLocus replace one field without recomputing the other, so
 * callers must keep the array and locus consistent.
 */
public class Pileup {
	private GenomicCoordinates locus = null;
	/**
	 * One entry per locus position; index i holds position locus.getStart() + i, and every update
	 * method relies on this mapping.
	 */
	StrandedPileup[] pileup = null;

	private int minMapQual;
	private int minBaseQual;
	/**
	 * Reference bytes fetched for the locus; seq[i] becomes the reference base of pileup[i], both
	 * here and in Normalize.
	 */
	private byte[] seq;
	/**
	 * Needed by UpdatePileupsWithBaq, which builds the ProfileHMM from it and fetches each read's
	 * reference span.
	 */
	private ReferenceSequence ref;

	public StrandedPileup[] getPileup() {
		return pileup;
	}

	/**
	 * The array length should equal the locus size, because the update methods index it by
	 * position minus the locus start.
	 */
	public void setPileup(StrandedPileup[] pileup) {
		this.pileup = pileup;
	}

	/**
	 * Loads no reference and leaves both thresholds at 0, so isValid then admits any mapped read
	 * that passes the vendor check.
	 */
	public Pileup(GenomicCoordinates locus, StrandedPileup[] pileup) {
		super();
		this.setLocus(locus);
		this.pileup = pileup;

	}
	
	/**
	 * Fills every position from the reference, then runs the CIGAR walk with either BAQ-adjusted
	 * or raw base qualities.
	 */
	public Pileup(GenomicCoordinates locus, List<SAMRecord> list, int minMapQual,
			int minBaseQual, ReferenceSequence r, boolean useBAQ)
	{

		this.locus = locus;

		int size = locus.size();
		pileup = new StrandedPileup[size];
		int start = locus.getStart();
		this.minMapQual = minMapQual;
		this.minBaseQual = minBaseQual;

		try
		{
			this.ref = r;
			// If this throws, seq stays null and each setRefBase below fails inside its own try,
			// leaving positions with no reference base.
			seq = r.getSequence(locus.getChr(), locus.getStart()-1, locus.getStop()+1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < size; i++)
		{
			int pos = start+i;
			try {
				// The entry is stored before setRefBase is called, so a failure there still leaves
				// a usable pileup at index i.
				pileup[i] = new StrandedPileup(pos, minMapQual, minBaseQual);
				// Pairs seq[i] with position start+i; the two-argument setRefBase form is used
				// here, unlike the five-argument constructor.
				pileup[i].setRefBase(seq[i], true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// update pileups
		if (useBAQ)
			UpdatePileupsWithBaq(list, true);
		else
			UpdatePileupsWithBaq(list, false);
	}
	
	
	/**
	 * With varonly false this behaves like the six-argument constructor; with true it skips the
	 * reference and counts only at VCF entry positions.
	 */
	public Pileup(GenomicCoordinates locus, List<SAMRecord> list, int minMapQual,
					int minBaseQual, ReferenceSequence r, boolean useBAQ, boolean varonly)
	{

		this.locus = locus;

		int size = locus.size();
		pileup = new StrandedPileup[size];
		int start = locus.getStart();
		this.minMapQual = minMapQual;
		this.minBaseQual = minBaseQual;

		if (!varonly)
		{
			try
			{
				this.ref = r;
				seq = r.getSequence(locus.getChr(), locus.getStart()-1, locus.getStop()+1);
			} catch (IOException e) {
				e.printStackTrace();
			}


			for (int i = 0; i < size; i++)
			{
				int pos = start+i;
				try {
					pileup[i] = new StrandedPileup(pos, minMapQual, minBaseQual);
					pileup[i].setRefBase(seq[i], true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// update pileups
			if (useBAQ)
				UpdatePileupsWithBaq(list, true);
			else
				UpdatePileupsWithBaq(list, false);
		}
		else
		{
			// Zeroing the fields makes isValid accept any mapping quality and passes 0 as the
			// base-quality floor to UpdatePileupsVCF.
			this.minMapQual = 0;
			this.minBaseQual = 0;

			for (int i = 0; i < size; i++)
			{
				int pos = start+i;
				try {
					// The parameters shadow the zeroed fields, so each StrandedPileup still
					// receives the caller's thresholds.
					pileup[i] = new StrandedPileup(pos, minMapQual, minBaseQual);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			// In this mode ref and seq stay null, so reference bases are set only from VCF REF
			// alleles at '=' positions.
			if (this.locus.getEntSize() > 0)
				UpdatePileupsWithVCF(list, this.locus.getEntries());
		}
	}

	
	/**
	 * Walks each valid read's CIGAR and calls the quality-array UpdatePileups overload for every
	 * part that overlaps the locus.
	 */
	private void UpdatePileupsWithBaq (List<SAMRecord> list, boolean useBAQ)
	{
		  @SuppressWarnings("deprecation")
		ProfileHMM hmm = new ProfileHMM(40.0, ref, locus.getChr());
	      ProfileHMM.CalculationMode mode = ProfileHMM.CalculationMode.RECALCULATE;
	      ProfileHMM.QualityMode qmode = ProfileHMM.QualityMode.DONT_MODIFY;
		  
		  for (SAMRecord record: list)
		  {
			  if (!isValid(record))
				  continue;
			  // Any exception while handling a record abandons that record silently and the loop
			  // moves on to the next one.
			  try
			  {
				  // get CIGAR
				  List<CigarElement> cigars = record.getCigar().getCigarElements();
				  // iterate through CIGARs to update the pileups
				  int cigarpos = Math.max(locus.getStart(),  record.getAlignmentStart());
				  // offset is the position within the read
				  int offset = cigarpos - record.getAlignmentStart(),
						  skippedAlignedBases = 0;;
				  // Stays false until some element reaches the locus; until then the
				  // skipped-length branches below are used.
				  boolean startedMapping = false;

				  // Covers the read's aligned reference span, which baqRead needs to recompute
				  // qualities.
				  byte[] rseq = ref.getSequence(locus.getChr(), 
						  		 								record.getAlignmentStart(), 
						  		 								record.getAlignmentEnd()+1);
				  byte[] qual = null; 
	
				  // Every update for this read indexes into qual by read offset, so it must be as
				  // long as the read's bases.
				  if (useBAQ) 
					qual = hmm.baqRead(record, rseq, mode, qmode);
				  else
					  qual = record.getBaseQualities();
		
				  // Example: locus starts at 100, read starts at 95 with 3M7M; offset is 5, the 3M
				  // gives 3-5=-2 and is skipped, then 7M gives 7+3-5=5 and is updated from
				  // position 100.
				  for (int i = 0; i < cigars.size(); i++)
				  {
					  CigarElement e = cigars.get(i);
					  int elen = e.getLength();
		
					  if (i == 0) 
					  {
						  // determine where the first matched base is at
		
						  int leftOverElen = e.getLength() - offset;
						  // Insertions and soft clips consume read bases only, so they advance
						  // offset but not cigarpos.
						  if ((e.getOperator() == CigarOperator.I) ||
								  e.getOperator() == CigarOperator.S)
						  {
		
							  if (leftOverElen > 0) {
								  UpdatePileups(record, e, cigarpos, offset, leftOverElen, qual);
								  offset += leftOverElen;
		
								  startedMapping = true;
							  } else {
								  // Elements ending before the locus add their whole length to the
								  // skip total used by later elements.
								  skippedAlignedBases += e.getLength();
							  }
						  } else if (e.getOperator() == CigarOperator.D) {
							  // if cigarentry is a deletion
		
							  if (leftOverElen > 0) {
								  // update pileups
								  UpdatePileups(record, e, cigarpos, offset, leftOverElen, qual);
		
								  // Deletions consume reference only, so cigarpos moves and offset
								  // stays.
								  cigarpos += leftOverElen;
								  startedMapping = true;
							  } else {
								  skippedAlignedBases += e.getLength();
							  }
						  } else { // alignment matches
		
							  if (leftOverElen > 0) {
		
								  // update pileups
								  UpdatePileups(record, e, cigarpos, offset, leftOverElen, qual);
		
								  // Matches and all other operators consume both reference and
								  // read, so both counters move.
								  cigarpos += leftOverElen;
								  offset += leftOverElen;
		
								  startedMapping = true;
							  } else {
								  skippedAlignedBases += e.getLength();
							  }
						  }
		
					  } else { 
		
						  // Before mapping starts, each element's remaining length is its own
						  // length plus everything skipped so far minus offset.
						  if (startedMapping == false) {
							  // determine where the first matched base is at
		
							  int leftOverElen = elen + skippedAlignedBases - offset;
		
							  if ((e.getOperator() == CigarOperator.I) ||
									  e.getOperator() == CigarOperator.S)
							  {
		
								  if (leftOverElen > 0) {
									  UpdatePileups(record, e, cigarpos, offset, leftOverElen, qual);
									  offset += leftOverElen;
		
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();
								  }
							  } else if (e.getOperator() == CigarOperator.D) {
								  // if cigarentry is a deletion
		
								  if (leftOverElen > 0) {
									  // update pileups
									  UpdatePileups(record, e, cigarpos, offset, leftOverElen, qual);
		
									  cigarpos += leftOverElen;
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();
								  }
							  } else { // alignment matches
		
								  if (leftOverElen > 0) {
		
									  // update pileups
									  UpdatePileups(record, e, cigarpos, offset, leftOverElen, qual);
		
									  cigarpos += leftOverElen;
									  offset += leftOverElen;
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();
								  }
							  }
						  }  else {
		
							  //update pileup
							  int useEntry = Math.min(e.getLength(), record.getReadLength() - offset);
		
							  // Once mapping has started, useEntry = min(element length,
							  // readLength - offset); e.g. readLength 100, offset 95 and 10M give
							  // 5.
							  if ((e.getOperator() == CigarOperator.I) ||
									  e.getOperator() == CigarOperator.S)
							  {
								   if (useEntry > 0) {
									   UpdatePileups(record, e, cigarpos, offset, useEntry, qual);
									   offset += useEntry;
									   startedMapping = true;
								   } else {
									   skippedAlignedBases += e.getLength();
								   }
							  } else if (e.getOperator() == CigarOperator.D) {
								  // if cigarentry is a deletion
		
								  if (useEntry > 0) {
									  // update pileups
									  UpdatePileups(record, e, cigarpos, offset, useEntry, qual);
		
									  cigarpos += useEntry;
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();            	
								  }
							  } else { // alignment matches
		
								  if (useEntry > 0) {
									  
			
									  // update pileups
									  UpdatePileups(record, e, cigarpos, offset, useEntry, qual);
		
									  cigarpos += useEntry;
									  offset += useEntry; 
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();     
		
								  }
							  }
						  }
					  }
				  }
			  } catch (Exception e)
			  {
				  
			  }
		  }
	}
	
	/**
	 * Same CIGAR walk as UpdatePileupsWithBaq, but it uses raw qualities and sends each stretch to
	 * UpdatePileupsVCF with the entry list.
	 */
	private void UpdatePileupsWithVCF (List<SAMRecord> list, List<VcfEntry> vs)
	{
		for (SAMRecord record: list)
		  {
			  if (!isValid(record))
				  continue;
			  try
			  {
				  // get CIGAR
				  List<CigarElement> cigars = record.getCigar().getCigarElements();
				  // iterate through CIGARs to update the pileups
				  int cigarpos = Math.max(locus.getStart(),  record.getAlignmentStart());
				  // offset is the position within the read
				  int offset = cigarpos - record.getAlignmentStart(),
						  skippedAlignedBases = 0;;
				  boolean startedMapping = false;

				  byte[] qual = null; 
	
				  // No BAQ pass here; the record's own base qualities are passed through
				  // unchanged.
				  qual = record.getBaseQualities();
		
				  for (int i = 0; i < cigars.size(); i++)
				  {
					  CigarElement e = cigars.get(i);
					  int elen = e.getLength();
		
					  if (i == 0) 
					  {
						  // determine where the first matched base is at
		
						  int leftOverElen = e.getLength() - offset;
						  if ((e.getOperator() == CigarOperator.I) ||
								  e.getOperator() == CigarOperator.S)
						  {
		
							  if (leftOverElen > 0) {
								  UpdatePileupsVCF(record, e, cigarpos, offset, leftOverElen, qual, vs);
								  offset += leftOverElen;
		
								  startedMapping = true;
							  } else {
								  skippedAlignedBases += e.getLength();
							  }
						  } else if (e.getOperator() == CigarOperator.D) {
							  // if cigarentry is a deletion
		
							  if (leftOverElen > 0) {
								  // update pileups
								  UpdatePileupsVCF(record, e, cigarpos, offset, leftOverElen, qual, vs);
		
								  cigarpos += leftOverElen;
								  startedMapping = true;
							  } else {
								  skippedAlignedBases += e.getLength();
							  }
						  } else { // alignment matches
		
							  if (leftOverElen > 0) {
		
								  // update pileups
								  UpdatePileupsVCF(record, e, cigarpos, offset, leftOverElen, qual, vs);
		
								  cigarpos += leftOverElen;
								  offset += leftOverElen;
		
								  startedMapping = true;
							  } else {
								  skippedAlignedBases += e.getLength();
							  }
						  }
		
					  } else { 
		
						  if (startedMapping == false) {
							  // determine where the first matched base is at
		
							  int leftOverElen = elen + skippedAlignedBases - offset;
		
							  if ((e.getOperator() == CigarOperator.I) ||
									  e.getOperator() == CigarOperator.S)
							  {
		
								  if (leftOverElen > 0) {
									  UpdatePileupsVCF(record, e, cigarpos, offset, leftOverElen, qual, vs);
									  offset += leftOverElen;
		
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();
								  }
							  } else if (e.getOperator() == CigarOperator.D) {
								  // if cigarentry is a deletion
		
								  if (leftOverElen > 0) {
									  // update pileups
									  UpdatePileupsVCF(record, e, cigarpos, offset, leftOverElen, qual, vs);
		
									  cigarpos += leftOverElen;
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();
								  }
							  } else { // alignment matches
		
								  if (leftOverElen > 0) {
		
									  // update pileups
									  UpdatePileupsVCF(record, e, cigarpos, offset, leftOverElen, qual, vs);
		
									  cigarpos += leftOverElen;
									  offset += leftOverElen;
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();
								  }
							  }
						  }  else {
		
							  //update pileup
							  int useEntry = Math.min(e.getLength(), record.getReadLength() - offset);
		
							  if ((e.getOperator() == CigarOperator.I) ||
									  e.getOperator() == CigarOperator.S)
							  {
								   if (useEntry > 0) {
									   UpdatePileupsVCF(record, e, cigarpos, offset, useEntry, qual, vs);
									   offset += useEntry;
									   startedMapping = true;
								   } else {
									   skippedAlignedBases += e.getLength();
								   }
							  } else if (e.getOperator() == CigarOperator.D) {
								  // if cigarentry is a deletion
		
								  if (useEntry > 0) {
									  // update pileups
									  UpdatePileupsVCF(record, e, cigarpos, offset, useEntry, qual, vs);
		
									  cigarpos += useEntry;
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();            	
								  }
							  } else { // alignment matches
		
								  if (useEntry > 0) {
									  
			
									  // update pileups
									  UpdatePileupsVCF(record, e, cigarpos, offset, useEntry, qual, vs);
		
									  cigarpos += useEntry;
									  offset += useEntry; 
									  startedMapping = true;
								  } else {
									  skippedAlignedBases += e.getLength();     
		
								  }
							  }
						  }
					  }
				  }
			  } catch (Exception e)
			  {
				  // Unlike the BAQ walk, a failure here is printed before moving to the next
				  // record.
				  e.printStackTrace();
			  }
		  }
	}


	/**
	 * Seeds reference bases, counts every valid read, then lets Normalize fill any position left
	 * without a reference base.
	 */
	public Pileup(GenomicCoordinates locus, List<SAMRecord> list, int minMapQual,
			int minBaseQual, ReferenceSequence r)
	{

		this.locus = locus;

		int size = locus.size();
		pileup = new StrandedPileup[size];
		int start = locus.getStart();
		this.minMapQual = minMapQual;
		this.minBaseQual = minBaseQual;

		try
		{
			this.ref = r;
			seq = r.getSequence(locus.getChr(), locus.getStart()-1, locus.getStop()+1);
		} catch (IOException e) {
			e.printStackTrace();
		}

		for (int i = 0; i < size; i++)
		{
			int pos = start+i;
			try {
				pileup[i] = new StrandedPileup(pos, minMapQual, minBaseQual);
				pileup[i].setRefBase(seq[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// update pileups
		UpdatePileups(list);
		// normalize
		Normalize();
	}

	/**
	 * Simpler walk: every operator, including I, S and D, advances both cigarpos and offset by the
	 * length used.
	 */
	public void UpdatePileups(List<SAMRecord> list)
	{

		for (SAMRecord record: list)
		{
			if (!isValid(record))
				continue;

			try
			{
				// get CIGAR
				List<CigarElement> cigars = record.getCigar().getCigarElements();
				// iterate through CIGARs to update the pileups
				int cigarpos = Math.max(locus.getStart(),  record.getAlignmentStart());
				// offset is the position within the read
				int offset = cigarpos - record.getAlignmentStart(),
						skippedAlignedBases = 0;;
				boolean startedMapping = false;





				// Example: locus starts at 100, read starts at 98 with 10M; offset 2, leftOverElen
				// 8, so positions 100 to 107 are updated and offset becomes 10.
				for (int i = 0; i < cigars.size(); i++)
				{
					CigarElement e = cigars.get(i);
					int elen = e.getLength();

					if (i == 0) 
					{
						// determine where the first matched base is at

						int leftOverElen = e.getLength() - offset;
						if (leftOverElen > 0) {
							// update pileups
							UpdatePileups(record, e, cigarpos, offset, leftOverElen);

							cigarpos += leftOverElen;
							offset += leftOverElen;

							startedMapping = true;
						} else {
							skippedAlignedBases += e.getLength();
						}
					} else { // after the first

						// Uses the same skip arithmetic as the BAQ walk: element length plus
						// skipped total minus offset.
						if (startedMapping == false) {
							// determine where the first matched base is at

							int leftOverElen = elen + skippedAlignedBases - offset;



							if (leftOverElen > 0) {

								// update pileups
								UpdatePileups(record, e, cigarpos, offset, leftOverElen);

								cigarpos += leftOverElen;
								offset += leftOverElen;
								startedMapping = true;
							} else {
								skippedAlignedBases += e.getLength();
							}

						}  else {

							//update pileup
							int useEntry = Math.min(e.getLength(), record.getReadLength() - offset);


							// update pileups
							UpdatePileups(record, e, cigarpos, offset, useEntry);

							// Both counters move here whatever the operator is.
							cigarpos += useEntry;
							offset += useEntry;            
						}
					}
				}
			} catch (Exception e)
			{
				// Failures are printed and the next record is processed.
				e.printStackTrace();
				
			}
		}
	}


	

	/**
	 * Turns one CIGAR stretch into pileup indices and dispatches by operator, reading qualities
	 * from the record itself.
	 */
	public void UpdatePileups(SAMRecord record, CigarElement e, int cigarpos, int offset, int length)
	{
		CigarOperator op = e.getOperator();

		int ranges[] = new int[2], len = length; // ranges is the index for start_pos and stop_pos
		byte ref_base = 'N';

		if (op == CigarOperator.EQ)
		{
			// Example: locus 100 to 200, cigarpos 195, len 10 gives min(205, 200) = 200, so
			// indices 95 to 99 are updated.
			ranges[0] = Math.max(cigarpos,  record.getAlignmentStart());
			ranges[1] = Math.min(ranges[0] + len, locus.getStop());

			ranges[0] = ranges[0] - locus.getStart();
			ranges[1] = ranges[1] - locus.getStart();

			for (int i = ranges[0]; i < ranges[1]; i++)
				pileup[i].UpdatePileup(record, this.minBaseQual, op);
		} else 
		{
			// Each deleted position is told which base precedes it: the first gets the base before
			// the range, or 'N' at the locus start.
			if (op == CigarOperator.D) {
				ranges[0] = Math.max(cigarpos,  record.getAlignmentStart());
				ranges[1] = Math.min(ranges[0] + len, locus.getStop());
				int startPos = ranges[0];

				ranges[0] = ranges[0] - locus.getStart();
				ranges[1] = ranges[1] - locus.getStart();

				// check the reference at location ranges[0] - 1
				if ((startPos > locus.getStart()) && (ranges[0] > 0)) {
					// Only read when the range starts inside the locus past index 0, which keeps
					// the index non-negative.
					ref_base = pileup[ranges[0]-1].getRefBase();
				}

				// After each position, ref_base becomes that position's own base, so the next one
				// sees its left neighbour.
				for (int i = ranges[0]; i < ranges[1]; i++) {
					pileup[i].UpdatePileupForDeletions(record, ref_base);
					ref_base = pileup[i].getRefBase();
				}
			} else if (op == CigarOperator.I)
			{
				// The anchor is derived from offset plus the alignment start, clamped to the locus
				// start; the whole insertion lands on that single index.
				ranges[0] = Math.max(offset + record.getAlignmentStart(),  locus.getStart());
				ranges[1] = ranges[0];
				int startPos = ranges[0];

				ranges[0] = ranges[0] - locus.getStart();
				ranges[1] = ranges[1] - locus.getStart();

				// check the reference at location ranges[0] - 1
				if ((startPos > locus.getStart()) && (ranges[0] > 0)) {
					ref_base = pileup[ranges[0]-1].getRefBase();
				}


				// ins holds the preceding reference base followed by the len inserted read bases,
				// e.g. ref 'A' and inserted "GT" give "AGT".
				byte[] ins = new byte[len+1];
				byte[] insQual = new byte[len];

				ins[0] = ref_base;
				byte ins_qual = (byte) 0x10; // highest base quality in the insertion, at least 16
				for (int i = 0; i < len; i++)
				{
					// Reads len bases starting at offset, so offset + len must not exceed the read
					// length.
					ins[i+1] =  record.getReadBases()[offset + i];
					insQual[i] = record.getBaseQualities()[offset+i];
					if (insQual[i] > ins_qual) ins_qual = insQual[i];
				}

				try {
					// The insertion is counted once at one position, using the highest base
					// quality among its bases.
					String ins_str = new String(ins, "UTF-8");
					pileup[ranges[0]].UpdatePileupForIns(ins_str, ref_base, ins_qual);	
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}      
			} else {
				// for all the other possible operators, we consider them as "M"s
				ranges[0] = Math.max(cigarpos,  record.getAlignmentStart());
				ranges[1] = Math.min(ranges[0] + len, locus.getStop());

				ranges[0] = ranges[0] - locus.getStart();
				ranges[1] = ranges[1] - locus.getStart();

				for (int i = ranges[0]; i < ranges[1]; i++)
					pileup[i].UpdatePileup(record, this.minBaseQual, op); 

			}
		}
	}
	
	/**
	 * Same dispatch as the overload above, but qualities come from the supplied array, which may
	 * hold BAQ-adjusted values.
	 */
	public void UpdatePileups(SAMRecord record, CigarElement e, int cigarpos, int offset, int length, byte[] qual)
	{
		CigarOperator op = e.getOperator();

		int ranges[] = new int[2], len = length; // ranges is the index for start_pos and stop_pos
		byte ref_base = 'N';

		if (op == CigarOperator.EQ)
		{
			ranges[0] = Math.max(cigarpos,  record.getAlignmentStart());
			ranges[1] = Math.min(ranges[0] + len, locus.getStop());

			ranges[0] = ranges[0] - locus.getStart();
			ranges[1] = ranges[1] - locus.getStart();

			for (int i = ranges[0]; i < ranges[1]; i++)
				pileup[i].UpdatePileup(record, this.minBaseQual, op, qual);
		} else 
		{
			if (op == CigarOperator.D) {
				ranges[0] = Math.max(cigarpos,  record.getAlignmentStart());
				ranges[1] = Math.min(ranges[0] + len, locus.getStop());
				int startPos = ranges[0];

				ranges[0] = ranges[0] - locus.getStart();
				ranges[1] = ranges[1] - locus.getStart();

				// check the reference at location ranges[0] - 1
				if ((startPos > locus.getStart()) && (ranges[0] > 0)) {
					ref_base = pileup[ranges[0]-1].getRefBase();
				}

				for (int i = ranges[0]; i < ranges[1]; i++) {
					pileup[i].UpdatePileupForDeletions(record, ref_base);
					ref_base = pileup[i].getRefBase();
				}
			} else if (op == CigarOperator.I)
			{
				// Here the insertion is anchored at cigarpos rather than at offset plus the
				// alignment start.
				ranges[0] = Math.max(cigarpos,  locus.getStart());
				ranges[1] = ranges[0];
				int startPos = ranges[0];

				ranges[0] = ranges[0] - locus.getStart();
				ranges[1] = ranges[1] - locus.getStart();

				// check the reference at location ranges[0] - 1
				if ((startPos > locus.getStart()) && (ranges[0] > 0)) {
					ref_base = pileup[ranges[0]-1].getRefBase();
				}


				byte[] ins = new byte[len+1];
				byte[] insQual = new byte[len];

				ins[0] = ref_base;
				byte ins_qual = (byte) 0x10; // highest base quality in the insertion, at least 16
				for (int i = 0; i < len; i++)
				{
					ins[i+1] =  record.getReadBases()[offset + i];
					// Qualities are taken from the supplied array at read offset.
					insQual[i] = qual[offset+i];
					if (insQual[i] > ins_qual) ins_qual = insQual[i];
				}

				try {
					String ins_str = new String(ins, "UTF-8");
					pileup[ranges[0]].UpdatePileupForIns(ins_str, ref_base, ins_qual);	
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}      
			} else {
				// for all the other possible operators, we consider them as "M"s
				ranges[0] = Math.max(cigarpos,  record.getAlignmentStart());
				ranges[1] = Math.min(record.getAlignmentEnd(), locus.getStop());

				ranges[0] = ranges[0] - locus.getStart();
				// The loop covers exactly len positions from the first index; the value computed
				// just above is replaced.
				ranges[1] = ranges[0] + len;

				for (int i = ranges[0]; i < ranges[1]; i++)
					pileup[i].UpdatePileup(record, this.minBaseQual, op, qual); 

			}
		}
	}
	
	/**
	 * Returns two parallel lists: pileup indices in ranges and the index in vs of the entry found
	 * at each one. Example: cigarpos 150, ranges [50,60], an SNV at 153 gives index 53; a deletion
	 * spanning 148 to 152 gives 50 and 51.
	 */
	private TIntList[] getEntryIndicesInRange(int[] ranges, List<VcfEntry> vs, int cigarpos)
	{
		TIntList[] outputs = new TIntList[2];
		outputs[0] = new TIntArrayList();
		outputs[1] = new TIntArrayList();
		
		for (int j = 0; j < vs.size(); j++)
		{	
			VcfEntry v = vs.get(j);
			int entrypos = vs.get(j).getStart();
			
			// For a non-indel entry past the window the whole scan stops, so later entries in vs
			// are never examined.
			if (!v.isInDel()) {
				// if entry position is not in range, then stop search
				if (entrypos > cigarpos+ranges[1])
					break;
				else
				{
					// Finds the first window position at or beyond the entry and records it only
					// on an exact match.
					for (int i = 0; i < ranges[1] - ranges[0]; i++)
					{
						if (entrypos <= cigarpos+i) 
						{
							if (entrypos == cigarpos + i)
							{
								outputs[0].add(ranges[0]+i);
								outputs[1].add(j);
							}
							break;
						}
					}
				}
			} else if (!v.isDel())
			{
				// Insertions use the same exact-position match but never stop the scan.
				for (int i = 0; i < ranges[1] - ranges[0]; i++)
				{
					if (entrypos <= cigarpos+i)
					{
						if (entrypos == cigarpos + i)
						{
							outputs[0].add(ranges[0]+i);
							outputs[1].add(j);
						}
						break;
					}
				}
			}
			else
			{
				// Deletions add every position of their span clipped to the window, end exclusive,
				// so one entry may yield several indices.
				int posStart = v.getStart();
				int posEnd = v.getEnd();
				
				posStart = Math.max(posStart, cigarpos);
				posEnd = Math.min(posEnd, cigarpos+ranges[1]-ranges[0]);
				
				for (int k = posStart; k < posEnd; k++)
				{
					outputs[0].add(k-cigarpos+ranges[0]);
					outputs[1].add(j);
				}
			}
		}
		return outputs;
	}

	/**
	 * Like the quality-array UpdatePileups, but only positions matched by a VCF entry are touched,
	 * and the method returns early when none match.
	 */
	public void UpdatePileupsVCF(SAMRecord record, CigarElement e, int cigarpos, int offset, int length, byte[] qual, List<VcfEntry> vs)
	{
		CigarOperator op = e.getOperator();

		int ranges[] = new int[2], len = length; // ranges is the index for start_pos and stop_pos
		byte ref_base = 'N';
		
		// Requires vs to be non-empty; an empty list throws here before any update.
		int entrypos = vs.get(0).getStart();
	

		if (op == CigarOperator.EQ)
		{
			ranges[0] = Math.max(cigarpos,  record.getAlignmentStart());
			ranges[1] = Math.min(ranges[0] + len, locus.getStop());
			int startPos = ranges[0];

			ranges[0] = ranges[0] - locus.getStart();
			ranges[1] = ranges[1] - locus.getStart();
			
			// find where entries are within the range
			TIntList[] entries = getEntryIndicesInRange(ranges, vs, startPos);
			
			// Returns without touching the pileup when no entry falls in this stretch.
			if (entries == null || entries[0] == null || entries[0].isEmpty() || (entries[0].size() != entries[1].size()))
				return;
				
			for (int i = ranges[0]; i < ranges[1]; i++)
				if (entries[0].contains(i))
				{
					// indexOf returns the first match, so when several entries share an index the
					// first one listed wins.
					VcfEntry vcfEntry = vs.get(entries[1].get(entries[0].indexOf(i)));
					// The first character of the VCF REF allele overrides that position's
					// reference base before the read is counted.
					byte vcfRefBase = (byte) vcfEntry.getRef().toCharArray()[0];
					pileup[i].setRefBase(vcfRefBase, true);
					pileup[i].UpdatePileupVCF(record, this.minBaseQual, op, qual, vcfEntry);
				}
		} else 
		{
			if (op == CigarOperator.D) {
				ranges[0] = Math.max(cigarpos,  record.getAlignmentStart());
				ranges[1] = Math.min(ranges[0] + len, locus.getStop());
				int startPos = ranges[0];

				ranges[0] = ranges[0] - locus.getStart();
				ranges[1] = ranges[1] - locus.getStart();
				
				// find where entries are within the range
				TIntList[] entries = getEntryIndicesInRange(ranges, vs, startPos);
				if (entries == null || entries[0] == null || entries[0].isEmpty() || (entries[0].size() != entries[1].size()))
					return;

				// check the reference at location ranges[0] - 1
				if ((startPos > locus.getStart()) && (ranges[0] > 0)) {
					ref_base = pileup[ranges[0]-1].getRefBase();
				}

				// Only deletion entries are counted, and ref_base advances only at matched
				// positions.
				for (int i = ranges[0]; i < ranges[1]; i++) {
					if (entries[0].contains(i))
					{
						VcfEntry vcfEntry = vs.get(entries[1].get(entries[0].indexOf(i)));
						boolean isDeletion = vcfEntry.isDel();
						if (isDeletion)
							pileup[i].UpdatePileupForDeletions(record, ref_base);
						ref_base = pileup[i].getRefBase();
					}
				}
			} else if (op == CigarOperator.I)
			{
				ranges[0] = Math.max(cigarpos,  locus.getStart());
				ranges[1] = ranges[0];
				int startPos = ranges[0];
			
				// find the entry that has this insertion
				TIntList[] entries;
				// A one-wide window finds entries at the anchor; any match is at that index, so
				// the lookup below always succeeds.
				int[] rangesTmp = new int[2];
				rangesTmp[0] = ranges[0] - locus.getStart();
				rangesTmp[1] = rangesTmp[0]+1;
				entries = getEntryIndicesInRange(rangesTmp, vs, startPos);
				if (entries == null || entries[0] == null || entries[0].isEmpty() || (entries[0].size() != entries[1].size()))
					return;

				ranges[0] = ranges[0] - locus.getStart();
				ranges[1] = ranges[1] - locus.getStart();

				// check the reference at location ranges[0] - 1
				if ((startPos > locus.getStart()) && (ranges[0] > 0)) {
					ref_base = pileup[ranges[0]-1].getRefBase();
				}


				byte[] ins = new byte[len+1];
				byte[] insQual = new byte[len];

				ins[0] = ref_base;
				byte ins_qual = (byte) 0x10; // highest base quality in the insertion, at least 16
				for (int i = 0; i < len; i++)
				{
					ins[i+1] =  record.getReadBases()[offset + i];
					insQual[i] = qual[offset+i];
					if (insQual[i] > ins_qual) ins_qual = insQual[i];
				}

				try {
					String ins_str = new String(ins, "UTF-8");
					VcfEntry vcfEntry = vs.get(entries[1].get(entries[0].indexOf(ranges[0])));
					boolean isIns = vcfEntry.isIns();
					// The insertion is counted only when the matched entry is itself an insertion.
					if (isIns)
						pileup[ranges[0]].UpdatePileupForIns(ins_str, ref_base, ins_qual);	
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}      
			} else {
				// for all the other possible operators, we consider them as "M"s
				ranges[0] = Math.max(cigarpos,  record.getAlignmentStart());
				ranges[1] = Math.min(record.getAlignmentEnd(), locus.getStop());
				int startPos = ranges[0];

				ranges[0] = ranges[0] - locus.getStart();
				// As in the quality overload, len positions from the first index are examined;
				// only matched ones are updated.
				ranges[1] = ranges[0] + len;
				
				// find where entries are within the range
				TIntList[] entries = getEntryIndicesInRange(ranges, vs, startPos);
				if (entries == null || entries[0] == null || entries[0].isEmpty() || (entries[0].size() != entries[1].size()))
					return;

				for (int i = ranges[0]; i < ranges[1]; i++)
					if (entries[0].contains(i))
					{
						VcfEntry vcfEntry = vs.get(entries[1].get(entries[0].indexOf(i)));
						pileup[i].UpdatePileupVCF(record, this.minBaseQual, op, qual, vcfEntry);
					}
			}
		}
	}

	/**
	 * Must run after seq is loaded; fills any position whose isRefSet is still false with seq[i].
	 */
	public void Normalize()
	{
		for (int i = 0; i < pileup.length; i++)
			if (!pileup[i].isRefSet)
				pileup[i].setRefBase(seq[i]);
	}

	/**
	 * Example: read at 95 with reference length 20 and locus start 100 gives start 100 and stop
	 * 115, so indices [0, 15).
	 */
	private int[] getRange(SAMRecord record, GenomicCoordinates coordinates)
	{   
		int[] ranges = new int[2];

		int startPos = record.getAlignmentStart();
		int endPos = record.getAlignmentEnd();
		int readLength = record.getReadLength();
		int readLengthFromCigar = record.getCigar().getReadLength();
		int alignedLength = record.getCigar().getReferenceLength();
		int start = Math.max((startPos), locus.getStart());
		int stop = Math.min(startPos+alignedLength, locus.getStop());

		ranges[0] = start - locus.getStart();
		ranges[1] = stop - locus.getStart();

		return ranges;
	}

	public float getAverageCov() {
		float coverage = 0;
		int seqLength = (pileup == null) ? 0 : pileup.length;

		// an empty pileup has zero coverage
		if (pileup == null || seqLength == 0)
			return coverage;

		for (int i = 0; i < seqLength; i++)
			coverage += pileup[i].getCount();
		
		// Example: counts 10, 20 and 30 over three positions give 20.0.
		coverage /= seqLength;
		
		return coverage;
	}

	public boolean isValid(SAMRecord record) {

		// A read is kept only when it is mapped, reaches minMapQual, and does not fail the vendor
		// check.
		if (!record.getReadUnmappedFlag() &&
				(record.getMappingQuality() >= minMapQual)   &&
				(!record.getReadFailsVendorQualityCheckFlag()))
			return true;
		else
			return false;
	}

	public static void main(String[] args) {


	}

	public GenomicCoordinates getLocus() {
		return locus;
	}

	/**
	 * Does not rebuild the pileup array; the indices still follow the locus they were built for.
	 */
	public void setLocus(GenomicCoordinates locus) {
		this.locus = locus;
	}

}

/*
 * Walks a sorted alignment file position by position inside target intervals, keeping a running
 * list of alleles and a window of reference bases. The constructor loads the interval list first
 * so that a current interval exists. It then takes the first read from the alignment file to set
 * the starting chromosome and position, and finally opens the indexed reference.
 * LoadRefrenceSequence fixes a reference window that PadRefToRight and ChopRefFromLeft later
 * reshape, so one of the load methods must run before either of them. AddAllele builds the allele
 * list, and NextAlleles advances the position and filters that list against it.
 */
package com.telvizo.variants.Algorithms.snppet;

import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.mutation.entities.Allele;
import com.telvizo.mutation.entities.Allele.AlleleType;

import htsjdk.samtools.Cigar;
import htsjdk.samtools.CigarElement;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;
import htsjdk.samtools.reference.IndexedFastaSequenceFile;
import htsjdk.samtools.reference.ReferenceSequence;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AlleleParser {
	
	private IndexedFastaSequenceFile reference = null;
	private IntervalList targets = null;
	
	/**
	 * Only the first record of the alignment file is read here; its HM tag decides which intervals
	 * the position moves through.
	 */
	private SAMRecord current_alignment = null;
	
	/**
	 * 1-based genomic cursor, started at the first read's alignment start and raised by one per
	 * toNextPosition step.
	 */
	private long currentPosition = -1;
	/**
	 * Starts at -1 so the first UpdateCurrentInterval call makes it 0.
	 */
	private int currentIntervalIndex = -1;
	private Interval currentInterval = null;
	private SAMFileHeader bamHeader = null;
	private Iterator<Interval> currentIntervalIterator;
	
	
	private ReferenceSequence current_sequence = null;
	
	/**
	 * Bounds of the loaded reference window, kept so the pad and chop methods can refetch the
	 * window with one end moved.
	 */
	private int currentLeftRefPos = -1;
	private int currentRightRefPos = -1;
	
	private SamReader bamReader;
	
	private List<Allele> alleles = new ArrayList<Allele>();
	private boolean switchedTarget = false;
	
	/**
	 * Number of positions NextAlleles advances; it is reset to 1 each time it is used.
	 */
	private int lastHaplength = 1;
	
	
	private String currentSequenceName = "";

	

	public SAMRecord getCurrent_alignment() {
		return current_alignment;
	}

	public ReferenceSequence getCurrent_sequence() {
		return current_sequence;
	}

	public AlleleParser(String bamPath, String referencePath, String intervalPath) throws Exception{
		
		initIntervals(intervalPath);
		initBam(bamPath);
		initRefrence(referencePath);
		
	}
	
	private void initRefrence(String refPath) throws FileNotFoundException
	{
		reference = new IndexedFastaSequenceFile(new File(refPath));
	}
	
	private void initBam(String bamPath) throws Exception
	{
		SamReaderFactory readerFactory = GenePanelUtility.getSamReaderFactory(
				ValidationStringency.LENIENT, false);
		bamReader = readerFactory.open(new File(bamPath));
		
		// An alignment file with no records makes iterator().next() throw, so the constructor
		// fails.
		current_alignment = bamReader.iterator().next();
		
		currentSequenceName = current_alignment.getReferenceName();
		currentPosition = current_alignment.getAlignmentStart();
		bamHeader = current_alignment.getHeader();
	}
	
	private void initIntervals(String intervalPath)
	{
		targets = IntervalList.fromFile(new File(intervalPath));
		currentIntervalIterator = targets.iterator();
		UpdateCurrentInterval();
	}
	
	private void UpdateCurrentInterval()
	{
		// Throws if the interval file holds no intervals, since next() is called without a hasNext
		// check.
		currentInterval = currentIntervalIterator.next();
		currentIntervalIndex++;
	}

	public void LoadRefrenceSequence(SAMRecord record)
	{
		// The window runs from the read's first to its last aligned reference base, both 1-based
		// and inclusive, as getSubsequenceAt takes them.
		currentLeftRefPos = record.getAlignmentStart();
		currentRightRefPos = record.getAlignmentEnd();
		
		
		
		//Might have errors when right pos near the end of chr
		//Look at an optimized implementation later. 
		
		 current_sequence = reference.getSubsequenceAt(record.getReferenceName(), currentLeftRefPos, 
				currentRightRefPos);
	}
	
	public void LoadRefrenceSequence(String sequence_name, int position,
			int end_pos, int leftpad,int rightpad)
	{
		// The left pad is clamped at 0. For example, position 100, leftpad 10, end_pos 120 and
		// rightpad 5 give 90 to 125, while position 5 with the same pads gives a left bound of 0
		// instead of -5.
		currentLeftRefPos = Math.max(position - leftpad,0);
		currentRightRefPos = end_pos + rightpad;
		
		current_sequence = reference.getSubsequenceAt(sequence_name, currentLeftRefPos, 
				currentRightRefPos);
	}
	
	public void PadRefToRight(int length)
	{
		// Refetches the whole window rather than appending to it, and reuses the contig name of
		// the loaded sequence, so a load must have happened first.
		currentRightRefPos += length;
		current_sequence = reference.getSubsequenceAt(current_sequence.getName(), currentLeftRefPos, 
				currentRightRefPos);
	}
	
	public void ChopRefFromLeft(int length)
	{
		// A positive length shrinks the window from the left while the right bound stays where it
		// is.
		currentLeftRefPos += length;
		current_sequence = reference.getSubsequenceAt(current_sequence.getName(), currentLeftRefPos, 
				currentRightRefPos);
	}
	

	
	/**
	 * Adds an allele to the ordered list, either appending it or folding it into the last allele;
	 * maxIndepLength limits how long a reference run a variant can absorb before the variant is
	 * split.
	 */
	public void AddAllele(Allele incoming_allele,boolean mergeAdjacent,int maxIndepLength)
	{
		// Every allele must carry one base quality per alt base; the merges below keep the two in
		// step, as the asserts check.
		if (incoming_allele.altSequence.length() != incoming_allele.baseQualities.length)
			throw new IllegalArgumentException("Invalid Allele");
		
		
		if (alleles.isEmpty())
		{
			// The list never starts with an insertion, deletion or null allele; such an allele
			// arriving first is dropped.
			if (!incoming_allele.isInsertion()
					&& !incoming_allele.isDeletion()
					&& !incoming_allele.isNull())
				{alleles.add(incoming_allele);
				}
			
			
		}
		else
		{
			
			
			
			
			Allele lastAddedAllele = alleles.get(alleles.size() - 1);
			// Zero-length reference alleles add nothing and are ignored.
			if (incoming_allele.isReference() && incoming_allele.genomicLength == 0)
				return;
			
			
			// True whenever the reference run is longer than maxIndepLength or has at most
			// maxIndepLength bases to its right. With maxIndepLength 3, a run of genomic length 2
			// with 5 bases to its right fails this test and goes to the later branches.
			if (incoming_allele.isReference() && 
					(incoming_allele.genomicLength > maxIndepLength  ||
					(incoming_allele.genomicLength <=  maxIndepLength && 
					incoming_allele.basesRight <= maxIndepLength) ||
					incoming_allele.basesRight == 0))
			{
				

				
				if (lastAddedAllele.isReference())
				{
					// Consecutive reference runs become one reference allele.
					lastAddedAllele.MergeAllele(incoming_allele,AlleleType.REFRENCE);
					assert(lastAddedAllele.altSequence.length() ==
							lastAddedAllele.baseQualities.length);
				}
				else if (lastAddedAllele.isComplex() ||
						lastAddedAllele.isMNP() ||
						lastAddedAllele.isSNP())
				{
					
					//needs optimizing for speed
					List<CigarElement> ces = lastAddedAllele.cigar.getCigarElements(); 
					CigarElement ce =  ces.get(ces.size() - 1);
					// Only a variant whose cigar ends in a match run can absorb the reference run.
					if (ce.getOperator().toString() == "M")
					{
						int length = ce.getLength();
						
						// Example with maxIndepLength 5: a trailing 4M plus a 3-base reference run
						// gives 7, so the variant is split; a 1-base run gives 5 and is merged as
						// complex.
						if (length + incoming_allele.GenomicLength() > maxIndepLength)
						{
							
							// The last allele is duplicated so the two Subset calls can split it
							// at the length of its trailing match run; the incoming reference run
							// is then merged into the second piece.
							alleles.add(copyOf(lastAddedAllele));
							
							
							Allele l2Allele = alleles.get(alleles.size() - 2);
							Allele l2AlleleSubset = l2Allele.Subset(-1, length,new ArrayList<CigarElement >(),
									new ArrayList<CigarElement>());
							Allele l1Allele = alleles.get(alleles.size() - 1);
							l1Allele = l1Allele.Subset(l2AlleleSubset.genomicLength, -1, new ArrayList<CigarElement >(),
									new ArrayList<CigarElement>());
							l1Allele.MergeAllele(incoming_allele,Allele.AlleleType.REFRENCE);
							
						}
						else
						{
							lastAddedAllele.MergeAllele(incoming_allele,Allele.AlleleType.COMPLEX);
						}
						
						
						
					}
					else
					{
						
						// A variant ending in any other operator keeps the reference run as a
						// separate allele.
						alleles.add(incoming_allele);
						
						
					}
					
					
				}
				else
				{
					alleles.add(incoming_allele);
				}
				
				
				
				
			}
			else if (lastAddedAllele.isReference())
			{
				if (incoming_allele.isSNP() ||
						incoming_allele.isMNP() ||
						incoming_allele.isComplex())
				{
					alleles.add(incoming_allele);
				}
				else if (incoming_allele.isInsertion() ||
						incoming_allele.isDeletion())
				{
					
					int length = (int)(incoming_allele.position - 1);
					// The reference allele's bases from index 1 on are handed to the indel through
					// Add; when that part is empty, the reference allele itself is removed before
					// the indel is appended.
					Allele lastseq = lastAddedAllele.Subset(1, -1,new ArrayList<CigarElement >(),new ArrayList<CigarElement>());
					if (lastseq.length == 0)
					{
						alleles.remove(alleles.size() - 1);
					}
					
					Allele newInAllele = incoming_allele.Add(true,
							lastseq.cigar.getCigarElements(),lastseq.altSequence,lastseq.baseQualities);
					
					
					
					
					alleles.add(newInAllele);
					assert(newInAllele.altSequence.length() ==
							newInAllele.baseQualities.length);
				}
				else
				{
					alleles.add(incoming_allele);
				}
				
				
			}
			else if (incoming_allele.isNull())
			{
				if (lastAddedAllele.isComplex())
				{
					// A complex allele ending in a match run is split in two at that run before
					// the null allele is appended, as in the reference branch above.
					List<CigarElement> ces = lastAddedAllele.cigar.getCigarElements(); 
					CigarElement ce =  ces.get(ces.size() - 1);
					if (ce.getOperator().toString() == "M")
					{
						int length = ce.getLength();
						
						alleles.add(copyOf(lastAddedAllele));
						Allele l2Allele = alleles.get(alleles.size() - 2);
						Allele l1Allele = alleles.get(alleles.size() - 1);
											
						l2Allele = l2Allele.Subset(-1, length,new ArrayList<CigarElement >(),
								new ArrayList<CigarElement>());
						l1Allele = l1Allele.Subset(l2Allele.GenomicLength(), -1, new ArrayList<CigarElement >(),
								new ArrayList<CigarElement>());
						
						
					
						
					}
					
					
				
				}
				alleles.add(incoming_allele);
				
				
				
			}
			else if (mergeAdjacent && 
					lastAddedAllele.position + lastAddedAllele.genomicLength
					== incoming_allele.position
					&& !lastAddedAllele.isNull())
			{
				AlleleType targetType = AlleleType.COMPLEX;
				
				
				
				if (lastAddedAllele.isSNP() || lastAddedAllele.isMNP())
				{
					List<CigarElement> ces = lastAddedAllele.cigar.getCigarElements(); 
					CigarElement ce =  ces.get(ces.size() - 1);
					// && binds tighter than ||, so the merge is an MNP when the last allele ends
					// in a mismatch and the new one is a SNP, or whenever the new one is an MNP;
					// every other merge here is complex.
					if (ce.getOperator().toString() == "X" && incoming_allele.isSNP() || 
							incoming_allele.isMNP())
						targetType = AlleleType.MNP;
					
					
					
				}
				
				
				lastAddedAllele.MergeAllele(incoming_allele,targetType);
				assert(lastAddedAllele.altSequence.length() ==
						lastAddedAllele.baseQualities.length);
				
			}
			else
			{
				alleles.add(incoming_allele);
			
			}
			
			
		}
		
	}
	
	/**
	 * Filters the list passed in, not the field, keeping the alleles that apply at currentPosition
	 * and marking some dropped ones as unprocessed.
	 */
	public List<Allele> removeOverlaps(List<Allele> alleles,int windowLength,boolean sameLengthOnly)
	{
		List<Allele> newAlleleList = new ArrayList<Allele>(); 
		for(Allele all : alleles)
		{
			if (windowLength > 1)
			{
				if (all.isReference())
				{
					// With sameLengthOnly, the two tests together require the reference allele to
					// start exactly at currentPosition and cover the whole window, so the
					// isProcessed branch runs only when sameLengthOnly is false.
					if ((!sameLengthOnly || (currentPosition <=  all.position && all.position < (currentPosition + windowLength))) &&
							(all.position <= currentPosition && (all.position + all.GenomicLength() >= currentPosition + windowLength)))
					{
						if (all.position < currentPosition)
							all.isProcessed = false;
						else
							newAlleleList.add(all);
					}
				}
				else
				{
					// Non-reference alleles must start at currentPosition with a genomic length
					// equal to the window.
					if ((!sameLengthOnly || ( currentPosition <=  all.position && all.position < (currentPosition + windowLength))) &&
							(all.position  == currentPosition && all.GenomicLength() == windowLength))
					{
						if (currentPosition + windowLength > all.position)
							newAlleleList.add(all);
						else
						{
							all.isProcessed = false;
						}
					}
				}
			}
			else
			{
				if (all.isReference())
				{
					// With a window of 1, an allele is kept when it spans currentPosition. For
					// currentPosition 100, an allele at 98 with length 5 is kept, one at 102 is
					// dropped and marked unprocessed, and one at 97 with length 3 is dropped
					// unmarked.
					if (all.position + all.GenomicLength() > currentPosition)
					{
						if(currentPosition >=  all.position)
						{
							newAlleleList.add(all);
							
						}
						else
						{
							all.isProcessed = false;
						}
					}
				}
				else
				{
					if (all.position + all.GenomicLength() > currentPosition)
					{
						if(currentPosition >=  all.position)
						{
							newAlleleList.add(all);
							
						}
						else
						{
							all.isProcessed = false;
						}
					}
				}
			}
		}
		
		return newAlleleList;
	}
	
	public boolean NextAlleles()
	{
		// The step count comes from lastHaplength and then resets to 1, so a longer step applies
		// to one call only.
		long targetPosition = currentPosition + lastHaplength;
		lastHaplength = 1;
		while (currentPosition < targetPosition)
		{
			if (toNextPosition())
			{
				if (switchedTarget)
				{
					// A target of 0 ends the loop after the current step.
					targetPosition = 0;
				}
				
				// The allele list is refiltered after each single-position step.
				alleles = getUpdatedAlleles();
				
			}
			else
				return false;
		}
		
		return true;
	}
	
	
	private List<Allele> getUpdatedAlleles()
	{
		alleles = removeOverlaps(alleles, lastHaplength,true);
		return alleles;
	}
	
	private List<Allele> getAlleles()
	{
		return alleles;
		
	}
	
	// Subset and MergeAllele change an allele in place, so a split needs its own copy.
	private static Allele copyOf(Allele a)
	{
		Allele c = new Allele(a.getBases(), a.getType());
		// The cigar element list and the base quality array get new containers, so edits to one
		// allele's list or array do not reach the other.
		c.strand = a.strand; c.cigar = new Cigar(new ArrayList<CigarElement>(a.cigar.getCigarElements()));
		c.position = a.position; c.length = a.length;
		c.genomicLength = a.genomicLength; c.currentRefPosition = a.currentRefPosition;
		c.currentBase = a.currentBase; c.basesLeft = a.basesLeft; c.basesRight = a.basesRight;
		c.altSequence = a.altSequence; c.quality = a.quality; c.mapQuality = a.mapQuality;
		c.repeatBoundary = a.repeatBoundary; c.isMasked = a.isMasked; c.isProcessed = a.isProcessed;
		c.isNull = a.isNull; c.baseQualities = a.baseQualities.clone();
		return c;
	}
	
	private boolean toNextPosition()
	{
		
		// Reaching the interval's end moves to later intervals, skipping those whose name does not
		// match the first read's HM tag (ignoring case); an interval ending at 150 is left when
		// the position reaches 150. The position keeps counting from where it was rather than
		// jumping to the new interval's start.
		while (this.currentPosition >= this.currentInterval.getEnd())
		{
			// advance past the current interval to the next one that matches the read's HM tag
			String targetName = current_alignment.getStringAttribute("HM");
			do
			{
				
				if (currentIntervalIterator.hasNext())
				{
					UpdateCurrentInterval();
					
				}
				else
				{
					
					return false;
					
				}
			} while(!targetName.equalsIgnoreCase(currentInterval.getName()));
		}
		
		
		// Incremented whether or not the interval changed.
		currentPosition++;
		return true;
		
	}
	
	/**
	 * Demo: loads the reference window under the first read and prints it.
	 */
	public static void main(String[] args) {
		
		
		String bamPath = "C:\\newSamtools\\s2_50_percent_Sorted.bam";
		String intervalPath = "C:\\newSamtools\\ampliconsIntList.txt";
		String refPath = "\\\\fileserver.example\\CommonStorage\\GenomeReferences\\hg19\\hg19\\hg19.fasta";
				
		try {
			AlleleParser parser = new AlleleParser(bamPath, refPath, intervalPath);
			parser.LoadRefrenceSequence(parser.getCurrent_alignment());
			ReferenceSequence seq = parser.getCurrent_sequence();
			
			System.out.println(seq.toString());
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		

	}

}

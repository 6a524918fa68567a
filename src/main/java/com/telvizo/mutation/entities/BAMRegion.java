/*
 * Holds the aligned reads for one genomic window, with the window's bounds, a reference-sequence
 * haplotype and the VCF entries that fall inside it. MakeBAMRegion is the main way in. It queries
 * a BAM file over a padded window and passes the reads through AllelicStratifier for downsampling.
 * It returns a region with unpadded bounds, plus reference and extended-reference companion
 * regions. Bounds move as reads are added or replaced, so getRefLocation rebuilds its cached
 * companion when they differ, while setReference and setEntries use whatever bounds are current
 * when they are called.
 */
package com.telvizo.mutation.entities;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import com.telvizo.genepanel.utility.GenePanelUtility;
import com.telvizo.mutation.entityhandlers.SureCallSamReader;
import com.telvizo.variants.Algorithms.AllelicStratifier;
import com.telvizo.variants.common.Utils;

import htsjdk.samtools.CigarElement;
import htsjdk.samtools.CigarOperator;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.ValidationStringency;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BAMRegion {
	//region to cover
		List<SAMRecord> reads =  new ArrayList<>();
		private boolean hasAlt = false;
		public BAMRegion refLocation = null;
		/**
		 * Built by setReference from the bounds at that moment; it is not rebuilt when the bounds
		 * change later.
		 */
		public Haplotype refHaplotype = null;
		
		private List<VcfEntry> entries = null;
	
		private ReferenceSequence reference=null;
		private List<Haplotype> entHaplotype = null;
		/**
		 * Read groups from AllelicStratifier.examineBoth; MakeBAMRegion leaves this an empty list
		 * when NoAlt is set.
		 */
		List<List<SAMRecord>> bothseparate = null;

		/**
		 * Padded copy of the bounds, set by MakeBAMRegion when padding is positive; otherwise the
		 * five-argument constructor makes it the same object as refLocation.
		 */
		public BAMRegion extendedrefLocation = null;
		
		/**
		 * Cache for hasHMTag: -1 means not checked yet, 0 means no tag was found, and 1 means the
		 * tag was present.
		 */
		private int flagStatus = -1;
		

		public List<List<SAMRecord>> getBothseparate() {
			return bothseparate;
		}

		public void setBothseparate(List<List<SAMRecord>> bothseparate) {
			this.bothseparate = bothseparate;
		}

		public List<Haplotype> getEntHaplotype() {
			return entHaplotype;
		}

		public void setEntHaplotype(List<Haplotype> entHaplotype) {
			this.entHaplotype = entHaplotype;
		}

		public ReferenceSequence getReference() {
			return reference;
		}

		public void setReference(ReferenceSequence reference) {
			this.reference = reference;
			try {
				// Requests bases from one position before start to one after end, so chromosome,
				// start and end must already be set; on an IOException the trace is printed and
				// the previous haplotype is kept.
				this.refHaplotype = new Haplotype(this.reference.getSequence(chromosome, start-1, end+1),  Allele.AlleleType.REFRENCE);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public BAMRegion getRefLocation() {
			// Rebuilds the cached reference region whenever this region's bounds have moved since
			// it was made. The new copy gets no reads, but it does get the current reference, if one is set.
			if (refLocation == null ||refLocation.getStart() != this.start || refLocation.getEnd() != this.end){
				refLocation = new BAMRegion(this.chromosome,this.start,this.end);
				if (this.reference != null) {
					refLocation.setReference(this.reference);
				}
			}
			return refLocation;
		}

		public void setRefLocation(BAMRegion refLocation) {
			this.refLocation = refLocation;
		}

		public BAMRegion getExtendedrefLocation() {
			return extendedrefLocation;
		}

		public void setExtendedrefLocation(BAMRegion extendedrefLocation) {
			this.extendedrefLocation = extendedrefLocation;
		}

		public int getFlagStatus() {
			return this.flagStatus;
		}
		
		
		public void setFlagStatus(int flag) {
			this.flagStatus=flag;
		}

		private String chromosome = null;
		volatile int start;
		volatile int end;
		/**
		 * Longest read length seen, or -1 while no read has been recorded.
		 */
		volatile int maxReadLength = -1;
		
		public List<SAMRecord> getReads() {
			return reads;
		}
 

		public void setReads(List<SAMRecord> reads) {
			this.reads = reads;
			// A null or empty list still replaces the reads but leaves the bounds and maximum
			// length as they were. Otherwise the bounds come from the first read's start and the
			// last read's end, so reads at 100-250 and 180-330 give 100-330.
			if (reads != null && !reads.isEmpty()) {
				this.start = reads.get(0).getAlignmentStart();
				this.end = reads.get(reads.size()-1).getAlignmentEnd();
				this.maxReadLength = getMaxReadLength(reads);
			}
		}
		
		public void setReads(List<SAMRecord> reads, boolean reset) {
			if (reset) {
				setReads(reads);
			} else {
				// Swaps the list without touching start, end or maxReadLength.
				this.reads = reads;
			}
		}

		public String getChromosome() {
			return chromosome;
		}

		public void setChromosome(String chromosome) {
			this.chromosome = chromosome;
		}

		public int getStart() {
			return start;
		}

		public void setStart(int start) {
			this.start = start;
		}

		public int getEnd() {
			return end;
		}

		public void setEnd(int end) {
			this.end = end;
		}
		
		
		

		public int getMaxReadLength() {
			return maxReadLength;
		}

		public void setMaxReadLength(int maxReadLength) {
			this.maxReadLength = maxReadLength;
		}

		public BAMRegion ()
		{
			this.reads = new ArrayList<SAMRecord>();
		}
		
		public BAMRegion (String chrom,int start, int end)
		{
			this.chromosome = chrom;
			this.start = start;
			this.end = end;
			this.reads = new ArrayList<SAMRecord>();

		}

		public BAMRegion(String chrom, int start2, int end2, ArrayList<SAMRecord> reads2, BAMRegion referenceLocation) {
			this.chromosome = chrom;
			this.start = start2;
			this.end = end2;
			this.reads = reads2;
			
			if (reads != null && !reads.isEmpty()) {
				
				// Bounds come from the arguments, not the reads, so reads may reach past them.
				this.maxReadLength = getMaxReadLength(reads);
			}
			this.refLocation = referenceLocation;
			// Both companions start as the same object; MakeBAMRegion replaces the extended one
			// when padding is positive.
			this.extendedrefLocation = refLocation;
			
		}
		
		
		private int getMaxReadLength(List<SAMRecord> reads)
		{
			int max = -1;
			for (SAMRecord read:reads)
			{
				int len = read.getReadLength();
				if (len > max)
				{
					max = len;
				}
			}
			return max;
		}

		/**
		 * Widens the bounds to cover the read. A region still at start 0, as made by the
		 * no-argument constructor, takes its start from the read.
		 */
		public void AddRead(SAMRecord read)
		{
			this.reads.add(read);
			this.start = (this.start == 0) ? read.getAlignmentStart() : Math.min(this.start,read.getAlignmentStart());
			// A new region has end 0, so the first read always sets it.
			this.end = Math.max(this.end,read.getAlignmentEnd());
			int len = read.getReadLength();
			if (len > this.maxReadLength)
			{
				this.maxReadLength = len;
			}
		}
		
		public boolean intersects(SAMRecord read)
		{
			// Both ends are inclusive: for a region 100-200, a read ending at 100 or starting at
			// 200 counts as intersecting.
			if ((read.getAlignmentEnd() < this.start)||(read.getAlignmentStart() > this.end))
			{
				
				return false;
			}
			
			return true;
		}
		
		public boolean intersects(BAMRegion other)
		{
			if ((other.getEnd()<this.start)||(other.getStart() > this.end))
			{
				return false;
			}
			
			return true;
		}
		
		public boolean intersects(VcfEntry entry)
		{
			if ((entry.getEnd() < this.start)||(entry.getStart() > this.end))
			{
				return false;
			}
			
			return true;
		}
		
		public boolean isbefore(VcfEntry entry)
		{
			// An entry overlapping start is neither before nor after, so intersects, isbefore and
			// isafter split entries into three cases.
			if (entry.getEnd() < this.start)
			{
				return true;
			}
			else {
				return false;
			}
			
			
		}

		public boolean isafter(VcfEntry entry) {
			if (entry.getStart() > this.end)
			{
				return true;
			}
			else {
				return false;
			}
		}
		
		private static boolean isRef (SAMRecord read)
		{
			List<CigarElement> elems = read.getCigar().getCigarElements();
			// A single M element such as 100M is an ungapped, unclipped alignment; 5S95M or
			// 50M2I48M return false.
			if (elems.size()==1 && elems.get(0).getOperator() == CigarOperator.M)
			{
				return true;
			}
			else {
				return false;
			}
		}
			
		
		/**
		 * The query window is widened by padding on both sides, but the returned region keeps the
		 * unpadded start and end. If the file cannot be opened or queried, the error is printed
		 * and rethrown as a RuntimeException, so no region is returned.
		 */
		public static BAMRegion MakeBAMRegion(final String bamFile,final String chrom, int start, int end, int padding,boolean fullOverlap, int downSampleTo, boolean NoAlt)
		{
			ArrayList<SAMRecord> reads = new ArrayList<SAMRecord>();
			SamReaderFactory readerFactory = GenePanelUtility.getSamReaderFactory(ValidationStringency.SILENT,true);
						
			try {
			try (SamReader reader = readerFactory.open(new File(bamFile))) {
					// The window is widened by padding, so start 1000, end 1200 and padding 100
					// query 900-1300; fullOverlap goes to htsjdk as its contained flag, so true
					// keeps only reads lying wholly inside.
					SAMRecordIterator iter = reader.query(chrom, start-padding, end+padding, fullOverlap);
					
					int max = -1;
					while (iter.hasNext())
					{
						SAMRecord read = iter.next();
						reads.add(read);
						int len = read.getReadLength();
						if (len > max)
						{
							max = len;
						}
					}
					iter.close();

			}
			} catch (Exception e)
			{
				e.printStackTrace();
				throw new RuntimeException(e);
			}
			
			
			AllelicStratifier stratifier = new AllelicStratifier();
			List<List<SAMRecord>> bothseparate = new ArrayList<>();
			
			List<SAMRecord> finalReads = null;
			// NoAlt takes the reference-only path; otherwise the stratified groups are joined in
			// order into one list and also kept as bothseparate.
			if (NoAlt)
			{
				finalReads = stratifier.examineRefOnly(reads,downSampleTo);	
			
			} else {
				
				bothseparate = stratifier.examineBoth(reads, downSampleTo);	
				
				finalReads  =  new ArrayList<>();
				for (List<SAMRecord> r:bothseparate){
					finalReads.addAll(r);
				}
			}
			BAMRegion refRegion = new BAMRegion(chrom,start,end);
			
			BAMRegion bamRegion = new BAMRegion(chrom,start,end,(ArrayList<SAMRecord>) finalReads,refRegion);
			bamRegion.setHasAlt(stratifier.hasAlt());
			
			if (padding > 0)
			{
				// The extended start is clamped at 0: start 100 with padding 150 gives 0-350.
				int startExt = Math.max(start-padding, 0);
				int endExt = end + padding;
				bamRegion.setExtendedrefLocation(new BAMRegion(chrom,startExt,endExt));
			}
			
			
			bamRegion.setBothseparate(bothseparate);
			
			return bamRegion;
		}
			
		
		public boolean hasHMTag (SureCallSamReader reader)
		{
			// A cached answer avoids another query; any value of 1 or above counts as tagged.
			if (this.flagStatus >= 0)
			{
				if (this.flagStatus == 0)
				{
					return false;
				}
				else {
					return true;
				}
			}
			boolean hasHomopolymerFlag = false;
			try {
					// only the first read of the region is checked for the homopolymer tag
					SAMRecordIterator iter = reader.query(chromosome, this.start, this.end, false);
					if (iter.hasNext()) {
						SAMRecord read = iter.next();
						String hm = (String) read.getAttribute("HM");
						if (hm != null && !hm.isEmpty()) {
							this.flagStatus=1;
							return true;
						}
						hasHomopolymerFlag = false;
					}
				} catch (Exception e) {
			
			  hasHomopolymerFlag = false;
			} 
			
			// Reached when no read overlaps, the first read has no HM value, or the query failed;
			// each of these is cached as 0, so later calls do not query again.
			this.flagStatus=0;
			
			return hasHomopolymerFlag;
		}
		
		public static void main(String[] args) {
			
			
		}

		public int size() {
			// Plain difference of the bounds, so a region 100-200 has size 100.
			return this.end-this.start;
		}

		public byte[] getSequence() throws IOException {
			// Same flanked window that setReference uses; a reference must have been set first.
			return this.reference.getSequence(chromosome, start-1, end+1);
		}

		public GenomicCoordinates getCoordinatesForRegion() {
			int chromNumber = Utils.ChrAsInt(this.chromosome);
			return new GenomicCoordinates(this.chromosome, chromNumber, this.start, this.end);
		}

		public boolean hasAlt() {
			// Reports false until an entry list exists, even if the stratifier flag is true; once
			// entries exist, any kept entry also makes it true, while hasAltAllele returns the
			// flag alone.
			if (entries ==null)
			{
				return false;
			}
			
			return hasAlt || !entries.isEmpty();
		
			
		}

		public boolean hasAltAllele() {
			return hasAlt;
		}

		public void setHasAlt(boolean hasAlt) {
			this.hasAlt = hasAlt;
		}

		@Override
		public String toString()
		{
			return this.chromosome+":"+this.start+"-"+this.end;
		}

		public List<VcfEntry> getEntries() {
			return entries;
		}

		public void setEntries(List<VcfEntry> entries) {
			
			// Null or empty input clears the alt flag but leaves any earlier entry list in place.
			if (entries == null || entries.isEmpty())
			{
				this.setHasAlt(false);
			}
			else {
				// Input must be sorted by chromosome number and then by position. Entries on lower
				// chromosomes or ending before start are skipped, and the walk stops at the first
				// entry on a higher chromosome or starting after end. For chr2:100-200, entries at
				// chr1:50, chr2:90, chr2:150, chr2:250 and chr3:10 keep only chr2:150.
				this.entries = new ArrayList<>();
				int chrNum = Utils.ChrAsInt(this.chromosome);
				for (VcfEntry entry: entries)
				{
					int entChrNum = Utils.ChrAsInt(entry.getChromosomeNameOri());
					if (entChrNum < chrNum) continue;
					else 
					if (entChrNum > chrNum) break;
					else {
						if (isbefore(entry)) continue;
						else if (this.isafter(entry)) break;
						else this.entries.add(entry);
					}
				}
			}
		}

		

		



	}

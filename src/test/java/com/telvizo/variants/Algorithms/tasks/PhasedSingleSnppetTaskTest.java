package com.telvizo.variants.Algorithms.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.mutation.application.SureCallFJPool;
import com.telvizo.mutation.entities.CandidateVariant;
import com.telvizo.mutation.entities.GenomicCoordinates;
import com.telvizo.mutation.entities.ReferenceSequence;
import com.telvizo.mutation.entities.collections.CandidateVariants;

import ca.mcgill.mcb.pcingola.vcf.VcfEntry;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Phaser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PhasedSingleSnppetTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String REF = "ACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTACGTAC";

	/**
	 * Ten reads at 11..30 over a known chr1; read 0 carries T for the C at 26, and the odd reads
	 * (or, for a homozygous site, all reads) carry G for the A at 21. Returns the called locus.
	 */
	private GenomicCoordinates call(boolean homozygous) throws Exception {
		File fasta = tmp.newFile("ref.fasta");
		try (PrintWriter fa = new PrintWriter(fasta); PrintWriter fai = new PrintWriter(fasta.getPath() + ".fai")) {
			fa.print(">chr1\n" + REF + "\n");
			fai.print("chr1\t" + REF.length() + "\t6\t" + REF.length() + "\t" + (REF.length() + 1) + "\n");
		}
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", REF.length()));
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		File bam = new File(tmp.getRoot(), "reads.bam");
		try (SAMFileWriter w = new SAMFileWriterFactory().setCreateIndex(true).makeBAMWriter(header, true, bam)) {
			for (int i = 0; i < 10; i++) {
				char[] bases = REF.substring(10, 30).toCharArray();
				if (homozygous || i % 2 == 1)
					bases[10] = 'G';
				if (i == 0)
					bases[15] = 'T';
				SAMRecord r = new SAMRecord(header);
				r.setReadName("r" + i);
				r.setReferenceName("chr1");
				r.setAlignmentStart(11);
				r.setCigarString("20M");
				r.setMappingQuality(60);
				r.setReadPairedFlag(true);
				r.setFirstOfPairFlag(true);
				r.setMateUnmappedFlag(true);
				r.setReadString(new String(bases));
				r.setBaseQualityString("IIIIIIIIIIIIIIIIIIII");
				w.addAlignment(r);
			}
		}

		GenomicCoordinates region = new GenomicCoordinates("chr1", 0, 5, 40);
		PhasedSingleSnppetTask task = new PhasedSingleSnppetTask(new Phaser(), new GenomicCoordinates[] { region },
				bam.getPath(), new File(tmp.getRoot(), "reads.bai").getPath(), 100, 0, 0, 0,
				new ReferenceSequence(fasta.getPath()), false);
		SureCallFJPool.GetFJPool().invoke(task);
		return task.getLoci()[0];
	}

	/**
	 * Five reads carry G for the reference A at 21: a candidate with 5 of 10 alternate reads and
	 * quality 5 x 40 = 200, written as a VCF entry. One read carries T for the C at 26: a single
	 * alternate read makes no candidate.
	 */
	@Test
	public void readsOverKnownReferenceGiveTheCandidateSnpAndItsEntry() throws Exception {
		GenomicCoordinates called = call(false);
		assertTrue(called.HasVariants());
		List<CandidateVariant> candidates = called.getCandidates();
		assertEquals(1, candidates.size());
		CandidateVariant snp = candidates.get(0);
		assertEquals(21, snp.getGenomicPosition());
		assertEquals('A', (char) snp.getRefAllele());
		assertEquals('G', (char) snp.getAltAllele());
		assertEquals(5, snp.getAltCount());
		assertEquals(10, snp.getTotalCount());

		List<VcfEntry> entries = CandidateVariants.getEntriesForCandidates(candidates, tmp.newFile("out.vcf").getPath());
		assertEquals(1, entries.size());
		assertEquals("A", entries.get(0).getRef());
		assertEquals("G", entries.get(0).getAltsStr());
		assertEquals("0.5", entries.get(0).getInfo("AF1"));
	}

	/** A leading candidate that writes no VCF line is skipped; the called SNP after it is still written. */
	@Test
	public void candidateAfterOneWithoutOutputGivesItsEntry() throws Exception {
		List<CandidateVariant> candidates = new ArrayList<>(call(false).getCandidates());
		candidates.add(0, new CandidateVariant(null, 0, (byte) 'A'));
		List<VcfEntry> entries = CandidateVariants.getEntriesForCandidates(candidates, tmp.newFile("out.vcf").getPath());
		assertEquals(1, entries.size());
		assertEquals("5", entries.get(0).getInfo("ALTCOUNT"));
	}

	/** All ten reads carry G for the A at 21: a homozygous site is called, 10 of 10 alternate reads. */
	@Test
	public void allReadsCarryingTheAltGiveTheCandidateSnp() throws Exception {
		List<CandidateVariant> candidates = call(true).getCandidates();
		assertEquals(1, candidates.size());
		assertEquals(21, candidates.get(0).getGenomicPosition());
		assertEquals('G', (char) candidates.get(0).getAltAllele());
		assertEquals(10, candidates.get(0).getAltCount());
	}

	/** A missing BAM fails the task, each of two regions in its own chunk, instead of leaving them uncalled. */
	@Test(expected = RuntimeException.class, timeout = 60000)
	public void aMissingBamFailsTheTask() {
		GenomicCoordinates[] regions = { new GenomicCoordinates("chr1", 0, 5, 40), new GenomicCoordinates("chr1", 0, 41, 50) };
		SureCallFJPool.GetFJPool().invoke(new PhasedSingleSnppetTask(new Phaser(), regions,
				new File(tmp.getRoot(), "reads.bam").getPath(), new File(tmp.getRoot(), "reads.bai").getPath(), 0, 0, 0, 0, null, false));
	}
}

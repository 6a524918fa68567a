/*
 * Checks that PreprocessorParams reports a coordinate-sorted BAM with no index beside it as sorted
 * and unindexed, and gives exactly one samtools index command for it. A ten-base reference with
 * its .fai and a one-read BAM are written into the temporary folder before the parameters are
 * built.
 */
package com.telvizo.variants.Algorithms.params;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PreprocessorParamsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aSortedBamWithoutIndexGetsAnIndexCommand() throws Exception {
		File fasta = tmp.newFile("ref.fasta");
		try (PrintWriter pw = new PrintWriter(fasta)) {
			pw.print(">chr1\nACGTACGTAC\n");
		}
		// The .fai row gives name chr1 and length 10. It also gives byte offset 6, just past the
		// six bytes of ">chr1" and its newline, then 10 bases per line and 11 bytes per line
		// counting the newline.
		try (PrintWriter pw = new PrintWriter(fasta.getPath() + ".fai")) {
			pw.print("chr1\t10\t6\t10\t11\n");
		}
		File bam = new File(tmp.getRoot(), "s1.bam");
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", 10));
		// The header declares coordinate order. The writer is not asked for an index, so no .bai
		// appears.
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		// presorted is true, so the writer takes the records as already in order.
		try (SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, bam)) {
			SAMRecord read = new SAMRecord(header);
			read.setReadName("r1");
			read.setReferenceName("chr1");
			read.setAlignmentStart(1);
			read.setCigarString("4M");
			read.setReadString("ACGT");
			read.setBaseQualityString("IIII");
			writer.addAlignment(read);
		}

		// The index command is built from the "samtools" program given here and the BAM's absolute
		// path.
		PreprocessorParams params = new PreprocessorParams(1, bam.getAbsolutePath(), fasta.getAbsolutePath(), false, null,
				"samtools", tmp.getRoot(), null);

		assertTrue(params.isSorted());
		assertFalse(params.isIndexed());
		List<String[]> commands = params.GetIndexCommands();
		assertEquals(1, commands.size());
		// The command is an argument array with the program first, then "index", then the BAM
		// path.
		assertArrayEquals(new String[] { "samtools", "index", bam.getAbsolutePath() }, commands.get(0));
	}
}

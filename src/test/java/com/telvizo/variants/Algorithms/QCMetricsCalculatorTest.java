package com.telvizo.variants.Algorithms;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

/**
 * The QC metrics QCMetricStep computes for a sample (it runs this calculator behind its licence
 * check): a BAM of ten 50-base reads, eight on the 100-base target chr1:100-200 and two off it.
 */
public class QCMetricsCalculatorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void depthsAndOnTargetShareOfTheSample() throws Exception {
		SAMFileHeader header = new SAMFileHeader();
		header.addSequence(new SAMSequenceRecord("chr1", 1000));
		header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
		File bam = tmp.newFile("S1.bam");
		int[] starts = {101, 101, 101, 101, 151, 151, 151, 151, 501, 501};
		try (SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, bam)) {
			for (int i = 0; i < starts.length; i++) {
				SAMRecord read = new SAMRecord(header);
				read.setReadName("r" + i);
				read.setReferenceName("chr1");
				read.setAlignmentStart(starts[i]);
				read.setCigarString("50M");
				read.setMappingQuality(60);
				read.setReadString("A".repeat(50));
				read.setBaseQualityString("I".repeat(50));
				writer.addAlignment(read);
			}
		}
		File bed = tmp.newFile("covered.bed");
		Files.write(bed.toPath(), "chr1\t100\t200\n".getBytes());
		File out = tmp.newFolder("job");

		QCMetricsCalculator calculator = new QCMetricsCalculator(bed.getPath(), bed.getPath(), bam.getPath(), 3, true, "S1", null, null, false);
		calculator.PreProcess();
		calculator.Process();
		calculator.createMetricsOutputProperty(out.getPath(), new ArrayList<>(), new AlignedSingleSureCallDataFile(), 0);
		calculator.createBadIntervalsFile(out.getPath());
		calculator.printCharts(out.getPath());

		Properties metrics = new Properties();
		try (FileInputStream in = new FileInputStream(new File(out, "S1_QCMetrics.properties"))) {
			metrics.load(in);
		}
		// the BED line is bases 101-200, each read 4 times: 400 read bases over 100 target bases
		assertEquals("151111###!!4", metrics.get("151101###!!ReadDepthAvg"));
		assertEquals("151112###!!4", metrics.get("151101###!!ReadDepthMedian"));
		assertEquals("151358###!!8 (80.00%)", metrics.get("151101###!!NumTargetReads"));
		assertEquals("151113###!!400", metrics.get("151101###!!NumTargetReadBases"));
		assertEquals("151116###!!100.00", metrics.get("151103###!!PctTargetBases1x"));
		assertEquals("151357###!!10", metrics.get("151100###!!NumAllReads"));
		// no base of the region is below the threshold of 3: the file holds its header alone
		assertEquals(1, Files.readAllLines(new File(out, "S1_RegionsBelowThreshold.bed").toPath()).size());
		assertEquals(4, out.list((dir, name) -> name.endsWith(".png")).length);
	}
}

/*
 * Writes a small VCF of chr1 SNPs with fixed heterozygous or homozygous calls, runs
 * LOHFinder.callAOH on it and reads the segments file back. The first case expects one homozygous
 * stretch to be appended as an LOH segment after an existing AMP row. The second expects two
 * homozygous stretches to stay separate when the merge filter is on.
 */
package com.telvizo.copynumber.cnppet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.mutation.entities.CNVEntry;
import com.telvizo.mutation.entities.SegmentsFileIterator;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LOHFinderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void stretchOfHomozygousCallsIsAddedToTheSegmentsAsLoh() throws Exception {
		// 90 SNPs 100 kb apart on chr1: heterozygous, then 30 homozygous (3 Mb), then heterozygous
		List<String> vcf = new ArrayList<>();
		vcf.add("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1");
		for (int i = 0; i < 90; i++) {
			// Indices 30 to 59 are homozygous, at positions 1000000 + 30 * 100000 = 4000000
			// through 1000000 + 59 * 100000 = 6900000, which are the start and stop asserted
			// below.
			boolean hom = i >= 30 && i < 60;
			String ad = hom ? "0,40" : "20,20";
			vcf.add("chr1\t" + (1000000 + i * 100000) + "\t.\tA\tG\t50\tPASS\tDP=40\tGT:AD\t" + (hom ? "1/1" : "0/1")
					+ ":" + ad);
		}
		File vcfFile = tmp.newFile("calls.vcf");
		Files.write(vcfFile.toPath(), vcf);
		File segments = tmp.newFile("segments.txt");
		// This AMP row lies before the first SNP and must survive as the first entry.
		Files.write(segments.toPath(), List.of("chr1\t500000\t900000\t0.8\t10\t3.5\tAMP"));
		File job = tmp.newFolder("job");

		LOHFinder finder = new LOHFinder(vcfFile.getPath(), null, 0.95, 5, new File(job, "SNPOutPut.txt").toPath(),
				job.getPath());
		finder.setSegments(segments.toPath());
		// The homozygous stretch spans 6900000 - 4000000 = 2900000 bases, which is above this
		// 2000000 minimum.
		finder.setMinSizeFilter(2000000);
		finder.callAOH();

		SegmentsFileIterator it = new SegmentsFileIterator(segments.getPath(), false);
		List<CNVEntry> entries = new ArrayList<>();
		while (it.hasNext()) {
			entries.add(it.next());
		}
		assertEquals(2, entries.size());
		assertTrue(entries.get(0).isAmp());
		CNVEntry loh = entries.get(1);
		assertTrue(loh.isLOH());
		assertEquals(4000000, loh.getStart());
		assertEquals(6900000, loh.getStop());
		assertEquals(30, loh.getNumPoints());
	}

	@Test
	public void mergeFilterDoesNotJoinRegionsAcrossTheHeterozygousCallsBetweenThem() throws Exception {
		// 68 SNPs 100 kb apart on chr1: 30 homozygous, 8 heterozygous, 30 homozygous
		List<String> vcf = new ArrayList<>();
		vcf.add("#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1");
		for (int i = 0; i < 68; i++) {
			// The homozygous runs are indices 0 to 29 (positions 1000000 to 3900000) and 38 to 67
			// (positions 4800000 to 7700000), with eight heterozygous calls between them.
			boolean hom = i < 30 || i >= 38;
			vcf.add("chr1\t" + (1000000 + i * 100000) + "\t.\tA\tG\t50\tPASS\tDP=40\tGT:AD\t"
					+ (hom ? "1/1:0,40" : "0/1:20,20"));
		}
		File vcfFile = tmp.newFile("calls.vcf");
		Files.write(vcfFile.toPath(), vcf);
		File segments = tmp.newFile("segments.txt");
		File job = tmp.newFolder("job");

		LOHFinder finder = new LOHFinder(vcfFile.getPath(), null, 0.95, 5, new File(job, "SNPOutPut.txt").toPath(),
				job.getPath());
		finder.setSegments(segments.toPath());
		finder.setDoMergeFilter(true);
		finder.callAOH();

		// The segments file started empty, so it holds only the two LOH rows, one per run, each
		// with 30 points.
		assertEquals(List.of("chr1\t1000000\t3900000\t0.0\t30\t2.0\tLOH", "chr1\t4800000\t7700000\t0.0\t30\t2.0\tLOH"),
				Files.readAllLines(segments.toPath()));
	}
}

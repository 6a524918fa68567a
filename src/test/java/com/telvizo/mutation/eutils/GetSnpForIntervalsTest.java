/*
 * Checks that GetSnpForIntervals keeps only the rows of a local SNP table that fall inside a
 * design BED's intervals, and checks the tab-separated table it writes. Each test writes both
 * inputs to a temporary folder and points the generator at the table through the eutils.snp.file
 * system property. It then sets up the generator and compares every output line exactly.
 */
package com.telvizo.mutation.eutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetSnpForIntervalsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearSnpFile() {
		// System properties are JVM-wide, so the table path is cleared to keep it from reaching
		// later tests.
		System.clearProperty("eutils.snp.file");
	}

	@Test
	public void writesTheSnpsOfEachDesignInterval() throws Exception {
		File snps = tmp.newFile("snps.tsv");
		try (PrintWriter pw = new PrintWriter(snps)) {
			pw.println("#chr\tpos\tid\tpubmed\titems");
			pw.println("1\t150\trs11\t2\tFXN_CLASS=missense\tGLOBAL_MAFS=A:0.1");
			// rs12 at 300 lies past chr1's interval 100-200, so it is missing from the expected
			// output.
			pw.println("1\t300\trs12\t0\tFXN_CLASS=intron");
			// a record with two positions: 550 lies in the design's chrX interval, not on chr1
			pw.println("1\t160\trs15\t0\tCHRPOS=1:160|550\tFXN_CLASS=intron");
			// rs14 is on chromosome 2, which no BED line covers.
			pw.println("2\t150\trs14\t0\tFXN_CLASS=intron");
			pw.println("X\t550\trs13\t0\tFXN_CLASS=intron");
		}
		System.setProperty("eutils.snp.file", snps.getAbsolutePath());
		File bed = tmp.newFile("design.bed");
		try (PrintWriter pw = new PrintWriter(bed)) {
			// The BED names chromosomes with a chr prefix while the SNP table uses bare names, and
			// the expected rows still match the two up.
			pw.println("chrX\t500\t600");
			pw.println("chr1\t100\t200");
		}

		GetSnpForIntervals vcfGenerator = new GetSnpForIntervals();
		vcfGenerator.setIntervalProvider(new DesignIntervalProvider(bed.getAbsolutePath()));
		vcfGenerator.setQueryPrefix("human[ORGN]");
		vcfGenerator.setCoordinateAttributeName("CHRPOS");
		vcfGenerator.setDocSumAttributeName("DOCSUM");
		vcfGenerator.setSummaryAttributeNames(new ArrayList<>(Arrays.asList("GLOBAL_MAFS")));
		File out = new File(tmp.getRoot(), "designSnps.txt");

		assertTrue(vcfGenerator.generateVCF(out.getAbsolutePath()));

		List<String> lines = Files.readAllLines(out.toPath());
		// A citation count of 2 comes out as 1, a missing GLOBAL_MAFS value as "@", and the chr1
		// rows come before X although the BED lists chrX first.
		assertEquals(Arrays.asList(
				"Chr\tPos\tId\tPUBMED_CITATIONS\tGLOBAL_MAFS\tFXN_CLASS",
				"1\t150\trs11\t1\tA:0.1\tmissense",
				"1\t160\trs15\t0\t@\tintron",
				"X\t550\trs13\t0\t@\tintron"), lines);
	}

	@Test
	public void aSnpOnTheBaseBeforeARegionIsLeftOut() throws Exception {
		File snps = tmp.newFile("snps.tsv");
		try (PrintWriter pw = new PrintWriter(snps)) {
			pw.println("2\t2301\trs21\t0\tFXN_CLASS=stop_gained");
			pw.println("2\t2302\trs22\t0\tFXN_CLASS=intron");
		}
		System.setProperty("eutils.snp.file", snps.getAbsolutePath());
		File bed = tmp.newFile("design.bed");
		try (PrintWriter pw = new PrintWriter(bed)) {
			// BED starts are 0-based, so this region begins at base 2302 and rs21 at 2301 falls
			// just outside it.
			pw.println("chr2\t2301\t2400");
		}

		GetSnpForIntervals vcfGenerator = new GetSnpForIntervals();
		vcfGenerator.setIntervalProvider(new DesignIntervalProvider(bed.getAbsolutePath()));
		vcfGenerator.setQueryPrefix("human[ORGN]");
		vcfGenerator.setCoordinateAttributeName("CHRPOS");
		vcfGenerator.setDocSumAttributeName("DOCSUM");
		// With no summary attributes, the header holds only PUBMED_CITATIONS and FXN_CLASS after
		// the fixed columns.
		vcfGenerator.setSummaryAttributeNames(new ArrayList<>());
		File out = new File(tmp.getRoot(), "designSnps.txt");

		assertTrue(vcfGenerator.generateVCF(out.getAbsolutePath()));

		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(Arrays.asList("Chr\tPos\tId\tPUBMED_CITATIONS\tFXN_CLASS", "2\t2302\trs22\t0\tintron"), lines);
	}
}

package com.telvizo.variants.Algorithms.CNV;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CNVAnalysisTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Twenty intervals of equal reference depth; the sample has a quarter of the depth on
	 * intervals 10 to 12 (log2 ratio -2) and the same depth elsewhere (log2 ratio 0). The
	 * denoised step stands out below the lower Tukey fence, so one deletion is reported,
	 * spanning the three intervals, with the log ratio -2.
	 */
	@Test
	public void stepInLogRatioIsOneDeletion() throws Exception {
		LinkedHashMap<String, double[]> ref = new LinkedHashMap<String, double[]>();
		LinkedHashMap<String, double[]> sample = new LinkedHashMap<String, double[]>();
		for (int i = 0; i < 20; i++) {
			String intv = "chr1:" + (100 * i) + "-" + (100 * i + 99);
			ref.put(intv, new double[] { 100, 0.05 });
			sample.put(intv, new double[] { i >= 10 && i <= 12 ? 25 : 100, 0.05 });
		}
		CNVAnalysis cnv = new CNVAnalysis(ref, sample, "S1");
		cnv.PreProcess();
		cnv.Process();
		String file = cnv.createCNVIntervalFile(folder.getRoot().getAbsolutePath(), 0.0);

		List<String> lines = Files.readAllLines(Paths.get(file));
		assertEquals(3, lines.size());
		String[] f = lines.get(2).split("\t");
		assertArrayEquals(new String[] { "S1", "chr1", "1001", "1300", "DELETION" }, java.util.Arrays.copyOf(f, 5));
		assertEquals(-2.0, Double.parseDouble(f[7]), 1e-9);
	}

	/** The coverage of a BAM that is not there is a failure, not an empty coverage list. */
	@Test(expected = RuntimeException.class)
	public void coverageOfAMissingBamFails() throws Exception {
		File bed = folder.newFile("targets.bed");
		Files.write(bed.toPath(), "chr1\t1000\t1100\n".getBytes());
		CNVAnalysis.readCoverage(new File(folder.getRoot(), "S1.bam").getPath(), bed.getPath());
	}
}

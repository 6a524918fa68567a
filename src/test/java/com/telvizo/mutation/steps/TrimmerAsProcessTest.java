package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;

import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TrimmerAsProcessTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void pairedReadsAreQualityTrimmedAndShortOnesDropped() throws Exception {
		File dir = tmp.getRoot();
		// pair 1: good read 1, read 2 with a low quality ('#' = 2) tail of 4 bases
		// pair 2: read 1 almost all low quality, so the pair is dropped (minfractionRead 0.5)
		List<String> outputs = trim(dir, "@p1/1\nACGTACGTAC\n+\nIIIIIIIIII\n@p2/1\nACGTACGTAC\n+\nII########\n",
				"@p1/2\nTTTTGGGGCC\n+\nIIIIII####\n@p2/2\nTTTTGGGGCC\n+\nIIIIIIIIII\n", 1, 20);
		assertEquals(2, outputs.size());
		List<String> out2 = gunzipLines(new File(outputs.get(1)));
		assertEquals(4, out2.size());
		assertEquals("TTTTGG", out2.get(1));
		assertEquals("IIIIII", out2.get(3));
		assertEquals(4, gunzipLines(new File(outputs.get(0))).size());
	}

	@Test
	public void phred64ReadsAreTrimmedWithTheEncodingGivenOrDetected() throws Exception {
		// Phred +64: 'h' is 40 and 'B' 2; AlignerParams gives Phred +64 (code 2) a threshold of
		// 5 + 31, Auto Detect (code 0) keeps 5 and the trimmer adds the detected 31
		for (int[] encoding : new int[][] { { 2, 36 }, { 0, 5 } }) {
			File dir = tmp.newFolder();
			List<String> outputs = trim(dir, "@p1/1\nACGTACGTAC\n+\nhhhhhhhhBB\n", "@p1/2\nTTTTGGGGCC\n+\nhhhhhhhhhh\n",
					encoding[0], encoding[1]);
			assertEquals("ACGTACGT", gunzipLines(new File(outputs.get(0))).get(1));
			assertEquals("TTTTGGGGCC", gunzipLines(new File(outputs.get(1))).get(1));
		}
	}

	@Test(expected = IllegalStateException.class)
	public void aTruncatedFastqEndsTheRunWithFailure() throws Exception {
		trim(tmp.getRoot(), "@p1/1\nACGTACGTAC\n+\n", "@p1/2\nTTTTGGGGCC\n+\nIIIIIIIIII\n", 1, 20);
	}

	/**
	 * Writes the pair's FASTQ texts to S1_R1.fastq and S1_R2.fastq in dir and runs the trimmer
	 * process on them as AlignerStep starts it.
	 *
	 * @return the trimmed files
	 */
	private static List<String> trim(File dir, String read1, String read2, int transformEncoding, int qualityTrim) throws Exception {
		File r1 = new File(dir, "S1_R1.fastq");
		File r2 = new File(dir, "S1_R2.fastq");
		Files.write(r1.toPath(), read1.getBytes(StandardCharsets.US_ASCII));
		Files.write(r2.toPath(), read2.getBytes(StandardCharsets.US_ASCII));
		HashMap<String, String> rg = new HashMap<String, String>();
		rg.put("SAMPLE_ID", "S1");
		String args = "transformEncoding:" + transformEncoding + "|maskBases:0|qualityTrim:" + qualityTrim
				+ "|minfractionRead:0.5|minAdaptorOverlapinBases:5"
				+ "|isHalo:false|isXT:false|doAdaptorTrimming:false|scoreThreshold:0.5|minOverlap:5|similarityTh:0.8"
				+ "|isMolecularBarcodeDesign:false|isXTHS2:false|isIDEE_FXE:false"
				+ "|sampleRGInfo:" + PipelineUtil.convertMapToString(rg)
				+ "|splitPair1:" + r1.getAbsolutePath() + "|splitPair2:" + r2.getAbsolutePath()
				+ "|matesOverlap:50|isOld:false|isIllumina:true|isMultiSplitFastqCase:false"
				+ "|jobFolderPath:" + dir.getAbsolutePath() + "|trimmedFileName:TrimmedFileNames0|readInfoForConsoleFileName:readInfo0";

		TrimmerAsProcess.main(new String[] { args });

		return Files.readAllLines(new File(dir, "TrimmedFileNames0").toPath());
	}

	private static List<String> gunzipLines(File f) throws Exception {
		try (java.io.BufferedReader r = new java.io.BufferedReader(new java.io.InputStreamReader(
				new java.util.zip.GZIPInputStream(new java.io.FileInputStream(f)), StandardCharsets.US_ASCII))) {
			return r.lines().collect(java.util.stream.Collectors.toList());
		}
	}
}

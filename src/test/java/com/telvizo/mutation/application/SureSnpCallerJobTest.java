/*
 * Reuses AnalysisJobTest to build the sample and run analysisJob, first rewriting the sample's
 * jobInput.json so the caller changes, then compares each planted variant's genotype with the
 * called VCF.
 */
package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The analysis job with the project's own single-sample caller: the sample's analysis method
 * with SNPCALLER set to SURESNPCALLER, run as AnalysisJobTest runs it.
 */
public class SureSnpCallerJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearEffectsConfig() {
		System.clearProperty("EFFECTS_CONFIG");
	}

	/**
	 * Looks up a key in the INFO column (field 7), split on ';', and returns null when the key is
	 * absent; matching on the key plus '=' keeps DP from matching DP4.
	 */
	private static String info(String[] record, String key) {
		for (String field : record[7].split(";"))
			if (field.startsWith(key + "="))
				return field.substring(key.length() + 1);
		return null;
	}

	@Test
	public void theSampleCalledBySureSnpCallerGivesThePlantedVariantsWithTheirGenotypes() throws Exception {
		File sample = tmp.newFolder("sample");
		Path jobInput = new File(AnalysisJobTest.makeSample(sample), "jobInput.json").toPath();
		// The replacement is literal text; if the file does not contain exactly this key and
		// value, it is left unchanged.
		Files.writeString(jobInput, Files.readString(jobInput).replace("\"SNPCALLER\": \"BAQSNPCALLER\"",
				"\"SNPCALLER\": \"SURESNPCALLER\""));

		assertEquals(0, AnalysisJobTest.runJob("analysisJob", new File(sample, "job")));

		Map<String, String[]> planted = AnalysisJobTest.records(new File(sample, "planted_variants.vcf"));
		Map<String, String[]> called = AnalysisJobTest.records(new File(sample, "job/S1.vcf"));
		assertEquals(5, planted.size());
		for (Map.Entry<String, String[]> variant : planted.entrySet()) {
			String[] record = called.get(variant.getKey());
			// A planted ZYGOSITY of HOM expects 1/1 and anything else expects 0/1, compared with
			// the GT subfield of the sample column.
			String genotype = "HOM".equals(info(variant.getValue(), "ZYGOSITY")) ? "1/1" : "0/1";
			assertEquals(variant.getKey(), genotype, record[9].split(":")[0]);
		}
		// ALTCOUNT is the number of alt reads, which the indel's STDP4 holds at 2 and 3
		String[] deletion = called.get("chr1:2201:CA:C");
		String[] counts = info(deletion, "STDP4").split(",");
		assertEquals(Integer.parseInt(counts[2]) + Integer.parseInt(counts[3]), Integer.parseInt(info(deletion, "ALTCOUNT")));
	}
}

/*
 * Runs the analysis job with each analysis option on the sample's job inputs and checks what it
 * writes. One sample folder is built before all tests and shared by them. runOption copies an
 * option's job input into a fresh job folder, sets job id 22 and any parameter overrides, runs
 * CommandLineJobRunner and requires exit status 0. Most tests then read the resulting S1.vcf as
 * chrom:pos records and compare them with the planted variants.
 */
package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;
import com.telvizo.variants.Algorithms.RemoveDuplicates;

/**
 * The analysis options run as RunPipelineJob runs them, on the job folders that
 * sample/MakeSample.java writes for them (options/NAME; needs bwa, samtools, bcftools and the
 * database, as AnalysisJobTest).
 */
public class AnalysisOptionsTest {

	/**
	 * A class rule, so one temporary folder serves every test: the shared sample lives in it, and
	 * each runOption call adds an unnamed folder beside it.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File sample;

	/**
	 * Runs once before all tests; the tests also read files the jobs write into this shared
	 * sample, such as reads/S1_R1_Sorted.mdup.bam.
	 */
	@BeforeClass
	public static void makeSample() throws Exception {
		sample = tmp.newFolder("sample");
		AnalysisJobTest.makeSample(sample);
	}

	/**
	 * Clears the EFFECTS_CONFIG system property once all tests have run, so test classes that run
	 * later in the same JVM don't see it.
	 */
	@AfterClass
	public static void clearEffectsConfig() {
		System.clearProperty("EFFECTS_CONFIG");
	}

	/**
	 * Runs the analysis job on the option's job input in a new job folder (a job folder keeps the
	 * results of an earlier run), the input given another job id (so that its saved VCF stays apart
	 * from AnalysisJobTest's) and the parameters (name, value, ...) set.
	 */
	private static File runOption(String option, String... parameters) throws Exception {
		File jobFolder = tmp.newFolder();
		File input = new File(jobFolder, "jobInput.json");
		JsonObject json = JsonParser.parseString(Files.readString(new File(sample, "options/" + option + "/jobInput.json").toPath()))
				.getAsJsonObject();
		// The string "22" matches the JOB_ID=22 argument passed to the runner below.
		json.addProperty("jobID", "22");
		JsonObject paramMap = json.getAsJsonObject("sureCallDataFile").getAsJsonObject("properties")
				.getAsJsonObject("analysisMethod").getAsJsonObject("paramMap");
		// Parameters are read in name/value pairs, so ("PERCENT_READS_SUPPORTING_INDEL", "50")
		// sets that key to "50"; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2)
			paramMap.addProperty(parameters[i], parameters[i + 1]);
		Files.writeString(input.toPath(), json.toString());

		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
		// A one-element array, because the lambda can only capture an effectively final local; if
		// the exiter is never called, -1 remains and the assertion fails.
		int[] status = { -1 };
		// The exiter records the runner's exit status instead of calling System.exit, so the test
		// JVM keeps running.
		CommandLineJobRunner.presetSystemExiter(exitStatus -> status[0] = exitStatus);
		CommandLineJobRunner.main(new String[] { PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE"),
				"analysisJob", "JOB_ID=22", "jobOutputDir=" + jobFolder.getAbsolutePath(), "SAMPLE_ID=S1" });
		assertEquals(0, status[0]);
		return jobFolder;
	}

	/** chrom:pos of each record of the VCF, with its INFO field. */
	private static Map<String, String> records(File vcf) throws Exception {
		// Keyed only by chrom:pos, so a later record at the same position replaces an earlier one,
		// and REF/ALT are not compared.
		Map<String, String> records = new HashMap<>();
		for (String line : Files.readAllLines(vcf.toPath())) {
			if (line.startsWith("#"))
				continue;
			String[] fields = line.split("\t");
			records.put(fields[0] + ":" + fields[1], fields[7]);
		}
		return records;
	}

	/** chrom:pos of the planted variants. */
	private static Map<String, String> planted() throws Exception {
		// Each call builds a new map, so removing a key from the result leaves later calls
		// unaffected.
		return records(new File(sample, "planted_variants.vcf"));
	}

	@Test
	public void trimmingCutsTheLowQualityTailsWithTheEncodingAutoDetected() throws Exception {
		File jobFolder = runOption("trim");

		String metrics = Files.readString(new File(jobFolder, "S1_TrimmerMetrics.properties").toPath());
		assertTrue(metrics.contains("NUM_READS_TRIMMED=1600"));
		try (BufferedReader cut = new BufferedReader(new InputStreamReader(new GZIPInputStream(
				new FileInputStream(new File(sample, "reads/S1_tail_R1_Cut_0.fastq.gz"))), StandardCharsets.US_ASCII))) {
			// Skips the first record's header line; the next line is its sequence, which is 70
			// bases long after trimming.
			cut.readLine();
			assertEquals(70, cut.readLine().length());
		}
		assertTrue(records(new File(jobFolder, "S1.vcf")).keySet().containsAll(planted().keySet()));
	}

	@Test
	public void duplicateRemovalWritesTheDeduplicatedBamAndItsMetricsAndCallsOnIt() throws Exception {
		File jobFolder = runOption("dedup");

		File dedup = new File(sample, "reads/S1_R1_Sorted.mdup.bam");
		assertTrue(dedup.isFile());
		assertTrue(Files.readString(new File(jobFolder, "S1.duplicates.metrics.txt").toPath()).contains("READ_PAIR_DUPLICATES"));
		File vcf = new File(jobFolder, "S1.vcf");
		// The #CHROM header line ends with the deduplicated BAM's path, which shows the variants
		// were called on that BAM.
		assertTrue(Files.readAllLines(vcf.toPath()).stream().anyMatch(line -> line.startsWith("#CHROM") && line.endsWith(dedup.getPath())));
		assertTrue(records(vcf).keySet().containsAll(planted().keySet()));
	}

	@Test
	public void duplicateRemovalWritesBesideTheBamInAFolderNamedWithBam() throws Exception {
		File folder = tmp.newFolder("S1.bam.d");
		File bam = new File(folder, "S1.bam");
		Files.copy(new File(sample, "cnv/REF1.bam").toPath(), bam.toPath());
		RemoveDuplicates dedup = new RemoveDuplicates(bam.getPath(), "ASSAY_SURESELECT", folder.getPath(), "S1");
		assertTrue(dedup.PreProcess());
		// The output is named from the sample id "S1" inside the given folder, even though the
		// folder's own name contains ".bam".
		assertEquals(new File(folder, "S1.mdup.bam").getAbsolutePath(), dedup.getDedupbamfile());
		assertTrue(dedup.Process());
		assertTrue(new File(folder, "S1.mdup.bam").isFile());
	}

	@Test
	public void theIndelFilterWeighsTheShareOfReadsSupportingTheDeletion() throws Exception {
		// Takes the first planted key that starts with chr1:22.
		String deletion = planted().keySet().stream().filter(k -> k.startsWith("chr1:22")).findFirst().get();
		// about 55% of the reads there support it
		File jobFolder = runOption("indel", "PERCENT_READS_SUPPORTING_INDEL", "50");
		assertTrue(records(new File(jobFolder, "S1.vcf")).containsKey(deletion));

		// With about 55% support, the 50% threshold keeps the deletion and 60% drops it.
		jobFolder = runOption("indel", "PERCENT_READS_SUPPORTING_INDEL", "60");
		Map<String, String> called = records(new File(jobFolder, "S1.vcf"));
		assertFalse(called.containsKey(deletion));
		Map<String, String> others = planted();
		others.remove(deletion);
		// All other planted variants are still called, so the 60% threshold removes only the
		// deletion.
		assertTrue(called.keySet().containsAll(others.keySet()));
	}

	@Test
	public void categorizationGivesEachVariantTheCategoryOfItsAnnotation() throws Exception {
		File jobFolder = runOption("categorize");

		Map<String, String> called = records(new File(jobFolder, "S1.vcf"));
		// categories GWAS, Clinical, COSMIC, Other
		assertTrue(called.get("chr1:501").endsWith("Category=0"));
		assertTrue(called.get("chr2:2301").endsWith("Category=0"));
		assertTrue(called.get("chr2:701").contains("Clinical(NCBI)=pathogenic"));
		assertTrue(called.get("chr2:701").endsWith("Category=1"));
		assertTrue(called.get("chr1:1001").contains("Mutation_Description(COSMIC)=Substitution-Missense"));
		assertTrue(called.get("chr1:1001").endsWith("Category=2"));
		// Category 3 is the fourth category, Other, in the order listed above.
		assertTrue(called.get("chr1:2201").endsWith("Category=3"));
	}
}

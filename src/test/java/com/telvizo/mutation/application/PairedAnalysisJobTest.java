package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;

/**
 * The tumor/normal analysis job run as RunPipelineJob runs it, on the pair that
 * sample/MakeSample.java writes (tumor S1, normal N1 carrying only the homozygous planted
 * variants), with the paired caller (TUMOR_NORMAL_SAMPLES_FLAG false), with it filtering
 * (INDEL_CALLING_REALIGNMENT_FLAG true) and with the streaming path (TUMOR_NORMAL_SAMPLES_FLAG true).
 * Needs bwa, samtools and the database, as AnalysisJobTest.
 */
public class PairedAnalysisJobTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File sample;

	@BeforeClass
	public static void makeSample() throws Exception {
		sample = tmp.newFolder("sample");
		AnalysisJobTest.makeSample(sample);
	}

	@AfterClass
	public static void clearEffectsConfig() {
		System.clearProperty("EFFECTS_CONFIG");
	}

	/** The paired job folder with its jobInput.json, the streaming and the caller's filter flags set as given. */
	private static File pairJob(String name, boolean streaming, boolean filtered) throws Exception {
		File jobFolder = tmp.newFolder(name);
		String input = new String(Files.readAllBytes(new File(sample, "pair-job/jobInput.json").toPath()));
		input = input.replace("\"TUMOR_NORMAL_SAMPLES_FLAG\": \"false\"", "\"TUMOR_NORMAL_SAMPLES_FLAG\": \"" + streaming + "\"");
		input = input.replace("\"INDEL_CALLING_REALIGNMENT_FLAG\": \"false\"", "\"INDEL_CALLING_REALIGNMENT_FLAG\": \"" + filtered + "\"");
		Files.write(new File(jobFolder, "jobInput.json").toPath(), input.getBytes());
		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
		int[] status = { -1 };
		CommandLineJobRunner.presetSystemExiter(exitStatus -> status[0] = exitStatus);
		CommandLineJobRunner.main(new String[] { PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE"),
				"analysisJob", "JOB_ID=20", "jobOutputDir=" + jobFolder.getAbsolutePath(), "SAMPLE_ID=S1" });
		assertEquals(0, status[0]);
		return jobFolder;
	}

	/** The INFO, FORMAT and sample fields of each record of the VCF, by chrom:pos:ref:alt. */
	private static Map<String, String> records(File vcf) throws Exception {
		Map<String, String> records = new HashMap<>();
		for (String line : Files.readAllLines(vcf.toPath())) {
			if (line.startsWith("#"))
				continue;
			String[] fields = line.split("\t");
			records.put(fields[0] + ":" + fields[1] + ":" + fields[3] + ":" + fields[4],
					String.join("\t", Arrays.copyOfRange(fields, 7, fields.length)));
		}
		return records;
	}

	/** The GT of a record's first sample, the tumor. */
	private static String tumorGenotype(String record) {
		return record == null ? null : record.split("\t")[2].split(":")[0];
	}

	/** chrom:pos:ref:alt of the planted variants: the heterozygous ones (tumor only) or the homozygous ones (shared). */
	private static List<String> planted(boolean homozygous) throws Exception {
		return Files.readAllLines(new File(sample, "planted_variants.vcf").toPath()).stream()
				.filter(l -> !l.startsWith("#") && l.contains(homozygous ? "ZYGOSITY=HOM" : "ZYGOSITY=HET"))
				.map(l -> String.join(":", Arrays.copyOf(l.split("\t"), 5))).map(v -> v.replace(":.:", ":"))
				.collect(Collectors.toList());
	}

	@Test
	public void thePairedCallerReportsTheTumorOnlyVariantsAsSomatic() throws Exception {
		File job = pairJob("pairedJob", false, false);

		Map<String, String> tumor = records(new File(job, "S1.vcf"));
		// the deletion too, though its locus holds no SNP
		for (String tumorOnly : planted(false)) {
			assertTrue(tumorOnly, String.valueOf(tumor.get(tumorOnly)).contains("Observation=SOMATIC"));
			assertEquals(tumorOnly, "0/1", tumorGenotype(tumor.get(tumorOnly)));
		}
		for (String shared : planted(true))
			assertTrue(shared, String.valueOf(tumor.get(shared)).contains("Observation=AMBIGUOUS"));
		assertEquals(new HashSet<>(planted(true)), records(new File(job, "N1.vcf")).keySet());
	}

	@Test
	public void theFilteringPairedCallerReportsTheTumorOnlySnpsAsSomatic() throws Exception {
		File job = pairJob("filteringJob", false, true);

		// the SNPs, whatever the normal calls before them
		Map<String, String> tumor = records(new File(job, "S1.vcf"));
		for (String tumorOnly : planted(false))
			if (tumorOnly.split(":")[2].length() == 1)
				assertTrue(tumorOnly, String.valueOf(tumor.get(tumorOnly)).contains("Observation=SOMATIC"));
	}

	@Test
	public void theStreamingPathReportsTheTumorOnlyVariantsAsSomatic() throws Exception {
		File job = pairJob("streamingJob", true, false);

		Map<String, String> tumor = records(new File(job, "S1.vcf"));
		for (String tumorOnly : planted(false)) {
			assertTrue(tumorOnly, String.valueOf(tumor.get(tumorOnly)).contains("Observation=SOMATIC"));
			assertEquals(tumorOnly, "0/1", tumorGenotype(tumor.get(tumorOnly)));
		}
		for (String shared : planted(true))
			assertTrue(shared, String.valueOf(tumor.get(shared)).contains("Observation=GERMLINE"));
		// one line a target region, the tumor's depth over the normal's near 1
		List<String> regions = Files.readAllLines(new File(job, "ABStream.txt").toPath());
		assertEquals(4, regions.size());
		for (String region : regions)
			assertTrue(region, Math.abs(Double.parseDouble(region.split("\t")[5])) < 0.2);
	}
}

package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;

/**
 * The trio analysis (child S1, mother M1, father F1 of sample/MakeSample.java, called by the
 * pedigree caller) run as RunPipelineJob runs it (needs bwa, samtools and bcftools, and the
 * database that scripts/start-postgres.sh starts).
 */
public class TrioAnalysisJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearEffectsConfig() {
		System.clearProperty("EFFECTS_CONFIG");
	}

	@Test
	public void theTrioEndsWithTheChildsVariantsAndTheirInheritance() throws Exception {
		File sample = tmp.newFolder("sample");
		AnalysisJobTest.makeSample(sample);
		File jobFolder = new File(sample, "trio");

		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
		int[] status = { -1 };
		// The status lands in the array instead of ending the JVM.
		CommandLineJobRunner.presetSystemExiter(exitStatus -> status[0] = exitStatus);
		CommandLineJobRunner.main(new String[] { PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE"),
				"analysisJob", "JOB_ID=21", "jobOutputDir=" + jobFolder.getAbsolutePath(), "SAMPLE_ID=S1" });
		assertEquals(0, status[0]);

		// chrom:pos -> STATUS of each record; every record has its effect
		Map<String, String> inheritance = new HashMap<>();
		Map<String, String> info = new HashMap<>();
		for (String line : Files.readAllLines(new File(jobFolder, "S1.vcf").toPath())) {
			if (line.startsWith("#"))
				continue;
			String[] fields = line.split("\t");
			assertTrue(line, fields[7].contains("EFF="));
			// A record without STATUS keeps its whole INFO here, which fails the map comparison
			// below.
			inheritance.put(fields[0] + ":" + fields[1], fields[7].replaceAll(".*STATUS=([A-Z]+).*", "$1"));
			info.put(fields[0] + ":" + fields[1], fields[7]);
		}
		// the deletion's AF1: its 54 alt reads of the child's 98 (DP4=24,20,54,0)
		assertEquals(0.551, Double.parseDouble(info.get("chr1:2201").replaceAll(".*AF1=([0-9.]+);.*", "$1")), 0.001);
		Map<String, String> expected = new HashMap<>();
		expected.put("chr1:501", "INHERITED"); // from the father
		expected.put("chr1:1001", "INHERITED");
		expected.put("chr1:2201", "DENOVO"); // the deletion
		expected.put("chr2:701", "DENOVO");
		expected.put("chr2:2301", "INHERITED");
		// Map equality also fails on any extra record, so the child's VCF must hold just these
		// five positions.
		assertEquals(expected, inheritance);
	}
}

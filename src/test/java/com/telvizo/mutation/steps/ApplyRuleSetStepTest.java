package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParametersBuilder;

import com.telvizo.mutation.application.SureCallJobArguements;

/**
 * A job's rule set applied to its VCF as ApplyRuleSetStep runs it: one variant suppressed, the
 * other given a new category.
 */
public class ApplyRuleSetStepTest {

	private static final String JOB_INPUT = "{\n"
			+ "  \"jobID\": \"7\",\n"
			+ "  \"jobName\": \"S1_job\",\n"
			+ "  \"jobType\": 1,\n"
			+ "  \"analysisType\": \"SINGLE_SAMPLE\",\n"
			+ "  \"genomeBuild\": \"hg19\",\n"
			+ "  \"userName\": \"user1\",\n"
			+ "  \"sureCallDataFile\": {\n"
			+ "    \"type\": \"com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile\",\n"
			+ "    \"properties\": {\n"
			+ "      \"filePaths\": \"S1.bam\",\n"
			+ "      \"sampleInfo\": { \"sampleID\": \"S1\", \"sampleName\": \"S1\" },\n"
			+ "      \"analysisMethod\": { \"name\": \"Default\", \"metohdType\": \"SINGLE\",\n"
			+ "        \"paramMap\": { \"RULE_SET_FILTER_FLAG\": \"true\", \"TEMPLATE_NAME\": \"T1\", \"RULE_SET_VALUE\": \"R1\" } }\n"
			+ "    }\n"
			+ "  }\n"
			+ "}\n";

	private static final String VCF_HEADER = "##fileformat=VCFv4.1\n"
			+ "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void ruleSetSuppressesOneVariantAndRecategorizesTheOther() throws Exception {
		File jobFolder = tmp.newFolder("job");
		write(new File(jobFolder, "jobInput.json"), JOB_INPUT);
		File vcf = new File(jobFolder, "S1.vcf");
		write(vcf, VCF_HEADER
				+ "chr1\t100\t.\tA\tG\t50\tPASS\tDP=40;Category=1\n"
				+ "chr1\t200\t.\tC\tT\t50\tPASS\tDP=40;Category=1\n");
		write(new File(jobFolder, "R1.bed"), "#CONSIDER_OLD_CATEGORY=true\n"
				+ "chr1\t99\t100\tSUPPRESS_VARIANT\tA\tG\n"
				+ "chr1\t199\t200\tRECATEGORIZE\tC\tT\tT1\t1\t3\n");
		SureCallJobArguements args = new SureCallJobArguements();
		PipelineJobListener listener = new PipelineJobListener();
		listener.setSureCallJobArgs(args);
		listener.beforeJob(new JobExecution(new JobInstance(1L, "pipelineJob"),
				new JobParametersBuilder().addString("jobOutputDir", jobFolder.getAbsolutePath()).toJobParameters()));
		args.setOutputVCFList(Arrays.asList(vcf.getAbsolutePath()));
		ApplyRuleSetStep step = new ApplyRuleSetStep();
		step.setSureCallJobArgs(args);

		step.beforeStep(null);
		step.execute(null, null);

		List<String> lines = Files.readAllLines(vcf.toPath());
		assertEquals(Arrays.asList("##fileformat=VCFv4.1", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
				"chr1\t100\t.\tA\tG\t50\tPASS\tDP=40;Category=1;Suppress=true",
				"chr1\t200\t.\tC\tT\t50\tPASS\tDP=40;Category=3"), lines);
		assertTrue(new File(jobFolder, "S1_Original.vcf").isFile());
		assertEquals("R1", args.getJobArguements().getJobProperties().get("APPLIED_RULESET"));
	}
}

/*
 * Builds a finished job folder with a two-record VCF and a SureCallJobArgs.json whose analysis
 * method enables rule-set filtering with RULE_SET_VALUE R1. It then runs testApplyRuleSetJob
 * through CommandLineJobRunner with a captured exit status. With R1.bed present, the VCF is
 * rewritten in place, the original is kept as S1_Original.vcf, an audit is written and the applied
 * set is recorded in the args file. Without it, the run exits 1 and no backup appears.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;

/**
 * "testApplyRuleSetJob", started with the arguments ApplyRuleSetStep.main builds, on the folder of
 * a finished job: the rule set its analysis method names (R1) is applied to the job's VCF, one
 * variant suppressed and the other given a new category.
 */
public class ApplyRuleSetStepTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A one-element array so the exiter lambda can write to it; it holds -1 until the runner
	 * reports a status.
	 */
	private final int[] exit = {-1};

	@After
	public void restore() {
		CommandLineJobRunner.presetSystemExiter(System::exit);
	}

	private static void write(File file, String text) throws Exception {
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private File finishedJob() throws Exception {
		File job = tmp.newFolder("S1");
		File vcf = new File(job, "S1.vcf");
		write(vcf, "##fileformat=VCFv4.1\n#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\n"
				+ "chr1\t100\t.\tA\tG\t50\tPASS\tDP=40;Category=1\n"
				+ "chr1\t200\t.\tC\tT\t50\tPASS\tDP=40;Category=1\n");
		write(new File(job, "SureCallJobArgs.json"), "{\"loaded\": true, \"outputVCFList\": [\"" + vcf.getAbsolutePath() + "\"],"
				+ " \"jobArguements\": {\"jobID\": \"7\", \"jobName\": \"S1_job\", \"userName\": \"user1\", \"userDomain\": \"lab\","
				+ " \"jobFolder\": \"" + job.getAbsolutePath() + "\", \"sureCallDataFile\": {"
				+ " \"type\": \"com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile\", \"properties\": {"
				+ " \"filePaths\": \"S1.bam\", \"sampleInfo\": {\"sampleID\": \"S1\"}, \"analysisMethod\": {\"name\": \"Default\","
				+ " \"paramMap\": {\"RULE_SET_FILTER_FLAG\": \"true\", \"TEMPLATE_NAME\": \"T1\", \"RULE_SET_VALUE\": \"R1\"}}}}}}");
		CommandLineJobRunner.presetSystemExiter(status -> exit[0] = status);
		return job;
	}

	private void run(File job) throws Exception {
		// A fresh TIME value makes the job parameters differ on each run, so Spring Batch starts a
		// new job instance instead of refusing one that is already complete.
		CommandLineJobRunner.main(new String[] {"/Pipeline-context.xml", "testApplyRuleSetJob", "TIME=" + System.nanoTime(),
				"jobOutputDir=" + job.getAbsolutePath()});
	}

	@Test
	public void ruleSetSuppressesOneVariantAndRecategorizesTheOther() throws Exception {
		File job = finishedJob();
		// The 0-based BED starts 99 and 199 end at VCF positions 100 and 200; the trailing 1 and 3
		// of the second rule line up with that record's Category=1 and the Category=3 the test
		// expects.
		write(new File(job, "R1.bed"), "#CONSIDER_OLD_CATEGORY=true\n"
				+ "chr1\t99\t100\tSUPPRESS_VARIANT\tA\tG\n"
				+ "chr1\t199\t200\tRECATEGORIZE\tC\tT\tT1\t1\t3\n");

		run(job);

		assertEquals(0, exit[0]);
		// The suppressed record keeps Category=1 and gains Suppress=true; the other record's
		// category is replaced.
		assertEquals(Arrays.asList("##fileformat=VCFv4.1", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO",
				"chr1\t100\t.\tA\tG\t50\tPASS\tDP=40;Category=1;Suppress=true",
				"chr1\t200\t.\tC\tT\t50\tPASS\tDP=40;Category=3"), Files.readAllLines(new File(job, "S1.vcf").toPath()));
		assertTrue(new File(job, "S1_Original.vcf").isFile());
		String audit = new String(Files.readAllBytes(new File(job, "RuleSetAudit.txt").toPath()));
		assertTrue(audit, audit.contains("VARIANT_SUPPRESSED\tchr1\t100\t.\tA\tG\ttrue"));
		assertTrue(new String(Files.readAllBytes(new File(job, "SureCallJobArgs.json").toPath())).contains("\"APPLIED_RULESET\":\"R1\""));
	}

	@Test
	public void aMissingRuleSetFileFailsTheJob() throws Exception {
		File job = finishedJob();

		run(job);

		assertEquals(1, exit[0]);
		assertFalse(new File(job, "S1_Original.vcf").exists());
	}
}

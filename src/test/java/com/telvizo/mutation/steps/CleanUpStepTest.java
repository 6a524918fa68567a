package com.telvizo.mutation.steps;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;

/**
 * The last step of an analysis job on a finished job's VCF: execute counts its homozygous
 * transitions and transversions and afterStep writes them to variantStat.txt, after the counts
 * of the VCF recorded in the run state.
 */
public class CleanUpStepTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void variantStatHoldsTheHomozygousTransitionsAndTransversions() throws Exception {
		List<String> stats = runCleanUp(false);
		// A>G and C>T count as transitions and A>C as a transversion; only the 1/1 calls count.
		assertTrue(stats.toString(), stats.contains("Transitions,2,2"));
		assertTrue(stats.toString(), stats.contains("Transversions,1,1"));
	}

	/** An output VCF recorded as PrepareStep does, and no baseInfo.txt: the raw counts. */
	@Test
	public void variantStatCountsTheRecordedVcfsVariantsWithoutBaseInfo() throws Exception {
		List<String> stats = runCleanUp(true);
		assertTrue(stats.toString(), stats.contains("\tSNP: 4"));
		assertTrue(stats.toString(), stats.contains("\tINSERTION: 0"));
		assertTrue(stats.toString(), stats.contains("\tDELETION: 1"));
		assertTrue(stats.toString(), stats.contains("Transitions,2,2"));
	}

	/**
	 * Runs execute and then afterStep on a fresh job folder, and answers the lines of
	 * variantStat.txt.
	 */
	private List<String> runCleanUp(boolean recordOutputVcf) throws Exception {
		// The step runs with the pipeline's settings file.
		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
		File job = tmp.newFolder("job");
		File vcf = new File(tmp.newFolder("results"), "S1.vcf");
		// homozygous: A>G and C>T are transitions, A>C a transversion; the heterozygous G>A and
		// the deletion are not counted
		Files.write(vcf.toPath(), Arrays.asList("##fileformat=VCFv4.1",
				"#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1",
				"chr1\t100\t.\tA\tG\t50\tPASS\tDP=40\tGT\t1/1",
				"chr1\t200\t.\tC\tT\t50\tPASS\tDP=40\tGT\t1/1",
				"chr1\t300\t.\tA\tC\t50\tPASS\tDP=40\tGT\t1/1",
				"chr1\t400\t.\tG\tA\t50\tPASS\tDP=40\tGT\t0/1",
				"chr1\t500\t.\tAT\tA\t50\tPASS\tDP=40\tGT\t1/1"));
		JobArguments jobArguments = new JobArguments();
		jobArguments.setJobFolder(job.getAbsolutePath());
		// baseInfo.txt is looked for in the job folder, which has none
		jobArguments.addJobProperty("WRITE_TO_INPUT_LOCATION", false);
		SureCallJobArguements args = new SureCallJobArguements();
		args.setJobArguements(jobArguments);
		args.setJobFolderPath(job.getAbsolutePath());
		// The list is immutable, so the step passes only if it reads the list without adding to
		// it.
		args.setOutputVCFList(Collections.singletonList(vcf.getAbsolutePath()));
		if (recordOutputVcf) {
			// With the output VCF recorded, every line is counted regardless of genotype: SNPs at
			// 100, 200, 300 and 400 make 4, and AT>A makes 1 deletion.
			args.setOutputVCF(new AlignedSingleSureCallDataFile(), vcf.getAbsolutePath());
		}
		CleanUpStep step = new CleanUpStep();
		step.setSureCallJobArgs(args);

		step.execute(null, null);
		// execute runs without a contribution or chunk context, but afterStep is given a real
		// StepExecution.
		step.afterStep(new StepExecution("cleanUpStep", new JobExecution(1L)));

		return Files.readAllLines(new File(job, "variantStat.txt").toPath());
	}
}

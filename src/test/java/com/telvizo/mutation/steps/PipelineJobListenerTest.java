/*
 * Drives PipelineJobListener's beforeJob and afterJob directly, with a JobExecution whose
 * jobOutputDir parameter names the job folder. beforeJob is expected to read that folder's
 * jobInput.json into a SureCallJobArguements, including the data file built from its type name and
 * properties, and to mark the arguments loaded. afterJob writes SureCallJobArgs.json. A fresh
 * listener's beforeJob on the same folder should then bring back the outputs recorded in the first
 * run, such as the VCF list, the Ts/Tv lines and the output BAM. A folder without jobInput.json
 * leaves the arguments unloaded.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobInstance;
import org.springframework.batch.core.JobParametersBuilder;

import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;

/**
 * The start of a job as PipelineJobListener runs it: the job folder's jobInput.json becomes the
 * job arguments, and SureCallJobArgs.json written at the end of a job is what the next start
 * reads back.
 */
public class PipelineJobListenerTest {

	/**
	 * The data file is given as a class name plus a properties object. beforeJob is expected to
	 * build an AlignedSingleSureCallDataFile from it, whose analysis method answers paramMap
	 * entries through getParamHashMap.
	 */
	private static final String JOB_INPUT = "{\n"
			+ "  \"jobID\": \"7\",\n"
			+ "  \"jobName\": \"S1_job\",\n"
			+ "  \"jobType\": 1,\n"
			+ "  \"analysisType\": \"SINGLE_SAMPLE\",\n"
			+ "  \"genomeBuild\": \"hg19\",\n"
			+ "  \"genomeReference\": \"ref/hg19.fa\",\n"
			+ "  \"userName\": \"user1\",\n"
			+ "  \"jobProperties\": { \"SAMPLE_ID\": \"S1\" },\n"
			+ "  \"sureCallDataFile\": {\n"
			+ "    \"type\": \"com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile\",\n"
			+ "    \"properties\": {\n"
			+ "      \"filePaths\": \"S1.bam\",\n"
			+ "      \"sampleInfo\": { \"sampleID\": \"S1\", \"sampleName\": \"S1\" },\n"
			+ "      \"analysisMethod\": { \"name\": \"Default\", \"metohdType\": \"SINGLE\",\n"
			+ "        \"paramMap\": { \"REGION_PADDING\": \"10\" } }\n"
			+ "    }\n"
			+ "  }\n"
			+ "}\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the jobOutputDir parameter is set, because that is how the listener finds the job
	 * folder.
	 */
	private static JobExecution execution(File jobFolder) {
		return new JobExecution(new JobInstance(1L, "pipelineJob"),
				new JobParametersBuilder().addString("jobOutputDir", jobFolder.getAbsolutePath()).toJobParameters());
	}

	/**
	 * Each call makes a new listener over the given arguments, so the round trip below loads into
	 * an object that starts empty.
	 */
	private static PipelineJobListener listener(SureCallJobArguements args) {
		PipelineJobListener listener = new PipelineJobListener();
		listener.setSureCallJobArgs(args);
		return listener;
	}

	private File jobFolderWithInput() throws Exception {
		File jobFolder = tmp.newFolder("job");
		Files.write(new File(jobFolder, "jobInput.json").toPath(), JOB_INPUT.getBytes(StandardCharsets.UTF_8));
		return jobFolder;
	}

	@Test
	public void jobInputBecomesTheJobArguments() throws Exception {
		File jobFolder = jobFolderWithInput();
		SureCallJobArguements args = new SureCallJobArguements();

		listener(args).beforeJob(execution(jobFolder));

		JobArguments jobArguments = args.getJobArguements();
		assertTrue(args.isLoaded());
		assertEquals("7", jobArguments.getJobID());
		assertEquals(AnalysisType.SINGLE_SAMPLE, jobArguments.getAnalysisType());
		// SINGLE_SAMPLE becomes the enum value on JobArguments and 0 in SureCallJobArguements' own
		// int field.
		assertEquals(0, args.getAnalysisType());
		// jobInput.json names no folder, so the job folder comes from the jobOutputDir parameter.
		assertEquals(jobFolder.getAbsolutePath(), jobArguments.getJobFolder());
		assertEquals("S1", jobArguments.getJobProperties().get("SAMPLE_ID"));
		AbstractSureCallDataFile sample = args.getSureCallInputFile();
		assertTrue(sample instanceof AlignedSingleSureCallDataFile);
		assertEquals("S1.bam", ((AlignedSingleSureCallDataFile) sample).getFilePaths());
		assertEquals("10", sample.getAnalysisMethod().getParamHashMap().get("REGION_PADDING"));
	}

	@Test
	public void jobArgumentsSurviveSureCallJobArgsJson() throws Exception {
		File jobFolder = jobFolderWithInput();
		SureCallJobArguements first = new SureCallJobArguements();
		PipelineJobListener firstRun = listener(first);
		firstRun.beforeJob(execution(jobFolder));
		// Outputs set after the load are what afterJob must save for the next start to see them.
		first.setOutputVCFList(Arrays.asList(new File(jobFolder, "S1.vcf").getAbsolutePath()));
		// The output BAM is stored under the input data file. After the reload it is looked up
		// with the newly read data file, so that lookup must still find it.
		first.setOutputBam(first.getSureCallInputFile(), "S1.sorted.bam");
		first.addTsTVResult("Ts/Tv 2.1");
		firstRun.afterJob(execution(jobFolder));

		assertTrue(new File(jobFolder, "SureCallJobArgs.json").isFile());
		SureCallJobArguements second = new SureCallJobArguements();
		// A new arguments object and a new listener, so every value checked below comes from the
		// files in the folder.
		listener(second).beforeJob(execution(jobFolder));

		assertTrue(second.isLoaded());
		assertEquals("7", second.getJobArguements().getJobID());
		assertEquals(Arrays.asList(new File(jobFolder, "S1.vcf").getAbsolutePath()), second.getOutputVCFList());
		assertEquals(Arrays.asList("Ts/Tv 2.1"), second.getTsTVResult());
		assertTrue(second.getSureCallInputFile() instanceof AlignedSingleSureCallDataFile);
		assertEquals("S1.sorted.bam", second.getOutputBam(second.getSureCallInputFile()));
		assertEquals("10", second.getSureCallInputFile().getAnalysisMethod().getParamHashMap().get("REGION_PADDING"));
	}

	@Test
	public void jobFolderWithoutInputLeavesTheJobUnloaded() throws Exception {
		File jobFolder = tmp.newFolder("emptyJob");
		SureCallJobArguements args = new SureCallJobArguements();

		listener(args).beforeJob(execution(jobFolder));

		// With no jobInput.json, beforeJob completes without throwing, isLoaded stays false and
		// getJobArguements answers null.
		assertFalse(args.isLoaded());
		assertNull(args.getJobArguements());
	}
}

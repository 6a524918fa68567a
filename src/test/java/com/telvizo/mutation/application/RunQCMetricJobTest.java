package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;

/**
 * RunQCMetricJob starting "qcMetricJob" of the job context on a job folder: QCMetricStep's licence
 * check (the chart library's) refuses, so the job ends FAILED before any metric is computed.
 */
public class RunQCMetricJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final PrintStream out = System.out;
	private final PrintStream err = System.err;

	@After
	public void restore() {
		// Puts the real exit back so later runner calls end the JVM again.
		CommandLineJobRunner.presetSystemExiter(System::exit);
		System.setOut(out);
		System.setErr(err);
	}

	@Test
	public void qcMetricJobEndsFailedAtTheLicenceCheck() throws Exception {
		File job = tmp.newFolder("S1");
		// The BAM named here is never created in the folder.
		Files.write(new File(job, "jobInput.json").toPath(), ("{\"jobID\": \"qc1\", \"jobName\": \"S1_qc\", \"jobType\": 1,"
				+ " \"sureCallDataFile\": {\"type\": \"com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile\","
				+ " \"properties\": {\"filePaths\": \"S1.bam\", \"sampleInfo\": {\"sampleID\": \"S1\"}}}}").getBytes(StandardCharsets.UTF_8));
		// The -1 remains if no status is reported, and the check below then fails.
		int[] exit = {-1};
		CommandLineJobRunner.presetSystemExiter(status -> exit[0] = status);

		RunQCMetricJob.main(new String[] {"jobOutputDir=" + job.getAbsolutePath(), "JOB_ID=qc1"});

		// 1 is the runner's exit status for a FAILED job.
		assertEquals(1, exit[0]);
		String console = new String(Files.readAllBytes(new File(job, "console.txt").toPath()), StandardCharsets.UTF_8);
		// the job's failure message (151404), and not the QC step's start message (150481 150461)
		assertTrue(console, console.contains("151404"));
		assertFalse(console, console.contains("150481"));
		// No metrics file, since no metric was computed.
		assertFalse(new File(job, "S1_QCMetrics.properties").exists());
		// the run's log (QCMetricStep's start, 1130) and its error output are in the job folder
		String log = new String(Files.readAllBytes(new File(job, "process.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("QCMetricStep - 1130"));
		// Only the file's existence is checked, not its content.
		assertTrue(new File(job, "error.log").isFile());
	}
}

package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParametersBuilder;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.repository.JobRepository;
import org.springframework.batch.core.step.StepLocator;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.entities.jdbcDao.DBSettings;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;

/**
 * The analysis job run as RunPipelineJob runs it: CommandLineJobRunner with the job context
 * (CONTEXT_FILE), the job name and JOB_ID, jobOutputDir and SAMPLE_ID, on the sample that
 * sample/MakeSample.java writes (needs bwa, samtools and bcftools, and the database that
 * scripts/start-postgres.sh starts). Given ACTUAL_FOLDER_ON_S3, the job folder is uploaded last.
 */
public class AnalysisJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void clearEffectsConfig() {
		System.clearProperty("EFFECTS_CONFIG");
		System.clearProperty("FILE_STORE_DIR");
	}

	/**
	 * Runs the named job and returns the exit status the runner handed to its exiter, or -1 if it
	 * never reached it. JOB_ID is always 1, which is what SAVED_ENTRIES filters on. Extra
	 * parameters follow SAMPLE_ID.
	 */
	static int runJob(String job, File jobFolder, String... parameters) throws Exception {
		ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
		// A one-element array, because the lambda can only capture an effectively final variable.
		int[] status = { -1 };
		CommandLineJobRunner.presetSystemExiter(exitStatus -> status[0] = exitStatus);
		List<String> arguments = new ArrayList<>(List.of(PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE"),
				job, "JOB_ID=1", "jobOutputDir=" + jobFolder.getAbsolutePath(), "SAMPLE_ID=S1"));
		arguments.addAll(List.of(parameters));
		CommandLineJobRunner.main(arguments.toArray(new String[0]));
		return status[0];
	}

	/**
	 * A run of analysisJob in the program's context on the job folder, begun as the job begins
	 * (PipelineJobListener loads the folder's arguments), for its steps to be run one by one.
	 */
	public static JobExecution startJob(ApplicationContext context, File jobFolder) throws Exception {
		// The execution is created in the job's own repository, so the steps run later can be
		// recorded against it.
		JobExecution execution = context.getBean(JobRepository.class).createJobExecution("analysisJob",
				new JobParametersBuilder().addString("jobOutputDir", jobFolder.getAbsolutePath()).toJobParameters());
		// beforeJob loads the folder's arguments; steps run without it would find none.
		context.getBean("pipelineJobListener", JobExecutionListener.class).beforeJob(execution);
		return execution;
	}

	/** Runs analysisJob's step of that name in the run as the job runs it, and answers its exit status. */
	public static ExitStatus runStep(ApplicationContext context, JobExecution execution, String name) throws Exception {
		StepExecution stepExecution = execution.createStepExecution(name);
		// The repository must know the step execution before the step can update it.
		context.getBean(JobRepository.class).add(stepExecution);
		context.getBean("analysisJob", StepLocator.class).getStep(name).execute(stepExecution);
		return stepExecution.getExitStatus();
	}

	/** chrom:pos:ref:alt of each record of the VCF. */
	static Set<String> variants(File vcf) throws Exception {
		Set<String> variants = new HashSet<>();
		for (String line : Files.readAllLines(vcf.toPath())) {
			if (line.startsWith("#"))
				continue;
			String[] fields = line.split("\t");
			// CHROM, POS, REF and ALT, the VCF's columns 1, 2, 4 and 5. A multi-allelic ALT stays
			// one string.
			variants.add(fields[0] + ":" + fields[1] + ":" + fields[3] + ":" + fields[4]);
		}
		return variants;
	}

	/** The records of a VCF by chrom:pos:ref:alt. */
	static Map<String, String[]> records(File vcf) throws Exception {
		Map<String, String[]> records = new HashMap<>();
		for (String line : Files.readAllLines(vcf.toPath())) {
			if (line.startsWith("#"))
				continue;
			String[] fields = line.split("\t");
			// A later record with the same key replaces an earlier one.
			records.put(fields[0] + ":" + fields[1] + ":" + fields[3] + ":" + fields[4], fields);
		}
		return records;
	}

	/** The saved entries of the sample's VCF (its jobInput.json names job 1). */
	private static final String SAVED_ENTRIES = " FROM vcf_entry WHERE job_id = '1' AND file_name = 'S1.vcf'";

	/** chrom:pos:ref:alt of each saved entry of the sample's VCF. */
	private static Set<String> savedVariants(Statement statement) throws Exception {
		Set<String> variants = new HashSet<>();
		ResultSet rows = statement.executeQuery("SELECT chromosome, position, ref, alt" + SAVED_ENTRIES);
		while (rows.next())
			variants.add(rows.getString(1) + ":" + rows.getInt(2) + ":" + rows.getString(3) + ":" + rows.getString(4));
		return variants;
	}

	/** Writes the sample into the folder, sets EFFECTS_CONFIG to its gene model and answers its job folder. */
	static File makeSample(File sample) throws Exception {
		// Runs MakeSample.java in the test JVM's own java launcher, with its output shown in the
		// test's.
		Process maker = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"sample/MakeSample.java", sample.getPath()).inheritIO().start();
		assertEquals(0, maker.waitFor());
		// Callers clear this in their @After.
		System.setProperty("EFFECTS_CONFIG", new File(sample, "effects/snpEff.config").getPath());
		return new File(sample, "job");
	}

	@Test
	public void theSampleEndsWithItsPlantedVariantsInTheVcf() throws Exception {
		File sample = tmp.newFolder("sample");
		File jobFolder = makeSample(sample);
		File jobInput = new File(jobFolder, "jobInput.json");
		String input = new String(Files.readAllBytes(jobInput.toPath()), StandardCharsets.UTF_8);
		// The new keys go first, each ending with a comma, so the JSON stays valid only while at
		// least one property follows them.
		Files.write(jobInput.toPath(), input.replace("\"jobProperties\": {", "\"jobProperties\": {\"BUCKET_NAME\": \"results\", "
				+ "\"S3_ACCESS_KEY\": \"user1\", \"S3_SECRET_KEY\": \"secret1\", ").getBytes(StandardCharsets.UTF_8));
		File store = tmp.newFolder("FileStore");
		System.setProperty("FILE_STORE_DIR", store.getPath());
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
				Connection connection = context.getBean(DBSettings.class).openConnection();
				Statement statement = connection.createStatement()) {
			// Entries from earlier runs of job 1 are removed, so the comparison below sees only
			// this run's.
			statement.executeUpdate("DELETE" + SAVED_ENTRIES);

			// ACTUAL_FOLDER_ON_S3 makes the job upload the folder as its last step.
			assertEquals(0, runJob("analysisJob", jobFolder, "ACTUAL_FOLDER_ON_S3=runs/S1"));

			Set<String> planted = variants(new File(sample, "planted_variants.vcf"));
			assertEquals(5, planted.size());
			Set<String> called = variants(new File(jobFolder, "S1.vcf"));
			// The call may find more than the five planted variants, but never fewer.
			assertTrue(called.containsAll(planted));
			assertEquals(called, savedVariants(statement));
			// the job folder, uploaded to the file store after the clean-up
			assertEquals(called, variants(new File(store, "results/runs/S1/S1.vcf")));
		}
	}

	@Test
	public void aJobFolderWithoutItsInputFails() throws Exception {
		File jobFolder = tmp.newFolder("emptyJob");
		PrintStream err = System.err;
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// Autoflush, so the runner's error output is in the buffer when the assertion reads it.
		System.setErr(new PrintStream(errors, true));
		int status;
		try {
			status = runJob("analysisJob", jobFolder);
		} finally {
			System.setErr(err);
		}

		// Exit status 1: the job fails on the missing input rather than the runner stopping.
		assertEquals(1, status);
		assertTrue(errors.toString().contains("java.io.FileNotFoundException: "
				+ new File(jobFolder, "jobInput.json").getAbsolutePath()));
	}
}

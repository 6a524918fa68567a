/*
 * Runs RunDesignVCFGenerationJob.main end to end against the database and checks three things: its
 * exit code, the VCF it writes and the design's status row. setUp writes a three-line SNP table
 * and points the eutils.snp.file property at it. It then opens the entity context and registers
 * the design under a per-instance id with DESIGN_STATUS Queued. runDesignJob writes jobInput.json
 * into the design folder's job subfolder and calls main with matching arguments, while the preset
 * exiter records the status instead of exiting. The exiter, the system property and the console
 * streams are process-wide, so tearDown resets them and closes the context.
 */
package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;

import com.telvizo.genepanel.entities.jdbcDao.DBSettings;

import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.batch.core.launch.support.JvmSystemExiter;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The design job as RunDesignVCFGenerationJob starts it, importing the sample design S0001 from the
 * design service stand-in (sample/design/service, as the settings name it) into a design folder
 * and the database (needs scripts/start-postgres.sh).
 */
public class RunDesignVCFGenerationJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The nanoTime suffix gives each run its own id, so rows that earlier runs left in gpr_design
	 * do not clash; the same id names the design folder and is passed as JOB_ID.
	 */
	private final String gprDesignId = "GPR" + System.nanoTime();
	private final PrintStream out = System.out;
	private final PrintStream err = System.err;
	private ClassPathXmlApplicationContext context;
	/**
	 * An Integer rather than an int, so a run that never reaches the exiter leaves null and the
	 * exit-code assertions fail instead of matching a default 0.
	 */
	private Integer exitCode;

	@Before
	public void setUp() throws Exception {
		// CommandLineJobRunner hands its exit status to this lambda instead of calling
		// System.exit, so main returns control to the test.
		CommandLineJobRunner.presetSystemExiter(status -> exitCode = status);
		File snps = tmp.newFile("snps.tsv");
		try (PrintWriter pw = new PrintWriter(snps)) {
			pw.println("1\t501\trs11\t2\tFXN_CLASS=missense_variant");
			// Only rs11 and rs13 appear in the VCF the first test expects; rs12 at chr1:1550 is
			// the line it expects the job to leave out.
			pw.println("1\t1550\trs12\t0\tFXN_CLASS=intron_variant");
			pw.println("2\t2301\trs13\t0\tFXN_CLASS=stop_gained");
		}
		System.setProperty("eutils.snp.file", snps.getAbsolutePath());
		context = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
		// the design as it is registered before its import job runs
		try (Connection connection = context.getBean(DBSettings.class).openConnection();
				PreparedStatement design = connection.prepareStatement("INSERT INTO gpr_design (design_id, design_name) VALUES (?, ?)");
				PreparedStatement status = connection.prepareStatement(
						"INSERT INTO gpr_design_details (design_id, attribute, value) VALUES (?, 'DESIGN_STATUS', 'Queued')")) {
			design.setString(1, gprDesignId);
			design.setString(2, "SamplePanel");
			design.executeUpdate();
			status.setString(1, gprDesignId);
			status.executeUpdate();
		}
	}

	@After
	public void tearDown() {
		System.setOut(out);
		System.setErr(err);
		System.clearProperty("eutils.snp.file");
		CommandLineJobRunner.presetSystemExiter(new JvmSystemExiter());
		context.close();
	}

	/** Runs the design job on the service's design and answers the design folder. */
	private File runDesignJob(String designId) throws Exception {
		File designFolder = tmp.newFolder(gprDesignId);
		File jobFolder = new File(designFolder, "job");
		jobFolder.mkdir();
		String path = designFolder.getAbsolutePath();
		Files.write(new File(jobFolder, "jobInput.json").toPath(), ("{\"jobID\":\"" + gprDesignId + "\",\"genomeBuild\":\"hg19\","
				+ "\"jobProperties\":{\"DESIGN_JOB_NAME\":\"DESIGN_DOWNLOAD_JOB_NAME\",\"DESIGN_ID\":\"" + designId + "\","
				+ "\"DESIGN_NAME\":\"SamplePanel\",\"GPR_DESIGN_ID\":\"" + gprDesignId + "\",\"DESIGN_FOLDER_PATH\":\"" + path + "\","
				+ "\"BED_FILE_PATH_STRING\":\"" + path + "/SamplePanel_covered.bed\",\"DESIGN_TYPE_KEY\":0}}").getBytes());
		// designId changes between tests while gprDesignId is always the registered row, so even
		// the unknown design S9999 leaves a status row to check.
		RunDesignVCFGenerationJob.main(new String[] { "DESIGN_DOWNLOAD_JOB_NAME", "DESIGN_FOLDER_PATH=" + path,
				"DESIGN_ID=" + designId, "DESIGN_NAME=SamplePanel", "GENOME_BUILD=hg19",
				"DESIGN_VCF_FILE_PATH=" + path + "/SamplePanel_variants.vcf", "JOB_ID=" + gprDesignId,
				"jobOutputDir=" + jobFolder.getAbsolutePath() });
		return designFolder;
	}

	private String designStatus() throws Exception {
		try (Connection connection = context.getBean(DBSettings.class).openConnection();
				PreparedStatement query = connection.prepareStatement(
						"SELECT value FROM gpr_design_details WHERE design_id = ? AND attribute = 'DESIGN_STATUS'")) {
			query.setString(1, gprDesignId);
			ResultSet row = query.executeQuery();
			// If the status row is missing, next() returns false and getString throws, failing the
			// test.
			row.next();
			return row.getString(1);
		}
	}

	@Test
	public void importsTheDesignAndWritesTheVcfOfTheSnpsInsideItsRegions() throws Exception {
		File designFolder = runDesignJob("S0001");

		assertEquals(Integer.valueOf(0), exitCode);
		// The VCF's name has a part the test does not know in advance, so it matches by prefix and
		// suffix and then requires exactly one file.
		File[] vcf = designFolder.listFiles((dir, name) -> name.startsWith("designVCFFile_") && name.endsWith(".vcf"));
		assertEquals(1, vcf.length);
		List<String> lines = Files.readAllLines(vcf[0].toPath());
		assertEquals(Arrays.asList("Chr\tPos\tId\tPUBMED_CITATIONS\tGLOBAL_MAFS\tCLINICAL_SIGNIFICANCE\tHGVS\tFXN_CLASS",
				"1\t501\trs11\t1\t@\t@\t@\tmissense_variant", "2\t2301\trs13\t0\t@\t@\t@\tstop_gained"), lines);
		assertEquals("Import Successful", designStatus());
	}

	@Test
	public void anUnknownDesignFailsTheJob() throws Exception {
		runDesignJob("S9999");

		assertEquals(Integer.valueOf(1), exitCode);
		assertEquals("Failed", designStatus());
	}
}

/*
 * Runs DesignDownloadStep's beforeStep, execute and afterStep in order against a design service
 * that is a local folder addressed by a file: URI. The folder holds a users file of name=password
 * lines and one design, D100, with a properties file and two BED files. stepFor writes that
 * folder, the service and design-type property files and a settings file, then points
 * ApplicationConfig at the settings. restoreSettings puts the earlier config file back after each
 * test. The design DAO is a dynamic proxy that records each status written through
 * updateEntityData, so the tests can check the order of status updates.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.ExitStatus;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.job.JobArguments;

/**
 * A design download as the design import job runs it, against the design service stand-in
 * serving a local folder of designs.
 */
public class DesignDownloadStepTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Read when the test instance is created, before stepFor changes it, so restoreSettings can
	 * put the earlier file back.
	 */
	private final String defaultConfig = ApplicationConfig.getApplicationConfigFile();

	/** The status values the step wrote to the design table. */
	private final List<Object> statusUpdates = new ArrayList<>();

	@After
	public void restoreSettings() {
		ApplicationConfig.setApplicationConfigFile(defaultConfig);
	}

	/**
	 * Creates any missing parent folders first, because the design files sit in subfolders such as
	 * D100/files, then returns the file so it can be passed on directly.
	 */
	private static File write(File file, String... lines) throws IOException {
		file.getParentFile().mkdirs();
		try (PrintWriter pw = new PrintWriter(new FileWriter(file))) {
			for (String line : lines)
				pw.println(line);
		}
		return file;
	}

	private DesignDownloadStep stepFor(String password, File designFolder) throws IOException {
		File service = tmp.newFolder("service");
		write(new File(service, "users.properties"), "alice=secret");
		write(new File(service, "D100/design.properties"), "name=Panel", "designCategory=Custom",
				"applicationType=SureSelect", "domainName=Agilent_Field", "genomeBuilds=hg19");
		write(new File(service, "D100/files/Covered.bed"), "chr1\t100\t200");
		write(new File(service, "D100/files/Regions.bed"), "chr1\t90\t210");

		// The host is the service folder's URI, so the step reaches the designs through the file
		// system. The password comes from the caller, so each test can choose whether it matches
		// the users file.
		File sureDesign = write(tmp.newFile("suredesign.properties"), "SUREDESIGN_HOST=" + service.toURI(),
				"USERNAME=alice", "PASSWORD=" + password);
		File designTypes = write(tmp.newFile("designTypes.properties"), "DesignCategory.All-in-One=All-in-One",
				"ApplicationType.Haloplex=HaloPlex");
		File settings = write(tmp.newFile("settings.properties"),
				"SUREDESIGN_CONFIG_FILE=" + sureDesign.getAbsolutePath().replace("\\", "/"),
				"SUREDESIGN_DESIGN_TYPE_FILE=" + designTypes.getAbsolutePath().replace("\\", "/"),
				"SUREDESIGN_API_VERSION=V3", "MAX_DESIGN_DOWNLOAD_STUCK_TIME_IN_MIN=1");
		ApplicationConfig.setApplicationConfigFile(settings.getAbsolutePath());

		JobArguments jobArguments = new JobArguments(5);
		jobArguments.setGenomeBuild("hg19");
		jobArguments.addJobProperty("DESIGN_NAME", "Panel");
		jobArguments.addJobProperty("DESIGN_ID", "D100");
		jobArguments.addJobProperty("DESIGN_FOLDER_PATH", designFolder.getAbsolutePath());
		jobArguments.addJobProperty("GPR_DESIGN_ID", "7");
		jobArguments.addJobProperty("DESIGN_JOB_NAME", "DESIGN_DOWNLOAD_JOB_NAME");
		DesignDownloadStep step = new DesignDownloadStep();
		step.setJobArgument(jobArguments);
		step.setDesignDao((IGPREntityDao) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IGPREntityDao.class }, (proxy, method, args) -> {
					// The third argument is taken as an array of new values, and its first entry
					// is recorded as the status written.
					if (method.getName().equals("updateEntityData"))
						statusUpdates.add(((Object[]) args[2])[0]);
					// Methods returning int answer 1 and all others null, so each update reads as
					// one changed row.
					return method.getReturnType() == int.class ? 1 : null;
				}));
		return step;
	}

	@Test
	public void downloadsAndUnzipsTheDesignFilesIntoTheDesignFolder() throws Exception {
		File designFolder = tmp.newFolder("design");
		DesignDownloadStep step = stepFor("secret", designFolder);

		step.beforeStep(null);
		step.execute(null, null);
		ExitStatus status = step.afterStep(null);

		assertEquals(ExitStatus.COMPLETED, status);
		// Each downloaded file is expected under the design name as a prefix, so Covered.bed
		// becomes Panel_Covered.bed.
		assertEquals(Arrays.asList("chr1\t100\t200"), Files.readAllLines(new File(designFolder, "Panel_Covered.bed").toPath()));
		assertEquals(Arrays.asList("chr1\t90\t210"), Files.readAllLines(new File(designFolder, "Panel_Regions.bed").toPath()));
		assertTrue(new File(designFolder, "designDetails.txt").isFile());
		// On success the status goes from "Downloading" to the Boolean true.
		assertEquals(Arrays.asList("Downloading", true), statusUpdates);
		// DOWNLOADED_FILES is expected to list the two BED files.
		assertEquals(2, ((List<?>) step.getJobArgument().getJobProperties().get("DOWNLOADED_FILES")).size());
	}

	@Test
	public void aWrongPasswordFailsTheDownload() throws Exception {
		File designFolder = tmp.newFolder("design");
		DesignDownloadStep step = stepFor("guess", designFolder);

		step.beforeStep(null);
		step.execute(null, null);
		ExitStatus status = step.afterStep(null);

		assertEquals(ExitStatus.FAILED, status);
		assertFalse(new File(designFolder, "Panel_Covered.bed").exists());
		// A rejected password still writes "Downloading" first and then "Failed", and no BED file
		// reaches the design folder.
		assertEquals(Arrays.asList("Downloading", "Failed"), statusUpdates);
	}
}

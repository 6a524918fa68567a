/*
 * Runs DesignCopySplitStep's status handling against the database configured in
 * SureCall-EntityFactory.xml. setUp inserts a design row and a Queued DESIGN_STATUS detail under
 * an id unique to this run. The test then calls beforeStep, updateOriginalDesignFile and afterStep
 * in that order, and after each stage reads the design back through designDao. beforeStep is
 * expected to set the status to the text of message 151472. afterStep is expected to record
 * "Import Successful" together with the BED path that was passed in.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertEquals;

import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.design.GPRDesign;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.entities.jdbcDao.DBSettings;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.Messages;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** DesignCopySplitStep's design status and BED path written through the designDao and read back (needs scripts/start-postgres.sh). */
public class DesignCopySplitStepTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ClassPathXmlApplicationContext context;
	/**
	 * The nanosecond suffix keeps each run's rows apart in a database shared between runs.
	 */
	private final String designId = "GPRDesign" + System.nanoTime();

	@Before
	public void setUp() throws Exception {
		// The same context supplies DBSettings for the raw inserts and the GPREntityFactory that
		// provides designDao, so both work on one database.
		context = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
		// a design as it is registered before its import job runs
		try (Connection connection = context.getBean(DBSettings.class).openConnection();
				PreparedStatement design = connection.prepareStatement("INSERT INTO gpr_design (design_id, design_name) VALUES (?, ?)");
				PreparedStatement status = connection.prepareStatement(
						"INSERT INTO gpr_design_details (design_id, attribute, value) VALUES (?, 'DESIGN_STATUS', 'Queued')")) {
			design.setString(1, designId);
			design.setString(2, "D1");
			design.executeUpdate();
			status.setString(1, designId);
			status.executeUpdate();
		}
	}

	@After
	public void tearDown() {
		context.close();
	}

	@Test
	public void statusAndBedPathOfTheImportAreReadBack() throws Exception {
		IGPREntityDao designDao = ((IGPRFactory) context.getBean("GPREntityFactory")).getGPREntityDao("designDao");
		JobArguments jobArguments = new JobArguments();
		// The design folder is the temporary root, where the BED file is created below.
		jobArguments.addJobProperty("DESIGN_FOLDER_PATH", tmp.getRoot().getAbsolutePath());
		jobArguments.addJobProperty("GPR_DESIGN_ID", designId);
		jobArguments.addJobProperty("DESIGN_NAME", "D1");
		jobArguments.addJobProperty("DESIGN_JOB_NAME", "DESIGN_IMPORT_JOB_NAME");
		jobArguments.addJobProperty("DESIGN_TYPE_KEY", 1.0);
		DesignCopySplitStep step = new DesignCopySplitStep();
		step.setJobArgument(jobArguments);
		step.setDesignDao(designDao);

		// The step gets no StepExecution, so everything it uses must come from the job arguments
		// and designDao set above.
		step.beforeStep(null);
		assertEquals(Messages.getMessage(151472),
				((GPRDesign) designDao.getEntityByID(designId)).getEntityAttributes().get("DESIGN_STATUS"));
		File bed = tmp.newFile("D1_covered.bed");
		// The path handed over here is the one afterStep is expected to store as the design's BED
		// file path.
		step.updateOriginalDesignFile(bed);
		step.afterStep(null);

		GPRDesign design = (GPRDesign) designDao.getEntityByID(designId);
		assertEquals("Import Successful", design.getEntityAttributes().get("DESIGN_STATUS"));
		assertEquals(bed.getAbsolutePath(), design.getBedFilePath());
	}
}

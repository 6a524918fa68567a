/*
 * Checks that SaveTrackStep still writes a track's details JSON when its database cannot be
 * reached. setUp loads the entity factory from a Spring XML context and writes a two-row BED into
 * a folder named by the track's ID. It hands the track map, track folder and genome build to the
 * step through JobArguments. The test moves the context's DBSettings to port 1 before execute,
 * then reads the JSON.
 */
package com.telvizo.mutation.steps;

import static org.junit.Assert.assertTrue;

import com.telvizo.genepanel.entities.Track;
import com.telvizo.genepanel.entities.factory.IGPRFactory;
import com.telvizo.genepanel.entities.jdbcDao.DBSettings;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.mutation.application.SureCallJobArguements;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/** SaveTrackStep without a database: the track's details are still written. */
public class SaveTrackStepTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Opened in setUp and closed in tearDown, so every test gets its own beans.
	 */
	private ClassPathXmlApplicationContext context;
	private Track track;
	private SaveTrackStep step;

	@Before
	public void setUp() throws Exception {
		context = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
		File trackFolder = tmp.newFolder("tracks");
		track = new Track("exons", null);
		// The BED lies under the track folder in a subfolder named after the ID that Track's
		// constructor assigns.
		File savedTrackFolder = new File(trackFolder, track.getTrackID());
		savedTrackFolder.mkdir();
		// A header line plus two data rows, matching the row count of 2 set on the track.
		Files.write(new File(savedTrackFolder, "exons.bed").toPath(),
				"#chrom\tstart\tend\tname\nchr1\t100\t200\tA\nchr2\t300\t450\tB\n".getBytes());
		track.setRowCount(2);
		track.setValidBedFile(true);
		Map<String, Track> trackNameMap = new HashMap<>();
		trackNameMap.put("exons", track);

		JobArguments jobArguments = new JobArguments();
		jobArguments.setJobFolder(tmp.newFolder("job").getAbsolutePath());
		jobArguments.addJobProperty("trackNameMap", trackNameMap);
		jobArguments.addJobProperty("TRACK_FOLDER_PATH", trackFolder.getAbsolutePath());
		jobArguments.addJobProperty("GENOME_BUILD", "hg19");
		SureCallJobArguements sureCallJobArgs = new SureCallJobArguements();
		sureCallJobArgs.setJobArguements(jobArguments);
		step = new SaveTrackStep();
		step.setSureCallJobArgs(sureCallJobArgs);
		step.setType("BED");
		step.setGprFactory((IGPRFactory) context.getBean("GPREntityFactory"));
		// Called with null because no step execution exists here; it must run before execute.
		step.beforeStep(null);
	}

	@After
	public void tearDown() {
		context.close();
	}

	@Test
	public void withoutADatabaseTheTrackDetailsAreStillWritten() throws Exception {
		// nothing listens on port 1 of this machine
		context.getBean(DBSettings.class).setPort(1);
		// execute must return normally although the database is unreachable, or the test ends
		// before the file is read.
		step.execute(null, null);
		String details = new String(Files.readAllBytes(
				new File(tmp.getRoot(), "job/TrackDetails/exons_trackDetails.json").toPath()));
		// The failure message is the whole JSON. The file is looked up as TrackDetails/<track
		// name>_trackDetails.json under the job folder.
		assertTrue(details, details.contains("\"rowCount\":2") && details.contains("\"GENOME_BUILD\":\"hg19\""));
	}
}

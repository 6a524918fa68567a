/*
 * Runs trackImportJob through CommandLineJobRunner with a recorded exit status. The input BED's
 * first track lists chr2 before chr1, and its second track has one interval. The test then opens
 * the entity context and reads track_interval rows, using the name of each file the job left in
 * TRACK_FOLDER_PATH as the track id, so the check relies on those files being named by track id.
 */
package com.telvizo.mutation.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.telvizo.genepanel.entities.jdbcDao.DBSettings;

/**
 * "trackImportJob" of the program's context (CONTEXT_FILE) on a BED file of two tracks: each track
 * is split out, sorted, named after the job's track name, and its intervals saved in the database.
 */
public class TrackImportJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void restore() {
		// Puts back an exiter that calls System.exit, undoing the test's capture.
		CommandLineJobRunner.presetSystemExiter(System::exit);
	}

	@Test
	public void aBedOfTwoTracksIsSavedTrackByTrack() throws Exception {
		File job = tmp.newFolder("trk1");
		File tracks = tmp.newFolder("tracks");
		File bed = new File(job, "panel.bed");
		Files.write(bed.toPath(), "track name=exons\nchr2\t300\t450\tB\nchr1\t100\t200\tA\ntrack name=hotspots\nchr1\t500\t510\tH1\n"
				.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(job, "jobInput.json").toPath(), ("{\"jobID\": \"trk1\", \"jobName\": \"panel_tracks\", \"jobProperties\": {"
				+ "\"name\": \"Panel\", \"bedFilePath\": \"" + bed.getAbsolutePath() + "\", \"TRACK_FOLDER_PATH\": \""
				+ tracks.getAbsolutePath() + "\", \"GENOME_BUILD\": \"hg19\"}}").getBytes(StandardCharsets.UTF_8));
		// The value stays -1 if the runner never calls the exiter, so the assertion then fails.
		int[] exit = { -1 };
		CommandLineJobRunner.presetSystemExiter(status -> exit[0] = status);

		CommandLineJobRunner.main(new String[] { "/Pipeline-context.xml", "trackImportJob", "jobOutputDir=" + job.getAbsolutePath() });

		assertEquals(0, exit[0]);
		// The details file name joins the job's name property Panel with the track name exons.
		assertTrue(new File(job, "TrackDetails/Panel_exons_trackDetails.json").isFile());
		List<String> saved = new ArrayList<>();
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml");
				Connection connection = context.getBean(DBSettings.class).openConnection();
				PreparedStatement query = connection.prepareStatement("SELECT track_type, chromosome, start_position, end_position, name"
						+ " FROM track_interval WHERE track_id = ? ORDER BY chromosome, start_position")) {
			// listFiles gives no set order, so rows from several tracks are gathered first and
			// sorted afterwards.
			for (File track : tracks.listFiles()) {
				query.setString(1, track.getName());
				ResultSet rows = query.executeQuery();
				while (rows.next())
					saved.add(rows.getString(1) + " " + rows.getString(2) + ":" + rows.getInt(3) + "-" + rows.getInt(4) + " " + rows.getString(5));
			}
		}
		// A null comparator sorts by natural String order: the exons rows by chromosome, then the
		// hotspots row.
		saved.sort(null);
		assertEquals(List.of("BED_panel_exons chr1:100-200 A", "BED_panel_exons chr2:300-450 B", "BED_panel_hotspots chr1:500-510 H1"), saved);
	}
}

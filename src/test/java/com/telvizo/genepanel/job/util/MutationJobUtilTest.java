/*
 * Covers two MutationJobUtil paths. Job arguments turned into JSON and read back by
 * ExportJobFoldersWorker must keep their concrete data-file classes and values. Two status updates
 * for one job must leave a single RECORD_STATUS row in the database reached through the Spring
 * context.
 */
package com.telvizo.genepanel.job.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.SampleInfo;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.AlignedSingleSureCallDataFile;
import com.telvizo.genepanel.utility.TumorSureCallDataFile;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.mutation.steps.ExportJobFoldersWorker;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MutationJobUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Makes an aligned single data file with the given id, BAM path and an Illumina PLATFORM_TYPE
	 * property.
	 */
	private static AlignedSingleSureCallDataFile sample(String id, String bam) {
		AlignedSingleSureCallDataFile file = new AlignedSingleSureCallDataFile();
		file.setSampleInfo(new SampleInfo(id, id));
		file.setFilePaths(bam);
		file.setProperty("PLATFORM_TYPE", "Illumina");
		return file;
	}

	@Test
	public void jobArgsJsonKeepsEachDataFilesKind() throws Exception {
		TumorSureCallDataFile pair = new TumorSureCallDataFile();
		ArrayList<AbstractSureCallDataFile> samples = new ArrayList<>();
		samples.add(sample("T1", "/run/tumor.bam"));
		samples.add(sample("N1", "/run/normal.bam"));
		// The first sample is the tumor and the second is the normal, as the getTumorFile and
		// getNormalFile checks below require.
		pair.setDataList(samples);
		pair.getDesignInfo().put("READ_LENGTH", 150.0);
		JobArguments jobArguments = new JobArguments();
		jobArguments.setSureCallDataFile(pair);
		SureCallJobArguements args = new SureCallJobArguements();
		args.setJobArguements(jobArguments);

		File json = new File(tmp.getRoot(), "SureCallJobArgs.json");
		Files.write(json.toPath(), MutationJobUtil.getSureCallJobArgsString(args).getBytes(StandardCharsets.UTF_8));
		// The JSON passes through a file and is read by a different class. The type information
		// written by getSureCallJobArgsString must therefore be enough to rebuild
		// TumorSureCallDataFile and AlignedSingleSureCallDataFile.
		SureCallJobArguements read = new ExportJobFoldersWorker().getSureCallJobArgs(json.getAbsolutePath());

		assertTrue(read.getJobArguements().getSureCallDataFile() instanceof TumorSureCallDataFile);
		TumorSureCallDataFile readPair = (TumorSureCallDataFile) read.getJobArguements().getSureCallDataFile();
		assertTrue(readPair.getData(0) instanceof AlignedSingleSureCallDataFile);
		assertEquals("/run/tumor.bam", readPair.getTumorFile());
		assertEquals("/run/normal.bam", readPair.getNormalFile());
		assertEquals("N1", readPair.getData(1).getSampleInfo().getSampleID());
		assertEquals("Illumina", readPair.getData(1).getSampleProperties().get("PLATFORM_TYPE"));
		assertEquals(150.0, (Double) readPair.getDesignInfo().get("READ_LENGTH"), 0.0);
	}

	@Test
	public void aJobStatusWrittenTwiceIsOneRecordStatusRow() {
		// The context opens the database configured in SureCall-EntityFactory.xml, and
		// try-with-resources closes it.
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("SureCall-EntityFactory.xml")) {
			IGPREntityDao jobDao = (IGPREntityDao) context.getBean("jobDao");
			// The nanoTime suffix keeps this job id apart from rows left by earlier runs.
			String jobID = "status" + System.nanoTime();

			MutationJobUtil.updateJobStatus(jobDao, jobID, 1, "user1");
			MutationJobUtil.updateJobStatus(jobDao, jobID, 3, "user1");

			// A single row after status 1 and then status 3 means the second call updated the
			// record instead of adding another.
			assertEquals(1, jobDao.getEntityData(jobID, "COUNT_FOR_USER_ID", Collections.singletonMap("KEY", "RECORD_STATUS")));
		}
	}
}

/*
 * Sorts the job's copy-number and SNP text outputs in place, then copies four columns of the log
 * ratios into a separate file. execute sorts the segments file (the first CNV output when there is
 * one), logRatios.txt and SNPOutPut.txt, then writes structuredLogRatios.txt. For an AIO analysis
 * any failure is only printed and the step still finishes; for other analysis types the failure is
 * rethrown and fails the step.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class SortVariantsStep extends BasicStep implements IIntervalSorter {
	private static Logger objLogger = Logger.getLogger(SortVariantsStep.class
			.getName());

	/**
	 * @see org.springframework.batch.core.StepExecutionListener#beforeStep(org.springframework.batch.core.StepExecution)
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		if (getSureCallJobArgs() == null || (!getSureCallJobArgs().isLoaded())) {
			setSureCallJobArgs(getSureCallJobArgs());
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "Before Step"));
	}

	/**
	 * @see org.springframework.batch.core.step.tasklet.Tasklet#execute(org.springframework.batch.core.StepContribution,
	 *      org.springframework.batch.core.scope.context.ChunkContext)
	 */
	@Override
	public RepeatStatus execute(StepContribution stepContribution,
			ChunkContext chunkContext) throws Exception {
		try {
			/*
			 * Use the first file of the OutputCNVList as segments input when present.
			 */
			String outputDirectory = sureCallJobArgs.getJobFolderPath();
			String inputSegmentsPath = outputDirectory + File.separator + "segments.txt";
			List<String> cnvList = sureCallJobArgs.getOutputCNVList();
			if(cnvList!=null && cnvList.size() > 0)
				inputSegmentsPath = cnvList.get(0);
			sortEntriesByChrAndStart( inputSegmentsPath, 0, 1, false);
			// logRatios.txt keeps its key in columns 2 and 3, not in columns 0 and 1 like the
			// other two files.
			sortEntriesByChrAndStart(outputDirectory + File.separator + "logRatios.txt",2,3,false);
			sortEntriesByChrAndStart(outputDirectory + File.separator + "SNPOutPut.txt",0,1,false);

			// Write columns 3-6 of logRatios.txt to structuredLogRatios.txt
			try {

				// Failures in this extraction are caught and printed here, so they never reach the
				// AIO check below.
				File origFile = new File(outputDirectory + File.separator + "logRatios.txt");
				// When logRatios.txt is missing, no structured file is written.
				if (origFile.exists()) {
					BufferedReader br = new BufferedReader(
							new FileReader(origFile));
					String line = null;
					String[] record = null;

					File outputFile = new File(outputDirectory + File.separator + "structuredLogRatios.txt");
					if (outputFile.exists()) {
						outputFile.delete();
					}
					BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile));
					while ((line = br.readLine()) != null) {
						// Zero-based fields 2 to 5 go out tab-separated; a row with fewer than six
						// fields throws, which leaves the output partial.
						record = line.split("\t");
						bw.write(record[2] + "\t" + record[3] + "\t"
								+ record[4] + "\t" + record[5] + "\n");
					}
					bw.close();
					br.close();
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			if (AnalysisType.AIO.equals(sureCallJobArgs.getJobArguements()
					.getAnalysisType())) {
				System.err.println(e);
			} else
				throw e;
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "Execute"));
		return RepeatStatus.FINISHED;
	}

	/**
	 * Standalone entry that times the three sorts on fixed files, using a SortQCIntervalStep as
	 * the sorter.
	 */
	public static void main(String[] args) {
		SortQCIntervalStep step = new SortQCIntervalStep();
		System.out.println(" Start Time: " + System.currentTimeMillis());
		step.sortEntriesByChrAndStart(
				"//storage-host.example/CommonStorage/WorkflowOutput/sample_01Dec2015_13_51_46_592/segments.txt",
				0, 1, false);
		step.sortEntriesByChrAndStart(
				"//storage-host.example/CommonStorage/WorkflowOutput/sample_01Dec2015_13_51_46_592/SNPOutPut.txt",
				0, 1, false);
		step.sortEntriesByChrAndStart(
				"//storage-host.example/CommonStorage/WorkflowOutput/sample_01Dec2015_13_51_46_592/logRatios.txt",
				2, 3, false);
		System.out.println(" Stop Time: " + System.currentTimeMillis());
	}

}

/*
 * Runs the QC metric Spring Batch job in-process through CommandLineJobRunner, using the
 * CONTEXT_FILE context and the job name "qcMetricJob". The first two command-line arguments follow
 * as job parameters, and failures are logged, not rethrown.
 */
package com.telvizo.mutation.application;

import com.telvizo.genepanel.job.util.RunJobsUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;

import org.apache.log4j.Logger;
import org.springframework.batch.core.launch.support.CommandLineJobRunner;

public class RunQCMetricJob {

	private static Logger objLogger 	=  Logger.getLogger(RunQCMetricJob.class.getName());
	
	public static void main(String[] args) {
		try {
			// process.log, output.log and error.log go to the job folder (jobOutputDir=, the
			// first argument; JOB_ID=, the second).
			RunJobsUtil.setupLogger(args, 1, 0);
			String debugMsg					   = PipelineUtil.getDebugMsg(1130, "main");
			objLogger.debug(debugMsg);
			// Needs at least two arguments; any beyond args[1] are not passed on.
			String[] argv = {PropertyFileReaderWriter.getApplicationProperty("CONTEXT_FILE"), "qcMetricJob",args[0],args[1]} ;			
			CommandLineJobRunner.main(argv);
			objLogger.debug(PipelineUtil.getDebugMsg(1131, "main"));
		} catch (Exception e) {
			objLogger.error(e);
		}
	}
}

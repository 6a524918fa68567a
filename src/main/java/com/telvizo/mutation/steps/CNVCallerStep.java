/*
 * Runs a read-depth CNV caller, active only when the analysis parameter CNV_CALLER_FLAG parses as
 * true; each phase checks the flag and does nothing without it. beforeStep collects each sample's
 * BAM, interval files, name and type, the first sample's reference BAM, and any coverage list
 * already stored in the job arguments. execute counts coverage when no list is present, runs
 * CNVAnalysis on two coverage entries with three thresholds, and publishes the interval file it
 * writes. afterStep then clears the stored coverage list.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.ISureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.CNV.CNVAnalysis;
import com.jidesoft.utils.Lm;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class CNVCallerStep extends BasicStep {

	private static Logger objLogger = Logger.getLogger(CNVCallerStep.class.getName());
	private String[] inputBams;
	private String[] analyzableTargetIntervalFiles;
	private String[] coveredIntervalFiles;
	private String[] sampleIds;
	private String[] sampleTypes;
	private String referenceBam;
	/**
	 * Holds one coverage map per entry. execute passes entry 1 as the first argument and entry 0
	 * as the second, so at least two entries are needed: two samples, or one sample plus its
	 * reference.
	 */
	private ArrayList<LinkedHashMap<String, double[]>> coverageLst;

	@Override
	public void beforeStep(StepExecution stepExecution) {
		JobArguments jobArguement = sureCallJobArgs.getJobArguements();
		ISureCallDataFile sureCallDataFile = jobArguement.getSureCallDataFile();
		sureCallDataFile.getAnalysisMethod().getParamMap();
		// The flag is cast to String, and parseBoolean(null) gives false, so a missing key
		// disables the step.
		if (!Boolean.parseBoolean(
				(String) sureCallDataFile.getAnalysisMethod().getParamHashMap().get("CNV_CALLER_FLAG"))) {
			return;
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));

		Lm.verifyLicense(Messages.getMessage(150758),
				Messages.getMessage(150757), "YOUR_LICENSE_KEY");

		ConsoleWriter.writeToFile(true, Messages.getMessage(151377) + " "
				+ Messages.getMessage(150461));
		ArrayList dataList = jobArguement.getSureCallDataFile().getDataList();
		// The arrays are parallel, so index i describes data entry i.
		inputBams = new String[dataList.size()];
		analyzableTargetIntervalFiles = new String[dataList.size()];
		coveredIntervalFiles = new String[dataList.size()];
		sampleIds = new String[dataList.size()];
		sampleTypes = new String[dataList.size()];

		for (int i = 0; i < dataList.size(); i++) {
			inputBams[i] = sureCallJobArgs.getOutputBam((AbstractSureCallDataFile) dataList.get(i));
			// Both interval keys must be present in each sample's design info, since new
			// File(null) throws NullPointerException.
			String analyzableTargetsfilePath = (String) ((AbstractSureCallDataFile) dataList.get(i)).getDesignInfo()
					.get("analyzableTargetIntervalsFilePath");
			analyzableTargetIntervalFiles[i] = new File(analyzableTargetsfilePath).getAbsolutePath();
			String coveredfilePath = (String) ((AbstractSureCallDataFile) dataList.get(i)).getDesignInfo()
					.get("coveredIntervalsFilePath");
			coveredIntervalFiles[i] = new File(coveredfilePath).getAbsolutePath();
			sampleIds[i] = ((AbstractSureCallDataFile) dataList.get(i)).getSampleInfo().getSampleName();
			sampleTypes[i] = (String) ((AbstractSureCallDataFile) dataList.get(i)).getSampleProperties()
					.get("SAMPLE_TYPE");
		}
		// A single sample is compared with its reference sample, as in CNVAnalysisStep.
		referenceBam = (String) ((AbstractSureCallDataFile) dataList.get(0)).getSampleProperties()
				.get("SELECTED_REFERENCE_PATH");
		coverageLst = sureCallJobArgs.getAnalyzableCoverageList();
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));
	}

	public RepeatStatus execute(StepContribution contribution, ChunkContext context) throws Exception {
		ISureCallDataFile sureCallDataFile = sureCallJobArgs.getJobArguements().getSureCallDataFile();
		if (!Boolean.parseBoolean(
				sureCallDataFile.getAnalysisMethod().getParamHashMap().get("CNV_CALLER_FLAG"))) {
			return RepeatStatus.FINISHED;
		}
		// These parameters are required once the step is enabled; a missing one throws
		// NullPointerException and fails execute.
		// Log ratios above the diploid region's upper cutoff are gains, those below its lower
		// cutoff deletions.
		double GAIN_AMP_THRESHOLD = Double.parseDouble(sureCallDataFile.getAnalysisMethod().getParamHashMap()
				.get("MAX_LOG_RATIO_CUTOFF_FOR_DIPLOID_REGION"));

		double DELETION_THRESHOLD = Double.parseDouble(sureCallDataFile.getAnalysisMethod().getParamHashMap()
				.get("MIN_LOG_RATIO_CUTOFF_FOR_DIPLOID_REGION"));
		double normDepthThreshold = Double.parseDouble(sureCallDataFile.getAnalysisMethod().getParamHashMap()
				.get("MIN_NORMALIZED_READ_DEPTH_FILTER"));

		objLogger.debug(PipelineUtil.getDebugMsg(1130, "execute"));

		// The arrays are null only when beforeStep returned early, in which case the analysis is
		// skipped.
		if (inputBams != null && analyzableTargetIntervalFiles != null && coveredIntervalFiles != null) {
			try {
				String folderPath = sureCallJobArgs.getJobFolderPath();
				CNVAnalysis cnvAnalysis = null;
				// Nothing earlier in the job hands on the coverage of the analyzable intervals:
				// it is counted here, for each sample and for a single sample's reference.
				if (coverageLst == null) {
					coverageLst = new ArrayList<LinkedHashMap<String, double[]>>();
					for (int i = 0; i < inputBams.length; i++)
						coverageLst.add(CNVAnalysis.readCoverage(inputBams[i], analyzableTargetIntervalFiles[i]));
					// The reference coverage is counted over the first sample's analyzable
					// intervals and only when there is exactly one sample.
					if (inputBams.length == 1 && referenceBam != null)
						coverageLst.add(CNVAnalysis.readCoverage(referenceBam, analyzableTargetIntervalFiles[0]));
				}
				// The result is labelled with the first sample's name.
				cnvAnalysis = new CNVAnalysis(coverageLst.get(1), coverageLst.get(0), sampleIds[0]);
				cnvAnalysis.setDELETION_THRESHOLD(DELETION_THRESHOLD);
				cnvAnalysis.setGAIN_AMP_THRESHOLD(GAIN_AMP_THRESHOLD);
				cnvAnalysis.setNormDepthThreshold(normDepthThreshold);
				try {
					// Output is published only when preprocessing succeeds; errors are printed and
					// rethrown, so the step fails and no CNV list is set.
					if (cnvAnalysis.PreProcess()) {
						cnvAnalysis.Process();
						String normalizedReadDepthPath = cnvAnalysis.createCNVIntervalFile(folderPath, normDepthThreshold);
						ArrayList outputfiles = new ArrayList<>();
						outputfiles.add(normalizedReadDepthPath);
						sureCallJobArgs.setOutputCNVList(outputfiles);
					}
				} catch (FileNotFoundException ex) {
					ex.printStackTrace();
					throw ex;
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

		objLogger.debug(PipelineUtil.getDebugMsg(1131, "execute"));
		return RepeatStatus.FINISHED;
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		if (!Boolean.parseBoolean(
				sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamHashMap()
						.get("CNV_CALLER_FLAG"))) {
			return ExitStatus.COMPLETED;
		}
		// Clears the coverage list held in the job arguments on every enabled run, whether execute
		// computed it or received it.
		sureCallJobArgs.setAnalyzableCoverageList(null);
		ConsoleWriter.writeToFile(true, Messages.getMessage(151377) + " "
				+ Messages.getMessage(150462));
		return ExitStatus.COMPLETED;
	}

}

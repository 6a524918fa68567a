/*
 * Runs first in the mutation job to set up shared job state. getSureCallJobArgs creates and loads
 * the job arguments when needed, beforeStep records the output folder and free disk space in the
 * job properties and may show a tray notice, and execute adjusts one minimum-read parameter for
 * HALO analysis methods. beforeStep and execute both read the sureCallJobArgs field directly, so
 * it has to be set through the setter or getter before the step runs.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.AnalysisMethodType;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.MutationPipelineUtil;
import com.telvizo.genepanel.ui.paramPanels.IParameters;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.SystemTrayIcon;
import com.telvizo.mutation.application.SureCallJobArguements;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.variants.Algorithms.factory.SureCallParamFactory;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Scanner;

import org.apache.log4j.Logger;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class InitializationStep extends BasicStep {

	private String jobFolderPath; 

	private SureCallParamFactory sureCallJobArgsFactory;

	private static Logger objLogger = Logger.getLogger(InitializationStep.class.getName());

	public InitializationStep() {
		super();
	}

	@Override
	public SureCallJobArguements getSureCallJobArgs() {
		// Creates an empty argument object when none was injected, so callers always get a
		// non-null instance.
		if (sureCallJobArgs == null)
			sureCallJobArgs = new SureCallJobArguements();

		// Runs only for arguments that are not loaded yet. The common storage path is applied when
		// COMMON_STORAGE_DIR_LOCAL is a non-blank String, and known variants are added afterwards.
		if (!sureCallJobArgs.isLoaded()) {			
			sureCallJobArgs.getJobArguements().getJobProperties().get("KNOWN_VARIANT_SITE");
			sureCallJobArgs.getJobArguements().getJobProperties().get("KnownVariantsFileName");
			Object localCommonStoragePath = sureCallJobArgs.getJobArguements().getJobProperties().get("COMMON_STORAGE_DIR_LOCAL");
			if(null != localCommonStoragePath && !((String) localCommonStoragePath).trim().isEmpty()) {
				PipelineUtil.setLocalCommonStoragePath(localCommonStoragePath.toString());
			}
			MutationPipelineUtil.addKnownVariants(sureCallJobArgs);
		}
		return sureCallJobArgs;
	}

	@Override
	public void setSureCallJobArgs(SureCallJobArguements sureCallJobArgs) {
		// A null or not-yet-loaded argument is not stored. Instead, the current field, created if
		// it is null, goes through the loading path above, so only an already loaded instance
		// replaces the field directly.
		if (sureCallJobArgs == null || !sureCallJobArgs.isLoaded()) {
			this.sureCallJobArgs = getSureCallJobArgs();
		}else {
			this.sureCallJobArgs = sureCallJobArgs;
		}
	}

	public SureCallParamFactory getSureCallJobArgsFactory() {
		return sureCallJobArgsFactory;
	}

	public void setSureCallJobArgsFactory(SureCallParamFactory sureCallJobArgsFactory) {
		this.sureCallJobArgsFactory = sureCallJobArgsFactory;
	}


	@Override
	public void beforeStep(StepExecution arg0) {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "beforeStep"));
		try{
			JobParameters params = arg0.getJobParameters();
			
			params.getString("JOB_ID");
			String jobFolderPath = params.getString("jobOutputDir"); 
			objLogger.debug("JOB_OUT_PUT_DIR: "+jobFolderPath);
			params.getString("SAMPLE_ID");
			
			ConsoleWriter.setFolderPath(params.getString("jobOutputDir"));	
			
			File jobFolder = new File(jobFolderPath);

			objLogger.debug("jobFolder: "+ jobFolder.getAbsolutePath());

			// Uses the field rather than the getter, so the arguments must already be set or the
			// catch below handles the resulting exception.
			JobArguments cmd = sureCallJobArgs.getJobArguements();		
			cmd.addJobProperty("jobOutputDir", jobFolderPath);
			sureCallJobArgs.setJobFolderPath(jobFolderPath);
			
			String jobName = cmd.getJobName();
			// Converts bytes to GiB in floating point and keeps up to two decimals, e.g.
			// 1610612736 / 1073741824 = 1.5, stored as "1.5".
			cmd.addJobProperty("FREE_SPACE_ON_DISK", new DecimalFormat("#.##").format(jobFolder.getFreeSpace()/(1024*1024*1024.0)));
			// jobInput.json is opened only to require that it exists. If it is missing, the
			// exception goes to the catch and the tray notice is skipped. Job type 5 never shows
			// the notice.
			try(Scanner scanner = new Scanner(new File(jobFolder.getAbsolutePath(), "jobInput.json"));) {
				if(!(cmd.getJobType() == 5)) {
					SystemTrayIcon sysTray = new SystemTrayIcon();
					sysTray.displaySytemTray(Messages.getMessage(150607) + Messages.getMessage(150608), jobName);	
				}
			}
		}catch (Exception e) {
			// Every failure in beforeStep is swallowed. It is written to the console file and the
			// log, and the step still proceeds.
			e.printStackTrace();
			String beforeSteperrorMessage = Messages.getMessage(150960);
			ConsoleWriter.writeToFile(true, beforeSteperrorMessage);
			objLogger.error(beforeSteperrorMessage,e);
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "beforeStep"));		
	}
	
	@Override
	public RepeatStatus execute(StepContribution arg0, ChunkContext arg1) throws Exception {

		// Assumes the data file and its analysis method are present. Only the three HALO method
		// types are changed, and all others finish untouched.
		AnalysisMethodType metohdType = sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod().getMetohdType();
		if (metohdType.equals(AnalysisMethodType.SINGLE_HALO) || metohdType.equals(AnalysisMethodType.PAIR_HALO)
				|| metohdType.equals(AnalysisMethodType.TRIO_HALO)) {
			// The barcode flag comes from the design info of the first data entry and may be
			// stored as a String, parsed ignoring case, or as a Boolean.
			Object flag = ((AbstractSureCallDataFile) sureCallJobArgs.getJobArguements().getSureCallDataFile()
					.getDataList().get(0)).getDesignInfo().get("IS_MOLECULARBARCODE_DESIGN");
			boolean isMolecularBarcodeDesign;
			if (flag instanceof String) {
				isMolecularBarcodeDesign = Boolean.parseBoolean((String) flag);
			} else {
				isMolecularBarcodeDesign = ((Boolean) flag).booleanValue();
			}
			// A molecular-barcode design sets MIN_READ_SUPPORTING_VA_HALO to "-1"; otherwise the
			// _HS variant is set instead.
			if (isMolecularBarcodeDesign) {
				sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamMap()
						.setProperty(IParameters.MIN_READ_SUPPORTING_VA_HALO, "-1");
			} else {
				sureCallJobArgs.getJobArguements().getSureCallDataFile().getAnalysisMethod().getParamMap()
						.setProperty(IParameters.MIN_READ_SUPPORTING_VA_HALO_HS, "-1");
			}
		}

		return RepeatStatus.FINISHED;
	}	
}

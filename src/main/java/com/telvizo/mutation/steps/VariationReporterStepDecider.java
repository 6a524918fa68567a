package com.telvizo.mutation.steps;

import com.telvizo.mutation.application.SureCallJobArguements;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.log4j.Logger;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;
import org.springframework.batch.item.ExecutionContext;

/**
 * This is a Spring Batch Decider. If returns status FLOW_COMPLETED then the Variation Reporter will be skippied. Else the Variation Reporter will be run.
 *
 */
public class VariationReporterStepDecider implements JobExecutionDecider {

	private static Logger objLogger = Logger.getLogger(VariationReporterStepDecider.class.getName());

	private SureCallJobArguements sureCallJobArgs;

	/**
	 * It use values from the job parameters execution context and the designVCF.
	 * 
	 * @return FLOW_COMPLETED if either not flag activated or the design VCF already exists.
	 * @return FLOW_FAILED if flag is on and design VCF does not exists. This will run the Variation reporter
	 */

	@Override
	public FlowExecutionStatus decide(JobExecution arg0, StepExecution arg1) {
		// The method returns COMPLETED to skip the Variation Reporter and FAILED to make the flow
		// run it.
		String designVCF = null;
		ExecutionContext executionContext = arg0.getExecutionContext();

		designVCF = sureCallJobArgs.getDesignVCFFile();

		// Check if flag for run variation-reporter is active
		boolean generateDesignVCF = false;

		if (generateDesignVCF) {
			if (designVCF != null && !designVCF.isEmpty() && new File(designVCF).exists()) {
				objLogger.debug("Design VCF exists, so skipping the running of variation reporter.");
				return FlowExecutionStatus.COMPLETED;
			} else {
				// A null DESIGN_DIR_PATH makes the File constructor throw NullPointerException.
				String designDirPath = (String) executionContext.get("DESIGN_DIR_PATH");
				File designDir = new File(designDirPath);
				// File.list returns null for a missing or unreadable directory, which is treated
				// as "no design VCF" and leads to FAILED.
				String[] vcfFiles = designDir.list(new FilenameFilter() {
					public boolean accept(File f, String name) {
						// A match needs both the "designVCFFile.vcf" prefix and the "..vcf"
						// suffix.
						if (name.startsWith("designVCFFile.vcf") && name.endsWith("..vcf")) {
							return true;
						} else {
							return false;
						}
					}
				});
				if (vcfFiles != null && vcfFiles.length > 0) {
					objLogger.debug("Design VCF exists, so skipping the step to run the variation reporter.");
					return FlowExecutionStatus.COMPLETED;
				} else {
					objLogger.debug("Design VCF does not exists, needs to run the variation reporter step.");
					return FlowExecutionStatus.FAILED;
				}
			}
		} else {
			objLogger.debug("Flag is false, so skipping the variation step");
			return FlowExecutionStatus.COMPLETED;
		}
	}

	public SureCallJobArguements getSureCallJobArgs() {
		return sureCallJobArgs;
	}

	public void setSureCallJobArgs(SureCallJobArguements sureCallJobArgs) {
		this.sureCallJobArgs = sureCallJobArgs;
	}

}

package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.mutation.application.SureCallJobArguements;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;

/**
 * Routes the copy number branch: COMPLETED for an AIO job (its copy number analysis is
 * CNVAnalysisStepAIO), FAILED for every other job.
 */
public class AIOStepDecider implements JobExecutionDecider {

	/**
	 * Must be set before decide runs, or decide throws NullPointerException.
	 */
	private SureCallJobArguements sureCallJobArgs;

	public SureCallJobArguements getSureCallJobArgs() {
		return sureCallJobArgs;
	}

	public void setSureCallJobArgs(SureCallJobArguements sureCallJobArgs) {
		this.sureCallJobArgs = sureCallJobArgs;
	}

	public FlowExecutionStatus decide(JobExecution jobExecution, StepExecution stepExecution) {
		// The status only picks the flow's next transition; non-AIO jobs take the FAILED route.
		if (sureCallJobArgs.getAnalysisType() == AnalysisType.AIO.getValue()) {
			return FlowExecutionStatus.COMPLETED;
		}
		return FlowExecutionStatus.FAILED;
	}
}

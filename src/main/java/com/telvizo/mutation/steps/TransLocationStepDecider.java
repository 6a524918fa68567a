/*
 * Routes the job flow by whether translocation should run for the current job arguments: COMPLETED
 * when PipelineUtil.runtransLocation agrees, FAILED otherwise, and the flow definition maps each
 * status to the next step.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.mutation.application.SureCallJobArguements;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;

public class TransLocationStepDecider implements JobExecutionDecider {

	/**
	 * Must be set before decide is called, since it is passed straight to
	 * PipelineUtil.runtransLocation.
	 */
	private SureCallJobArguements sureCallJobArgs;

	public SureCallJobArguements getSureCallJobArgs() {
		return sureCallJobArgs;
	}

	public void setSureCallJobArgs(SureCallJobArguements sureCallJobArgs) {
		this.sureCallJobArgs = sureCallJobArgs;
	}

	@Override
	public FlowExecutionStatus decide(JobExecution jobExecution, StepExecution stepExecution) {
		
		if(PipelineUtil.runtransLocation(this.sureCallJobArgs)){
			return FlowExecutionStatus.COMPLETED;
		}else{
			return FlowExecutionStatus.FAILED;
		}
	}

}

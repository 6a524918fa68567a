/*
 * Spring Batch decider that returns COMPLETED only when the job is an AIO analysis and the job
 * arguments hold a non-empty CNV output list; otherwise it returns FAILED. The job and step
 * executions passed in are not consulted. sureCallJobArgs must be injected before decide runs.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.mutation.application.SureCallJobArguements;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;

public class AIOSegAnnotationStepDecider implements JobExecutionDecider {
	
	private SureCallJobArguements sureCallJobArgs;
	

	/**
	 * @return the sureCallJobArgs
	 */
	public SureCallJobArguements getSureCallJobArgs() {
		return sureCallJobArgs;
	}

	/**
	 * @param sureCallJobArgs the sureCallJobArgs to set
	 */
	public void setSureCallJobArgs(SureCallJobArguements sureCallJobArgs) {
		this.sureCallJobArgs = sureCallJobArgs;
	}

	public FlowExecutionStatus decide(final JobExecution jobExecution, final StepExecution stepExecution) {		
		if (isCNVSegExits() && isAIOJob()) {
			        return FlowExecutionStatus.COMPLETED;
		} else {
			        return FlowExecutionStatus.FAILED;
		}		
	}
	 private boolean isAIOJob(){
		// Compares the raw analysis-type value with AnalysisType.AIO's value, so any other type
		// leads decide to FAILED.
		return (sureCallJobArgs.getAnalysisType() == AnalysisType.AIO.getValue());
	 }
	


	/**
	 * checking whether the cnvseg was created or not.
	 * 
	 * @return
	 */
	private boolean isCNVSegExits() {
		// A null list and an empty list both count as no CNV output.
		if(sureCallJobArgs.getOutputCNVList()!=null && sureCallJobArgs.getOutputCNVList().size()>0)
		       return true;
		return false;
	}
}

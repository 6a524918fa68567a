/*
 * Decides whether the CNV segment annotation branch of a Spring Batch flow runs, based on the job
 * arguments held by this decider. It returns COMPLETED only when the job has at least one CNV
 * output entry and its analysis type is not AIO; every other case returns FAILED, so the flow
 * takes its alternate transition.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.AnalysisType;
import com.telvizo.mutation.application.SureCallJobArguements;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.job.flow.FlowExecutionStatus;
import org.springframework.batch.core.job.flow.JobExecutionDecider;

public class CNVSegAnnotationStepDecider implements JobExecutionDecider {

    /**
     * Job arguments are supplied through the setter and must be set before decide is called, since
     * both checks read them.
     */
    private SureCallJobArguements sureCallJobArgs;


    public SureCallJobArguements getSureCallJobArgs() {
        return sureCallJobArgs;
    }


    public void setSureCallJobArgs(SureCallJobArguements sureCallJobArgs) {
        this.sureCallJobArgs = sureCallJobArgs;
    }

    /**
     * @purpose if outputCNVList has data and the job is not an AIO job return COMPLETED(true), else return FAILED(false)
     */
    public FlowExecutionStatus decide(JobExecution jobExecution, StepExecution stepExecution)
    {
        if (isCNVSegExits() && !isAIOJob()) {
            return FlowExecutionStatus.COMPLETED;
        } else {
            return FlowExecutionStatus.FAILED;
        }
    }

    /**
     * A null list and an empty list are treated alike, so both lead decide to return FAILED.
     */
    private boolean isCNVSegExits() {
        if (sureCallJobArgs.getOutputCNVList() != null && sureCallJobArgs.getOutputCNVList().size() > 0) {
            return true;
        }else
            return false;

    }
    
    /**
     * Compares the stored analysis type with the numeric value of AIO rather than with the enum
     * itself.
     */
    private boolean isAIOJob()
    {
    	return sureCallJobArgs.getAnalysisType() == AnalysisType.AIO.getValue();
    }

}

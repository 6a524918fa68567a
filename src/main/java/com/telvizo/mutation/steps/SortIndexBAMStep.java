/*
 * Passes a sorted-BAM path from one step to a later one through the job execution context, without
 * touching any file. beforeStep reads the input and sorted-output paths, execute does no work, and
 * afterStep stores the output path under the key that the pileup input is read from.
 */
package com.telvizo.mutation.steps;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

@Deprecated
public class SortIndexBAMStep extends BasicStep{

	private String inputBAMFilePath;
	private String outputBAMFilePath;

	/**
	 * @see org.springframework.batch.core.StepExecutionListener#beforeStep(org.springframework.batch.core.StepExecution)
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		ExecutionContext jobExecutionContext =  stepExecution.getJobExecution().getExecutionContext();

		// get the job parameter passed
		this.inputBAMFilePath =(String) jobExecutionContext.get("inputBAMFilePath");
		// Null when the key is absent from the job context.
		this.outputBAMFilePath = (String) jobExecutionContext.get("outputSortedBAMFilePath");
	}

	/** 
	 * @see org.springframework.batch.core.step.tasklet.Tasklet#execute(org.springframework.batch.core.StepContribution, org.springframework.batch.core.scope.context.ChunkContext)
	 */
	@Override
	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
		// Returns at once; no sorting or indexing happens in this step.
		return RepeatStatus.FINISHED;
	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution){

		JobExecution jobExecution =  stepExecution.getJobExecution();

		ExecutionContext jobExecutionContext =  jobExecution.getExecutionContext();

		// Published for the pileup step; the value is whatever beforeStep read or the setter last
		// stored.
		jobExecutionContext.put("pileupInputSortedBAMFilePath", outputBAMFilePath);

		return ExitStatus.COMPLETED;
	}

	public String getInputBAMFilePath() {
		return inputBAMFilePath;
	}

	public void setInputBAMFilePath(String inputBAMFilePath) {
		this.inputBAMFilePath = inputBAMFilePath;
	}

	public String getOutputBAMFilePath() {
		return outputBAMFilePath;
	}

	public void setOutputBAMFilePath(String outputBAMFilePath) {
		this.outputBAMFilePath = outputBAMFilePath;
	}
}

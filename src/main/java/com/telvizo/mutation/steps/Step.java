/*
 * Contract for a pipeline step: hooks before and after a step execution, plus a doStep reporting
 * success.
 */
package com.telvizo.mutation.steps;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepExecution;

public interface Step {

	public void beforeStep(StepExecution stepExecution);

	public ExitStatus afterStep(StepExecution stepExecution);

	public boolean doStep();

}

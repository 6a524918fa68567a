/*
 * Step that does no work and reports that it is finished on the first call, so the step runs once
 * and ends.
 */
package com.telvizo.mutation.steps;

import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Basic step that simply finishes without doing anything.
 * 
 */
public class EmptyStep extends BasicStep {
	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext context)
			throws Exception {
		return RepeatStatus.FINISHED;
	}
}

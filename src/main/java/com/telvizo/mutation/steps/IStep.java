/*
 * Combines the Spring Batch tasklet and listener contracts and names the step methods
 * getArguments, beforeStep and execute as strings.
 */
package com.telvizo.mutation.steps;

import org.springframework.batch.core.StepExecutionListener;
import org.springframework.batch.core.step.tasklet.Tasklet;

public interface IStep extends Tasklet, StepExecutionListener{
	
	public static final String STEP_METHOD_GETARGUMENTS = "getArguments";
	
	public static final String STEP_METHOD_BEFORE = "beforeStep";
	
	public static final String STEP_METHOD_EXECUTE = "execute";
	
}

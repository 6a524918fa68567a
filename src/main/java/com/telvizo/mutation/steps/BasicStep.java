/*
 * Abstract base for Spring Batch steps that act as both a Tasklet and a step execution listener,
 * holding the job arguments that subclasses read through the protected field or its accessors.
 */
package com.telvizo.mutation.steps;

import com.telvizo.mutation.application.SureCallJobArguements;

import org.springframework.batch.core.listener.StepExecutionListenerSupport;
import org.springframework.batch.core.step.tasklet.Tasklet;

public abstract class BasicStep extends StepExecutionListenerSupport implements
		Tasklet {
	
	protected SureCallJobArguements sureCallJobArgs;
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
}

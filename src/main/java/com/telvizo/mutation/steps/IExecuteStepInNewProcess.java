/*
 * Contract for a step that runs in its own process and working directory.
 */
package com.telvizo.mutation.steps;

import java.io.File;

public interface IExecuteStepInNewProcess{

	boolean startProcess();
	
	File getWorkingDir();
	
}

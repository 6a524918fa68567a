package com.telvizo.genepanel.utility;

import java.io.IOException;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Starts the pipeline process that takes the submitted jobs from the queue: the command of the
 * setting PIPELINE_PROCESS_COMMAND (words separated by spaces).
 */
public class PipelineProcessUtil {

	private static Logger objLogger = Logger.getLogger(PipelineProcessUtil.class.getName());

	private PipelineProcessUtil() {
	}

	/**
	 * Starts the pipeline process and answers it, or null when no command is set.
	 */
	public static Process startProcess() {
		String command = PipelineUtil.getProperty("PIPELINE_PROCESS_COMMAND");
		if (command == null || command.trim().isEmpty()) {
			objLogger.info("PIPELINE_PROCESS_COMMAND is not set; no pipeline process started");
			// Callers must check for null, both here and when the start fails.
			return null;
		}
		try {
			// Split on blanks with no quoting, so an argument cannot contain a space. The child
			// shares this process's console.
			return new ProcessBuilder(Arrays.asList(command.trim().split("\\s+"))).inheritIO().start();
		} catch (IOException e) {
			objLogger.error("Pipeline process not started: " + command, e);
			return null;
		}
	}
}

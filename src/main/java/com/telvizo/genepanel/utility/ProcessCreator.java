package com.telvizo.genepanel.utility;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.telvizo.genepanel.job.JobArguments;

/**
 * Runs the read trimmer and Locate-It as processes of their own and waits for them.
 */
public class ProcessCreator {

	private static Logger objLogger = Logger.getLogger(ProcessCreator.class.getName());

	private static final String TRIMMER_MAIN_CLASS = "com.telvizo.mutation.steps.TrimmerAsProcess";

	private ProcessCreator() {
	}

	/**
	 * Runs TrimmerAsProcess in a new JVM on this program's classpath with the trimmer arguments
	 * ("key:value" entries joined by '|'), and returns when it has finished.
	 *
	 * @throws IllegalStateException when the trimmer cannot be run or fails
	 */
	public static void startTrimmerProcess(String trimmerArguments) {
		List<String> command = new ArrayList<>();
		// The child uses the java binary of the running JVM, so it runs on the same Java version
		// as this program.
		command.add(javaCommand());
		command.add("-cp");
		// The child needs this program's classpath to find TRIMMER_MAIN_CLASS.
		command.add(System.getProperty("java.class.path"));
		command.add(TRIMMER_MAIN_CLASS);
		// All trimmer arguments go in as one argument. No shell is involved, so '|' is passed as a
		// plain character and is not a pipe.
		command.add(trimmerArguments);
		run(command, null, "Trimmer");
	}

	/**
	 * Runs Locate-It (the jar the setting LOCATIT_JAR names, else LocatIt.jar in the tool folder
	 * SAM_TOOL_DIR) with the arguments, in the job folder, and returns when it has finished.
	 *
	 * @throws IllegalStateException when Locate-It cannot be run or fails
	 */
	public static void startLocateItProcess(List<String> arguments, JobArguments jobArguments) {
		String jar = PipelineUtil.getProperty("LOCATIT_JAR");
		if (jar == null || jar.trim().isEmpty())
			jar = new File(String.valueOf(PipelineUtil.getProperty("SAM_TOOL_DIR")), "LocatIt.jar").getAbsolutePath();
		List<String> command = new ArrayList<>();
		command.add(javaCommand());
		command.add("-jar");
		command.add(jar.trim());
		command.addAll(arguments);
		String jobFolder = jobArguments == null ? null : jobArguments.getJobFolder();
		run(command, jobFolder, "Locate-It");
	}

	private static void run(List<String> command, String workingDir, String name) {
		ProcessBuilder builder = new ProcessBuilder(command);
		// A null or missing folder leaves the child in this process's working directory.
		if (workingDir != null && new File(workingDir).isDirectory())
			builder.directory(new File(workingDir));
		// The child writes to this process's console. If its output were piped and left unread, a
		// full pipe could block the child, and waitFor would never return.
		builder.inheritIO();
		objLogger.debug(name + " command: " + command);
		try {
			int exitCode = builder.start().waitFor();
			if (exitCode != 0)
				throw new IllegalStateException(name + " failed with exit code " + exitCode);
		} catch (IOException e) {
			throw new IllegalStateException(name + " could not be started", e);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so callers further up still see the interrupt.
			Thread.currentThread().interrupt();
			throw new IllegalStateException(name + " was interrupted", e);
		}
	}

	private static String javaCommand() {
		return new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath();
	}
}

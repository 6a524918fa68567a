package com.telvizo.utils;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Starts outside programs and batch files. The caller reads the process's streams and waits for
 * it.
 */
public class ProcessUtil {

	/**
	 * Decided once from os.name. A missing property counts as not Windows.
	 */
	private static final boolean IS_WINDOWS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");

	private ProcessUtil() {
	}

	/**
	 * Runs a batch file (see PipelineUtil.createBatchFile) in the folder that holds it.
	 */
	public static Process startProcess(String batchFile) throws IOException {
		// Taking the absolute file first gives a bare file name a parent folder, the current one.
		return startProcess(batchFile, new File(batchFile).getAbsoluteFile().getParent(), false);
	}

	/**
	 * Runs a batch file in the working folder.
	 *
	 * @param redirectErrorStream true sends the error output into the standard output
	 */
	public static Process startProcess(String batchFile, String workingDir, boolean redirectErrorStream) throws IOException {
		return startProcess(batchCommand(batchFile), workingDir, redirectErrorStream);
	}

	public static Process startProcess(String[] command) throws IOException {
		return startProcess(command, null, false);
	}

	/**
	 * Runs the command in the working folder (the current folder when null).
	 *
	 * @param redirectErrorStream true sends the error output into the standard output
	 */
	public static Process startProcess(String[] command, String workingDir, boolean redirectErrorStream) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null)
			builder.directory(new File(workingDir));
		// Without the redirect, the caller must also drain the error stream, or a process writing
		// much there can block on a full pipe.
		builder.redirectErrorStream(redirectErrorStream);
		return builder.start();
	}

	/**
	 * Runs the command with its standard output written to the output file.
	 */
	public static Process startProcess(String outputFile, String[] command) throws IOException {
		return startProcess(outputFile, command, null);
	}

	/**
	 * Runs the command in the working folder with its standard output written to the output file.
	 */
	public static Process startProcess(String outputFile, String[] command, String workingDir) throws IOException {
		ProcessBuilder builder = new ProcessBuilder(command);
		if (workingDir != null)
			builder.directory(new File(workingDir));
		// The output file is replaced. The error stream still goes to a pipe the caller must read.
		builder.redirectOutput(new File(outputFile));
		return builder.start();
	}

	/**
	 * Runs the commands as a pipeline in the working folder, each one's output going into the
	 * next, the last one's output written to the output file; answers the last process. A null
	 * command is left out (a single command runs alone); with no output file (null or empty) the
	 * last one's output is dropped.
	 *
	 * @param append true adds to the output file instead of replacing it
	 */
	public static Process startPipedProcessesWithRedirect(String workingDir, String outputFile, boolean append, String[]... commands) throws IOException {
		List<ProcessBuilder> builders = new ArrayList<>();
		for (String[] command : commands) {
			if (command == null)
				continue;
			ProcessBuilder builder = new ProcessBuilder(command);
			if (workingDir != null)
				builder.directory(new File(workingDir));
			builders.add(builder);
		}
		// With no non-null command, builders is empty and this throws IndexOutOfBoundsException.
		ProcessBuilder last = builders.get(builders.size() - 1);
		if (outputFile == null || outputFile.isEmpty())
			last.redirectOutput(Redirect.DISCARD);
		else
			last.redirectOutput(append ? Redirect.appendTo(new File(outputFile)) : Redirect.to(new File(outputFile)));
		// Earlier processes' error output is discarded, so their unread pipes cannot fill. Only
		// the last process's error stream reaches the caller.
		for (int i = 0; i < builders.size() - 1; i++)
			builders.get(i).redirectError(Redirect.DISCARD);
		List<Process> processes = ProcessBuilder.startPipeline(builders);
		return processes.get(processes.size() - 1);
	}

	private static String[] batchCommand(String batchFile) {
		// sh reads the file as a script, so it need not be executable. cmd /c runs it and then
		// exits.
		List<String> command = IS_WINDOWS ? Arrays.asList("cmd", "/c", batchFile) : Arrays.asList("sh", batchFile);
		return command.toArray(new String[0]);
	}
}

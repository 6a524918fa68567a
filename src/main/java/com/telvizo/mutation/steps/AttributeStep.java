/*
 * Spring Batch tasklet that runs an external batch file as a child process, passing it a command,
 * a genome reference, a sorted BAM input and an output path. beforeStep fills the paths from the
 * job execution context; execute calls doStep and fails the step when it returns false. The child
 * runs in the directory that holds the samtools executable. Its stdout goes to this process, and
 * its stderr is drained before the exit code is checked.
 */
package com.telvizo.mutation.steps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.listener.StepExecutionListenerSupport;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.core.step.tasklet.Tasklet;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.repeat.RepeatStatus;

/**
 * Step that runs the configured batch file with the pileup arguments.
 */
public class AttributeStep extends StepExecutionListenerSupport implements Tasklet {

	/**
	 * Five of these six are overwritten from the job context in beforeStep; command keeps the
	 * value given through its setter.
	 */
	private String samToolExePath;
	private String batchFile;
	private String command;
	private String genomeReferencePath;
	private String inputBAMFilePath;
	private String outPutFilePath;

	public String getSamToolExePath() {
		return samToolExePath;
	}

	public void setSamToolExePath(String samToolExePath) {
		this.samToolExePath = samToolExePath;
	}

	public String getBatchFile() {
		return batchFile;
	}

	public void setBatchFile(String batchFile) {
		this.batchFile = batchFile;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getGenomeReferencePath() {
		return genomeReferencePath;
	}

	public void setGenomeReferencePath(String genomeReferencePath) {
		this.genomeReferencePath = genomeReferencePath;
	}

	public String getInputBAMFilePath() {
		return inputBAMFilePath;
	}

	public void setInputBAMFilePath(String inputBAMFilePath) {
		this.inputBAMFilePath = inputBAMFilePath;
	}

	public String getOutPutFilePath() {
		return outPutFilePath;
	}

	public void setOutPutFilePath(String outPutFilePath) {
		this.outPutFilePath = outPutFilePath;
	}

	/**
	 * Overwrites any injected values with the job context entries; a missing key leaves the field
	 * null.
	 */
	@Override
	public void beforeStep(StepExecution stepExecution) {
		ExecutionContext jobContext = stepExecution.getJobExecution().getExecutionContext();
		samToolExePath = (String) jobContext.get("samToolExePath");
		batchFile = (String) jobContext.get("batchFile");
		genomeReferencePath = (String) jobContext.get("genomeReferencePath");
		// Context keys differ from the field names for the BAM input and output paths.
		inputBAMFilePath = (String) jobContext.get("pileupInputSortedBAMFilePath");
		outPutFilePath = (String) jobContext.get("pileupOutPutFilePath");
	}

	public RepeatStatus execute(StepContribution stepContribution, ChunkContext chunkContext) throws Exception {
		if (!doStep()) {
			throw new IllegalStateException("Batch file did not complete successfully: " + batchFile);
		}
		return RepeatStatus.FINISHED;
	}

	public boolean doStep() {
		List<String> programArgs = getProgramArguments();
		// The list order is the argument order: batch file, command, reference, input BAM, output
		// file.
		ProcessBuilder pb = new ProcessBuilder(programArgs);
		boolean done = true;
		try {
			// samToolExePath must be set; the parent directory of that path is the working
			// directory of the child.
			pb.directory(new File(samToolExePath).getParentFile());
			// Inheriting stdout means the child cannot block on a full stdout pipe that nobody
			// reads.
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
			Process p = pb.start();
			BufferedReader errorReader = new BufferedReader(new InputStreamReader(p.getErrorStream()));
			String ErrLine;

			// Reading stderr until end of stream makes this block until the process closes the
			// stream. The line contents are discarded.
			while ((ErrLine = errorReader.readLine()) != null) {
			}
			// Only exit code 0 counts as success.
			done = p.waitFor() == 0;
		} catch (IOException e) {
			e.printStackTrace();
			done = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			done = false;
		}
		// False is returned on an I/O error, an interrupt or a non-zero exit code, and execute
		// fails the step in that case.
		return done;
	}

	/**
	 * Null fields are added as they are, so every value must be set before doStep.
	 */
	private List<String> getProgramArguments() {
		List<String> arguments = new ArrayList<>();
		arguments.add(batchFile);
		arguments.add(command);
		arguments.add(genomeReferencePath);
		arguments.add(inputBAMFilePath); // Input Sorted BAM
		arguments.add(outPutFilePath); // Output MPileUp File
		return arguments;
	}

	/**
	 * Returns COMPLETED without looking at the step execution.
	 */
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		return ExitStatus.COMPLETED;
	}

}

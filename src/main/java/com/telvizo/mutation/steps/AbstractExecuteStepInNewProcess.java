/*
 * Runs a step as an external process. Subclasses supply the full command line through getArguments
 * and a name through getClassName, and startProcess launches it with ProcessBuilder in
 * getWorkingDir. Standard output and standard error each get a background thread that appends
 * their lines to log/<name>_outputFile.txt and log/<name>_error.txt. By default startProcess
 * blocks until the process exits and reports success only for exit code 0. If a subclass makes
 * waitForProcess return false, startProcess returns true as soon as the launch works. An
 * IOException or an interruption reports false.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class AbstractExecuteStepInNewProcess implements
		IExecuteStepInNewProcess {
	private static Logger objLogger = Logger
			.getLogger(AbstractExecuteStepInNewProcess.class.getName());

	public abstract List<String> getArguments();

	public abstract String getClassName();

	public boolean waitForProcess() {
		return true;
	}

	@Override
	public File getWorkingDir() {

		return new File(".");
	}
	@Override
	public boolean startProcess() {
		objLogger.debug(PipelineUtil.getDebugMsg(1130, "startProcess "+this.getClassName()));
		List<String> command = this.getArguments();
		ProcessBuilder pb = new ProcessBuilder(command);
		boolean success = true;
		try {
			File dir = getWorkingDir();
			
			pb.directory(dir);
			Process process = pb.start();
	           
			// Both streams are drained on their own threads before waitFor, so a process that
			// fills its output pipe does not stall against a full buffer.
			reDirectStream(process.getInputStream(), 0);
			reDirectStream(process.getErrorStream(), 1);

			

			if (this.waitForProcess()) {
				if (process.waitFor() != 0) {
					success = false;
				}
			}
     		
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			success = false;
		}

		return success;
	}

	private void reDirectStream(InputStream inputStream, int type) {

		Thread inputStreamReaderThread = new Thread(new StreamReaderAndReDirect(
				inputStream, type));
		inputStreamReaderThread.start();
	}

	public class StreamReaderAndReDirect implements Runnable {
		InputStream inputStream;
		/**
		 * 0 sends lines to the output file and 1 to the error file; any other value reads them and
		 * drops them.
		 */
		int type;
		/**
		 * The names come from the enclosing instance's getClassName, so each subclass has its own
		 * pair of files. The log directory must already exist for createNewFile to succeed.
		 */
		File errorFile = new File("log/"+ AbstractExecuteStepInNewProcess.this.getClassName()+ "_error.txt");
		File outputFile = new File("log/"+ AbstractExecuteStepInNewProcess.this.getClassName()+ "_outputFile.txt");

		public StreamReaderAndReDirect(InputStream inputStream, int type) {
			this.inputStream = inputStream;
			this.type = type;
			try {
				if (!errorFile.exists()) {
					errorFile.createNewFile();
				}
				if (!outputFile.exists()) {
					outputFile.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void run() {
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			FileWriter fwOutputFile = null ;
			FileWriter fwErrorFile =  null ;
			BufferedWriter bwOutputFile = null;
			BufferedWriter bwErrorFile = null;
			
			try {
				
				// Both writers open in append mode, so output from repeated runs builds up in the
				// same files instead of replacing them.
				fwOutputFile = new FileWriter(outputFile, true);
				bwOutputFile = new BufferedWriter(fwOutputFile);	
				
				fwErrorFile = new FileWriter(errorFile, true);
				bwErrorFile = new BufferedWriter(fwErrorFile);
				
			
				
				while ((line = br.readLine()) != null) {
					if (type == 0) {
						bwOutputFile.write(line + "\n");
					}
					if (type == 1) {
						bwErrorFile.write(line + "\n");
					}

				}
			} catch (IOException e) {
				
				e.printStackTrace();
			} finally{
				if (bwOutputFile != null && fwOutputFile != null) {
					try {
						bwOutputFile.flush();
						fwOutputFile.flush();
						bwOutputFile.close();
						fwOutputFile.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
					
				}
				if (bwErrorFile != null && fwErrorFile != null) {
					try {
						bwErrorFile.flush();
						fwErrorFile.flush();
						bwErrorFile.close();
						fwErrorFile.close();
					} catch (IOException e) {

						e.printStackTrace();
					}
					
				}
				
			}

		}
	}

}

/*
 * Prepares logging for pipeline jobs and launches Spring Batch jobs from command-line style
 * arguments. setupLogger picks the JOB_ID=, SAMPLE_ID= and jobOutputDir= values from given
 * argument positions and falls back to a PipelineUtil folder when no output directory is given.
 * configureLog4j then sends log4j2 output to process.log and redirects stdout and stderr into that
 * folder. startJob holds tempLock.txt in the job folder while CommandLineJobRunner runs.
 */
package com.telvizo.genepanel.job.util;

import com.telvizo.genepanel.utility.PipelineUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;

import org.springframework.batch.core.launch.support.CommandLineJobRunner;

public class RunJobsUtil {
	/**
	 * Unlike the two-index overload, this one does not create the folder before the log files are
	 * opened in it.
	 */
	public static void setupLogger(String[] args, int idxForJobId, int idxForFileName, int idxForSampleId) throws IOException, FileNotFoundException {
		String jobId=getJobId(args,idxForJobId);
		
		String sampleId=getSampleId(args,idxForSampleId);
		String jobPath=getJobPath(args,idxForFileName);
		
		if(jobPath==null || jobPath.trim().length()==0){
			jobPath=PipelineUtil.getJobOutPutFolderPathFor(jobId, sampleId);
		}		
		configureLog4j(jobPath);
    }
	
	public static void setupLogger(String[] args, int idxForJobId, int idxForFileName) throws IOException, FileNotFoundException {
		String jobId=getJobId(args,idxForJobId);
		
		String jobPath=getJobPath(args,idxForFileName);
		if(jobPath==null || jobPath.trim().length()==0){
			// jobPath is empty at this point, so the empty string is what gets passed on.
			jobPath=PipelineUtil.getDesignJobOutPutFolderPathFor(jobId, true, jobPath);
		}
		if(jobPath!=null && jobPath.trim().length()>0){
            File file = new File(jobPath);
            if(!file.exists()){
                file.mkdirs();
            }
            configureLog4j(jobPath);
		}
    }

	/**
	 * Returns an empty string unless the argument at that index starts with jobOutputDir; for
	 * example jobOutputDir=/out/j1 gives /out/j1.
	 */
	private static String getJobPath(String[] args, int idxForFileName) {
		String jobPath="";
		if(args.length>1 && args[idxForFileName]!=null && args[idxForFileName].length()>0){
			if(args[idxForFileName].startsWith("jobOutputDir")){
				jobPath = args[idxForFileName].replace("jobOutputDir=", "");
			}
		}
		return jobPath;
	}

	private static String getSampleId(String[] args, int idxForSampleId) {
		String sampleId="";
		if(args.length>0 && args[idxForSampleId]!=null && args[idxForSampleId].length()>0){
			if(args[idxForSampleId].startsWith("SAMPLE_ID")){
				sampleId = args[idxForSampleId].replace("SAMPLE_ID=", "");
			}
		}
		return sampleId;
	}

	/**
	 * Returns an empty string unless the argument starts with JOB_ID; for example JOB_ID=42 gives
	 * 42.
	 */
	private static String getJobId(String[] args, int idxForJobId) {
		String jobId="";
		if(args.length>0 && args[idxForJobId]!=null && args[idxForJobId].length()>0){
			if(args[idxForJobId].startsWith("JOB_ID")){
				jobId = args[idxForJobId].replace("JOB_ID=", "");
			}		
		}
		return jobId;
	}
	
	/**
	 * Both redirections affect the whole process, and PrintStream on a File empties any existing
	 * output.log or error.log.
	 */
	private static void configureLog4j(String outFolderPath)throws FileNotFoundException{
		PipelineUtil.configureLog4j2("/config/log4j2.properties", "log4j.appender.MUTATION.Threshold", new File(outFolderPath,"process.log").getAbsolutePath());
		System.setOut(new PrintStream(new File(outFolderPath,"output.log")));
		System.setErr(new PrintStream(new File(outFolderPath,"error.log")));
	}

	public static void startJob(ArrayList<String> sb, String jobFolderPath) throws FileNotFoundException, IOException, Exception {
		File lockFile = new File(jobFolderPath, "tempLock.txt");
		FileChannel channel = null;
		FileLock lock = null;
		// hold a lock file in the job folder while the job runs
		try {
			channel = new RandomAccessFile(lockFile, "rw").getChannel();
			// tryLock does not wait for the lock, and the job is launched whether or not a lock
			// was obtained.
			lock = channel.tryLock();
			CommandLineJobRunner.main(sb.toArray(new String[sb.size()]));
		} finally{
			try {
				if(lock!=null)
					lock.release();
				if(channel!=null)
					channel.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally{
				// The lock file is deleted even when releasing or closing throws.
				lockFile.delete();
			}
		}
	}

}

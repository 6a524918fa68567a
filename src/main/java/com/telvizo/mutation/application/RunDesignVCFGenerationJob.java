/*
 * Launches the design VCF generation batch job from the command line. If the first argument ends
 * in "xml", main takes it as the context file and drops it from args; otherwise the context file
 * comes from DESIGN_CONTEXT_FILE. It then builds an argument list of the context file, the
 * remaining args, the proxy flag, the job name and the design ID, and passes it with the job
 * folder to RunJobsUtil.startJob. The job folder is the absolute form of the value after "=" in
 * the second remaining argument.
 */
package com.telvizo.mutation.application;

import com.telvizo.genepanel.constants.ApplicationConfig;
import com.telvizo.genepanel.job.util.RunJobsUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.genepanel.utility.PropertyFileReaderWriter;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class RunDesignVCFGenerationJob {

	private static Logger objLogger 	=  Logger.getLogger(RunDesignVCFGenerationJob.class.getName());
	
	public static void main(String[] args) {
		try {
			ApplicationConfig.setApplicationConfigFile("/config/mutationPipeline.properties");
			// These indexes are read from args after any leading xml argument has been removed.
			int logArg 							 = 6;
			int logPathArg						 = 7;
			String fileName 			 		 = null;
			// Example: ["ctx.xml", "J", "DIR=x"] becomes fileName "ctx.xml" and args ["J",
			// "DIR=x"].
			if(args[0].endsWith("xml")){
				fileName 			 		 = args[0];
				String[] argument =new String[args.length-1];
				for (int i = 1; i < args.length; i++) {
					argument[i-1] = args[i];
				}
				args = argument;
			}
				
			RunJobsUtil.setupLogger(args, logArg, logPathArg);
			String debugMsg					   = PipelineUtil.getDebugMsg(1130, "main");
			objLogger.debug(debugMsg);
			ArrayList<String> argv 	   = new ArrayList<>();
			if(fileName==null)
				fileName = PropertyFileReaderWriter.getApplicationProperty("DESIGN_CONTEXT_FILE");
			argv.add(fileName);
			argv.addAll(Arrays.asList(args));
			useProxy(argv);
			// Runs after the shift, so args[0] here is the first argument after the optional xml
			// file.
			addJobName(args, argv);
			String jobExePath = getParentFilePath(args);
			addDesignIdInArguments(argv, jobExePath);
			for (String string : argv) {
				System.out.println("argv ::"+string);
			}
			
			RunJobsUtil.startJob(argv, jobExePath);
			objLogger.debug(PipelineUtil.getDebugMsg(1131, "main"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private static void addJobName(String[] args, ArrayList<String> argv) {
		argv.add("DESIGN_JOB_NAME="+args[0]);
	}

	private static void useProxy(ArrayList<String> argv) {
		String USE_PROXY_SETTING	=	PropertyFileReaderWriter.getApplicationProperty("USE_PROXY_SETTING");
		boolean use_proxy		=	false;
		try{
			if (null != USE_PROXY_SETTING && !USE_PROXY_SETTING.trim().isEmpty())
				use_proxy	=	Boolean.valueOf(USE_PROXY_SETTING.trim());
		} catch (Exception e){
			use_proxy	=	false;
			e.printStackTrace();
		}
		argv.add("USE_PROXY_SETTING"+"="+use_proxy);
	}

	private static void addDesignIdInArguments(ArrayList<String> argv,String jobExePath){
		// The pattern matches one backslash, so "C:\jobs\D12" gives "D12"; a path with no
		// backslash yields the whole path.
		String[] split = jobExePath.split("\\\\");
		argv.add("GPR_DESIGN_ID"+"="+split[split.length-1]);
	}
	

	private static String getParentFilePath(String[] arguments) {
		String	jobExePath		 =	null;
		// If args[1] has no "=", splitStr[1] throws, and main catches and prints the exception.
		String[] splitStr=	arguments[1].split("=");
		File f	=	new File(splitStr[1]);
		jobExePath = f.getAbsolutePath();
		return jobExePath;
	}
}

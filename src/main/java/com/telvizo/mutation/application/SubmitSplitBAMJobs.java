/*
 * Reads a properties file at folderPath, then submits every entry of jobArguments to
 * "MutationPipelineQueue" through PipelineManagerUtil. A missing or unreadable file is printed,
 * and the method goes on with empty properties. The debug messages carry the name
 * "submitQCMetricJob".
 */
package com.telvizo.mutation.application;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.pipeline.PipelineManagerUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class SubmitSplitBAMJobs {

	private static Logger objLogger 	=  Logger.getLogger(SubmitSplitBAMJobs.class.getName());

	public static void submitSplitBAMJob(String folderPath, ArrayList<String> jobList) {
		String debugMsg					   	=	PipelineUtil.getDebugMsg(1130, "submitQCMetricJob");
		objLogger.debug(debugMsg);
		
		ArrayList<JobArguments> jobArguments=	new ArrayList<>();

		Properties prop = new Properties();
		 
	    	// folderPath must name a file; try-with-resources closes the stream even if load
	    	// fails.
	    	try (FileInputStream propStream = new FileInputStream(folderPath)) {
	    		// load the properties file from the given path
	    		prop.load(propStream);
	             
	    	} catch (FileNotFoundException f) {
				f.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
	    
	    for(String jobkey : jobList){
	    	
	    	ArrayList<String> params = new ArrayList<>();
	    	params.add(jobkey);
	    	
    	}
  
		PipelineManagerUtil pipelineManagerUtil	=	PipelineManagerUtil.getInstance();
		try {
			// A JMSException ends the loop, so later entries are not submitted.
			for (int i = 0; i < jobArguments.size(); i++) {
				pipelineManagerUtil.submitWorkflowJob(jobArguments.get(i),"MutationPipelineQueue");
				
			}
		}catch(JMSException e){
			e.printStackTrace();
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "submitQCMetricJob"));
	}
}

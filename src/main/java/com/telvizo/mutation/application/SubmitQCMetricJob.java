/*
 * Queues one QC metric workflow job and records it against this machine's client entry.
 * submitQCMetricJob submits a single JobArguments(1) to "MutationPipelineQueue" through
 * PipelineManagerUtil and starts the pipeline process. It then adds one to the job count that
 * ClientDao stores for the local host name.
 */
package com.telvizo.mutation.application;

import com.telvizo.genepanel.bean.utils.MostUsedBeans;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.utility.PipelineProcessUtil;
import com.telvizo.genepanel.utility.PipelineUtil;
import com.telvizo.pipeline.PipelineManagerUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.jms.JMSException;

import org.apache.log4j.Logger;

public class SubmitQCMetricJob {

	private static Logger objLogger 	=  Logger.getLogger(SubmitQCMetricJob.class.getName());

	public static void submitQCMetricJob(ArrayList<String> bamFileList, String jvmMemory, String idtDesignID) {
		String debugMsg					   	=	PipelineUtil.getDebugMsg(1130, "submitQCMetricJob");
		objLogger.debug(debugMsg);
		ArrayList<JobArguments> jobList=	new ArrayList<JobArguments>();
		JobArguments jobArguments;
		jobArguments					 	=	new JobArguments(1);
		// The list holds exactly this one job, so the loop below runs once.
		jobList.add(jobArguments);
		PipelineManagerUtil pipelineManagerUtil	=	PipelineManagerUtil.getInstance();
		try {
			for (int i = 0; i < jobList.size(); i++) {
				pipelineManagerUtil.submitWorkflowJob(jobList.get(i),"MutationPipelineQueue");
				// Per job the order is submit, start the process, then count; a JMSException from
				// the submit skips both later steps and is printed.
				PipelineProcessUtil.startProcess();
				updateClientJobs();
			}
		}catch(JMSException e){
			e.printStackTrace();
		}
		objLogger.debug(PipelineUtil.getDebugMsg(1131, "submitQCMetricJob"));
	}
	
	/**
	 * Read-modify-write of the count keyed by MachineName: a stored 4 is written back as 5. If the
	 * query returns null, unboxing throws NullPointerException.
	 */
	private static void updateClientJobs(){
		String clientName = PipelineUtil.getLocalHostName();
		IGPREntityDao gprEntityDao	= MostUsedBeans.getIgprFactoryInstance().getGPREntityDao("ClientDao");
		Map<String, Object> criterionContainer	=	new HashMap<>();
		criterionContainer.put("MachineName",clientName);
		int jobCount = (Integer)gprEntityDao.getEntityData(null, "SELECT_NUMBER_OF_JOBS_FROM_CLIENT_CONNECTION_INFO_WHERE_CLIENTNAME", criterionContainer);
		jobCount++;
		gprEntityDao.updateEntityData(null, "UPDATE_CLIENT_CONNECTION_INFO_SET_NUMBER_OF_JOBS_WHERE_CLIENTNAME", jobCount,criterionContainer);
	}
	/**
	 * Raises this host's stored job count by one without submitting a job.
	 */
	public static void main(String[] args) {
		SubmitQCMetricJob.updateClientJobs();
	}
}

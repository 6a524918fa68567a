/*
 * Saves a job's CNV results to the database as a batch step. The converter and both DAOs are
 * injected through setters, and beforeStep caches the job arguments. execute then passes the CNV
 * output list, the first sample's ID and those collaborators to SaveResult in a single call.
 * afterStep reports COMPLETED without inspecting the execution.
 */
package com.telvizo.mutation.steps;

import com.telvizo.framework.converter.ICNVResultConvertor;
import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.SaveResult;
import com.telvizo.genepanel.utility.AbstractSureCallDataFile;
import com.telvizo.genepanel.utility.PipelineUtil;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class SaveSegmentFileInDBStep extends BasicStep {
	
	private ICNVResultConvertor cnvConvertor;
	private JobArguments jobArgument;
	private IGPREntityDao jobDao;
	private IGPREntityDao cnvESDao;
	static Logger objLogger = Logger.getLogger(SaveSegmentFileInDBStep.class.getName());
	
	/**
	 * Loads the job arguments used when saving the CNV results.
	 */
	@Override
	public void beforeStep(StepExecution stepExecution){

		objLogger.debug(PipelineUtil.getDebugMsg(1130,"beforeStep"));

		
		// Cached for execute, which hands it to SaveResult with the converter and DAOs, so those
		// setters must be called before the step runs.
		jobArgument=getSureCallJobArgs().getJobArguements();
		objLogger.debug(PipelineUtil.getDebugMsg(1131,"beforeStep"));

	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext context) throws Exception {
					
		objLogger.debug(PipelineUtil.getDebugMsg(1130,"execute"));

		ArrayList inputList=getSureCallJobArgs().getJobArguements().getSureCallDataFile().getDataList();
		// Only the first sample's ID is passed, so the data list must be non-empty or this throws.
		String sampleName=((AbstractSureCallDataFile)inputList.get(0)).getSampleInfo().getSampleID();
	
		// The CNV list comes from the sureCallJobArgs field, while the job arguments were cached
		// in beforeStep. Any exception here propagates and fails the step.
		SaveResult.saveCNVVariantsResultsInDB(sureCallJobArgs.getOutputCNVList(), jobDao,
				cnvESDao, sampleName, jobArgument, cnvConvertor, "INSERT_SAMPLE_INFO_INTO_JOB_PROPERTIES_TABLE");
		objLogger.debug(PipelineUtil.getDebugMsg(1131,"execute"));
		
		return RepeatStatus.FINISHED;
	}	
	
	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {	
		return ExitStatus.COMPLETED;
	}

	public ICNVResultConvertor getCnvConvertor() {
		return cnvConvertor;
	}

	public void setCnvConvertor(ICNVResultConvertor cnvConvertor) {
		this.cnvConvertor = cnvConvertor;
	}

	public IGPREntityDao getJobDao() {
		return jobDao;
	}

	public void setJobDao(IGPREntityDao jobDao) {
		this.jobDao = jobDao;
	}

	public IGPREntityDao getCnvESDao() {
		return cnvESDao;
	}

	public void setCnvESDao(IGPREntityDao cnvESDao) {
		this.cnvESDao = cnvESDao;
	}
	
	
}

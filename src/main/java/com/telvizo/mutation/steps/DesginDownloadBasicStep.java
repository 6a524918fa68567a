/*
 * Subclasses are Spring Batch tasklets that also act as step-execution listeners, reaching the
 * injected jobArgument and designDao through protected fields and implementing execute themselves.
 */
package com.telvizo.mutation.steps;

import com.telvizo.genepanel.entities.dao.IGPREntityDao;
import com.telvizo.genepanel.entities.jdbcDao.JDBCWebDesignDao;
import com.telvizo.genepanel.job.JobArguments;

import org.springframework.batch.core.listener.StepExecutionListenerSupport;
import org.springframework.batch.core.step.tasklet.Tasklet;

/**
 * Base step holding the job arguments and the design DAO.
 */
public abstract class DesginDownloadBasicStep extends StepExecutionListenerSupport implements Tasklet {

	protected JobArguments jobArgument;
	
	protected IGPREntityDao designDao;
	
	public JobArguments getJobArgument() {
		return jobArgument;
	}

	public void setJobArgument(JobArguments jobArgument) {
		this.jobArgument = jobArgument;
	}

	public IGPREntityDao getDesignDao() {
		return designDao;
	}

	/**
	 * When the DAO is a JDBCWebDesignDao, setJobArgument must already have been called, since
	 * DESIGN_FOLDER_PATH is read from the job properties here and passed to the DAO.
	 */
	public void setDesignDao(IGPREntityDao designDao) {
		this.designDao = designDao;
		if(this.designDao instanceof JDBCWebDesignDao){
			((JDBCWebDesignDao)this.designDao).setDesignFolderPath((String) jobArgument.getJobProperties().get("DESIGN_FOLDER_PATH"));
		}
	}
	
}

package com.telvizo.mutation.steps;

import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.genepanel.job.util.S3UploadJobUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.batch.core.JobExecution;
import org.springframework.batch.core.JobExecutionListener;
import org.springframework.batch.core.JobParameter;

/**
 * Prepares the job arguments and S3 upload settings before a job and uploads the results after it.
 */
public class DesignJobListener implements JobExecutionListener {
	private JobArguments		jobArgument;
	private S3UploadJobUtil	uploadUtil;

	public S3UploadJobUtil getUploadUtil() {
		return uploadUtil;
	}

	public void setUploadUtil(S3UploadJobUtil uploadUtil) {
		this.uploadUtil = uploadUtil;
	}

	@Override
	public void beforeJob(JobExecution execution) {
		Map<String, JobParameter>	jobParameters	= execution.getJobParameters().getParameters();
		JobParameter	jobOutputDirParameter	= jobParameters.get("jobOutputDir");
		// Requires a "jobOutputDir" job parameter holding a String; without it jobOutputDirParameter is null
		// and this line throws.
		String			jobDir		= (String) jobOutputDirParameter.getValue();

		// manipulate JobArgument
		try {
			// Fills the injected jobArgument in place, so setJobArgument must be called before the
			// job starts.
			JobArguments.generateJobArguments(new File(jobDir), jobArgument);

			// set up upload information
			if (getUploadUtil() != null) {
				// The parent of the job folder is passed as the base directory for the upload
				// settings.
				getUploadUtil().setUpS3uploadSettings(execution, jobArgument,
						(new File(jobDir)).getParent());
			}
		} catch (FileNotFoundException e) {
			// A missing job folder is only logged, so the job still runs, with arguments and
			// upload settings never set up.
			e.printStackTrace();
		}
	}

	@Override
	public void afterJob(JobExecution execution) {

		// upload the zip archive and the lock file
		if ((getUploadUtil() != null) && (getUploadUtil().getS3FolderKey() != null)) {
			List<String>	fileSuffix	= new ArrayList<String>();

			// Both the zip archive and the lock file are matched by file suffix.
			fileSuffix.add("zip" );   
			fileSuffix.add("tempLock.txt");
			getUploadUtil().uploadToS3Bucket(fileSuffix);
		}
	}

	public JobArguments getJobArgument() {
		return jobArgument;
	}

	public void setJobArgument(JobArguments jobArgument) {
		this.jobArgument = jobArgument;
	}
}

/*
 * Uploads the job output folder to an S3 bucket when the job names a target folder. beforeStep
 * reads the target and the credentials, execute performs the upload, and afterStep turns the
 * upload result into the exit status. Without ACTUAL_FOLDER_ON_S3, all three leave the step
 * COMPLETED with no upload.
 */
package com.telvizo.mutation.steps;

import com.telvizo.framework.component.IFileUploader;
import com.telvizo.genepanel.utility.Messages;
import com.telvizo.utils.ConsoleWriter;
import com.telvizo.utils.ExtendedHashMap;

import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class UploadStep extends BasicStep {

	private boolean uploadedSuccessFully = false;
	private String folderPathToUpload;
	private String s3FolderKey;
	private String bucketName;

	private String s3SecretKey;

	private String s3AccessKey;
	private IFileUploader uploader;

	public IFileUploader getUploader() {
		return uploader;
	}

	public void setUploader(IFileUploader uploader) {
		this.uploader = uploader;
	}

	@Override
	public void beforeStep(StepExecution stepExecution) {
		JobParameters jobParameters = stepExecution.getJobParameters();
		// Without this parameter no field is set, and a null s3FolderKey turns off both the upload
		// in execute and the failure check in afterStep.
		String folderOnS3 = jobParameters.getString("ACTUAL_FOLDER_ON_S3", null);

		if (folderOnS3 != null) {
			// sureCallJobArgs is inherited from BasicStep; the bucket and the credentials come
			// from its job properties.
			ExtendedHashMap jobProps = sureCallJobArgs.getJobArguements().getJobProperties();

			folderPathToUpload = jobParameters.getString("jobOutputDir");
			bucketName = jobProps.get("BUCKET_NAME").toString();
			s3FolderKey = folderOnS3;
			s3AccessKey = jobProps.get("S3_ACCESS_KEY").toString();
			s3SecretKey = jobProps.get("S3_SECRET_KEY").toString();

		}
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		if (s3FolderKey != null) {
			// Two console messages bracket the upload: the first is written before uploadFolder is
			// called, the second after it returns.
			ConsoleWriter.writeToFile(true,
					Messages.getMessage(152601) + " " + Messages.getMessage(150461));
			getUploader().setAccessKey(s3AccessKey);
			getUploader().setSecretKey(s3SecretKey);
			// The list is empty, so no extension is passed for exclusion.
			List<String> ignoreExtensions = new ArrayList<>();
			uploadedSuccessFully = getUploader().uploadFolder(bucketName, s3FolderKey, folderPathToUpload,
					ignoreExtensions);
			ConsoleWriter.writeToFile(true,
					Messages.getMessage(152601) + " " + Messages.getMessage(150462));
		}
		return RepeatStatus.FINISHED;

	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		// When an upload was attempted and did not succeed, this step reports FAILED.
		if (s3FolderKey != null && !uploadedSuccessFully) {
			return ExitStatus.FAILED;
		}

		return ExitStatus.COMPLETED;
	}
}

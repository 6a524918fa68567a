/*
 * Uploads the parent of the job output folder to an S3 bucket when ACTUAL_FOLDER_ON_S3 is set.
 * beforeStep gathers the target and the credentials from the job properties, and execute uploads.
 * afterStep reports FAILED when an upload was attempted and did not succeed.
 */
package com.telvizo.mutation.steps;

import com.telvizo.framework.component.IFileUploader;
import com.telvizo.utils.ExtendedHashMap;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.springframework.batch.core.ExitStatus;
import org.springframework.batch.core.JobParameters;
import org.springframework.batch.core.StepContribution;
import org.springframework.batch.core.StepExecution;
import org.springframework.batch.core.scope.context.ChunkContext;
import org.springframework.batch.repeat.RepeatStatus;

public class uploadDesignDataStep extends DesginDownloadBasicStep {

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
		String folderOnS3 = jobParameters.getString("ACTUAL_FOLDER_ON_S3", null);

		if (folderOnS3 != null) {
			// jobArgument is inherited from DesginDownloadBasicStep, unlike UploadStep, which
			// reads sureCallJobArgs.
			ExtendedHashMap jobProps = jobArgument.getJobProperties();

			folderPathToUpload = jobParameters.getString("jobOutputDir");

			// The parent directory is uploaded, not the output folder itself: /data/jobs/run1
			// becomes /data/jobs. A path with no parent gives null.
			folderPathToUpload = new File(folderPathToUpload).getParent();
			bucketName = jobProps.get("BUCKET_NAME").toString();
			s3FolderKey = folderOnS3;
			s3AccessKey = jobProps.get("S3_ACCESS_KEY").toString();
			s3SecretKey = jobProps.get("S3_SECRET_KEY").toString();

		}
	}

	@Override
	public RepeatStatus execute(StepContribution contribution, ChunkContext chunkContext) throws Exception {
		if (s3FolderKey != null) {
			getUploader().setAccessKey(s3AccessKey);
			getUploader().setSecretKey(s3SecretKey);
			List<String> ignoreExtensions = new ArrayList<>();
			// These two entries are passed to uploadFolder as the extensions to ignore.
			ignoreExtensions.add("zip");
			ignoreExtensions.add("tempLock.txt");
			uploadedSuccessFully = getUploader().uploadFolder(bucketName, s3FolderKey, folderPathToUpload,
					ignoreExtensions);
		}
		return RepeatStatus.FINISHED;

	}

	@Override
	public ExitStatus afterStep(StepExecution stepExecution) {
		// A failed upload marks the step FAILED; a skipped upload finishes COMPLETED.
		if (s3FolderKey != null && !uploadedSuccessFully) {
			return ExitStatus.FAILED;
		}

		return ExitStatus.COMPLETED;
	}
}

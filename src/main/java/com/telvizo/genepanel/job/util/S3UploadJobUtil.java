/*
 * Holds the S3 upload settings for one job and uploads a local folder through an injected
 * IFileUploader. setUploader must be called before setUpS3uploadSettings or getS3FolderURL, since
 * both call the uploader. Settings are copied from the job properties only when the job parameters
 * carry ACTUAL_FOLDER_ON_S3, and uploadToS3Bucket uploads only when a folder key is set.
 */
package com.telvizo.genepanel.job.util;

import com.telvizo.framework.component.IFileUploader;
import com.telvizo.genepanel.job.JobArguments;
import com.telvizo.utils.ExtendedHashMap;

import java.util.List;

import org.springframework.batch.core.JobExecution;

public class S3UploadJobUtil {
    private String folderPathToUpload, s3FolderKey, bucketName;
    private String s3SecretKey, s3AccessKey;
    private IFileUploader uploader;
    /**
     * Keeps the result of the last upload, so a call made without a folder key returns that
     * earlier result.
     */
    private boolean uploadedSuccessFully = false;

    /**
     * Returns null when the job properties hold no ACTUAL_FOLDER_ON_S3.
     */
    public String getS3FolderURL(JobArguments jobArgument) {
        // Here the folder key comes from the job properties, not the job parameters, and is
        // resolved against the bucketName from the settings step.
        Object jobProperty = jobArgument.getJobProperties().get("ACTUAL_FOLDER_ON_S3");
        if (jobProperty != null) {
            jobProperty = uploader.getFileURL(bucketName, jobProperty.toString());
        }
        return jobProperty != null ? jobProperty.toString() : null;
    }

    public void setUpS3uploadSettings(JobExecution jobExecution, JobArguments jobArgument, String folderPathToUpload) {
        // If this parameter is absent, the fields keep their earlier values and the uploader is
        // left alone.
        String s3FolderKey = jobExecution.getJobParameters().getString("ACTUAL_FOLDER_ON_S3", null);
        if (s3FolderKey != null) {
            ExtendedHashMap jobProperties = jobArgument.getJobProperties();
            this.folderPathToUpload = folderPathToUpload;
            this.bucketName = jobProperties.get("BUCKET_NAME").toString();
            this.s3FolderKey = s3FolderKey;
            s3AccessKey = jobProperties.get("S3_ACCESS_KEY").toString();
            s3SecretKey = jobProperties.get("S3_SECRET_KEY").toString();
            getUploader().setAccessKey(s3AccessKey);
            getUploader().setSecretKey(s3SecretKey);
        }
    }

    /**
     * ignoreExtensions is passed through to the uploader, which decides which local files to skip.
     */
    public boolean uploadToS3Bucket(List<String> ignoreExtensions) {
        if (s3FolderKey != null) {
            uploadedSuccessFully = getUploader().uploadFolder(bucketName, s3FolderKey, folderPathToUpload, ignoreExtensions);
        }
        return uploadedSuccessFully;
    }

    public String getFolderPathToUpload() {
        return folderPathToUpload;
    }

    public void setFolderPathToUpload(String folderPathToUpload) {
        this.folderPathToUpload = folderPathToUpload;
    }

    public String getS3FolderKey() {
        return s3FolderKey;
    }

    public void setS3FolderKey(String s3FolderKey) {
        this.s3FolderKey = s3FolderKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getS3SecretKey() {
        return s3SecretKey;
    }

    public void setS3SecretKey(String s3SecretKey) {
        this.s3SecretKey = s3SecretKey;
    }

    public String getS3AccessKey() {
        return s3AccessKey;
    }

    public void setS3AccessKey(String s3AccessKey) {
        this.s3AccessKey = s3AccessKey;
    }

    public IFileUploader getUploader() {
        return uploader;
    }

    public void setUploader(IFileUploader uploader) {
        this.uploader = uploader;
    }
}

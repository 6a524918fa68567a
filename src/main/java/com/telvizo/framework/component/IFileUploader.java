package com.telvizo.framework.component;

import java.util.List;

/**
 * Uploads a job or design folder to a bucket of the file store.
 */
public interface IFileUploader {

	void setAccessKey(String accessKey);

	void setSecretKey(String secretKey);

	/**
	 * Uploads every file under the folder to the bucket under the folder key, except files whose
	 * name ends with one of the given endings; true when every file was uploaded.
	 */
	boolean uploadFolder(String bucketName, String folderKey, String folderPath, List<String> ignoreExtensions);

	/**
	 * Answers the address of the file stored in the bucket under the file key.
	 */
	String getFileURL(String bucketName, String fileKey);
}

package com.telvizo.framework.component;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

/**
 * Stand-in for the S3 file store (an outside server that cannot be had here), written from the
 * project's callers. The file uploader of the job contexts: a file store kept in a local folder
 * (storeFolder). A bucket is a folder of the store and a key a path inside it, so uploading a
 * folder copies its files, with their paths below it, to storeFolder/bucket/key. The local store
 * asks for no credentials: the access and secret keys are only kept.
 */
public class LocalFolderUploader implements IFileUploader {

	private static Logger objLogger = Logger.getLogger(LocalFolderUploader.class.getName());

	private String storeFolder;
	private String accessKey;
	private String secretKey;

	public String getStoreFolder() {
		return storeFolder;
	}

	public void setStoreFolder(String storeFolder) {
		this.storeFolder = storeFolder;
	}

	@Override
	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	@Override
	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	@Override
	public boolean uploadFolder(String bucketName, String folderKey, String folderPath, List<String> ignoreExtensions) {
		Path source = new File(folderPath).toPath();
		Path target = new File(new File(storeFolder, bucketName), folderKey).toPath();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(source)) {
			files = walk.filter(Files::isRegularFile).filter(file -> !isIgnored(file, ignoreExtensions))
					.collect(Collectors.toList());
		} catch (IOException e) {
			objLogger.error("Cannot read the folder to upload: " + folderPath, e);
			return false;
		}
		boolean uploaded = true;
		for (Path file : files) {
			Path copy = target.resolve(source.relativize(file).toString());
			try {
				Files.createDirectories(copy.getParent());
				Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				objLogger.error("Upload failed: " + file, e);
				uploaded = false;
			}
		}
		return uploaded;
	}

	private static boolean isIgnored(Path file, List<String> ignoreExtensions) {
		String name = file.getFileName().toString();
		return ignoreExtensions != null && ignoreExtensions.stream().anyMatch(name::endsWith);
	}

	@Override
	public String getFileURL(String bucketName, String fileKey) {
		return new File(new File(storeFolder, bucketName), fileKey).toURI().toString();
	}
}

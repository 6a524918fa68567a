package com.telvizo.genepanel.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A result file of a job turned into rows for the database: the job id (entity id), the file name
 * (entity name), the sample and user it belongs to, its path, and its data lines split into
 * columns.
 */
public class ResultFileEntity extends AbstractGPREntity {

	private static final long serialVersionUID = 1L;

	private String sampleName;
	private String userName;
	private String filePath;
	/**
	 * Final and handed out as itself, so converters add rows through getRows, one String[] per
	 * data line.
	 */
	private final List<String[]> rows = new ArrayList<>();

	public ResultFileEntity(String jobID, String fileName, String sampleName, String userName, String filePath) {
		// The job id and file name are kept as the entity id and name; getJobID and getFileName
		// read them back.
		this.entityID = jobID;
		this.entityName = fileName;
		this.sampleName = sampleName;
		this.userName = userName;
		this.filePath = filePath;
	}

	public String getJobID() {
		return entityID;
	}

	public String getFileName() {
		return entityName;
	}

	public String getSampleName() {
		return sampleName;
	}

	public String getUserName() {
		return userName;
	}

	public String getFilePath() {
		return filePath;
	}

	public List<String[]> getRows() {
		return rows;
	}
}

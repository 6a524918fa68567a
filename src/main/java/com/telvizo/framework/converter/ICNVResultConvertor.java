package com.telvizo.framework.converter;

import com.telvizo.genepanel.entities.AbstractGPREntity;

/**
 * Turns a CNV result (segment) file of a job into the entity that the CNV DAO saves.
 */
public interface ICNVResultConvertor {

	/**
	 * Throws the IOException when the CNV file cannot be read.
	 */
	AbstractGPREntity convertToGPREntity(String jobID, String fileName, String sampleName, String userName,
			String cnvFilePath) throws java.io.IOException;
}

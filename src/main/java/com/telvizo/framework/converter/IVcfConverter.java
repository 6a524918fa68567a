package com.telvizo.framework.converter;

import com.telvizo.genepanel.entities.AbstractGPREntity;

/**
 * Turns a VCF file of a job into the entity that a VCF DAO saves.
 */
public interface IVcfConverter {

	/**
	 * Throws the IOException when the VCF file cannot be read.
	 */
	AbstractGPREntity convertToGPREntity(String jobID, String fileName, String sampleName, String userName,
			String vcfFilePath) throws java.io.IOException;
}

package com.telvizo.genepanel.entities.factory;

import com.telvizo.genepanel.entities.dao.IGPREntityDao;

/**
 * Hands out the DAOs by name ("ClientDao", "trackPgDao", "vcfDAO", ...).
 */
public interface IGPRFactory {

	/**
	 * Throws IllegalArgumentException for an unknown name in GPREntityFactory.
	 */
	IGPREntityDao getGPREntityDao(String daoName);
}

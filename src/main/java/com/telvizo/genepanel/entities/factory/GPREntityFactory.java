/*
 * Answers the DAO stored under the given name in the injected map; an unknown name throws
 * IllegalArgumentException listing the names that exist.
 */
package com.telvizo.genepanel.entities.factory;

import com.telvizo.genepanel.entities.dao.IGPREntityDao;

import java.util.Map;

/**
 * The "GPREntityFactory" bean of SureCall-EntityFactory.xml: the DAOs of that context by name.
 */
public class GPREntityFactory implements IGPRFactory {

	private Map<String, IGPREntityDao> entityDaos;

	public void setEntityDaos(Map<String, IGPREntityDao> entityDaos) {
		this.entityDaos = entityDaos;
	}

	@Override
	public IGPREntityDao getGPREntityDao(String daoName) {
		// setEntityDaos must have run first, as lookups read this map directly.
		IGPREntityDao dao = entityDaos.get(daoName);
		if (dao == null) {
			throw new IllegalArgumentException("No DAO named " + daoName + " in " + entityDaos.keySet());
		}
		return dao;
	}
}

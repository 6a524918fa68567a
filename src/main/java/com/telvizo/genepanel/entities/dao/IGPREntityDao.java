package com.telvizo.genepanel.entities.dao;

import com.telvizo.genepanel.entities.AbstractGPREntity;

import java.util.Map;

/**
 * Access to the pipeline's database through named statements: each name is one SQL statement of
 * the DAO, its values bound from the arguments. A name that the DAO does not have is reported as
 * an IllegalArgumentException, a failing database as an IllegalStateException.
 */
public interface IGPREntityDao {

	/**
	 * True when a connection to the database can be opened now.
	 */
	boolean checkConnection();

	/**
	 * Runs the named query for the entity id and the criteria, and answers its value.
	 */
	Object getEntityData(String entityID, String queryName, Map<String, ?> criteria);

	/**
	 * Runs the named statement with the entity id, the value (an Object[] gives the statement's
	 * values in order) and the criteria; answers the number of rows written.
	 */
	int updateEntityData(String entityID, String queryName, Object value, Map<String, ?> criteria);

	/**
	 * Reads one whole entity. A DAO without this throws UnsupportedOperationException, as
	 * AbstractJDBCDao does.
	 */
	AbstractGPREntity getEntityByID(String entityID);

	/**
	 * Stores the entity. DAOs based on AbstractJDBCDao throw UnsupportedOperationException unless
	 * they override it.
	 */
	void saveEntity(AbstractGPREntity entity);
}

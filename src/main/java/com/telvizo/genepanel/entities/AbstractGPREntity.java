package com.telvizo.genepanel.entities;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the entities that the DAOs save and read: an id, a name and a map of named attributes
 * (for example GENOME_BUILD of a track, or the details of a design).
 */
public abstract class AbstractGPREntity implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String entityID;
	protected String entityName;
	/**
	 * Insertion ordered, so attributes come back in the order they were put.
	 */
	protected Map<String, Object> entityAttributes = new LinkedHashMap<>();

	public Map<String, Object> getEntityAttributes() {
		return entityAttributes;
	}

	/**
	 * A new id: the prefix, the current time in milliseconds and 32 hex digits, usable as a folder
	 * name.
	 */
	protected static String newID(String prefix) {
		// For prefix Track this gives Track, the milliseconds as digits, then 32 hex digits; the
		// UUID's dashes are dropped.
		return prefix + System.currentTimeMillis() + java.util.UUID.randomUUID().toString().replace("-", "");
	}
}

package com.telvizo.utils;

import java.util.TreeMap;

/**
 * A sorted map of a sample's properties. Callers switch change tracking off with setChangeNeeded(false) before edits that need
 * not be noticed.
 */
public class ExtendedTreeMap<K, V> extends TreeMap<K, V> {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient: after deserialization the field is false, because the initializer does not run
	 * then.
	 */
	private transient boolean changeNeeded = true;

	public void setChangeNeeded(boolean changeNeeded) {
		this.changeNeeded = changeNeeded;
	}
}

package com.telvizo.utils;

import java.util.TreeMap;

/**
 * A sorted map that can report whether it was modified while change tracking is on.
 */
public class ExtendedTreeMap<K, V> extends TreeMap<K, V> {

	private static final long serialVersionUID = 1L;

	private transient boolean changeNeeded = true;
	private transient boolean changed;

	public void setChangeNeeded(boolean changeNeeded) {
		this.changeNeeded = changeNeeded;
	}

	public boolean isChangeNeeded() {
		return changeNeeded;
	}

	public boolean isChanged() {
		return changed;
	}

	@Override
	public V put(K key, V value) {
		if (changeNeeded)
			changed = true;
		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		if (changeNeeded)
			changed = true;
		return super.remove(key);
	}
}

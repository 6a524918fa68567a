package com.telvizo.utils;

import java.util.HashMap;

/**
 * A map that can report whether it was modified while change tracking is on; callers switch
 * tracking off with setChangeNeeded(false) before edits that need not be noticed.
 */
public class ExtendedHashMap<K, V> extends HashMap<K, V> {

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

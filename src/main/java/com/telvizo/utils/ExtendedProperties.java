package com.telvizo.utils;

import java.util.Properties;

/**
 * Properties that can report whether they were modified while change tracking is on.
 */
public class ExtendedProperties extends Properties {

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
	public synchronized Object put(Object key, Object value) {
		if (changeNeeded)
			changed = true;
		return super.put(key, value);
	}

	@Override
	public synchronized Object remove(Object key) {
		if (changeNeeded)
			changed = true;
		return super.remove(key);
	}
}

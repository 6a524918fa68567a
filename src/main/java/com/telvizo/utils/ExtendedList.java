package com.telvizo.utils;

import java.util.ArrayList;

/**
 * A list of file paths: get answers a String also where callers hold the list raw. Callers switch
 * change tracking off with setChangeNeeded(false) before edits that need not be noticed.
 */
public class ExtendedList<E extends String> extends ArrayList<E> {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient: after deserialization the field is false, because the initializer does not run
	 * then.
	 */
	private transient boolean changeNeeded = true;

	public void setChangeNeeded(boolean changeNeeded) {
		this.changeNeeded = changeNeeded;
	}

	/**
	 * The VCF path held at the index (AIO jobs keep their VCF at slot 1, or 0 when there is one).
	 */
	public String getAioVcfPath(int index) {
		// A null slot gives null. An index outside the list throws IndexOutOfBoundsException.
		Object path = get(index);
		return path == null ? null : path.toString();
	}

	@Override
	public E get(int index) {
		return super.get(index);
	}
}

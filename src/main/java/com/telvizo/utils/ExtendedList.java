package com.telvizo.utils;

import java.util.ArrayList;

/**
 * A list that can report whether it was modified while change tracking is on; callers switch
 * tracking off with setChangeNeeded(false) before edits that need not be noticed. It holds file
 * paths: get answers a String also where callers hold the list raw.
 */
public class ExtendedList<E extends String> extends ArrayList<E> {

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

	/**
	 * The VCF path held at the index (AIO jobs keep their VCF at slot 1, or 0 when there is one).
	 */
	public String getAioVcfPath(int index) {
		Object path = get(index);
		return path == null ? null : path.toString();
	}

	@Override
	public E get(int index) {
		return super.get(index);
	}

	private void markChanged() {
		if (changeNeeded)
			changed = true;
	}

	@Override
	public boolean add(E e) {
		markChanged();
		return super.add(e);
	}

	@Override
	public void add(int index, E element) {
		markChanged();
		super.add(index, element);
	}

	@Override
	public E set(int index, E element) {
		markChanged();
		return super.set(index, element);
	}

	@Override
	public E remove(int index) {
		markChanged();
		return super.remove(index);
	}

	@Override
	public boolean remove(Object o) {
		markChanged();
		return super.remove(o);
	}
}

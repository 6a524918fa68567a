// Stand-in for the Broad IGV bigBed/bigWig reader (package org.broad.igv.bbfile), written from
// the project's callers: a small reader of the values of a bigWig file in a region.
package org.broad.igv.bbfile;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * The values of a region of a bigWig file, in file order.
 */
public class BigWigIterator implements Iterator<WigItem> {

	private final List<WigItem> items;
	private int next;

	/**
	 * Items are read in full beforehand.
	 */
	BigWigIterator(List<WigItem> items) {
		this.items = items;
	}

	@Override
	public boolean hasNext() {
		return next < items.size();
	}

	@Override
	public WigItem next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return items.get(next++);
	}
}

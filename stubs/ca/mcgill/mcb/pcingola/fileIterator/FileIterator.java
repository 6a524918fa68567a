// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.fileIterator;

import ca.mcgill.mcb.pcingola.util.Gpr;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Reads a (possibly gzipped) text file line by line; subclasses turn lines into items in
 * readNext(), which answers null at the end.
 */
public abstract class FileIterator<T> implements Iterable<T>, Iterator<T> {
	protected String fileName;
	protected BufferedReader reader;
	protected String line; // Last line read
	protected int lineNum; // Number of lines read
	protected T next;
	private String pushedBack; // A line read ahead, given again by the next readLine()

	/**
	 * An iterator over the file; when it can not be opened there are no items
	 */
	public FileIterator(String fileName) {
		this.fileName = fileName;
		if (fileName != null) reader = Gpr.reader(fileName);
	}

	public FileIterator(BufferedReader reader) {
		this.reader = reader;
	}

	/**
	 * The next item, or null at the end of the file
	 */
	protected abstract T readNext();

	/**
	 * Is there more to read?
	 */
	public boolean ready() throws IOException {
		return pushedBack != null || (reader != null && reader.ready());
	}

	/**
	 * Next line, or null at the end of the file
	 */
	public String readLine() throws IOException {
		String l;
		if (pushedBack != null) {
			l = pushedBack;
			pushedBack = null;
		} else {
			if (reader == null) return null;
			l = reader.readLine();
		}
		if (l != null) lineNum++;
		return l;
	}

	/**
	 * Give this line again on the next readLine()
	 */
	protected void pushBack(String l) {
		pushedBack = l;
		lineNum--;
	}

	@Override
	public Iterator<T> iterator() {
		return this;
	}

	@Override
	public boolean hasNext() {
		if (next == null) next = readNext();
		return next != null;
	}

	/**
	 * Next item, or null at the end
	 */
	@Override
	public T next() {
		if (!hasNext()) return null;
		T n = next;
		next = null;
		return n;
	}

	/**
	 * All (remaining) items; the file is closed afterwards
	 */
	public ArrayList<T> load() {
		ArrayList<T> list = new ArrayList<T>();
		while (hasNext())
			list.add(next());
		close();
		return list;
	}

	public void close() {
		try {
			if (reader != null) reader.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		reader = null;
	}
}

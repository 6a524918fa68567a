// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A collection of markers
 */
public class Markers implements Serializable, Iterable<Marker> {
	private static final long serialVersionUID = 1L;
	public ArrayList<Marker> markers = new ArrayList<Marker>();
	protected String name = "";

	public Markers() {
	}

	public Markers(String name) {
		this.name = name;
	}

	public void add(Marker marker) {
		markers.add(marker);
	}

	public boolean isEmpty() {
		return markers.isEmpty();
	}

	@Override
	public Iterator<Marker> iterator() {
		return markers.iterator();
	}

	public int size() {
		return markers.size();
	}
}

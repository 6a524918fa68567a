// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.interval;

import java.io.PrintStream;
import java.util.HashMap;

/**
 * Saves markers as text lines, each marker getting a numeric id that its children refer to.
 */
public class MarkerSerializer {
	protected PrintStream outFile;
	protected int lineNum;
	protected int currId;
	protected HashMap<Marker, Integer> idByMarker = new HashMap<Marker, Integer>();

	protected int getNextId() {
		return ++currId;
	}

	/**
	 * Id given to the marker, -1 when it has none
	 */
	public int getIdByMarker(Marker marker) {
		Integer id = idByMarker.get(marker);
		return id != null ? id : -1;
	}
}

// Stand-in for the SnpEff/SnpSift 3.x library (package ca.mcgill.mcb.pcingola), written from the project's callers.
package ca.mcgill.mcb.pcingola.stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Counts by type name
 */
public class CountByType {
	private final HashMap<String, Long> counts = new HashMap<String, Long>();

	public synchronized void inc(String type, long n) {
		counts.merge(type, n, Long::sum);
	}

	public synchronized long get(String type) {
		Long c = counts.get(type);
		return c != null ? c : 0;
	}

	/**
	 * Type names, sorted
	 */
	public synchronized List<String> getTypeList() {
		List<String> types = new ArrayList<String>(counts.keySet());
		Collections.sort(types);
		return types;
	}

	public synchronized void merge(CountByType other) {
		for (String type : other.getTypeList())
			inc(type, other.get(type));
	}
}

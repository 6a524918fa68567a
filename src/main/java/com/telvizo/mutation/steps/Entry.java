/*
 * Holds one interval (id, start, stop) tagged BB (-1) or SPIKIN (1), and merges interval ids into
 * a tag map where an id seen on both sides becomes COMMON (0).
 */
package com.telvizo.mutation.steps;

import java.util.HashMap;
import java.util.Map;

final class Entry {
	public static byte COMMON = 0;
	public static byte BB = -1;
	public static byte SPIKIN = 1;
	public int start;
	public int stop;
	String id;
	byte cnt;
	HashMap<String, Byte> counts; // NOTE: don't instantiate unless needed;

	Entry(String id, int start, int stop, boolean isbb) {
		this.id = id;
		this.cnt = isbb ? BB : SPIKIN;
		this.start = start;
		this.stop = stop;
	}

	HashMap<String, Byte> getCounts() {
		if (counts == null) {
			// The overridden putAll marks repeated ids: with this map {a:-1}, merging {a:1, b:1}
			// gives {a:0, b:1}.
			counts = new HashMap<String, Byte>() {
				public void putAll(Map<? extends String, ? extends Byte> m) {
					if (m.size() > 0) {
						for (Map.Entry<? extends String, ? extends Byte> entry : m
								.entrySet()) {
							String entryId = entry.getKey();
							Byte tag = entry.getValue();
							Byte existingTag = get(entryId);
							if (existingTag == null)
								put(entryId, tag);
							else {
								put(entryId, COMMON);
							}
						}
					}
				};
			};
			// Plain put, so the entry's own id keeps its original tag.
			counts.put(id, cnt);
		}
		return counts;
	}

	Entry merge(Entry other) {
		// Calling getCounts on other also creates other's map if it had none.
		getCounts().putAll(other.getCounts());
		return this;
	}

}

package com.telvizo.variants.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map holding several values per key: put adds the value to the key's collection, in the
 * order given. Keys keep their insertion order.
 */
public class MultiHashMap<K, V> implements Serializable {

	private static final long serialVersionUID = 1L;
	private final Map<K, Collection<V>> map = new LinkedHashMap<K, Collection<V>>();

	/**
	 * Equal values are kept twice. A null key is allowed, as in LinkedHashMap.
	 */
	public void put(K key, V value) {
		Collection<V> values = map.get(key);
		if (values == null) {
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	/** The values stored under the key, or null when there are none. */
	public Collection<V> getCollection(K key) {
		// This is the stored collection itself, so changes to it show up in the map.
		return map.get(key);
	}

	public Set<K> keySet() {
		return map.keySet();
	}
}

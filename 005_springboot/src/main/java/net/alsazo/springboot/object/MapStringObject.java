/*
 * LinkedHashMap from String keys to arbitrary values that keeps insertion order, or access order
 * through the three-argument constructor. It adds chaining setters, casting getters and static
 * helpers for a shared empty instance, a Helper wrapper and in-place key sorting.
 */
package net.alsazo.springboot.object;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapStringObject extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = -7214906568356181598L;
	
	public MapStringObject() {
		super();
	}

	public MapStringObject(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public MapStringObject(int initialCapacity) {
		super(initialCapacity);
	}

	public MapStringObject(int initialCapacity, float loadFactor, boolean accessOrder) {
		super(initialCapacity, loadFactor, accessOrder);
	}

	public MapStringObject(Map<String, Object> m) {
		super(m);
	}
	
	public MapStringObject(MapStringObject m) {
		super(m);
	}
		
	public MapStringObject setMap(Map<String, Object> map) {
		super.putAll(map);
		return this;
	}
	
	public <T> MapStringObject setValue(String key, T value) {
		super.put(key, value);
		return this;
	}
	
	/**
	 * Type erasure means the cast is not checked here, so a wrong T fails with ClassCastException
	 * where the caller uses the result; a stored null and a missing key both yield defaultValue.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue(String key, T defaultValue) {
		T value = (T) super.get(key);
		return value != null ? value : defaultValue;
	}
	
	public <T> T getValue(String key) {
		return getValue(key, null);
	}
	
	/**
	 * Every call returns the same shared Helper instance.
	 */
	public static MapStringObject empty() {
		return Helper.emptyMapStringObject;
	}
	
	public static MapStringObject unmodifiable(MapStringObject m) {
		return new Helper.UnmodifiableMapStringObject(m);
	}
	
	/**
	 * Sorts m in place through Helper, so its own iteration order changes.
	 */
	public static void sortKey(MapStringObject m, boolean reverse) {
		Helper.sortLinkedHashMapByKey(m, reverse);
	}
	
	public static void sortKey(MapStringObject m) {
		sortKey(m, false);
	}

}

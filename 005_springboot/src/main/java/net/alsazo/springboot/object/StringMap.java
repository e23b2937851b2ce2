/*
 * Keeps String keys and values in insertion order and converts values on read through
 * StringHelper.valueOf. The static helpers return a shared empty map, wrap a map as unmodifiable,
 * or reorder a map by key in place.
 */
package net.alsazo.springboot.object;

import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.helper.StringHelper;

/**
 * Insertion-ordered String-to-String map with typed getters.
 */
public class StringMap extends LinkedHashMap<String, String> {

	private static final long serialVersionUID = 4651532046731260542L;

	public StringMap() {
		super();
	}

	public StringMap(Map<String, String> m) {
		super(m);
	}

	/**
	 * A missing key makes get return null, and that null is passed on to StringHelper.valueOf
	 * together with the default.
	 */
	public <T> T valueOf(Class<T> type, String key, T defaultValue) {
		return StringHelper.valueOf(type, get(key), defaultValue);
	}

	public <T> T valueOf(Class<T> type, String key) {
		return valueOf(type, key, null);
	}

	/**
	 * Returns one shared instance, the same object for every caller.
	 */
	public static StringMap empty() {
		return Helper.emptyStringMap;
	}

	public static StringMap unmodifiable(StringMap m) {
		return new Helper.UnmodifiableStringMap(m);
	}

	public static void sortKey(StringMap m, boolean reverse) {
		Helper.sortLinkedHashMapByKey(m, reverse);
	}

	public static void sortKey(StringMap m) {
		sortKey(m, false);
	}

}

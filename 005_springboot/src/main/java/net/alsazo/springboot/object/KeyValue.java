/*
 * Pairs one key with one value, both fixed at construction because no setter exists. The
 * no-argument constructor leaves both null.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

/**
 * A key with its value.
 */
public class KeyValue<K, V> implements Serializable {

	private static final long serialVersionUID = 2958035713626396511L;

	private K key;
	private V value;

	public KeyValue() {
	}

	public KeyValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	public K getKey() {
		return key;
	}

	public V getValue() {
		return value;
	}

}

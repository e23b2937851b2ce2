/*
 * Serializable envelope holding a header, a typed key and value, and a timestamp; each setter
 * returns the same instance, so a message can be built in one chained expression.
 */
package net.alsazo.springboot.queue;

import java.io.Serializable;

public class QueueMessage<K extends Serializable, V extends Serializable> implements Serializable {

	private static final long serialVersionUID = -3178457711237609188L;
	
	private QueueHeader header;
	
	private K key;
	
	private V value;
	
	/**
	 * Stored exactly as given; nothing here fills it in, so it stays 0 unless setTimestamp is
	 * called.
	 */
	private long timestamp;

	public K getKey() {
		return key;
	}

	public QueueMessage<K, V> setKey(K key) {
		this.key = key;
		return this;
	}

	public QueueHeader getHeader() {
		return header;
	}

	public QueueMessage<K, V> setHeader(QueueHeader header) {
		this.header = header;
		return this;
	}

	public V getValue() {
		return value;
	}

	public QueueMessage<K, V> setValue(V value) {
		this.value = value;
		return this;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public QueueMessage<K, V> setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	
}

/*
 * Holds one cached value and the wall-clock time in milliseconds after which it counts as expired,
 * where 0 means it never expires.
 */
package net.alsazo.springboot.cache;

class MemoryCacheStore<V> {

	private static final int MILLIS = 1000;
	
	private V value;
	
	private Long expiredOn;
	
	public MemoryCacheStore(V value, Integer timeout) {
		this.value = value;
		this.expiredOn = getExpiry(timeout);
	}
	
	public MemoryCacheStore(V value) {
		this(value, 0);
	}
	
	public boolean isExpired() {
		if (expiredOn == 0) {
			return false;
		}
		return System.currentTimeMillis() > expiredOn;
	}
	
	public MemoryCacheStore<V> setExpiry(Integer timeout) {
		this.expiredOn = getExpiry(timeout);
		return this;
	}
	
	public V getValue() {
		return this.value;
	}
	
	public static Long getExpiry(Integer timeout) {
		if (timeout != null && timeout > 0) {
			// Timeout is in seconds, so 30 gives now plus 30000 ms; null, zero or negative gives
			// 0.
			return System.currentTimeMillis() + (timeout.longValue() * MILLIS);
		}
		return 0L;
	}
	
}

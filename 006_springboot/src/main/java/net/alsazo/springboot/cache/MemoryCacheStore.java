/*
 * Holds one cached value with an optional absolute deadline in epoch milliseconds, where 0 means
 * it never expires.
 */
package net.alsazo.springboot.cache;

import net.alsazo.springboot.object.TimeValue;

class MemoryCacheStore<V> {

	private V value;
	
	/**
	 * The constructor always sets this through setExpiry, so isExpired never sees null.
	 */
	private Long expiredOn;
	
	/*-----------------------------------------
	 * constructor
	 *-----------------------------------------*/	
	public MemoryCacheStore(V value, TimeValue expiry) {
		this.value = value;
		setExpiry(expiry);
	}
	
	public MemoryCacheStore(V value) {
		this(value, null);
	}
	
	/*-----------------------------------------
	 * public methods
	 *-----------------------------------------*/
	/**
	 * Cek expired
	 * @return
	 */
	public boolean isExpired() {
		if (expiredOn == 0) {
			return false;
		}
		// Only a time strictly past the deadline counts as expired.
		return System.currentTimeMillis() > expiredOn;
	}
	
	/**
	 * Set expiry
	 * @param expiry
	 * @return
	 */
	public MemoryCacheStore<V> setExpiry(TimeValue expiry) {
		if (TimeValue.isGreaterThanZero(expiry)) {
			// For example, a 5-second expiry set at time 1000 gives a deadline of 6000.
			expiredOn = System.currentTimeMillis() + expiry.toMillis();
		} else {
			expiredOn = 0L;
		}
		return this;
	}
	
	/**
	 * Ambil value
	 * @return
	 */
	public V getValue() {
		return value;
	}
	
}

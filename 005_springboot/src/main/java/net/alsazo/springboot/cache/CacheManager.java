/*
 * Exposes cache metadata as a single CacheInfo tree through info().
 */
package net.alsazo.springboot.cache;

public interface CacheManager {

	public CacheInfo info();
	
}

/*
 * Declares the same operations as CacheGroupHandler but with no group argument, so an instance
 * addresses a single key space: typed get with an optional Callable loader, put, expiry, delete,
 * size, clear, key listing, and bulk list, map and delete.
 */
package net.alsazo.springboot.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.object.TimeValue;

public interface CacheHandler {

	public <T> T get(Class<T> type, String key, Callable<T> loader);
	
	public <T> T get(Class<T> type, String key);
	
	public <T> T put(Class<T> type, String key, T value);
	
	public void expire(String key, TimeValue time);
	
	public void delete(String key);
	
	public Long size();
	
	public void clear();
	
	public List<String> keys();
	
	public <T> List<T> multiList(Class<T> type, Collection<String> keys);
	
	public <T> Map<String, T> multiMap(Class<T> type, Collection<String> keys);	
	
	public void multiDel(Collection<String> keys);
	
}

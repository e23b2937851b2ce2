/*
 * Declares a keyed cache API in which each operation also takes a group name. It covers typed
 * reads with an optional Callable loader, writes, expiry by TimeValue, deletion, per-group size,
 * clearing and key listing, and bulk reads returned as a list or a map, plus bulk deletes.
 */
package net.alsazo.springboot.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.object.TimeValue;

public interface CacheGroupHandler {

	public <T> T get(Class<T> type, String group, String key, Callable<T> loader);
	
	public <T> T get(Class<T> type, String group, String key);
	
	public <T> T put(Class<T> type, String group, String key, T value);
	
	public void expire(String group, String key, TimeValue time);
	
	public void delete(String group, String key);
	
	public Long size(String group);
	
	public void clear(String group);
	
	public List<String> keys(String group);
	
	public <T> List<T> multiList(Class<T> type, String group, Collection<String> keys);
	
	public <T> Map<String, T> multiMap(Class<T> type, String group, Collection<String> keys);	
	
	public void multiDel(String group, Collection<String> keys);
	
}

/*
 * Declares a cache whose keys live inside named groups: every call names the group and the key,
 * and the implementations here resolve the group to its own CacheHandler and forward the rest. A
 * loader passed to get supplies a value for a missing key.
 */
package net.alsazo.springboot.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public interface CacheGroupHandler {

	<T> T get(Class<T> type, String group, String key, Callable<T> loader);
	<T> T get(Class<T> type, String group, String key);
	
	<T> T put(Class<T> type, String group, String key, T value);
	
	void expire(String group, String key, Integer timeout);
	void delete(String group, String key);
	
	Long size(String group);
	void clear(String group);
	
	List<String> keys(String group);
	
	<T> List<T> multiList(Class<T> type, String group, Collection<String> keys);
	<T> Map<String, T> multiMap(Class<T> type, String group, Collection<String> keys);
	
	void multiDel(String group, Collection<String> keys);

}

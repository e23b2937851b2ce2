/*
 * Declares a cache over one flat keyspace, typed on read and write by the Class argument; the
 * group handlers send each group's calls to one of these.
 */
package net.alsazo.springboot.cache;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public interface CacheHandler {
	
	<T> T get(Class<T> type, String key, Callable<T> loader);
	<T> T get(Class<T> type, String key);
	
	<T> T put(Class<T> type, String key, T value);
	
	void expire(String key, Integer timeout);
	void delete(String key);
	
	Long size();
	void clear();
	
	List<String> keys();
	
	<T> List<T> multiList(Class<T> type, Collection<String> keys);
	<T> Map<String, T> multiMap(Class<T> type, Collection<String> keys);
	
	void multiDel(Collection<String> keys);

}

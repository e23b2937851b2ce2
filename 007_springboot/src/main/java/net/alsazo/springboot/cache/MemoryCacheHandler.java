/*
 * Keeps cache entries in process memory. stores maps each key to a MemoryCacheStore holding the
 * value and its deadline, and keys records write order so the oldest written keys are evicted
 * first when a limit is set. Reads go through getStore, which removes an expired entry on sight
 * and reports it missing; put moves the key to the end of keys and then trims the list.
 * afterPropertiesSet must run first to fill defaults, because get, the multi reads, put and expire
 * assert it.
 */
package net.alsazo.springboot.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.util.BeanUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

public class MemoryCacheHandler implements CacheHandler, InitializingBean {
	
	/**
	 * Write order of live keys, oldest first; index 0 is the next to go once the count exceeds
	 * limit, and put, delete and the trim loop keep it in step with stores.
	 */
	private final List<String> keys = Collections.synchronizedList(new ArrayList<>());
	
	private final Map<String, MemoryCacheStore> stores = Collections.synchronizedMap(new HashMap<>());
	
	private boolean initialized = false;
	
	private Boolean nullable;
	
	private Integer limit;
	
	private DataMapper dataMapper;
	
	private TaskHandler taskHandler;
	
	public MemoryCacheHandler setNullable(Boolean nullable) {
		this.nullable = nullable;
		return this;
	}
	
	public MemoryCacheHandler setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
	public MemoryCacheHandler setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}

	public MemoryCacheHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
		if (nullable == null) {
			nullable = Boolean.FALSE;
		}
		if (limit == null || limit < 0) {
			limit = 0;
		}
		initialized = true;
	}
	
	@Override
	public <T> T get(Class<T> type, String key, Callable<T> loader) {
		initialized();
		MemoryCacheStore<T> store = getStore(key);
		if (store != null) {
			T value = store.getValue();
			// A stored null, possible only when nullable, comes back as null without mapping; any
			// other value is returned through dataMapper.copy with the requested type.
			return value != null ? dataMapper.copy(value, type) : value;
		}
		// Only a miss or an expired entry reaches the loader; its result goes through put, so with
		// nullable false a null result is returned but not stored and the loader runs again on the
		// next read.
		if (loader != null) {
			try {
				T t = loader.call();
				return put(type, key, t);
			} catch (Exception e) {
				// Checked exceptions from the loader pass through BeanUtil.exception, and its
				// result is thrown.
				throw BeanUtil.exception(e);
			}
		}
		return null;
	}
	
	@Override
	public <T> T get(Class<T> type, String key) {
		return get(type, key, null);
	}

	@Override
	public <T> List<T> multiList(Class<T> type, Collection<String> keys) {
		initialized();
		// Results keep the order of the requested keys: a missing, expired or null entry adds
		// null, so for keys a, b with only b cached the result is [null, b].
		List<T> result = new ArrayList<>();
		if (keys != null) {
			for (String key : keys) {
				MemoryCacheStore<T> store = getStore(key);
				if (store != null) {
					T value = store.getValue();
					if (value != null) {
						T tval = dataMapper.copy(value, type);
						result.add(tval);
					} else {
						result.add(null);
					}
				} else {
					result.add(null);
				}
			}
		}
		return result;
	}
	
	@Override
	public <T> Map<String, T> multiMap(Class<T> type, Collection<String> keys) {
		initialized();
		// Every requested key gets an entry, null when missing or expired, so containsKey cannot
		// tell a miss from a stored null.
		Map<String, T> result = new HashMap<>();
		if (keys != null) {
			for (String key : keys) {
				MemoryCacheStore<T> store = getStore(key);
				if (store != null) {
					T value = store.getValue();
					if (value != null) {
						T tval = dataMapper.copy(value, type);
						result.put(key, tval);
					} else {
						result.put(key, null);
					}
				} else {
					result.put(key, null);
				}
			}
		}
		return result;
	}
	
	@Override
	public <T> T put(Class<T> type, String key, T value) {
		initialized();
		// Without nullable, a null value is dropped, any existing entry under the key is left as
		// it is, and null is returned.
		if (!Boolean.TRUE.equals(nullable)) {
			if (value == null) {
				return value;
			}
		}
		boolean added;
		// Remove then add moves the key to the tail, so rewriting a key renews its place in
		// eviction order: with limit 2, puts of a, b, a, c evict b, not a.
		synchronized (keys) {
			keys.remove(key);
			added = keys.add(key);
		if (added) {
			T cvalue;
			if (value != null) {
				cvalue = dataMapper.copy(value, type);
			} else {
				cvalue = value;
			}
			// New entries start with no deadline; the group handlers set one afterwards through
			// expire.
			stores.put(key, new MemoryCacheStore<>(cvalue, 0));
			// With a task handler the trim is handed to it; otherwise it runs inline while put
			// still holds the keys lock.
			runTask(limitKeys());
		}		
		}
		// Returns the argument as given, not the mapped value that was stored.
		return value;
	}

	@Override
	public void expire(String key, Integer timeout) {
		initialized();
		MemoryCacheStore store = stores.get(key);
		if (store != null) {
			// A null, zero or negative timeout clears the deadline, so the entry then stays until
			// removed.
			store.setExpiry(timeout);
		}
	}

	@Override
	public void delete(String key) {
		// Locking on keys changes the list and the map together with respect to put.
		synchronized (keys) {
			keys.remove(key);
			stores.remove(key);
		}
	}

	@Override
	public void multiDel(Collection<String> keys) {
		if (keys != null) {
			for (String key : keys) {
				delete(key);
			}
		}
	}
	
	@Override
	public Long size() {
		// With no limit, size reports -1 and keys returns an empty list, whatever entries exist.
		if (limit == 0) {
			return -1L;
		} else {
			return Long.valueOf(keys.size());
		}
	}
	
	@Override
	public void clear() {
		keys.clear();
		stores.clear();
	}
	
	@Override
	public List<String> keys() {
		if (limit == 0) {
			return new ArrayList<>();
		} else {
			// A read-only view of the live list, so it reflects later puts and evictions.
			return Collections.unmodifiableList(keys);
		}
	}
	
	// Expired entries are dropped and treated as missing
	private MemoryCacheStore getStore(String key) {
		MemoryCacheStore store = stores.get(key);
		if (store != null && store.isExpired()) {
			delete(key);
			return null;
		}
		return store;
	}
	
	private Runnable limitKeys() {
		return () -> {
			if (limit == 0) {
				return;
			}
			// Drops the oldest written keys until the count fits: with limit 3 and 5 keys, two
			// passes remove the first two.
			while (keys.size() > limit) {
				String key = keys.remove(0);
				stores.remove(key);
			}
		};
	}
	
	private void runTask(Runnable task) {
		if (taskHandler != null) {
			taskHandler.execute(task);
		} else {
			task.run();
		}
	}
	
	private void initialized() {
		// Throws IllegalArgumentException until afterPropertiesSet has run.
		Assert.isTrue(initialized, MemoryCacheHandler.class.getName() + " not initialized; call afterPropertiesSet() before using it");
	}
	
}

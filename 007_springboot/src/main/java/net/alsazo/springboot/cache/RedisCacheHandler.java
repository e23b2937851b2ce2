/*
 * Caches values in Redis under a configurable key prefix, serializing them through a DataMapper
 * and reading them back to the requested type. The setters are called first, then
 * afterPropertiesSet fills in defaults and marks the handler ready; each cache operation except
 * size and clear checks that flag. With a non-empty prefix and a positive limit, put, delete and
 * clear also update a Redis list of the prefix's keys, ordered oldest first. That list is trimmed
 * so that no more than limit keys stay cached. The list updates go through runTask, which uses the
 * TaskHandler when one is set.
 */
package net.alsazo.springboot.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.util.BeanUtil;
import net.alsazo.springboot.util.StringUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.util.Assert;

public class RedisCacheHandler implements CacheHandler, InitializingBean {
	
	// Marker stored in place of a null value
	private static final byte[] NULL = new byte[] {0x00};
	/**
	 * Name of the Redis list that tracks keys; the prefix is appended to it, so each prefix gets
	 * its own list.
	 */
	private static final String KEYS = "##__KEYS__##__@";
	
	/**
	 * Set only by afterPropertiesSet; until then the cache operations throw.
	 */
	private boolean initialized = false;
	private String prefix;
	private Boolean nullable;
	/**
	 * Maximum number of tracked keys; 0 turns key tracking and trimming off.
	 */
	private Integer limit;
	
	private RedisTemplate<String, byte[]> redisTemplate;
	private DataMapper dataMapper;
	private TaskHandler taskHandler;
	
	public RedisCacheHandler setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}
	
	public RedisCacheHandler setNullable(Boolean nullable) {
		this.nullable = nullable;
		return this;
	}
	
	public RedisCacheHandler setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
	public RedisCacheHandler setRedisTemplate(RedisTemplate<String, byte[]> redisTemplate) {
		this.redisTemplate = redisTemplate;
		return this;
	}
	
	public RedisCacheHandler setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public RedisCacheHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(redisTemplate, "redisTemplate is required");
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
		// A null prefix becomes empty, which stores keys unprefixed and also turns off key
		// tracking.
		this.prefix = prefix != null ? prefix.trim() : "";
		if (this.nullable == null) {
			this.nullable = Boolean.FALSE;
		
		}
		// A missing or negative limit becomes 0, so runTask does nothing and keys are never
		// trimmed.
		if (this.limit == null || this.limit < 0) {
			this.limit = 0;
		}
		this.initialized = true;
	}

	/**
	 * Returns the cached value, null for a stored null marker, or, on a miss, the callable's
	 * result after storing it through put. A stored null marker does not invoke the callable. With
	 * nullable false a null result is never stored, so the callable runs again on every later
	 * miss. Exceptions from the callable are rethrown through BeanUtil.exception.
	 */
	@Override
	public <T> T get(Class<T> type, String key, Callable<T> callable) {
		initialized();
		ValueOperations<String, byte[]> operations = redisTemplate.opsForValue();
		byte[] value = operations.get(unique(key));
		T t = null;
		if (value != null) {
			if (value.length == 1 && value[0] == NULL[0]) {
				t = null;
			} else {
				// A byte[] type gets the stored bytes as they are, without the mapper.
				if (byte[].class.isAssignableFrom(type)) {
					t = (T)value;
				} else {
					t = dataMapper.read(value, type);
				}
			}
		} else {
			if (callable != null) {
				try {
					t = callable.call();
					return put(type, key, t);
				} catch (Exception e) {
					throw BeanUtil.exception(e);
				}
			}
		}
		return t;
	}

	@Override
	public <T> T get(Class<T> type, String key) {
		return get(type, key, null);
	}
	
	/**
	 * Returns one entry per input key in the same order, null for misses and null markers; if
	 * multiGet returns null, every entry is null. A null keys collection gives an empty list.
	 */
	@Override
	public <T> List<T> multiList(Class<T> type, Collection<String> keys) {
		initialized();
		List<T> result = new ArrayList<>();
		if (keys == null) {
			return result;
		}
		ValueOperations<String, byte[]> operations = redisTemplate.opsForValue();
		List<String> lkeys = new ArrayList<>();
		for (String key : keys) {
			lkeys.add(unique(key));
		}
		List<byte[]> values = operations.multiGet(lkeys);
		if (values != null) {
			// Values are taken from the front so the output order matches the key order.
			while (!values.isEmpty()) {
				byte[] value = values.remove(0);
				if (value != null) {
					if (value.length == 1 && value[0] == NULL[0]) {
						result.add(null);
					} else {
						if (byte[].class.isAssignableFrom(type)) {
							result.add((T)value);
						} else {
							T tval = dataMapper.read(value, type);
							result.add(tval);
						}
					}
				} else {
					result.add(null);
				}
			}
		} else {
			for (int i = 0; i < lkeys.size(); i++) {
				result.add(null);
			}
		}
		return result;
	}

	@Override
	public <T> Map<String, T> multiMap(Class<T> type, Collection<String> keys) {
		initialized();
		Map<String, T> result = new HashMap<>();
		if (keys == null) {
			return result;
		}
		ValueOperations<String, byte[]> operations = redisTemplate.opsForValue();
		List<String> lkeys = new ArrayList<>();
		for (String key : keys) {
			lkeys.add(unique(key));
		}
		List<byte[]> values = operations.multiGet(lkeys);
		// Original keys, indexed in step with the prefixed lookup list, so the result is keyed
		// without the prefix.
		List<String> okeys = new ArrayList<>(keys);
		if (values != null) {
			int i = 0;
			while (!values.isEmpty()) {
				byte[] value = values.remove(0);
				if (value != null) {
					if (value.length == 1 && value[0] == NULL[0]) {
						// Duplicate keys collapse into one entry.
						result.put(okeys.get(i), null);
					} else {
						if (byte[].class.isAssignableFrom(type)) {
							result.put(okeys.get(i), (T)value);
						} else {
							T tval = dataMapper.read(value, type);
							result.put(okeys.get(i), tval);
						}
					}
				} else {
					result.put(okeys.get(i), null);
				}
				i++;
			}
		} else {
			for (int i = 0; i < lkeys.size(); i++) {
				result.put(okeys.get(i), null);
			}
		}
		return result;
	}

	/**
	 * With nullable false, a null value is returned without touching Redis. Otherwise the value,
	 * or the null marker, is written without expiry and the key moves to the newest end of the
	 * tracking list.
	 */
	@Override
	public <T> T put(Class<T> type, String key, T value) {
		initialized();
		if (!Boolean.TRUE.equals(nullable) && value == null) {
			return value;
		}
		ValueOperations<String, byte[]> operations = redisTemplate.opsForValue();
		byte[] bytes = value != null ? dataMapper.writeAsBytes(value, 1) : NULL;
		operations.set(unique(key), bytes);
		runTask(addKey(key));
	    return value;
	}

	/**
	 * A null, zero or negative expiry leaves the key's TTL unchanged.
	 */
	@Override
	public void expire(String key, Integer expiry) {
		initialized();
		if (expiry != null && expiry > 0) {
			redisTemplate.expire(unique(key), expiry, TimeUnit.SECONDS);
		}
	}
	
	@Override
	public void delete(String key) {
		initialized();
		redisTemplate.delete(unique(key));
		runTask(delKey(Arrays.asList(key)));
	}

	@Override
	public void multiDel(Collection<String> keys) {
		initialized();
		if (keys == null) {
			return;
		}
		// A set, so duplicate keys produce a single delete.
		Set<String> lkeys = new HashSet<>();
		for (String key : keys) {
			lkeys.add(unique(key));
		}
		if (!lkeys.isEmpty()) {
			redisTemplate.delete(lkeys);
			runTask(delKey(keys));
		}
	}
	
	/**
	 * Returns -1 when key tracking is off, otherwise the tracked list length, with a null reply
	 * counted as 0.
	 */
	@Override
	public Long size() {
		if (prefix.isEmpty() || limit == 0) {
			return -1L;
		}
		String gkey = KEYS + prefix;
		ListOperations<String, byte[]> operations = redisTemplate.opsForList();
		Long size = operations.size(gkey);
		return size != null ? size : 0L;
	}

	/**
	 * Deletes the tracked keys and empties the tracking list; with limit 0, runTask skips it and
	 * nothing is deleted.
	 */
	@Override
	public void clear() {
		runTask(clearKeys());
	}

	@Override
	public List<String> keys() {
		initialized();
		List<String> skeys = new ArrayList<>();
		if (prefix.isEmpty() || limit == 0) {
			return skeys;
		}
		String gkey = KEYS + prefix;
		ListOperations<String, byte[]> operations = redisTemplate.opsForList();
		Long size = operations.size(gkey);
		if (size != null) {
			// Reads the whole list, oldest key first, and decodes the bytes back into unprefixed
			// keys.
			List<byte[]> bkeys = operations.range(gkey, 0, size);
			if (bkeys != null) {
				while (!bkeys.isEmpty()) {
					skeys.add(new String(bkeys.remove(0), StringUtil.CHARSET));
				}
			}
		}
		return skeys;
	}
	
	/**
	 * Every Redis value key is the prefix followed by the caller's key.
	 */
	private String unique(String key) {
		return prefix + key;
	}
	
	private Runnable addKey(String key) {
		return () -> {
			addKey0(key);
		};
	}
	
	/**
	 * Synchronized so that adds and clears on this instance do not interleave their list edits.
	 */
	private synchronized void addKey0(String key) {
		if (prefix.isEmpty() || limit == 0) {
			return;
		}
		String gkey = KEYS + prefix;
		byte[] vkey = key.getBytes(StringUtil.CHARSET);
		ListOperations<String, byte[]> operations = redisTemplate.opsForList();
		// Removing one earlier copy before the push keeps each key once in the list and moves a
		// re-put key to the newest end; for example, [a, b, c] with b put again becomes [a, c, b].
		operations.remove(gkey, 1, vkey);
		operations.rightPush(gkey, vkey);
		long size = operations.size(gkey);
		// Trims the oldest entries past limit and deletes their cached values; for example, limit
		// 3 and list [a, b, c, d] give diff 1, which pops a and deletes prefix+a.
		long diff = size - limit;
		if (diff > 0) {
			Set<String> vkeys = new HashSet<>();
			for (int i = 0; i < diff; i++) {
				byte[] bkey = operations.leftPop(gkey);
				vkeys.add(unique(new String(bkey, StringUtil.CHARSET)));
			}
			redisTemplate.delete(vkeys);
		}
	}
	
	private Runnable delKey(Collection<String> codes) {
		return () -> {
			// Only removes keys from the tracking list; the cached values are deleted by the
			// caller.
			if (prefix.isEmpty() || limit == 0 || codes == null || codes.isEmpty()) {
				return;
			}
			String gkey = KEYS + prefix;
			ListOperations<String, byte[]> operations = redisTemplate.opsForList();
			for (String code : codes) {
				operations.remove(gkey, 1, code.getBytes(StringUtil.CHARSET));
			}
		};
	}
	
	private Runnable clearKeys() {
		return () -> {
			clearKeys0();
		};
	}
	
	private synchronized void clearKeys0() {
		String gkey = KEYS + prefix;
		ListOperations<String, byte[]> operations = redisTemplate.opsForList();
		Long size = operations.size(gkey);
		Set<String> vkeys = new HashSet<>();
		// Pops exactly the count read at the start, collecting each prefixed key for one bulk
		// delete.
		for (long i = 0; i < size; i++) {
			byte[] key = operations.leftPop(gkey);
			vkeys.add(unique(new String(key, StringUtil.CHARSET)));
		}
		redisTemplate.delete(vkeys);
	}
	
	/**
	 * Skips when limit is 0; otherwise hands the task to taskHandler, or runs it on the calling
	 * thread when none is set.
	 */
	private void runTask(Runnable task) {
		if (limit == 0) {
			return;
		}
		if (task == null) {
			return;
		}
		if (taskHandler != null) {
			taskHandler.execute(task);
		} else {
			task.run();
		}
	}
	
	/**
	 * Throws until afterPropertiesSet has set the flag.
	 */
	private void initialized() {
		if (!initialized) {
			throw BeanUtil.exception(RedisCacheHandler.class.getName() + " not initialized; call afterPropertiesSet() before using it");
		}
	}

}

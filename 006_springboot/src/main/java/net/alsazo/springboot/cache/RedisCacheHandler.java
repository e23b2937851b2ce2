/*
 * Caches values in Redis as byte arrays under keys built from a prefix and, when a nonempty Redis
 * prefix and a nonzero limit are set, keeps a Redis list of cached keys in write order to cap how
 * many entries stay. afterPropertiesSet fills defaults and requires a template; the Callable from
 * onConfigureBean then sets the serializer and key prefix and marks the bean configured, which
 * most public operations check before touching Redis. Reads turn a marker binary into null, pass
 * byte arrays through and deserialize anything else. Writes and deletes then update the key list
 * through runTask, on the task handler if one is set or inline.
 */
package net.alsazo.springboot.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.ValueOperations;

public class RedisCacheHandler implements CacheHandler, CacheManager, InitMapper, InitializingBean, BeanConfigure<CacheHandler> {

	/**
	 * Builds Redis key names: one list key per prefix for the tracked keys and one value key per
	 * cache key, e.g. prefix "app:" and key "user" give "app:KEYS" and "app:VALUE-user".
	 */
	private static class Keys {
		private static String list(String prefix) {
			return prefix + "KEYS";
		}
		
		private static String value(String prefix, String key) {
			return prefix + "VALUE-" + key;
		}
	}
	
	/**
	 * Set only by the configure callable and reported by isBeanConfigured.
	 */
	private boolean configured = false;
	/**
	 * When false, the list tasks do nothing and clear falls back to a key-pattern search.
	 */
	private boolean listEnabled = false;
	/**
	 * Stays null until the configure callable runs, so value keys built before then start with
	 * "null".
	 */
	private String redisPrefix;
	
	/**
	 * Defaults to false; when false, put skips null values instead of storing the marker.
	 */
	private Boolean nullable;
	/**
	 * Normalized to zero or more, where zero turns off both tracking and eviction.
	 */
	private Integer limit;
	
	private TaskHandler taskHandler;
	private RedisParam<String, byte[]> redisParam;
	private BinarySerializer binarySerializer;
	
	public RedisCacheHandler setNullable(Boolean nullable) {
		this.nullable = nullable;
		return this;
	}
	
	public RedisCacheHandler setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
	public RedisCacheHandler setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	public RedisCacheHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}

	public RedisCacheHandler setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		redisParam = (RedisParam<String, byte[]>)ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		redisParam.prepareDefault();
		ErrorHelper.throwNull(redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		nullable = (Boolean)ObjectHelper.useOrDefault(nullable, false);
		// A null or negative limit becomes 0, so -5 gives 0 while 10 stays 10.
		limit = (Integer)ObjectHelper.useOrElse(
			limit != null && limit.intValue() >= 0, 
			limit, 
			0
		);
		// Tracking needs both a nonempty configured prefix and a nonzero limit; runTask checks
		// only the limit, so with an empty prefix the tasks still run but skip their work.
		listEnabled = !redisParam.getPrefix().isEmpty() && limit.intValue() != 0;
	}
	
	@Override
	public void onInitMapper() throws Exception {
		CacheHelper.onInitMapper();
	}

	@Override
	public Callable<CacheHandler> onConfigureBean(ApplicationContext applicationContext) {
		final RedisCacheHandler self = this;
		// Deferred until the application context is available, because the key prefix is derived
		// from it.
		return () -> {
			binarySerializer = (BinarySerializer)ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
			redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
    		configured = true;
    		return self;
		};
	}

	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public CacheInfo info() {
		return new CacheInfo()
			.setLimit(limit)
			.setNullable(nullable);
	}

	/**
	 * A hit returns the cached value, a miss with a callable computes the value and stores it
	 * through put, and a miss without a callable returns null; any exception from the callable is
	 * rethrown through ErrorHelper.exception.
	 */
	@Override
	public <T> T get(Class<T> type, String key, Callable<T> callable) {
		BeanConfigure.checkBeanConfigure(this);
		final ValueOperations<String, byte[]> valops = redisParam
			.getRedisTemplate()
			.opsForValue();
		
		byte[] value = valops.get(Keys.value(redisPrefix, key));
		T t = null;
		if (value != null) {
			// The marker binary records a cached null, so it counts as a hit and the callable is
			// not called.
			if (ObjectHelper.isMinBinary(value)) {
				t = null;
			} else if (ObjectHelper.isAssignable(byte[].class, type)) {
				t = (T)value;
			} else {
				t = binarySerializer.deserialize(type, value);
			}
		} else if (callable != null) {
			try {
				t = callable.call();
				// If nullable is false and the callable returns null, nothing is stored and the
				// next get calls the callable again.
				return put(type, key, t);
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
		}
		return t;
	}

	public <T> T get(Class<T> type, String key) {
		return get(type, key, null);
	}
	
	@Override
	public <T> List<T> multiList(Class<T> type, Collection<String> keys) {
		BeanConfigure.checkBeanConfigure(this);
		final List<T> result = new ArrayList<>();
		if (keys == null) return result;
		final ValueOperations<String, byte[]> valops = redisParam
			.getRedisTemplate()
			.opsForValue();
		final List<String> lkeys = new ArrayList<>();
		for (String key : keys) {
			lkeys.add(Keys.value(redisPrefix, key));
		}
		List<byte[]> values = valops.multiGet(lkeys);
		if (values != null) {
			multiList0(type, result, values);
		} else {
			// With no reply from multiGet, every key is reported as a miss.
			for (int i = 0; i < lkeys.size(); i++) {
				result.add(null);
			}
		}
		return result;
	}
	
	/**
	 * Consumes the value list by removing from its front, so the list passed in ends up empty.
	 */
	private <T> void multiList0(Class<T> type, List<T> result, List<byte[]> values) {
		while (!values.isEmpty()) {
			byte[] value = values.remove(0);
			if (value != null) {
				if (ObjectHelper.isMinBinary(value)) {
					result.add(null);
				} else if (ObjectHelper.isAssignable(byte[].class, type)) {
					result.add((T)value);
				} else {
					T tval = binarySerializer.deserialize(type, value);
					result.add(tval);
				}
			} else {
				result.add(null);
			}
		}
	}
	
	@Override
	public <T> Map<String, T> multiMap(Class<T> type, Collection<String> keys) {
		BeanConfigure.checkBeanConfigure(this);
		final Map<String, T> result = new HashMap<>();
		if (keys == null) return result;
		final ValueOperations<String, byte[]> valops = redisParam
			.getRedisTemplate()
			.opsForValue();
		final List<String> lkeys = new ArrayList<>();
		final List<String> okeys = new ArrayList<>();
		for (String key : keys) {
			lkeys.add(Keys.value(redisPrefix, key));
			okeys.add(key);
		}
		List<byte[]> values = valops.multiGet(lkeys);
		if (values != null) {
			multiMap0(type, result, values, okeys);
		} else {
			for (int i = 0; i < okeys.size(); i++) {
				result.put(okeys.get(i), null);
			}
		}
		return result;
	}
	
	private <T> void multiMap0(Class<T> type, Map<String, T> result, List<byte[]> values, List<String> lkeys) {
		// The index i pairs each value with its requested key, which relies on multiGet returning
		// values in request order.
		for (int i = 0; !values.isEmpty(); i++) {
			byte[] value = values.remove(0);
			if (value != null) {
				if (ObjectHelper.isMinBinary(value)) {
					result.put(lkeys.get(i), null);
				} else if (ObjectHelper.isAssignable(byte[].class, type)) {
					result.put(lkeys.get(i), (T)value);
				} else {
					T tval = binarySerializer.deserialize(type, value);
					result.put(lkeys.get(i), tval);
				}
			} else {
				result.put(lkeys.get(i), null);
			}
		}
	}

	@Override
	public <T> T put(Class<T> type, String key, T value) {
		BeanConfigure.checkBeanConfigure(this);
		if (!Boolean.TRUE.equals(nullable) && value == null) return value;
		
		byte[] bytes;
		if (ObjectHelper.isAssignable(byte[].class, type)) {
			bytes = value != null ? (byte[])value : ObjectHelper.minBinary();
		} else {
			bytes = value != null ? binarySerializer.serialize(type, value) : ObjectHelper.minBinary();
		}
		
		final ValueOperations<String, byte[]> valops = redisParam
			.getRedisTemplate()
			.opsForValue();
		// A plain Redis SET drops any earlier expiry on the key, so expire has to be called again
		// after each put.
		valops.set(Keys.value(redisPrefix, key), bytes);
		
		// The key list is updated only after the value is written, and this may evict older
		// entries.
		runTask(addKey(key));
		return value;
	}

	@Override
	public void expire(String key, TimeValue expiry) {
		BeanConfigure.checkBeanConfigure(this);
		if (TimeValue.isGreaterThanZero(expiry)) {
			redisParam.getRedisTemplate().expire(
				Keys.value(redisPrefix, key),
				expiry.getValue().longValue(), 
				expiry.getUnit()
			);
		}
	}

	@Override
	public void delete(String key) {
		BeanConfigure.checkBeanConfigure(this);
		redisParam.getRedisTemplate().delete(Keys.value(redisPrefix, key));
		// Removes one occurrence of the key from the tracking list after deleting its value.
		runTask(delKey(Arrays.asList(key)));
	}
	
	@Override
	public void multiDel(Collection<String> keys) {
		BeanConfigure.checkBeanConfigure(this);
		if (keys == null) return;
		final StringSet lkeys = new StringSet();
		for (String key : keys) {
			lkeys.add(Keys.value(redisPrefix, key));
		}
		if (!lkeys.isEmpty()) {
			redisParam.getRedisTemplate().delete(lkeys);
			runTask(delKey(keys));
		}
	}

	@Override
	public Long size() {
		if (limit.intValue() != 0) {
			final ListOperations<String, byte[]> lisops = redisParam
				.getRedisTemplate()
				.opsForList();
			Long size = lisops.size(Keys.list(redisPrefix));
			if (size != null) {
				return size;
			}
			return 0L;
		}
		return -1L;
	}

	/**
	 * When tracking is on, the clearing is handed to runTask and so to the task handler when one
	 * is set; this method does not check configuration.
	 */
	@Override
	public void clear() {
		// With a tracking list, the entries recorded in it are removed. Without one, the value
		// entries are found by their key pattern.
		ObjectHelper.runOrElse(
			listEnabled,
			() -> runTask(clearKeys()),
			() -> redisParam.getRedisTemplate().delete(redisParam.getRedisTemplate().keys(Keys.value(redisPrefix, "*")))
		);
	}

	@Override
	public List<String> keys() {
		BeanConfigure.checkBeanConfigure(this);
		final List<String> skeys = new ArrayList<>();
		if (listEnabled) {
			final String gkey = Keys.list(redisPrefix);
			final ListOperations<String, byte[]> lisops = redisParam
				.getRedisTemplate()
				.opsForList();
			Long size = lisops.size(gkey);
			if (size != null) {
				List<byte[]> bkeys = lisops.range(gkey, 0, size);
				if (bkeys != null) {
					while (!bkeys.isEmpty()) {
						skeys.add(new String(bkeys.remove(0)));
					}
				}
			}
		}
		return skeys;
	}
	
	private Runnable addKey(String key) {
		return () -> {
			addKey0(key);
		};
	}
	
	/**
	 * Synchronized on this instance so that concurrent puts do not interleave their list updates
	 * and evictions. Example with limit 3: [a,b,c] plus d becomes [a,b,c,d], one extra entry, so a
	 * is popped and "VALUE-a" is deleted; putting b again on [a,b,c] gives [a,c,b] with no
	 * eviction.
	 */
	private synchronized void addKey0(String key) {
		if (listEnabled) {
			final String gkey = Keys.list(redisPrefix);
			final byte[] vkey = key.getBytes();
			
			final ListOperations<String, byte[]> lisops = redisParam
				.getRedisTemplate()
				.opsForList();

			// Removing the key before pushing it moves a rewritten key to the tail, so it is
			// treated as the newest entry.
			lisops.remove(gkey, 1, vkey);
			lisops.rightPush(gkey, vkey);
			
			final Long size = (Long)ObjectHelper.useOrDefault(lisops.size(gkey), 0L);
			final Long diff = size - limit;
			if (diff > 0) {
				final StringSet vkeys = new StringSet();
				for (int i = 0; i < diff; i++) {
					byte[] bkey = lisops.leftPop(gkey);
					// Keys are rebuilt from bytes with the platform charset, which matches the
					// getBytes call used when they were pushed.
					vkeys.add(Keys.value(redisPrefix, new String(bkey)));
				}
				redisParam.getRedisTemplate().delete(vkeys);
			}
		}
	}
	
	/**
	 * Removes only tracking-list entries; the callers delete the value keys themselves.
	 */
	private Runnable delKey(final Collection<String> codes) {
		return () -> {
			if (listEnabled && codes != null && !codes.isEmpty()) {
				final String gkey = Keys.list(redisPrefix);
				final ListOperations<String, byte[]> lisops = redisParam
						.getRedisTemplate()
						.opsForList();
				for (String code : codes) {
					lisops.remove(gkey, 1, code.getBytes());
				}
			}	
		};
	}
	
	private Runnable clearKeys() {
		return () -> {
			clearKeys0();
		};
	}
	
	/**
	 * Pops as many entries as the list held when it was read and deletes their value keys; entries
	 * pushed after that read remain.
	 */
	private synchronized void clearKeys0() {
		final String gkey = Keys.list(redisPrefix);
		final ListOperations<String, byte[]> lisops = redisParam
			.getRedisTemplate()
			.opsForList();
		
		final Long size = lisops.size(gkey);
		if (size != null && size > 0) {
			final StringSet vkeys = new StringSet();
			for (long i = 0; i < size; i++) {
				byte[] key = lisops.leftPop(gkey);
				vkeys.add(Keys.value(redisPrefix, new String(key)));
			}
			redisParam.getRedisTemplate().delete(vkeys);
		}
	}
	
	/**
	 * Does nothing when the limit is 0; otherwise the task is handed to taskHandler.execute when a
	 * handler is set, or run on the calling thread.
	 */
	private void runTask(final Runnable task) {
		ObjectHelper.runIf(limit.intValue() != 0 && task != null, 
			() -> {
				ObjectHelper.runOrElse(
					taskHandler != null, 
					() -> taskHandler.execute(task), 
					task::run
				);
			}
		);
	}

}

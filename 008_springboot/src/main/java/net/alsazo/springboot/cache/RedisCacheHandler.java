/*
 * Caches values in Redis as byte arrays under prefixed keys, deserializing them on read and
 * filling misses from a caller's Callable. Setters and afterPropertiesSet fill in defaults, and
 * onConfigureBean returns a Callable that sets the serializer, key prefix and configured flag
 * before the cache operations run. When the limit is non-zero and the prefix is non-empty, a Redis
 * list records written keys oldest first and evicts the oldest values once it grows past the
 * limit. Key-list updates go through runTask, which uses the TaskHandler if one is set and
 * otherwise runs inline. Null values are stored as the minBinary marker and read back as null.
 */
package net.alsazo.springboot.cache;

import static net.alsazo.springboot.bean.BeanConfigure.checkBeanConfigure;
import static net.alsazo.springboot.helper.ErrorHelper.exception;
import static net.alsazo.springboot.helper.ErrorHelper.throwNull;
import static net.alsazo.springboot.helper.ObjectHelper.isAssignable;
import static net.alsazo.springboot.helper.ObjectHelper.isMinBinary;
import static net.alsazo.springboot.helper.ObjectHelper.minBinary;
import static net.alsazo.springboot.helper.ObjectHelper.runIf;
import static net.alsazo.springboot.helper.ObjectHelper.runOrElse;
import static net.alsazo.springboot.helper.ObjectHelper.useOrDefault;
import static net.alsazo.springboot.helper.ObjectHelper.useOrElse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.helper.FrameworkHelper;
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

@SuppressWarnings("deprecation")
public class RedisCacheHandler implements CacheHandler, CacheManager, InitMapper, InitializingBean, BeanConfigure<CacheHandler> {
	
	
	/**
	 * Builds the two Redis key shapes under one prefix: with prefix "app:" the key list is
	 * "app:KEYS" and cache key "u1" is stored at "app:VALUE-u1", so the list never collides with a
	 * value entry.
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
	 * Set only by the Callable from onConfigureBean and reported by isBeanConfigured.
	 */
	private boolean configured	= false;
	/**
	 * True only when the Redis prefix is non-empty and the limit is non-zero; the methods that
	 * read or write the key list through it (addKey0, delKey, keys, clear) check it first.
	 */
	private boolean	listEnabled = false;
	private String 	redisPrefix;
	private Boolean	nullable;
	/**
	 * Maximum number of tracked keys; 0 after afterPropertiesSet means no key list, no eviction
	 * and no tasks from runTask.
	 */
	private Integer	limit;
	
	private TaskHandler						taskHandler;
	private RedisParam<String, byte[]>		redisParam;
	private BinarySerializer				binarySerializer;
	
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
		this.redisParam = useOrDefault(redisParam, RedisParam::new);
		this.redisParam.prepareDefault();
		throwNull(redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		this.nullable = useOrDefault(nullable, false);
		// A null or negative limit becomes 0, so -5 becomes 0 while 10 stays 10.
		this.limit = useOrElse(limit != null && limit >= 0, limit, 0);
		// Uses redisParam.getPrefix() rather than redisPrefix, which is only built later in
		// onConfigureBean.
		this.listEnabled = !redisParam.getPrefix().isEmpty() && limit != 0;
	}
	
	@Override
	public void onInitMapper() throws Exception {
		CacheHelper.onInitMapper();		
	}
	
	@Override
	public Callable<CacheHandler> onConfigureBean(ApplicationContext applicationContext) {
		final RedisCacheHandler self = this;
		// The work is deferred into the returned Callable, so the serializer default and prefix
		// are set only when the caller invokes it, and until then configured stays false.
		return () -> {
			self.binarySerializer = useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
			self.redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
			self.configured = true;
			return self;
		};
	}

	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public CacheInfo info() {
		return new CacheInfo()
			   .setLimit(limit)
			   .setNullable(nullable);
	}
		
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T get(Class<T> type, String key, Callable<T> callable) {
		checkBeanConfigure(this);
		ValueOperations<String, byte[]> valops = redisParam.getRedisTemplate().opsForValue();
		byte[] value = valops.get(Keys.value(redisPrefix, key));
		T t = null;
		if (value != null) {
			// The minBinary marker is a cached null, written by put when nullable is true, so it
			// yields null without calling the callable.
			if (isMinBinary(value)) {
				// do nothing, just return null
			} else if (isAssignable(byte[].class, type)) {
				// When the requested type accepts byte[], the stored bytes are returned as they
				// are, with no deserialization.
				t = (T)value;
			} else {
				t = binarySerializer.deserialize(type, value);
			}
		} else {
			// Only a missing key triggers the callable; its result goes through put, so with
			// nullable false a null result is returned but not cached, and the next get calls the
			// callable again.
			if (callable != null) {
				try {
					t = callable.call();
					return put(type, key, t);
				} catch (Exception e) {
					throw exception(e);
				}
			}
		}
		return t;
	}
	
	public <T> T get(Class<T> type, String key) {				
		return get(type, key, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> List<T> multiList(Class<T> type, Collection<String> keys) {
		checkBeanConfigure(this);
		List<T> result = new ArrayList<>();
		// A null key collection gives an empty list, while an empty collection still goes to
		// multiGet.
		if (keys == null) return result;		
		ValueOperations<String, byte[]> valops = redisParam.getRedisTemplate().opsForValue();
		List<String> lkeys = new ArrayList<>();
		for (String key : keys) {
			lkeys.add(Keys.value(redisPrefix, key));
		}
		// multiGet returns values in the order of lkeys, so result index i matches the i-th key;
		// when it returns null, one null per key keeps that length.
		List<byte[]> values = valops.multiGet(lkeys);
		if (values != null) {
			multiList0(type, result, values);
		} else {
			for (int i = 0; i < lkeys.size(); i++) {
				result.add(null);
			}
		}
		return result;
	}
	
	private <T> void multiList0(Class<T> type, List<T> result, List<byte[]> values) {		
		// Drains values from the front, so the list from multiGet is empty afterwards; missing
		// keys and null markers both add null.
		while (!values.isEmpty()) {
			byte[] value = values.remove(0);
			if (value != null) {
				if (isMinBinary(value)) {
					result.add(null);							
				} else if (isAssignable(byte[].class, type)) {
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
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> Map<String, T> multiMap(Class<T> type, Collection<String> keys) {
		checkBeanConfigure(this);
		Map<String, T> result = new HashMap<>();
		if (keys == null) return result;
		ValueOperations<String, byte[]> valops = redisParam.getRedisTemplate().opsForValue();
		List<String> lkeys = new ArrayList<>();
		for (String key : keys) {
			lkeys.add(Keys.value(redisPrefix, key));
		}
		List<byte[]> values = valops.multiGet(lkeys);
		if (values != null) {
			// The keys are copied into a list so multiMap0 can pair the i-th value with the i-th
			// requested key; duplicate keys collapse into one map entry.
			multiMap0(type, result, values, new ArrayList<>(keys));
		} else {
			for (String key : keys) {
				result.put(key, null);
			}
		}
		return result;
	}
	
	
	private <T> void multiMap0(Class<T> type, Map<String, T> result, List<byte[]> values, List<String> lkeys) {
		// i counts the values taken from the front, so values [v0, null] with keys [a, b] give a
		// -> v0 deserialized and b -> null.
		for (int i = 0; !values.isEmpty(); i++) {
			byte[] value = values.remove(0);
			if (value != null) {
				if (isMinBinary(value)) {
					result.put(lkeys.get(i), null);							
				} else if (isAssignable(byte[].class, type)) {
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
			
	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T> T put(Class<T> type, String key, T value) {
		checkBeanConfigure(this);
		// With nullable false, a null value is neither stored nor tracked; with nullable true it
		// is stored as the minBinary marker.
		if (!Boolean.TRUE.equals(nullable) && value == null) return value;
		byte[] bytes = null;
		if (isAssignable(byte[].class, type)) {
			bytes = (value != null ? (byte[])value : minBinary());
		} else {
			bytes = value != null ? binarySerializer.serialize(type, value) : minBinary();
		}		
		ValueOperations<String, byte[]> valops = redisParam.getRedisTemplate().opsForValue();
		valops.set(Keys.value(redisPrefix, key), bytes);
		// The key is recorded after the value is written; with a TaskHandler this may finish after
		// put returns, and with limit 0 it is skipped.
		runTask(addKey(key));
		return value;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void expire(String key, TimeValue expiry) {
		checkBeanConfigure(this);
		// Only a positive expiry is applied, and only the value key gets the TTL; the key list
		// keeps the key after the value expires.
		if (TimeValue.isGreaterThanZero(expiry)) {
			redisParam.getRedisTemplate().expire(Keys.value(redisPrefix, key), expiry.getValue(), expiry.getUnit());			
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(String key) {
		checkBeanConfigure(this);
		redisParam.getRedisTemplate().delete(Keys.value(redisPrefix, key));
		// The key list is updated with the raw cache key, matching what addKey0 stored.
		runTask(delKey(Arrays.asList(key)));
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void multiDel(Collection<String> keys) {
		checkBeanConfigure(this);
		if (keys == null) return;
		StringSet lkeys = new StringSet();
		for (String key : keys) {
			lkeys.add(Keys.value(redisPrefix, key));
		}
		// Value keys are deleted by prefixed name in one call, then the raw keys are removed from
		// the list; an empty collection skips both.
		if (!lkeys.isEmpty()) {
			redisParam.getRedisTemplate().delete(lkeys);
			runTask(delKey(keys));
		}     		
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Long size() {
		// A limit of 0 returns -1 because no key list is kept; otherwise it returns the list
		// length, or 0 when Redis gives no size.
		if (limit != 0) {
			ListOperations<String, byte[]> lisops = redisParam.getRedisTemplate().opsForList();
			Long size = lisops.size(Keys.list(redisPrefix));
			if (size != null) {
				return size;
			}
			return 0L;
		}
		return -1L;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clear() {
		// Without a key list, the value entries are found by their key pattern.
		runOrElse(
			listEnabled,
			() -> runTask(clearKeys()),
			() -> redisParam.getRedisTemplate().delete(redisParam.getRedisTemplate().keys(Keys.value(redisPrefix, "*")))
		);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> keys() {
		checkBeanConfigure(this);
		List<String> skeys = new ArrayList<>();
		// Without the key list, this returns an empty list even when values are cached.
		if (listEnabled) {
			String gkey = Keys.list(redisPrefix);
			ListOperations<String, byte[]> lisops = redisParam.getRedisTemplate().opsForList();
			Long size = lisops.size(gkey);
			if (size != null) {
				// The range end is inclusive and clamped by Redis, so 0..size covers the whole
				// list; keys come back oldest first.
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
	
	private synchronized void addKey0(String key) {
		if (listEnabled) {
			String gkey = Keys.list(redisPrefix);
			// Keys go into the list through getBytes() with the platform charset and are read back
			// with new String, so both sides must run with the same charset.
			byte[] vkey = key.getBytes();
			ListOperations<String, byte[]> lisops = redisParam.getRedisTemplate().opsForList();
			// Removing one earlier occurrence before pushing to the right moves a re-put key to
			// the newest end, so the list holds each key once, in write order.
			lisops.remove(gkey, 1, vkey);
			lisops.rightPush(gkey, vkey);
			Long size  = useOrDefault(lisops.size(gkey), 0L);
			// Example: with limit 3 and list [a, b, c], pushing d gives size 4 and diff 1, so a is
			// popped from the left and its value at prefix + "VALUE-a" is deleted.
			Long diff = size - limit;
			if (diff > 0) {
				StringSet vkeys = new StringSet();
				for (int i = 0; i < diff; i++) {
					byte[] bkey = lisops.leftPop(gkey);
					vkeys.add(Keys.value(redisPrefix, new String(bkey)));
				}
				redisParam.getRedisTemplate().delete(vkeys);
			}
		}
	}
	
	private Runnable delKey(Collection<String> codes) {
		return () -> {
			if (listEnabled && codes != null && !codes.isEmpty()) {			
				String gkey = Keys.list(redisPrefix);
				ListOperations<String, byte[]> lisops = redisParam.getRedisTemplate().opsForList();
				for (String code : codes) {
					// Each code removes at most one occurrence, which is enough because addKey0
					// keeps each key in the list only once.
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
	 * Synchronized on this instance along with addKey0, so a clear and an eviction in one handler
	 * do not pop the list at the same time.
	 */
	private synchronized void clearKeys0() {
		String gkey = Keys.list(redisPrefix);
		ListOperations<String, byte[]> lisops = redisParam.getRedisTemplate().opsForList();
		Long size = lisops.size(gkey);
		if (size != null && size > 0) {
			StringSet vkeys = new StringSet();
			// Pops the counted entries in one call and deletes their values; entries pushed after
			// the size was read stay in the list.
			List<byte[]> lkeys = lisops.leftPop(gkey, size);
			if (lkeys != null) {
				while (!lkeys.isEmpty()) {
					vkeys.add(Keys.value(redisPrefix, new String(lkeys.remove(0))));
				}
			}
			redisParam.getRedisTemplate().delete(vkeys);
		}
	}
	
	private void runTask(Runnable task) {
		// Tasks run only when the limit is non-zero; with a TaskHandler they are handed to
		// execute, otherwise they run on the calling thread.
		runIf(limit != 0 && task != null, () -> {
			runOrElse(taskHandler != null, () -> taskHandler.execute(task), task::run);			
		});		
	}
	
}

/*
 * Caches values in Redis, one entry per key, stored as raw bytes when the type is byte[], as
 * serializer output otherwise, and as a minimal binary marker for null. Setup runs in order:
 * afterPropertiesSet fills defaults and decides listEnabled, then onConfigureBean sets the
 * serializer and redisPrefix and marks the bean configured, which most public methods check first.
 * When the RedisParam prefix is non-empty and limit is non-zero, a Redis list records keys from
 * oldest to newest. put refreshes a key's place in that list and evicts the oldest entries beyond
 * limit, and delete and clear shrink it, all through runTask.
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

public class RedisCacheHandler 
implements CacheHandler, CacheManager, InitMapper, InitializingBean, BeanConfigure {
	
	/**
	 * Builds Redis key names: prefix "app:" gives the key list "app:KEYS", and key "u1" gives the
	 * value entry "app:VALUE-u1".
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
	 * Set only by onConfigureBean; BeanConfigure.checkBeanConfigure reads it through
	 * isBeanConfigured.
	 */
	private boolean configured	= false;
	
	/**
	 * True only when the RedisParam prefix is non-empty and limit is non-zero; when false, put,
	 * delete and keys do not touch the key list.
	 */
	private boolean listEnabled	= false;
	
	/**
	 * Prepended to every Redis key this handler reads or writes.
	 */
	private String redisPrefix;
	
	/**
	 * Stays null until afterPropertiesSet, which turns it into FALSE; only TRUE lets put store
	 * null values.
	 */
	private Boolean nullable;
			
	/**
	 * After afterPropertiesSet it is never negative; 0 disables the key list, eviction and
	 * runTask.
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
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		redisParam.prepareDefault();
		ErrorHelper.throwNull(redisParam.getRedisTemplate(), () -> "redisParam.redisTemplate required");
		nullable 	= ObjectHelper.useOrDefault(nullable, Boolean.FALSE);
		// Null or negative becomes 0, so -5 gives 0 while 100 stays 100.
		limit		= ObjectHelper.useOrElse(limit != null && limit >= 0, limit, 0);
		listEnabled	= !redisParam.getPrefix().isEmpty() && limit != 0;
	}
	
	@Override
	public void onInitMapper() throws Exception {
		CacheHelper.onInitMapper();
	}
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		binarySerializer 	= ObjectHelper.useOrDefault(binarySerializer, () -> FrameworkHelper.defaultBinarySerializer());
		// Depends on redisParam, which afterPropertiesSet has already defaulted.
		redisPrefix			= FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
		configured			= true;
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
	
	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Class<T> type, String key, Callable<T> callable) {
		BeanConfigure.checkBeanConfigure(this);
		ValueOperations<String, byte[]> valops = redisParam.getRedisTemplate().opsForValue();
		byte[] value							= valops.get(Keys.value(redisPrefix, key));
		T t 								= null;
		if (value != null) {
			// The marker that put writes for null, so a cached null returns null without calling
			// the callable.
			if (ObjectHelper.isMinBinary(value)) {
				t	= null;
			} else if (ObjectHelper.isAssignable(byte[].class, type)) {
				t	= (T)value;
			} else { 
				t	= binarySerializer.deserialize(type, value);
			}
		} else if (callable != null) {
			try {
				t 	= callable.call();
				// When nullable is false and the callable returns null, nothing is stored, so the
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
		List<T> result = new ArrayList<>();
		if (keys == null) {
			return result;
		}
		ValueOperations<String, byte[]> valops 	= redisParam.getRedisTemplate().opsForValue();
		List<String> lkeys 					= new ArrayList<>();
		for (String key : keys) {
			lkeys.add(Keys.value(redisPrefix, key));
		}
		List<byte[]> values = valops.multiGet(lkeys);
		if (values != null) {
			multiList0(type, result, values);
		} else {
			// If multiGet gives no list, the result still has one null per key.
			for (int i = 0; i < lkeys.size(); i++) {
				result.add(null);
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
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
		Map<String, T> result = new HashMap<>();
		if (keys == null) {
			return result;
		}
		ValueOperations<String, byte[]> valops 	= redisParam.getRedisTemplate().opsForValue();
		List<String> lkeys 						= new ArrayList<>();
		for (String key : keys) {
			lkeys.add(Keys.value(redisPrefix, key));
		}
		List<byte[]> values = valops.multiGet(lkeys);
		if (values != null) {
			// Copies keys into a list so that position i of values pairs with key i.
			multiMap0(type, result, values, new ArrayList<>(keys));
		} else {
			for (String key : keys) {
				result.put(key, null);
			}
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private <T> void multiMap0(Class<T> type, Map<String, T> result, List<byte[]> values, List<String> keys) {
		int	i = 0;
		while (!values.isEmpty()) {
			byte[] value = values.remove(0);
			if (value != null) {
				if (ObjectHelper.isMinBinary(value)) {
					result.put(keys.get(i), null);
				} else if (ObjectHelper.isAssignable(byte[].class, type)) {
					result.put(keys.get(i), (T)value);
				} else { 
					T tval = binarySerializer.deserialize(type, value);
					result.put(keys.get(i), tval);
				}
			} else {
				result.put(keys.get(i), null);
			}
			i++;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> T put(Class<T> type, String key, T value) {
		BeanConfigure.checkBeanConfigure(this);
		if (!Boolean.TRUE.equals(nullable)) {
			if (value == null) {
				return value;
			}
		}
		byte[] bytes;
		if (ObjectHelper.isAssignable(byte[].class, type)) {			
			bytes	= value != null ? (byte[])value : ObjectHelper.minBinary();
		} else {
			bytes	= value != null ? binarySerializer.serialize(type, value) : ObjectHelper.minBinary();
		}
		ValueOperations<String, byte[]> valops = redisParam.getRedisTemplate().opsForValue();
		valops.set(Keys.value(redisPrefix, key), bytes);
		// Runs after the value is written, so a key can be evicted right after its own write only
		// if limit is smaller than the number of newer keys.
		runTask(addKey(key));
		return value;
	}
	
	@Override
	public void expire(String key, TimeValue expiry) {
		BeanConfigure.checkBeanConfigure(this);
		if (TimeValue.isGreaterThanZero(expiry)) {
			redisParam.getRedisTemplate().expire(Keys.value(redisPrefix, key), expiry.getValue().longValue(), expiry.getUnit());
		}
	}
	
	@Override
	public void delete(String key) {
		BeanConfigure.checkBeanConfigure(this);
		redisParam.getRedisTemplate().delete(Keys.value(redisPrefix, key));
		// Removes the key from the key list after the value is deleted.
		runTask(delKey(Arrays.asList(key)));
	}
	
	@Override
	public void multiDel(Collection<String> keys) {
		BeanConfigure.checkBeanConfigure(this);
		if (keys == null) {
			return;
		}
		StringSet lkeys = new StringSet();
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
	
	@Override
	public void clear() {
		// Without a key list, the value entries are found by their key pattern.
		ObjectHelper.runOrElse(
			listEnabled,
			() -> runTask(clearKeys()),
			() -> redisParam.getRedisTemplate().delete(redisParam.getRedisTemplate().keys(Keys.value(redisPrefix, "*")))
		);
	}

	@Override
	public List<String> keys() {
		BeanConfigure.checkBeanConfigure(this);
		List<String> skeys = new ArrayList<>();
		if (listEnabled) {
			String gkey = Keys.list(redisPrefix);
			ListOperations<String, byte[]> lisops = redisParam.getRedisTemplate().opsForList();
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
	
	/**
	 * Wraps the list update so runTask can run it inline or hand it to the task handler.
	 */
	private Runnable addKey(String key) {
		return () -> addKey0(key);
	}
	
	// Moves the key to the end of the key list and evicts the oldest entries beyond the limit
	private synchronized void addKey0(String key) {
		if (listEnabled) {
			String gkey							= Keys.list(redisPrefix);
			byte[] vkey 						= key.getBytes();
			ListOperations<String, byte[]> lisops 	= redisParam.getRedisTemplate().opsForList();
			// Removing the first match before pushing moves a re-put key to the newest end instead
			// of listing it twice.
			lisops.remove(gkey, 1, vkey);
			lisops.rightPush(gkey, vkey);
			Long size 							= ObjectHelper.useOrDefault(lisops.size(gkey), 0L);
			// With limit 3 and list [a,b,c], putting d gives [a,b,c,d], diff 1, so a is popped and
			// "VALUE-a" is deleted.
			Long diff							= size - limit;
			if (diff > 0) {
				StringSet vkeys = new StringSet();
				for (int i = 0; i < diff; i++) {
					byte [] bkey = lisops.leftPop(gkey);
					vkeys.add(Keys.value(redisPrefix, new String(bkey)));
				}
				redisParam.getRedisTemplate().delete(vkeys);
			}
		}
	}
	
	/**
	 * Removes one list occurrence per given key; does nothing when the list is disabled or the
	 * collection is null or empty.
	 */
	private Runnable delKey(Collection<String> codes) {
		return () -> {
			if (listEnabled && codes != null && !codes.isEmpty()) {
				String gkey 						= Keys.list(redisPrefix);
				ListOperations<String, byte[]> lisops 	= redisParam.getRedisTemplate().opsForList();
				for (String code : codes) {
					lisops.remove(gkey, 1, code.getBytes());
				}
			}
		};
	}
	
	private Runnable clearKeys() {
		return this::clearKeys0;
	}
	
	/**
	 * Pops the whole list in one leftPop call, then deletes each value entry it named, holding the
	 * same monitor as addKey0.
	 */
	private synchronized void clearKeys0() {
		String gkey 							= Keys.list(redisPrefix);
		ListOperations<String, byte[]> lisops 	= redisParam.getRedisTemplate().opsForList();
		Long size 								= lisops.size(gkey);
		if (size != null && size > 0) {
			StringSet vkeys 		= new StringSet();
			List<byte[]> lkeys 	= lisops.leftPop(gkey, size);
			if (lkeys != null) {
				while (!lkeys.isEmpty()) {
					vkeys.add(Keys.value(redisPrefix, new String(lkeys.remove(0))));
				}
			}
			redisParam.getRedisTemplate().delete(vkeys);
		}
	}
	
	/**
	 * With limit 0 nothing runs; otherwise the task goes to taskHandler.execute when a handler is
	 * set, else it runs on the calling thread.
	 */
	private void runTask(Runnable task) {
		ObjectHelper.runIf(limit != 0 && task != null, () -> {
			ObjectHelper.runOrElse(taskHandler != null, () -> taskHandler.execute(task), task::run);
		});
	}

}

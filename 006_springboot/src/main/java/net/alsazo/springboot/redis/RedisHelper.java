/*
 * Static helpers that build Spring Data Redis connection factories and templates from
 * RedisProperties, and that wrap common value operations. Building creates the factory, optionally
 * initializes it, optionally pings Redis, and then hands the factory to a new RedisTemplate. The
 * get, set and delete helpers share one key rule. A String key gets the prefix prepended when a
 * prefix is given, other key types are used unchanged, and a null key makes the call do nothing or
 * return null. Overloads without a prefix or expiry delegate to the full versions with null or 0.
 */
package net.alsazo.springboot.redis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

public final class RedisHelper {

	private RedisHelper() {
		
	}
	
	/**
	 * With initialize true, afterPropertiesSet is called here, which a factory created outside a
	 * Spring container needs before it hands out connections.
	 */
	public static RedisConnectionFactory createRedisConnectionFactory(RedisProperties redisProperties, boolean initialize) throws Exception {
		RedisConnectionFactory connectionFactory = redisProperties.createConnectionFactory();
		if (initialize && connectionFactory instanceof InitializingBean) {
			((InitializingBean)connectionFactory).afterPropertiesSet();
		}
		// A null testOnStartup counts as false. When it is true, a failed ping propagates out of
		// this method, so a bad configuration fails at creation time.
		if (Boolean.TRUE.equals(redisProperties.getTestOnStartup())) {
			RedisConnection connection = connectionFactory.getConnection();
			try {
				connection.ping();
			} finally {
				connection.close();
			}
		}
		return connectionFactory;
	}
	
	/**
	 * No serializers are set here, so the template relies on RedisTemplate's defaults.
	 * afterPropertiesSet applies those defaults, so a template built with initialize false must be
	 * initialized by the caller before use.
	 */
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory, boolean initialize) {
		RedisTemplate<K, V> redisTemplate = new RedisTemplate<K, V>();
		redisTemplate.setConnectionFactory(connectionFactory);
		if (initialize) {
			redisTemplate.afterPropertiesSet();
		}
		return redisTemplate;
	}
	
	/**
	 * One flag drives both steps: with false, neither the factory nor the template is initialized
	 * here.
	 */
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisProperties redisProperties, boolean initialize) throws Exception {
		RedisConnectionFactory connectionFactory = createRedisConnectionFactory(redisProperties, initialize);
		return createRedisTemplate(connectionFactory, initialize);
	}
	
	/**
	 * A null key returns null without contacting Redis. Example: prefix "msg:" and key "en" read
	 * "msg:en", while a Long key 5 with the same prefix reads key 5 unprefixed.
	 */
	public static <K, V> V getValue(RedisTemplate<K, V> redisTemplate, String keyPrefix, K cacheKey) {
		V cacheVal = null;
		if (cacheKey != null) {
			ValueOperations<K, V> cacheOps = redisTemplate.opsForValue();
			if (cacheKey instanceof String && keyPrefix != null) {
				K prefixKey = (K)(keyPrefix + cacheKey + "");
				cacheVal = cacheOps.get(prefixKey);
			} else {
				cacheVal = cacheOps.get(cacheKey);
			}
		}
		return cacheVal;
	}
	
	public static <K, V> V getValue(RedisTemplate<K, V> redisTemplate, K cacheKey) {
		return getValue(redisTemplate, null, cacheKey);
	}
	
	/**
	 * Does nothing when the key or value is null. A positive exp stores the value with that time
	 * to live in expTimeunit. Zero or a negative exp stores it without expiry, which is how the
	 * overloads without expiry work, passing 0 and a null unit.
	 */
	public static <K, V> void setValue(RedisTemplate<K, V> redisTemplate, String keyPrefix, K cacheKey, V cacheVal, long exp, TimeUnit expTimeunit) {
		if (cacheKey != null && cacheVal != null) {
			ValueOperations<K, V> cacheOps = redisTemplate.opsForValue();
			if (cacheKey instanceof String && keyPrefix != null) {
				K prefixKey = (K)(keyPrefix + cacheKey + "");
				if (exp > 0) {
					cacheOps.set(prefixKey, cacheVal, exp, expTimeunit);
				} else {
					cacheOps.set(prefixKey, cacheVal);
				}
			} else {
				if (exp > 0) {
					cacheOps.set(cacheKey, cacheVal, exp, expTimeunit);
				} else {
					cacheOps.set(cacheKey, cacheVal);
				}
			}
		}
	}
	
	public static <K, V> void setValue(RedisTemplate<K, V> redisTemplate, K cacheKey, V cacheVal, long exp, TimeUnit expTimeunit) {
		setValue(redisTemplate, null, cacheKey, cacheVal, exp, expTimeunit);
	}
	
	public static <K, V> void setValue(RedisTemplate<K, V> redisTemplate, String keyPrefix, K cacheKey, V cacheVal) {
		setValue(redisTemplate, keyPrefix, cacheKey, cacheVal, 0, null);
	}
	
	public static <K, V> void setValue(RedisTemplate<K, V> redisTemplate, K cacheKey, V cacheVal) {
		setValue(redisTemplate, null, cacheKey, cacheVal, 0, null);
	}
	
	/**
	 * The first key's type decides prefixing for the whole collection: if it is a String, every
	 * key is concatenated with the prefix, otherwise none is. A null or empty collection returns
	 * an empty list without contacting Redis, and otherwise values come back in the order of the
	 * keys.
	 */
	public static <K, V> List<V> getValues(RedisTemplate<K, V> redisTemplate, String keyPrefix, Collection<K> cacheKeys) {
		List<V> cacheValues = new ArrayList<V>();
		if (cacheKeys != null && !cacheKeys.isEmpty()) {
			ValueOperations<K, V> cacheOps = redisTemplate.opsForValue();
			K cacheKey = cacheKeys.iterator().next();
			if (cacheKey instanceof String && keyPrefix != null) {
				List<K> prefixKeys = new ArrayList<K>();
				for (K _cacheKey : cacheKeys) {
					K prefixKey = (K)(keyPrefix + _cacheKey);
					prefixKeys.add(prefixKey);
				}
				cacheValues = cacheOps.multiGet(prefixKeys);
			} else {
				cacheValues = cacheOps.multiGet(cacheKeys);
			}
		}
		return cacheValues;
	}
	
	public static <K, V> List<V> getValues(RedisTemplate<K, V> redisTemplate, Collection<K> cacheKeys) {
		return getValues(redisTemplate, null, cacheKeys);
	}
	
	/**
	 * A null key is ignored, and the same prefix rule as getValue applies.
	 */
	public static <K, V> void deleteKey(RedisTemplate<K, V> redisTemplate, String keyPrefix, K cacheKey) {
		if (cacheKey != null) {
			if (cacheKey instanceof String && keyPrefix != null) {
				K prefixKey = (K)(keyPrefix + cacheKey);
				redisTemplate.delete(prefixKey);
			} else {
				redisTemplate.delete(cacheKey);
			}
		}
	}
	
	public static <K, V> void deleteKey(RedisTemplate<K, V> redisTemplate, K cacheKey) {
		deleteKey(redisTemplate, null, cacheKey);
	}
	
	/**
	 * As in getValues, only the first key's type decides whether all keys are prefixed, and a null
	 * or empty collection deletes nothing.
	 */
	public static <K, V> void deleteKeys(RedisTemplate<K, V> redisTemplate, String keyPrefix, Collection<K> cacheKeys) {
		if (cacheKeys != null && !cacheKeys.isEmpty()) {
			K cacheKey = cacheKeys.iterator().next();
			if (cacheKey instanceof String && keyPrefix != null) {
				List<K> prefixKeys = new ArrayList<K>();
				for (K _cacheKey : cacheKeys) {
					K prefixKey = (K)(keyPrefix + _cacheKey);
					prefixKeys.add(prefixKey);
				}
				redisTemplate.delete(prefixKeys);
			} else {
				redisTemplate.delete(cacheKeys);
			}
		}
	}
	
	public static <K, V> void deleteKeys(RedisTemplate<K, V> redisTemplate, Collection<K> cacheKeys) {
		deleteKeys(redisTemplate, null, cacheKeys);
	}
}

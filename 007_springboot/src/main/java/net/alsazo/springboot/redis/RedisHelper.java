/*
 * Static helpers that build Redis connection factories and RedisTemplates from RedisProperties,
 * and wrap value reads, writes and deletes. Each data method has an overload that takes a String
 * prefix. When the prefix is non-null and the key is a String, the prefix is prepended before
 * Redis is called, so a write, read and delete must all pass the same prefix to reach one entry.
 * Overloads without a prefix delegate with null.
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

	private RedisHelper() {}
	
	/**
	 * With initialize set, afterPropertiesSet runs only when the factory is an InitializingBean. A
	 * null testOnStartup counts as false. A failing ping propagates its exception out of this
	 * method, and the finally block still closes the connection.
	 */
	public static RedisConnectionFactory createRedisConnectionFactory(RedisProperties prop, boolean initialize) throws Exception {
		RedisConnectionFactory connectionFactory = prop.createConnectionFactory();
		if (initialize && (connectionFactory instanceof InitializingBean)) {
			((InitializingBean) connectionFactory).afterPropertiesSet();
		}
		if (Boolean.TRUE.equals(prop.getTestOnStartup())) {
			RedisConnection connection = connectionFactory.getConnection();
			try {
				connection.ping();
			} finally {
				connection.close();
			}
		}
		return connectionFactory;
	}
	
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory, boolean initialize) {
		RedisTemplate<K, V> template = new RedisTemplate<K, V>();
		template.setConnectionFactory(connectionFactory);
		// When initialize is false, the template is returned unprepared, and the caller must
		// initialize it before use.
		if (initialize) {
			template.afterPropertiesSet();
		}
		return template;
	}
	
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisProperties prop, boolean initialize) throws Exception {
		// The one flag drives both steps, so the factory and the template are either both
		// initialized here or both left to the caller.
		RedisConnectionFactory connectionFactory = createRedisConnectionFactory(prop, initialize);
		return createRedisTemplate(connectionFactory, initialize);
	}
	
	@SuppressWarnings("unchecked")
	public static <K, V> V getValue(RedisTemplate<K, V> template, String prefix, K key) {
		// A null key returns null without any call to Redis.
		if (key != null) {
			ValueOperations<K, V> operation = template.opsForValue();
			// the prefix is only applied to String keys
			if (key instanceof String && prefix != null) {
				// For example, prefix "user:" and key "42" become the lookup key "user:42".
				key = (K) (prefix + key);
				return operation.get(key);
			}  else {
				return operation.get(key);
			}
		}
		return null;
	}
	
	public static <K, V> V getValue(RedisTemplate<K, V> template, K key) {
		return getValue(template, (String) null, key);
	}
	
	@SuppressWarnings("unchecked")
	public static <K, V> void setValue(RedisTemplate<K, V> template, String prefix, K key, V value, long timeout, TimeUnit timeunit) {
		// A null key or a null value makes the call a no-op, and nothing reports that no write
		// happened.
		if (key != null && value != null) {
			ValueOperations<K, V> operation = template.opsForValue();
			if (key instanceof String && prefix != null) {
				key = (K) (prefix + key);
				// A timeout of 0 or less stores the value with no expiry and ignores timeunit.
				// This is why the overloads that pass 0 and null are valid.
				if (timeout > 0) {
					operation.set(key, value, timeout, timeunit);
				} else {
					operation.set(key, value);
				}
			} else {
				if (timeout > 0) {
					operation.set(key, value, timeout, timeunit);
				} else {
					operation.set(key, value);
				}
			}
		}
	}
	
	public static <K, V> void setValue(RedisTemplate<K, V> template, K key, V value, long timeout, TimeUnit timeunit) {
		RedisHelper.<K, V>setValue(template, null, key, value, timeout, timeunit);
	}
	
	public static <K, V> void setValue(RedisTemplate<K, V> template, String prefix, K key, V value) {
		RedisHelper.<K, V>setValue(template, prefix, key, value, 0, null);
	}
	
	public static <K, V> void setValue(RedisTemplate<K, V> template, K key, V value) {
		RedisHelper.<K, V>setValue(template, null, key, value, 0, null);
	}
	
	@SuppressWarnings("unchecked")
	public static <K, V> List<V> getValues(RedisTemplate<K, V> template, String prefix, Collection<K> keys) {
		// A null or empty collection returns a new empty list, without contacting Redis.
		if (keys != null && !keys.isEmpty()) {
			ValueOperations<K, V> operation = template.opsForValue();
			// the type of the first key decides whether the prefix is applied
			if (keys.iterator().next() instanceof String && prefix != null) {
				List<K> ckeys = new ArrayList<K>();
				for (K key : keys) {
					key = (K) (prefix + key);
					ckeys.add(key);
				}
				// multiGet returns values in the same order as the keys it is given.
				return operation.multiGet(ckeys);
			} else {
				return operation.multiGet(keys);
			}
		}
		return new ArrayList<V>();
	}
	
	public static <K, V> List<V> getValues(RedisTemplate<K, V> template, Collection<K> keys) {
		return RedisHelper.<K, V>getValues(template, null, keys);
	}
	
	@SuppressWarnings("unchecked")
	public static <K, V> void deleteKey(RedisTemplate<K, V> template, String prefix, K key) {
		// A null key deletes nothing.
		if (key != null) {
			if (key instanceof String && prefix != null) {
				key = (K) (prefix + key);
				template.delete(key);
			} else {
				template.delete(key);
			}
		}
	}
	
	public static <K, V> void deleteKey(RedisTemplate<K, V> template, K key) {
		RedisHelper.<K, V>deleteKey(template, (String) null, key);
	}
	
	@SuppressWarnings("unchecked")
	public static <K, V> void deleteKeys(RedisTemplate<K, V> template, String prefix, Collection<K> keys) {
		if (keys != null && !keys.isEmpty()) {
			// Like getValues, only the first key's type decides whether every key gets the prefix.
			if (keys.iterator().next() instanceof String && prefix != null) {
				List<K> ckeys = new ArrayList<K>();
				for (K key : keys) {
					key = (K) (prefix + key);
					ckeys.add(key);
				}
				template.delete(ckeys);
			} else {
				template.delete(keys);
			}
		}
	}
	
	public static <K, V> void deleteKeys(RedisTemplate<K, V> template, Collection<K> keys) {
		RedisHelper.<K, V>deleteKeys(template, (String) null, keys);
	}
	
}

/*
 * Static helpers that build Redis connection factories and RedisTemplates from RedisProperties,
 * then read, write and delete values through a template, with an optional string prefix on keys.
 * Creation runs from the Connection properties to a factory and then to a template, and the
 * initialize flags decide whether afterPropertiesSet is called at each stage. The middle helpers
 * act only on a MultipleRedisTemplate: they build and parse keys of the form index, separator,
 * key, pick a template by index and count the templates. For any other template they return
 * neutral values. ListValueBytes keeps byte values under their own keys and records those keys in
 * a Redis list, with a setIfAbsent lock key beside them.
 */
package net.alsazo.springboot.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

public final class RedisHelper {

	private RedisHelper() {}
	
	// RedisProperties.Connection
	
	public static RedisConnectionFactory createRedisConnectionFactory(
		RedisProperties.Connection 	properties, 
		boolean 					initialize
	) throws Exception {
		// A null properties argument is replaced through useOrDefault, with a new Connection as
		// the default.
		RedisProperties.Connection config = ObjectHelper.useOrDefault(properties, RedisProperties.Connection::new);	
		RedisConnectionFactory connectionFactory = RedisHelper0.createConnectionFactory(config);
		// The factory is initialized only when asked and only when it implements InitializingBean;
		// otherwise it is returned as built.
		if (initialize && ObjectHelper.isInstance(InitializingBean.class, connectionFactory)) {
			((InitializingBean)connectionFactory).afterPropertiesSet();
		}
		return connectionFactory;
	}
	
	public static RedisConnectionFactory createRedisConnectionFactory(
		RedisProperties.Connection 	properties
	) throws Exception {
		return createRedisConnectionFactory(properties, false);
	}
	
	// RedisProperties.Template
	
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(
		RedisConnectionFactory 		connectionFactory,
		RedisProperties.Template 	properties,
		boolean						initialize
	) {
		RedisProperties.Template 	config = ObjectHelper.useOrDefault(properties, RedisProperties.Template::new);
		RedisTemplate<K, V> 		template = RedisHelper1.createRedisTemplate(connectionFactory, config);
		if (initialize) {
			template.afterPropertiesSet();
		}
		return template;
	}
	
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(
		RedisConnectionFactory 		connectionFactory,
		RedisProperties.Template 	properties
	) {
		return createRedisTemplate(connectionFactory, properties, false);
	}
	
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(
		RedisProperties.Connection 	connection,
		RedisProperties.Template 	template, 
		boolean 					initialize
	) throws Exception {
		// The factory built here is always initialized, whatever the flag says, while the
		// template's own initialization still follows initialize.
		RedisConnectionFactory connectionFactory = RedisHelper.createRedisConnectionFactory(connection, true);
		return RedisHelper.createRedisTemplate(connectionFactory, template, initialize);
	}
	
	public static <K, V> RedisTemplate<K, V> createRedisTemplate(
		RedisProperties.Connection 	connection,
		RedisProperties.Template 	template
	) throws Exception {
		return RedisHelper.createRedisTemplate(connection, template, false);
	}
	
	// Value Opertations
	
	public static <K, V> V getValue(RedisTemplate<K, V> template, String prefix, K key) {
		if (key != null) {
			ValueOperations<K, V> operation = template.opsForValue();
			// The prefix is applied only when the key is a String and a prefix is given; for
			// example prefix "user:" and key "42" read "user:42". A non-String key is used
			// unchanged and the prefix is ignored.
			if (ObjectHelper.isInstance(String.class, key) && prefix != null) {
				K ckey = (K)(prefix + key);
				return operation.get(ckey);
			} else {
				return operation.get(key);
			}
		}
		// A null key returns null without touching Redis.
		return null;
	}
	
	public static <K, V> V getValue(RedisTemplate<K, V> template, K key) {		
		return RedisHelper.getValue(template, null, key);
	}
	
	public static <K, V> void setValue(
		RedisTemplate<K, V> template, 
		String 				prefix,
		K 					key, 
		V 					value, 
		TimeValue			timeout
	) {
		// A null key or null value makes the call do nothing, so this cannot be used to store or
		// clear a null.
		if (key != null && value != null) {
			ValueOperations<K, V> operation = template.opsForValue();
			if (ObjectHelper.isInstance(String.class, key) && prefix != null) {
				K ckey = (K)(prefix + key);
				// Only a positive timeout sets an expiry; a null or non-positive timeout stores
				// the value with no expiry.
				if (TimeValue.isGreaterThanZero(timeout)) {
					operation.set(ckey, value, timeout.getValue(), timeout.getUnit());
				} else {
					operation.set(ckey, value);
				}							
			} else {
				if (TimeValue.isGreaterThanZero(timeout)) {
					operation.set(key, value, timeout.getValue(), timeout.getUnit());
				} else {
					operation.set(key, value);
				}				
			}
		}
	}
	
	public static <K, V> void setValue(
		RedisTemplate<K, V> template, 
		K 					key,
		V 					value, 
		TimeValue			timeout
	) {
		RedisHelper.setValue(template, null, key, value, timeout);
	}
	
	public static <K, V> void setValue(
		RedisTemplate<K, V> 	template, 
		String 					prefix,
		K 						key, 
		V 						value
	) {
		RedisHelper.setValue(template, prefix, key, value, null);
	}
	
	public static <K, V> void setValue(RedisTemplate<K, V> template, K key, V value) {		
		RedisHelper.setValue(template, null, key, value, null);
	}
	
	public static <K, V> List<V> getValues(
		RedisTemplate<K, V> 	template, 
		String 					prefix,
		Collection<K> 			keys
	) {
		// A null or empty collection returns an immutable empty list and makes no Redis call.
		if (keys != null && !keys.isEmpty()) {
			ValueOperations<K, V> operation = template.opsForValue();
			// Only the first key's type decides whether the prefix is applied, so every key in the
			// collection is expected to share that type.
			if (ObjectHelper.isInstance(String.class, keys.iterator().next()) && prefix != null) {
				List<K> ckeys = new ArrayList<>();
				for (K key : keys) {
					K ckey = (K)(prefix + key);
					ckeys.add(ckey);
				}
				// Results come back from multiGet in the same order as the keys.
				return operation.multiGet(ckeys);
			} else {
				return operation.multiGet(keys);				
			}
		}		
		return Collections.emptyList();
	}
	
	public static <K, V> List<V> getValues(
		RedisTemplate<K, V> 	template, 
		Collection<K> 			keys
	) {
		return RedisHelper.getValues(template, null, keys);
	}
	
	public static <K, V> void deleteKey(
		RedisTemplate<K, V> 	template, 
		String 					prefix,
		K 						key
	) {
		// A null key is ignored, and the same String-only prefix rule as getValue applies.
		if (key != null) {
			if (ObjectHelper.isInstance(String.class, key) && prefix != null) {
				K ckey = (K)(prefix + key);
				template.delete(ckey);
			} else {
				template.delete(key);
			}
		}
	}
	
	public static <K, V> void deleteKey(
		RedisTemplate<K, V> 	template, 
		K 						key
	) {
		RedisHelper.deleteKey(template, null, key);
	}
	
	public static <K, V> void deleteKeys(
		RedisTemplate<K, V> 	template, 
		String 					prefix,
		Collection<K> 			keys
	) {
		if (keys != null && !keys.isEmpty()) {
			// As in getValues, the first key decides whether the whole collection is prefixed.
			if (ObjectHelper.isInstance(String.class, keys.iterator().next()) && prefix != null) {
				List<K> ckeys = new ArrayList<>();
				for (K key : keys) {
					K ckey = (K)(prefix + key);
					ckeys.add(ckey);
				}
				template.delete(ckeys);
			} else {
				template.delete(keys);
			}
		}
	}
	
	public static <K, V> void deleteKeys(
		RedisTemplate<K, V> 	template, 
		Collection<K> 			keys
	) {
		RedisHelper.deleteKeys(template, null, keys);
	}
	
	// --> helper for MultipleRedisTemplate
	
	// Create key with prefix with specified index
	@SuppressWarnings("unchecked")
	public static <K, V> K createKey(
		RedisTemplate<K, V> 	redisTemplate,
		Integer 				index,
		K 						key
	) {
		// With index 3, separator ":" and key "abc" this gives "3:abc". For a plain template or a
		// non-String key, the key is returned unchanged.
		if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate) && ObjectHelper.isInstance(String.class, key)) {
			String tkey = ObjectHelper.useOrDefault((String)key, "");
			// An empty or blank key fails here, and an index that is null or below 1 fails on the
			// next line.
			RedisHelper.checkKey(tkey);
			RedisHelper.checkIndex(index);
			String separator = ((MultipleRedisTemplate<V>)redisTemplate).getIndexSeparator();
			return (K)(index + separator + tkey);
		}
		return key;
	}
	
	// Extract the index number from key
	@SuppressWarnings("unchecked")
	public static <K, V> Integer getIndex(
		RedisTemplate<K, V> 	redisTemplate,
		K 						key
	) {
		if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate) && ObjectHelper.isInstance(String.class, key)) {
			String tkey = ObjectHelper.useOrDefault((String)key, "");
			RedisHelper.checkKey(tkey);
			String separator = ((MultipleRedisTemplate<V>)redisTemplate).getIndexSeparator();
			// The index is the text before the first separator, so "3:abc" gives 3.
			int i = tkey.indexOf(separator);
			if (i != -1) {
				try {
					return Integer.parseInt(tkey.substring(0, i));
				} catch (Exception e) {
					// check in the end
				}
				// A prefix that is not a number, such as "x:abc", throws only when the template's
				// throwIfError is TRUE; otherwise it falls through to 0.
				if (Boolean.TRUE.equals(((MultipleRedisTemplate<V>)redisTemplate).getThrowIfError())) {
					throw ErrorHelper.exception("Invalid key format: {}", key);
				}
			}
		}		
		// Valid indexes start at 1, so 0 means no index could be read: a plain template, a
		// non-String key, no separator, or an unparsable prefix with errors turned off.
		return 0;
	}
	
	// Get number of templates
	public static <K, V> Integer getNumTemplates(
		RedisTemplate<K, V> 	redisTemplate
	) {
		if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
			List<RedisTemplate<String, V>> redisTemplates = ((MultipleRedisTemplate<V>)redisTemplate).getRedisTemplates();
			// A null template list counts as zero.
			return redisTemplates != null ? redisTemplates.size() : 0;
		}
		return 0;
	}
	
	// Get RedisTemplate based on specified index
	@SuppressWarnings("unchecked")
	public static <K, V> RedisTemplate<K, V> getRedisTemplate(RedisTemplate<K, V> redisTemplate, Integer index) {
		if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
			// The index is checked to be at least 1 before it is passed to the template.
			RedisHelper.checkIndex(index);
			return (RedisTemplate<K, V>)((MultipleRedisTemplate<V>)redisTemplate).getRedisTemplate(index);
		} else {
			return null;
		}
	}
	
	// create prefix based on separator
	public static <K, V> String createPrefix(
		RedisTemplate<K, V> 	redisTemplate, 
		Integer 				index
	) {
		if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
			RedisHelper.checkIndex(index);
			String separator = ((MultipleRedisTemplate<V>)redisTemplate).getIndexSeparator();
			// The prefix matches the start of a key built by createKey, for example "3:" for index
			// 3.
			return index + separator;
		} else {
			return "";
		}
	}
	
	public static <K, V> String getSeparator(RedisTemplate<K, V> redisTemplate) {
		if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
			return ((MultipleRedisTemplate<V>)redisTemplate).getIndexSeparator();
		}
		return null;
	}
	
	private static void checkIndex(Integer index) {
		// Rejects a null index and any index below 1.
		ErrorHelper.throwIf(index == null || index < 1, () -> ErrorHelper.exception("Invalid index: {}", index));
	}
	
	private static void checkKey(String key) {
		ErrorHelper.throwBlank(
			key, 
			"Key required"
		);
	}
	
	public static class ListValueBytes {
		
		private ListValueBytes() {}
		
		public static boolean lock(RedisTemplate<String, byte[]> redisTemplate, String lockKey) {
			ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
			// The lock key is set with no timeout, so it stays held until unlock deletes it. Only
			// the caller that created the key gets true.
			Boolean acquired = valops.setIfAbsent(lockKey, "1".getBytes());
			if (!Boolean.TRUE.equals(acquired)) {
		           return false;
			}
			return true;
		}
		
		public static void unlock(RedisTemplate<String, byte[]> redisTemplate, String lockKey) {
			redisTemplate.delete(lockKey);
		}
		
		public static void clear(RedisTemplate<String, byte[]> redisTemplate, String listKey) {
			ListOperations<String, byte[]> lisops = redisTemplate.opsForList();	
			// The whole list is popped at once with a count equal to its size, which empties it.
			Long size = lisops.size(listKey);
			if (size != null && size > 0) {
				List<byte[]> bkeys = lisops.leftPop(listKey, size);
				if (bkeys != null) {
					StringSet skeys = new StringSet();
					while (!bkeys.isEmpty()) {
						// Each popped entry is turned back into a value-key string with the
						// platform default charset, the same charset set uses to store it.
						skeys.add(new String(bkeys.remove(0)));
					}
					// The value keys named in the list are deleted in one call after the list has
					// been emptied.
					redisTemplate.delete(skeys);
					skeys.clear();
				}
			}
		}
		
		public static void set(RedisTemplate<String, byte[]> redisTemplate, String listKey, byte[] bytes, String valueKey) {
			byte[] blkey = valueKey.getBytes();
			ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
			// Removing one existing entry before pushing moves the key to the right end, so the
			// list stays in order of the most recent set.
			lisops.remove(listKey, 1, blkey);
			lisops.rightPush(listKey, blkey);
			ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
			valops.set(valueKey, bytes);
		}
		
		public static byte[] get(RedisTemplate<String, byte[]> redisTemplate, String valueKey) {
			ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
			return valops.get(valueKey);
		}
		
		public static void remove(RedisTemplate<String, byte[]> redisTemplate, String listKey, String... valueKeys) {
			// Does nothing for a null list key or when no value keys are given.
			if (listKey != null && valueKeys != null && valueKeys.length != 0) {
				StringSet vkeys = new StringSet(Arrays.asList(valueKeys));
				redisTemplate.delete(vkeys);
				ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
				for (String vkey : vkeys) {
					// Removes one list entry for each distinct value key, matching the single
					// entry that set keeps.
					lisops.remove(listKey, 1, vkey.getBytes());
				}
			}
		}		
		
	}
	
}

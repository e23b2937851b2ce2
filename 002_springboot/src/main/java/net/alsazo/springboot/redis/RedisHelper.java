package net.alsazo.springboot.redis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

/**
 * Static helpers. A prefix is prepended only when the key is a String and the prefix is non-null;
 * any other key goes to Redis unchanged.
 */
public final class RedisHelper {

    private RedisHelper() {}
    
    /**
     * Null properties fall back to a default Connection. afterPropertiesSet runs only when
     * initialize is true and the factory implements InitializingBean.
     */
    public static RedisConnectionFactory createRedisConnectionFactory(RedisProperties.Connection properties, boolean initialize) throws Exception {
        RedisProperties.Connection config = ObjectHelper.useOrDefault(properties, RedisProperties.Connection::new);
        RedisConnectionFactory connectionFactory = RedisHelper0.createConnectionFactory(config);
        if (initialize && ObjectHelper.isInstance(InitializingBean.class, connectionFactory)) {
            ((InitializingBean)connectionFactory).afterPropertiesSet();
        }
        return connectionFactory;
    }
    
    public static RedisConnectionFactory createRedisConnectionFactory(RedisProperties.Connection properties) throws Exception {
        return createRedisConnectionFactory(properties, false);
    }
    
    public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory, RedisProperties.Template properties, boolean initialize) {
        RedisProperties.Template config = ObjectHelper.useOrDefault(properties, RedisProperties.Template::new);
        RedisTemplate<K, V> template = RedisHelper1.createRedisTemplate(connectionFactory, config);
        if (initialize) {
            template.afterPropertiesSet();
        }
        return template;
    }
    
    public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory, RedisProperties.Template properties) {
        return createRedisTemplate(connectionFactory, properties, false);
    }
    
    /**
     * The factory built here is always initialized, whatever the flag. The flag only decides
     * whether the template itself is initialized.
     */
    public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisProperties.Connection connection, RedisProperties.Template template, boolean initialize) throws Exception {
        RedisConnectionFactory connectionFactory = createRedisConnectionFactory(connection, true);
        return createRedisTemplate(connectionFactory, template, initialize);
    }
    
    public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisProperties.Connection connection, RedisProperties.Template template) throws Exception {
        return createRedisTemplate(connection, template, false);
    }
    
    /**
     * A null key returns null without calling Redis. With prefix "a:" and key "b", the lookup key
     * is "a:b".
     */
    public static <K, V> V getValue(RedisTemplate<K, V> template, String prefix, K key) {
    	if (key != null) {
	        ValueOperations<K, V> operation = template.opsForValue();
	        if (ObjectHelper.isInstance(String.class, key) && prefix != null) {
	        	@SuppressWarnings("unchecked")
				K ckey = (K)(prefix + key + "");
	            return operation.get(ckey);
	        }
	        return operation.get(key);
    	}
    	return null;
    }
    
    public static <K, V> V getValue(RedisTemplate<K, V> template, K key) {
        return getValue(template, null, key);
    }
    
    /**
     * Does nothing if the key or the value is null. A timeout greater than zero stores the value
     * with that expiry; a null or non-positive timeout stores it with none.
     */
    public static <K, V> void setValue(RedisTemplate<K, V> template, String prefix, K key, V value, TimeValue timeout) {
    	if (key != null && value != null) {
	        ValueOperations<K, V> operation = template.opsForValue();
	        if (ObjectHelper.isInstance(String.class, key) && prefix != null) {
	        	@SuppressWarnings("unchecked")
				K ckey = (K)(prefix + key + "");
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
    
    public static <K, V> void setValue(RedisTemplate<K, V> template, K key, V value, TimeValue timeout) {
        setValue(template, null, key, value, timeout);
    }
    
    public static <K, V> void setValue(RedisTemplate<K, V> template, String prefix, K key, V value) {
        setValue(template, prefix, key, value, null);
    }
    
    public static <K, V> void setValue(RedisTemplate<K, V> template, K key, V value) {
        setValue(template, null, key, value, null);
    }
    
    /**
     * Only the first key's type decides whether to prefix. Once it is a String, every key in the
     * collection is concatenated with the prefix. Null or empty input returns an empty immutable
     * list without calling Redis.
     */
    public static <K, V> List<V> getValues(RedisTemplate<K, V> template, String prefix, Collection<K> keys) {
    	if (keys != null && !keys.isEmpty()) {
	        ValueOperations<K, V> operation = template.opsForValue();
	        if (ObjectHelper.isInstance(String.class, keys.iterator().next()) && prefix != null) {
	        	List<K> ckeys = new ArrayList<>();
	        	for (K key : keys) {
	        		@SuppressWarnings("unchecked")
					K ckey = (K)(prefix + key);
	        		ckeys.add(ckey);
	        	}
	        	return operation.multiGet(ckeys);
	        }
	        return operation.multiGet(keys);
    	}
    	return Collections.emptyList();
    }
    
    public static <K, V> List<V> getValues(RedisTemplate<K, V> template, Collection<K> keys) {
    	return getValues(template, null, keys);
    }
    
    public static <K, V> void deleteKey(RedisTemplate<K, V> template, String prefix, K key) {
    	if (key != null) {
	        if (ObjectHelper.isInstance(String.class, key) && prefix != null) {
	        	@SuppressWarnings("unchecked")
				K ckey = (K)(prefix + key);
	            template.delete(ckey);
	        } else {
	            template.delete(key);
	        }
    	}
    }

    public static <K, V> void deleteKey(RedisTemplate<K, V> template, K key) {
    	deleteKey(template, null, key);
    }
    
    /**
     * Same rule as getValues: the first key's type decides prefixing for all keys. Null or empty
     * input is a no-op.
     */
    public static <K, V> void deleteKeys(RedisTemplate<K, V> template, String prefix, Collection<K> keys) {
    	if (keys != null && !keys.isEmpty()) {
	        if (ObjectHelper.isInstance(String.class, keys.iterator().next()) && prefix != null) {
	        	List<K> ckeys = new ArrayList<>();
	        	for (K key : keys) {
	        		@SuppressWarnings("unchecked")
					K ckey = (K)(prefix + key);
	        		ckeys.add(ckey);
	        	}
	            template.delete(ckeys);
	        } else {
	            template.delete(keys);
	        }
    	}
    }    
    
    public static <K, V> void deleteKeys(RedisTemplate<K, V> template, Collection<K> keys) {
        deleteKeys(template, null, keys);
    }

    /**
     * Applies only to a MultipleRedisTemplate with a String key; otherwise the key is returned as
     * is and the index is ignored. A null or blank key throws, and so does an index below 1. With
     * index 2 and separator ":", key "abc" becomes "2:abc".
     */
    public static <K, V> K createKey(RedisTemplate<K, V> redisTemplate, Integer index, K key) {
        if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate) && ObjectHelper.isInstance(String.class, key)) {
            String tkey = ObjectHelper.useOrDefault((String)key, "");
            checkKey(tkey);
            checkIndex(index);
            String separator = ((MultipleRedisTemplate<?>)redisTemplate).getIndexSeparator();
            @SuppressWarnings("unchecked")
            K res = (K)(index + separator + tkey);
            return res;
        }
        return key;
    }
    
    /**
     * Reverses createKey and parses the text before the first separator, so "3:abc" gives 3.
     * Returns 0 for a plain template, a non-String key, or a key with no separator. A non-numeric
     * prefix also gives 0 unless throwIfError is TRUE, in which case it throws. checkIndex rejects
     * 0, so 0 can only mean "no index". A blank key throws.
     */
    public static <K, V> Integer getIndex(RedisTemplate<K, V> redisTemplate, K key) {
        if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate) && ObjectHelper.isInstance(String.class, key)) {
            String tkey = ObjectHelper.useOrDefault((String)key, "");
            checkKey(tkey);
            String separator = ((MultipleRedisTemplate<?>)redisTemplate).getIndexSeparator();
            int i = tkey.indexOf(separator);
            if (i != -1) {
                try {
                    return Integer.parseInt(tkey.substring(0, i));
                } catch (Exception e) {
                    if (Boolean.TRUE.equals(((MultipleRedisTemplate<?>)redisTemplate).getThrowIfError())) {
                        throw ErrorHelper.exception(() -> StringHelper.format("Invalid key format: {}", key));
                    }
                }
            }
        }
        return 0;
    }
    
    /**
     * A plain template, or a null template list, counts as 0.
     */
    public static <K, V> Integer getNumTemplates(RedisTemplate<K, V> redisTemplate) {
        if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
            @SuppressWarnings({ "unchecked", "rawtypes" })
            List<RedisTemplate<String, V>> redisTemplates = ((MultipleRedisTemplate)redisTemplate).getRedisTemplates();
            return redisTemplates != null ? redisTemplates.size() : 0;
        }
        return 0;
    }
    
    /**
     * Returns null for a plain template. For a multiple template the index must be 1 or more.
     */
    public static <K, V> RedisTemplate<K, V> getRedisTemplate(RedisTemplate<K, V> redisTemplate, Integer index) {
        if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
            checkIndex(index);
            @SuppressWarnings("unchecked")
			RedisTemplate<K, V> template = (RedisTemplate<K, V>)((MultipleRedisTemplate<?>)redisTemplate).getRedisTemplate(index);
            return template;
        }
        return null;
    }
    
    /**
     * Gives the same prefix createKey builds, so createPrefix(t, i) + key equals createKey(t, i,
     * key) for a non-blank key. A plain template gives "".
     */
    public static <K, V> String createPrefix(RedisTemplate<K, V> redisTemplate, Integer index) {
        if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
            checkIndex(index);
            String separator = ((MultipleRedisTemplate<?>)redisTemplate).getIndexSeparator();
            return index + separator;            
        }
        return "";
    }
    
    public static <K, V> String getSeparator(RedisTemplate<K, V> redisTemplate) {
        if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
            return ((MultipleRedisTemplate<?>)redisTemplate).getIndexSeparator();            
        }
        return null;
    }

	/**
	 * Indexes are 1-based; null or anything below 1 throws.
	 */
	private static void checkIndex(Integer index) {
		ErrorHelper.throwIf(
    		index == null || index < 1, 
    		(Callable<CharSequence>) () -> StringHelper.format("Invalid index: {}", index)
    	);
    }
    
    private static void checkKey(String key) {
    	ErrorHelper.throwBlank(key, () -> "Key required");
    }
    
    /**
     * Stores each value under its own key, and keeps the value keys as bytes in a Redis list under
     * listKey so clear can find them.
     */
    public static class ListValueBytes {
    	
    	private ListValueBytes() {}    	
    	
    	/**
    	 * Returns false if the lock key already exists. Otherwise it sets the key with no expiry,
    	 * so it stays until unlock deletes it. Check and set are one step, so one caller wins.
    	 */
    	public static boolean lock(RedisTemplate<String, byte[]> redisTemplate, String lockKey) {
    		ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
    		return Boolean.TRUE.equals(valops.setIfAbsent(lockKey, "1".getBytes()));
    	}
    	
    	public static void unlock(RedisTemplate<String, byte[]> redisTemplate, String lockKey) {
    		redisTemplate.delete(lockKey);
    	}
    	
    	/**
    	 * Pops as many entries as the size read just before. Entries pushed after that read stay
    	 * in the list. Entries are decoded with the platform charset, which must match the
    	 * encoding used in set and remove.
    	 */
    	public static void clear(RedisTemplate<String, byte[]> redisTemplate, String listKey) {
    		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
    		Long size = lisops.size(listKey);
    		if (size != null && size > 0) {
    			List<byte[]> bkeys = lisops.leftPop(listKey, size);
	    		if (bkeys != null) {
	    			StringSet skeys = new StringSet();
	    			while (!bkeys.isEmpty()) {
	    				skeys.add(new String(bkeys.remove(0)));
	    			}
	    			redisTemplate.delete(skeys);
	    			skeys.clear();
	    		}
    		}
    	}

    	/**
    	 * Removing one occurrence before pushing keeps a key listed once and moves it to the tail.
    	 * The list entry is written before the value.
    	 */
    	public static void set(RedisTemplate<String, byte[]> redisTemplate, String listKey, byte[] bytes, String valueKey) {
    		// list
    		byte[] blkey = valueKey.getBytes();
    		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
    		lisops.remove(listKey, 1, blkey);
    		lisops.rightPush(listKey, blkey);
    		// value
    		ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
    		valops.set(valueKey, bytes);
    	}
    	
    	public static byte[] get(RedisTemplate<String, byte[]> redisTemplate, String valueKey) {
    		ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
    		return valops.get(valueKey);
    	}
    	
    	/**
    	 * A StringSet drops duplicate keys, so each key's list entry is removed once. A null
    	 * listKey or no keys is a no-op.
    	 */
    	public static void remove(RedisTemplate<String, byte[]> redisTemplate, String listKey, String ...valueKeys) {
    		if (listKey != null && valueKeys != null && valueKeys.length != 0) {
	    		// value
    			StringSet vkeys = new StringSet(Arrays.asList(valueKeys));
	    		redisTemplate.delete(vkeys);
	    		// list
	    		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
	    		for (String vkey : vkeys) {
	    			lisops.remove(listKey, 1, vkey.getBytes());
	    		}
    		}
    	}
    	
    }

}

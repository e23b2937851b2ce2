/*
 * Builds Jedis-backed Redis connection factories and templates from RedisProperties settings, and
 * wraps value reads, writes, multi-gets and deletes so that a String key can take an optional
 * prefix. Connection setup goes through createConnectionFactory, which picks a standalone, cluster
 * or sentinel builder from the configured type (standalone when unset). Each builder adds an
 * optional client configuration, and pool settings are then applied to the new factory. The
 * MultipleRedisTemplate helpers build and parse keys of the form index + separator + key, where a
 * valid index is 1 or more. ListValueBytes keeps a Redis list of value keys next to their byte
 * values, so the values can be cleared together.
 */
package net.alsazo.springboot.redis;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.apache.commons.pool2.impl.EvictionPolicy;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.util.Assert;

public final class RedisHelper {

    private RedisHelper() {}
    
    /**
     * Null properties become a new RedisProperties.Connection before building. When initialize is
     * true and the factory implements InitializingBean, afterPropertiesSet runs before the factory
     * is returned. Otherwise initialization is left to the caller, for example a Spring container.
     */
    public static RedisConnectionFactory createRedisConnectionFactory(RedisProperties.Connection properties, boolean initialize) throws Exception {
        RedisProperties.Connection config = ObjectHelper.useOrDefault(properties, RedisProperties.Connection::new);
        RedisConnectionFactory connectionFactory = createConnectionFactory(config);
        if (initialize && ObjectHelper.isInstance(InitializingBean.class, connectionFactory)) {
            ((InitializingBean)connectionFactory).afterPropertiesSet();
        }
        return connectionFactory;
    }
    
    /**
     * Returns the factory without calling afterPropertiesSet.
     */
    public static RedisConnectionFactory createRedisConnectionFactory(RedisProperties.Connection properties) throws Exception {
        return createRedisConnectionFactory(properties, false);
    }
    
    /**
     * Null properties are replaced by a new RedisProperties.Template, and construction is
     * delegated to RedisHelper1.createRedisTemplate. afterPropertiesSet runs only when initialize
     * is true.
     */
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
     * The connection factory is always initialized here, whatever the flag says. The initialize
     * flag affects only the template. The factory is not returned on its own, so the caller
     * reaches it only through the template.
     */
    public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisProperties.Connection connection, RedisProperties.Template template, boolean initialize) throws Exception {
        RedisConnectionFactory connectionFactory = createRedisConnectionFactory(connection, true);
        return createRedisTemplate(connectionFactory, template, initialize);
    }
    
    public static <K, V> RedisTemplate<K, V> createRedisTemplate(RedisProperties.Connection connection, RedisProperties.Template template) throws Exception {
        return createRedisTemplate(connection, template, false);
    }
    
    /**
     * A null key returns null without contacting Redis. The prefix applies only when the key is a
     * String and the prefix is non-null: prefix "user:" with key "42" reads "user:42". Any other
     * key type is read as is, and the prefix is ignored. The cast back to K is unchecked and holds
     * only because K is String in that branch.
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
     * Nothing is written when the key or the value is null. The key is prefixed by the same rule
     * as getValue. An expiry is passed only when TimeValue.isGreaterThanZero accepts the timeout;
     * otherwise the value is set with no expiry. The overloads without a timeout pass null here.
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
     * A null or empty collection returns an empty list without calling Redis. Only the first
     * element is checked to decide on prefixing, and then every key is prefixed. For prefix "p:"
     * and keys "a", "b", multiGet receives "p:a", "p:b". The values come back in the same order as
     * the keys.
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
    
    /**
     * A null key is ignored. A String key with a non-null prefix is deleted as prefix + key; any
     * other key is deleted unchanged.
     */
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
     * Uses the same first-element rule as getValues. All keys go to a single template.delete call,
     * and nothing is sent for a null or empty collection.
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
     * Only applies to a MultipleRedisTemplate and a String key; any other key comes back
     * unchanged. With index 2, separator ":" and key "abc", the result is "2:abc". A blank key, or
     * an index that is null or below 1, fails the checks before the key is built.
     */
    public static <K, V> K createKey(RedisTemplate<K, V> redisTemplate, Integer index, K key) {
        if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate) && ObjectHelper.isInstance(String.class, key)) {
            // Turns a null key into "", so checkKey reports it as missing.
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
     * Reverses createKey by parsing the text before the first separator, so "2:abc" gives 2. The
     * result is 0 in four cases: the template is not a MultipleRedisTemplate, the key is not a
     * String, the separator is absent, or parsing fails and getThrowIfError is not TRUE. Because
     * checkIndex rejects 0, callers can read 0 as meaning no index.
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
     * Counts the templates held by a MultipleRedisTemplate. Any other template, or a null list,
     * gives 0.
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
     * Returns null for a template that is not a MultipleRedisTemplate. The index is checked to be
     * at least 1 before the lookup.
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
     * Gives the text that createKey puts before a key, such as "3:", so it can be passed as the
     * prefix argument of getValue and the other prefixed methods. For other templates it returns
     * "", and prefixing with "" leaves keys unchanged.
     */
    public static <K, V> String createPrefix(RedisTemplate<K, V> redisTemplate, Integer index) {
        if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
            checkIndex(index);
            String separator = ((MultipleRedisTemplate<?>)redisTemplate).getIndexSeparator();
            return index + separator;            
        }
        return "";
    }
    
    /**
     * Returns null, not "", for a template that is not a MultipleRedisTemplate.
     */
    public static <K, V> String getSeparator(RedisTemplate<K, V> redisTemplate) {
        if (ObjectHelper.isInstance(MultipleRedisTemplate.class, redisTemplate)) {
            return ((MultipleRedisTemplate<?>)redisTemplate).getIndexSeparator();            
        }
        return null;
    }

	/**
	 * Indexes start at 1. Zero and negative values are rejected, which keeps 0 free as the "no
	 * index" result of getIndex.
	 */
	private static void checkIndex(Integer index) {
		ErrorHelper.throwIf(
    		index == null || index < 1, 
    		() -> StringHelper.format("Invalid index: {}", index)
    	);
    }
    
    private static void checkKey(String key) {
    	ErrorHelper.throwBlank(key, () -> "Key required");
    }
    
    /**
     * Each method takes a RedisTemplate<String, byte[]>. The list at listKey holds the value keys
     * encoded with the platform default charset, and each value is stored at its own key. set and
     * clear must use the same encoding so that decoded entries name real keys.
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
    	
    	/**
    	 * Deletes the lock key unconditionally, so any caller can release it, not just the one
    	 * that won lock.
    	 */
    	public static void unlock(RedisTemplate<String, byte[]> redisTemplate, String lockKey) {
    		redisTemplate.delete(lockKey);
    	}
    	
    	/**
    	 * The list length is read first, and then that many entries are popped in one leftPop
    	 * call. An entry pushed between the two calls stays in the list. Each popped entry is
    	 * decoded back to its value key, and all of these keys are deleted in one call.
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
    	 * valueKey must be non-null, because getBytes is called on it. One existing copy of the
    	 * key is removed before the key is pushed to the tail. Re-setting a key therefore moves it
    	 * to the end instead of adding a second entry. The list update and the value write are
    	 * separate commands, and the value is stored with no expiry.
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
    	
    	/**
    	 * Returns null when the value key does not exist; the list is not read.
    	 */
    	public static byte[] get(RedisTemplate<String, byte[]> redisTemplate, String valueKey) {
    		ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
    		return valops.get(valueKey);
    	}
    	
    	/**
    	 * Does nothing when listKey is null or no value keys are given. The values are deleted
    	 * first. Then one list entry is removed for each distinct key, encoded the same way as in
    	 * set.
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

	/**
	 * A null type falls back to STANDALONE, so the switch never sees null. Any other number throws
	 * an Exception naming the type. Pool settings are applied after the factory is built, for
	 * every type.
	 */
	static RedisConnectionFactory createConnectionFactory(RedisProperties.Connection properties) throws Exception {
		Integer type = ObjectHelper.useOrDefault(properties.getType(), RedisProperties.Type.STANDALONE);
		JedisConnectionFactory connectionFactory = null;
		switch (type) {
			case RedisProperties.Type.STANDALONE:
				connectionFactory = createStandaloneConnectionFactory(properties);
				break;
			case RedisProperties.Type.CLUSTER:
				connectionFactory = createClusterConnectionFactory(properties);
				break;
			case RedisProperties.Type.SENTINEL:
				connectionFactory = createSentinelConnectionFactory(properties);
				break;
			default: 
				throw new Exception("Unsupported 'redis.type': " + type);
		}
		updateConnectionFactoryPool(connectionFactory, properties);
		return connectionFactory;
	}
	
	/**
	 * An explicit TRUE requires a client section and fails an assertion without one. An explicit
	 * FALSE disables the client even when a section is present. When the flag is unset, the client
	 * is enabled exactly when a section exists.
	 */
	private static boolean isEnableClient(RedisProperties.Connection properties) {
		boolean enable = false;
		if (properties.getEnableClient() != null) {
			if (Boolean.TRUE.equals(properties.getEnableClient())) {
				Assert.notNull(properties.getClient(), "'redis.client' required");
				enable = true;
			}
		} else {
			enable = properties.getClient() != null;
		}
		return enable;
	}
	
	/**
	 * A null result makes the builders use the JedisConnectionFactory constructor without a client
	 * configuration. An empty name and timeouts of zero or less are not set on the builder, so the
	 * builder keeps its defaults.
	 */
	private static JedisClientConfiguration createClientConfig(RedisProperties.Connection properties) {
		if (isEnableClient(properties)) {
			RedisProperties.Client client = properties.getClient();
			JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
			String clientName = ObjectHelper.useOrDefault(client.getClientName(), "");
			ObjectHelper.runIf(!clientName.isEmpty(), () -> builder.clientName(clientName));
			Integer connectTimeoutMillis = ObjectHelper.useOrDefault(client.getConnectTimeoutMillis(), 0);
			ObjectHelper.runIf(connectTimeoutMillis > 0, () -> builder.connectTimeout(Duration.ofMillis(connectTimeoutMillis)));
			Integer readTimeoutMillis = ObjectHelper.useOrDefault(client.getReadTimeoutMillis(), 0);
			ObjectHelper.runIf(readTimeoutMillis > 0, () -> builder.readTimeout(Duration.ofMillis(readTimeoutMillis)));
			ObjectHelper.runIf(Boolean.TRUE.equals(client.getUsePooling()), () -> builder.usePooling());
			ObjectHelper.runIf(Boolean.TRUE.equals(client.getUseSsl()), () -> builder.useSsl());
			return builder.build();
		}
		return null;
	}
	
	/**
	 * The host is trimmed and must be non-empty. The port must be 0 or more; a missing port
	 * becomes -1 and fails. The database is set only when it is 0 or more, and the password only
	 * when it is non-empty.
	 */
	private static JedisConnectionFactory createStandaloneConnectionFactory(RedisProperties.Connection properties) {
		RedisProperties.Standalone standalone = properties.getStandalone();
		Assert.notNull(standalone, "'redis.standalone' required");
		String host = ObjectHelper.<String>useOrDefault(standalone.getHost(), "").trim();
		Assert.hasLength(host, "'redis.standalone.host' required");
		Integer port = ObjectHelper.<Integer>useOrDefault(standalone.getPort(), -1);
		Assert.isTrue(port > -1, "Invalid 'redis.standalone.port': " + port);
		Integer database = ObjectHelper.<Integer>useOrDefault(standalone.getDatabase(), -1);
		String password = ObjectHelper.<String>useOrDefault(standalone.getPassword(), "");
		
		RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
		config.setHostName(host);
		config.setPort(port);
		ObjectHelper.runIf(database > -1, () -> config.setDatabase(database));
		ObjectHelper.runIf(!password.isEmpty(), () -> config.setPassword(RedisPassword.of(password)));
		
		JedisClientConfiguration clientCfg = createClientConfig(properties);
		
		// Uses the client configuration only when createClientConfig produced one.
		return ObjectHelper.<JedisConnectionFactory>callOrElse(
			clientCfg != null,
			() -> new JedisConnectionFactory(config, clientCfg),
			() -> new JedisConnectionFactory(config)
		);
	}
	
	/**
	 * Node entries are "host:port" strings. Blank entries are skipped, and at least one node must
	 * remain. An entry without a colon fails on split[1], and a non-numeric port fails in
	 * Integer.valueOf. For example, " node-a : 7000 " becomes host "node-a" with port 7000.
	 */
	private static JedisConnectionFactory createClusterConnectionFactory(RedisProperties.Connection properties) {
		RedisProperties.Cluster cluster = properties.getCluster();
		Assert.notNull(cluster, "'redis.cluster' required");
		List<String> inodes = ObjectHelper.useOrDefault(cluster.getNodes(), ArrayList<String>::new);
		Set<RedisNode> nodes = new HashSet<RedisNode>();
		for (String inode : inodes) {
			inode = inode.trim();
			if (inode.isEmpty()) {
				continue;
			}
			String[] split = inode.split(":");
			nodes.add(new RedisNode(split[0].trim(), Integer.valueOf(split[1].trim())));
		}
		Assert.isTrue(!nodes.isEmpty(), "'redis.cluster.nodes' required");
		// Max redirects is set only when it is positive. A missing or zero value keeps the library
		// default.
		Integer maxRedirects = ObjectHelper.<Integer>useOrDefault(cluster.getMaxRedirects(), 0);
		String password = ObjectHelper.<String>useOrDefault(cluster.getPassword(), "");
		
		RedisClusterConfiguration config = new RedisClusterConfiguration();
		config.setClusterNodes(nodes);
		ObjectHelper.runIf(maxRedirects > 0, () -> config.setMaxRedirects(maxRedirects));
		ObjectHelper.runIf(!password.isEmpty(), () -> config.setPassword(RedisPassword.of(password)));
		
		JedisClientConfiguration clientCfg = createClientConfig(properties);
		
		return ObjectHelper.<JedisConnectionFactory>callOrElse(
			clientCfg != null,
			() -> new JedisConnectionFactory(config, clientCfg),
			() -> new JedisConnectionFactory(config)
		);
	}
	
	/**
	 * Node entries are parsed as in the cluster builder. The database, password and master name
	 * are each set only when they are given. No assertion requires a master name.
	 */
	private static JedisConnectionFactory createSentinelConnectionFactory(RedisProperties.Connection properties) {
		RedisProperties.Sentinel sentinel = properties.getSentinel();
		Assert.notNull(sentinel, "'redis.sentinel' required");
		List<String> inodes = ObjectHelper.useOrDefault(sentinel.getNodes(), ArrayList<String>::new);
		Set<RedisNode> nodes = new HashSet<RedisNode>();
		for (String inode : inodes) {
			inode = inode.trim();
			if (inode.isEmpty()) {
				continue;
			}
			String[] split = inode.split(":");
			nodes.add(new RedisNode(split[0].trim(), Integer.valueOf(split[1].trim())));
		}
		Assert.isTrue(!nodes.isEmpty(), "'redis.sentinel.nodes' required");
		Integer database = ObjectHelper.<Integer>useOrDefault(sentinel.getDatabase(), -1);
		String password = ObjectHelper.<String>useOrDefault(sentinel.getPassword(), "");
		String master = ObjectHelper.<String>useOrDefault(sentinel.getMaster(), "");
		
		RedisSentinelConfiguration config = new RedisSentinelConfiguration();
		config.setSentinels(nodes);
		ObjectHelper.runIf(database > -1, () -> config.setDatabase(database));
		ObjectHelper.runIf(!password.isEmpty(), () -> config.setPassword(RedisPassword.of(password)));
		ObjectHelper.runIf(!master.isEmpty(), () -> config.setMaster(master));
		
		JedisClientConfiguration clientCfg = createClientConfig(properties);
		
		return ObjectHelper.<JedisConnectionFactory>callOrElse(
			clientCfg != null,
			() -> new JedisConnectionFactory(config, clientCfg),
			() -> new JedisConnectionFactory(config)
		);
	}
	
	
	/**
	 * Follows the same rule as isEnableClient, applied to the pool flag and the pool section.
	 */
	private static boolean isEnablePool(RedisProperties.Connection properties) {
		boolean enable = false;
		if (properties.getEnablePool() != null) {
			if (Boolean.TRUE.equals(properties.getEnablePool())) {
				Assert.notNull(properties.getPool(), "'redis.pool' required");
				enable = true;
			}
		} else {
			enable = properties.getPool() != null;
		}
		return enable;
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static void updateConnectionFactoryPool(JedisConnectionFactory connectionFactory, RedisProperties.Connection properties) {
		if (!isEnablePool(properties)) {
			return;
		}
		RedisProperties.Pool pool = properties.getPool();
		GenericObjectPoolConfig<?> config = connectionFactory.getPoolConfig();
		
		// Each setting is copied only when it is provided. Flags are copied when they are
		// non-null. Names are copied only when they are non-empty. Numeric limits are copied only
		// when they are positive, so a configured 0 for maxIdle or minIdle keeps the existing
		// value. The eviction policy is copied only when the object is an EvictionPolicy.
		ObjectHelper.runIf(pool.getBlockWhenExhausted() != null, () -> config.setBlockWhenExhausted(pool.getBlockWhenExhausted()));
		ObjectHelper.runIf(ObjectHelper.isInstance(EvictionPolicy.class, pool.getEvictionPolicy()), () -> config.setEvictionPolicy((EvictionPolicy) pool.getEvictionPolicy()));
		ObjectHelper.runIf(pool.getEvictionPolicyClassName() != null && !pool.getEvictionPolicyClassName().isEmpty(), () -> config.setEvictionPolicyClassName(pool.getEvictionPolicyClassName()));
		ObjectHelper.runIf(pool.getFairness() != null, () -> config.setFairness(pool.getFairness()));
		ObjectHelper.runIf(pool.getJmxEnabled() != null, () -> config.setJmxEnabled(pool.getJmxEnabled()));
		ObjectHelper.runIf(pool.getJmxNameBase() != null && !pool.getJmxNameBase().isEmpty(), () -> config.setJmxNameBase(pool.getJmxNameBase()));
		ObjectHelper.runIf(pool.getJmxNamePrefix() != null && !pool.getJmxNamePrefix().isEmpty(), () -> config.setJmxNamePrefix(pool.getJmxNamePrefix()));
		ObjectHelper.runIf(pool.getLifo() != null, () -> config.setLifo(pool.getLifo()));
		ObjectHelper.runIf(pool.getMaxIdle() != null && pool.getMaxIdle() > 0, () -> config.setMaxIdle(pool.getMaxIdle()));
		ObjectHelper.runIf(pool.getMaxTotal() != null && pool.getMaxTotal() > 0, () -> config.setMaxTotal(pool.getMaxTotal()));
		ObjectHelper.runIf(pool.getMinIdle() != null && pool.getMinIdle() > 0, () -> config.setMinIdle(pool.getMinIdle()));
		ObjectHelper.runIf(pool.getNumTestsPerEvictionRun() != null && pool.getNumTestsPerEvictionRun() > 0, () -> config.setNumTestsPerEvictionRun(pool.getNumTestsPerEvictionRun()));
		ObjectHelper.runIf(pool.getTestOnBorrow() != null, () -> config.setTestOnBorrow(pool.getTestOnBorrow()));
		ObjectHelper.runIf(pool.getTestOnCreate() != null, () -> config.setTestOnCreate(pool.getTestOnCreate()));
		ObjectHelper.runIf(pool.getTestOnReturn() != null, () -> config.setTestOnReturn(pool.getTestOnReturn()));
		ObjectHelper.runIf(pool.getTestWhileIdle() != null, () -> config.setTestWhileIdle(pool.getTestWhileIdle()));
		
		// Runs last, after the setters above, with the same config and pool.
		DepreHelper.updatePoolConfig(config, pool);
	}

}

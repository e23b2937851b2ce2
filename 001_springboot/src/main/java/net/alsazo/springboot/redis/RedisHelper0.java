package net.alsazo.springboot.redis;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alsazo.springboot.helper.ObjectHelper;

import org.apache.commons.pool2.impl.EvictionPolicy;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.springframework.data.redis.connection.RedisClusterConfiguration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.connection.RedisNode;
import org.springframework.data.redis.connection.RedisPassword;
import org.springframework.data.redis.connection.RedisSentinelConfiguration;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisClientConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.util.Assert;

/**
 * Builds Jedis connection factories from RedisProperties.Connection for standalone, cluster or
 * sentinel setups.
 */
final class RedisHelper0 {

	private RedisHelper0() {}
	
	/**
	 * A null type counts as 0 (standalone); any value other than 0, 1 or 2 throws.
	 */
	static RedisConnectionFactory createConnectionFactory(RedisProperties.Connection properties) throws Exception {
		Integer type = ObjectHelper.useOrDefault(properties.getType(), 0);
		JedisConnectionFactory connectionFactory = null;
		switch (type) {
			case 0: // standalone
				connectionFactory = createStandaloneConnectionFactory(properties);
				break;
			case 1: // cluster
				connectionFactory = createClusterConnectionFactory(properties);
				break;
			case 2: // sentinel
				connectionFactory = createSentinelConnectionFactory(properties);
				break;
			default: 
				throw new Exception("Unsupported 'redis.type': " + type);
		}
		// Pool settings are applied after the factory exists, because they are written into the
		// factory's own pool config.
		updateConnectionFactoryPool(connectionFactory, properties);
		return connectionFactory;
	}
	
	/**
	 * An explicit enableClient flag wins. True requires a client section, and false disables it
	 * even when one is present. When the flag is null, a client section alone enables it.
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
	 * Returns null when disabled, so callers use the single-argument factory constructor. An empty
	 * name and zero or negative timeouts are left unset rather than passed on.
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
	
	private static JedisConnectionFactory createStandaloneConnectionFactory(RedisProperties.Connection properties) {
		RedisProperties.Standalone standalone = properties.getStandalone();
		Assert.notNull(standalone, "'redis.standalone' required");
		String host = ObjectHelper.<String>useOrDefault(standalone.getHost(), "").trim();
		Assert.hasLength(host, "'redis.standalone.host' required");
		// A null port becomes -1 and fails the check; port 0 still passes.
		Integer port = ObjectHelper.<Integer>useOrDefault(standalone.getPort(), -1);
		Assert.isTrue(port > -1, "Invalid 'redis.standalone.port': " + port);
		// A null or negative database keeps the configuration's default index.
		Integer database = ObjectHelper.<Integer>useOrDefault(standalone.getDatabase(), -1);
		String password = ObjectHelper.<String>useOrDefault(standalone.getPassword(), "");
		
		RedisStandaloneConfiguration config = new RedisStandaloneConfiguration();
		config.setHostName(host);
		config.setPort(port);
		ObjectHelper.runIf(database > -1, () -> config.setDatabase(database));
		ObjectHelper.runIf(!password.isEmpty(), () -> config.setPassword(RedisPassword.of(password)));
		
		JedisClientConfiguration clientCfg = createClientConfig(properties);
		
		return ObjectHelper.<JedisConnectionFactory>callOrElse(
			clientCfg != null,
			() -> new JedisConnectionFactory(config, clientCfg),
			() -> new JedisConnectionFactory(config)
		);
	}
	
	private static JedisConnectionFactory createClusterConnectionFactory(RedisProperties.Connection properties) {
		RedisProperties.Cluster cluster = properties.getCluster();
		Assert.notNull(cluster, "'redis.cluster' required");
		// Entries are "host:port", e.g. " node1 : 7000 " gives host "node1", port 7000. Blank
		// entries are skipped. An entry without ':' throws ArrayIndexOutOfBoundsException, a
		// non-numeric port throws NumberFormatException, and text after a second ':' is ignored.
		List<String> inodes = ObjectHelper.useOrDefault(cluster.getNodes(), ArrayList<String>::new);
		// Collected into a set, so a repeated node is only added once.
		Set<RedisNode> nodes = new HashSet<RedisNode>();
		for (String inode : inodes) {
			inode = inode.trim();
			if (inode.isEmpty()) {
				continue;
			}
			String[] split = inode.split(":");
			nodes.add(new RedisNode(split[0].trim(), Integer.valueOf(split[1].trim())));
		}
		// Checked after parsing, so a list holding only blank entries fails here too.
		Assert.isTrue(!nodes.isEmpty(), "'redis.cluster.nodes' required");
		// Zero or negative leaves the library's redirect limit in place.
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
	
	private static JedisConnectionFactory createSentinelConnectionFactory(RedisProperties.Connection properties) {
		RedisProperties.Sentinel sentinel = properties.getSentinel();
		Assert.notNull(sentinel, "'redis.sentinel' required");
		// Same "host:port" parsing and failure rules as the cluster node list.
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
		// An empty master name is not set on the configuration.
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
	 * Same rule as isEnableClient: an explicit flag wins, true requires a pool section, and null
	 * means enabled only if a pool section exists.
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
		// With pooling disabled the factory's pool config keeps its own defaults.
		if (!isEnablePool(properties)) {
			return;
		}
		RedisProperties.Pool pool = properties.getPool();
		GenericObjectPoolConfig<?> config = connectionFactory.getPoolConfig();
		
		// Only non-null values are copied, so every unset property keeps the pool config default.
		ObjectHelper.runIf(pool.getBlockWhenExhausted() != null, () -> config.setBlockWhenExhausted(pool.getBlockWhenExhausted()));
		// Only an EvictionPolicy instance is applied; a value of any other type is ignored without
		// error.
		ObjectHelper.runIf(ObjectHelper.isInstance(EvictionPolicy.class, pool.getEvictionPolicy()), () -> config.setEvictionPolicy((EvictionPolicy) pool.getEvictionPolicy()));
		ObjectHelper.runIf(pool.getEvictionPolicyClassName() != null && !pool.getEvictionPolicyClassName().isEmpty(), () -> config.setEvictionPolicyClassName(pool.getEvictionPolicyClassName()));
		ObjectHelper.runIf(pool.getFairness() != null, () -> config.setFairness(pool.getFairness()));
		ObjectHelper.runIf(pool.getJmxEnabled() != null, () -> config.setJmxEnabled(pool.getJmxEnabled()));
		ObjectHelper.runIf(pool.getJmxNameBase() != null && !pool.getJmxNameBase().isEmpty(), () -> config.setJmxNameBase(pool.getJmxNameBase()));
		ObjectHelper.runIf(pool.getJmxNamePrefix() != null && !pool.getJmxNamePrefix().isEmpty(), () -> config.setJmxNamePrefix(pool.getJmxNamePrefix()));
		ObjectHelper.runIf(pool.getLifo() != null, () -> config.setLifo(pool.getLifo()));
		// Counts must be positive to be copied, so zero or negative values here cannot override
		// the defaults.
		ObjectHelper.runIf(pool.getMaxIdle() != null && pool.getMaxIdle() > 0, () -> config.setMaxIdle(pool.getMaxIdle()));
		ObjectHelper.runIf(pool.getMaxTotal() != null && pool.getMaxTotal() > 0, () -> config.setMaxTotal(pool.getMaxTotal()));
		ObjectHelper.runIf(pool.getMinIdle() != null && pool.getMinIdle() > 0, () -> config.setMinIdle(pool.getMinIdle()));
		ObjectHelper.runIf(pool.getNumTestsPerEvictionRun() != null && pool.getNumTestsPerEvictionRun() > 0, () -> config.setNumTestsPerEvictionRun(pool.getNumTestsPerEvictionRun()));
		ObjectHelper.runIf(pool.getTestOnBorrow() != null, () -> config.setTestOnBorrow(pool.getTestOnBorrow()));
		ObjectHelper.runIf(pool.getTestOnCreate() != null, () -> config.setTestOnCreate(pool.getTestOnCreate()));
		ObjectHelper.runIf(pool.getTestOnReturn() != null, () -> config.setTestOnReturn(pool.getTestOnReturn()));
		ObjectHelper.runIf(pool.getTestWhileIdle() != null, () -> config.setTestWhileIdle(pool.getTestWhileIdle()));
		
		DepreHelper.updatePoolConfig(config, pool);
	}

	
}

/*
 * Turns a set of Redis settings into a Jedis-backed RedisConnectionFactory and, optionally, a
 * RedisTemplate on top of it. createConnectionFactory reads the numeric type to choose standalone,
 * cluster or sentinel. It has the matching nested holder validate its fields and build the Spring
 * Data Redis configuration, then passes that to the JedisConnectionFactory constructor, with a
 * client configuration when one is enabled. Client settings must be built before the factory
 * because the constructor takes them. Pool settings are applied afterwards because they change the
 * factory's own pool configuration in place. Null fields throughout mean "not set", so library
 * defaults stay in force.
 */
package net.alsazo.springboot.redis;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.alsazo.springboot.exception.CommonException;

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
import org.springframework.data.redis.core.RedisTemplate;

public class RedisProperties {

	/**
	 * Numeric topology code matching the Type constants; when null, createConnectionFactory uses
	 * STANDALONE.
	 */
	private Integer type;
	private Standalone standalone;
	private Cluster cluster;
	private Sentinel sentinel;
	/**
	 * Three-state switch: TRUE requires pool to be set, FALSE ignores pool even if it is set, and
	 * null enables pooling only when pool is present.
	 */
	private Boolean enablePool;
	private Pool pool;
	/**
	 * Same three-state rule as enablePool, applied to client: TRUE demands a Client, FALSE ignores
	 * it, and null uses it only when present.
	 */
	private Boolean enableClient;
	private Client client;
	private Boolean testOnStartup;
	
	/**
	 * Create connection factory with configuration properties values
	 * @return Connection factory
	 * @throws CommonException Exception
	 */
	public RedisConnectionFactory createConnectionFactory() throws CommonException {
		// Leaves the factory uninitialized, so it must be initialized later, for example by
		// registering it as a Spring bean so the container calls afterPropertiesSet.
		return createConnectionFactory(false);
	}
	
	/**
	 * Create Redis connector with configuration properties values
	 * @param initialize Initialize connection
	 * @return Redis connection factory
	 * @throws CommonException Exception
	 */
	public RedisConnectionFactory createConnectionFactory(boolean initialize) throws CommonException {
		try {
			// Default when no type is configured, so a holder with only standalone settings works
			// without setting type.
			Integer rtype = Type.STANDALONE;
			if (type != null) {
				rtype = type;
			}
			// Resolves the client flag. For example, enableClient=null with a client set gives
			// true, while enableClient=FALSE with a client set gives false.
			boolean isEnableClient = false;
			if (enableClient != null) {
				if (Boolean.TRUE.equals(enableClient)) {
					// This message does not reach the caller as a direct throw; the catch at the
					// end wraps it in another CommonException.
					if (client == null) {
						throw new CommonException("redis.client is required");
					}
					isEnableClient = true;
				}
			} else {
				isEnableClient = client != null;
			}
			// Built before the switch because every topology branch passes the same client
			// configuration to its constructor.
			JedisClientConfiguration clientConfig = null;
			if (isEnableClient) {
				clientConfig = client.createConfig();
			}
			JedisConnectionFactory connectionFactory = null;
			// Switching on the Integer unboxes it; rtype can't be null here because it falls back
			// to STANDALONE above.
			switch (rtype) {
				case Type.STANDALONE:
					if (standalone == null) {
						throw new CommonException("redis.standalone is required");
					}
					RedisStandaloneConfiguration standaloneConfiguration = standalone.createConfig();
					// The single-argument constructors leave the Jedis client settings at the
					// library defaults.
					if (isEnableClient) {
						connectionFactory = new JedisConnectionFactory(standaloneConfiguration, clientConfig);
					} else {
						connectionFactory = new JedisConnectionFactory(standaloneConfiguration);
					}
					break;
				case Type.CLUSTER:
					if (cluster == null) {
						throw new CommonException("redis.cluster is required");
					}
					RedisClusterConfiguration clusterConfiguration = cluster.createConfig();
					if (isEnableClient) {
						connectionFactory = new JedisConnectionFactory(clusterConfiguration, clientConfig);
					} else {
						connectionFactory = new JedisConnectionFactory(clusterConfiguration);
					}
					break;
				case Type.SENTINEL:
					if (sentinel == null) {
						throw new CommonException("redis.sentinel is required");
					}
					RedisSentinelConfiguration sentinelConfiguration = sentinel.createConfig();
					if (isEnableClient) {
						connectionFactory = new JedisConnectionFactory(sentinelConfiguration, clientConfig);
					} else {
						connectionFactory = new JedisConnectionFactory(sentinelConfiguration);
					}
					break;
				// Any code other than 1, 2 or 3 ends here. For example, type=4 fails with
				// "Unsupported redis.type: 4".
				default:
					throw new CommonException("Unsupported redis.type: " + rtype);
			}
			// Pool enabling follows the same three-state rule as the client flag, using enablePool
			// and pool.
			boolean isEnablePool = false;
			if (enablePool != null) {
				if (Boolean.TRUE.equals(enablePool)) {
					if (pool == null) {
						throw new CommonException("redis.pool is required");
					}
					isEnablePool = true;
				}
			} else {
				isEnablePool = pool != null;
			}
			if (isEnablePool) {
				// Runs after the factory exists because it overwrites fields of the factory's own
				// pool configuration object; fields left null in Pool keep their current values.
				pool.updatePoolConfig(connectionFactory.getPoolConfig());
			}
			// afterPropertiesSet makes the factory build its underlying client. When initialize is
			// false, that step is left to the caller or the container.
			if (initialize) {
				if (connectionFactory instanceof InitializingBean) {
					((InitializingBean)connectionFactory).afterPropertiesSet();
				}
			}
			return connectionFactory;
		} catch (Exception e) {
			// Every exception from the body, including the CommonExceptions thrown above, is
			// rethrown as a new CommonException with the original as its cause.
			throw new CommonException(e);
		}
	}
	
	/**
	 * Only the connection factory is set, so serializers and other template options stay at
	 * RedisTemplate's defaults. The generic key and value types are inferred from the call site.
	 */
	public <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory, boolean initialize) {
		RedisTemplate<K, V> template = new RedisTemplate<>();
		template.setConnectionFactory(connectionFactory);
		// afterPropertiesSet finishes the template's setup. Without it, the template must be
		// initialized elsewhere before use.
		if (initialize) {
			template.afterPropertiesSet();
		}
		return template;
	}
	
	/**
	 * Returns an uninitialized template.
	 */
	public <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory) {
		return createRedisTemplate(connectionFactory, false);
	}
	
	/**
	 * One flag drives both steps: the factory is built and, if requested, initialized before the
	 * template is created and initialized on top of it.
	 */
	public <K, V> RedisTemplate<K, V> createRedisTemplate(boolean initialize) throws CommonException {
		RedisConnectionFactory connectionFactory = createConnectionFactory(initialize);
		return createRedisTemplate(connectionFactory, initialize);
	}
	
	/**
	 * Integer codes accepted by the type field, matched by the switch in createConnectionFactory.
	 */
	public static final class Type {
		private Type() {}
		public static final int STANDALONE 	= 1;
		public static final int CLUSTER 	= 2;
		public static final int SENTINEL 	= 3;
	}
	
	public static class Standalone {
		
		/**
		 * Trimmed before use and must not be blank.
		 */
		private String host;
		/**
		 * Must be positive; there is no default port.
		 */
		private Integer port;
		/**
		 * Optional; when null, the configuration's default database index is kept.
		 */
		private Integer database;
		/**
		 * An empty string is treated the same as null, so no password is set.
		 */
		private String password;
		
		public RedisStandaloneConfiguration createConfig() throws CommonException {
			// Mapping null to an empty string lets one isEmpty check reject null, empty and
			// whitespace-only hosts alike.
			String rhost = host != null ? host.trim() : "";
			if (rhost.isEmpty()) {
				throw new CommonException("redis.standalone.host is required");
			}
			// For example, port 6379 passes, while 0, -1 or null are rejected with the same
			// message.
			Integer rport = port;
			if (rport == null || rport.intValue() <= 0) {
				throw new CommonException("redis.standalone.port is required or invalid value");
			}
			RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration();
			configuration.setHostName(rhost);
			configuration.setPort(rport);
			if (database != null) {
				configuration.setDatabase(database);
			}
			// RedisPassword.of wraps the plain text; an empty value is skipped so that no password
			// is set at all.
			if (password != null && !password.isEmpty()) {
				configuration.setPassword(RedisPassword.of(password));
			}
			return configuration;
		}

		// getter and setter
		
		public void setHost(final String host) {
			this.host = host;
		}
		public void setPort(final Integer port) {
			this.port = port;
		}
		public void setDatabase(final Integer database) {
			this.database = database;
		}
		public void setPassword(final String password) {
			this.password = password;
		}

		public String getHost() {
			return host;
		}
		public Integer getPort() {
			return port;
		}
		public Integer getDatabase() {
			return database;
		}
		public String getPassword() {
			return password;
		}
		
	}
	
	public static class Cluster {
		
		/**
		 * Entries use the form host:port, and whitespace around each part is allowed.
		 */
		private List<String> nodes;
		/**
		 * Applied only when it is a positive number; otherwise the cluster configuration keeps its
		 * default.
		 */
		private Integer maxRedirects;
		private String password;
		
		/**
		 * Validates the node list, parses each entry into a RedisNode and returns a cluster
		 * configuration with optional redirect limit and password.
		 */
		public RedisClusterConfiguration createConfig() throws CommonException {
			// A list holding only blank entries passes this check but produces an empty node set.
			if (nodes == null || nodes.isEmpty()) {
				throw new CommonException("redis.cluster.nodes is required");
			}
			// The nodes are collected into a HashSet, so the order of the configured list is not
			// kept.
			Set<RedisNode> rnodes = new HashSet<>();
			for (String node : nodes) {
				node = node.trim();
				if (node.isEmpty()) {
					continue;
				}
				// The first piece is the host and the second the port. An entry without a colon
				// makes split[1] throw, and a non-numeric port makes Integer.valueOf throw; both
				// surface as CommonException from createConnectionFactory.
				String[] split = node.split(":");
				rnodes.add(new RedisNode(split[0].trim(), Integer.valueOf(split[1].trim())));
			}
			RedisClusterConfiguration configuration = new RedisClusterConfiguration();
			configuration.setClusterNodes(rnodes);
			if (maxRedirects != null && maxRedirects.intValue() > 0) {
				configuration.setMaxRedirects(maxRedirects);
			}
			if (password != null && !password.isEmpty()) {
				configuration.setPassword(RedisPassword.of(password));
			}
			return configuration;
		}

		// getter and setter
		public void setNodes(final List<String> nodes) {
			this.nodes = nodes;
		}
		public void setMaxRedirects(final Integer maxRedirects) {
			this.maxRedirects = maxRedirects;
		}
		public void setPassword(final String password) {
			this.password = password;
		}

		public List<String> getNodes() {
			return nodes;
		}
		public Integer getMaxRedirects() {
			return maxRedirects;
		}
		public String getPassword() {
			return password;
		}
		
	}
	
	public static class Sentinel {
		
		/**
		 * These are the sentinel processes' addresses, parsed with the same host:port rules as
		 * Cluster.nodes.
		 */
		private List<String> nodes;
		/**
		 * The master name is set only when non-empty.
		 */
		private String master;
		private Integer database;
		private String password;
		
		public RedisSentinelConfiguration createConfig() throws CommonException {
			if (nodes == null || nodes.isEmpty()) {
				throw new CommonException("redis.sentinel.nodes is required");
			}
			// Parsing matches Cluster.createConfig: entries are trimmed, blanks are skipped, the
			// entry is split on colons, and the second piece becomes the port.
			Set<RedisNode> rnodes = new HashSet<>();
			for (String node : nodes) {
				node = node.trim();
				if (node.isEmpty()) {
					continue;
				}
				String[] split = node.split(":");
				rnodes.add(new RedisNode(split[0].trim(), Integer.valueOf(split[1].trim())));
			}
			RedisSentinelConfiguration configuration = new RedisSentinelConfiguration();
			configuration.setSentinels(rnodes);
			// When null, the sentinel configuration keeps its default database index.
			if (database != null) {
				configuration.setDatabase(database);
			}
			if (password != null && !password.isEmpty()) {
				configuration.setPassword(RedisPassword.of(password));
			}
			// An empty or null master leaves the configuration without a master name.
			if (master != null && !master.isEmpty()) {
				configuration.setMaster(master);
			}
			return configuration;
		}

		// getter and setter
		public void setNodes(final List<String> nodes) {
			this.nodes = nodes;
		}
		public void setMaster(final String master) {
			this.master = master;
		}
		public void setDatabase(final Integer database) {
			this.database = database;
		}
		public void setPassword(final String password) {
			this.password = password;
		}

		public List<String> getNodes() {
			return nodes;
		}
		public String getMaster() {
			return master;
		}
		public Integer getDatabase() {
			return database;
		}
		public String getPassword() {
			return password;
		}
		
	}

	public static class Pool {
		
		/**
		 * Each field mirrors a GenericObjectPoolConfig setting of the same name; null means "keep
		 * the value already in the target config".
		 */
		private Boolean blockWhenExhausted;
	    private EvictionPolicy evictionPolicy;
	    private String evictionPolicyClassName;
	    private Long evictorShutdownTimeoutMillis;
	    private Boolean fairness;
	    private Boolean jmxEnabled;
	    private String jmxNameBase;
	    private String jmxNamePrefix;
	    private Boolean lifo;
	    private Integer maxIdle;
	    private Integer maxTotal;
	    private Long maxWaitMillis;
	    private Long minEvictableIdleTimeMillis;
	    private Integer minIdle;
	    private Integer numTestsPerEvictionRun;
	    private Long softMinEvictableIdleTimeMillis;
	    private Boolean testOnBorrow;
	    private Boolean testOnCreate;
	    private Boolean testOnReturn;
	    private Boolean testWhileIdle;
	    private Long timeBetweenEvictionRunsMillis;
	    
	    /**
	     * Copies only the values that are set onto the given config, so repeated calls overlay
	     * rather than reset.
	     */
	    public void updatePoolConfig(GenericObjectPoolConfig<?> poolConfig) {
	    	if (blockWhenExhausted != null) {
	    		poolConfig.setBlockWhenExhausted(blockWhenExhausted);
	    	}
	    	if (evictionPolicy != null) {
	    		poolConfig.setEvictionPolicy(evictionPolicy);
	    	}
	    	// String settings are applied only when non-empty, so an empty string leaves the
	    	// existing value in place.
	    	if (evictionPolicyClassName != null && !evictionPolicyClassName.isEmpty()) {
	    		poolConfig.setEvictionPolicyClassName(evictionPolicyClassName);
	    	}
	    	if (fairness != null) {
	    		poolConfig.setFairness(fairness);
	    	}
	    	if (jmxEnabled != null) {
	    		poolConfig.setJmxEnabled(jmxEnabled);
	    	}
	    	if (jmxNameBase != null && !jmxNameBase.isEmpty()) {
	    		poolConfig.setJmxNameBase(jmxNameBase);
	    	}
	    	if (jmxNamePrefix != null && !jmxNamePrefix.isEmpty()) {
	    		poolConfig.setJmxNamePrefix(jmxNamePrefix);
	    	}
	    	if (lifo != null) {
	    		poolConfig.setLifo(lifo);
	    	}
	    	// Count limits are applied only when greater than zero. For example, maxIdle=0 or
	    	// maxTotal=-1 leaves the pool's current limit unchanged.
	    	if (maxIdle != null && maxIdle > 0) {
	    		poolConfig.setMaxIdle(maxIdle);
	    	}
	    	if (maxTotal != null && maxTotal > 0) {
	    		poolConfig.setMaxTotal(maxTotal);
	    	}
	    	if (minIdle != null && minIdle > 0) {
	    		poolConfig.setMinIdle(minIdle);
	    	}
	    	if (numTestsPerEvictionRun != null && numTestsPerEvictionRun > 0) {
	    		poolConfig.setNumTestsPerEvictionRun(numTestsPerEvictionRun);
	    	}
	    	// Millisecond values have no range check here; any non-null value, including zero or a
	    	// negative number, is passed straight to the pool config.
	    	if (evictorShutdownTimeoutMillis != null) {
	    		poolConfig.setEvictorShutdownTimeoutMillis(evictorShutdownTimeoutMillis);
	    	}
	    	if (maxWaitMillis != null) {
	    		poolConfig.setMaxWaitMillis(maxWaitMillis);
	    	}
	    	if (minEvictableIdleTimeMillis != null) {
	    		poolConfig.setMinEvictableIdleTimeMillis(minEvictableIdleTimeMillis);
	    	}
	    	if (softMinEvictableIdleTimeMillis != null) {
	    		poolConfig.setSoftMinEvictableIdleTimeMillis(softMinEvictableIdleTimeMillis);
	    	}
	    	if (timeBetweenEvictionRunsMillis != null) {
	    		poolConfig.setTimeBetweenEvictionRunsMillis(timeBetweenEvictionRunsMillis);
	    	}
	    	if (testOnBorrow != null) {
	    		poolConfig.setTestOnBorrow(testOnBorrow);
	    	}
	    	if (testOnCreate != null) {
	    		poolConfig.setTestOnCreate(testOnCreate);
	    	}
	    	if (testOnReturn != null) {
	    		poolConfig.setTestOnReturn(testOnReturn);
	    	}
	    	if (testWhileIdle != null) {
	    		poolConfig.setTestWhileIdle(testWhileIdle);
	    	}
	    }
	    
	    // getter and setter
		public void setBlockWhenExhausted(final Boolean blockWhenExhausted) {
			this.blockWhenExhausted = blockWhenExhausted;
		}
		public void setEvictionPolicy(final EvictionPolicy evictionPolicy) {
			this.evictionPolicy = evictionPolicy;
		}
		public void setEvictionPolicyClassName(final String evictionPolicyClassName) {
			this.evictionPolicyClassName = evictionPolicyClassName;
		}
		public void setEvictorShutdownTimeoutMillis(final Long evictorShutdownTimeoutMillis) {
			this.evictorShutdownTimeoutMillis = evictorShutdownTimeoutMillis;
		}
		public void setFairness(final Boolean fairness) {
			this.fairness = fairness;
		}
		public void setJmxEnabled(final Boolean jmxEnabled) {
			this.jmxEnabled = jmxEnabled;
		}
		public void setJmxNameBase(final String jmxNameBase) {
			this.jmxNameBase = jmxNameBase;
		}
		public void setJmxNamePrefix(final String jmxNamePrefix) {
			this.jmxNamePrefix = jmxNamePrefix;
		}
		public void setLifo(final Boolean lifo) {
			this.lifo = lifo;
		}
		public void setMaxIdle(final Integer maxIdle) {
			this.maxIdle = maxIdle;
		}
		public void setMaxTotal(final Integer maxTotal) {
			this.maxTotal = maxTotal;
		}
		public void setMaxWaitMillis(final Long maxWaitMillis) {
			this.maxWaitMillis = maxWaitMillis;
		}
		public void setMinEvictableIdleTimeMillis(final Long minEvictableIdleTimeMillis) {
			this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
		}
		public void setMinIdle(final Integer minIdle) {
			this.minIdle = minIdle;
		}
		public void setNumTestsPerEvictionRun(final Integer numTestsPerEvictionRun) {
			this.numTestsPerEvictionRun = numTestsPerEvictionRun;
		}
		public void setSoftMinEvictableIdleTimeMillis(final Long softMinEvictableIdleTimeMillis) {
			this.softMinEvictableIdleTimeMillis = softMinEvictableIdleTimeMillis;
		}
		public void setTestOnBorrow(final Boolean testOnBorrow) {
			this.testOnBorrow = testOnBorrow;
		}
		public void setTestOnCreate(final Boolean testOnCreate) {
			this.testOnCreate = testOnCreate;
		}
		public void setTestOnReturn(final Boolean testOnReturn) {
			this.testOnReturn = testOnReturn;
		}
		public void setTestWhileIdle(final Boolean testWhileIdle) {
			this.testWhileIdle = testWhileIdle;
		}
		public void setTimeBetweenEvictionRunsMillis(final Long timeBetweenEvictionRunsMillis) {
			this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
		}
		
		public Boolean getBlockWhenExhausted() {
			return blockWhenExhausted;
		}
		public EvictionPolicy getEvictionPolicy() {
			return evictionPolicy;
		}
		public String getEvictionPolicyClassName() {
			return evictionPolicyClassName;
		}
		public Long getEvictorShutdownTimeoutMillis() {
			return evictorShutdownTimeoutMillis;
		}
		public Boolean getFairness() {
			return fairness;
		}
		public Boolean getJmxEnabled() {
			return jmxEnabled;
		}
		public String getJmxNameBase() {
			return jmxNameBase;
		}
		public String getJmxNamePrefix() {
			return jmxNamePrefix;
		}
		public Boolean getLifo() {
			return lifo;
		}
		public Integer getMaxIdle() {
			return maxIdle;
		}
		public Integer getMaxTotal() {
			return maxTotal;
		}
		public Long getMaxWaitMillis() {
			return maxWaitMillis;
		}
		public Long getMinEvictableIdleTimeMillis() {
			return minEvictableIdleTimeMillis;
		}
		public Integer getMinIdle() {
			return minIdle;
		}
		public Integer getNumTestsPerEvictionRun() {
			return numTestsPerEvictionRun;
		}
		public Long getSoftMinEvictableIdleTimeMillis() {
			return softMinEvictableIdleTimeMillis;
		}
		public Boolean getTestOnBorrow() {
			return testOnBorrow;
		}
		public Boolean getTestOnCreate() {
			return testOnCreate;
		}
		public Boolean getTestOnReturn() {
			return testOnReturn;
		}
		public Boolean getTestWhileIdle() {
			return testWhileIdle;
		}
		public Long getTimeBetweenEvictionRunsMillis() {
			return timeBetweenEvictionRunsMillis;
		}
		
	}
	
	public static class Client {
		
		/**
		 * Set only when non-empty.
		 */
		private String clientName;
		/**
		 * Milliseconds; applied only when positive, so 0 or a negative value keeps the builder's
		 * default timeout.
		 */
		private Integer connectTimeout;
		private Integer readTimeout;
		private Boolean usePooling;
		private Boolean useSsl;
		
		/**
		 * Starts from a fresh JedisClientConfiguration builder and applies only the settings that
		 * are present.
		 */
		public JedisClientConfiguration createConfig() {
			JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
			if (clientName != null && !clientName.isEmpty()) {
				builder.clientName(clientName);
			}
			// For example, connectTimeout=2000 becomes Duration.ofMillis(2000), a two-second
			// connect timeout; readTimeout follows the same rule.
			if (connectTimeout != null && connectTimeout.intValue() > 0) {
				builder.connectTimeout(Duration.ofMillis(connectTimeout.intValue()));
			}
			if (readTimeout != null && readTimeout.intValue() > 0) {
				builder.readTimeout(Duration.ofMillis(readTimeout.intValue()));
			}
			// Only an explicit TRUE turns pooling or SSL on; null and FALSE both leave the builder
			// as it is.
			if (Boolean.TRUE.equals(usePooling)) {
				builder.usePooling();
			}
			if (Boolean.TRUE.equals(useSsl)) {
				builder.useSsl();
			}
			return builder.build();
		}
		
		// getter and setter
		public void setClientName(final String clientName) {
			this.clientName = clientName;
		}
		public void setConnectTimeout(final Integer connectTimeout) {
			this.connectTimeout = connectTimeout;
		}
		public void setReadTimeout(final Integer readTimeout) {
			this.readTimeout = readTimeout;
		}
		public void setUsePooling(final Boolean usePooling) {
			this.usePooling = usePooling;
		}
		public void setUseSsl(final Boolean useSsl) {
			this.useSsl = useSsl;
		}
		
		public String getClientName() {
			return clientName;
		}
		public Integer getConnectTimeout() {
			return connectTimeout;
		}
		public Integer getReadTimeout() {
			return readTimeout;
		}
		public Boolean getUsePooling() {
			return usePooling;
		}
		public Boolean getUseSsl() {
			return useSsl;
		}
		
	}
	
	// getter and setter
	public void setType(final Integer type) {
		// The raw code is stored without checks; an unsupported value such as 4 is accepted here
		// and rejected only when createConnectionFactory runs.
		this.type = type;
	}
	public void setStandalone(final Standalone standalone) {
		this.standalone = standalone;
	}
	public void setCluster(final Cluster cluster) {
		this.cluster = cluster;
	}
	public void setSentinel(final Sentinel sentinel) {
		this.sentinel = sentinel;
	}
	public void setEnablePool(final Boolean enablePool) {
		this.enablePool = enablePool;
	}
	public void setPool(final Pool pool) {
		this.pool = pool;
	}
	public void setEnableClient(final Boolean enableClient) {
		this.enableClient = enableClient;
	}
	public void setClient(final Client client) {
		this.client = client;
	}
	public void setTestOnStartup(final Boolean testOnStartup) {
		this.testOnStartup = testOnStartup;
	}

	public Integer getType() {
		return type;
	}
	public Standalone getStandalone() {
		return standalone;
	}
	public Cluster getCluster() {
		return cluster;
	}
	public Sentinel getSentinel() {
		return sentinel;
	}
	public Boolean getEnablePool() {
		return enablePool;
	}
	public Pool getPool() {
		return pool;
	}
	public Boolean getEnableClient() {
		return enableClient;
	}
	public Client getClient() {
		return client;
	}
	public Boolean getTestOnStartup() {
		return testOnStartup;
	}
	
}

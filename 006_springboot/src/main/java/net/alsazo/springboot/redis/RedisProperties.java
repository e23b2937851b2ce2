/*
 * Binds Redis connection settings and turns them into a Jedis connection factory and a
 * RedisTemplate. createConnectionFactory picks the mode from type, standalone when unset, and asks
 * the matching Standalone, Cluster or Sentinel section for its Spring configuration. It may
 * combine that with a Client configuration, then copies Pool settings into the factory's pool
 * config. Client and Pool share one rule: an enable flag of true demands the section, false
 * ignores it, and null enables it only when the section is present. With initialize set,
 * afterPropertiesSet runs on the factory and the template; otherwise the caller must see to it.
 */
package net.alsazo.springboot.redis;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
	 * Mode code compared against the Type constants; null falls back to STANDALONE.
	 */
	private Integer type;
	private Standalone standalone;
	private Cluster cluster;
	private Sentinel sentinel;
	
	/**
	 * Optional switch for the pool section, resolved by the tri-state rule in
	 * createConnectionFactory.
	 */
	private Boolean enablePool;
	private Pool pool;
	
	/**
	 * Optional switch for the client section, resolved the same way as enablePool.
	 */
	private Boolean enableClient;
	private Client client;
	
	private Boolean testOnStartup;
	
	/**
	 * Builds the factory without initializing it, so afterPropertiesSet is left to the caller or
	 * the Spring container.
	 */
	public RedisConnectionFactory createConnectionFactory() throws Exception {
		return createConnectionFactory(false);
	}
	
	/**
	 * Failures are plain Exceptions that name the property at fault. For example, type 2 with no
	 * cluster section gives "redis.cluster is required", and type 4 gives "Unsupported redis.type:
	 * 4". The factory returned is always a JedisConnectionFactory.
	 */
	public RedisConnectionFactory createConnectionFactory(boolean initialize) throws Exception {
		Integer rtype = Type.STANDALONE;
		if (type != null) {
			rtype = type;
		}
		// Tri-state resolution: enableClient TRUE with no client throws, FALSE ignores a
		// configured client, and null uses the client only when one is set.
		boolean isEnableClient = false;
		if (enableClient != null) {
			// Boolean.TRUE.equals avoids unboxing, so FALSE falls through both branches and leaves
			// the client off.
			if (Boolean.TRUE.equals(enableClient)) {
				if (client == null) {
					throw new Exception("redis.client is required");
				}
				isEnableClient = true;
			}
		} else {
			isEnableClient = (client != null);
		}
		// Built before the mode switch so each branch only has to choose between the one-argument
		// and two-argument JedisConnectionFactory constructors.
		JedisClientConfiguration clientConfig = null;
		if (isEnableClient) {
			clientConfig = client.createConfig();
		}
		JedisConnectionFactory connectionFactory = null;
		// Switching on the Integer unboxes it; rtype cannot be null here because of the default
		// above.
		switch (rtype) {
			case Type.STANDALONE:
				// Only the section for the chosen mode is checked, so sections for other modes may
				// be null or incomplete.
				if (standalone == null) {
					throw new Exception("redis.standalone is required");
				}
				RedisStandaloneConfiguration standaloneConfiguration = standalone.createConfig();
				if (isEnableClient) {
					connectionFactory = new JedisConnectionFactory(standaloneConfiguration, clientConfig);
				} else {
					connectionFactory = new JedisConnectionFactory(standaloneConfiguration);
				}
				break;
			case Type.CLUSTER:
				if (cluster == null) {
					throw new Exception("redis.cluster is required");
				}
				RedisClusterConfiguration clusterConfiguration = cluster.createConfig();
				if (isEnableClient) {
					connectionFactory =  new JedisConnectionFactory(clusterConfiguration, clientConfig);
				} else {
					connectionFactory =  new JedisConnectionFactory(clusterConfiguration);
				}
				break;
			case Type.SENTINEL:
				if (sentinel == null) {
					throw new Exception("redis.sentinel is required");
				}
				RedisSentinelConfiguration sentinelConfiguration = sentinel.createConfig();
				if (isEnableClient) {
					connectionFactory =  new JedisConnectionFactory(sentinelConfiguration, clientConfig);
				} else {
					connectionFactory =  new JedisConnectionFactory(sentinelConfiguration);
				}
				break;
			default: 
				throw new Exception("Unsupported redis.type: " + rtype);
		}
		// Same tri-state rule as the client flag, applied to the pool section.
		boolean isEnablePool = false;
		if (enablePool != null) {
			if (Boolean.TRUE.equals(enablePool)) {
				if (pool == null) {
					throw new Exception("redis.pool is required");
				}
				isEnablePool = true;
			}
		} else {
			isEnablePool = (pool != null);
		}
		// Pool values are written into the factory's own pool config after construction and before
		// the optional afterPropertiesSet below, so they are in place when the factory is
		// initialized.
		if (isEnablePool) {
			pool.updatePoolConfig(connectionFactory.getPoolConfig());
		}
		// When initialize is false this step is skipped; a factory registered as a Spring bean
		// receives the call from the container instead.
		if (initialize) {
			if (connectionFactory instanceof InitializingBean) {
				((InitializingBean) connectionFactory).afterPropertiesSet();
			}
		}
		return connectionFactory;
	}

	/**
	 * Creates a template bound to the given factory. With initialize true, afterPropertiesSet sets
	 * up its defaults, such as serializers, so it is usable at once; otherwise the caller or
	 * container must call it.
	 */
	public <K, V> RedisTemplate<K, V> createRedisTemplate(
		RedisConnectionFactory connectionFactory,
		boolean initialize
	) {
		RedisTemplate<K, V> template = new RedisTemplate<K, V>();
		template.setConnectionFactory(connectionFactory);
		if (initialize) {
			template.afterPropertiesSet();
		}
		return template;
	}

	public <K, V> RedisTemplate<K, V> createRedisTemplate(RedisConnectionFactory connectionFactory) {
		return createRedisTemplate(connectionFactory, false);
	}
	
	/**
	 * One flag drives both steps: with true, both the factory and the template are initialized;
	 * with false, neither is.
	 */
	public <K, V> RedisTemplate<K, V> createRedisTemplate(boolean initialize) throws Exception {
		RedisConnectionFactory connectionFactory = createConnectionFactory(initialize);
		return createRedisTemplate(connectionFactory, initialize);
	}
	
	public void setType(Integer type) {
		this.type = type;
	}

	public void setStandalone(Standalone standalone) {
		this.standalone = standalone;
	}

	public void setCluster(Cluster cluster) {
		this.cluster = cluster;
	}

	public void setSentinel(Sentinel sentinel) {
		this.sentinel = sentinel;
	}

	public void setEnablePool(Boolean enablePool) {
		this.enablePool = enablePool;
	}

	public void setPool(Pool pool) {
		this.pool = pool;
	}
	
	public void setEnableClient(Boolean enableClient) {
		this.enableClient = enableClient;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public void setTestOnStartup(Boolean testOnStartup) {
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
	
	/**
	 * =================================================================
	 * ==[ STANDALONE ]=================================================
	 * =================================================================
	 */
	public static class Standalone {
		
		private String host;
		private Integer port;
		private Integer database;
		private String password;
		
		/**
		 * Host is trimmed and must not be empty. Port must be positive, so null, 0 and -1 all
		 * throw. Database and password are set only when given, which leaves the configuration
		 * defaults otherwise; an empty password counts as absent.
		 */
		public RedisStandaloneConfiguration createConfig() throws Exception {
			String rhost = (host != null ? host.trim() : "");
			if (rhost.isEmpty()) {
				throw new Exception("redis.standalone.host is required");
			}
			Integer rport = port;
			if (rport == null || rport <= 0) {
				throw new Exception("redis.standalone.port is required or invalid value");
			}
			RedisStandaloneConfiguration configuration = new RedisStandaloneConfiguration();
			configuration.setHostName(rhost);
			configuration.setPort(rport);
			if (database != null) {
				configuration.setDatabase(database);
			}
			if (password != null && !password.isEmpty()) {
				configuration.setPassword(RedisPassword.of(password));
			}
			return configuration;
		}

		public void setHost(String host) {
			this.host = host;
		}

		public void setPort(Integer port) {
			this.port = port;
		}

		public void setDatabase(Integer database) {
			this.database = database;
		}

		public void setPassword(String password) {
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
	
	/**
	 * =================================================================
	 * ==[ CLUSTER ]====================================================
	 * =================================================================
	 */
	public static class Cluster {
		
		private List<String> nodes;
		private Integer maxRedirects;
		private String password;
		
		/**
		 * Each entry is host:port. Entries are trimmed and blank ones skipped; the rest are split
		 * on the colon with both halves trimmed, so " node-a : 7000 " gives host node-a and port
		 * 7000. Nodes go into a set, so list order is not kept, and a list of only blank entries
		 * passes the emptiness check yet yields no nodes.
		 */
		public RedisClusterConfiguration createConfig() throws Exception {
			if (nodes == null || nodes.isEmpty()) {
				throw new Exception("redis.cluster.nodes is required");
			}
			Set<RedisNode> rnodes = new HashSet<RedisNode>();
			for (String node : nodes) {
				node = node.trim();
				if (node.isEmpty()) {
					continue;
				}
				String[] split = node.split(":");
				rnodes.add(new RedisNode(split[0].trim(), Integer.valueOf(split[1].trim())));
			}
			RedisClusterConfiguration configuration = new RedisClusterConfiguration();
			configuration.setClusterNodes(rnodes);
			// maxRedirects is applied only when positive; null or 0 keeps the configuration
			// default.
			if (maxRedirects != null && maxRedirects > 0) {
				configuration.setMaxRedirects(maxRedirects);
			}
			if (password != null && !password.isEmpty()) {
				configuration.setPassword(RedisPassword.of(password));
			}
			return configuration;
		}
		
		public void setNodes(List<String> nodes) {
			this.nodes = nodes;
		}
		
		public void setMaxRedirects(Integer maxRedirects) {
			this.maxRedirects = maxRedirects;
		}

		public void setPassword(String password) {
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
	
	/**
	 * =================================================================
	 * ==[ SENTINEL ]===================================================
	 * =================================================================
	 */
	public static class Sentinel {
		
		private List<String> nodes;
		private String master;
		private Integer database;
		private String password;
		
		/**
		 * Parses sentinel addresses exactly as Cluster.createConfig does. Database and password
		 * follow the Standalone rules, and master is set only when it is non-empty.
		 */
		public RedisSentinelConfiguration createConfig() throws Exception {
			if (nodes == null || nodes.isEmpty()) {
				throw new Exception("redis.sentinel.nodes is required");
			}
			Set<RedisNode> rnodes = new HashSet<RedisNode>();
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
			if (database != null) {
				configuration.setDatabase(database);
			}
			if (password != null && !password.isEmpty()) {
				configuration.setPassword(RedisPassword.of(password));
			}
			if (master != null && !master.isEmpty()) {
				configuration.setMaster(master);
			}
			return configuration;
		}
		
		public void setNodes(List<String> nodes) {
			this.nodes = nodes;
		}

		public void setMaster(String master) {
			this.master = master;
		}
		
		public void setDatabase(Integer database) {
			this.database = database;
		}
		
		public void setPassword(String password) {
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
	
	/**
	 * =================================================================
	 * ==[ POOL ]=======================================================
	 * =================================================================
	 */
	public static class Pool { // Default value: org.apache.commons.pool2.impl.BaseObjectPoolConfig

		/**
		 * Every field is boxed so that null can mean "keep the value already in the target pool
		 * config".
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
		 * Overlays only the values that are set onto the given config. Booleans and the policy
		 * object apply when non-null, strings when non-empty, and counts only when positive.
		 * Fields not handled here, including all the millisecond values, are not copied in this
		 * method; the pool object is passed on with the config to DepreHelper.updatePoolConfig at
		 * the end.
		 */
		public void updatePoolConfig(GenericObjectPoolConfig<?> poolConfig) {
			if (blockWhenExhausted != null) {
				poolConfig.setBlockWhenExhausted(blockWhenExhausted);
			}
			if (evictionPolicy != null) {
				poolConfig.setEvictionPolicy(evictionPolicy);
			}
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
			// The positive-only rule means, for example, that maxTotal 16 is written while
			// maxTotal 0 or -1 is skipped and the existing value stays.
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
			// Runs last, so anything it writes is applied after the values set above.
			DepreHelper.updatePoolConfig(poolConfig, this);
		}

		public void setBlockWhenExhausted(Boolean blockWhenExhausted) {
			this.blockWhenExhausted = blockWhenExhausted;
		}

		public void setEvictionPolicy(EvictionPolicy evictionPolicy) {
			this.evictionPolicy = evictionPolicy;
		}

		public void setEvictionPolicyClassName(String evictionPolicyClassName) {
			this.evictionPolicyClassName = evictionPolicyClassName;
		}

		public void setEvictorShutdownTimeoutMillis(Long evictorShutdownTimeoutMillis) {
			this.evictorShutdownTimeoutMillis = evictorShutdownTimeoutMillis;
		}

		public void setFairness(Boolean fairness) {
			this.fairness = fairness;
		}

		public void setJmxEnabled(Boolean jmxEnabled) {
			this.jmxEnabled = jmxEnabled;
		}

		public void setJmxNameBase(String jmxNameBase) {
			this.jmxNameBase = jmxNameBase;
		}

		public void setJmxNamePrefix(String jmxNamePrefix) {
			this.jmxNamePrefix = jmxNamePrefix;
		}

		public void setLifo(Boolean lifo) {
			this.lifo = lifo;
		}

		public void setMaxIdle(Integer maxIdle) {
			this.maxIdle = maxIdle;
		}

		public void setMaxTotal(Integer maxTotal) {
			this.maxTotal = maxTotal;
		}

		public void setMaxWaitMillis(Long maxWaitMillis) {
			this.maxWaitMillis = maxWaitMillis;
		}

		public void setMinEvictableIdleTimeMillis(Long minEvictableIdleTimeMillis) {
			this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
		}

		public void setMinIdle(Integer minIdle) {
			this.minIdle = minIdle;
		}

		public void setNumTestsPerEvictionRun(Integer numTestsPerEvictionRun) {
			this.numTestsPerEvictionRun = numTestsPerEvictionRun;
		}

		public void setSoftMinEvictableIdleTimeMillis(Long softMinEvictableIdleTimeMillis) {
			this.softMinEvictableIdleTimeMillis = softMinEvictableIdleTimeMillis;
		}

		public void setTestOnBorrow(Boolean testOnBorrow) {
			this.testOnBorrow = testOnBorrow;
		}

		public void setTestOnCreate(Boolean testOnCreate) {
			this.testOnCreate = testOnCreate;
		}

		public void setTestOnReturn(Boolean testOnReturn) {
			this.testOnReturn = testOnReturn;
		}

		public void setTestWhileIdle(Boolean testWhileIdle) {
			this.testWhileIdle = testWhileIdle;
		}

		public void setTimeBetweenEvictionRunsMillis(Long timeBetweenEvictionRunsMillis) {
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
	
	/**
	 * =================================================================
	 * ==[ CLIENT ]=====================================================
	 * =================================================================
	 */
	public static class Client {
		
		private String clientName;
		private Integer connectTimeout;
		private Integer readTimeout;
		private Boolean usePooling;
		private Boolean useSsl;
		
		/**
		 * Starts from the builder's defaults and changes only what is set. Timeouts are in
		 * milliseconds, so connectTimeout 2000 becomes Duration.ofMillis(2000), two seconds; zero
		 * or negative timeouts are ignored. Pooling and SSL are turned on only by an explicit
		 * TRUE, and null or FALSE leaves the builder as it was.
		 */
		public JedisClientConfiguration createConfig() {
			JedisClientConfiguration.JedisClientConfigurationBuilder builder = JedisClientConfiguration.builder();
			if (clientName != null && !clientName.isEmpty()) {
				builder.clientName(clientName);
			}
			if (connectTimeout != null && connectTimeout > 0) {
				builder.connectTimeout(Duration.ofMillis(connectTimeout));
			}
			if (readTimeout != null && readTimeout > 0) {
				builder.readTimeout(Duration.ofMillis(readTimeout));
			}
			if (Boolean.TRUE.equals(usePooling)) {
				builder.usePooling();
			}
			if (Boolean.TRUE.equals(useSsl)) {
				builder.useSsl();
			}
			return builder.build();
		}

		public void setClientName(String clientName) {
			this.clientName = clientName;
		}

		public void setConnectTimeout(Integer connectTimeout) {
			this.connectTimeout = connectTimeout;
		}

		public void setReadTimeout(Integer readTimeout) {
			this.readTimeout = readTimeout;
		}

		public void setUsePooling(Boolean usePooling) {
			this.usePooling = usePooling;
		}

		public void setUseSsl(Boolean useSsl) {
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
	
	/**
	 * =================================================================
	 * ==[ TYPE ]=======================================================
	 * =================================================================
	 */
	public static final class Type {
		
		public static final int STANDALONE = 1;
		public static final int CLUSTER = 2;
		public static final int SENTINEL = 3;
		
		/**
		 * Private so this holder of constants cannot be instantiated.
		 */
		private Type() {}
	}
	
}

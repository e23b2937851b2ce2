/*
 * Groups Redis template and connection settings into nested, serializable holder classes whose
 * setters each return their own instance, so a whole settings tree can be built in one chained
 * expression. RedisProperties holds one Template and one Connection. Connection in turn holds the
 * Standalone, Cluster and Sentinel variants, an optional Pool and Client, and an Integer type that
 * can be compared with the constants in Type. Every field is a reference type that stays null
 * until set, so readers must treat null as not configured, and no setter checks its input.
 */
package net.alsazo.springboot.redis;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class RedisProperties implements Serializable{

	private static final long serialVersionUID = 7270959183306137829L;

	@Getter private Template template;
	@Getter private Connection connection;
	
	/**
	 * Stores the given object itself, not a copy, so later changes made to that Template through
	 * its own setters also show up here.
	 */
	public RedisProperties setTemplate(Template template) {
		this.template = template;
		return this;
	}

	public RedisProperties setConnection(Connection connection) {
		this.connection = connection;
		return this;
	}


	/**
	 * Client-side connection options; the Integer millisecond timeouts are stored exactly as
	 * given, since no setter bounds their sign or size.
	 */
	public static class Client implements Serializable {

		private static final long serialVersionUID = -2871017090220589654L;
		
		@Getter private String clientName;
		@Getter private Integer connectTimeoutMillis;
		@Getter private Integer readTimeoutMillis;
		@Getter private Boolean usePooling;
		@Getter private Boolean useSsl;


		public Client setClientName(String clientName) {
			this.clientName = clientName;
			return this;
		}

		public Client setConnectTimeoutMillis(Integer connectTimeoutMillis) {
			this.connectTimeoutMillis = connectTimeoutMillis;
			return this;
		}

		public Client setReadTimeoutMillis(Integer readTimeoutMillis) {
			this.readTimeoutMillis = readTimeoutMillis;
			return this;
		}

		public Client setUsePooling(Boolean usePooling) {
			this.usePooling = usePooling;
			return this;
		}

		public Client setUseSsl(Boolean useSsl) {
			this.useSsl = useSsl;
			return this;
		}

	}

	/**
	 * Pool tuning values stored verbatim: durations are Long milliseconds and counts are Integer,
	 * all null until set, and nothing relates minIdle, maxIdle and maxTotal to one another.
	 */
	public static class Pool implements Serializable {

		private static final long serialVersionUID = -7974894801961010877L;
		
		@Getter private Boolean blockWhenExhausted;
		/**
		 * Transient and typed as Object, so any policy object may be stored, but it is dropped on
		 * serialization, leaving only evictionPolicyClassName in the serialized copy.
		 */
		@Getter private transient Object evictionPolicy;
		@Getter private String evictionPolicyClassName;
		@Getter private Long evictorShutdownTimeoutMillis;
		@Getter private Boolean fairness;
		@Getter private Boolean jmxEnabled;
		@Getter private String jmxNameBase;
		@Getter private String jmxNamePrefix;
		@Getter private Boolean lifo;
		@Getter private Integer maxIdle;
		@Getter private Integer maxTotal;
		@Getter private Long maxWaitMillis;
		@Getter private Long minEvictableIdleTimeMillis;
		@Getter private Integer minIdle;
		@Getter private Integer numTestsPerEvictionRun;
		@Getter private Long softMinEvictableIdleTimeMillis;
		@Getter private Boolean testOnBorrow;
		@Getter private Boolean testOnCreate;
		@Getter private Boolean testOnReturn;
		@Getter private Boolean testWhileIdle;
		@Getter private Long timeBetweenEvictionRunsMillis;


		public Pool setBlockWhenExhausted(Boolean blockWhenExhausted) {
			this.blockWhenExhausted = blockWhenExhausted;
			return this;
		}

		public Pool setEvictionPolicy(Object evictionPolicy) {
			this.evictionPolicy = evictionPolicy;
			return this;
		}

		public Pool setEvictionPolicyClassName(String evictionPolicyClassName) {
			this.evictionPolicyClassName = evictionPolicyClassName;
			return this;
		}

		public Pool setEvictorShutdownTimeoutMillis(Long evictorShutdownTimeoutMillis) {
			this.evictorShutdownTimeoutMillis = evictorShutdownTimeoutMillis;
			return this;
		}

		public Pool setFairness(Boolean fairness) {
			this.fairness = fairness;
			return this;
		}

		public Pool setJmxEnabled(Boolean jmxEnabled) {
			this.jmxEnabled = jmxEnabled;
			return this;
		}

		public Pool setJmxNameBase(String jmxNameBase) {
			this.jmxNameBase = jmxNameBase;
			return this;
		}

		public Pool setJmxNamePrefix(String jmxNamePrefix) {
			this.jmxNamePrefix = jmxNamePrefix;
			return this;
		}

		public Pool setLifo(Boolean lifo) {
			this.lifo = lifo;
			return this;
		}

		public Pool setMaxIdle(Integer maxIdle) {
			this.maxIdle = maxIdle;
			return this;
		}

		public Pool setMaxTotal(Integer maxTotal) {
			this.maxTotal = maxTotal;
			return this;
		}

		public Pool setMaxWaitMillis(Long maxWaitMillis) {
			this.maxWaitMillis = maxWaitMillis;
			return this;
		}

		public Pool setMinEvictableIdleTimeMillis(Long minEvictableIdleTimeMillis) {
			this.minEvictableIdleTimeMillis = minEvictableIdleTimeMillis;
			return this;
		}

		public Pool setMinIdle(Integer minIdle) {
			this.minIdle = minIdle;
			return this;
		}

		public Pool setNumTestsPerEvictionRun(Integer numTestsPerEvictionRun) {
			this.numTestsPerEvictionRun = numTestsPerEvictionRun;
			return this;
		}

		public Pool setSoftMinEvictableIdleTimeMillis(Long softMinEvictableIdleTimeMillis) {
			this.softMinEvictableIdleTimeMillis = softMinEvictableIdleTimeMillis;
			return this;
		}

		public Pool setTestOnBorrow(Boolean testOnBorrow) {
			this.testOnBorrow = testOnBorrow;
			return this;
		}

		public Pool setTestOnCreate(Boolean testOnCreate) {
			this.testOnCreate = testOnCreate;
			return this;
		}

		public Pool setTestOnReturn(Boolean testOnReturn) {
			this.testOnReturn = testOnReturn;
			return this;
		}

		public Pool setTestWhileIdle(Boolean testWhileIdle) {
			this.testWhileIdle = testWhileIdle;
			return this;
		}

		public Pool setTimeBetweenEvictionRunsMillis(Long timeBetweenEvictionRunsMillis) {
			this.timeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
			return this;
		}

	}

	/**
	 * Sentinel-mode settings: a list of node strings, a master name, a database index and a
	 * password, with no format check on any node string.
	 */
	public static class Sentinel implements Serializable {

		private static final long serialVersionUID = 4600401007190504442L;
		
		/**
		 * Either the caller's list from setNodes or an ArrayList created by the first addNode
		 * call; it stays null if neither ran.
		 */
		@Getter private List<String> nodes;
		@Getter private String master;
		@Getter private Integer database;
		@Getter private String password;


		public Sentinel setNodes(List<String> nodes) {
			this.nodes = nodes;
			return this;
		}

		/**
		 * Appends one node, ignoring null so no null entry enters the list, and creates the list
		 * on first use; for example addNode("a").addNode(null).addNode("b") yields [a, b]. If
		 * setNodes supplied an unmodifiable list, the add throws UnsupportedOperationException.
		 */
		public Sentinel addNode(String node) {
			if (node != null) {
				if (nodes == null) {
					nodes = new ArrayList<>();
				}
				nodes.add(node);
			}
			return this;
		}

		public Sentinel setMaster(String master) {
			this.master = master;
			return this;
		}

		public Sentinel setDatabase(Integer database) {
			this.database = database;
			return this;
		}

		public Sentinel setPassword(String password) {
			this.password = password;
			return this;
		}

	}

	/**
	 * Same node-list handling as Sentinel, plus an Integer maxRedirects that no setter bounds.
	 */
	public static class Cluster implements Serializable {

		private static final long serialVersionUID = -4619811197251487574L;
		
		@Getter private List<String> nodes;
		@Getter private Integer maxRedirects;
		@Getter private String password;


		public Cluster setNodes(List<String> nodes) {
			this.nodes = nodes;
			return this;
		}

		/**
		 * Skips null nodes and lazily creates the ArrayList, as Sentinel.addNode does; a later
		 * setNodes call replaces everything added here.
		 */
		public Cluster addNode(String node) {
			if (node != null) {
				if (nodes == null) {
					nodes = new ArrayList<>();
				}
				nodes.add(node);
			}
			return this;
		}

		public Cluster setMaxRedirects(Integer maxRedirects) {
			this.maxRedirects = maxRedirects;
			return this;
		}

		public Cluster setPassword(String password) {
			this.password = password;
			return this;
		}

	}

	/**
	 * Single-server address fields; port and database are boxed, so an unset value reads as null
	 * rather than 0.
	 */
	public static class Standalone implements Serializable {

		private static final long serialVersionUID = 1815314719811626819L;
		
		@Getter private String host;
		@Getter private Integer port;
		@Getter private Integer database;
		@Getter private String password;
		
		
		public Standalone setHost(String host) {
			this.host = host;
			return this;
		}

		public Standalone setPort(Integer port) {
			this.port = port;
			return this;
		}

		public Standalone setDatabase(Integer database) {
			this.database = database;
			return this;
		}

		public Standalone setPassword(String password) {
			this.password = password;
			return this;
		}

	}

	/**
	 * Carries all three address variants at once, and nothing here ties type to which of
	 * standalone, cluster or sentinel is filled. enablePool and enableClient are stored apart from
	 * pool and client, so a reader must check both the flag and the object.
	 */
	public static class Connection implements Serializable {

		private static final long serialVersionUID = -7971165352659849388L;
		
		/**
		 * The int constants in Type give the three codes 0, 1 and 2; the setter accepts any
		 * Integer here, including null.
		 */
		@Getter private Integer type;
		@Getter private Standalone standalone;
		@Getter private Cluster cluster;
		@Getter private Sentinel sentinel;
		@Getter private Boolean enablePool;
		@Getter private Pool pool;
		@Getter private Boolean enableClient;
		@Getter private Client client;

		public Connection setType(Integer type) {
			this.type = type;
			return this;
		}

		public Connection setStandalone(Standalone standalone) {
			this.standalone = standalone;
			return this;
		}

		public Connection setCluster(Cluster cluster) {
			this.cluster = cluster;
			return this;
		}

		public Connection setSentinel(Sentinel sentinel) {
			this.sentinel = sentinel;
			return this;
		}

		public Connection setEnablePool(Boolean enablePool) {
			this.enablePool = enablePool;
			return this;
		}

		public Connection setPool(Pool pool) {
			this.pool = pool;
			return this;
		}

		public Connection setEnableClient(Boolean enableClient) {
			this.enableClient = enableClient;
			return this;
		}

		public Connection setClient(Client client) {
			this.client = client;
			return this;
		}

	}

	/**
	 * Serializer and executor settings are typed as Object and marked transient, so they accept
	 * any instance but are null after deserialization; the Boolean flags and the Class<?> type
	 * fields do survive serialization because Class is itself serializable.
	 */
	public static class Template implements Serializable {

		private static final long serialVersionUID = -2032702067863013263L;
		
		@Getter private Boolean enableDefaultSerializer;
		@Getter private Boolean enableTransactionSupport;
		@Getter private Boolean exposeConnection;
		/**
		 * ClassLoader is not serializable, so this field is excluded from serialization as well.
		 */
		@Getter private transient ClassLoader beanClassLoader;
		@Getter private transient Object defaultSerializer;
		@Getter private transient Object stringSerializer;
		@Getter private Class<?> hashKeyType;
		@Getter private transient Object hashKeySerializer;
		@Getter private Class<?> hashValueType;
		@Getter private transient Object hashValueSerializer;
		@Getter private Class<?> keyType;
		@Getter private transient Object keySerializer;
		@Getter private Class<?> valueType;
		@Getter private transient Object valueSerializer;
		@Getter private transient Object scriptExecutor;


		public Template setEnableDefaultSerializer(Boolean enableDefaultSerializer) {
			this.enableDefaultSerializer = enableDefaultSerializer;
			return this;
		}

		public Template setEnableTransactionSupport(Boolean enableTransactionSupport) {
			this.enableTransactionSupport = enableTransactionSupport;
			return this;
		}

		public Template setExposeConnection(Boolean exposeConnection) {
			this.exposeConnection = exposeConnection;
			return this;
		}

		public Template setBeanClassLoader(ClassLoader beanClassLoader) {
			this.beanClassLoader = beanClassLoader;
			return this;
		}

		public Template setDefaultSerializer(Object defaultSerializer) {
			this.defaultSerializer = defaultSerializer;
			return this;
		}

		public Template setStringSerializer(Object stringSerializer) {
			this.stringSerializer = stringSerializer;
			return this;
		}

		public Template setHashKeyType(Class<?> hashKeyType) {
			this.hashKeyType = hashKeyType;
			return this;
		}

		public Template setHashKeySerializer(Object hashKeySerializer) {
			this.hashKeySerializer = hashKeySerializer;
			return this;
		}

		public Template setHashValueType(Class<?> hashValueType) {
			this.hashValueType = hashValueType;
			return this;
		}

		public Template setHashValueSerializer(Object hashValueSerializer) {
			this.hashValueSerializer = hashValueSerializer;
			return this;
		}

		public Template setKeyType(Class<?> keyType) {
			this.keyType = keyType;
			return this;
		}

		public Template setKeySerializer(Object keySerializer) {
			this.keySerializer = keySerializer;
			return this;
		}

		public Template setValueType(Class<?> valueType) {
			this.valueType = valueType;
			return this;
		}

		public Template setValueSerializer(Object valueSerializer) {
			this.valueSerializer = valueSerializer;
			return this;
		}

		public Template setScriptExecutor(Object scriptExecutor) {
			this.scriptExecutor = scriptExecutor;
			return this;
		}

	}

	/**
	 * Holds the int codes for Connection.type; the private constructor stops instances from being
	 * made, so the class serves only its constants, and its Serializable marker and
	 * serialVersionUID have no instance state to cover.
	 */
	public static final class Type implements Serializable {

		private static final long serialVersionUID = -18545575436530949L;
		
		public static final int STANDALONE = 0;
		public static final int CLUSTER = 1;
		public static final int SENTINEL = 2;
		
		private Type() {}
	}
	
}

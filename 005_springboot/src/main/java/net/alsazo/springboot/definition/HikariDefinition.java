/*
 * Holds a connection-pool configuration as a plain mutable bean. It combines the inherited driver,
 * URL and credential settings with pool sizes, timeouts, SQL strings, registry and factory names,
 * and thread options. Every setter only assigns its field and returns this, so a definition is
 * built in one chained expression and read back through the Lombok-generated getters. Nothing is
 * checked or defaulted here, and any value left unset stays null for whatever reads the
 * definition.
 */
package net.alsazo.springboot.definition;

import lombok.Getter;

import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.object.VirtualThreadArgs;

/**
 * Lombok generates a public getter for each instance field below, and the static serialVersionUID
 * gets none. The setters are hand-written below, and each returns this HikariDefinition.
 */
@Getter
public class HikariDefinition extends DatasourceDefinition {
	
	private static final long serialVersionUID = 8576738716520333671L;
	
	/**
	 * Every setting uses a boxed type, so null can mean not configured, which a primitive field
	 * could not express.
	 */
	private Boolean allowPoolSuspension;
	private Boolean autoCommit;
	private String catalog;
	private String connectionInitSql;
	private String connectionTestQuery;
	/**
	 * Durations are stored as TimeValue objects exactly as given, and no conversion to a number
	 * happens in this class.
	 */
	private TimeValue connectionTimeout;
	private String dataSourceClassName;
	private String dataSourceJNDI;
	/**
	 * Property maps are stored by reference, so later changes to the passed StringMap also show up
	 * in this definition.
	 */
	private StringMap dataSourceProperties;
	private String exceptionOverrideClassName;
	private StringMap healthCheckProperties;
	/**
	 * The registries, the scheduled executor, the metrics tracker factory and the thread factory
	 * are held as strings, and this class never resolves them to instances.
	 */
	private String healthCheckRegistry;
	private TimeValue idleTimeout;
	private TimeValue initializationFailTimeout;
	private Boolean isolateInternalQueries;
	private TimeValue keepaliveTime;
	private TimeValue leakDetectionThreshold;
	private TimeValue maxLifetime;
	private Integer maximumPoolSize;
	private String metricRegistry;
	private String metricsTrackerFactory;
	private Integer minimumIdle;
	private String poolName;
	private Boolean readOnly;
	private Boolean registerMbeans;
	private String scheduledExecutor;
	private String schema;
	private String transactionIsolation;
	private TimeValue validationTimeout;
	private String threadFactory;	
	/**
	 * enableVirtualThread and virtualThreadArgs are separate fields with no rule tying them
	 * together, so the args may be present while the flag is null or false.
	 */
	private Boolean enableVirtualThread;
	private VirtualThreadArgs virtualThreadArgs;
	
	/**
	 * Each setter assigns and returns this, so calls chain, for example new
	 * HikariDefinition().setMaximumPoolSize(10).setMinimumIdle(2). A null argument is accepted and
	 * sets the field back to null. No relation between values is enforced, such as minimumIdle
	 * staying at or below maximumPoolSize.
	 */
	public HikariDefinition setAllowPoolSuspension(Boolean allowPoolSuspension) {
		this.allowPoolSuspension = allowPoolSuspension;
		return this;
	}

	public HikariDefinition setAutoCommit(Boolean autoCommit) {
		this.autoCommit = autoCommit;
		return this;
	}

	public HikariDefinition setCatalog(String catalog) {
		this.catalog = catalog;
		return this;
	}

	public HikariDefinition setConnectionInitSql(String connectionInitSql) {
		this.connectionInitSql = connectionInitSql;
		return this;
	}

	public HikariDefinition setConnectionTestQuery(String connectionTestQuery) {
		this.connectionTestQuery = connectionTestQuery;
		return this;
	}

	public HikariDefinition setConnectionTimeout(TimeValue connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
		return this;
	}

	public HikariDefinition setDataSourceClassName(String dataSourceClassName) {
		this.dataSourceClassName = dataSourceClassName;
		return this;
	}

	public HikariDefinition setDataSourceJNDI(String dataSourceJNDI) {
		this.dataSourceJNDI = dataSourceJNDI;
		return this;
	}

	public HikariDefinition setDataSourceProperties(StringMap dataSourceProperties) {
		this.dataSourceProperties = dataSourceProperties;
		return this;
	}

	public HikariDefinition setExceptionOverrideClassName(String exceptionOverrideClassName) {
		this.exceptionOverrideClassName = exceptionOverrideClassName;
		return this;
	}

	public HikariDefinition setHealthCheckProperties(StringMap healthCheckProperties) {
		this.healthCheckProperties = healthCheckProperties;
		return this;
	}

	public HikariDefinition setHealthCheckRegistry(String healthCheckRegistry) {
		this.healthCheckRegistry = healthCheckRegistry;
		return this;
	}

	public HikariDefinition setIdleTimeout(TimeValue idleTimeout) {
		this.idleTimeout = idleTimeout;
		return this;
	}

	public HikariDefinition setInitializationFailTimeout(TimeValue initializationFailTimeout) {
		this.initializationFailTimeout = initializationFailTimeout;
		return this;
	}

	public HikariDefinition setIsolateInternalQueries(Boolean isolateInternalQueries) {
		this.isolateInternalQueries = isolateInternalQueries;
		return this;
	}

	public HikariDefinition setKeepaliveTime(TimeValue keepaliveTime) {
		this.keepaliveTime = keepaliveTime;
		return this;
	}

	public HikariDefinition setLeakDetectionThreshold(TimeValue leakDetectionThreshold) {
		this.leakDetectionThreshold = leakDetectionThreshold;
		return this;
	}

	public HikariDefinition setMaxLifetime(TimeValue maxLifetime) {
		this.maxLifetime = maxLifetime;
		return this;
	}

	public HikariDefinition setMaximumPoolSize(Integer maximumPoolSize) {
		this.maximumPoolSize = maximumPoolSize;
		return this;
	}

	public HikariDefinition setMetricRegistry(String metricRegistry) {
		this.metricRegistry = metricRegistry;
		return this;
	}

	public HikariDefinition setMetricsTrackerFactory(String metricsTrackerFactory) {
		this.metricsTrackerFactory = metricsTrackerFactory;
		return this;
	}

	public HikariDefinition setMinimumIdle(Integer minimumIdle) {
		this.minimumIdle = minimumIdle;
		return this;
	}

	public HikariDefinition setPoolName(String poolName) {
		this.poolName = poolName;
		return this;
	}

	public HikariDefinition setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}

	public HikariDefinition setRegisterMbeans(Boolean registerMbeans) {
		this.registerMbeans = registerMbeans;
		return this;
	}

	public HikariDefinition setScheduledExecutor(String scheduledExecutor) {
		this.scheduledExecutor = scheduledExecutor;
		return this;
	}

	public HikariDefinition setSchema(String schema) {
		this.schema = schema;
		return this;
	}

	public HikariDefinition setTransactionIsolation(String transactionIsolation) {
		this.transactionIsolation = transactionIsolation;
		return this;
	}

	public HikariDefinition setValidationTimeout(TimeValue validationTimeout) {
		this.validationTimeout = validationTimeout;
		return this;
	}

	public HikariDefinition setThreadFactory(String threadFactory) {
		this.threadFactory = threadFactory;
		return this;
	}
	
	public HikariDefinition setEnableVirtualThread(Boolean enableVirtualThread) {
		this.enableVirtualThread = enableVirtualThread;
		return this;
	}
	
	public HikariDefinition setVirtualThreadArgs(VirtualThreadArgs virtualThreadArgs) {
		this.virtualThreadArgs = virtualThreadArgs;
		return this;
	}
	
	/**
	 * The inherited setters are overridden only to narrow their return type. Each one lets
	 * DatasourceDefinition store the value and returns this as a HikariDefinition, so a chain that
	 * starts with driver, URL or credentials can still reach the pool setters, as in
	 * setJdbcUrl(url).setPoolName(name).
	 */
	@Override
	public HikariDefinition setDriverClassName(String driverClassName) {
		super.setDriverClassName(driverClassName);
		return this;
	}

	@Override
	public HikariDefinition setJdbcUrl(String jdbcUrl) {
		super.setJdbcUrl(jdbcUrl);
		return this;
	}
	
	@Override
	public HikariDefinition setPassword(String password) {
		super.setPassword(password);
		return this;
	}
	
	@Override
	public HikariDefinition setUsername(String username) {
		super.setUsername(username);
		return this;
	}
		
}

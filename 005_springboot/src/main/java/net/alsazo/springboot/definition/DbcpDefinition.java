/*
 * Extends the datasource settings with a large set of connection-pool options, each a nullable
 * field so that unset options stay null and can be told apart from an explicit false or zero.
 * Lombok's @Getter on this class generates getters only for the fields declared here, while the
 * inherited fields keep the parent's getters. Every setter stores its argument unchanged and
 * returns this. Four inherited setters are overridden only to narrow their return type to
 * DbcpDefinition, so a chain can mix parent and pool options without losing access to the pool
 * setters.
 */
package net.alsazo.springboot.definition;

import lombok.Getter;

import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

@Getter
public class DbcpDefinition extends DatasourceDefinition {

	/** serialVersionUID **/
	private static final long serialVersionUID = -1142052827912350331L;
	
	/**
	 * Holds a Class object, not an instance; no instance is created or checked anywhere in this
	 * class, so any type, including null, is accepted.
	 */
	private Class<?> abandonedLogWriter;
	private Boolean abandonedUsageTracking;
	private Boolean accessToUnderlyingConnectionAllowed;
	private Boolean autoCommitOnReturn;
	private Boolean cacheState;
	private Boolean clearStatementPoolOnReturn;
	private String connectionFactoryClassName;
	/**
	 * The list and set types come from the project's own object package and are stored by
	 * reference.
	 */
	private StringList connectionInitSqls;
	/**
	 * A single String, unlike the list and set fields; this class does not split it into pairs.
	 */
	private String connectionProperties;
	private Boolean defaultAutoCommit;
	private String defaultCatalog;
	/**
	 * Time-based options are typed as TimeValue, not as a number of a fixed unit, and this class
	 * does no conversion, so that is left to whoever reads the definition.
	 */
	private TimeValue defaultQueryTimeout;
	private Boolean defaultReadOnly;
	private String defaultSchema;
	/**
	 * Stored as a plain Integer with no range check; a negative or unknown code is kept as given.
	 */
	private Integer defaultTransactionIsolation;
	private StringSet disconnectionIgnoreSqlCodes;
	private StringSet disconnectionSqlCodes;
	private TimeValue durationBetweenEvictionRuns;
	private String evictionPolicyClassName;
	private Boolean fastFailValidation;
	/**
	 * The Integer counts below are unchecked both alone and against each other, so initialSize 10
	 * with maxTotal 5 is stored just as given.
	 */
	private Integer initialSize;
	private String jmxName;
	private Boolean lifo;
	private Boolean logAbandoned;
	private Boolean logExpiredConnections;
	private TimeValue loginTimeout;
	private Class<?> logWriter;
	private TimeValue maxConn;
	private Integer maxIdle;
	/**
	 * This field is stored independently of poolPreparedStatements; setting one does not set or
	 * clear the other.
	 */
	private Integer maxOpenPreparedStatements;
	private Integer maxTotal;
	private TimeValue maxWait;
	private TimeValue minEvictableIdle;
	private Integer minIdle;
	private Integer numTestsPerEvictionRun;
	private Boolean poolPreparedStatements;
	private Boolean registerConnectionMBean;
	private Boolean removeAbandonedOnBorrow;
	private Boolean removeAbandonedOnMaintenance;
	private TimeValue removeAbandonedTimeout;
	private Boolean rollbackOnReturn;
	private TimeValue softMinEvictableIdle;
	private Boolean testOnBorrow;
	private Boolean testOnCreate;
	private Boolean testOnReturn;
	private Boolean testWhileIdle;
	/**
	 * Kept as raw SQL text; this class neither parses nor runs it.
	 */
	private String validationQuery;
	private TimeValue validationQueryTimeout;
	
	/**
	 * Like every setter here, it assigns and returns this; calling it twice keeps only the last
	 * value, and passing null resets the option to unset.
	 */
	public DbcpDefinition setAbandonedLogWriter(Class<?> abandonedLogWriter) {
		this.abandonedLogWriter = abandonedLogWriter;
		return this;
	}
	
	public DbcpDefinition setAbandonedUsageTracking(Boolean abandonedUsageTracking) {
		this.abandonedUsageTracking = abandonedUsageTracking;
		return this;
	}
	
	public DbcpDefinition setAccessToUnderlyingConnectionAllowed(Boolean accessToUnderlyingConnectionAllowed) {
		this.accessToUnderlyingConnectionAllowed = accessToUnderlyingConnectionAllowed;
		return this;
	}
	
	public DbcpDefinition setAutoCommitOnReturn(Boolean autoCommitOnReturn) {
		this.autoCommitOnReturn = autoCommitOnReturn;
		return this;
	}
	
	public DbcpDefinition setCacheState(Boolean cacheState) {
		this.cacheState = cacheState;
		return this;
	}
	
	public DbcpDefinition setClearStatementPoolOnReturn(Boolean clearStatementPoolOnReturn) {
		this.clearStatementPoolOnReturn = clearStatementPoolOnReturn;
		return this;
	}
	
	public DbcpDefinition setConnectionFactoryClassName(String connectionFactoryClassName) {
		this.connectionFactoryClassName = connectionFactoryClassName;
		return this;
	}
	
	/**
	 * Stores the list reference itself, so the caller and this definition share one list object.
	 */
	public DbcpDefinition setConnectionInitSqls(StringList connectionInitSqls) {
		this.connectionInitSqls = connectionInitSqls;
		return this;
	}
	
	public DbcpDefinition setConnectionProperties(String connectionProperties) {
		this.connectionProperties = connectionProperties;
		return this;
	}
	
	public DbcpDefinition setDefaultAutoCommit(Boolean defaultAutoCommit) {
		this.defaultAutoCommit = defaultAutoCommit;
		return this;
	}
	
	public DbcpDefinition setDefaultCatalog(String defaultCatalog) {
		this.defaultCatalog = defaultCatalog;
		return this;
	}
	
	public DbcpDefinition setDefaultQueryTimeout(TimeValue defaultQueryTimeout) {
		this.defaultQueryTimeout = defaultQueryTimeout;
		return this;
	}
	
	public DbcpDefinition setDefaultReadOnly(Boolean defaultReadOnly) {
		this.defaultReadOnly = defaultReadOnly;
		return this;
	}
	
	public DbcpDefinition setDefaultSchema(String defaultSchema) {
		this.defaultSchema = defaultSchema;
		return this;
	}
	
	public DbcpDefinition setDefaultTransactionIsolation(Integer defaultTransactionIsolation) {
		this.defaultTransactionIsolation = defaultTransactionIsolation;
		return this;
	}
	
	/**
	 * The same sharing applies to both SQL code sets; passing one set to both setters makes the
	 * two fields the same object.
	 */
	public DbcpDefinition setDisconnectionIgnoreSqlCodes(StringSet disconnectionIgnoreSqlCodes) {
		this.disconnectionIgnoreSqlCodes = disconnectionIgnoreSqlCodes;
		return this;
	}
	
	public DbcpDefinition setDisconnectionSqlCodes(StringSet disconnectionSqlCodes) {
		this.disconnectionSqlCodes = disconnectionSqlCodes;
		return this;
	}
	
	public DbcpDefinition setDurationBetweenEvictionRuns(TimeValue durationBetweenEvictionRuns) {
		this.durationBetweenEvictionRuns = durationBetweenEvictionRuns;
		return this;
	}
	
	public DbcpDefinition setEvictionPolicyClassName(String evictionPolicyClassName) {
		this.evictionPolicyClassName = evictionPolicyClassName;
		return this;
	}
	
	public DbcpDefinition setFastFailValidation(Boolean fastFailValidation) {
		this.fastFailValidation = fastFailValidation;
		return this;
	}
	
	public DbcpDefinition setInitialSize(Integer initialSize) {
		this.initialSize = initialSize;
		return this;
	}
	
	public DbcpDefinition setJmxName(String jmxName) {
		this.jmxName = jmxName;
		return this;
	}
	
	public DbcpDefinition setLifo(Boolean lifo) {
		this.lifo = lifo;
		return this;
	}
	
	public DbcpDefinition setLogAbandoned(Boolean logAbandoned) {
		this.logAbandoned = logAbandoned;
		return this;
	}
	
	public DbcpDefinition setLogExpiredConnections(Boolean logExpiredConnections) {
		this.logExpiredConnections = logExpiredConnections;
		return this;
	}
	
	public DbcpDefinition setLoginTimeout(TimeValue loginTimeout) {
		this.loginTimeout = loginTimeout;
		return this;
	}	
	
	/**
	 * Accepts any Class<?>, with no check that it is a writer type.
	 */
	public DbcpDefinition setLogWriter(Class<?> logWriter) {
		this.logWriter = logWriter;
		return this;
	}	
	
	public DbcpDefinition setMaxConn(TimeValue maxConn) {
		this.maxConn = maxConn;
		return this;
	}
	
	public DbcpDefinition setMaxIdle(Integer maxIdle) {
		this.maxIdle = maxIdle;
		return this;
	}
	
	public DbcpDefinition setMaxOpenPreparedStatements(Integer maxOpenPreparedStatements) {
		this.maxOpenPreparedStatements = maxOpenPreparedStatements;
		return this;
	}
	
	public DbcpDefinition setMaxTotal(Integer maxTotal) {
		this.maxTotal = maxTotal;
		return this;
	}
	
	public DbcpDefinition setMaxWait(TimeValue maxWait) {
		this.maxWait = maxWait;
		return this;
	}
	
	public DbcpDefinition setMinEvictableIdle(TimeValue minEvictableIdle) {
		this.minEvictableIdle = minEvictableIdle;
		return this;
	}
	
	public DbcpDefinition setMinIdle(Integer minIdle) {
		this.minIdle = minIdle;
		return this;
	}
	
	public DbcpDefinition setNumTestsPerEvictionRun(Integer numTestsPerEvictionRun) {
		this.numTestsPerEvictionRun = numTestsPerEvictionRun;
		return this;
	}
	
	public DbcpDefinition setPoolPreparedStatements(Boolean poolPreparedStatements) {
		this.poolPreparedStatements = poolPreparedStatements;
		return this;
	}

	public DbcpDefinition setRegisterConnectionMBean(Boolean registerConnectionMBean) {
		this.registerConnectionMBean = registerConnectionMBean;
		return this;
	}

	public DbcpDefinition setRemoveAbandonedOnBorrow(Boolean removeAbandonedOnBorrow) {
		this.removeAbandonedOnBorrow = removeAbandonedOnBorrow;
		return this;
	}
	
	public DbcpDefinition setRemoveAbandonedOnMaintenance(Boolean removeAbandonedOnMaintenance) {
		this.removeAbandonedOnMaintenance = removeAbandonedOnMaintenance;
		return this;
	}
	
	public DbcpDefinition setRemoveAbandonedTimeout(TimeValue removeAbandonedTimeout) {
		this.removeAbandonedTimeout = removeAbandonedTimeout;
		return this;
	}
	
	public DbcpDefinition setRollbackOnReturn(Boolean rollbackOnReturn) {
		this.rollbackOnReturn = rollbackOnReturn;
		return this;
	}
	
	public DbcpDefinition setSoftMinEvictableIdle(TimeValue softMinEvictableIdle) {
		this.softMinEvictableIdle = softMinEvictableIdle;
		return this;
	}
	
	public DbcpDefinition setTestOnBorrow(Boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
		return this;
	}
	
	public DbcpDefinition setTestOnCreate(Boolean testOnCreate) {
		this.testOnCreate = testOnCreate;
		return this;
	}
	
	public DbcpDefinition setTestOnReturn(Boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
		return this;
	}
	
	public DbcpDefinition setTestWhileIdle(Boolean testWhileIdle) {
		this.testWhileIdle = testWhileIdle;
		return this;
	}
	
	public DbcpDefinition setValidationQuery(String validationQuery) {
		this.validationQuery = validationQuery;
		return this;
	}
	
	public DbcpDefinition setValidationQueryTimeout(TimeValue validationQueryTimeout) {
		this.validationQueryTimeout = validationQueryTimeout;
		return this;
	}

	/**
	 * These overrides keep the DbcpDefinition type through a chain; for example, new
	 * DbcpDefinition().setJdbcUrl(u).setMaxTotal(5) compiles only because setJdbcUrl returns
	 * DbcpDefinition here.
	 */
	@Override
	public DbcpDefinition setDriverClassName(String driverClassName) {
		// The parent's return value, which is the same object typed as DatasourceDefinition, is
		// discarded and this is returned instead.
		super.setDriverClassName(driverClassName);
		return this;
	}

	@Override
	public DbcpDefinition setJdbcUrl(String jdbcUrl) {
		// As above, super stores the value and only the static return type changes.
		super.setJdbcUrl(jdbcUrl);
		return this;
	}

	@Override
	public DbcpDefinition setPassword(String password) {
		super.setPassword(password);
		return this;
	}

	/**
	 * setJndiName has no such override, so in a chain it returns DatasourceDefinition and pool
	 * setters cannot follow it without a cast; call it last or separately.
	 */
	@Override
	public DbcpDefinition setUsername(String username) {
		super.setUsername(username);
		return this;
	}
}

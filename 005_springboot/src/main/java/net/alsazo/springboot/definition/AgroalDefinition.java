/*
 * Collects connection-pool and JDBC settings on top of the URL, username and password handled by
 * DatasourceDefinition. Durations are TimeValue objects, pool sizes are Integers, strategy and
 * provider choices are Strings, and extra driver or XA properties are StringMaps. The class stores
 * each value exactly as given and does no conversion or checking. Every setter returns this, and
 * the three inherited setters are overridden only to narrow their return type, so one chained
 * expression can mix inherited and pool settings. Unset fields stay null.
 */
package net.alsazo.springboot.definition;

import lombok.Getter;

import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;

/**
 * Inherits the JDBC URL, username and password setters from DatasourceDefinition; only pool and
 * connection settings are declared here.
 */
public class AgroalDefinition extends DatasourceDefinition {
	
	private static final long serialVersionUID = 2200705958671505851L;
	
	/**
	 * Each flag in this class is a Boolean wrapper, so null means the flag was never set, which is
	 * not the same as false.
	 */
	@Getter
	private Boolean metricsEnabled;	
		
	/**
	 * Timeouts and lifetimes are held as TimeValue and passed through untouched; this class
	 * performs no unit conversion.
	 */
	@Getter
	private TimeValue acquisitionTimeout;
	
	/**
	 * Cache, validator, sorter, acquisition, transaction and provider choices are free strings;
	 * the setters accept any value, including unknown names or empty text, without checking.
	 */
	@Getter
	private String connectionCache;
	
	@Getter
	private String connectionFactoryConfiguration;
	
	@Getter
	private String connectionValidator;
	
	@Getter
	private Boolean enhancedLeakReport;
	
	@Getter
	private String exceptionSorter;
	
	@Getter
	private Boolean flushOnClose;
	
	@Getter
	private TimeValue idleValidationTimeout;
	
	/**
	 * initialSize, minSize and maxSize are set independently and no ordering is enforced, so for
	 * example minSize 10 with maxSize 5 is stored as given.
	 */
	@Getter
	private Integer initialSize;
	
	@Getter
	private TimeValue leakTimeout;
	
	@Getter
	private TimeValue maxLifetime;
	
	@Getter
	private Integer maxSize;
	
	@Getter
	private Integer minSize;
	
	@Getter
	private String multipleAcquisition;
	
	@Getter
	private TimeValue reapTimeout;
	
	@Getter
	private Boolean recoveryEnable;
	
	@Getter
	private String transactionIntegration;
	
	@Getter
	private String transactionRequirement;
	
	@Getter
	private Boolean validateOnBorrow;
	
	@Getter
	private TimeValue validationTimeout;
	
	@Getter
	private String securityProvider;
	
	@Getter
	private Boolean autoCommit;
	
	/**
	 * The provider can be given as a Class object here or as a name in
	 * connectionProviderClassName; the two are set separately, and nothing in this class keeps
	 * them consistent or chooses between them.
	 */
	@Getter
	private Class<?> connectionProviderClass;	
	
	@Getter
	private String connectionProviderClassName;
	
	@Getter
	private String initialSql;
	
	/**
	 * Extra JDBC properties; the setter keeps the StringMap reference it is passed, not a copy, so
	 * later edits to that map are visible here.
	 */
	@Getter
	private StringMap jdbcProperties;
	
	@Getter
	private String jdbcTransactionIsolation;
	
	@Getter
	private TimeValue loginTimeout;
	
	/**
	 * Separate from recoveryEnable; the two Boolean flags are stored independently and neither
	 * sets the other.
	 */
	@Getter
	private Boolean poolRecovery;
	
	@Getter
	private Boolean readOnly;
	
	@Getter
	private Boolean trackJdbcResources;
	
	/**
	 * XA properties, kept by reference in the same way as jdbcProperties.
	 */
	@Getter
	private StringMap xaProperties;
	
	public AgroalDefinition setMetricsEnabled(Boolean metricsEnabled) {
		this.metricsEnabled = metricsEnabled;
		return this;
	}
	
	public AgroalDefinition setAcquisitionTimeout(TimeValue acquisitionTimeout) {
		this.acquisitionTimeout = acquisitionTimeout;
		return this;
	}
	
	public AgroalDefinition setConnectionCache(String connectionCache) {
		this.connectionCache = connectionCache;
		return this;
	}
	
	public AgroalDefinition setConnectionFactoryConfiguration(String connectionFactoryConfiguration) {
		this.connectionFactoryConfiguration = connectionFactoryConfiguration;
		return this;
	}
	
	public AgroalDefinition setConnectionValidator(String connectionValidator) {
		this.connectionValidator = connectionValidator;
		return this;
	}
	
	
	public AgroalDefinition setEnhancedLeakReport(Boolean enhancedLeakReport) {
		this.enhancedLeakReport = enhancedLeakReport;
		return this;
	}
	
	public AgroalDefinition setExceptionSorter(String exceptionSorter) {
		this.exceptionSorter = exceptionSorter;
		return this;
	}
	
	public AgroalDefinition setFlushOnClose(Boolean flushOnClose) {
		this.flushOnClose = flushOnClose;
		return this;
	}
	
	public AgroalDefinition setIdleValidationTimeout(TimeValue idleValidationTimeout) {
		this.idleValidationTimeout = idleValidationTimeout;
		return this;
	}
	
	public AgroalDefinition setInitialSize(Integer initialSize) {
		this.initialSize = initialSize;
		return this;
	}
	
	public AgroalDefinition setLeakTimeout(TimeValue leakTimeout) {
		this.leakTimeout = leakTimeout;
		return this;
	}
	
	public AgroalDefinition setMaxLifetime(TimeValue maxLifetime) {
		this.maxLifetime = maxLifetime;
		return this;
	}
	
	public AgroalDefinition setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
		return this;
	}
	
	public AgroalDefinition setMinSize(Integer minSize) {
		this.minSize = minSize;
		return this;
	}
	
	public AgroalDefinition setMultipleAcquisition(String multipleAcquisition) {
		this.multipleAcquisition = multipleAcquisition;
		return this;
	}
	
	public AgroalDefinition setReapTimeout(TimeValue reapTimeout) {
		this.reapTimeout = reapTimeout;
		return this;
	}
	
	public AgroalDefinition setRecoveryEnable(Boolean recoveryEnable) {
		this.recoveryEnable = recoveryEnable;
		return this;
	}
	
	public AgroalDefinition setTransactionIntegration(String transactionIntegration) {
		this.transactionIntegration = transactionIntegration;
		return this;
	}
	
	public AgroalDefinition setTransactionRequirement(String transactionRequirement) {
		this.transactionRequirement = transactionRequirement;
		return this;
	}
	
	public AgroalDefinition setValidateOnBorrow(Boolean validateOnBorrow) {
		this.validateOnBorrow = validateOnBorrow;
		return this;
	}
	
	public AgroalDefinition setValidationTimeout(TimeValue validationTimeout) {
		this.validationTimeout = validationTimeout;
		return this;
	}
	
	public AgroalDefinition setSecurityProvider(String securityProvider) {
		this.securityProvider = securityProvider;
		return this;
	}
	
	public AgroalDefinition setAutoCommit(Boolean autoCommit) {
		this.autoCommit = autoCommit;
		return this;
	}
	
	/**
	 * Accepts any class or null; whether it is a usable provider is not checked here.
	 */
	public AgroalDefinition setConnectionProviderClass(Class<?> connectionProviderClass) {
		this.connectionProviderClass = connectionProviderClass;
		return this;
	}
	
	public AgroalDefinition setConnectionProviderClassName(String connectionProviderClassName) {
		this.connectionProviderClassName = connectionProviderClassName;
		return this;
	}
	
	public AgroalDefinition setInitialSql(String initialSql) {
		this.initialSql = initialSql;
		return this;
	}
	
	public AgroalDefinition setJdbcProperties(StringMap jdbcProperties) {
		this.jdbcProperties = jdbcProperties;
		return this;
	}
	
	public AgroalDefinition setJdbcTransactionIsolation(String jdbcTransactionIsolation) {
		this.jdbcTransactionIsolation = jdbcTransactionIsolation;
		return this;
	}
	
	public AgroalDefinition setLoginTimeout(TimeValue loginTimeout) {
		this.loginTimeout = loginTimeout;
		return this;
	}
	
	public AgroalDefinition setPoolRecovery(Boolean poolRecovery) {
		this.poolRecovery = poolRecovery;
		return this;
	}
	
	public AgroalDefinition setReadOnly(Boolean readOnly) {
		this.readOnly = readOnly;
		return this;
	}
	
	public AgroalDefinition setTrackJdbcResources(Boolean trackJdbcResources) {
		this.trackJdbcResources = trackJdbcResources;
		return this;
	}
	
	public AgroalDefinition setXaProperties(StringMap xaProperties) {
		this.xaProperties = xaProperties;
		return this;
	}
	
	/**
	 * Overridden only to narrow the return type. The superclass stores the URL, and returning this
	 * typed as AgroalDefinition lets a chain go on into the pool setters above.
	 */
	@Override
	public AgroalDefinition setJdbcUrl(String jdbcUrl) {
		super.setJdbcUrl(jdbcUrl);
		return this;
	}
	
	/**
	 * Same narrowing as setJdbcUrl; the superclass stores the username.
	 */
	@Override
	public AgroalDefinition setUsername(String username) {
		super.setUsername(username);
		return this;
	}
	
	/**
	 * Same narrowing; the password goes to the superclass exactly as passed, with no encoding
	 * here.
	 */
	@Override
	public AgroalDefinition setPassword(String password) {
		super.setPassword(password);
		return this;
	}
	
}

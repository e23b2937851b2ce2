/*
 * Builds a Commons DBCP2 BasicDataSource from a DbcpDefinition by copying each property the
 * definition supplies. Setters that BasicDataSource may not declare are looked up once by
 * reflection into static Method fields and called only when the lookup found them; the other
 * setters are called directly. Any unset value is skipped, so the pool keeps its own default:
 * null, a blank string, a non-positive count, or a time value that fails
 * TimeValue.isGreaterThanZero. The definition is only read, and each call returns a new, unshared
 * data source.
 */
package net.alsazo.springboot.helper;

import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collection;

import javax.sql.DataSource;

import net.alsazo.springboot.definition.DbcpDefinition;
import net.alsazo.springboot.object.TimeValue;

import org.apache.commons.dbcp2.BasicDataSource;

/**
 * Holds only static state, the reflective setter handles, which are filled in once when the class
 * is initialised and only read afterwards, so concurrent createDataSource calls share them without
 * writes.
 */
public final class DbcpHelper {

	/**
	 * Private so the class acts purely as a static utility and is never instantiated.
	 */
	private DbcpHelper() {		
	}
	
	/**
	 * Each handle below is either a Method or null, and createDataSource tests it against null
	 * before invoking it, so a setter the loaded BasicDataSource class lacks is skipped rather
	 * than failing. Some properties have two handles under one setter name that differ by
	 * parameter type, such as a long or int count versus a Duration.
	 */
	private static final Method setAutoCommitOnReturn 					= ObjectHelper.safeMethodOf(BasicDataSource.class, "setAutoCommitOnReturn", new Class<?>[] { boolean.class });
	private static final Method setEnableAutoCommitOnReturn 			= ObjectHelper.safeMethodOf(BasicDataSource.class, "setEnableAutoCommitOnReturn", new Class<?>[] { boolean.class });
	private static final Method setDefaultQueryTimeoutDuration 			= ObjectHelper.safeMethodOf(BasicDataSource.class, "setDefaultQueryTimeout", new Class<?>[] { Duration.class });
	private static final Method setDefaultQueryTimeoutSeconds 			= ObjectHelper.safeMethodOf(BasicDataSource.class, "setDefaultQueryTimeout", new Class<?>[] { Integer.class });
	private static final Method setDurationBetweenEvictionRuns 			= ObjectHelper.safeMethodOf(BasicDataSource.class, "setDurationBetweenEvictionRuns", new Class<?>[] { Duration.class });
	private static final Method setDisconnectionIgnoreSqlCodes 			= ObjectHelper.safeMethodOf(BasicDataSource.class, "setDisconnectionIgnoreSqlCodes", new Class<?>[] { Collection.class });
	private static final Method setTimeBetweenEvictionRunsMillis 		= ObjectHelper.safeMethodOf(BasicDataSource.class, "setTimeBetweenEvictionRunsMillis", new Class<?>[] { long.class });
	/**
	 * Paired with setMaxConnLifetimeMillis. Both are driven by the definition's getMaxConn value
	 * in createDataSource.
	 */
	private static final Method setMaxConn 								= ObjectHelper.safeMethodOf(BasicDataSource.class, "setMaxConn", new Class<?>[] { Duration.class });
	private static final Method setMaxConnLifetimeMillis 				= ObjectHelper.safeMethodOf(BasicDataSource.class, "setMaxConnLifetimeMillis", new Class<?>[] { long.class });
	private static final Method setMaxWait 								= ObjectHelper.safeMethodOf(BasicDataSource.class, "setMaxWait", new Class<?>[] { Duration.class });
	private static final Method setMaxWaitMillis 						= ObjectHelper.safeMethodOf(BasicDataSource.class, "setMaxWaitMillis", new Class<?>[] { long.class });
	private static final Method setMinEvictableIdle 					= ObjectHelper.safeMethodOf(BasicDataSource.class, "setMinEvictableIdle", new Class<?>[] { Duration.class });
	private static final Method setMinEvictableIdleTimeMillis 			= ObjectHelper.safeMethodOf(BasicDataSource.class, "setMinEvictableIdleTimeMillis", new Class<?>[] { long.class });
	private static final Method setRemoveAbandonedTimeoutDuration 		= ObjectHelper.safeMethodOf(BasicDataSource.class, "setRemoveAbandonedTimeout", new Class<?>[] { Duration.class });
	private static final Method setRemoveAbandonedTimeoutSeconds 		= ObjectHelper.safeMethodOf(BasicDataSource.class, "setRemoveAbandonedTimeout", new Class<?>[] { int.class });
	private static final Method setSoftMinEvictableIdle 				= ObjectHelper.safeMethodOf(BasicDataSource.class, "setSoftMinEvictableIdle", new Class<?>[] { Duration.class });
	private static final Method setSoftMinEvictableIdleTimeMillis 		= ObjectHelper.safeMethodOf(BasicDataSource.class, "setSoftMinEvictableIdleTimeMillis", new Class<?>[] { long.class });
	private static final Method setValidationQueryTimeoutDuration 		= ObjectHelper.safeMethodOf(BasicDataSource.class, "setValidationQueryTimeout", new Class<?>[] { Duration.class });
	private static final Method setValidationQueryTimeoutSeconds 		= ObjectHelper.safeMethodOf(BasicDataSource.class, "setValidationQueryTimeout", new Class<?>[] { int.class });
	private static final Method setRegisterConnectionMBean 				= ObjectHelper.safeMethodOf(BasicDataSource.class, "setRegisterConnectionMBean", new Class<?>[] { boolean.class });
	private static final Method setClearStatementPoolOnReturn			= ObjectHelper.safeMethodOf(BasicDataSource.class, "setClearStatementPoolOnReturn", new Class<?>[] { boolean.class });
	private static final Method setConnectionFactoryClassName			= ObjectHelper.safeMethodOf(BasicDataSource.class, "setConnectionFactoryClassName", new Class<?>[] { String.class });
	/**
	 * Passes boolean.class directly instead of wrapping it in a Class array as the other lookups
	 * do.
	 */
	private static final Method setAbandonedUsageTracking 				= ObjectHelper.safeMethodOf(BasicDataSource.class, "setAbandonedUsageTracking", boolean.class);

	/**
	 * Applies each definition property in a fixed sequence and returns the configured, unopened
	 * pool. Example: a definition with only a JDBC URL, username and a max total of 10 sets
	 * exactly those three properties. Every guard is false for the rest, so each of them stays at
	 * the BasicDataSource default. The abandoned log writer is set first and the general log
	 * writer last.
	 */
	public static DataSource createDataSource(final DbcpDefinition definition) {
		// BasicDataSource opens its pool lazily on the first connection request, so nothing here
		// touches the database unless a log writer is named.
		final BasicDataSource datasource = new BasicDataSource();
		
		// abandoned log writer
		ObjectHelper.runIf(ObjectHelper.isAssignable(PrintWriter.class, definition.getAbandonedLogWriter()), () -> datasource.setAbandonedLogWriter((PrintWriter)ObjectHelper.safeNewInstance(definition.getAbandonedLogWriter())));
		
		// abandoned usage tracking
		ObjectHelper.runIf(definition.getAbandonedUsageTracking() != null && setAbandonedUsageTracking != null, () -> {
			// The null check in the enclosing condition is what makes this unboxing safe; without
			// it a missing value would throw NullPointerException here.
			final boolean val = definition.getAbandonedUsageTracking();
			// The primitive boolean is boxed again for the reflective call, matching the boolean
			// parameter the handle was looked up with.
			ObjectHelper.safeInvokeMethod(setAbandonedUsageTracking, datasource, val);			
		});
		
		// access to underlying connection allowed
		ObjectHelper.runIf(definition.getAccessToUnderlyingConnectionAllowed() != null, () -> datasource.setAccessToUnderlyingConnectionAllowed(Boolean.TRUE.equals(definition.getAccessToUnderlyingConnectionAllowed())));
		
		// auto commit on return
		ObjectHelper.runIf(definition.getAutoCommitOnReturn() != null, () -> {			
			// Both auto-commit-on-return handles are tried independently, so if the class declares
			// both names, both receive the same value. Boolean.TRUE.equals turns the already
			// non-null Boolean into a plain true or false.
			ObjectHelper.runIf(setEnableAutoCommitOnReturn != null, () -> ObjectHelper.safeInvokeMethod(setEnableAutoCommitOnReturn, datasource, Boolean.TRUE.equals(definition.getAutoCommitOnReturn())));
			// The older name runs second. When both exist, the value is written twice, with no
			// conflict because it is identical.
			ObjectHelper.runIf(setAutoCommitOnReturn != null, () -> ObjectHelper.safeInvokeMethod(setAutoCommitOnReturn, datasource, Boolean.TRUE.equals(definition.getAutoCommitOnReturn())));
		});
		
		// cache state
		ObjectHelper.runIf(definition.getCacheState() != null, () -> datasource.setCacheState(definition.getCacheState()));
		
		// clear statement pool on return
		ObjectHelper.runIf(definition.getClearStatementPoolOnReturn() != null && setClearStatementPoolOnReturn != null, () -> ObjectHelper.safeInvokeMethod(setClearStatementPoolOnReturn, datasource, Boolean.TRUE.equals(definition.getClearStatementPoolOnReturn())));
		
		// connection factory class name
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getConnectionFactoryClassName()) && setConnectionFactoryClassName != null, () -> ObjectHelper.safeInvokeMethod(setConnectionFactoryClassName, datasource, definition.getConnectionFactoryClassName().trim()));
		
		// connection init sqls
		ObjectHelper.runIf(definition.getConnectionInitSqls() != null, () -> datasource.setConnectionInitSqls(definition.getConnectionInitSqls()));
		
		// connection properties
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getConnectionProperties()), () -> datasource.setConnectionProperties(definition.getConnectionProperties()));
		
		// default auto-commit
		ObjectHelper.runIf(definition.getDefaultAutoCommit() != null, () -> datasource.setDefaultAutoCommit(definition.getDefaultAutoCommit()));
		
		// default catalog
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getDefaultCatalog()), () -> datasource.setDefaultCatalog(definition.getDefaultCatalog()));
		
		// default query timeout
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getDefaultQueryTimeout()), () -> {
			// The seconds are turned into a string and parsed back to an Integer. Example: a
			// 30-second timeout gives "30", then Integer 30. A count beyond Integer.MAX_VALUE
			// would make Integer.valueOf throw NumberFormatException before the reflective call.
			ObjectHelper.runIf(setDefaultQueryTimeoutSeconds != null, () -> ObjectHelper.safeInvokeMethod(setDefaultQueryTimeoutSeconds, datasource, Integer.valueOf("" + definition.getDefaultQueryTimeout().toSeconds())));
			// The Duration form runs after the seconds form. When both setters exist, the Duration
			// call is the last to write the timeout.
			ObjectHelper.runIf(setDefaultQueryTimeoutDuration != null, () -> ObjectHelper.safeInvokeMethod(setDefaultQueryTimeoutDuration, datasource, definition.getDefaultQueryTimeout().toDuration()));
		});
		
		// default read only
		ObjectHelper.runIf(definition.getDefaultReadOnly() != null, () -> datasource.setDefaultReadOnly(definition.getDefaultReadOnly()));

		// default schema
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getDefaultSchema()), () -> datasource.setDefaultSchema(definition.getDefaultSchema()));
		
		// default transaction isolation
		ObjectHelper.runIf(definition.getDefaultTransactionIsolation() != null, () -> datasource.setDefaultTransactionIsolation(definition.getDefaultTransactionIsolation()));
		
		// disconnection ignore sql codes
		ObjectHelper.runIf(definition.getDisconnectionIgnoreSqlCodes() != null && setDisconnectionIgnoreSqlCodes != null, () -> ObjectHelper.safeInvokeMethod(setDisconnectionIgnoreSqlCodes, datasource, definition.getDisconnectionIgnoreSqlCodes()));
		
		// disconnection sql codes
		ObjectHelper.runIf(definition.getDisconnectionSqlCodes() != null, () -> datasource.setDisconnectionSqlCodes(definition.getDisconnectionSqlCodes()));
		
		// driver class name
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getDriverClassName()), () -> datasource.setDriverClassName(definition.getDriverClassName().trim()));
		
		// duration between eviction runs
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getDurationBetweenEvictionRuns()), () -> {
			// Converts the interval to milliseconds through a string round-trip. Example: a
			// 5-minute interval becomes "300000" and then long 300000.
			ObjectHelper.runIf(setTimeBetweenEvictionRunsMillis != null, () -> ObjectHelper.safeInvokeMethod(setTimeBetweenEvictionRunsMillis, datasource, Long.parseLong("" + definition.getDurationBetweenEvictionRuns().toMillis())));
			// Written after the milliseconds form, so when both setters are present the Duration
			// value is the one applied last.
			ObjectHelper.runIf(setDurationBetweenEvictionRuns != null, () -> ObjectHelper.safeInvokeMethod(setDurationBetweenEvictionRuns, datasource, definition.getDurationBetweenEvictionRuns().toDuration()));
		});
		
		// eviction policy class name
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getEvictionPolicyClassName()), () -> datasource.setEvictionPolicyClassName(definition.getEvictionPolicyClassName().trim()));
		
		// fast fail validation
		ObjectHelper.runIf(definition.getFastFailValidation() != null, () -> datasource.setFastFailValidation(definition.getFastFailValidation()));
		
		// initial size
		ObjectHelper.runIf(definition.getInitialSize() != null && definition.getInitialSize() > 0, () -> datasource.setInitialSize(definition.getInitialSize()));
		
		// jmx name
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getJmxName()), () -> datasource.setJmxName(definition.getJmxName()));		
		
		// lifo
		ObjectHelper.runIf(definition.getLifo() != null, () -> datasource.setLifo(definition.getLifo()));
		
		// log abandoned
		ObjectHelper.runIf(definition.getLogAbandoned() != null, () -> datasource.setLogAbandoned(definition.getLogAbandoned()));
		
		// log expired connections
		ObjectHelper.runIf(definition.getLogExpiredConnections() != null, () -> datasource.setLogExpiredConnections(definition.getLogExpiredConnections()));
		
		// login timeout
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getLoginTimeout()), () -> {
			// DataSource.setLoginTimeout declares SQLException, and the catch takes any Exception,
			// unchecked ones included. A rejected login timeout therefore leaves the data source
			// without one and does not abort the build.
			try {
				// intValue() keeps only the low 32 bits of the seconds count, so only values
				// within int range arrive unchanged.
				datasource.setLoginTimeout(definition.getLoginTimeout().toSeconds().intValue());
			} catch (Exception ignored) {
			}
		});			
		
		// max conn lifetime millis
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getMaxConn()), () -> {
			// Both the milliseconds and the Duration lifetime setters take their value from
			// getMaxConn. Example: a one-hour value gives 3600000 milliseconds and then a one-hour
			// Duration.
			ObjectHelper.runIf(setMaxConnLifetimeMillis != null, () -> ObjectHelper.safeInvokeMethod(setMaxConnLifetimeMillis, datasource, Long.parseLong("" + definition.getMaxConn().toMillis())));
			// This handle was looked up under the name setMaxConn with a Duration parameter and is
			// invoked only if that lookup succeeded.
			ObjectHelper.runIf(setMaxConn != null, () -> ObjectHelper.safeInvokeMethod(setMaxConn, datasource, definition.getMaxConn().toDuration()));
		});
		
		// max idle
		ObjectHelper.runIf(definition.getMaxIdle() != null && definition.getMaxIdle() > 0, () -> datasource.setMaxIdle(definition.getMaxIdle()));		
		
		// max open prepared statements
		ObjectHelper.runIf(definition.getMaxOpenPreparedStatements() != null && definition.getMaxOpenPreparedStatements() > 0, () -> datasource.setMaxOpenPreparedStatements(definition.getMaxOpenPreparedStatements()));
		
		// max total
		ObjectHelper.runIf(definition.getMaxTotal() != null && definition.getMaxTotal() > 0, () -> datasource.setMaxTotal(definition.getMaxTotal()));
		
		// max wait millis
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getMaxWait()), () -> {
			// Maximum borrow wait in milliseconds. Example: 2 seconds becomes long 2000.
			ObjectHelper.runIf(setMaxWaitMillis != null, () -> ObjectHelper.safeInvokeMethod(setMaxWaitMillis, datasource, Long.parseLong("" + definition.getMaxWait().toMillis())));
			// Runs after the milliseconds form, so when both exist the Duration value is the one
			// set last.
			ObjectHelper.runIf(setMaxWait != null, () -> ObjectHelper.safeInvokeMethod(setMaxWait, datasource, definition.getMaxWait().toDuration()));
		});
		
		// set min evictable idle time millis
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getMinEvictableIdle()), () -> {
			// Minimum idle time before eviction, in milliseconds, parsed from the string form of
			// toMillis().
			ObjectHelper.runIf(setMinEvictableIdleTimeMillis != null, () -> ObjectHelper.safeInvokeMethod(setMinEvictableIdleTimeMillis, datasource, Long.parseLong("" + definition.getMinEvictableIdle().toMillis())));
			// Duration variant of the same setting, invoked second when both handles are present.
			ObjectHelper.runIf(setMinEvictableIdle != null, () -> ObjectHelper.safeInvokeMethod(setMinEvictableIdle, datasource, definition.getMinEvictableIdle().toDuration()));	
		});
		
		// min idle
		ObjectHelper.runIf(definition.getMinIdle() != null && definition.getMinIdle() > 0, () -> datasource.setMinIdle(definition.getMinIdle()));
		
		// num tests per eviction run
		ObjectHelper.runIf(definition.getNumTestsPerEvictionRun() != null && definition.getNumTestsPerEvictionRun() > 0, () -> datasource.setNumTestsPerEvictionRun(definition.getNumTestsPerEvictionRun()));
		
		// password
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getPassword()), () -> datasource.setPassword(definition.getPassword()));
		
		// pool prepared statements
		ObjectHelper.runIf(definition.getPoolPreparedStatements() != null, () -> datasource.setPoolPreparedStatements(definition.getPoolPreparedStatements()));
		
		// register connection mbean
		ObjectHelper.runIf(definition.getRegisterConnectionMBean() != null && setRegisterConnectionMBean != null, () -> ObjectHelper.safeInvokeMethod(setRegisterConnectionMBean, datasource, Boolean.TRUE.equals(definition.getRegisterConnectionMBean())));
		
		// remove abandoned on borrow
		ObjectHelper.runIf(definition.getRemoveAbandonedOnBorrow() != null, () -> datasource.setRemoveAbandonedOnBorrow(definition.getRemoveAbandonedOnBorrow()));
		
		// remove abandoned on maintenance
		ObjectHelper.runIf(definition.getRemoveAbandonedOnMaintenance() != null, () -> datasource.setRemoveAbandonedOnMaintenance(definition.getRemoveAbandonedOnMaintenance()));
		
		// remove abandoned timeout
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getRemoveAbandonedTimeout()), () -> {
			// Uses Integer.parseInt rather than Integer.valueOf; the result auto-boxes for the
			// int-typed handle. Example: 300 seconds gives int 300.
			ObjectHelper.runIf(setRemoveAbandonedTimeoutSeconds != null, () -> ObjectHelper.safeInvokeMethod(setRemoveAbandonedTimeoutSeconds, datasource, Integer.parseInt("" + definition.getRemoveAbandonedTimeout().toSeconds())));
			// Duration form of the abandoned timeout, applied after the seconds form when both
			// setters are declared.
			ObjectHelper.runIf(setRemoveAbandonedTimeoutDuration != null, () -> ObjectHelper.safeInvokeMethod(setRemoveAbandonedTimeoutDuration, datasource, definition.getRemoveAbandonedTimeout().toDuration()));
		});	
		
		// rollback on return
		ObjectHelper.runIf(definition.getRollbackOnReturn() != null, () -> datasource.setRollbackOnReturn(definition.getRollbackOnReturn()));
		
		// soft min evictable idle
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getSoftMinEvictableIdle()), () -> {
			// Soft idle eviction threshold in milliseconds. Example: 90 seconds becomes long
			// 90000.
			ObjectHelper.runIf(setSoftMinEvictableIdleTimeMillis != null, () -> ObjectHelper.safeInvokeMethod(setSoftMinEvictableIdleTimeMillis, datasource, Long.parseLong("" + definition.getSoftMinEvictableIdle().toMillis())));
			// Duration form, written after the milliseconds call when both handles are present.
			ObjectHelper.runIf(setSoftMinEvictableIdle != null, () -> ObjectHelper.safeInvokeMethod(setSoftMinEvictableIdle, datasource, definition.getSoftMinEvictableIdle().toDuration()));
		});
		
		// test on borrow
		ObjectHelper.runIf(definition.getTestOnBorrow() != null, () -> datasource.setTestOnBorrow(definition.getTestOnBorrow()));
		
		// test on create
		ObjectHelper.runIf(definition.getTestOnCreate() != null, () -> datasource.setTestOnCreate(definition.getTestOnCreate()));
		
		// test on return
		ObjectHelper.runIf(definition.getTestOnReturn() != null, () -> datasource.setTestOnReturn(definition.getTestOnReturn()));
		
		// test while idle
		ObjectHelper.runIf(definition.getTestWhileIdle() != null, () -> datasource.setTestWhileIdle(definition.getTestWhileIdle()));
		
		// url
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getJdbcUrl()), () -> datasource.setUrl(definition.getJdbcUrl()));
		
		// user name
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getUsername()), () -> datasource.setUsername(definition.getUsername()));
		
		// validation query
		ObjectHelper.runIf(!StringHelper.isBlank(definition.getValidationQuery()), () -> datasource.setValidationQuery(definition.getValidationQuery()));
		
		// validation query timeout
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getValidationQueryTimeout()), () -> {
			// Validation query timeout in whole seconds. Example: 5 seconds gives int 5. As with
			// the other seconds conversions, a count past int range throws NumberFormatException
			// from the parse.
			ObjectHelper.runIf(setValidationQueryTimeoutSeconds != null, () -> ObjectHelper.safeInvokeMethod(setValidationQueryTimeoutSeconds, datasource, Integer.parseInt("" + definition.getValidationQueryTimeout().toSeconds())));
			// Duration form of the validation timeout, invoked second when both handles exist.
			ObjectHelper.runIf(setValidationQueryTimeoutDuration != null, () -> ObjectHelper.safeInvokeMethod(setValidationQueryTimeoutDuration, datasource, definition.getValidationQueryTimeout().toDuration()));
		});
		
		// log writer
		ObjectHelper.runIf(ObjectHelper.isAssignable(PrintWriter.class, definition.getLogWriter()), () -> {
			// setLogWriter builds the pool, so it comes after every other setting. It also declares
			// SQLException. A failure leaves the default log writer.
			try {
				// The writer class comes from getLogWriter and is instantiated through
				// ObjectHelper.safeNewInstance. The PrintWriter cast is guarded by the
				// isAssignable check in the enclosing condition.
				datasource.setLogWriter((PrintWriter)ObjectHelper.safeNewInstance(definition.getLogWriter()));
			} catch (Exception ignored) {
			}
		});
		
		// Returned as the DataSource interface. A caller that needs to close the pool must hold or
		// cast to the BasicDataSource type, which declares close.
		return datasource;
	}
	
}

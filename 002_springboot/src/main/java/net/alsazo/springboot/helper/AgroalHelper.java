/*
 * Builds an Agroal connection-pool data source from the settings held in an AgroalDefinition.
 * createConfigurationSupplier walks three nested Agroal builders in a fixed order: data source,
 * then pool, then connection factory. Each setting is applied only when the definition supplies a
 * usable value, so anything left unset keeps Agroal's own default. Settings that only some Agroal
 * versions offer go through reflectively looked-up methods and are skipped when the lookup gave
 * null. The createDataSource overloads then turn the finished supplier into a DataSource.
 */
package net.alsazo.springboot.helper;

import io.agroal.api.AgroalDataSource;
import io.agroal.api.configuration.AgroalConnectionFactoryConfiguration;
import io.agroal.api.configuration.AgroalConnectionPoolConfiguration;
import io.agroal.api.configuration.supplier.AgroalConnectionFactoryConfigurationSupplier;
import io.agroal.api.configuration.supplier.AgroalConnectionPoolConfigurationSupplier;
import io.agroal.api.configuration.supplier.AgroalDataSourceConfigurationSupplier;
import io.agroal.api.security.AgroalSecurityProvider;
import io.agroal.api.security.NamePrincipal;
import io.agroal.api.security.SimplePassword;
import io.agroal.api.transaction.TransactionIntegration;

import java.lang.reflect.Method;
import java.time.Duration;

import javax.sql.DataSource;

import net.alsazo.springboot.definition.AgroalDefinition;
import net.alsazo.springboot.object.TimeValue;

@SuppressWarnings("unchecked")
public final class AgroalHelper {
	
	/**
	 * Only static helpers are exposed, so the class is never instantiated.
	 */
	private AgroalHelper() {}
	
	// Looked up reflectively; any of these may be absent in the Agroal version on the classpath
	private static final Method mtdPoolRecoveryEnable = ObjectHelper.safeMethodOf(AgroalConnectionPoolConfigurationSupplier.class, "recoveryEnable", boolean.class);	
	private static final Method mtdPoolValidateOnBorrow = ObjectHelper.safeMethodOf(AgroalConnectionPoolConfigurationSupplier.class, "validateOnBorrow", boolean.class);
	
	/**
	 * The class is resolved by name because it may not exist; it serves as the parameter type for
	 * the connectionCache lookup below.
	 */
	private static final Class<?> clsConnectionCache = ObjectHelper.safeClassOf("io.agroal.api.cache.ConnectionCache");
	private static final Method mtdPoolConnectionCache = ObjectHelper.safeMethodOf(AgroalConnectionPoolConfigurationSupplier.class, "connectionCache", clsConnectionCache);

	private static final Method mtdPoolEnhancedLeakReport = ObjectHelper.safeMethodOf(AgroalConnectionPoolConfigurationSupplier.class, "enhancedLeakReport", boolean.class);

	/**
	 * A nested enum resolved by name, so its valueOf(String) can turn a configured text into the
	 * constant the reflective setter expects.
	 */
	private static final Class<?> clsMultipleAcquisitionAction = ObjectHelper.safeClassOf("io.agroal.api.configuration.AgroalConnectionPoolConfiguration$MultipleAcquisitionAction");
	private static final Method mtdValueOfMultipleAcquisitionAction = ObjectHelper.safeMethodOf(clsMultipleAcquisitionAction, "valueOf", String.class);
	private static final Method mtdPoolMultipleAcquisition = ObjectHelper.safeMethodOf(AgroalConnectionPoolConfigurationSupplier.class, "multipleAcquisition", clsMultipleAcquisitionAction);
	
	private static final Class<?> clsTransactionRequirement = ObjectHelper.safeClassOf("io.agroal.api.configuration.AgroalConnectionPoolConfiguration$TransactionRequirement");
	private static final Method mtdValueOfTransactionRequirement = ObjectHelper.safeMethodOf(clsTransactionRequirement, "valueOf", String.class);
	private static final Method mtdPoolTransactionRequirement = ObjectHelper.safeMethodOf(AgroalConnectionPoolConfigurationSupplier.class, "transactionRequirement", clsTransactionRequirement);

	/**
	 * Factory-side counterparts of the optional pool methods above; each is checked for null
	 * before it is invoked.
	 */
	private static final Method mtdFactoryPoolRecovery = ObjectHelper.safeMethodOf(AgroalConnectionFactoryConfigurationSupplier.class, "poolRecovery", boolean.class);
	private static final Method mtdFactoryReadOnly = ObjectHelper.safeMethodOf(AgroalConnectionFactoryConfigurationSupplier.class, "readOnly", boolean.class);
	private static final Method mtdFactoryXaProperty = ObjectHelper.safeMethodOf(AgroalConnectionFactoryConfigurationSupplier.class, "xaProperty", String.class, String.class);
	private static final Method mtdFactoryLoginTimeout = ObjectHelper.safeMethodOf(AgroalConnectionFactoryConfigurationSupplier.class, "loginTimeout", Duration.class);

	/**
	 * Configures the builders in place and discards their return values, so only the mutations on
	 * the suppliers obtained here matter. The whole body is guarded by a null check on the
	 * definition.
	 */
	public static AgroalDataSourceConfigurationSupplier createConfigurationSupplier(AgroalDefinition definition) {
		return ObjectHelper.callIf(null != definition, () -> {
			final AgroalDataSourceConfigurationSupplier configurationSupplier = new AgroalDataSourceConfigurationSupplier();
			// Metrics are touched only when the definition sets them explicitly, so a null leaves
			// Agroal's default.
			ObjectHelper.runIf(null != definition.getMetricsEnabled(), () -> configurationSupplier.metricsEnabled(definition.getMetricsEnabled()));
			
			// The pool supplier belongs to configurationSupplier, so every pool setting below
			// lands in the returned object.
			final AgroalConnectionPoolConfigurationSupplier pool = configurationSupplier.connectionPoolConfiguration();				
			{
				// A duration is applied only if it is above zero, so a zero timeout leaves
				// Agroal's default. The same rule holds for every TimeValue setting below.
				ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getAcquisitionTimeout()), () -> pool.acquisitionTimeout(definition.getAcquisitionTimeout().toDuration()));
				// Needs both a non-blank class name and the reflective method. The instance is
				// passed on only when it is a ConnectionCache, so an object of the wrong type is
				// skipped.
				ObjectHelper.callIf(!StringHelper.isBlank(definition.getConnectionCache()) && null != mtdPoolConnectionCache, () -> {
					final Object instance = ObjectHelper.safeNewInstance(definition.getConnectionCache().trim());
					ObjectHelper.runIf(ObjectHelper.isInstance(clsConnectionCache, instance), () -> ObjectHelper.safeInvokeMethod(mtdPoolConnectionCache, pool, instance));
					return null;
				});
				// The configured class is instantiated once and wrapped in a supplier that returns
				// that same object. This runs before the factory supplier is fetched further down,
				// so the factory settings are layered on top of it.
				ObjectHelper.callIf(!StringHelper.isBlank(definition.getConnectionFactoryConfiguration()), () -> {
					final Object instance = ObjectHelper.safeNewInstance(definition.getConnectionFactoryConfiguration().trim());
					ObjectHelper.runIf(ObjectHelper.isInstance(AgroalConnectionFactoryConfiguration.class, instance), () -> pool.connectionFactoryConfiguration(() -> (AgroalConnectionFactoryConfiguration) instance));
					return null;
				});				
				ObjectHelper.callIf(!StringHelper.isBlank(definition.getConnectionValidator()), () -> {
					final Object instance = ObjectHelper.safeNewInstance(definition.getConnectionValidator().trim());
					ObjectHelper.runIf(ObjectHelper.isInstance(AgroalConnectionPoolConfiguration.ConnectionValidator.class, instance), () -> pool.connectionValidator((AgroalConnectionPoolConfiguration.ConnectionValidator) instance));
					return null;
				});					
				// The Boolean is unwrapped with Boolean.TRUE.equals so the reflective call gets a
				// plain boolean value; the null check ahead of it ensures an unset flag is never
				// forced to false.
				ObjectHelper.runIf(null != definition.getEnhancedLeakReport() && null != mtdPoolEnhancedLeakReport, () -> ObjectHelper.safeInvokeMethod(mtdPoolEnhancedLeakReport, pool, Boolean.TRUE.equals(definition.getEnhancedLeakReport())));
				ObjectHelper.callIf(!StringHelper.isBlank(definition.getExceptionSorter()), () -> {
					final Object instance = ObjectHelper.safeNewInstance(definition.getExceptionSorter().trim());
					ObjectHelper.runIf(ObjectHelper.isInstance(AgroalConnectionPoolConfiguration.ExceptionSorter.class, instance), () -> pool.exceptionSorter((AgroalConnectionPoolConfiguration.ExceptionSorter) instance));
					return null;
				});	
				ObjectHelper.runIf(null != definition.getFlushOnClose(), () -> pool.flushOnClose(definition.getFlushOnClose()));
				ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getIdleValidationTimeout()), () -> pool.idleValidationTimeout(definition.getIdleValidationTimeout().toDuration()));
				// Sizes of zero or less are ignored. For example, initialSize 0 leaves Agroal's
				// default, while 5 is applied.
				ObjectHelper.runIf(null != definition.getInitialSize() && definition.getInitialSize() > 0, () -> pool.initialSize(definition.getInitialSize()));
				ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getLeakTimeout()), () -> pool.leakTimeout(definition.getLeakTimeout().toDuration()));
				ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getMaxLifetime()), () -> pool.maxLifetime(definition.getMaxLifetime().toDuration()));
				ObjectHelper.runIf(null != definition.getMaxSize() && definition.getMaxSize() > 0, () -> pool.maxSize(definition.getMaxSize()));
				ObjectHelper.runIf(null != definition.getMinSize() && definition.getMinSize() > 0, () -> pool.minSize(definition.getMinSize()));
				// The text is trimmed and upper-cased before valueOf, so " strict " would be
				// looked up as "STRICT". The result is handed to the setter reflectively.
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getMultipleAcquisition()) && null != mtdPoolMultipleAcquisition, () -> {
					final Object value = ObjectHelper.safeInvokeMethod(mtdValueOfMultipleAcquisitionAction, null, definition.getMultipleAcquisition().trim().toUpperCase());
					ObjectHelper.safeInvokeMethod(mtdPoolMultipleAcquisition, pool, value);
				});
				ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getReapTimeout()), () -> pool.reapTimeout(definition.getReapTimeout().toDuration()));
				ObjectHelper.runIf(null != definition.getRecoveryEnable() && null != mtdPoolRecoveryEnable, () -> ObjectHelper.safeInvokeMethod(mtdPoolRecoveryEnable, pool, Boolean.TRUE.equals(definition.getRecoveryEnable())));
				// Follows the same pattern as the other class-name settings: instantiate by name,
				// then apply only if the object implements TransactionIntegration.
				ObjectHelper.callIf(!StringHelper.isBlank(definition.getTransactionIntegration()), () -> {
					final Object instance = ObjectHelper.safeNewInstance(definition.getTransactionIntegration().trim());
					ObjectHelper.runIf(ObjectHelper.isInstance(TransactionIntegration.class, instance), () -> pool.transactionIntegration((TransactionIntegration) instance));
					return null;
				});
				// Converted through the reflectively found enum's valueOf, exactly like
				// multipleAcquisition above.
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getTransactionRequirement()) && null != mtdPoolTransactionRequirement, () -> {
					final Object value = ObjectHelper.safeInvokeMethod(mtdValueOfTransactionRequirement, null, definition.getTransactionRequirement().trim().toUpperCase());
					ObjectHelper.safeInvokeMethod(mtdPoolTransactionRequirement, pool, value);					
				});
				ObjectHelper.runIf(null != definition.getValidateOnBorrow() && null != mtdPoolValidateOnBorrow, () -> ObjectHelper.safeInvokeMethod(mtdPoolValidateOnBorrow, pool, Boolean.TRUE.equals(definition.getValidateOnBorrow())));
				ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getValidationTimeout()), () -> pool.validationTimeout(definition.getValidationTimeout().toDuration()));
			}
			
			// The factory supplier is taken from the pool after the optional
			// connectionFactoryConfiguration step, so the settings below change whichever factory
			// supplier the pool holds at this point.
			final AgroalConnectionFactoryConfigurationSupplier factory = pool.connectionFactoryConfiguration();
			{
				// addSecurityProvider adds to the factory's security providers rather than
				// replacing them, and only an AgroalSecurityProvider instance is added.
				ObjectHelper.callIf(!StringHelper.isBlank(definition.getSecurityProvider()), () -> {
					final Object instance = ObjectHelper.safeNewInstance(definition.getSecurityProvider().trim());
					ObjectHelper.runIf(ObjectHelper.isInstance(AgroalSecurityProvider.class, instance), () -> factory.addSecurityProvider((AgroalSecurityProvider) instance));
					return null;
				});
				ObjectHelper.runIf(null != definition.getAutoCommit(), () -> factory.autoCommit(definition.getAutoCommit()));
				// The Class object and the class-name string are two separate inputs. When both
				// are set, both setters run, in this order.
				ObjectHelper.runIf(null != definition.getConnectionProviderClass(), () -> factory.connectionProviderClass(definition.getConnectionProviderClass()));
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getConnectionProviderClassName()), () -> factory.connectionProviderClassName(definition.getConnectionProviderClassName().trim()));
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getInitialSql()), () -> factory.initialSql(definition.getInitialSql()));
				// Each map entry is copied into the factory as a separate JDBC property.
				ObjectHelper.runIf(null != definition.getJdbcProperties(), () -> definition.getJdbcProperties().forEach(factory::jdbcProperty));
				// Uses the standard enum directly, with no reflection. Enum.valueOf rejects a name
				// that matches no TransactionIsolation constant, so a wrong value such as
				// "READCOMMITTED" fails here instead of being skipped.
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getJdbcTransactionIsolation()), () -> factory.jdbcTransactionIsolation(AgroalConnectionFactoryConfiguration.TransactionIsolation.valueOf(definition.getJdbcTransactionIsolation().trim().toUpperCase())));
				ObjectHelper.runIf(!StringHelper.isBlank(definition.getJdbcUrl()), () -> factory.jdbcUrl(definition.getJdbcUrl()));
				// Needs a positive duration and a loginTimeout method in the Agroal version
				// present.
				ObjectHelper.runIf(TimeValue.isGreaterThanZero(definition.getLoginTimeout()) && null != mtdFactoryLoginTimeout, () -> ObjectHelper.safeInvokeMethod(mtdFactoryLoginTimeout, factory, definition.getLoginTimeout().toDuration()));				
				ObjectHelper.runIf(null != definition.getPoolRecovery() && null != mtdFactoryPoolRecovery, () -> ObjectHelper.safeInvokeMethod(mtdFactoryPoolRecovery, factory, Boolean.TRUE.equals(definition.getPoolRecovery())));
				ObjectHelper.runIf(null != definition.getReadOnly() && null != mtdFactoryReadOnly, () -> ObjectHelper.safeInvokeMethod(mtdFactoryReadOnly, factory, Boolean.TRUE.equals(definition.getReadOnly())));				
				ObjectHelper.runIf(null != definition.getTrackJdbcResources(), () -> factory.trackJdbcResources(definition.getTrackJdbcResources()));
				// Each entry becomes one reflective xaProperty(key, value) call, and only when the
				// method exists.
				ObjectHelper.callIf(null != definition.getXaProperties() && null != mtdFactoryXaProperty, () -> {
					definition.getXaProperties().forEach((k, v) -> ObjectHelper.safeInvokeMethod(mtdFactoryXaProperty, factory, k, v));
					return null;
				});
				// The user name and the password are added as two independent credentials, so
				// either one can be supplied without the other.
				ObjectHelper.runIf(null != definition.getUsername(), () -> factory.credential(new NamePrincipal(definition.getUsername())));
				ObjectHelper.runIf(null != definition.getPassword(), () -> factory.credential(new SimplePassword(definition.getPassword())));
			}
			return configurationSupplier;
		});
	}
	
	
	/**
	 * get() produces the finished configuration, and AgroalDataSource.from builds the pool from
	 * it. Any failure Agroal raises there is passed to the caller through the throws clause.
	 */
	public static DataSource createDataSource(AgroalDataSourceConfigurationSupplier configurationSupplier) throws Exception {
		return AgroalDataSource.from(configurationSupplier.get());
	}
	
	/**
	 * A convenience overload that chains createConfigurationSupplier and the supplier-based
	 * overload, so a definition becomes a DataSource in one call.
	 */
	public static DataSource createDataSource(AgroalDefinition definition) throws Exception {
		final AgroalDataSourceConfigurationSupplier configurationSupplier = createConfigurationSupplier(definition);
		return createDataSource(configurationSupplier);
	}

}

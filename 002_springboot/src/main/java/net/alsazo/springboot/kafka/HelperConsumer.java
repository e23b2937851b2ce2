/*
 * Turns validated Kafka consumer settings into Spring Kafka objects: a ContainerProperties, a
 * DefaultKafkaConsumerFactory, and a ConcurrentMessageListenerContainer built from both. Each
 * optional setting is applied only when it is configured. Setters whose presence is only known at
 * run time are reached through Method and Class handles that are resolved once, when the class
 * loads. The container builder needs the outputs of the other two builders, so a caller validates
 * and clones the parameter object first, then builds the properties and the factory, and only then
 * the container. The same StringMap is passed through every step and collects a text report of the
 * effective settings under "container." and "consumer." keys.
 */
package net.alsazo.springboot.kafka;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.common.serialization.Deserializer;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.AfterRollbackProcessor;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.listener.RecordInterceptor;
import org.springframework.kafka.support.LogIfLevelEnabled;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;
import org.springframework.scheduling.TaskScheduler;

/**
 * Holds only static methods and final static reflective handles, so it has no mutable state of its
 * own for callers to share or reset.
 */
final class HelperConsumer {

	/**
	 * Private so the class is never instantiated; every member is reached statically from the same
	 * package.
	 */
	private HelperConsumer() {}
	
	// *************************************************
	// ContainerProperties
	private static final  Method setBatchRecoverAfterRollback = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setBatchRecoverAfterRollback",
		new Class<?>[] { Boolean.TYPE }
	);
	
	/**
	 * Class handles like this one are looked up by fully qualified name through
	 * ObjectHelper.safeClassOf. Each result serves two purposes: it is the parameter type for the
	 * matching setter lookup, and it is the target type passed to HelperCommon.getObjectByType
	 * when the configured object is resolved.
	 */
	private static final Class<?> classKafkaAwareTransactionManager = ObjectHelper.safeClassOf("org.springframework.kafka.transaction.KafkaAwareTransactionManager");
	/**
	 * Setter handles on ContainerProperties are matched by exact name and parameter types. The
	 * builders below invoke each one only after checking it for null, so a setter that was not
	 * found leaves that setting at the library default.
	 */
	private static final Method setKafkaAwareTransactionManager = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setKafkaAwareTransactionManager",
		new Class<?>[] { classKafkaAwareTransactionManager }
	);
	
	/**
	 * Looked up with the raw Function type, so whatever Function is resolved from configuration is
	 * passed through reflection without any generic type check.
	 */
	private static final Method setMicrometerTagsProvider = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setMicrometerTagsProvider",
		new Class<?>[] { Function.class }
	);

	/**
	 * Takes a Duration, so the builder converts the configured TimeValue with toDuration before
	 * invoking it.
	 */
	private static final Method setPollTimeoutWhilePaused = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setPollTimeoutWhilePaused",
		new Class<?>[] { Duration.class }
	);
	
	private static final Method setRestartAfterAuthExceptions = ObjectHelper.safeMethodOf(
		ContainerProperties.class, 
		"setRestartAfterAuthExceptions", 
		new Class<?>[] { Boolean.TYPE }
	);
	
	/**
	 * Getter handles such as this one are only used after configuration, to read effective values
	 * back into the report. They are passed to ObjectHelper.safeInvokeMethod without a null check
	 * of the handle; the result is tested instead.
	 */
	private static final Method getMicrometerTagsProvider = ObjectHelper.safeMethodOf(ContainerProperties.class, "getMicrometerTagsProvider", new Class<?>[0]);
	
	private static final Method getPollTimeoutWhilePaused = ObjectHelper.safeMethodOf(ContainerProperties.class, "getPollTimeoutWhilePaused", new Class<?>[0]);
	
	private static final Method setListenerTaskExecutor = ObjectHelper.safeMethodOf(
		ContainerProperties.class, 
		"setListenerTaskExecutor", 
		new Class<?>[] { AsyncTaskExecutor.class }
	);
	
	private static final Class<?> classKafkaListenerObservationConvention = ObjectHelper.safeClassOf("org.springframework.kafka.support.micrometer.KafkaListenerObservationConvention");
	private static final Method setObservationConvention = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setObservationConvention",
		new Class<?>[] { classKafkaListenerObservationConvention }
	);
	
	private static final Method setObservationEnabled = ObjectHelper.safeMethodOf(
		ContainerProperties.class, 
		"setObservationEnabled", 
		new Class<?>[] { Boolean.TYPE }
	);
	
	private static final Method setPauseImmediate = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setPauseImmediate", 
		new Class<?>[] { Boolean.TYPE }
	);

	private static final Method getListenerTaskExecutor = ObjectHelper.safeMethodOf(ContainerProperties.class, "getListenerTaskExecutor", new Class<?>[0]);
	
	private static final Method getObservationConvention = ObjectHelper.safeMethodOf(ContainerProperties.class, "getObservationConvention", new Class<?>[0]);
	
	private static final Method setCheckDeserExWhenKeyNull = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setCheckDeserExWhenKeyNull",
		new Class<?>[] { Boolean.TYPE }
	);
	
	private static final Method setCheckDeserExWhenValueNull = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setCheckDeserExWhenValueNull",
		new Class<?>[] { Boolean.TYPE }
	);
	
	private static final Class<?> classOffsetAndMetadataProvider = ObjectHelper.safeClassOf("org.springframework.kafka.listener.OffsetAndMetadataProvider");
	private static final Method setOffsetAndMetadataProvider = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setOffsetAndMetadataProvider",
		new Class<?>[] { classOffsetAndMetadataProvider }
	);
	
	private static final Method getOffsetAndMetadataProvider = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"getOffsetAndMetadataProvider",
		new Class<?>[0]
	);
	
	/**
	 * Resolved with the primitive boolean type; the builder places a boxed Boolean in the argument
	 * array, and reflection unboxes it on invocation.
	 */
	private static final Method setAsyncAcks = ObjectHelper.safeMethodOf(
		ContainerProperties.class, 
		"setAsyncAcks", 
		new Class<?>[] { Boolean.TYPE });
	
	private static final Method setAuthExceptionRetryInterval = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setAuthExceptionRetryInterval", 
		new Class<?>[] { Duration.class }
	);
	
	private static final Method getAuthExceptionRetryInterval = ObjectHelper.safeMethodOf(ContainerProperties.class, "getAuthExceptionRetryInterval", new Class<?>[0]);

	/**
	 * Resolved with Double.TYPE, so the argument must be a double value; the builder unboxes the
	 * configured Double into a local first.
	 */
	private static final Method setIdleBeforeDataMultiplier = ObjectHelper.safeMethodOf(
		ContainerProperties.class, 
		"setIdleBeforeDataMultiplier", 
		new Class<?>[] { Double.TYPE }
	);
	
	private static final Method getIdleBeforeDataMultiplier = ObjectHelper.safeMethodOf(ContainerProperties.class, "getIdleBeforeDataMultiplier", new Class<?>[0]);

	private static final Class<?> classTransactionDefinition = ObjectHelper.safeClassOf("org.springframework.transaction.TransactionDefinition");
	private static final Method setTransactionDefinition = ObjectHelper.safeMethodOf(
		ContainerProperties.class,
		"setTransactionDefinition",
		new Class<?>[] { classTransactionDefinition }
	);

	private static final Method setConsumerStartTimeout = ObjectHelper.safeMethodOf(
		ContainerProperties.class, 
		"setConsumerStartTimeout",
		new Class<?>[] { Duration.class }
	);

	/**
	 * Unlike the other interval setters, this one is resolved with the boxed Long type. That
	 * matches the long millisecond count, which is boxed into the argument array anyway.
	 */
	private static final Method setIdlePartitionEventInterval = ObjectHelper.safeMethodOf(
		ContainerProperties.class, 
		"setIdlePartitionEventInterval", 
		new Class<?>[] { Long.class }
	);
	
	private static final Method setStopImmediate = ObjectHelper.safeMethodOf(
		ContainerProperties.class, 
		"setStopImmediate", 
		new Class<?>[] { Boolean.TYPE }
	);
	
	private static final Method getConsumerStartTimeout = ObjectHelper.safeMethodOf(ContainerProperties.class, "getConsumerStartTimeout", new Class<?>[0]);
	
	private static final Method getIdlePartitionEventInterval = ObjectHelper.safeMethodOf(ContainerProperties.class, "getIdlePartitionEventInterval", new Class<?>[0]);
	
	// *************************************************
	// ConcurrentMessageListenerContainer
	private static final Method setChangeConsumerThreadName = ObjectHelper.safeMethodOf(
		ConcurrentMessageListenerContainer.class,
		"setChangeConsumerThreadName",
		new Class<?>[] { Boolean.TYPE }
	);
	
	/**
	 * Handles from here on target ConcurrentMessageListenerContainer rather than
	 * ContainerProperties. They are used in createMessageListenerContainer against the container
	 * instance itself.
	 */
	private static final Method setThreadNameSupplier = ObjectHelper.safeMethodOf(
		ConcurrentMessageListenerContainer.class,
		"setThreadNameSupplier",
		new Class<?>[] { Function.class }
	);
	
	private static final Method getThreadNameSupplier = ObjectHelper.safeMethodOf(ConcurrentMessageListenerContainer.class, "getThreadNameSupplier", new Class<?>[0]);
	
	private static final Method setMainListenerId = ObjectHelper.safeMethodOf(
		ConcurrentMessageListenerContainer.class,
		"setMainListenerId",
		new Class<?>[] { String.class }
	);
	
	private static final Method getMainListenerId = ObjectHelper.safeMethodOf(ConcurrentMessageListenerContainer.class, "getMainListenerId", new Class<?>[0]);

	/**
	 * The error handler type is looked up by name, like the other optional Spring types, and then
	 * reused both for the setter signature and for resolving the configured object.
	 */
	private static final Class<?> classCommonErrorHandler = ObjectHelper.safeClassOf("org.springframework.kafka.listener.CommonErrorHandler");
	private static final Method setCommonErrorHandler = ObjectHelper.safeMethodOf(
		ConcurrentMessageListenerContainer.class,
		"setCommonErrorHandler",
		new Class<?>[] { classCommonErrorHandler }
	);
	
	private static final Method getCommonErrorHandler = ObjectHelper.safeMethodOf(ConcurrentMessageListenerContainer.class, "getCommonErrorHandler", new Class<?>[0]);
	
	private static final Class<?> classBatchInterceptor = ObjectHelper.safeClassOf("org.springframework.kafka.listener.BatchInterceptor");
	/**
	 * Used in createMessageListenerContainer together with classBatchInterceptor, which supplies
	 * both the parameter type here and the resolution type there.
	 */
	private static final Method setBatchInterceptor = ObjectHelper.safeMethodOf(
		ConcurrentMessageListenerContainer.class,
		"setBatchInterceptor",
		new Class<?>[] { classBatchInterceptor }
	);
	
	/**
	 * Checks, in order, the consumer, the client, the bootstrap servers (which must not be blank),
	 * the admin, and the application context, through ErrorHelper. Each check carries a message
	 * supplier that names the path of the field.
	 */
	static KafkaConsumerParam validateAndClone(final KafkaConsumerParam param) {
		ErrorHelper.throwNull(param, () -> "param required");
		ErrorHelper.throwNull(param.getConsumer(), () -> "param.consumer required");
		final ClientProperties client = param.getClient();
		ErrorHelper.throwNull(client, () -> "param.client required");
		ErrorHelper.throwBlank(client.getBootstrapServers(), () -> "param.client.bootstrapServers required");
		ErrorHelper.throwNull(param.getAdmin(), () -> "param.admin required");
		ErrorHelper.throwNull(param.getApplicationContext(), () -> "param.applicationContext required");
		// A new instance is filled through FrameworkHelper.copyProperties and returned, so later
		// code holds a different object from the one the caller passed in.
		final KafkaConsumerParam newParam = new KafkaConsumerParam();
		FrameworkHelper.copyProperties(param, newParam);
		return newParam;
	}
	
	/**
	 * Follows the same pattern for container builds, with more required fields. The key and value
	 * types feed the two deserializers in createConsumerFactory, and groupId is written there as
	 * the consumer group id.
	 */
	static KafkaContainerParam validateAndClone(final KafkaContainerParam param) {
		ErrorHelper.throwNull(param, () -> "param required");
		ErrorHelper.throwNull(param.getClient(), () -> "param.client required");
		ErrorHelper.throwBlank(param.getClient().getBootstrapServers(), () -> "param.client.bootstrapServers required"); 
		ErrorHelper.throwNull(param.getAdmin(), () -> "param.admin required");
		ErrorHelper.throwNull(param.getContainer(), () -> "param.container required");
		ErrorHelper.throwNull(param.getContainer().getKeyType(), () -> "param.container.keyType required");
		ErrorHelper.throwNull(param.getContainer().getValueType(), () -> "param.container.valueType required");
		// Required here even though createContainerProperties treats groupId as optional, because
		// createConsumerFactory always puts it into the consumer configs.
		ErrorHelper.throwNull(param.getContainer().getGroupId(), () -> "param.container.groupId required");
		ErrorHelper.throwNull(param.getApplicationContext(), () -> "param.applicationContext required");
		final KafkaContainerParam newParam = new KafkaContainerParam();
		FrameworkHelper.copyProperties(param, newParam);
		return newParam;
	}
	
	/**
	 * Builds ContainerProperties from param.container in two passes: this method applies the first
	 * group of settings, and updateContainerProperties applies the rest and writes the report.
	 * Counts such as ackCount and commitRetries are applied only when positive. TimeValue settings
	 * are applied only when TimeValue.isGreaterThanZero holds, so zero or absent values keep the
	 * library default. The monitor interval is converted to whole seconds and raised to at least
	 * 1, so an interval that converts to 0 seconds is set as 1.
	 */
	@SuppressWarnings("serial")
	static <K, V> ContainerProperties createContainerProperties(final KafkaContainerParam param, final StringMap properties) {
		final KafkaConsumerProperties.Container container = param.getContainer();
		// Gathers the topic name of every listener; after the loop this set decides which
		// ContainerProperties constructor is used.
		final StringSet topics = new StringSet();
		// A null listener list is treated as empty, which leads to the pattern-based constructor
		// below.
		final List<KafkaConsumerProperties.Listener> listeners = ObjectHelper.useOrDefault(
			container.getListeners(), 
			Collections::emptyList
		);
		for (KafkaConsumerProperties.Listener listener : listeners) {
			// A listener without a topic gets a fresh Topic object, so getName below is always
			// called on an object rather than on null.
			final KafkaConsumerProperties.Topic topic = ObjectHelper.useOrDefault(
				listener.getTopic(), 
				KafkaConsumerProperties.Topic::new
			);
			// Every listener must name its topic. For example, two listeners on orders and audit
			// produce a topic array holding both names.
			ErrorHelper.throwBlank(topic.getName(), () -> "container.listener.topic.name required");
			topics.add(topic.getName());
		}
		// Topics are fixed when the object is constructed, so they must be collected before any
		// setter runs. Without listeners an empty topic array would be rejected, so a pattern that
		// no topic name matches stands in.
		final ContainerProperties cprops = ObjectHelper.callOrElse(
			topics.isEmpty(),
			() -> new ContainerProperties(Pattern.compile("^$")),
			() -> new ContainerProperties(topics.toArray(new String[0]))
		);
		
		// ackCount
		ObjectHelper.runIf(
			(container.getAckCount() != null && container.getAckCount() > 0), 
			() -> cprops.setAckCount(container.getAckCount())
		);
		
		// ackMode
		final ContainerProperties.AckMode ackMode = HelperCommon.getObjectByType(container.getAckMode(), ContainerProperties.AckMode.class);
		// HelperCommon.getObjectByType converts the configured value to the requested enum type. A
		// null result leaves the default ack mode in place; the same rule holds for every
		// object-valued setting in this method.
		ObjectHelper.runIf(
			(ackMode != null), 
			() -> cprops.setAckMode(ackMode)
		);
		
		// ackTime
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(container.getAckTime()), 
			() -> cprops.setAckTime(container.getAckTime().toMillis())
		);
		
		// assignmentCommitOption
		final ContainerProperties.AssignmentCommitOption assignmentCommitOption = HelperCommon.getObjectByType(container.getAssignmentCommitOption(), ContainerProperties.AssignmentCommitOption.class);
		ObjectHelper.runIf(
			(assignmentCommitOption != null), 
			() -> cprops.setAssignmentCommitOption(assignmentCommitOption)
		);
		
		// asyncAcks
		ObjectHelper.runIf(
			(container.getAsyncAcks() != null && setAsyncAcks != null), 
			() -> {
				// The getter was already checked for null in the condition, so this yields its
				// plain value. The same value is both applied and reported as "true" or "false".
				final boolean value = Boolean.TRUE.equals(container.getAsyncAcks());
				// Invoked reflectively because setAsyncAcks is only reachable through its handle;
				// the condition above has already ensured the handle is non-null.
				ObjectHelper.safeInvokeMethod(
					setAsyncAcks, 
					cprops, 
					new Object[] { value }
				);
				// Boolean settings are reported where they are applied, and only when configured,
				// because the read-back at the end of updateContainerProperties does not include
				// them.
				properties.put("container.asyncAcks", ""+value);
			}
		);
		
		// authExceptionRetryInterval
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getAuthExceptionRetryInterval()) && setAuthExceptionRetryInterval != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setAuthExceptionRetryInterval, 
				cprops, 
				new Object[] { container.getAuthExceptionRetryInterval().toDuration() }
			)
		);
		
		// batchRecoverAfterRollback
		ObjectHelper.runIf(
			(container.getBatchRecoverAfterRollback() != null && setBatchRecoverAfterRollback != null), 
			() -> {
				// Unboxing cannot meet null here, because the condition checked both the getter
				// and the handle before this block runs.
				boolean value = container.getBatchRecoverAfterRollback();
				ObjectHelper.safeInvokeMethod(
					setBatchRecoverAfterRollback, 
					cprops, 
					new Object[] { value }
				);
				properties.put("container.batchRecoverAfterRollback", ""+value);
			}
		);

		// checkDeserExWhenKeyNull
		ObjectHelper.runIf(
			(container.getCheckDeserExWhenKeyNull() != null && setCheckDeserExWhenKeyNull != null), 
			() -> {
				final boolean value = Boolean.TRUE.equals(container.getCheckDeserExWhenKeyNull());
				ObjectHelper.safeInvokeMethod(
					setCheckDeserExWhenKeyNull, 
					cprops, 
					new Object[] { value }
				);
				properties.put("container.checkDeserExWhenKeyNull", ""+value);
			}
		);
		
		// checkDeserExWhenValueNull
		ObjectHelper.runIf(
			(container.getCheckDeserExWhenValueNull() != null && setCheckDeserExWhenValueNull != null), 
			() -> {
				final boolean value = Boolean.TRUE.equals(container.getCheckDeserExWhenValueNull());
				ObjectHelper.safeInvokeMethod(
					setCheckDeserExWhenValueNull, 
					cprops, 
					new Object[] { value }
				);
				properties.put("container.checkDeserExWhenValueNull", ""+value);
			}
		);
		
		// clientId
		ObjectHelper.runIf(
			(container.getClientId() != null), 
			() -> cprops.setClientId(container.getClientId())
		);
		
		// commitCallback
		final OffsetCommitCallback commitCallback = HelperCommon.getObjectByType(container.getCommitCallback(), OffsetCommitCallback.class);
		// The callback object is applied as resolved. In the final report it appears only as its
		// class name.
		ObjectHelper.runIf(
			(commitCallback != null), 
			() -> cprops.setCommitCallback(commitCallback)
		);
		
		// commitLogLevel
		final LogIfLevelEnabled.Level commitLogLevel = HelperCommon.getObjectByType(container.getCommitLogLevel(), LogIfLevelEnabled.Level.class);
		ObjectHelper.runIf(
			(commitLogLevel != null), 
			() -> cprops.setCommitLogLevel(commitLogLevel)
		);
		
		// commitRetries
		ObjectHelper.runIf(
			(container.getCommitRetries() != null && container.getCommitRetries() > 0), 
			() -> cprops.setCommitRetries(container.getCommitRetries())
		);
		
		// consumerRebalanceListener
		final ConsumerRebalanceListener consumerRebalanceListener = HelperCommon.getObjectByType(container.getConsumerRebalanceListener(), ConsumerRebalanceListener.class);
		ObjectHelper.runIf(
			(consumerRebalanceListener != null), 
			() -> cprops.setConsumerRebalanceListener(consumerRebalanceListener)
		);
		
		// consumerStartTimeout
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getConsumerStartTimeout()) && setConsumerStartTimeout != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setConsumerStartTimeout, 
				cprops, 
				new Object[] { container.getConsumerStartTimeout().toDuration() } 
			)
		);
		
		// deliveryAttemptHeader
		ObjectHelper.runIf(
			(container.getDeliveryAttemptHeader() != null), 
			() -> {
				// Reported here because deliveryAttemptHeader is not read back from
				// ContainerProperties in the final report.
				cprops.setDeliveryAttemptHeader(container.getDeliveryAttemptHeader());
				properties.put("container.deliveryAttemptHeader", container.getDeliveryAttemptHeader().toString());
			}
		);
		
		// eosMode
		final ContainerProperties.EOSMode eosMode = HelperCommon.getObjectByType(container.getEosMode(), ContainerProperties.EOSMode.class);
		ObjectHelper.runIf(
			(eosMode != null), 
			() -> cprops.setEosMode(eosMode)
		);
		
		// fixTxOffsets
		ObjectHelper.runIf(
			(container.getFixTxOffsets() != null), 
			() -> {
				// Applied and reported here for the same reason: the later read-back covers
				// neither fixTxOffsets nor logContainerConfig.
				cprops.setFixTxOffsets(container.getFixTxOffsets());
				properties.put("container.fixTxOffsets", container.getFixTxOffsets().toString());
			}
		);
		
		// groupId
		ObjectHelper.runIf(
			(container.getGroupId() != null), 
			() -> cprops.setGroupId(container.getGroupId())
		);
		
		// idleBeforeDataMultiplier
		ObjectHelper.runIf(
			(container.getIdleBeforeDataMultiplier() != null && setIdleBeforeDataMultiplier != null), 
			() -> {
				// Unboxed after the null check and passed to the handle resolved with Double.TYPE.
				// Unlike the boolean settings, this value is reported by the read-back at the end
				// rather than here.
				final double value = container.getIdleBeforeDataMultiplier();
				ObjectHelper.safeInvokeMethod(
					setIdleBeforeDataMultiplier, 
					cprops, 
					new Object[] { value }
				);
			}
		);
		
		// idleBetweenPolls
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getIdleBetweenPolls())), 
			() -> cprops.setIdleBetweenPolls(container.getIdleBetweenPolls().toMillis())
		);
		
		// idleEventInterval
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getIdleEventInterval())), 
			() -> cprops.setIdleEventInterval(container.getIdleEventInterval().toMillis())
		);
		
		// idlePartitionEventInterval
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getIdlePartitionEventInterval()) && setIdlePartitionEventInterval != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setIdlePartitionEventInterval, 
				cprops, 
				new Object[] { container.getIdlePartitionEventInterval().toMillis() }
			)
		);

		// kafkaAwareTransactionManager
		final Object kafkaAwareTransactionManager = HelperCommon.getObjectByType(container.getKafkaAwareTransactionManager(), classKafkaAwareTransactionManager);
		// Both the resolved object and the setter handle must be present. getObjectByType receives
		// the class handle, which itself came from a lookup by name.
		ObjectHelper.runIf(
			(kafkaAwareTransactionManager != null && setKafkaAwareTransactionManager != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setKafkaAwareTransactionManager, 
				cprops, 
				new Object[] { kafkaAwareTransactionManager} 
			)
		);
		
		// kafkaConsumerProperties
		ObjectHelper.runIf(
			(container.getKafkaConsumerProperties() != null), 
			() -> cprops.setKafkaConsumerProperties(container.getKafkaConsumerProperties())
		);
		
		// listenerTaskExecutor
		final AsyncTaskExecutor listenerTaskExecutor = HelperCommon.getObjectByType(container.getListenerTaskExecutor(), AsyncTaskExecutor.class);
		// The executor is applied only if both the object and its setter handle were found; the
		// report later shows its class name through the matching getter handle.
		ObjectHelper.runIf(
			(listenerTaskExecutor != null && setListenerTaskExecutor != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setListenerTaskExecutor, 
				cprops, 
				new Object[] { listenerTaskExecutor }
			)
		);

		// logContainerConfig
		ObjectHelper.runIf(
			(container.getLogContainerConfig() != null), 
			() -> {
				cprops.setLogContainerConfig(container.getLogContainerConfig());
				properties.put("container.logContainerConfig", container.getLogContainerConfig().toString());
			}
		);

		// messageListener
		final MessageListener<K, V> messageListener = (MessageListener<K, V>) HelperCommon.getObjectByType(container.getMessageListener(), MessageListener.class);
		// Cast from the raw MessageListener type to MessageListener<K, V>. Generic type arguments
		// are not checked at run time, so a listener for other types only fails when records reach
		// it.
		ObjectHelper.runIf(
			(messageListener != null), 
			() -> cprops.setMessageListener(messageListener)
		);
		
		// micrometerEnabled
		ObjectHelper.runIf(
			(container.getMicrometerEnabled() != null), 
			() -> {
				// micrometerEnabled and missingTopicsFatal are also left out of the read-back, so
				// they are reported where they are applied.
				cprops.setMicrometerEnabled(container.getMicrometerEnabled());
				properties.put("container.micrometerEnabled", container.getMicrometerEnabled().toString());
			}
		);		
		
		// micrometerTags
		ObjectHelper.runIf(
			(container.getMicrometerTags() != null), 
			() -> cprops.setMicrometerTags(container.getMicrometerTags())
		);
				
		// micrometerTagsProvider
		final Function micrometerTagsProvider = HelperCommon.getObjectByType(container.getMicrometerTagsProvider(), Function.class);
		// The raw Function resolved from configuration is passed through reflection as is, with no
		// check of its input or output types.
		ObjectHelper.runIf(
			(micrometerTagsProvider != null && setMicrometerTagsProvider != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setMicrometerTagsProvider, 
				cprops, 
				new Object[] { micrometerTagsProvider }
			)
		);
		
		// missingTopicsFatal
		ObjectHelper.runIf(
			(container.getMissingTopicsFatal() != null), 
			() -> {
				cprops.setMissingTopicsFatal(container.getMissingTopicsFatal());
				properties.put("container.missingTopicsFatal", container.getMissingTopicsFatal().toString());
			}
		);
		
		// monitorInterval
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getMonitorInterval())), 
			() -> cprops.setMonitorInterval(Math.max(1, container.getMonitorInterval().toSeconds().intValue()))
		);
		
		// noPollThreshold
		ObjectHelper.runIf(
			(container.getNoPollThreshold() != null), 
			() -> cprops.setNoPollThreshold(container.getNoPollThreshold())
		);
		
		// observationConvention
		final Object observationConvention = HelperCommon.getObjectByType(container.getObservationConvention(), classKafkaListenerObservationConvention);
		ObjectHelper.runIf(
			(observationConvention != null && setObservationConvention != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setObservationConvention, 
				cprops, 
				new Object[] { observationConvention }
			)
		);

		// The remaining settings and the whole report are handled by a second method, which keeps
		// working on the same cprops and properties objects.
		updateContainerProperties(container, cprops, properties);
		return cprops;
	}

	/**
	 * Applies the rest of the container settings, then reads reportable values back from cprops
	 * into the report. Because it reads back rather than echoing the configuration, library
	 * defaults show up too: an unset pollTimeout is still reported with whatever value
	 * ContainerProperties holds. The sync commit timeout is applied as a Duration built from the
	 * TimeValue's nanosecond count.
	 */
	private static void updateContainerProperties(final KafkaConsumerProperties.Container container, final ContainerProperties cprops, final StringMap properties) {
		// observationEnabled
		ObjectHelper.runIf(
			(container.getObservationEnabled() != null && setObservationEnabled != null), 
			() -> {
				// As in the first pass, the value is applied through the handle and reported
				// immediately, because observationEnabled is not part of the read-back.
				final boolean value = Boolean.TRUE.equals(container.getObservationEnabled());
				ObjectHelper.safeInvokeMethod(
					setObservationEnabled, 
					cprops, 
					new Object[] { value }
				);
				properties.put("container.observationEnabled", ""+value);
			}
		);

		// offsetAndMetadataProvider
		Object offsetAndMetadataProvider = HelperCommon.getObjectByType(container.getOffsetAndMetadataProvider(), classOffsetAndMetadataProvider);
		// The provider type, the resolved object, and the setter all depend on lookups by name.
		// Any one of them missing leaves the setting unapplied.
		ObjectHelper.runIf(
			(offsetAndMetadataProvider != null && setOffsetAndMetadataProvider != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setOffsetAndMetadataProvider, 
				cprops, 
				new Object[] { offsetAndMetadataProvider } 
			)
		);
		
		// pauseImmediate
		ObjectHelper.runIf(
			(container.getPauseImmediate() != null && setPauseImmediate != null), 
			() -> {
				final boolean value = Boolean.TRUE.equals(container.getPauseImmediate());
				ObjectHelper.safeInvokeMethod(
					setPauseImmediate, 
					cprops, 
					new Object[] { value }
				);
				properties.put("container.pauseImmediate", ""+value);
			}
		);
		
		// pollTimeout
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getPollTimeout())), 
			() -> cprops.setPollTimeout(container.getPollTimeout().toMillis())
		);
		
		// pollTimeoutWhilePaused
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getPollTimeoutWhilePaused()) && setPollTimeoutWhilePaused != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setPollTimeoutWhilePaused, 
				cprops, 
				new Object[] { container.getPollTimeoutWhilePaused().toDuration() }
			)
		);
		
		// restartAfterAuthExceptions
		ObjectHelper.runIf(
			(container.getRestartAfterAuthExceptions() != null && setRestartAfterAuthExceptions != null), 
			() -> {
				// Uses booleanValue directly; the condition has already checked the getter for
				// null.
				final boolean value = container.getRestartAfterAuthExceptions().booleanValue();
				ObjectHelper.safeInvokeMethod(
					setRestartAfterAuthExceptions, 
					cprops, 
					new Object[] { value }
				);
				properties.put("container.restartAfterAuthExceptions", ""+value);
			}
		);
		
		// scheduler
		Object scheduler = HelperCommon.getObjectByType(container.getScheduler(), TaskScheduler.class);
		// Held as a plain Object and cast to TaskScheduler only when applied; the cast runs only
		// on a non-null result.
		ObjectHelper.runIf(
			(scheduler != null), 
			() -> cprops.setScheduler((TaskScheduler) scheduler)
		);
		
		// shutdownTimeout
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getShutdownTimeout())), 
			() -> cprops.setShutdownTimeout(container.getShutdownTimeout().toMillis())
		);
		
		// stopContainerWhenFenced
		ObjectHelper.runIf(
			(container.getStopContainerWhenFenced() != null), 
			() -> {
				// stopContainerWhenFenced and syncCommits are reported here because the read-back
				// below covers neither.
				cprops.setStopContainerWhenFenced(container.getStopContainerWhenFenced());
				properties.put("container.stopContainerWhenFenced", container.getStopContainerWhenFenced().toString());
			}
		);
		
		// stopImmediate
		ObjectHelper.runIf(
			(container.getStopImmediate() != null && setStopImmediate != null), 
			() -> {
				final boolean value = Boolean.TRUE.equals(container.getStopImmediate());
				ObjectHelper.safeInvokeMethod(
					setStopImmediate, 
					cprops, 
					new Object[] { value }
				);
				properties.put("container.stopImmediate", ""+value);
			}
		);

		// subBatchPerPartition
		ObjectHelper.runIf(
			(container.getSubBatchPerPartition() != null), 
			() -> cprops.setSubBatchPerPartition(container.getSubBatchPerPartition())
		);
		
		// syncCommits
		ObjectHelper.runIf(
			(container.getSyncCommits() != null), 
			() -> {
				cprops.setSyncCommits(container.getSyncCommits());
				properties.put("container.syncCommits", container.getSyncCommits().toString());
			}
		);
		
		// syncCommitTimeout
		ObjectHelper.runIf(
			(TimeValue.isGreaterThanZero(container.getSyncCommitTimeout())), 
			() -> cprops.setSyncCommitTimeout(Duration.ofNanos(container.getSyncCommitTimeout().toNanos()))
		);
		
		// transactionDefinition
		Object transactionDefinition = HelperCommon.getObjectByType(container.getTransactionDefinition(), classTransactionDefinition);
		// Applied only when both the transaction definition class handle and the setter handle
		// were resolved, and getObjectByType returned an object.
		ObjectHelper.runIf(
			(transactionDefinition != null && setTransactionDefinition != null),
			() -> ObjectHelper.safeInvokeMethod(
				setTransactionDefinition, 
				cprops, 
				new Object[] { transactionDefinition }
			)
		);
		
		// From here on only reads happen. Each line copies the effective value from cprops into
		// the report, and string concatenation turns a null value into the text "null".
		properties.put("container.ackCount", ""+cprops.getAckCount());
		properties.put("container.ackMode", ""+cprops.getAckMode());
		properties.put("container.ackTime", ""+cprops.getAckTime());
		properties.put("container.assignmentCommitOption", ""+cprops.getAssignmentCommitOption());
		// Values behind reflective getters are fetched first and reported only when the result is
		// non-null, so an unset value leaves no entry.
		Object cpAuthExceptionRetryInterval = ObjectHelper.safeInvokeMethod(getAuthExceptionRetryInterval, cprops, new Object[0]);
		ObjectHelper.runIf(
			(cpAuthExceptionRetryInterval != null), 
			() -> properties.put("container.authExceptionRetryInterval", ""+cpAuthExceptionRetryInterval)
		);
		properties.put("container.clientId", cprops.getClientId());
		// Object-valued settings are reported by their implementation class name, not by their
		// content.
		ObjectHelper.runIf(
			(cprops.getCommitCallback() != null), 
			() -> properties.put("container.commitCallback", cprops.getCommitCallback().getClass().getName())
		);
		
		properties.put("container.commitLogLevel", ""+cprops.getCommitLogLevel());
		properties.put("container.commitRetries", ""+cprops.getCommitRetries());
		ObjectHelper.runIf(
			(cprops.getConsumerRebalanceListener() != null), 
			() -> properties.put("container.consumerRebalanceListener", cprops.getConsumerRebalanceListener().getClass().getName())
		);
		// Reported through its getter handle, so the entry reflects what ContainerProperties holds
		// after the setter call above, not the raw configured TimeValue.
		Object cpConsumerStartTimeout = ObjectHelper.safeInvokeMethod(getConsumerStartTimeout, cprops, new Object[0]);
		ObjectHelper.runIf(
			(cpConsumerStartTimeout != null), 
			() -> properties.put("container.consumerStartTimeout", ""+cpConsumerStartTimeout)
		);
		
		properties.put("container.eosMode", ""+cprops.getEosMode());
		Object cpIdleBeforeDataMultiplier = ObjectHelper.safeInvokeMethod(getIdleBeforeDataMultiplier, cprops, new Object[0]);
		ObjectHelper.runIf(
			(cpIdleBeforeDataMultiplier != null), 
			() -> properties.put("container.idleBeforeDataMultiplier", ""+cpIdleBeforeDataMultiplier)
		);
		// Numeric durations here are reported in the units ContainerProperties returns, which for
		// this and the other millisecond setters is the count passed by toMillis above.
		properties.put("container.idleBetweenPolls", ""+cprops.getIdleBetweenPolls());
		ObjectHelper.runIf(
			(cprops.getIdleEventInterval() != null), 
			() -> properties.put("container.idleEventInterval", cprops.getIdleEventInterval().toString())
		);
		Object cpIdlePartitionEventInterval = ObjectHelper.safeInvokeMethod(getIdlePartitionEventInterval, cprops, new Object[0]);
		ObjectHelper.runIf(
			(cpIdlePartitionEventInterval != null), 
			() -> properties.put("container.idlePartitionEventInterval", ""+cpIdlePartitionEventInterval)
		);
		Object cpListenerTaskExecutor = ObjectHelper.safeInvokeMethod(getListenerTaskExecutor, cprops, new Object[0]);
		ObjectHelper.runIf(
			(cpListenerTaskExecutor != null), 
			() -> properties.put("container.listenerTaskExecutor", cpListenerTaskExecutor.getClass().getName())
		);
		ObjectHelper.runIf(
			(cprops.getMessageListener() != null), 
			() -> properties.put("container.messageListener", cprops.getMessageListener().getClass().getName())
		);
		// Tags are joined as key=value pairs inside braces, in the map's key order. For example,
		// tags app=orders and env=prod give {app=orders, env=prod}. An empty map is skipped.
		ObjectHelper.runIf(
			(cprops.getMicrometerTags() != null && !cprops.getMicrometerTags().isEmpty()), 
			() -> properties.put(
				"container.micrometerTags", 
				cprops.getMicrometerTags().keySet().stream().map(key -> key + "=" + cprops.getMicrometerTags().get(key)).collect(Collectors.joining(", ", "{", "}"))
			)
		);
		Object cpMicrometerTagsProvider = ObjectHelper.safeInvokeMethod(getMicrometerTagsProvider, cprops, new Object[0]);
		ObjectHelper.runIf(
			(cpMicrometerTagsProvider != null), 
			() -> properties.put("container.micrometerTagsProvider", cpMicrometerTagsProvider.getClass().getName())
		);
		// The monitor interval is reported in whole seconds, so a configured 500 milliseconds that
		// converted to 0 appears here as the floor value 1.
		properties.put("container.monitorInterval", ""+cprops.getMonitorInterval());
		properties.put("container.noPollThreshold", ""+cprops.getNoPollThreshold());
		Object cpObservationConvention = ObjectHelper.safeInvokeMethod(getObservationConvention, cprops, new Object[0]);
		ObjectHelper.runIf(
			(cpObservationConvention != null), 
			() -> properties.put("container.observationConvention", cpObservationConvention.getClass().getName())
		);
		Object cpOffsetAndMetadataProvider = ObjectHelper.safeInvokeMethod(getOffsetAndMetadataProvider, cprops, new Object[0]);
		ObjectHelper.runIf(
			(cpOffsetAndMetadataProvider != null), 
			() -> properties.put("container.offsetAndMetadataProvider", cpOffsetAndMetadataProvider.getClass().getName())
		);
		properties.put("container.pollTimeout", ""+cprops.getPollTimeout());
		// Reported even when the result is null; concatenation then stores the text "null".
		Object pollTimeoutWhilePaused = ObjectHelper.safeInvokeMethod(getPollTimeoutWhilePaused, cprops, new Object[0]);
		properties.put("container.pollTimeoutWhilePaused", ""+pollTimeoutWhilePaused);
		ObjectHelper.runIf(
			(cprops.getScheduler() != null), 
			() -> properties.put("container.scheduler", cprops.getScheduler().getClass().getName())
		);
		properties.put("container.shutdownTimeout", ""+cprops.getShutdownTimeout());
		ObjectHelper.runIf(
			(cprops.getSubBatchPerPartition() != null), 
			() -> properties.put("container.subBatchPerPartition", cprops.getSubBatchPerPartition().toString())
		);
		ObjectHelper.runIf(
			(cprops.getSyncCommitTimeout() != null), 
			() -> properties.put("container.syncCommitTimeout", cprops.getSyncCommitTimeout().toString())
		);
		ObjectHelper.runIf(
			(cprops.getTopicPartitions() != null), 
			() -> properties.put("container.topicPartitions", Arrays.toString(cprops.getTopicPartitions()))
		);
		// With no listeners, this holds the "^$" pattern built in createContainerProperties.
		ObjectHelper.runIf(
			(cprops.getTopicPattern() != null), 
			() -> properties.put("container.topicPattern", cprops.getTopicPattern().toString())
		);
		// Arrays.toString renders the topic names as a bracketed, comma-separated list, for
		// example [orders, audit].
		ObjectHelper.runIf(
			(cprops.getTopics() != null), 
			() -> properties.put("container.topics", Arrays.toString(cprops.getTopics()))
		);
		// As with the other object-valued settings, only the class name of the transaction
		// definition reaches the report.
		ObjectHelper.runIf(
			(cprops.getTransactionDefinition() != null), 
			() -> properties.put("container.transactionDefinition", cprops.getTransactionDefinition().getClass().getName())
		);
	}
	
	/**
	 * Builds a DefaultKafkaConsumerFactory from the container's configs plus the bootstrap servers
	 * and group id. It attaches key and value deserializers created for the configured types, each
	 * wrapped in ErrorHandlingDeserializer. It then reports the factory class, both deserializer
	 * classes, and every configuration entry.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static <K, V> ConsumerFactory<K, V> createConsumerFactory(final KafkaContainerParam param, final StringMap properties) {
		final KafkaConsumerProperties.Container container = param.getContainer();
		
		// HelperCommon.createDeserializer picks each deserializer from the configured type and
		// also receives the binary serializer and data mapper from param. Both results are cast to
		// the generic Deserializer types without a run-time check.
		final Deserializer<K> keyDeserializer = (Deserializer<K>) HelperCommon.createDeserializer(container.getKeyType(), param.getBinarySerializer(), param.getDataMapper());
		final Deserializer<V> valueDeserializer = (Deserializer<V>) HelperCommon.createDeserializer(container.getValueType(), param.getBinarySerializer(), param.getDataMapper());

		// The configured map is copied into a new HashMap, so the puts and removes below never
		// change the container's own configs; a null map starts empty.
		final Map<String, Object> configs = ObjectHelper.callOrElse(
			(null != container.getConfigs()),
			() -> new HashMap<>(container.getConfigs()),
			() -> new HashMap<>()
		);
		// The bootstrap servers and group id always come from param and overwrite any entries with
		// the same key in configs.
		configs.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, param.getClient().getBootstrapServers());
		configs.put(ConsumerConfig.GROUP_ID_CONFIG, container.getGroupId());
		// The deserializer class entries are removed because deserializer instances are handed to
		// the factory constructor below. This way the configuration names no deserializer beside
		// the instances actually in use.
		configs.remove(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG);
		configs.remove(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG);
		
		// ErrorHandlingDeserializer wraps each delegate so that a record that fails to deserialize
		// is handled by Spring Kafka's error path instead of the exception being thrown out of the
		// poll.
		final DefaultKafkaConsumerFactory<K, V> consumerFactory = new DefaultKafkaConsumerFactory<>(
			configs, 
			new ErrorHandlingDeserializer<>(keyDeserializer), 
			new ErrorHandlingDeserializer<>(valueDeserializer)
		);
		
		// The report entries record class names, so the wrapping deserializer class is what
		// appears for both key and value.
		properties.put("consumer.factory", consumerFactory.getClass().getName());
		ObjectHelper.runIf(
			(null != consumerFactory.getKeyDeserializer()), 
			() -> properties.put("consumer.keyDeserializer", consumerFactory.getKeyDeserializer().getClass().getName())
		);
		ObjectHelper.runIf(
			(null != consumerFactory.getValueDeserializer()), 
			() -> properties.put("consumer.valueDeserializer", consumerFactory.getValueDeserializer().getClass().getName())
		);
		// Each configuration entry is reported under a key such as consumer.config['group.id'],
		// with its value as text.
		ObjectHelper.runIf(
			(consumerFactory.getConfigurationProperties() != null), 
			() -> consumerFactory.getConfigurationProperties().forEach(
				(k, v) -> properties.put("consumer.config['"+k+"']", ""+v))
		);
		
		return consumerFactory;
	}

	/**
	 * Wraps the factory and properties from the two builders above in a
	 * ConcurrentMessageListenerContainer, applies the container-level settings with the same
	 * configured-only rules, and reports them. The container is returned unstarted.
	 */
	static <K, V> AbstractMessageListenerContainer<K, V> createMessageListenerContainer(
		final ConsumerFactory<K, V> consumerFactory, 
		final ContainerProperties containerProperties, 
		final KafkaContainerParam param, 
		final StringMap properties) {
		
		final KafkaConsumerProperties.Container container = param.getContainer();
		final ConcurrentMessageListenerContainer<K, V> cmlc = new ConcurrentMessageListenerContainer<>(consumerFactory, containerProperties);
		// Auto startup is turned off, so the container does not start with the application context
		// lifecycle; whoever receives it has to start it.
		cmlc.setAutoStartup(false);
		
		// afterRollbackProcessor
		@SuppressWarnings({"unchecked", "rawtypes"})
		final AfterRollbackProcessor<? super K, ? super V> afterRollbackProcessor = HelperCommon.getObjectByType(container.getAfterRollbackProcessor(), AfterRollbackProcessor.class);
		// The raw AfterRollbackProcessor type is narrowed by an unchecked assignment; its generic
		// arguments are not verified.
		ObjectHelper.runIf(
			(afterRollbackProcessor != null), 
			() -> cmlc.setAfterRollbackProcessor(afterRollbackProcessor)
		);

		// alwaysClientIdSuffix
		ObjectHelper.runIf(
			(container.getAlwaysClientIdSuffix() != null), 
			() -> {
				cmlc.setAlwaysClientIdSuffix(container.getAlwaysClientIdSuffix());
				properties.put("container.alwaysClientIdSuffix", container.getAlwaysClientIdSuffix().toString());
			}
		);
				
		// batchInterceptor
		Object batchInterceptor = HelperCommon.getObjectByType(container.getBatchInterceptor(), classBatchInterceptor);
		// The interceptor is reported here by class name, because the read-back at the end of this
		// method has no entry for it.
		ObjectHelper.runIf(
			(batchInterceptor != null), 
			() -> {
				ObjectHelper.safeInvokeMethod(
					setBatchInterceptor, 
					cmlc, 
					new Object[] { batchInterceptor }
				);
				properties.put("container.batchInterceptor", batchInterceptor.getClass().getName());
			}
		);
		
		// changeConsumerThreadName
		ObjectHelper.runIf(
			(container.getChangeConsumerThreadName() != null && setChangeConsumerThreadName != null), 
			() -> {
				// Applied through its handle only when both the value and the setter exist, and
				// then reported as "true" or "false".
				final boolean value = Boolean.TRUE.equals(container.getChangeConsumerThreadName());
				ObjectHelper.safeInvokeMethod(
					setChangeConsumerThreadName, 
					cmlc, 
					new Object[] { value }
				);
				properties.put("container.changeConsumerThreadName", ""+value);
			}
		);
		
		// commonErrorHandler
		Object commonErrorHandler = HelperCommon.getObjectByType(container.getCommonErrorHandler(), classCommonErrorHandler);
		// The error handler is not reported here; the read-back below reports it through
		// getCommonErrorHandler.
		ObjectHelper.runIf(
			(commonErrorHandler != null && setCommonErrorHandler != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setCommonErrorHandler, 
				cmlc, 
				new Object[] { commonErrorHandler }
			)
		);
		
		// concurrency
		ObjectHelper.runIf(
			(container.getConcurrency() != null && container.getConcurrency() > 0), 
			() -> cmlc.setConcurrency(container.getConcurrency())
		);
		
		// interceptBeforeTx
		ObjectHelper.runIf(
			(container.getInterceptBeforeTx() != null), 
			() -> {
				cmlc.setInterceptBeforeTx(container.getInterceptBeforeTx());
				properties.put("container.interceptBeforeTx", container.getInterceptBeforeTx().toString());
			}
		);
		
		// mainListenerId
		ObjectHelper.runIf(
			(!StringHelper.isBlank(container.getMainListenerId()) && setMainListenerId != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setMainListenerId, 
				cmlc, 
				new Object[] { container.getMainListenerId() }
			)
		);

		// phase
		ObjectHelper.runIf(
			(container.getPhase() != null && container.getPhase() > 0), 
			() -> cmlc.setPhase(container.getPhase())
		);
				
		// recordInterceptor
		final RecordInterceptor<K, V> recordInterceptor = (RecordInterceptor<K, V>) HelperCommon.getObjectByType(container.getRecordInterceptor(), RecordInterceptor.class);
		// Unchecked cast to RecordInterceptor<K, V>; generics are not verified at run time.
		ObjectHelper.runIf(
			(recordInterceptor != null), 
			() -> {
				cmlc.setRecordInterceptor(recordInterceptor);
				properties.put("container.recordInterceptor", recordInterceptor.getClass().getName());
			}
		);
		
		// threadNameSupplier
		final Function<MessageListenerContainer, String> threadNameSupplier = HelperCommon.getObjectByType(container.getThreadNameSupplier(), Function.class);
		// Raw Function resolved from configuration. It is passed through reflection only when the
		// setter handle exists.
		ObjectHelper.runIf(
			(threadNameSupplier != null && setThreadNameSupplier != null), 
			() -> ObjectHelper.safeInvokeMethod(
				setThreadNameSupplier, 
				cmlc, 
				new Object[] { threadNameSupplier }
			)
		);
		
		// topicCheckTimeout
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(container.getTopicCheckTimeout()), 
			() -> {
				// The setter takes whole seconds, so the TimeValue is converted with toSeconds and
				// narrowed to int. The report keeps the TimeValue's own text rather than the
				// seconds that were set.
				cmlc.setTopicCheckTimeout(container.getTopicCheckTimeout().toSeconds().intValue());
				properties.put("container.topicCheckTimeout", container.getTopicCheckTimeout().toString());
			}
		);
		
		// Read-back report of container-level values, following the same pattern as the end of
		// updateContainerProperties.
		ObjectHelper.runIf(
			(cmlc.getAfterRollbackProcessor() != null), 
			() -> properties.put("container.afterRollbackProcessor", cmlc.getAfterRollbackProcessor().getClass().getName())
		);
		// No publisher is set in this method, so this entry appears only if the container already
		// holds one at this point.
		ObjectHelper.runIf(
			(cmlc.getApplicationEventPublisher() != null), 
			() -> properties.put("container.applicationEventPublisher", cmlc.getApplicationEventPublisher().getClass().getName())
		);
		Object cmCommonErrorHandler = ObjectHelper.safeInvokeMethod(getCommonErrorHandler, cmlc, new Object[0]);
		ObjectHelper.runIf(
			(cmCommonErrorHandler != null), 
			() -> properties.put("container.commonErrorHandler", cmCommonErrorHandler.getClass().getName())
		);
		// Concurrency and phase are applied above only when positive, so a zero or negative value
		// leaves the container default, and that default is what is reported here.
		properties.put("container.concurrency", ""+cmlc.getConcurrency());
		// Read from the container rather than from the configuration, so it shows the group id the
		// container will actually use.
		properties.put("container.groupId", cmlc.getGroupId());
		Object mainListenerId = ObjectHelper.safeInvokeMethod(getMainListenerId, cmlc, new Object[0]);
		ObjectHelper.runIf(
			(mainListenerId != null), 
			() -> properties.put("container.mainListenerId", ""+mainListenerId)
		);
		properties.put("container.phase", ""+cmlc.getPhase());
		// The supplier is reported by class name only when the getter handle returns a non-null
		// result.
		Object cpThreadNameSupplier = ObjectHelper.safeInvokeMethod(getThreadNameSupplier, cmlc, new Object[0]);
		ObjectHelper.runIf(
			(cpThreadNameSupplier != null), 
			() -> properties.put("container.threadNameSupplier", cpThreadNameSupplier.getClass().getName())
		);

		return cmlc;
	}
}

/*
 * Merges a default consumer-container configuration with one container's overrides, then builds a
 * Spring Kafka ContainerProperties, key and value deserializers and a consumer factory from the
 * merged copy. All of this happens in the private constructor; the getters only hand back what it
 * built. createContainerProperties and createConsumerFactory also write every applied or resolved
 * setting as a string into the shared properties map, under "container." and "consumer." keys.
 * Construction order matters: input must be set before createContainerProperties reads it, and
 * both deserializers must exist before createConsumerFactory wraps them.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Deserializer;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.OffsetAndMetadataProvider;
import org.springframework.kafka.support.LogIfLevelEnabled;
import org.springframework.kafka.support.micrometer.KafkaListenerObservationConvention;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;
import org.springframework.kafka.transaction.KafkaAwareTransactionManager;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.transaction.TransactionDefinition;

/**
 * Package-private and final; instances come only from the static of factory, and every field is
 * filled once during construction.
 */
final class ContainerParams<K, V> {
	
	/**
	 * Filled as a side effect of createContainerProperties and then createConsumerFactory.
	 * Container settings are keyed "container.<name>", raw Kafka consumer properties
	 * "container::<key>", and factory details "consumer.<name>". Object-valued settings are stored
	 * by class name rather than by value.
	 */
	private final StringMap properties = new StringMap();
	/**
	 * The merged copy, never the caller's defaultContainer or container object. Its configs,
	 * micrometer tags and listeners are collections created in the constructor.
	 */
	private final ConsumerProperties.Container input;
	private final Deserializer<K> keyDeserializer;
	private final Deserializer<V> valueDeserializer;
	private final ContainerProperties containerProperties;
	private final ConsumerFactory<K, V> consumerFactory;
	
	/**
	 * Only entry point for building an instance; arguments are passed straight to the constructor.
	 */
	static <K, V> ContainerParams<K, V> of(
		final ClientProperties client,
		final ConsumerProperties.Container defaultContainer,
		final ConsumerProperties.Container container,
		final BinarySerializer binarySerializer
	) {
		return new ContainerParams<>(client, defaultContainer, container, binarySerializer);
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ContainerParams(
		final ClientProperties client,
		final ConsumerProperties.Container defaultContainer,
		final ConsumerProperties.Container container,
		final BinarySerializer binarySerializer
	) {
		// Start from a fresh Container holding the defaults, so the caller's objects are not the
		// ones later mutated.
		ConsumerProperties.Container inputCopy = new ConsumerProperties.Container();
		FrameworkHelper.copyProperties(defaultContainer, inputCopy, true, new String[] { });
		// The copied maps are swapped for new HashMaps, or empty ones when the default had none.
		// The putAll calls below then write into this copy instead of the default container's own
		// maps, which other containers built from the same defaults would otherwise see.
		inputCopy.setConfigs(new HashMap<>(ObjectHelper.useOrDefault(inputCopy.getConfigs(), HashMap::new)));
		inputCopy.setMicrometerTags(new HashMap<>(ObjectHelper.useOrDefault(inputCopy.getMicrometerTags(), HashMap::new)));
		// Listeners start empty and default listeners are never added back, so only the
		// container's own listeners end up in the copy.
		inputCopy.setListeners(new ArrayList<>());
		
		// Override values are laid over the defaults. The three collection properties are excluded
		// here because they are merged entry by entry below instead of being replaced wholesale.
		FrameworkHelper.copyProperties(
			container, 
			inputCopy, 
			true, 
			new String[] {
				"configs", "micrometerTags", "listeners"
			}
		);
		// Normalised to "" so createContainerProperties can call isEmpty on the reply topic
		// without a null check.
		inputCopy.setReplyTopic(ObjectHelper.useOrDefault(inputCopy.getReplyTopic(), ""));
		// Override configs are added on top of the defaults, and a shared key takes the override's
		// value. For example, a default max.poll.records of 500 and a container value of 100 give
		// 100.
		ObjectHelper.runIf(
			container.getConfigs() != null, 
			() -> inputCopy.getConfigs().putAll(container.getConfigs())
		);
		ObjectHelper.runIf(
			container.getMicrometerTags() != null, 
			() -> inputCopy.getMicrometerTags().putAll(container.getMicrometerTags())
		);
		// The result holds only the container's listeners, because the list was reset to empty
		// above.
		ObjectHelper.runIf(
			container.getListeners() != null,
			() -> inputCopy.getListeners().addAll(container.getListeners())
		);
		
		// The same map object held by inputCopy, so the puts and removes below are what
		// createConsumerFactory later reads through input.getConfigs().
		Map<String, Object> configs = inputCopy.getConfigs();
		// Bootstrap servers always come from the client settings and replace any value in configs.
		// The producer constant is the same "bootstrap.servers" key the consumer uses.
		configs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		// Deserializer class names are dropped because the factory receives deserializer instances
		// built from the key and value types instead.
		configs.remove(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG);
		configs.remove(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG);
		
		// A null or empty group id leaves whatever group.id the merged configs already hold. Only
		// a non-empty one is written.
		String groupId = ObjectHelper.useOrDefault(inputCopy.getGroupId(), "");
		ObjectHelper.runIf(!groupId.isEmpty(), () -> configs.put(ConsumerConfig.GROUP_ID_CONFIG, groupId));
		
		// Must precede createContainerProperties, which reads input.
		this.input = inputCopy;
		this.containerProperties = createContainerProperties();
		this.keyDeserializer = HelperCommon.createDeserializer(inputCopy.getKeyType(), binarySerializer);
		this.valueDeserializer = HelperCommon.createDeserializer(inputCopy.getValueType(), binarySerializer);
		// Last, because it reads input and wraps both deserializers built on the lines above.
		this.consumerFactory = createConsumerFactory();
	}
	
	@SuppressWarnings("deprecation")
	private ContainerProperties createContainerProperties() {
		// Topic names to subscribe to. A non-empty reply topic takes precedence and listener
		// topics are then ignored. For example, reply topic "r" with listeners on "a" and "b"
		// subscribes only to "r".
		StringSet topics = new StringSet();
		if (!input.getReplyTopic().isEmpty()) {
			topics.add(input.getReplyTopic());
		} else {
			for (var listener : input.getListeners()) {
				topics.add(listener.getTopic().getName());
			}
		}
		
		// With no reply topic and no listeners there is no topic to name, and an empty topic array
		// is rejected, so the container subscribes to a pattern that no topic name matches.
		ContainerProperties cprops = ObjectHelper.callOrElse(
			topics.isEmpty(),
			() -> new ContainerProperties(Pattern.compile("^$")),
			() -> new ContainerProperties(topics.toArray(new String[] { }))
		);
		
		// Applied only for a positive count; null or 0 leaves the library default in place.
		ObjectHelper.runIf(
			input.getAckCount() != null && input.getAckCount() > 0,
			() -> cprops.setAckCount(input.getAckCount())
		);
		
		// Object-valued settings are resolved to the required type through
		// HelperCommon.getObjectByType. A null result leaves the ContainerProperties default
		// untouched.
		ContainerProperties.AckMode ackMode = HelperCommon.getObjectByType(input.getAckMode(), ContainerProperties.AckMode.class);
		ObjectHelper.runIf(
			ackMode != null, 
			() -> cprops.setAckMode(ackMode)
		);
		
		// Time settings are applied only when greater than zero. Setters taking a long get
		// milliseconds, while those taking a Duration are rebuilt from nanoseconds so no precision
		// is lost.
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getAckTime()),
			() -> cprops.setAckTime(input.getAckTime().toMillis())
		);
		
		ContainerProperties.AssignmentCommitOption assignmentCommitOption = HelperCommon.getObjectByType(
			input.getAssignmentCommitOption(),
			ContainerProperties.AssignmentCommitOption.class
		);
		ObjectHelper.runIf(
			assignmentCommitOption != null,
			() -> cprops.setAssignmentCommitOption(assignmentCommitOption)
		);
		
		// Boolean settings are recorded in properties here, at the moment they are applied. The
		// summary section below does not read them back from cprops, so unset booleans never
		// appear in properties.
		ObjectHelper.runIf(
			input.getAsyncAcks() != null,
			() -> { 
				cprops.setAsyncAcks(input.getAsyncAcks());
				properties.put("container.asyncAcks", input.getAsyncAcks().toString());
			}
		);
		
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getAuthExceptionRetryInterval()),
			() -> cprops.setAuthExceptionRetryInterval(Duration.ofNanos(input.getAuthExceptionRetryInterval().toNanos()))
		);
		
		ObjectHelper.runIf(
			input.getBatchRecoverAfterRollback() != null,
			() -> { 
				cprops.setBatchRecoverAfterRollback(input.getBatchRecoverAfterRollback());
				properties.put("container.batchRecoverAfterRollback", input.getBatchRecoverAfterRollback().toString());
			}
		);
		
		ObjectHelper.runIf(
			input.getCheckDeserExWhenKeyNull() != null,
			() -> { 
				cprops.setCheckDeserExWhenKeyNull(input.getCheckDeserExWhenKeyNull());
				properties.put("container.checkDeserExWhenKeyNull", input.getCheckDeserExWhenKeyNull().toString());
			}
		);
		
		ObjectHelper.runIf(
			input.getCheckDeserExWhenValueNull() != null,
			() -> { 
				cprops.setCheckDeserExWhenValueNull(input.getCheckDeserExWhenValueNull());
				properties.put("container.checkDeserExWhenValueNull", input.getCheckDeserExWhenValueNull().toString());
			}
		);
		
		// Any non-null client id is applied, including an empty one.
		ObjectHelper.runIf(input.getClientId() != null, () -> cprops.setClientId(input.getClientId()));
		
		OffsetCommitCallback commitCallback = HelperCommon.getObjectByType(input.getCommitCallback(), OffsetCommitCallback.class);
		
		ObjectHelper.runIf(
			commitCallback != null,
			() -> cprops.setCommitCallback(commitCallback)
		);
		
		LogIfLevelEnabled.Level commitLogLevel = HelperCommon.getObjectByType(input.getCommitLogLevel(), LogIfLevelEnabled.Level.class);
		ObjectHelper.runIf(
			commitLogLevel != null, 
			() -> cprops.setCommitLogLevel(commitLogLevel) 
		);
		
		// Like ackCount, only positive retry counts override the default.
		ObjectHelper.runIf(
			input.getCommitRetries() != null && input.getCommitRetries() > 0,
			() -> cprops.setCommitRetries(input.getCommitRetries())
		);
		
		ConsumerRebalanceListener consumerRebalanceListener = HelperCommon.getObjectByType(
			input.getConsumerRebalanceListener(), 
			ConsumerRebalanceListener.class
		);
		ObjectHelper.runIf(
			consumerRebalanceListener != null, 
			() -> cprops.setConsumerRebalanceListener(consumerRebalanceListener) 
		);
		
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getConsumerStartTimeout()),
			() -> cprops.setConsumerStartTimeout(Duration.ofNanos(input.getConsumerStartTimeout().toNanos()))
		);
		
		ObjectHelper.runIf(
			input.getDeliveryAttemptHeader() != null, 
			() -> {
				cprops.setDeliveryAttemptHeader(input.getDeliveryAttemptHeader());
				properties.put("container.deliveryAttemptHeader", input.getDeliveryAttemptHeader().toString());
			}
		);
		
		ContainerProperties.EOSMode eosMode = HelperCommon.getObjectByType(input.getEosMode(), ContainerProperties.EOSMode.class);
		ObjectHelper.runIf(
			eosMode != null, 
			() -> cprops.setEosMode(eosMode)
		);
		
		ObjectHelper.runIf(
			input.getFixTxOffsets() != null, 
			() -> {
				cprops.setFixTxOffsets(input.getFixTxOffsets());
				properties.put("container.fixTxOffsets", input.getFixTxOffsets().toString());
			}
		);
		
		// Unlike the configs at construction, an empty but non-null group id is still passed to
		// the container properties here.
		ObjectHelper.runIf(input.getGroupId() != null, () -> cprops.setGroupId(input.getGroupId()));
		
		ObjectHelper.runIf(
			input.getIdleBeforeDataMultiplier() != null, 
			() -> cprops.setIdleBeforeDataMultiplier(input.getIdleBeforeDataMultiplier())
		);
		
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getIdleBetweenPolls()), 
			() -> cprops.setIdleBetweenPolls(input.getIdleBetweenPolls().toMillis())
		);
		
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getIdleEventInterval()), 
			() -> cprops.setIdleEventInterval(input.getIdleEventInterval().toMillis())
		);
		
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getIdlePartitionEventInterval()), 
			() -> cprops.setIdlePartitionEventInterval(input.getIdlePartitionEventInterval().toMillis())
		);
		
		KafkaAwareTransactionManager<?, ?> kafkaAwareTransactionManager = HelperCommon.getObjectByType(
			input.getKafkaAwareTransactionManager(), 
			KafkaAwareTransactionManager.class
		);
		ObjectHelper.runIf(
			kafkaAwareTransactionManager != null, 
			() -> cprops.setKafkaAwareTransactionManager(kafkaAwareTransactionManager)
		);
		
		// The Properties object is handed over as is. Its entries are listed under "container::"
		// keys in the summary below.
		ObjectHelper.runIf(
			input.getKafkaConsumerProperties() != null,
			() -> cprops.setKafkaConsumerProperties(input.getKafkaConsumerProperties())
		);
		
		AsyncTaskExecutor listenerTaskExecutor = HelperCommon.getObjectByType(input.getListenerTaskExecutor(), AsyncTaskExecutor.class); 
		ObjectHelper.runIf(
			listenerTaskExecutor != null, 
			() -> cprops.setListenerTaskExecutor(listenerTaskExecutor)
		);
		
		ObjectHelper.runIf(
			input.getLogContainerConfig() != null,
			() -> {
				cprops.setLogContainerConfig(input.getLogContainerConfig());
				properties.put("container.logContainerConfig", input.getLogContainerConfig().toString());
			}
		);
		
		// Raw class lookup; the result is used unchecked as a listener for this instance's K and V
		// types.
		MessageListener<K, V> messageListener = HelperCommon.getObjectByType(input.getMessageListener(), MessageListener.class);
		ObjectHelper.runIf(
			messageListener != null, 
			() -> cprops.setMessageListener(messageListener)
		);
		
		ObjectHelper.runIf(
			input.getMicrometerEnabled() != null,
			() -> {
				cprops.setMicrometerEnabled(input.getMicrometerEnabled());
				properties.put("container.micrometerEnabled", input.getMicrometerEnabled().toString());
			}
		);
		
		// The constructor always installs a map here, so this always applies, possibly with an
		// empty map.
		ObjectHelper.runIf(
			input.getMicrometerTags() != null, 
			() -> cprops.setMicrometerTags(input.getMicrometerTags())
		);
		
		// Resolved by the raw Function class; the generic record-to-tags shape is not checked.
		Function<ConsumerRecord<?, ?>, Map<String, String>> micrometerTagsProvider = HelperCommon.getObjectByType(
			input.getMicrometerTagsProvider(), 
			Function.class
		);
		
		ObjectHelper.runIf(
			micrometerTagsProvider != null, 
			() -> cprops.setMicrometerTagsProvider(micrometerTagsProvider)
		);
		
		
		ObjectHelper.runIf(
			input.getMissingTopicsFatal() != null,
			() -> {
				cprops.setMissingTopicsFatal(input.getMissingTopicsFatal());
				properties.put("container.missingTopicsFatal", input.getMissingTopicsFatal().toString());
			}
		);
		
		// The setter takes whole seconds, so the value is truncated and then clamped to at least
		// 1. A positive interval under one second, such as 500 ms, truncates to 0 and is raised to
		// 1.
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getMonitorInterval()), 
			() -> cprops.setMonitorInterval(Math.max(1, input.getMonitorInterval().toSeconds().intValue()))
		);
		
		// Applied whenever present, with no range check here.
		ObjectHelper.runIf(
			input.getNoPollThreshold() != null,
			() -> cprops.setNoPollThreshold(input.getNoPollThreshold())
		);
		
		KafkaListenerObservationConvention observationConvention = HelperCommon.getObjectByType(
			input.getObservationConvention(), 
			KafkaListenerObservationConvention.class
		);
		ObjectHelper.runIf(
			observationConvention != null, 
			() -> cprops.setObservationConvention(observationConvention)
		);
		
		ObjectHelper.runIf(
			input.getObservationEnabled() != null,
			() -> {
				cprops.setObservationEnabled(input.getObservationEnabled());
				properties.put("container.observationEnabled", input.getObservationEnabled().toString());
			}
		);
		
		OffsetAndMetadataProvider offsetAndMetadataProvider = HelperCommon.getObjectByType(
				input.getOffsetAndMetadataProvider(), 
				OffsetAndMetadataProvider.class
			);
			ObjectHelper.runIf(
				offsetAndMetadataProvider != null, 
				() -> cprops.setOffsetAndMetadataProvider(offsetAndMetadataProvider)
			);
		
		ObjectHelper.runIf(
			input.getPauseImmediate() != null,
			() -> {
				cprops.setPauseImmediate(input.getPauseImmediate());
				properties.put("container.pauseImmediate", input.getPauseImmediate().toString());
			}
		);
		
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getPollTimeout()), 
			() -> cprops.setPollTimeout(input.getPollTimeout().toMillis())
		);
		
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getPollTimeoutWhilePaused()), 
			() -> cprops.setPollTimeoutWhilePaused(Duration.ofNanos(input.getPollTimeoutWhilePaused().toNanos()))
		);
		
		ObjectHelper.runIf(
			input.getRestartAfterAuthExceptions() != null,
			() -> {
				cprops.setRestartAfterAuthExceptions(input.getRestartAfterAuthExceptions());
				properties.put("container.restartAfterAuthExceptions", input.getRestartAfterAuthExceptions().toString());
			}
		);
		
		TaskScheduler scheduler = HelperCommon.getObjectByType(input.getScheduler(), TaskScheduler.class);
		ObjectHelper.runIf(
			scheduler != null, 
			() -> cprops.setScheduler(scheduler)
		);
		
		// Stored in milliseconds, like pollTimeout and the idle intervals.
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getShutdownTimeout()), 
			() -> cprops.setShutdownTimeout(input.getShutdownTimeout().toMillis())
		);
		
		ObjectHelper.runIf(
			input.getStopContainerWhenFenced() != null,
			() -> {
				cprops.setStopContainerWhenFenced(input.getStopContainerWhenFenced());
				properties.put("container.stopContainerWhenFenced", input.getStopContainerWhenFenced().toString());
			}
		);
		
		ObjectHelper.runIf(
			input.getStopImmediate() != null,
			() -> {
				cprops.setStopImmediate(input.getStopImmediate());
				properties.put("container.stopImmediate", input.getStopImmediate().toString());
			}
		);
		
		// Not recorded at this point; it reaches properties through the summary section below.
		ObjectHelper.runIf(
			input.getSubBatchPerPartition() != null, 
			() -> cprops.setSubBatchPerPartition(input.getSubBatchPerPartition())
		);
		
		ObjectHelper.runIf(
			input.getSyncCommits() != null,
			() -> {
				cprops.setSyncCommits(input.getSyncCommits());
				properties.put("container.syncCommits", input.getSyncCommits().toString());
			}
		);
		
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getSyncCommitTimeout()), 
			() -> cprops.setSyncCommitTimeout(Duration.ofNanos(input.getSyncCommitTimeout().toNanos()))
		);
		
		// Last resolved setting; afterwards cprops is only read.
		TransactionDefinition transactionDefinition = HelperCommon.getObjectByType(
			input.getTransactionDefinition(), 
			TransactionDefinition.class
		);
		ObjectHelper.runIf(
			transactionDefinition != null, 
			() -> cprops.setTransactionDefinition(transactionDefinition)
		);
		
		// Properties
		
		
		properties.put("container.ackCount", "" + cprops.getAckCount());
		
		// From here on, values are read back from cprops rather than from input. Settings never
		// configured therefore show the library's defaults, so the summary reflects what the
		// container will actually use.
		properties.put("container.ackMode", cprops.getAckMode().name());
		
		properties.put("container.ackTime", "" + cprops.getAckTime());
		
		properties.put("container.assignmentCommitOption", cprops.getAssignmentCommitOption().name());
		
		// Optional values are recorded only when non-null, so their keys may be missing from
		// properties.
		ObjectHelper.runIf(
			cprops.getAuthExceptionRetryInterval() != null,
			() -> properties.put("container.authExceptionRetryInterval", cprops.getAuthExceptionRetryInterval().toString())
		);
		
		properties.put("container.clientId", cprops.getClientId());
		
		// Callbacks, listeners, executors and similar objects are summarised by runtime class name
		// only.
		ObjectHelper.runIf(
			cprops.getCommitCallback() != null,
			() -> properties.put("container.commitCallback", cprops.getCommitCallback().getClass().getName())
		);
		
		properties.put("container.commitLogLevel", cprops.getCommitLogLevel().name());
		
		properties.put("container.commitRetries", "" + cprops.getCommitRetries());
		
		ObjectHelper.runIf(
			cprops.getConsumerRebalanceListener() != null,
			() -> properties.put("container.consumerRebalanceListener", cprops.getConsumerRebalanceListener().getClass().getName())
		);
		
		// Duration values are rendered in Duration.toString form, for example PT30S.
		properties.put("container.consumerStartTimeout", cprops.getConsumerStartTimeout().toString());
		
		properties.put("container.eosMode", cprops.getEosMode().name());
		
		properties.put("container.groupId", cprops.getGroupId());
		
		properties.put("container.idleBeforeDataMultiplier", "" + cprops.getIdleBeforeDataMultiplier());

		properties.put("container.idleBetweenPolls", "" + cprops.getIdleBetweenPolls());
		
		ObjectHelper.runIf(
			cprops.getIdleEventInterval() != null,
			() -> properties.put("container.idleEventInterval", cprops.getIdleEventInterval().toString())
		);
		
		ObjectHelper.runIf(
			cprops.getIdlePartitionEventInterval() != null,
			() -> properties.put("container.idlePartitionEventInterval", cprops.getIdlePartitionEventInterval().toString())
		);
		
		// Each key is cast to String, and a missing value is recorded as "".
		Properties kcProps = cprops.getKafkaConsumerProperties();
		ObjectHelper.runIf(
			kcProps != null, 
			() -> {
				for (var okey : kcProps.keySet()) {
					var key = (String) okey;
					properties.put("container::" + key, kcProps.getProperty(key, ""));
				}
			}
		);
		
		ObjectHelper.runIf(
			cprops.getListenerTaskExecutor() != null,
			() -> properties.put("container.listenerTaskExecutor", cprops.getListenerTaskExecutor().getClass().getName())
		);
		
		ObjectHelper.runIf(
			cprops.getMessageListener() != null,
			() -> properties.put("container.messageListener", cprops.getMessageListener().getClass().getName())
		);
		
		// Tags are rendered as {k1=v1, k2=v2} in the map's iteration order. An empty map adds no
		// entry.
		ObjectHelper.runIf(
			cprops.getMicrometerTags() != null && !cprops.getMicrometerTags().isEmpty(),
			() -> properties.put(
				"container.micrometerTags", 
				cprops.getMicrometerTags().keySet()
					.stream()
					.map(key -> key + "=" + cprops.getMicrometerTags().get(key))
					.collect(Collectors.joining(", ", "{", "}"))
			)
		);
		
		ObjectHelper.runIf(
			cprops.getMicrometerTagsProvider() != null,
			() -> properties.put("container.micrometerTagsProvider", cprops.getMicrometerTagsProvider().getClass().getName())
		);
		
		// Holds the clamped whole-second value set above, or the library default.
		properties.put("container.monitorInterval", "" + cprops.getMonitorInterval());
		
		properties.put("container.noPollThreshold", "" + cprops.getNoPollThreshold());
		
		ObjectHelper.runIf(
			cprops.getObservationConvention() != null,
			() -> properties.put("container.observationConvention", cprops.getObservationConvention().getClass().getName())
		);
		
		ObjectHelper.runIf(
			cprops.getOffsetAndMetadataProvider() != null,
			() -> properties.put("container.offsetAndMetadataProvider", cprops.getOffsetAndMetadataProvider().getClass().getName())
		);
		
		properties.put("container.pollTimeout", "" + cprops.getPollTimeout());
		
		properties.put("container.pollTimeoutWhilePaused", cprops.getPollTimeoutWhilePaused().toString());
		
		ObjectHelper.runIf(
			cprops.getScheduler() != null,
			() -> properties.put("container.scheduler", cprops.getScheduler().getClass().getName())
		);
		
		properties.put("container.shutdownTimeout", "" + cprops.getShutdownTimeout());
		
		ObjectHelper.runIf(
			cprops.getSubBatchPerPartition() != null,
			() -> properties.put("container.subBatchPerPartition", cprops.getSubBatchPerPartition().toString())
		);
		
		ObjectHelper.runIf(
			cprops.getSyncCommitTimeout() != null,
			() -> properties.put("container.syncCommitTimeout", cprops.getSyncCommitTimeout().toString())
		);
		
		// Only topics or a pattern are given to the ContainerProperties constructor above, so
		// partitions appear here only if the library fills them in some other way.
		ObjectHelper.runIf(
			cprops.getTopicPartitions() != null,
			() -> properties.put("container.topicPartitions", Arrays.toString(cprops.getTopicPartitions()))
		);
		
		// Set when no topics were found, in which case it shows the ^$ pattern used above.
		ObjectHelper.runIf(
			cprops.getTopicPattern() != null,
			() -> properties.put("container.topicPattern", cprops.getTopicPattern().toString())
		);
		
		// Present when at least one reply or listener topic was collected.
		ObjectHelper.runIf(
			cprops.getTopics() != null,
			() -> properties.put("container.topics", Arrays.toString(cprops.getTopics()))
		);
		
		ObjectHelper.runIf(
			cprops.getTransactionDefinition() != null,
			() -> properties.put("container.transactionDefinition", cprops.getTransactionDefinition().getClass().getName())
		);
		
		return cprops;
	}
	
	private ConsumerFactory<K, V> createConsumerFactory() {
		// Each deserializer is wrapped in Spring Kafka's ErrorHandlingDeserializer, so a record
		// that fails to deserialize is passed to the container's error handling instead of
		// throwing out of the poll loop. The configs map already carries bootstrap servers and, if
		// set, group.id from the constructor.
		DefaultKafkaConsumerFactory<K, V> dkcf = new DefaultKafkaConsumerFactory<>(
			input.getConfigs(),
			new ErrorHandlingDeserializer<>(keyDeserializer),
			new ErrorHandlingDeserializer<>(valueDeserializer)
		);
		
		// The recorded deserializer names are those of the unwrapped instances, not the
		// ErrorHandlingDeserializer wrappers.
		properties.put("consumer.keyType", input.getKeyType().getName());
		properties.put("consumer.keyDeserializer", keyDeserializer.getClass().getName());
		
		properties.put("consumer.valueType", input.getValueType().getName());
		properties.put("consumer.valueDeserializer", valueDeserializer.getClass().getName());
		
		// Every factory config entry is listed as consumer.config['key']. Concatenating with ""
		// turns a null value into the text "null".
		ObjectHelper.runIf(
			dkcf.getConfigurationProperties() != null,
			() -> {
				for (var entry : dkcf.getConfigurationProperties().entrySet()) {
					properties.put("consumer.config['" + entry.getKey() + "']", "" + entry.getValue());
				}
			}
		);
		
		return dkcf;
	}

	/**
	 * Returns the live map filled during construction, not a copy.
	 */
	StringMap getProperties() {
		return properties;
	}

	/**
	 * The merged Container built in the constructor, not either of the objects passed to of.
	 */
	ConsumerProperties.Container getInput() {
		return input;
	}

	/**
	 * The raw key deserializer; the factory holds it inside an ErrorHandlingDeserializer.
	 */
	Deserializer<K> getKeyDeserializer() {
		return keyDeserializer;
	}

	/**
	 * The raw value deserializer, which the factory likewise wraps.
	 */
	Deserializer<V> getValueDeserializer() {
		return valueDeserializer;
	}

	/**
	 * Built once in the constructor; later changes to input are not reflected here.
	 */
	ContainerProperties getContainerProperties() {
		return containerProperties;
	}

	/**
	 * Created from input's configs as they stood at construction time.
	 */
	ConsumerFactory<K, V> getConsumerFactory() {
		return consumerFactory;
	}
	
	
	
}

/*
 * Builds the Spring Kafka container settings, the key and value deserializers and the consumer
 * factory for one consumer container, by laying a specific container definition over a default
 * one. The constructor merges the two inputs and adjusts the raw consumer configs. It then calls
 * createContainerProperties and createConsumerFactory in that order. Both read the merged input,
 * and both append string entries to the shared properties map, which ends up as a readable record
 * of the effective settings. Accessors hand out the built objects afterwards.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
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
import org.apache.kafka.clients.consumer.OffsetCommitCallback;
import org.apache.kafka.common.serialization.Deserializer;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.support.LogIfLevelEnabled;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;

final class ContainerParams<K, V> {

	/**
	 * Static entry point. It only delegates to the private constructor, which does all the merging
	 * and building.
	 */
	static <K, V> ContainerParams<K, V> of(
			ClientProperties client, ConsumerProperties.Container defaultContainer, 
			ConsumerProperties.Container container,
			BinarySerializer binarySerializer
	) {
		return new ContainerParams<>(client, defaultContainer, container, binarySerializer);
	}
	
	/**
	 * Flat record of effective settings, filled during construction. Container settings use
	 * "container.<name>", Kafka consumer properties use "container::<name>", and factory settings
	 * use "consumer.<name>" or "consumer.config['<name>']".
	 */
	private final StringMap properties = new StringMap();
	
	private final ConsumerProperties.Container input;
	private final ContainerProperties containerProperties;
	private final Deserializer<K> keyDeserializer;
	private final Deserializer<V> valueDeserializer;
	private final ConsumerFactory<K, V> consumerFactory;
	
	private ContainerParams(
			ClientProperties client, ConsumerProperties.Container defaultContainer, 
			ConsumerProperties.Container container,
			BinarySerializer binarySerializer
	) {
		// Prepare
		final ConsumerProperties.Container merged = new ConsumerProperties.Container();
		// The default definition is copied first so that the specific container's values, copied
		// next, overlay it.
		FrameworkHelper.copyProperties(defaultContainer, merged, true);
		// A new HashMap is made so that the puts and removes below act on a map owned by this
		// merged object rather than on the map object taken from the default. A null configs map
		// becomes an empty map here.
		merged.setConfigs(new HashMap<>(ObjectHelper.useOrDefault(merged.getConfigs(), HashMap::new)));
		merged.setMicrometerTags(new HashMap<>(ObjectHelper.useOrDefault(merged.getMicrometerTags(), HashMap::new)));
		// Listeners start empty, so only the specific container's listeners are used and any
		// listeners on the default are not carried over.
		merged.setListeners(new ArrayList<>());
		// The three collection properties are excluded so that the specific container's entries
		// extend the default's instead of replacing them. For example, default configs {a=1, b=2}
		// plus container configs {b=3} end as {a=1, b=3} after the putAll below.
		FrameworkHelper.copyProperties(
			container, merged, true, 
			"configs", "micrometerTags", "listeners"
		);
		// The reply topic is normalised to "" so that createContainerProperties can test it with
		// isEmpty without a null check.
		merged.setReplyTopic(ObjectHelper.useOrDefault(merged.getReplyTopic(), ""));
		ObjectHelper.runIf(container.getConfigs() != null, () -> merged.getConfigs().putAll(container.getConfigs()));
		ObjectHelper.runIf(container.getMicrometerTags() != null, () -> merged.getMicrometerTags().putAll(container.getMicrometerTags()));
		ObjectHelper.runIf(container.getListeners() != null, () -> merged.getListeners().addAll(container.getListeners()));
		final Map<String, Object> configs = merged.getConfigs();
		// Bootstrap servers always come from the client settings and override any value given in
		// configs.
		configs.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		// Deserializer class names are dropped because createConsumerFactory passes deserializer
		// instances built from the key and value types.
		configs.remove(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG);
		configs.remove(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG);
		// A null or empty group id leaves any group.id already in configs unchanged. A non-empty
		// one overrides it.
		final String groupId = ObjectHelper.useOrDefault(merged.getGroupId(), "");
		ObjectHelper.runIf(!groupId.isEmpty(), () -> configs.put(ConsumerConfig.GROUP_ID_CONFIG, groupId));
		
		// The order matters here. input must be set before createContainerProperties reads it, and
		// both deserializers must be set before createConsumerFactory wraps them.
		this.input = merged;
		this.containerProperties = createContainerProperties();
		this.keyDeserializer = HelperCommon.createDeserializer(merged.getKeyType(), binarySerializer);
		this.valueDeserializer = HelperCommon.createDeserializer(merged.getValueType(), binarySerializer);
		this.consumerFactory = createConsumerFactory();
	}
	
	/**
	 * Turns the merged input into ContainerProperties. Each setting is applied only when it is
	 * given; counts and durations are applied only when positive, so anything else keeps the
	 * library default. The method then reads the values back from cprops into properties, so unset
	 * settings are recorded with their default values.
	 */
	private ContainerProperties createContainerProperties() {
		// Topics
		final StringSet topics = new StringSet();
		// A reply topic takes priority. When it is set, the container subscribes to that topic
		// alone and the listener topics are ignored.
		if (!input.getReplyTopic().isEmpty()) {
			topics.add(input.getReplyTopic());
		} else {
			for (ConsumerProperties.Listener listener : input.getListeners()) {
				topics.add(listener.getTopic().getName());
			}
		}
		
		// With no reply topic and no listeners an empty topic array would be rejected, so a
		// pattern that no topic name matches stands in.
		final ContainerProperties cprops = ObjectHelper.callOrElse(
			topics.isEmpty(),
			() -> new ContainerProperties(Pattern.compile("^$")),
			() -> new ContainerProperties(topics.toArray(new String[0]))
		);
		
		// Zero, negative or missing ack counts leave the library default in place.
		ObjectHelper.runIf(input.getAckCount() != null && input.getAckCount() > 0, () ->
			cprops.setAckCount(input.getAckCount())
		);
		
		// Each object-valued setting is resolved through HelperCommon.getObjectByType and applied
		// only when the result is non-null.
		final ContainerProperties.AckMode ackMode = HelperCommon.getObjectByType(input.getAckMode(), ContainerProperties.AckMode.class);
		ObjectHelper.runIf(ackMode != null, () ->
			cprops.setAckMode(ackMode)
		);
		
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getAckTime()), () ->
			cprops.setAckTime(input.getAckTime().toMillis())
		);

		final ContainerProperties.AssignmentCommitOption assignmentCommitOption = HelperCommon.getObjectByType(input.getAssignmentCommitOption(), ContainerProperties.AssignmentCommitOption.class);
		ObjectHelper.runIf(assignmentCommitOption != null, () ->
			cprops.setAssignmentCommitOption(assignmentCommitOption)
		);
		
		ObjectHelper.runIf(input.getClientId() != null, () ->
			cprops.setClientId(input.getClientId())
		);

		final OffsetCommitCallback commitCallback = HelperCommon.getObjectByType(input.getCommitCallback(), OffsetCommitCallback.class);
		ObjectHelper.runIf(commitCallback != null, () ->
			cprops.setCommitCallback(commitCallback)
		);
		
		final LogIfLevelEnabled.Level commitLogLevel = HelperCommon.getObjectByType(input.getCommitLogLevel(), LogIfLevelEnabled.Level.class);
		ObjectHelper.runIf(commitLogLevel != null, () ->
			cprops.setCommitLogLevel(commitLogLevel)
		);

		ObjectHelper.runIf(input.getCommitRetries() != null && input.getCommitRetries() > 0, () ->
			cprops.setCommitRetries(input.getCommitRetries())
		);
		
		final ConsumerRebalanceListener consumerRebalanceListener = HelperCommon.getObjectByType(input.getConsumerRebalanceListener(), ConsumerRebalanceListener.class);
		ObjectHelper.runIf(consumerRebalanceListener != null, () ->
			cprops.setConsumerRebalanceListener(consumerRebalanceListener)
		);

		// For this and the other Boolean settings, the raw input value is recorded here, because
		// the summary at the end does not read these values back from cprops.
		ObjectHelper.runIf(input.getDeliveryAttemptHeader() != null, () -> {
			cprops.setDeliveryAttemptHeader(input.getDeliveryAttemptHeader());
			properties.put("container.deliveryAttemptHeader", input.getDeliveryAttemptHeader().toString());
		});

		final ContainerProperties.EOSMode eosMode = HelperCommon.getObjectByType(input.getEosMode(), ContainerProperties.EOSMode.class);
		ObjectHelper.runIf(eosMode != null, () ->
			cprops.setEosMode(eosMode)
		);

		ObjectHelper.runIf(input.getFixTxOffsets() != null, () -> {
			cprops.setFixTxOffsets(input.getFixTxOffsets());
			properties.put("container.fixTxOffsets", input.getFixTxOffsets().toString());
		});

		ObjectHelper.runIf(input.getGroupId() != null, () ->
			cprops.setGroupId(input.getGroupId())
		);
		
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getIdleBetweenPolls()), () ->
			cprops.setIdleBetweenPolls(input.getIdleBetweenPolls().toMillis())
		);
		
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getIdleEventInterval()), () ->
			cprops.setIdleEventInterval(input.getIdleEventInterval().toMillis())
		);
		
		final PlatformTransactionManager kafkaAwareTransactionManager = HelperCommon.getObjectByType(input.getKafkaAwareTransactionManager(), PlatformTransactionManager.class);
		ObjectHelper.runIf(kafkaAwareTransactionManager != null, () -> 
			cprops.setTransactionManager(kafkaAwareTransactionManager)
		);
		
		ObjectHelper.runIf(input.getKafkaConsumerProperties() != null, () ->
			cprops.setKafkaConsumerProperties(input.getKafkaConsumerProperties())
		);
		
		ObjectHelper.runIf(input.getLogContainerConfig() != null, () -> {
			cprops.setLogContainerConfig(input.getLogContainerConfig());
			properties.put("container.logContainerConfig", input.getLogContainerConfig().toString());
		});

		final MessageListener<K, V> messageListener = HelperCommon.getObjectByType(input.getMessageListener(), MessageListener.class);
		ObjectHelper.runIf(messageListener != null, () -> 
			cprops.setMessageListener(messageListener)
		);

		ObjectHelper.runIf(input.getMicrometerEnabled() != null, () -> {
			cprops.setMicrometerEnabled(input.getMicrometerEnabled());
			properties.put("container.micrometerEnabled", input.getMicrometerEnabled().toString());
		});

		ObjectHelper.runIf(input.getMicrometerTags() != null, () -> 
			cprops.setMicrometerTags(input.getMicrometerTags())
		);
		
		ObjectHelper.runIf(input.getMissingTopicsFatal() != null, () -> {
			cprops.setMissingTopicsFatal(input.getMissingTopicsFatal());
			properties.put("container.missingTopicsFatal", input.getMissingTopicsFatal().toString());
		});
		
		// The monitor interval is set in whole seconds. Math.max keeps it at least 1, so a
		// positive interval shorter than a second never ends up as 0.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getMonitorInterval()), () ->
			cprops.setMonitorInterval(Math.max(1, input.getMonitorInterval().toSeconds().intValue()))
		);

		ObjectHelper.runIf(input.getNoPollThreshold() != null, () ->
			cprops.setNoPollThreshold(input.getNoPollThreshold())
		);

		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getPollTimeout()), () ->
			cprops.setPollTimeout(input.getPollTimeout().toMillis())
		);
		
		final TaskScheduler scheduler = HelperCommon.getObjectByType(input.getScheduler(), TaskScheduler.class);
		ObjectHelper.runIf(scheduler != null, () -> 
			cprops.setScheduler(scheduler)
		);
		
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getShutdownTimeout()), () ->
			cprops.setShutdownTimeout(input.getShutdownTimeout().toMillis())
		);

		ObjectHelper.runIf(input.getStopContainerWhenFenced() != null, () -> {
			cprops.setStopContainerWhenFenced(input.getStopContainerWhenFenced());
			properties.put("container.stopContainerWhenFenced", input.getStopContainerWhenFenced().toString());
		});

		ObjectHelper.runIf(input.getStopImmediate() != null, () -> {
			cprops.setStopImmediate(input.getStopImmediate());
			properties.put("container.stopImmediate", input.getStopImmediate().toString());
		});
		
		ObjectHelper.runIf(input.getSubBatchPerPartition() != null, () ->
			cprops.setSubBatchPerPartition(input.getSubBatchPerPartition())
		);
		
		ObjectHelper.runIf(input.getSyncCommits() != null, () -> {
			cprops.setSyncCommits(input.getSyncCommits());
			properties.put("container.syncCommits", input.getSyncCommits().toString());
		});

		// Unlike the other durations, which are passed as milliseconds, the sync commit timeout is
		// rebuilt as a Duration from nanoseconds, so it keeps its full precision.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getSyncCommitTimeout()), () ->
			cprops.setSyncCommitTimeout(Duration.ofNanos(input.getSyncCommitTimeout().toNanos()))
		);
		
		final TransactionDefinition transactionDefinition = HelperCommon.getObjectByType(input.getTransactionDefinition(), TransactionDefinition.class);
		ObjectHelper.runIf(transactionDefinition != null, () -> 
			cprops.setTransactionDefinition(transactionDefinition)
		);

		// Summary section. The values are read from cprops rather than from input, so settings
		// left unset appear with the values the container actually uses.
		properties.put("container.ackCount", cprops.getAckCount() + "");
		properties.put("container.ackMode", cprops.getAckMode().name());
		properties.put("container.ackTime", cprops.getAckTime() + "");
		properties.put("container.assignmentCommitOption", cprops.getAssignmentCommitOption().name());
		properties.put("container.clientId", cprops.getClientId());
		ObjectHelper.runIf(cprops.getCommitCallback() != null, () ->
			properties.put("container.commitCallback", cprops.getCommitCallback().getClass().getName())
		);
		properties.put("container.commitLogLevel", cprops.getCommitLogLevel().name());
		properties.put("container.commitRetries", cprops.getCommitRetries() + "");
		ObjectHelper.runIf(cprops.getConsumerRebalanceListener() != null, () ->
			properties.put("container.consumerRebalanceListener", cprops.getConsumerRebalanceListener().getClass().getName())
		);
		ObjectHelper.runIf(cprops.getEosMode() != null, () ->
			properties.put("container.eosMode", cprops.getEosMode().name())
		);
		properties.put("container.groupId", cprops.getGroupId());
		properties.put("container.idleBetweenPolls", cprops.getIdleBetweenPolls() + "");
		ObjectHelper.runIf(cprops.getIdleEventInterval() != null, () ->
			properties.put("container.idleEventInterval", cprops.getIdleEventInterval().toString())
		);
		// Each Kafka consumer property is recorded under "container::" plus its name. The keys
		// must be Strings for the cast below to succeed.
		final Properties kcProps = cprops.getKafkaConsumerProperties();
		ObjectHelper.runIf(kcProps != null, () -> {
			for (Object okey : kcProps.keySet()) {
				final String key = (String) okey;
				properties.put("container::" + key, kcProps.getProperty(key, ""));
			}
		});

		ObjectHelper.runIf(cprops.getMessageListener() != null, () ->
			properties.put("container.messageListener", cprops.getMessageListener().getClass().getName())
		);
		// Tags are rendered as "{k1=v1, k2=v2}". An empty tag map writes no entry at all.
		ObjectHelper.runIf(cprops.getMicrometerTags() != null && !cprops.getMicrometerTags().isEmpty(), () ->
			properties.put("container.micrometerTags", cprops.getMicrometerTags().keySet().stream()
				.map(key -> key + "=" + cprops.getMicrometerTags().get(key)).collect(Collectors.joining(", ", "{", "}"))
			)
		);
		properties.put("container.monitorInterval", cprops.getMonitorInterval() + "");
		properties.put("container.noPollThreshold", cprops.getNoPollThreshold() + "");
		properties.put("container.pollTimeout", cprops.getPollTimeout() + "");
		ObjectHelper.runIf(cprops.getScheduler() != null, () ->
			properties.put("container.scheduler", cprops.getScheduler().getClass().getName())
		);
		properties.put("container.shutdownTimeout", cprops.getShutdownTimeout() + "");
		ObjectHelper.runIf(cprops.getSubBatchPerPartition() != null, () ->
			properties.put("container.subBatchPerPartition", cprops.getSubBatchPerPartition().toString())
		);
		ObjectHelper.runIf(cprops.getSyncCommitTimeout() != null, () ->
			properties.put("container.syncCommitTimeout", cprops.getSyncCommitTimeout().toString())
		);
		ObjectHelper.runIf(cprops.getTopicPartitions() != null, () ->
			properties.put("container.topicPartitions", Arrays.toString(cprops.getTopicPartitions()))
		);
		ObjectHelper.runIf(cprops.getTopicPattern() != null, () ->
			properties.put("container.topicPattern", cprops.getTopicPattern().toString())
		);
		ObjectHelper.runIf(cprops.getTopics() != null, () ->
			properties.put("container.topics", Arrays.toString(cprops.getTopics()))
		);
		ObjectHelper.runIf(cprops.getTransactionDefinition() != null, () ->
			properties.put("container.transactionDefinition", cprops.getTransactionDefinition().getClass().getName())
		);
		
		return cprops;
	}

	/**
	 * Builds the factory from the merged configs, with each deserializer wrapped in
	 * ErrorHandlingDeserializer. A record that fails to deserialize is then handed to the
	 * container's error handling instead of failing the poll. It also records the key and value
	 * types, the deserializer classes and every factory configuration entry.
	 */
	private ConsumerFactory<K, V> createConsumerFactory() {
		final DefaultKafkaConsumerFactory<K, V> factory = new DefaultKafkaConsumerFactory<>(
			input.getConfigs(),
			new ErrorHandlingDeserializer<>(keyDeserializer),
			new ErrorHandlingDeserializer<>(valueDeserializer)
		);
		
		properties.put("consumer.keyType", input.getKeyType().getName());
		properties.put("consumer.keyDeserializer", keyDeserializer.getClass().getName());
		properties.put("consumer.valueType", input.getValueType().getName());
		properties.put("consumer.valueDeserializer", valueDeserializer.getClass().getName());

		// Values are converted by string concatenation, so a null config value is recorded as the
		// text "null".
		ObjectHelper.runIf(factory.getConfigurationProperties() != null, () -> {
			for (Map.Entry<String, Object> entry : factory.getConfigurationProperties().entrySet()) {
				properties.put("consumer.config['" + entry.getKey() + "']", entry.getValue() + "");
			}
		});
		
		return factory;
	}
	
	/**
	 * Returns the live map, so changes made by a caller show up in this object.
	 */
	StringMap getProperties() {
		return properties;
	}

	ConsumerProperties.Container getInput() {
		return input;
	}

	Deserializer<K> getKeyDeserializer() {
		return keyDeserializer;
	}

	Deserializer<V> getValueDeserializer() {
		return valueDeserializer;
	}

	ContainerProperties getContainerProperties() {
		return containerProperties;
	}

	ConsumerFactory<K, V> getConsumerFactory() {
		return consumerFactory;
	}
	
}

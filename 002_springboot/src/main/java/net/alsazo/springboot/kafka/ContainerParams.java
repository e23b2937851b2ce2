/*
 * Builds the Kafka consumer settings for one listener container by merging a per-container
 * ConsumerProperties.Container over a shared default and the client's bootstrap servers. The
 * constructor does the merge, then passes the merged input to createContainerProperties and the
 * two key and value deserializers to createConsumerFactory, in that order. Each step also records
 * the effective values it used as strings in the shared properties map, under "container." and
 * "consumer." keys. Callers read the finished ContainerProperties, ConsumerFactory, deserializers
 * and that map through the package-private getters; nothing is changed after construction.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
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
import org.springframework.kafka.listener.ContainerProperties.AckMode;
import org.springframework.kafka.listener.ContainerProperties.AssignmentCommitOption;
import org.springframework.kafka.listener.ContainerProperties.EOSMode;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.OffsetAndMetadataProvider;
import org.springframework.kafka.support.LogIfLevelEnabled.Level;
import org.springframework.kafka.support.serializer.ErrorHandlingDeserializer;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;

/**
 * K and V are the record key and value types; the deserializers and consumer factory are cast to
 * them, so they must match the key and value types named in the container configuration.
 */
final class ContainerParams<K, V> {

	/**
	 * Flat string view of the effective settings, filled during construction by
	 * createContainerProperties and createConsumerFactory. Because it is initialised at
	 * declaration, it is already usable when the constructor calls those helpers.
	 */
	private final StringMap properties = new StringMap();
	
	/**
	 * Merged configuration: defaults overlaid by the container's own values. Its reply topic is
	 * never null after construction.
	 */
	private final ConsumerProperties.Container				input;
	private final Deserializer<K>							keyDeserializer;
	private final Deserializer<V>							valueDeserializer;	
	private final ContainerProperties 						containerProperties;
	private final ConsumerFactory<K, V> 					consumerFactory;
	
	/**
	 * Static factory that only forwards to the private constructor; all merging and object
	 * creation happen eagerly there.
	 */
	static <K, V> ContainerParams<K, V> of(
		ClientProperties client, 
		ConsumerProperties.Container defaultContainer, 
		ConsumerProperties.Container  container,
		BinarySerializer binarySerializer
	) {
		return new ContainerParams<>(client, defaultContainer, container, binarySerializer);
	}
	
	private ContainerParams(ClientProperties client, ConsumerProperties.Container defaultContainer, ConsumerProperties.Container  container, BinarySerializer binarySerializer) {
		//  -- default		
		ConsumerProperties.Container mergedInput = new ConsumerProperties.Container();		
		// The defaults are copied into a fresh object, so the merge below never alters the shared
		// default container.
		FrameworkHelper.copyProperties(defaultContainer, mergedInput, true);
		// Wrapped in a new HashMap so that putting the container's configs, bootstrap servers and
		// group id later never writes into the default container's map. A null default becomes an
		// empty map.
		mergedInput.setConfigs(new HashMap<>(ObjectHelper.useOrDefault(mergedInput.getConfigs(), HashMap::new)));
		mergedInput.setMicrometerTags(new HashMap<>(ObjectHelper.useOrDefault(mergedInput.getMicrometerTags(), HashMap::new)));
		// Listeners from the default are discarded, so the merged list holds only this container's
		// listeners.
		mergedInput.setListeners(new ArrayList<>());
		
		// -- replace		
		FrameworkHelper.copyProperties(container, mergedInput, true, "configs", "micrometerTags", "listeners");
		// Normalised to "" so that createContainerProperties can call isEmpty without a null
		// check.
		mergedInput.setReplyTopic(ObjectHelper.useOrDefault(mergedInput.getReplyTopic(), ""));
		
		// -- add configs, tags, listeners
		ObjectHelper.runIf(container.getConfigs() != null, () -> mergedInput.getConfigs().putAll(container.getConfigs()));
		ObjectHelper.runIf(container.getMicrometerTags() != null, () -> mergedInput.getMicrometerTags().putAll(container.getMicrometerTags()));
		// Appended to the empty list set above, so only this container's listeners end up in the
		// merged list.
		ObjectHelper.runIf(container.getListeners() != null, () -> mergedInput.getListeners().addAll(container.getListeners()));
		
		// -- main bootstrap
		Map<String, Object> mergedConfigs = mergedInput.getConfigs();
		// The client's bootstrap servers always overwrite any value given in either container's
		// configs.
		mergedConfigs.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		// Deserializer class names are dropped because deserializer instances are passed straight
		// to the consumer factory in createConsumerFactory.
		mergedConfigs.remove(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG);
		mergedConfigs.remove(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG);	
		
		// -- main group id
		String groupId = ObjectHelper.useOrDefault(mergedInput.getGroupId(), "");
		// The group id is added only when non-empty. A null or "" group id leaves any group.id
		// already present in the merged configs untouched.
		ObjectHelper.runIf(!groupId.isEmpty(), () -> mergedConfigs.put(ConsumerConfig.GROUP_ID_CONFIG, groupId));
		
		// Order matters: input must be set before createContainerProperties reads it, and both
		// deserializers must exist before createConsumerFactory wraps them.
		input 				= mergedInput;	
		containerProperties	= createContainerProperties();
		keyDeserializer		= (Deserializer<K>) HelperCommon.createDeserializer(mergedInput.getKeyType(), binarySerializer, null);
		valueDeserializer	= (Deserializer<V>) HelperCommon.createDeserializer(mergedInput.getValueType(), binarySerializer, null);
		consumerFactory 	= createConsumerFactory();
	}
	
	@SuppressWarnings("unchecked")
	private ContainerProperties createContainerProperties() {
		StringSet topics = new StringSet();
		// A reply topic takes precedence: the container then subscribes only to it, and listener
		// topics are ignored. With no reply topic and no listeners the topic array is empty, which
		// ContainerProperties rejects, so a pattern that no topic name matches stands in.
		if (!input.getReplyTopic().isEmpty()) {
			topics.add(input.getReplyTopic());
		} else {
			for (ConsumerProperties.Listener listener : input.getListeners()) {
				topics.add(listener.getTopic().getName());
			}
		}
		ContainerProperties cprops = ObjectHelper.callOrElse(
			topics.isEmpty(),
			() -> new ContainerProperties(Pattern.compile("^$")),
			() -> new ContainerProperties(topics.toArray(new String[0]))
		);

		// A null, zero or negative ack count leaves the ContainerProperties default in place.
		ObjectHelper.runIf(input.getAckCount() != null && input.getAckCount() > 0, () -> cprops.setAckCount(input.getAckCount()));

		// Typed collaborators such as this are resolved through HelperCommon.getObjectByType. A
		// null result leaves the container's default unchanged.
		AckMode ackMode = HelperCommon.getObjectByType(input.getAckMode(), AckMode.class);
		ObjectHelper.runIf(ackMode != null, () -> cprops.setAckMode(ackMode));

		// Time values are passed in milliseconds here. Other settings below go through nanoseconds
		// into a Duration.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getAckTime()), () -> cprops.setAckTime(input.getAckTime().toMillis()));
		
		AssignmentCommitOption assignmentCommitOption = HelperCommon.getObjectByType(input.getAssignmentCommitOption(), AssignmentCommitOption.class);
		ObjectHelper.runIf(assignmentCommitOption != null, () -> cprops.setAssignmentCommitOption(assignmentCommitOption));

		// Boolean flags are written to the properties map only here, when configured. They are not
		// read back at the end, so an unset flag has no entry.
		ObjectHelper.runIf(input.getAsyncAcks() != null, () -> {
			cprops.setAsyncAcks(input.getAsyncAcks());
			properties.put("container.asyncAcks", input.getAsyncAcks() + "");
		});

		// Converting through nanoseconds keeps the full precision of the TimeValue in the
		// resulting Duration.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getAuthExceptionRetryInterval()), () -> cprops.setAuthExceptionRetryInterval(Duration.ofNanos(input.getAuthExceptionRetryInterval().toNanos())));

		ObjectHelper.runIf(input.getCheckDeserExWhenKeyNull() != null, () -> {
			cprops.setCheckDeserExWhenKeyNull(input.getCheckDeserExWhenKeyNull());
			properties.put("container.checkDeserExWhenKeyNull", input.getCheckDeserExWhenKeyNull() + "");
		});

		ObjectHelper.runIf(input.getCheckDeserExWhenValueNull() != null, () -> {
			cprops.setCheckDeserExWhenValueNull(input.getCheckDeserExWhenValueNull());
			properties.put("container.checkDeserExWhenValueNull", input.getCheckDeserExWhenValueNull() + "");
		});

		ObjectHelper.runIf(input.getClientId() != null, () -> cprops.setClientId(input.getClientId()));

		OffsetCommitCallback commitCallback = HelperCommon.getObjectByType(input.getCommitCallback(), OffsetCommitCallback.class);
		ObjectHelper.runIf(commitCallback != null, () -> cprops.setCommitCallback(commitCallback));
		
		Level commitLogLevel = HelperCommon.getObjectByType(input.getCommitLogLevel(), Level.class);
		ObjectHelper.runIf(commitLogLevel != null, () -> cprops.setCommitLogLevel(commitLogLevel));

		// As with the ack count, only a positive number of commit retries is applied.
		ObjectHelper.runIf(input.getCommitRetries() != null && input.getCommitRetries() > 0, () -> cprops.setCommitRetries(input.getCommitRetries()));

		ConsumerRebalanceListener consumerRebalanceListener = HelperCommon.getObjectByType(input.getConsumerRebalanceListener(), ConsumerRebalanceListener.class);
		ObjectHelper.runIf(consumerRebalanceListener != null, () -> cprops.setConsumerRebalanceListener(consumerRebalanceListener));

		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getConsumerStartTimeout()), () -> cprops.setConsumerStartTimeout(Duration.ofNanos(input.getConsumerStartTimeout().toNanos())));

		ObjectHelper.runIf(input.getDeliveryAttemptHeader() != null, () -> {
			cprops.setDeliveryAttemptHeader(input.getDeliveryAttemptHeader());
			properties.put("container.deliveryAttemptHeader", input.getDeliveryAttemptHeader() + "");
		});

		EOSMode eosMode = HelperCommon.getObjectByType(input.getEosMode(), EOSMode.class);
		ObjectHelper.runIf(eosMode != null, () -> cprops.setEosMode(eosMode));

		ObjectHelper.runIf(input.getFixTxOffsets() != null, () -> {
			cprops.setFixTxOffsets(input.getFixTxOffsets());
			properties.put("container.fixTxOffsets", input.getFixTxOffsets() + "");
		});

		// Set only when the group id is non-null. An empty group id is still passed to the
		// container here, although the constructor kept it out of the consumer configs.
		ObjectHelper.runIf(input.getGroupId() != null, () -> cprops.setGroupId(input.getGroupId()));

		ObjectHelper.runIf(input.getIdleBeforeDataMultiplier() != null, () -> cprops.setIdleBeforeDataMultiplier(input.getIdleBeforeDataMultiplier()));
		
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getIdleBetweenPolls()), () -> cprops.setIdleBetweenPolls(input.getIdleBetweenPolls().toMillis()));

		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getIdleEventInterval()), () -> cprops.setIdleEventInterval(input.getIdleEventInterval().toMillis()));

		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getIdlePartitionEventInterval()), () -> cprops.setIdlePartitionEventInterval(input.getIdlePartitionEventInterval().toMillis()));

		// The resolved transaction manager is installed as the container's transaction manager.
		PlatformTransactionManager kafkaAwareTransactionManager = HelperCommon.getObjectByType(input.getKafkaAwareTransactionManager(), PlatformTransactionManager.class);
		ObjectHelper.runIf(kafkaAwareTransactionManager != null, () -> cprops.setTransactionManager(kafkaAwareTransactionManager));

		// These Properties are flattened into the map under "container::" keys near the end of
		// this method.
		ObjectHelper.runIf(input.getKafkaConsumerProperties() != null, () -> cprops.setKafkaConsumerProperties(input.getKafkaConsumerProperties()));

		ObjectHelper.runIf(input.getLogContainerConfig() != null, () -> {
			cprops.setLogContainerConfig(input.getLogContainerConfig());
			properties.put("container.logContainerConfig", input.getLogContainerConfig() + "");
		});

		// The unchecked cast assumes the resolved listener handles records of types K and V.
		MessageListener<K, V> messageListener = (MessageListener<K, V>) HelperCommon.getObjectByType(input.getMessageListener(), MessageListener.class);
		ObjectHelper.runIf(messageListener != null, () -> cprops.setMessageListener(messageListener));

		ObjectHelper.runIf(input.getMicrometerEnabled() != null, () -> {
			cprops.setMicrometerEnabled(input.getMicrometerEnabled());
			properties.put("container.micrometerEnabled", input.getMicrometerEnabled() + "");
		});

		// Micrometer tags are never null after the constructor's merge, so this always passes the
		// merged map, possibly empty.
		ObjectHelper.runIf(input.getMicrometerTags() != null, () -> cprops.setMicrometerTags(input.getMicrometerTags()));

		ObjectHelper.runIf(input.getMissingTopicsFatal() != null, () -> {
			cprops.setMissingTopicsFatal(input.getMissingTopicsFatal());
			properties.put("container.missingTopicsFatal", input.getMissingTopicsFatal() + "");
		});

		// The monitor interval is passed as whole seconds narrowed to int, at least one second.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getMonitorInterval()), () -> cprops.setMonitorInterval(Math.max(1, input.getMonitorInterval().toSeconds().intValue())));

		ObjectHelper.runIf(input.getNoPollThreshold() != null, () -> cprops.setNoPollThreshold(input.getNoPollThreshold()));

		OffsetAndMetadataProvider offsetAndMetadataProvider = HelperCommon.getObjectByType(input.getOffsetAndMetadataProvider(), OffsetAndMetadataProvider.class);
		ObjectHelper.runIf(offsetAndMetadataProvider != null, () -> cprops.setOffsetAndMetadataProvider(offsetAndMetadataProvider));

		// Poll, shutdown and idle intervals follow the same rule: applied in milliseconds only
		// when greater than zero.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getPollTimeout()), () -> cprops.setPollTimeout(input.getPollTimeout().toMillis()));

		TaskScheduler scheduler = HelperCommon.getObjectByType(input.getScheduler(), TaskScheduler.class);
		ObjectHelper.runIf(scheduler != null, () -> cprops.setScheduler(scheduler));

		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getShutdownTimeout()), () -> cprops.setShutdownTimeout(input.getShutdownTimeout().toMillis()));

		ObjectHelper.runIf(input.getStopContainerWhenFenced() != null, () -> {
			cprops.setStopContainerWhenFenced(input.getStopContainerWhenFenced());
			properties.put("container.stopContainerWhenFenced", input.getStopContainerWhenFenced() + "");
		});

		ObjectHelper.runIf(input.getStopImmediate() != null, () -> {
			cprops.setStopImmediate(input.getStopImmediate());
			properties.put("container.stopImmediate", input.getStopImmediate() + "");
		});

		ObjectHelper.runIf(input.getSubBatchPerPartition() != null, () -> cprops.setSubBatchPerPartition(input.getSubBatchPerPartition()));

		ObjectHelper.runIf(input.getSyncCommits() != null, () -> {
			cprops.setSyncCommits(input.getSyncCommits());
			properties.put("container.syncCommits", input.getSyncCommits() + "");
		});

		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getSyncCommitTimeout()), () -> cprops.setSyncCommitTimeout(Duration.ofNanos(input.getSyncCommitTimeout().toNanos())));

		TransactionDefinition transactionDefinition = HelperCommon.getObjectByType(input.getTransactionDefinition(), TransactionDefinition.class);
		ObjectHelper.runIf(transactionDefinition != null, () -> cprops.setTransactionDefinition(transactionDefinition));
		
		// From here on the values are read back from cprops rather than from input, so each entry
		// shows the effective setting, including the container's defaults.
		properties.put("container.ackCount", cprops.getAckCount() + "");
		// Enum settings are read with name() and no null check, so this relies on
		// ContainerProperties returning a value for them.
		properties.put("container.ackMode", cprops.getAckMode().name());
		properties.put("container.ackTime", cprops.getAckTime() + "");
		properties.put("container.assignmentCommitOption", cprops.getAssignmentCommitOption().name());
		ObjectHelper.runIf(cprops.getAuthExceptionRetryInterval() != null, () -> properties.put("container.authExceptionRetryInterval", cprops.getAuthExceptionRetryInterval().toString()));
		properties.put("container.clientId", cprops.getClientId());
		ObjectHelper.runIf(cprops.getCommitCallback() != null, () -> properties.put("container.commitCallback", cprops.getCommitCallback().getClass().getName()));
		properties.put("container.commitLogLevel", cprops.getCommitLogLevel().name());
		properties.put("container.commitRetries", cprops.getCommitRetries() + "");
		ObjectHelper.runIf(cprops.getConsumerRebalanceListener() != null, () -> properties.put("container.consumerRebalanceListener", cprops.getConsumerRebalanceListener().getClass().getName()));
		properties.put("container.consumerStartTimeout", cprops.getConsumerStartTimeout().toString());
		properties.put("container.eosMode", cprops.getEosMode().name());
		properties.put("container.groupId", cprops.getGroupId());
		properties.put("container.idleBeforeDataMultiplier", cprops.getIdleBeforeDataMultiplier() + "");
		properties.put("container.idleBetweenPolls", cprops.getIdleBetweenPolls() + "");
		ObjectHelper.runIf(cprops.getIdleEventInterval() != null, () -> properties.put("container.idleEventInterval", cprops.getIdleEventInterval().toString()));
		ObjectHelper.runIf(cprops.getIdlePartitionEventInterval() != null, () -> properties.put("container.idlePartitionEventInterval", cprops.getIdlePartitionEventInterval().toString()));
		Properties kcProps = cprops.getKafkaConsumerProperties();
		ObjectHelper.runIf(kcProps != null, () -> {
			// Each key is cast to String, so any non-String key makes this throw
			// ClassCastException. A value that is not a String is recorded as "", because
			// getProperty falls back to its default for such values.
			for (Object okey : kcProps.keySet()) {
				String key = (String) okey;
				properties.put("container::" + key, kcProps.getProperty(key, ""));
			}
		});
		
		ObjectHelper.runIf(cprops.getMessageListener() != null, () -> properties.put("container.messageListener", cprops.getMessageListener().getClass().getName()));
		// Rendered as, for example, "{env=prod, app=orders}". The order follows the map's
		// iteration order. Empty tags produce no entry.
		ObjectHelper.runIf(cprops.getMicrometerTags() != null && !cprops.getMicrometerTags().isEmpty(), () -> properties.put("container.micrometerTags", cprops.getMicrometerTags().keySet().stream().map(key -> key + "=" + cprops.getMicrometerTags().get(key)).collect(Collectors.joining(", ", "{", "}"))));
		properties.put("container.monitorInterval", cprops.getMonitorInterval() + "");
		properties.put("container.noPollThreshold", cprops.getNoPollThreshold() + "");
		ObjectHelper.runIf(cprops.getOffsetAndMetadataProvider() != null, () -> properties.put("container.offsetAndMetadataProvider", cprops.getOffsetAndMetadataProvider().getClass().getName()));
		properties.put("container.pollTimeout", cprops.getPollTimeout() + "");
		ObjectHelper.runIf(cprops.getScheduler() != null, () -> properties.put("container.scheduler", cprops.getScheduler().getClass().getName()));
		properties.put("container.shutdownTimeout", cprops.getShutdownTimeout() + "");
		ObjectHelper.runIf(cprops.getSubBatchPerPartition() != null, () -> properties.put("container.subBatchPerPartition", cprops.getSubBatchPerPartition().toString()));
		ObjectHelper.runIf(cprops.getSyncCommitTimeout() != null, () -> properties.put("container.syncCommitTimeout", cprops.getSyncCommitTimeout().toString()));
		// The container was built from topic names or a pattern, so this and the pattern entry are
		// written only when cprops returns them.
		ObjectHelper.runIf(cprops.getTopicPartitions() != null, () -> properties.put("container.topicPartitions", Arrays.toString(cprops.getTopicPartitions())));
		ObjectHelper.runIf(cprops.getTopicPattern() != null, () -> properties.put("container.topicPattern", cprops.getTopicPattern().toString()));
		ObjectHelper.runIf(cprops.getTopics() != null, () -> properties.put("container.topics", Arrays.toString(cprops.getTopics())));
		ObjectHelper.runIf(cprops.getTransactionDefinition() != null, () -> properties.put("container.transactionDefinition", cprops.getTransactionDefinition().getClass().getName()));
		return cprops;
	}
	
	/**
	 * Creates the consumer factory from the merged configs, which hold the bootstrap servers and
	 * any group id but no deserializer class names. It must run after both deserializers are
	 * assigned.
	 */
	private ConsumerFactory<K, V> createConsumerFactory() {
		// Each deserializer is wrapped in Spring's ErrorHandlingDeserializer, so a record that
		// fails to deserialize is handed to the container as an error instead of failing the poll.
		DefaultKafkaConsumerFactory<K, V> dkcf = new DefaultKafkaConsumerFactory<>(
			input.getConfigs(), 
			new ErrorHandlingDeserializer<>(keyDeserializer), 
			new ErrorHandlingDeserializer<>(valueDeserializer)
		);
		properties.put("consumer.keyType", input.getKeyType().getName());
		properties.put("consumer.keyDeserializer", keyDeserializer.getClass().getName());
		properties.put("consumer.valueType", input.getValueType().getName());
		properties.put("consumer.valueDeserializer", valueDeserializer.getClass().getName());
		// Records every config the factory will pass to the consumer, with keys like
		// "consumer.config['bootstrap.servers']" and values converted with string concatenation.
		ObjectHelper.runIf(dkcf.getConfigurationProperties() != null, () -> {
			for (Entry<String, Object> entry : dkcf.getConfigurationProperties().entrySet()) {
				properties.put("consumer.config['" + entry.getKey() + "']", entry.getValue() + "");
			}
		});
		return dkcf;
	}
	
	/**
	 * Returns the same mutable map that construction filled, not a copy.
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

/*
 * Wraps one Spring Kafka ConcurrentMessageListenerContainer built from ContainerParams and routes
 * each record it receives to one InternalListener chosen by topic and partition. The constructor
 * creates the container with auto-startup off and records the effective container settings in a
 * sorted, read-only property map. It then installs a single message listener that dispatches
 * through executeListener, and indexes the configured listeners by id and by topic or
 * topic:partition key. InternalConsumer starts the container later; start, stop, isRunning and the
 * info methods delegate to the container or read from it.
 */
package net.alsazo.springboot.kafka;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import lombok.AccessLevel;
import lombok.Getter;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.AfterRollbackProcessor;
import org.springframework.kafka.listener.BatchInterceptor;
import org.springframework.kafka.listener.CommonErrorHandler;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties.AckMode;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.listener.RecordInterceptor;
import org.springframework.util.Assert;

final class InternalContainer<K, V, R> {
	
	@Getter(value = AccessLevel.PACKAGE)
	private final String id;
	
	/**
	 * Container settings as text: the values from ContainerParams plus the "container.*" entries
	 * added while building, sorted by key and read-only.
	 */
	@Getter
	private final StringMap properties;
	
	@Getter(value = AccessLevel.PACKAGE)
	private final ContainerParams<K, V> containerParams;
	@Getter(value = AccessLevel.PACKAGE)
	private final MessageListenerContainer messageListenerContainer;
	/**
	 * Keys are either a bare topic name or "topic:partition". The map is built once in the
	 * constructor and never changed.
	 */
	private final Map<String, InternalListener<K, V, R>> listenersByTopicPartition;
	/**
	 * Listener lookup by the listener's own id, in configuration order.
	 */
	private final Map<String, InternalListener<K, V, R>> listenersById;
	
	static <K, V, R> InternalContainer<K, V, R> of(final KafkaHandlerImpl parent, final ContainerParams<K, V> containerParams) throws Exception {
		return new InternalContainer<>(parent, containerParams);
	}
	
	private InternalContainer(final KafkaHandlerImpl parent, final ContainerParams<K, V> containerParams) throws Exception {
		// A random UUID with its dashes removed, giving a 32-character hex id. It is unique per
		// construction, not stable across restarts.
		this.id = UUID.randomUUID().toString().replace("-", "");
		this.containerParams = containerParams;
		StringMap propertiesEi = new StringMap(containerParams.getProperties());
		// The container must be created before the properties are sorted and wrapped, because
		// createMessageListenerContainer writes its "container.*" entries into propertiesEi.
		this.messageListenerContainer = createMessageListenerContainer(containerParams, propertiesEi);
		StringMap.sortKey(propertiesEi);
		this.properties = StringMap.unmodifiable(propertiesEi);
		
		// MessageListenerContainer
		AckMode ackMode = messageListenerContainer.getContainerProperties().getAckMode();
		// Manual ack modes need an AcknowledgingMessageListener. The record is acknowledged in the
		// finally block even when the listener throws, and the exception is then rethrown through
		// ErrorHelper so the container still sees the failure. Every other ack mode uses the plain
		// listener and leaves acknowledgement to the container.
		MessageListener<K, V> messageListener = ObjectHelper.callOrElse(
			AckMode.MANUAL.equals(ackMode) || AckMode.MANUAL_IMMEDIATE.equals(ackMode),
			() -> (MessageListener<K, V>) (AcknowledgingMessageListener<K, V>) (data, ack) -> {
				try {
					executeListener(data);
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				} finally {
					ack.acknowledge();
				}
			},
			() -> this::executeListener
		);
		// The listener is installed before the listener maps below are filled, because it only
		// reads them at delivery time. This works only because the container is not started during
		// construction, which the disabled auto-startup ensures.
		messageListenerContainer.setupMessageListener(messageListener);
		
		// MessageListener
		Map<String, InternalListener<K, V, R>> listenersByTopicPartitionEi = new LinkedHashMap<>();
		Map<String, InternalListener<K, V, R>> listenersByIdEi = new LinkedHashMap<>();
		if (containerParams.getInput().getListeners() != null) {
			for (ConsumerProperties.Listener klistener : containerParams.getInput().getListeners()) {
				// A duplicate listener id overwrites the earlier entry here, just as duplicate
				// topic keys do below.
				InternalListener<K, V, R> listener = InternalListener.of(parent, this, klistener);
				listenersByIdEi.put(listener.getId(), listener);
				
				ConsumerProperties.Topic topic = klistener.getTopic();
				// A listener with no partitions is registered under the bare topic name and
				// handles every partition of that topic. Otherwise it is registered per partition,
				// e.g. topic "orders" with partitions [0, 3] gives keys "orders:0" and "orders:3".
				// A later listener with the same key replaces an earlier one.
				if (topic.getPartitions().isEmpty()) {
					listenersByTopicPartitionEi.put(topic.getName(), listener);
					continue;
				}
				for (Integer partition : topic.getPartitions()) {
					listenersByTopicPartitionEi.put(topic.getName() + ":" + partition, listener);
				}
			}
		}
		this.listenersByTopicPartition = Collections.unmodifiableMap(listenersByTopicPartitionEi); 
		this.listenersById = Collections.unmodifiableMap(listenersByIdEi); 
		
	}
	
	KafkaInfo.Container getInfo() {
		KafkaInfo.Container info = new KafkaInfo.Container()
			.setContainerId(getId())
			.setGroupId(messageListenerContainer.getGroupId())
			.setIsRunning(isRunning())
			.setKeyDeserializer(containerParams.getKeyDeserializer().getClass())
			.setKeyType(containerParams.getInput().getKeyType())
			.setValueDeserializer(containerParams.getValueDeserializer().getClass())
			.setValueType(containerParams.getInput().getValueType())
			.setPhase(messageListenerContainer.getPhase());
		// Assigned partitions can be null, in which case the info carries no partitions.
		if (messageListenerContainer.getAssignedPartitions() != null) {
			for (TopicPartition tp : messageListenerContainer.getAssignedPartitions()) {
				info.addPartition(tp.topic(), tp.partition());
			}
		}
		return info;
	}
	
	boolean isRunning() {
		return messageListenerContainer.isRunning();
	}
	
	void start() {
		messageListenerContainer.start();
	}
	
	void stop() {
		messageListenerContainer.stop();
	}
	
	Collection<KafkaInfo.Listener> getListenerInfos() {
		Set<KafkaInfo.Listener> infos = new LinkedHashSet<>();
		for (InternalListener<K, V, R> listener : listenersById.values()) {
			infos.add(listener.getInfo());
		}
		return infos;
	}
	
	StringMap getListenerProperties(String listenerId) {
		InternalListener<K, V, R> listener = listenersById.get(listenerId);
		// An unknown listener id raises IllegalArgumentException naming both the listener and this
		// container.
		Assert.notNull(listener, "Listener not found, id: " + listenerId + ", containerId: " + id);
		return listener.getProperties();
	}
	
	/**
	 * Tries the partition-specific key first and the bare topic second, so a listener bound to a
	 * partition wins over a topic-wide one. For example, a record from "orders" partition 3, with
	 * listeners under "orders:3" and "orders", goes to "orders:3"; a record from partition 1 goes
	 * to "orders". A record matching neither key is skipped without error, and in manual ack modes
	 * it is still acknowledged.
	 */
	private void executeListener(ConsumerRecord<K, V> message) {
		InternalListener<K, V, R> listener = listenersByTopicPartition.get(message.topic() + ":" + message.partition());
		if (listener == null) {
			listener = listenersByTopicPartition.get(message.topic());
		}
		if (listener != null) {
			listener.getMessageListener().onMessage(message);
		}
	}
	
	/**
	 * Builds the container and records each applied or effective setting in properties as a
	 * string. Optional inputs are applied only when set; concurrency and phase only when positive.
	 * topicCheckTimeout is applied only when greater than zero, as the whole-seconds value of
	 * toSeconds(). Pluggable objects come from HelperCommon.getObjectByType, and a null result
	 * leaves the container's own default in place.
	 */
	static <K, V> AbstractMessageListenerContainer<K, V> createMessageListenerContainer(final ContainerParams<K, V> containerParams, final StringMap properties) {
		// A null map is replaced by a fresh one, so the put calls below never fail on it.
		final StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
		final ConsumerProperties.Container input = containerParams.getInput();
		
		ConcurrentMessageListenerContainer<K, V> cmlc = new ConcurrentMessageListenerContainer<>(containerParams.getConsumerFactory(), containerParams.getContainerProperties());
		// Auto-startup is off, so the container runs only when InternalConsumer or start() starts
		// it, after the message listener is installed.
		cmlc.setAutoStartup(false);
		
		// ConcurrentMessageListenerContainer
		AfterRollbackProcessor<? super K, ? super V> afterRollbackProcessor = HelperCommon.getObjectByType(input.getAfterRollbackProcessor(), AfterRollbackProcessor.class);
		ObjectHelper.runIf(afterRollbackProcessor != null, () -> cmlc.setAfterRollbackProcessor(afterRollbackProcessor));
		
		ObjectHelper.runIf(input.getAlwaysClientIdSuffix() != null, () -> {
			cmlc.setAlwaysClientIdSuffix(input.getAlwaysClientIdSuffix());
			kprops.put("container.alwaysClientIdSuffix", input.getAlwaysClientIdSuffix().toString());
		});
		
		BatchInterceptor<K, V> batchInterceptor = HelperCommon.getObjectByType(input.getBatchInterceptor(), BatchInterceptor.class);
		ObjectHelper.runIf(batchInterceptor != null, () -> {
			cmlc.setBatchInterceptor(batchInterceptor);
			kprops.put("container.batchInterceptor", batchInterceptor.getClass().getName());
		});
		
		ObjectHelper.runIf(input.getChangeConsumerThreadName() != null, () -> {
			cmlc.setChangeConsumerThreadName(input.getChangeConsumerThreadName());
			kprops.put("container.changeConsumerThreadName", input.getChangeConsumerThreadName().toString());
		});
		
		CommonErrorHandler commonErrorHandler = HelperCommon.getObjectByType(input.getCommonErrorHandler(), CommonErrorHandler.class);
		ObjectHelper.runIf(commonErrorHandler != null, () -> cmlc.setCommonErrorHandler(commonErrorHandler));
		
		ObjectHelper.runIf(input.getConcurrency() != null && input.getConcurrency() > 0, () -> cmlc.setConcurrency(input.getConcurrency()));
		
		ObjectHelper.runIf(input.getInterceptBeforeTx() != null, () -> {
			cmlc.setInterceptBeforeTx(input.getInterceptBeforeTx());
			kprops.put("container.interceptBeforeTx", input.getInterceptBeforeTx().toString());
		});
		
		ObjectHelper.runIf(input.getMainListenerId() != null, () -> cmlc.setMainListenerId(input.getMainListenerId()));
		ObjectHelper.runIf(input.getPhase() != null && input.getPhase() > 0, () -> cmlc.setPhase(input.getPhase()));
		
		RecordInterceptor<K, V> recordInterceptor = HelperCommon.getObjectByType(input.getRecordInterceptor(), RecordInterceptor.class);
		ObjectHelper.runIf(recordInterceptor != null, () -> {
			cmlc.setRecordInterceptor(recordInterceptor);
			kprops.put("container.recordInterceptor", recordInterceptor.getClass().getName());
		});
		
		Function<MessageListenerContainer, String> threadNameSupplier = HelperCommon.getObjectByType(input.getThreadNameSupplier(), Function.class);
		ObjectHelper.runIf(threadNameSupplier != null, () -> cmlc.setThreadNameSupplier(threadNameSupplier));
		
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(input.getTopicCheckTimeout()), () -> {
			cmlc.setTopicCheckTimeout(input.getTopicCheckTimeout().toSeconds().intValue());
			kprops.put("container.topicCheckTimeout", input.getTopicCheckTimeout().toString());
		});
		
		// These entries are read back from the container, not from the input, so they show
		// effective values including defaults. For example, with no configured concurrency,
		// container.concurrency still records the container's own value.
		ObjectHelper.runIf(cmlc.getAfterRollbackProcessor() != null, () -> kprops.put("container.afterRollbackProcessor", cmlc.getAfterRollbackProcessor().getClass().getName()));
		ObjectHelper.runIf(cmlc.getApplicationEventPublisher() != null, () -> kprops.put("container.applicationEventPublisher", cmlc.getApplicationEventPublisher().getClass().getName()));
		ObjectHelper.runIf(cmlc.getCommonErrorHandler() != null, () -> kprops.put("container.commonErrorHandler", cmlc.getCommonErrorHandler().getClass().getName()));
		kprops.put("container.concurrency", ""+ cmlc.getConcurrency());
		
		kprops.put("container.groupId", cmlc.getGroupId());
		ObjectHelper.runIf(cmlc.getMainListenerId() != null, () -> kprops.put("container.mainListenerId", cmlc.getMainListenerId()));
		kprops.put("container.phase", "" + cmlc.getPhase());
		ObjectHelper.runIf(cmlc.getThreadNameSupplier() != null, () -> kprops.put("container.threadNameSupplier", cmlc.getThreadNameSupplier().getClass().getName()));
		return cmlc;
	}
	
}

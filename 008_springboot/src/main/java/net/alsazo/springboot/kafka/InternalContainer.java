/*
 * Wraps one Spring Kafka ConcurrentMessageListenerContainer and routes its records to listeners
 * chosen by topic or by topic and partition. The constructor builds the container from
 * ContainerParams, collects each applied setting into a property map that is then sorted and made
 * read-only, and installs a single message listener that sends every record through
 * executeListener. Listeners are indexed twice: by id for lookups and info, and by "topic" or
 * "topic:partition" key for routing. Both maps are fixed once the constructor ends. The container
 * is created with auto-startup off, so start must be called explicitly; stop, isRunning and
 * getInfo delegate to it.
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
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.listener.RecordInterceptor;
import org.springframework.kafka.support.Acknowledgment;

/**
 * K and V are the record key and value types; R is only passed through to InternalListener.
 */
final class InternalContainer<K, V, R> {
	
	private final String id;
	private final StringMap properties;
	private final ContainerParams<K, V> containerParams;
	private final MessageListenerContainer messageListenerContainer;
	/**
	 * Keys are a bare topic name or "topic:partition"; one listener can appear under several keys,
	 * one per configured partition.
	 */
	private final Map<String, InternalListener<K, V, R>> listenersByTopicPartition;
	/**
	 * Kept in configuration order; a repeated listener id replaces the earlier entry here, while
	 * the earlier listener's routing keys stay unless a later key overwrites them.
	 */
	private final Map<String, InternalListener<K, V, R>> listenersById;
	
	static <K, V, R> InternalContainer<K, V, R> of(KafkaHandlerImpl parent, ContainerParams<K, V> containerParams) throws Exception {
		return new InternalContainer<K, V, R>(parent, containerParams);
	}
	
	@SuppressWarnings("unchecked")
	private InternalContainer(KafkaHandlerImpl parent, ContainerParams<K, V> containerParams) throws Exception {
		// A random UUID with its dashes removed gives a 32-character hex id for each instance.
		this.id = UUID.randomUUID().toString().replace("-", "");		
		this.containerParams = containerParams;

		// message listener container
		StringMap 			propertyMap = new StringMap(containerParams.getProperties());
		// The container factory adds "container.*" entries to propertyMap, so sorting and freezing
		// must come after this call.
		MessageListenerContainer	messageListenerContainer = createMessageListenerContainer(containerParams, propertyMap);
		this.messageListenerContainer = messageListenerContainer;
		
		StringMap.sortKey(propertyMap);
		this.properties = StringMap.unmodifiable(propertyMap);
		
		// message listener
		ContainerProperties.AckMode ackMode = messageListenerContainer.getContainerProperties().getAckMode();
		// MANUAL and MANUAL_IMMEDIATE ack modes get an acknowledging wrapper that acknowledges in
		// finally, so a record is acknowledged even when routing throws; the exception is still
		// rethrown through ErrorHelper.exception. Every other ack mode uses executeListener
		// directly as a plain MessageListener.
		MessageListener<K, V> messageListener = (MessageListener<K, V>)ObjectHelper.callOrElse(
			ContainerProperties.AckMode.MANUAL.equals(ackMode) || ContainerProperties.AckMode.MANUAL_IMMEDIATE.equals(ackMode),
			() -> (MessageListener<K, V>)new AcknowledgingMessageListener<K, V>() {
				
				@Override
				public void onMessage(ConsumerRecord<K, V> data, Acknowledgment acknowledgment) {
					try {
						executeListener(data);
					} catch (Exception e) {
						throw ErrorHelper.exception(e);
					} finally {
						acknowledgment.acknowledge();
					}
				}

			},
			() -> (MessageListener<K, V>)this::executeListener			
		);		
		
		// The listener is installed before the routing maps are assigned; this holds only because
		// auto-startup is disabled, so no record arrives before start is called.
		messageListenerContainer.setupMessageListener(messageListener);
		
		// listeners
		final Map<String, InternalListener<K, V, R>> listenersByTopicPartition = new LinkedHashMap<>();
		final Map<String, InternalListener<K, V, R>> listenersById = new LinkedHashMap<>();			
		if (containerParams.getInput().getListeners() != null) {
			for (ConsumerProperties.Listener listenerConfig : containerParams.getInput().getListeners()) {
				// The listener receives this container while its constructor is still running, so
				// it must not read the routing maps yet.
				InternalListener<K, V, R> listener = InternalListener.of(parent, this, listenerConfig);			
				listenersById.put(listener.getId(), listener);
				ConsumerProperties.Topic topic = listenerConfig.getTopic();
				// With no partitions, the listener is keyed by the bare topic name and receives
				// every partition that has no more specific key. Partitions [0, 1] on topic
				// "orders" instead give the keys "orders:0" and "orders:1". A later listener with
				// the same key overwrites the earlier one.
				if (topic.getPartitions().isEmpty()) {
					listenersByTopicPartition.put(topic.getName(), listener);
				} else {
					for (Integer partition : topic.getPartitions()) {
						listenersByTopicPartition.put(topic.getName() + ":" + partition, listener);
					}
				}		
			}
		}
		this.listenersByTopicPartition = Collections.unmodifiableMap(listenersByTopicPartition);
		this.listenersById = Collections.unmodifiableMap(listenersById);
	}
	
	/**
	 * Builds a new snapshot on each call, so the running flag and partitions reflect the moment of
	 * the call.
	 */
	KafkaInfo.Container getInfo() {
		KafkaInfo.Container info = new KafkaInfo.Container()
			.setContainerId(getId())
			.setGroupId(messageListenerContainer.getGroupId())
			.setIsRunning(isRunning())
			.setKeyDeserializer(containerParams.getKeyDeserializer().getClass())
			.setKeyType(containerParams.getInput().getKeyType())
			.setValueDeserializer(containerParams.getValueDeserializer().getClass())
			.setValueType(containerParams.getInput().getValueType())
			.setPhase(messageListenerContainer.getPhase())
		;
		// A null result, for example when no partitions are assigned, leaves the info without
		// partitions.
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
		// A LinkedHashSet keeps configuration order and collapses infos that
		// KafkaInfo.Listener.equals treats as equal.
		Set<KafkaInfo.Listener> infos = new LinkedHashSet<>();
		for (InternalListener<K, V, R> listener : listenersById.values()) {
			infos.add(listener.getInfo());
		}
		return infos;
	}
	
	StringMap getListenerProperties(String listenerId) {
		InternalListener<K, V, R> listener = listenersById.get(listenerId);
		// An unknown id throws, naming both the listener id and this container's id.
		ErrorHelper.throwNull(listener, () -> ErrorHelper.exception("Listener not found, listenerId: {}, containerId: {}", listenerId, id));
		return listener.getProperties();
	}
	
	private void executeListener(ConsumerRecord<K, V> message) {
		// Lookup tries the "topic:partition" key first, then the bare topic key. For example,
		// topic "orders" partition 3 tries "orders:3" and then "orders". If neither matches, the
		// record is passed to no listener.
		InternalListener<K, V, R> listener = listenersByTopicPartition.get(message.topic() + ":" + message.partition());
		if (listener == null) {
			listener = listenersByTopicPartition.get(message.topic());
		}
		// A record that matches no key is dropped without error; in manual ack modes it is still
		// acknowledged.
		if (listener != null) {
			listener.getMessageListener().onMessage(message);
		}
	}

	
	
	/**
	 * Each optional setting is applied only when configured: non-null, or above zero for
	 * concurrency, phase and topic check timeout. Most applied values are also written to
	 * properties under a "container." key. Configured objects are resolved through
	 * HelperCommon.getObjectByType and recorded by class name.
	 */
	@SuppressWarnings("unchecked")
	static <K, V> AbstractMessageListenerContainer<K, V> createMessageListenerContainer(ContainerParams<K, V> containerParams, StringMap properties) {
		// prepare
		StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
		ConsumerProperties.Container input = containerParams.getInput();
		// kafka message listener container
		ConcurrentMessageListenerContainer<K, V> container = new ConcurrentMessageListenerContainer<>(
			containerParams.getConsumerFactory(),
			containerParams.getContainerProperties()
		);
		// Startup is left to start(), which lets the constructor finish wiring listeners before
		// any record is consumed.
		container.setAutoStartup(false);
		
		// The after-rollback processor is not recorded here; the container getter near the end
		// records whatever processor the container reports.
		AfterRollbackProcessor<? super K, ? super V> afterRollbackProcessor = 
				HelperCommon.getObjectByType(input.getAfterRollbackProcessor(), AfterRollbackProcessor.class);
		ObjectHelper.runIf(
			afterRollbackProcessor != null,
			() -> container.setAfterRollbackProcessor(afterRollbackProcessor)
		);			
		
		ObjectHelper.runIf(
			input.getAlwaysClientIdSuffix() != null,
			() -> {
				container.setAlwaysClientIdSuffix(input.getAlwaysClientIdSuffix());
				kprops.put("container.alwaysClientIdSuffix", input.getAlwaysClientIdSuffix().toString());				
			}
		);
		
		BatchInterceptor<K, V> batchInterceptor = 
				HelperCommon.getObjectByType(input.getBatchInterceptor(), BatchInterceptor.class);
		ObjectHelper.runIf(
			batchInterceptor != null,
			() -> {
				container.setBatchInterceptor(batchInterceptor);
				kprops.put("container.batchInterceptor", batchInterceptor.getClass().getName());
			}
		);			
		
		ObjectHelper.runIf(
			input.getChangeConsumerThreadName() != null, 
			() -> {
			container.setChangeConsumerThreadName(input.getChangeConsumerThreadName());
			kprops.put("container.changeConsumerThreadName", input.getChangeConsumerThreadName().toString());				
			}
		);
		
		// As with the rollback processor, the error handler is recorded later from the container
		// getter.
		CommonErrorHandler commonErrorHandler = 
				HelperCommon.getObjectByType(input.getCommonErrorHandler(), CommonErrorHandler.class);
		ObjectHelper.runIf(
			commonErrorHandler != null,
			() -> container.setCommonErrorHandler(commonErrorHandler)
		);		
		
		// A zero, negative or null concurrency leaves the container's own value in place.
		ObjectHelper.runIf(
			input.getConcurrency() != null && input.getConcurrency() > 0, 
			() -> container.setConcurrency(input.getConcurrency())
		);
		ObjectHelper.runIf(
			input.getInterceptBeforeTx() != null, 
			() -> {
				container.setInterceptBeforeTx(input.getInterceptBeforeTx());
				kprops.put("container.interceptBeforeTx", input.getInterceptBeforeTx().toString());				
			}
		);
		ObjectHelper.runIf(
			input.getMainListenerId() != null, 
			() -> container.setMainListenerId(input.getMainListenerId())
		);
		ObjectHelper.runIf(
			input.getPhase() != null && input.getPhase() > 0, 
			() -> container.setPhase(input.getPhase())
		);
			
		RecordInterceptor<K, V> recordInterceptor = 
				HelperCommon.getObjectByType(input.getRecordInterceptor(), RecordInterceptor.class);
		ObjectHelper.runIf(
			recordInterceptor != null,
			() -> {
				container.setRecordInterceptor(recordInterceptor);
				kprops.put("container.recordInterceptor", recordInterceptor.getClass().getName());
			}
		);		
		
		
		// The raw Function type makes this an unchecked assignment, which the method-level
		// suppression covers.
		Function<MessageListenerContainer, String> threadNameSupplier = 
				HelperCommon.getObjectByType(input.getThreadNameSupplier(), Function.class);
		ObjectHelper.runIf(
			threadNameSupplier != null,
			() -> container.setThreadNameSupplier(threadNameSupplier)
		);		
		
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getTopicCheckTimeout()),
			() -> {
				// setTopicCheckTimeout takes seconds as an int, so the value goes through
				// toSeconds and is narrowed from long to int.
				container.setTopicCheckTimeout(Long.valueOf(input.getTopicCheckTimeout().toSeconds()).intValue());
				kprops.put("container.topicCheckTimeout", input.getTopicCheckTimeout().toString());				
			}
		);
		
		// From here on, properties are read back from the container itself, so they show its
		// effective values rather than only the configured ones.
		ObjectHelper.runIf(
			container.getAfterRollbackProcessor() != null,
			() -> kprops.put("container.afterRollbackProcessor", container.getAfterRollbackProcessor().getClass().getName())
		);
		ObjectHelper.runIf(
			container.getApplicationEventPublisher() != null,
			() -> kprops.put("container.applicationEventPublisher", container.getApplicationEventPublisher().getClass().getName())
		);
		ObjectHelper.runIf(
			container.getCommonErrorHandler() != null,
			() -> kprops.put("container.commonErrorHandler", container.getCommonErrorHandler().getClass().getName())
		);
		// Concurrency, group id and phase are recorded unconditionally, even when no value was
		// configured.
		kprops.put("container.concurrency", "" + container.getConcurrency());
		kprops.put("container.groupId", container.getGroupId());
		ObjectHelper.runIf(
			container.getMainListenerId() != null,
			() -> kprops.put("container.mainListenerId", container.getMainListenerId())
		);
		kprops.put("container.phase", "" + container.getPhase());
		ObjectHelper.runIf(
			container.getThreadNameSupplier() != null,
			() -> kprops.put("container.threadNameSupplier", container.getThreadNameSupplier().getClass().getName())
		);
		
		return container;
	}

	String getId() {
		return id;
	}

	ContainerParams<K, V> getContainerParams() {
		return containerParams;
	}

	MessageListenerContainer getMessageListenerContainer() {
		return messageListenerContainer;
	}

	/**
	 * Returns the sorted, unmodifiable map built in the constructor.
	 */
	public StringMap getProperties() {
		return properties;
	}

}

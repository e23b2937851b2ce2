/*
 * Wraps one Spring Kafka ConcurrentMessageListenerContainer built from ContainerParams with
 * auto-startup off, so starting is left to the caller. The constructor builds the container and
 * records the settings it applied in a sorted, read-only property map. It then installs one
 * message listener and indexes the configured InternalListeners by id and by topic or
 * topic:partition key. Each incoming record goes through executeListener, which picks the matching
 * InternalListener. Start, stop and the info getters delegate to the Spring container or to these
 * maps.
 */
package net.alsazo.springboot.kafka;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.AfterRollbackProcessor;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.MessageListenerContainer;
import org.springframework.kafka.listener.RecordInterceptor;

final class InternalContainer<K, V, R> {
	
	/**
	 * A random UUID with its hyphens removed, so 32 hex characters; InternalConsumer stores this
	 * container under it.
	 */
	private final String id = UUID.randomUUID().toString().replace("-", "");
	
	private final StringMap properties;
	
	private final ContainerParams<K, V> containerParams;
	
	private final MessageListenerContainer messageListenerContainer;
	
	/**
	 * Both listener maps are built once in the constructor and wrapped unmodifiable, so
	 * executeListener only ever reads them.
	 */
	private final Map<String, InternalListener<K, V, R>> listenersByTopicPartition;
	
	private final Map<String, InternalListener<K, V, R>> listenersById;
	
	static <K, V, R> InternalContainer<K, V, R> of(final KafkaHandlerImpl parent, final ContainerParams<K, V> containerParams) throws Exception {
		return new InternalContainer<>(parent, containerParams);
	}
	
	@SuppressWarnings("unchecked")
	private InternalContainer(final KafkaHandlerImpl parent, final ContainerParams<K, V> containerParams) throws Exception {		
		// Setup
		this.containerParams = containerParams;
		
		StringMap props = new StringMap(containerParams.getProperties());
		// Message Container
		this.messageListenerContainer = createMessageListenerContainer(containerParams, props);
		
		// Sorting and freezing happen only after createMessageListenerContainer has added its
		// "container.*" entries, so those entries appear in the published properties.
		StringMap.sortKey(props);
		this.properties = StringMap.unmodifiable(props);
		
		// Message Listener
		ContainerProperties.AckMode ackMode = messageListenerContainer.getContainerProperties().getAckMode();
		// Manual ack modes need a listener that receives the Acknowledgment. Every other mode gets
		// the plain MessageListener, and the Spring container commits offsets according to its ack
		// mode.
		Object messageListener = ObjectHelper.callOrElse(
			ContainerProperties.AckMode.MANUAL.equals(ackMode) || ContainerProperties.AckMode.MANUAL_IMMEDIATE.equals(ackMode), 
			() -> (AcknowledgingMessageListener<K, V>)(message, acknowledgment) -> {
				try {
					executeListener(message);
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				} finally {
					// Acknowledging in finally means a record whose listener threw is still
					// acknowledged, while the wrapped exception still reaches the container.
					acknowledgment.acknowledge();
				}
			},
			() -> (MessageListener<K, V>) this::executeListener
		);
		// Setup Listener
		this.messageListenerContainer.setupMessageListener(messageListener);
		
		// A whole-topic listener is keyed by the topic name. A per-partition listener is keyed
		// "topic:partition", e.g. "orders:3". When two listeners map to the same key, the later
		// one replaces the earlier.
		Map<String, InternalListener<K, V, R>> topicPartitionListeners = new LinkedHashMap<>();
		Map<String, InternalListener<K, V, R>> idListeners = new LinkedHashMap<>();
		// With no listeners configured, both maps stay empty and executeListener passes no record
		// to any listener.
		if (containerParams.getInput().getListeners() != null) {
			for (ConsumerProperties.Listener consumerListener : containerParams.getInput().getListeners()) {
				InternalListener<K, V, R> listener = InternalListener.of(parent, this, consumerListener);
				// Keyed by the listener's own id, which getListenerInfos and getListenerProperties
				// use.
				idListeners.put(listener.getId(), listener);
				ConsumerProperties.Topic topic = consumerListener.getTopic();
				// An empty partition list binds the listener to the whole topic. Otherwise it gets
				// one key per listed partition, so partitions 1 and 2 of topic orders give
				// orders:1 and orders:2.
				if (topic.getPartitions().isEmpty()) {
					topicPartitionListeners.put(topic.getName(), listener);
				} else {
					for (Integer partition: topic.getPartitions()) {
						topicPartitionListeners.put(topic.getName() + ":" + partition, listener);
					}
				}
			}
		}
		listenersByTopicPartition = Collections.unmodifiableMap(topicPartitionListeners);
		listenersById = Collections.unmodifiableMap(idListeners);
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
		// Listed in the order the listeners were configured, since listenersById is built from a
		// LinkedHashMap.
		Set<KafkaInfo.Listener> infos = new LinkedHashSet<>();
		for (InternalListener<K, V, R> listener : listenersById.values()) {
			infos.add(listener.getInfo());
		}
		return infos;
	}
	
	StringMap getListenerProperties(final String listenerId) {
		// Only listener ids of this container are found; an unknown id fails with a message naming
		// both the listener id and the container id.
		InternalListener<K, V, R> listener = listenersById.get(listenerId);
		ErrorHelper.throwNull(
			listener, 
			() -> ErrorHelper.exception("Listener not found, listenerId: {}, containerId: {}", listenerId, id)
		);
		return listener.getProperties();
	}
	
	@SuppressWarnings("unchecked")
	private void executeListener(final ConsumerRecord<K, V> message) {
		// A listener bound to the exact partition wins over one bound to the whole topic
		InternalListener<K, V, R> listener = null;
		// For topic "orders", partition 3, the key "orders:3" is tried first and then "orders". A
		// record matching neither key is passed to no listener.
		listener = listenersByTopicPartition.get(message.topic() + ":" + message.partition());
		if (listener == null) {
			listener = listenersByTopicPartition.get(message.topic());
		}
		if (listener != null) {
			// The listener is called directly on the delivering thread, so its exceptions
			// propagate to the manual-ack wrapper or to the Spring container.
			listener.getMessageListener().onMessage(message);
		}		
	}
	
	@SuppressWarnings("deprecation")
	static <K, V> AbstractMessageListenerContainer<K, V> createMessageListenerContainer(final ContainerParams<K, V> containerParams, final StringMap properties) {
		// A null properties map is replaced by a new one, so the "container.*" entries are still
		// built but never reach the caller.
		StringMap kprops = ObjectHelper.useOrDefault(properties, StringMap::new);
		ConsumerProperties.Container input = containerParams.getInput();
		ConcurrentMessageListenerContainer<K, V> cmlc = new ConcurrentMessageListenerContainer<>(
			containerParams.getConsumerFactory(), 
			containerParams.getContainerProperties()
		);
		// Auto-startup is off, so the container runs only once start() is called, as
		// InternalConsumer does for containers not marked autoStartup false.
		cmlc.setAutoStartup(false);
		// A null result from HelperCommon leaves the container's default after-rollback processor
		// in place.
		AfterRollbackProcessor<? super K, ? super V> afterRollbackProcessor = HelperCommon.getObjectByType(input.getAfterRollbackProcessor(), AfterRollbackProcessor.class);
		ObjectHelper.runIf(
			afterRollbackProcessor != null, 
			() -> cmlc.setAfterRollbackProcessor(afterRollbackProcessor)
		);
		ObjectHelper.runIf(
			input.getAlwaysClientIdSuffix() != null, 
			() -> {
				cmlc.setAlwaysClientIdSuffix(input.getAlwaysClientIdSuffix());
				kprops.put("container.alwaysClientIdSuffix", input.getAlwaysClientIdSuffix().toString());
			}
		);
		// A null, zero or negative concurrency keeps the container's default. A value of 3, for
		// example, is applied and later recorded as container.concurrency=3.
		ObjectHelper.runIf(
			input.getConcurrency() != null && input.getConcurrency() > 0, 
			() -> cmlc.setConcurrency(input.getConcurrency())
		);
		ObjectHelper.runIf(
			input.getInterceptBeforeTx() != null, 
			() -> {
				cmlc.setInterceptBeforeTx(input.getInterceptBeforeTx());
				kprops.put("container.interceptBeforeTx", input.getInterceptBeforeTx().toString());
			}
		);
		// Phase follows the same rule: only a positive value replaces the default.
		ObjectHelper.runIf(
			input.getPhase() != null && input.getPhase() > 0, 
			() -> cmlc.setPhase(input.getPhase())
		);
		RecordInterceptor<K, V> recordInterceptor = HelperCommon.getObjectByType(input.getRecordInterceptor(), RecordInterceptor.class);
		ObjectHelper.runIf(
			recordInterceptor != null, 
			() -> {
				cmlc.setRecordInterceptor(recordInterceptor);
				kprops.put("container.recordInterceptor", recordInterceptor.getClass().getName());
			}
		);
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(input.getTopicCheckTimeout()), 
			() ->  {
				// The timeout is handed over as whole seconds via toSeconds().intValue(), while
				// the property keeps the TimeValue's own string form.
				cmlc.setTopicCheckTimeout(input.getTopicCheckTimeout().toSeconds().intValue());
				kprops.put("container.topicCheckTimeout", input.getTopicCheckTimeout().toString());
			}
		);
		// Read back from the container after the setters, so the recorded class is whichever
		// processor is in effect, configured or default.
		ObjectHelper.runIf(
			cmlc.getAfterRollbackProcessor() != null,
			() -> kprops.put("container.afterRollbackProcessor", cmlc.getAfterRollbackProcessor().getClass().getName())
		);
		ObjectHelper.runIf(
			cmlc.getApplicationEventPublisher() != null,
			() -> kprops.put("container.applicationEventPublisher", cmlc.getApplicationEventPublisher().getClass().getName())
		);
		// These three are recorded unconditionally from the container, so they show the effective
		// values even when nothing was configured.
		kprops.put("container.concurrency", cmlc.getConcurrency() + "");
		kprops.put("container.groupId", cmlc.getGroupId());
		kprops.put("container.phase", cmlc.getPhase() + "");
		return cmlc;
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
	 * Returns the sorted, unmodifiable map built in the constructor, so callers cannot add to it.
	 */
	public StringMap getProperties() {
		return properties;
	}
	
}

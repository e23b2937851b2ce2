/*
 * Builds one Spring Kafka consumer container, routes each consumed record to a configured listener
 * by topic and partition, and can answer each record with a reply record. configure must run
 * before anything else. It checks the parameters, builds the consumer factory and the listener
 * container, and registers every listener in two maps: one keyed by routing key, one by listener
 * id. It then freezes a property summary and starts the container unless auto-startup is
 * explicitly false. Each record passes through handleMessage, which finds the listener and hands
 * its result or exception to handleReply. Replies go out through senders that ReplySender caches
 * per topic, partition and result type.
 */
package net.alsazo.springboot.kafka;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.StringMap;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.listener.AcknowledgingMessageListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.ContainerProperties.AckMode;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.MessageListenerContainer;

class InternalContainer<K, V, R> implements KafkaContainerBase {

	/**
	 * A random UUID without hyphens, prefixed with "c", so each container instance gets its own
	 * id.
	 */
	private final String id 									= "c" + UUID.randomUUID().toString().replace("-", "");
	
	private KafkaContainerParam param; 
	
	private MessageListenerContainer messageListenerContainer;
	private ConsumerFactory<K, V> consumerFactory;
	
	/**
	 * Routing map keyed "topic:partition" or by bare topic; handleMessage reads it for every
	 * record.
	 */
	private Map<String, KafkaListenerBase<K, V, R>> listenersByTopicPartition;
	/**
	 * Lookup map for the listener accessors; getListenerIds exposes its key set.
	 */
	private Map<String, KafkaListenerBase<K, V, R>> listenersById;
	
	private ReplySender<K, R> replySender;
	private StringMap properties;
	
	@Override
	@SuppressWarnings("unchecked")
	public void configure(KafkaContainerParam input) {
		// Every later read goes through this.param, never through input.
		this.param = HelperConsumer.validateAndClone(input);
		// An unset replyEnabled counts as enabled; only an explicit FALSE disables replies, and
		// handleReply and the replyEnabled property both test replySender for null.
		this.replySender = ObjectHelper.callIf(!Boolean.FALSE.equals(this.param.getContainer().getReplyEnabled()), () -> {
			return new ReplySender<K, R>(this.param);
		});
		
		this.properties = new StringMap();
		// The same properties map goes to all three helpers before the container's own keys are
		// added below.
		ContainerProperties containerProperties = HelperConsumer.createContainerProperties(this.param, properties);
		this.consumerFactory = HelperConsumer.createConsumerFactory(this.param, properties);
		this.messageListenerContainer = HelperConsumer.createMessageListenerContainer(this.consumerFactory, containerProperties, this.param, properties);
		
		// With manual ack modes each record is acknowledged once it has been handled
		AckMode ackMode = messageListenerContainer.getContainerProperties().getAckMode();
		MessageListener<K, V> messageListener = ObjectHelper.callOrElse(AckMode.MANUAL.equals(ackMode) || AckMode.MANUAL_IMMEDIATE.equals(ackMode), () -> {
			return (AcknowledgingMessageListener<K, V>) (data, acknowledgment) -> {
				try {
					handleMessage(data);	
				} finally {
					// Acknowledging in finally commits the offset even when handleMessage throws,
					// for example when sending an error reply fails.
					acknowledgment.acknowledge();
				}
			};
		}, () -> {
			// For the other ack modes the container's own commit policy applies, so the listener
			// only handles the record.
			return (MessageListener<K, V>) this::handleMessage;
		});
		messageListenerContainer.setupMessageListener(messageListener);
				
		this.listenersByTopicPartition = new HashMap<String, KafkaListenerBase<K, V, R>>();
		this.listenersById = new HashMap<String, KafkaListenerBase<K, V, R>>();
		
		KafkaConsumerProperties.Container container = this.param.getContainer();
		for (KafkaConsumerProperties.Listener listener: container.getListeners()) {
			KafkaConsumerProperties.Topic topic = listener.getTopic();
			ErrorHelper.throwNull(topic, () -> {
				return "listener.topic required";
			});
			
			// A null name becomes "" and is trimmed, so a missing or blank name fails the check
			// below.
			String topicName = ObjectHelper.useOrDefault(topic.getName(), "").trim();
			ErrorHelper.throwEmpty(topicName, () -> {
				return "listener.topic.name required";
			});
			
			// A custom class must be assignable to KafkaListenerBase and is instantiated
			// reflectively; otherwise InternalListener is used.
			KafkaListenerBase<K, V, R> listenerBase = ObjectHelper.callOrElse(null != listener.getCustomListenerClass(), () -> {
				ErrorHelper.throwIf(
					!ObjectHelper.isAssignable(KafkaListenerBase.class, listener.getCustomListenerClass()), 
					() -> {
						return StringHelper.format("CustomListenerClass must implements class '{}', listener: {}", KafkaListenerBase.class.getName(), listener);
					}
				);
				return (KafkaListenerBase<K, V, R>) ObjectHelper.newInstance(listener.getCustomListenerClass());
			}, InternalListener<K, V, R>::new);
			
			// Passing this container lets the listener read container details such as its id.
			listenerBase.configure(this.param.getApplicationContext(), this, listener);
			listenersById.put(listenerBase.getListenerId(), listenerBase);
			
			// With partitions the key is "topic:partition", e.g. "orders:3". Without them the key
			// is the bare topic name. A topic-wide listener and partition listeners on the same
			// topic can coexist.
			if (topic.getPartitions() != null && !topic.getPartitions().isEmpty()) {
				for (Integer partition: topic.getPartitions()) {
					// The check also catches a partition repeated inside one listener: for
					// partitions [1, 1], the second 1 finds "topic:1" already present and throws.
					ErrorHelper.throwIf(listenersByTopicPartition.containsKey(topicName + ":" + partition), () -> {
						return StringHelper.format("Duplicate listener, topic: {}, partition: {}", topicName, partition);
					});
					listenersByTopicPartition.put(topicName + ":" + partition, listenerBase);
				}
			} else {
				ErrorHelper.throwIf(listenersByTopicPartition.containsKey(topicName), () -> {
					return StringHelper.format("Duplicate listener, topic: {}", topicName);
				});
				listenersByTopicPartition.put(topicName, listenerBase);
			}
		}
		
		// Records reply and serializer settings next to the entries the helpers added.
		properties.put("container.replyEnabled", "" + (replySender != null));
		properties.put("container.keyType", container.getKeyType().getName());
		ObjectHelper.runIf(null != consumerFactory.getKeyDeserializer(), () -> {
			properties.put("container.keyDeserializer", consumerFactory.getKeyDeserializer().getClass().getName());
		});
		properties.put("container.valueType", container.getValueType().getName());
		ObjectHelper.runIf(null != consumerFactory.getValueDeserializer(), () -> {
			properties.put("container.valueDeserializer", consumerFactory.getValueDeserializer().getClass().getName());
		});
		properties.put("container.listeners", "" + listenersById.size());
		// Sorting and then wrapping makes getContainerProperties return a read-only, key-ordered
		// map.
		StringMap.sortKey(properties);
		properties = StringMap.unmodifiable(properties);
		
		// As with replyEnabled, only an explicit FALSE stops the container from starting here.
		boolean autoStartup = !Boolean.FALSE.equals(this.param.getContainer().getAutoStartup());
		if (autoStartup) {
			this.start();
		}
	}
	
	@SuppressWarnings("unchecked")
	private void handleMessage(ConsumerRecord<K, V> data) {
		// The exact partition key is tried first, then the topic-wide key: a record from "orders"
		// partition 3 looks up "orders:3", then "orders".
		KafkaListenerBase<K, V, R> listener = ObjectHelper.useOrDefault(listenersByTopicPartition.get(data.topic() + ":" + data.partition()), () -> {
			return listenersByTopicPartition.get(data.topic());	
		});
		ObjectHelper.runOrElse(listener != null, () -> {
			try {
				R result = listener.getMessageListener().onMessage(data);						
				handleReply(data, result, null);	
			} catch (Exception e) {
				handleReply(data, null, e);	
			}
		}, () -> {
			// An unrouted record is answered with an error reply instead of being dropped
			// silently.
			handleReply(data, null, new Exception("No Listener found"));
		});
	}
	
	@SuppressWarnings("unchecked")
	private void handleReply(ConsumerRecord<K, V> crecord, R result, Throwable throwable) {
		if (replySender != null) {
			KafkaHeader header = param.getContainer().getHeader();
			// lastHeader takes the last value when a header repeats.
			Header hdrReplyTopic = crecord.headers().lastHeader(header.getReplyTopic());
			byte[] binReplyTopic = ObjectHelper.callOrElse(hdrReplyTopic != null && hdrReplyTopic.value() != null, () -> {
				ObjectHelper.skip();
				return hdrReplyTopic.value();
			}, ObjectHelper::emptyBinary);
						
			Header hdrCorrelationId = crecord.headers().lastHeader(header.getCorrelationId());
			byte[] binCorrelationId = ObjectHelper.callOrElse(hdrCorrelationId != null && hdrCorrelationId.value() != null, () -> {
				ObjectHelper.skip();
				return hdrCorrelationId.value();
			}, ObjectHelper::emptyBinary);
			
			// No reply is sent unless both the reply-topic and correlation-id headers are present
			// and non-empty.
			if (binReplyTopic.length == 0 || binCorrelationId.length == 0) {
				return;
			}
			
			Header hdrReplyPartition = crecord.headers().lastHeader(header.getReplyPartition());
			Integer replyPartition = ObjectHelper.callIf(hdrReplyPartition != null && hdrReplyPartition.value() != null, () -> {
				// The partition header is read as UTF-8 decimal text; a non-numeric value makes
				// parseInt throw out of handleReply.
				return Integer.parseInt(new String(hdrReplyPartition.value(), StandardCharsets.UTF_8));
			});
			String replyTopic = new String(binReplyTopic, StandardCharsets.UTF_8);
			
			// The reply carries the current time, the original key, and the listener result as
			// value, which is null on error.
			ProducerRecord replyRecord = new ProducerRecord(replyTopic, replyPartition, TimeHelper.currentEpochMillis(), crecord.key(), result);
			// The reply-topic and correlation-id bytes are echoed unchanged on the reply.
			replyRecord.headers()
			.add(header.getReplyTopic(), binReplyTopic)
			.add(header.getCorrelationId(), binCorrelationId);
			
			if (replyPartition != null) {
				replyRecord.headers()
				.add(header.getReplyPartition(), replyPartition.toString().getBytes(StandardCharsets.UTF_8));
			}
			
			if (throwable != null) {
				HelperCommon.setReplyError(replyRecord, header, throwable);
			}
			
			// A sender exists for each topic, partition and value type combination, because the
			// value type decides how the sender is configured.
			KafkaSender sender = replySender.getSender(replyTopic, replyPartition, result);
			sender.send(replyRecord);
		}	
	}

	@Override
	public String getContainerId() {
		return id;
	}
	
	@Override
	public StringMap getContainerProperties() {
		return properties;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public KafkaInfo.Container getContainerInfo() {
		// Deserializer classes stay null when the factory exposes no deserializer instance.
		KafkaInfo.Container info = new KafkaInfo.Container()
		.setContainerId(getContainerId())
		.setGroupId(this.param.getContainer().getGroupId())
		.setIsRunning(this.isRunning())
		.setKeyDeserializer(ObjectHelper.callIf(null != consumerFactory.getKeyDeserializer(), () -> {
			return consumerFactory.getKeyDeserializer().getClass();
		}))
		.setKeyType(this.param.getContainer().getKeyType())
		.setValueDeserializer(ObjectHelper.callIf(null != consumerFactory.getValueDeserializer(), () -> {
			return consumerFactory.getValueDeserializer().getClass();
		}))
		.setValueType(this.param.getContainer().getValueType());
		
		// Topics come from the listener configuration, not from the routing map, so repeated
		// topics are added once per listener.
		for (KafkaConsumerProperties.Listener listener: this.param.getContainer().getListeners()) {
			KafkaConsumerProperties.Topic topic = listener.getTopic();
			info.addTopic(topic.getName(), topic.getPartitions());
		}
		
		return info;
	}

	@Override
	public Collection<String> getListenerIds() {
		return listenersById.keySet();
	}
	
	@Override
	public KafkaInfo.Listener getListenerInfo(String listenerId) {
		KafkaListenerBase<K, V, R> listenerBase = listenersById.get(listenerId);
		// An unknown id gives null here, while getListenerProperties gives an empty map.
		return listenerBase != null ? listenerBase.getListenerInfo() : null;
	}
	
	@Override
	public StringMap getListenerProperties(String listenerId) {
		KafkaListenerBase<K, V, R> listenerBase = listenersById.get(listenerId);
		return listenerBase != null ? listenerBase.getListenerProperties() : StringMap.empty();
	}

	@Override
	public boolean isRunning() {
		return messageListenerContainer.isRunning();
	}
	
	@Override
	public synchronized boolean start() {
		if (!isRunning()) {
			messageListenerContainer.start();
			return true;
		}
		return false;
	}
	
	@Override
	public synchronized boolean stop() {
		if (isRunning()) {
			messageListenerContainer.stop();
			return true;
		}
		return false;
	}
	
	/**
	 * Lazily creates and caches one KafkaSender per key in a concurrent map.
	 */
	private static class ReplySender<K, R> {
		
		private final KafkaContainerParam param;
		private final Map<String, KafkaSender<K, R>> senders;
		
		ReplySender(KafkaContainerParam param) {
			this.param = param;
			this.senders = new ConcurrentHashMap<String, KafkaSender<K, R>>();
		}
		
		@SuppressWarnings("unchecked")
		KafkaSender<K, R> getSender(String topic, Integer partition, R result) {
			// With no result, for example on error, the value type falls back to byte[]; a reply
			// to "replies" with no partition and a String result gets the key
			// "replies-null-java.lang.String".
			Class<?> type = result != null ? result.getClass() : byte[].class;
			String key = topic + "-" + partition + "-" + type.getName();
			KafkaSender<K, R> kafkaSender = senders.get(key);
			if (kafkaSender != null) {
				return kafkaSender;
			}
			// The lock is on the class, so it is shared by every ReplySender. The second lookup
			// under the lock stops two threads from building a sender for the same key.
			synchronized (ReplySender.class) {
				kafkaSender = senders.get(key);
				if (kafkaSender != null) {
					return kafkaSender;
				}
				// Copies the configured reply-sender settings, then forces the container key type
				// and the result-derived value type.
				KafkaProducerProperties.Sender replySender = new KafkaProducerProperties.Sender();
				FrameworkHelper.copyProperties(param.getContainer().getReplySender(), replySender);
				replySender
				.setKeyType(param.getContainer().getKeyType())
				.setValueType(type);
				
				// The sender shares the application context, admin, client, serializers and data
				// mapper of the consumer parameters.
				KafkaSenderParam senderParam = new KafkaSenderParam()
				.setApplicationContext(param.getApplicationContext())
				.setAdmin(param.getAdmin())
				.setBinarySerializer(param.getBinarySerializer())
				.setClient(param.getClient())
				.setDataMapper(param.getDataMapper())
				.setSender(replySender)
				.setTopic(new KafkaProducerProperties.Topic().setName(topic));

				KafkaSenderBase senderBase = new InternalSender<K, R>();
				senderBase.configure(senderParam);
					
				kafkaSender = senderBase.getKafkaSender();
				senders.put(key, kafkaSender);
				
				return kafkaSender;
			}
		}
		
	}
	
}

/*
 * Validates and normalises the Kafka properties tree in place, then builds the runtime objects
 * held by a KafkaHandlerImpl. checkProperties walks the client, topic, producer and consumer
 * sections in turn. It fills empty collections and fails on a missing bootstrap server, group id,
 * key or value type, topic name or listener target, and on a duplicate listener. The prepare
 * methods then fill the handler's client, topics, producer and consumer fields. prepareTopic reads
 * handler.client, so prepareClient must run first. reset shuts down the consumer, then the
 * producer, then the admin client.
 */
package net.alsazo.springboot.kafka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;

import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.springframework.util.Assert;

@Slf4j
final class HelperHandler {

	private HelperHandler() {}
	
	/**
	 * Must run before any prepare method, because those read the defaulted maps without null
	 * checks. Bootstrap servers come from the dedicated field, else from the bootstrap.servers
	 * entry in configs, trimmed. For example, a field of " " with configs {"bootstrap.servers":"
	 * k1:9092"} resolves to "k1:9092". The result is written back so that client creation sees a
	 * single value.
	 */
	static void checkProperties(KafkaProperties properties) {
		ClientProperties client = properties.getClient();
		Assert.notNull(client, "Client required");
		// The configs map must be non-null before the getOrDefault fallback below reads it.
		client.setConfigs(ObjectHelper.useOrDefault(client.getConfigs(), HashMap::new));
		String bootstrapServers = ObjectHelper.<String>useOrDefault(client.getBootstrapServers(), "").trim();
		if (bootstrapServers.isEmpty()) {
			bootstrapServers = client.getConfigs().getOrDefault(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "").trim();
		}
		Assert.hasLength(bootstrapServers, "BootstrapServers required");
		client.setBootstrapServers(bootstrapServers);
		checkTopic(properties.getTopic());
		checkProducer(properties.getProducer());
		checkConsumer(properties.getConsumer());
	}
	
	/**
	 * A missing topic section is allowed, and a null forceCreate becomes false.
	 */
	private static void checkTopic(TopicProperties topic) {
		if (topic != null) {
			topic.setForceCreate(Boolean.TRUE.equals(topic.getForceCreate()));
			topic.setDefaultItem(ObjectHelper.useOrDefault(topic.getDefaultItem(), TopicProperties.Item::new));
			topic.setItems(ObjectHelper.useOrDefault(topic.getItems(), HashMap::new));
			// Each item takes its name from its map key, overriding any name set on it. The
			// defaulted item is written back through entry.setValue, so a null entry becomes an
			// empty item.
			for (Map.Entry<String, TopicProperties.Item> entry : topic.getItems().entrySet()) {
				TopicProperties.Item item = ObjectHelper.useOrDefault(entry.getValue(), TopicProperties.Item::new);
				item.setName(entry.getKey());
				item.setConfigs(ObjectHelper.useOrDefault(item.getConfigs(), StringMap::new));
				item.setReplicaAssignments(ObjectHelper.useOrDefault(item.getReplicaAssignments(), HashMap::new));
				entry.setValue(item);
			}
		}
	}
	
	/**
	 * A sender's key and value types may come from the default sender. The check only requires one
	 * of the two to be set and copies nothing across.
	 */
	@SuppressWarnings("unchecked")
	private static void checkProducer(ProducerProperties producer) {
		if (producer != null) {
			ProducerProperties.Sender defaultSender = ObjectHelper.useOrDefault(producer.getDefaultSender(), ProducerProperties.Sender::new);
			producer.setDefaultSender(defaultSender);
			producer.setSenders(ObjectHelper.useOrDefault(producer.getSenders(), HashSet::new));
			for (ProducerProperties.Sender sender : producer.getSenders()) {
				ErrorHelper.throwIf(
					sender.getKeyType() == null && defaultSender.getKeyType() == null,
					"Key type required, sender: {}",
					sender
				);
				ErrorHelper.throwIf(
					sender.getValueType() == null && defaultSender.getValueType() == null,
					"Value type required, sender: {}",
					sender
				);
				Set<ProducerProperties.Topic> topics = ObjectHelper.useOrDefault(sender.getTopics(), HashSet::new);
				for (ProducerProperties.Topic topic : topics) {
					String name = ObjectHelper.<String>useOrDefault(topic.getName(), "");
					ErrorHelper.throwIf(
						name.isEmpty(), 
						"Topic name required, topic: {}, sender: {}",
						topic, 
						sender
					);
					// A topic without a reply gets an empty Reply, stored back by setReply. A
					// reply that has a container must name a reply topic.
					ProducerProperties.Reply reply = ObjectHelper.useOrDefault(topic.getReply(), ProducerProperties.Reply::new);
					ConsumerProperties.Container container = reply.getContainer();
					ObjectHelper.runIf(container != null, () -> {
						String replyTopic = ObjectHelper.<String>useOrDefault(container.getReplyTopic(), "");
						ErrorHelper.throwIf(
							replyTopic.isEmpty(), 
							"Reply topic name required, topic: {}, reply: {}, sender: {}",
							name,
							reply,
							sender
						);
					});
					topic.setReply(reply);
				}
				// Defaulted topics, configs and micrometer tags are written back so later producer
				// setup can iterate them without null checks.
				sender.setTopics(topics);
				sender.setConfigs(ObjectHelper.useOrDefault(sender.getConfigs(), HashMap::new));
				sender.setMicrometerTags(ObjectHelper.useOrDefault(sender.getMicrometerTags(), HashMap::new));
			}
		}
	}
	
	/**
	 * groupId comes from the field, else from the group.id entry in configs. For example, groupId
	 * null with configs {"group.id":"g1"} gives "g1", which is stored on the container.
	 */
	private static void checkConsumer(ConsumerProperties consumer) {
		ObjectHelper.runIf(consumer != null, () -> {
			consumer.setDefaultContainer(ObjectHelper.useOrDefault(consumer.getDefaultContainer(), ConsumerProperties.Container::new));
			consumer.setContainers(ObjectHelper.useOrDefault(consumer.getContainers(), ArrayList::new));
			for (ConsumerProperties.Container container: consumer.getContainers()) {
				container.setConfigs(ObjectHelper.useOrDefault(container.getConfigs(), HashMap::new));
				String groupId = ObjectHelper.<String>useOrDefault(container.getGroupId(), "");
				groupId = ObjectHelper.<String, String>useOrElse(
					!groupId.isEmpty(), 
					groupId, 
					() -> {
						return container.getConfigs().getOrDefault(ConsumerConfig.GROUP_ID_CONFIG, "");
					}
				);
				Assert.hasLength(groupId, "Consumer container groupId required");
				container.setGroupId(groupId);
				String replyTopic = ObjectHelper.<String>useOrDefault(container.getReplyTopic(), "");
				// The key type is demanded only when the container has no reply topic. The value
				// type below is required in every case.
				ObjectHelper.callIf(replyTopic.isEmpty(), () -> {
					Assert.notNull(container.getKeyType(), StringHelper.format(
						"Key type required, for group: {}",
						container.getGroupId()
					));
					return null;
				});
				Assert.notNull(container.getValueType(), StringHelper.format(
					"Value type required, for group: {}",
					container.getGroupId()
				));
				List<ConsumerProperties.Listener> listeners = ObjectHelper.useOrDefault(container.getListeners(), ArrayList::new);
				// Duplicate keys are the bare topic name for a whole-topic listener and
				// name:partition for partitioned ones, e.g. "orders" and "orders:0". Both can
				// coexist in one container. The set is per container, so the same topic may be
				// used again in another group.
				StringSet topicPartitions = new StringSet();
				// Each listener needs a topic name. A reply sender, if present, must set its own
				// key and value types; here there is no fallback to a default sender.
				for (ConsumerProperties.Listener listener : listeners) {
					ConsumerProperties.Topic topic = ObjectHelper.useOrDefault(listener.getTopic(), ConsumerProperties.Topic::new);
					Assert.hasLength(topic.getName(), StringHelper.format(
						"Listener topic name required, for group: {}",
						container.getGroupId()
					));
					ProducerProperties.Sender reply = listener.getReply();
					ObjectHelper.callIf(reply != null, () -> {
						ErrorHelper.throwIf(
							reply.getKeyType() == null, 
							"Key type required, reply: {}, listener: {}",
							reply,
							listener
						);
						ErrorHelper.throwIf(
							reply.getValueType() == null, 
							"Value type required, reply: {}, listener: {}",
							reply,
							listener
						);
						return null;
					});
					// An empty partition set means the whole topic. For example, one listener on
					// partitions {0,1} records "orders:0" and "orders:1", and a second listener on
					// {1} then fails on "orders:1".
					Set<Integer> partitions = ObjectHelper.useOrDefault(topic.getPartitions(), HashSet::new);
					ObjectHelper.runOrElse(
						partitions.isEmpty(), 
						// no partitions
						() -> {
							Assert.isTrue(
								!topicPartitions.contains(topic.getName()), 
								StringHelper.format(
									"Duplicate listener, for topic: {}, in group: {}",
									topic.getName(),
									container.getGroupId()
								)
							);
							topicPartitions.add(topic.getName());	
						},
						// with partitions
						() -> {
							for (Integer partition : partitions) {
								Assert.isTrue(
									!topicPartitions.contains(topic.getName() + ":" + partition), 
									StringHelper.format(
										"Duplicate listener, for topic: {}, partition: {}, in group: {}",
										topic.getName(),
										partition,
										container.getGroupId()
									)
								);
								topicPartitions.add(topic.getName() + ":" + partition);
							}
						}
					);
					topic.setPartitions(partitions);
					listener.setTopic(topic);
					// This check runs after the topic has been normalised and stored. A failure
					// therefore leaves earlier listeners in this container already rewritten.
					Assert.isTrue(
						(listener.getObject() != null || listener.getBeanName() != null || listener.getBeanType() != null || listener.getClassType() != null), 
						StringHelper.format(
							"object / beanName / beanType / classType required, for topic: {}, partitions: {}, in group: {}",
							topic.getName(),
							topic.getPartitions(),
							container.getGroupId()
						)
					);
				}
				topicPartitions.clear();
				container.setListeners(listeners);
			}
		});
	}
	
	/**
	 * Any existing admin client is closed before a new one is created, so a repeated call does not
	 * leave the old client open.
	 */
	static void prepareClient(KafkaHandlerImpl handler) {
		KafkaProperties properties = handler.properties;
		if (handler.client != null) {
			// reset
			handler.client.close();
		}
		handler.client = HelperCommon.createAdminClient(properties.getClient());
	}
	
	static void prepareTopic(KafkaHandlerImpl handler) {
		TopicProperties ptopic = handler.properties.getTopic();

		// The map is recreated on each call, which drops entries from a previous run. With no
		// topic section it stays empty.
		handler.topics = new HashMap<>();
		if (ptopic == null) {
			return;
		}

		// The null-safe test still holds if checkTopic has not normalised the flag.
		boolean forceCreate = Boolean.TRUE.equals(ptopic.getForceCreate());
		
		// Every configured item becomes a NewTopic built from the default item combined with the
		// item, and is registered by name whether or not it is force-created.
		for (TopicProperties.Item item : ptopic.getItems().values()) {
			NewTopic topic = HelperTopic.createTopic(ptopic.getDefaultItem(), item);
			handler.topics.put(topic.name(), topic);
			if (forceCreate) {
				try {
					// With forceCreate, an existing topic whose partition count differs is deleted
					// and recreated, a missing topic is created, and a matching one is left alone.
					TopicDescription description = HelperTopic.describeTopic(handler.client, topic.name());
					if (description != null) {
						if (description.partitions().size() != topic.numPartitions()) {
							HelperTopic.deleteTopic(handler.client, topic.name());
							HelperTopic.createTopic(handler.client, topic);
							description = HelperTopic.describeTopic(handler.client, topic.name());
						}
					} else {
						HelperTopic.createTopic(handler.client, topic);
						description = HelperTopic.describeTopic(handler.client, topic.name());
					}
					log.info("TopicDescription '{}': {}", topic.name(), description);							
				} catch (Exception e) {
					log.warn("PrepareTopic '{}': {}", topic.name(), e.getMessage());
				}
			}
		}
	}
	
	static void prepareProducer(KafkaHandlerImpl handler) {
		handler.producer = InternalProducer.of(handler);
	}
	
	static void prepareConsumer(KafkaHandlerImpl handler) throws Exception {
		handler.consumer = InternalConsumer.of(handler);
	}
	
	/**
	 * Shutdown order is consumer, producer, then admin client. Only the admin close is wrapped,
	 * and its error is logged rather than thrown.
	 */
	static void reset(KafkaHandlerImpl handler) {
		if (handler.consumer != null) {
			handler.consumer.onShutdownBean();
		}
		if (handler.producer != null) {
			handler.producer.onShutdownBean();
		}
		if (handler.client != null) {
			try {
				handler.client.close();
			} catch (Exception e) {
				log.warn("AdminClient-Close: {}", e.getMessage());
			}
		}
	}
	
}

/*
 * Validates the Kafka properties, fills in empty collections and defaults, and then builds the
 * runtime parts of a KafkaHandlerImpl. checkProperties normalises the client, topic, producer and
 * consumer sections in place and rejects missing required values. The prepare methods depend on
 * the maps and lists it fills in. Those methods replace the handler's admin client, topic map,
 * producer and consumer fields; prepareTopic uses the client set by prepareClient when forced
 * creation is on. reset shuts down the consumer, the producer and the admin client, in that order.
 */
package net.alsazo.springboot.kafka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HelperHandler {
	
	private static final Logger 
	log = LoggerFactory.getLogger(HelperHandler.class);
	
	private HelperHandler() {}
	
	static void checkProperties(KafkaProperties properties) {
		
		// Client
		var client = properties.getClient();
		ErrorHelper.throwNull(client, "Client required");
		client.setConfigs(ObjectHelper.useOrDefault(client.getConfigs(), HashMap<String, Object>::new));
		
		// The servers come from the dedicated property or, when that is blank, from the
		// "bootstrap.servers" configs entry, which is why the configs map is defaulted just
		// before. That entry is cast to String. The trimmed result is written back so
		// createAdminClient sends it.
		var bootstrapServers = ObjectHelper.useOrDefault(client.getBootstrapServers(), "").trim();
		if (bootstrapServers.isEmpty()) {
			bootstrapServers = ((String) client.getConfigs().getOrDefault("bootstrap.servers", "")).trim();
		}
		ErrorHelper.throwBlank(bootstrapServers, "BootstrapServers required");
		client.setBootstrapServers(bootstrapServers);
		
		// Topic
		checkTopic(properties.getTopic());
		
		// Producer
		checkProducer(properties.getProducer());
	
		// Consumer		
		checkConsumer(properties.getConsumer());
		
	}
	
	/**
	 * A null forceCreate becomes false. Each item map entry gets a non-null item named after its
	 * key, so a name set inside the item is overwritten, and entry.setValue stores the new item
	 * when the value was null.
	 */
	private static void checkTopic(TopicProperties topic) {
		if (topic != null) {
			topic.setForceCreate(Boolean.TRUE.equals(topic.getForceCreate()));
			topic.setDefaultItem(ObjectHelper.<TopicProperties.Item>useOrDefault(topic.getDefaultItem(), TopicProperties.Item::new));
			topic.setItems(ObjectHelper.useOrDefault(topic.getItems(), HashMap<String, TopicProperties.Item>::new));
			for (var entry : topic.getItems().entrySet()) {
				var item = ObjectHelper.<TopicProperties.Item>useOrDefault(entry.getValue(), TopicProperties.Item::new);
				item.setName(entry.getKey());
				item.setConfigs(ObjectHelper.useOrDefault(item.getConfigs(), StringMap::new));
				item.setReplicaAssignments(ObjectHelper.useOrDefault(item.getReplicaAssignments(), HashMap<Integer, List<Integer>>::new));
				entry.setValue(item);
			}
		}
	}
	
	private static void checkProducer(ProducerProperties producer) {
		if (producer != null) {
			var defaultSender = ObjectHelper.<ProducerProperties.Sender>useOrDefault(producer.getDefaultSender(), ProducerProperties.Sender::new);
			producer.setDefaultSender(defaultSender);
			producer.setSenders(ObjectHelper.<Set<ProducerProperties.Sender>>useOrDefault(producer.getSenders(), HashSet<ProducerProperties.Sender>::new));
			for (var sender : producer.getSenders()) {
				// A sender may leave out its key or value type only when the default sender
				// supplies it; each missing type is checked separately.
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
				var topics = ObjectHelper.<Set<ProducerProperties.Topic>>useOrDefault(sender.getTopics(), HashSet<ProducerProperties.Topic>::new);
				for (var topic : topics) {
					var name = ObjectHelper.<String>useOrDefault(topic.getName(), "");
					ErrorHelper.throwBlank(
						name, 
						"Topic name required, topic: {}, sender: {}", 
						topic, sender
					);
					// A missing reply becomes an empty Reply, and a reply that has a container
					// must name its reply topic. The defaulted reply and topic set are stored back
					// on the topic and the sender.
					var reply = ObjectHelper.<ProducerProperties.Reply>useOrDefault(topic.getReply(), ProducerProperties.Reply::new);
					var container = reply.getContainer();
					ObjectHelper.runIf(container != null, () -> {
						var replyTopic = ObjectHelper.<String>useOrDefault(container.getReplyTopic(), "");
						ErrorHelper.throwBlank(
							replyTopic, 
							"Reply topic name required, topic: {}, reply: {}, sender: {}", 
							name, reply, sender
						);
					});
					topic.setReply(reply);
				}
				sender.setTopics(topics);
				sender.setConfigs(ObjectHelper.<Map<String, Object>>useOrDefault(
					sender.getConfigs(), HashMap<String, Object>::new
				));
				sender.setMicrometerTags(ObjectHelper.<Map<String, String>>useOrDefault(
					sender.getMicrometerTags(), HashMap<String, String>::new
				));
			}
		}
	}
	
	private static void checkConsumer(ConsumerProperties consumer) {
		ObjectHelper.runIf(consumer != null, () -> {
			consumer.setDefaultContainer(ObjectHelper.<ConsumerProperties.Container>useOrDefault(
				consumer.getDefaultContainer(), ConsumerProperties.Container::new
			));
			consumer.setContainers(ObjectHelper.<List<ConsumerProperties.Container>>useOrDefault(
				consumer.getContainers(), ArrayList<ConsumerProperties.Container>::new
			));
			// Containers
			for (var container : consumer.getContainers()) {
				// Configs are defaulted before the group id lookup, because a blank groupId falls
				// back to the "group.id" configs entry.
				container.setConfigs(ObjectHelper.<Map<String, Object>>useOrDefault(
					container.getConfigs(), HashMap<String, Object>::new
				));
				// GroupId
				var groupId = ObjectHelper.<String>useOrDefault(container.getGroupId(), "");
				groupId = ObjectHelper.<String>useOrElse(
					!groupId.isEmpty(), groupId, () -> {
						return (String) container.getConfigs().getOrDefault("group.id", "");
					}
				);
				ErrorHelper.throwBlank(groupId, "Consumer container groupId required");
				container.setGroupId(groupId);
				// Reply Topic
				var replyTopic = ObjectHelper.<String>useOrDefault(container.getReplyTopic(), "");
				// A key type is required only when the container has no reply topic, while a value
				// type is always required.
				ObjectHelper.callIf(replyTopic.isEmpty(), () -> {
					ErrorHelper.throwNull(
						container.getKeyType(), 
						"Key type required, groupId: {}", 
						container.getGroupId()
					);
					return null;
				});
				ErrorHelper.throwNull(
					container.getValueType(), 
					"Value type required, groupId: {}", 
					container.getGroupId()
				);
				// Listener
				var listeners = ObjectHelper.<List<ConsumerProperties.Listener>>useOrDefault(
					container.getListeners(), ArrayList<ConsumerProperties.Listener>::new
				);
				// Keys are "topic" for whole-topic listeners and "topic:partition" for partition
				// listeners, within one container only. The two forms are never cross-checked, so
				// listeners on all of "a" and on partition 1 of "a" both pass.
				StringSet topicPartitions = new StringSet();
				for (var listener : listeners) {
					// Topic
					var topic = ObjectHelper.<ConsumerProperties.Topic>useOrDefault(listener.getTopic(), ConsumerProperties.Topic::new);
					ErrorHelper.throwBlank(
						topic.getName(), 
						"Listener topic name required, groupId: {}",
						container.getGroupId()
					);
					// Reply
					var reply = listener.getReply();
					// A listener reply is optional, but when present it needs both a key type and
					// a value type.
					ObjectHelper.callIf(reply != null, () -> {
						ErrorHelper.throwNull(
							reply.getKeyType(), 
							"Key type required, reply: {}, listener: {}", 
							reply, listener
						);
						ErrorHelper.throwNull(
							reply.getValueType(), 
							"Value type required, reply: {}, listener: {}", 
							reply, listener
						);
						return null;
					});
					// Partitions
					var partitions = ObjectHelper.<Set<Integer>>useOrDefault(topic.getPartitions(), HashSet<Integer>::new);
					// A listener with no partitions claims the whole topic; otherwise it claims
					// each of its partitions. With listeners on "orders" partitions {0, 1} and
					// then {1}, the second fails on "orders:1".
					ObjectHelper.runOrElse(
						partitions.isEmpty(), 
						() -> {
							ErrorHelper.throwIf(
								topicPartitions.contains(topic.getName()),
								"Duplicate listener, topic: {}, group: {}",
								topic.getName(), container.getGroupId()
							);
							topicPartitions.add(topic.getName());
						},
						() -> {
							for (Integer partition : partitions) {
								ErrorHelper.throwIf(
									topicPartitions.contains(topic.getName() + ":" + partition),
									"Duplicate listener, topic: {}, partition: {}, group: {}",
									topic.getName(), partition, container.getGroupId()
								);
								topicPartitions.add(topic.getName() + ":" + partition);
							}
						}
					);
					topic.setPartitions(partitions);
					listener.setTopic(topic);
					// Each listener must name its target through at least one of object, beanName,
					// beanType or classType.
					ErrorHelper.throwIf(
						listener.getObject() == null && StringHelper.isEmpty(listener.getBeanName()) && listener.getBeanType() == null && listener.getClassType() == null,
						"object / beanName / beanType / classType required, topic: {}, partitions: {}, group: {}",
						topic.getName(),
						topic.getPartitions(),
						container.getGroupId()
					);
				}
				topicPartitions.clear();
				container.setListeners(listeners);
			}
		});
	}
	
	/**
	 * Closes any earlier admin client before replacing it, so a second call does not leave the old
	 * one open; it reads the client properties that checkProperties normalised.
	 */
	static void prepareClient(KafkaHandlerImpl handler) {
		KafkaProperties properties = handler.properties;
		if (handler.client != null) {
			handler.client.close();
		}
		handler.client = HelperCommon.createAdminClient(properties.getClient());
	}
	
	/**
	 * The topic map is rebuilt on each call and stays empty when there is no topic section. The
	 * loop relies on checkTopic having replaced a null items map. Every item is put in the map
	 * even if forced creation fails for it.
	 */
	static void prepareTopic(KafkaHandlerImpl handler) {
		TopicProperties ptopic = handler.properties.getTopic();
		handler.topics = new HashMap<>();
		if (ptopic == null) {
			return;
		}
		boolean forceCreate = Boolean.TRUE.equals(ptopic.getForceCreate());
		for (TopicProperties.Item item : ptopic.getItems().values()) {
			NewTopic topic = HelperTopic.createTopic(ptopic.getDefaultItem(), item);
			handler.topics.put(topic.name(), topic);
			if (forceCreate) {
				try {
					TopicDescription description = HelperTopic.describeTopic(handler.client, topic.name());
					// A topic that already exists with the same partition count is left as it is,
					// even if its other settings differ.
					if (description != null) {
						// Recreate the topic when the partition count differs
						if (description.partitions().size() != topic.numPartitions()) {
							HelperTopic.deleteTopic(handler.client, topic.name());
							HelperTopic.createTopic(handler.client, topic);
							// The description is read again so the log shows the topic as it now
							// stands.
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
	 * Each part is shut down only if it was created; a failure while closing the admin client is
	 * logged rather than thrown. The fields keep their references afterwards.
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

/*
 * Validates and normalises the Kafka handler's properties, builds the admin client, topics,
 * producer, consumer and broadcast channel from them, and later tears them down. checkProperties
 * runs first: it fills defaults, applies handler.textParams to names and throws on missing
 * required values. The prepare methods then read the checked properties and the shared handler
 * fields. prepareAdmin must run before the other prepare methods, because they pass handler.admin
 * into their params. reset stops the broadcast channel, the consumer containers and the reply
 * senders as parallel tasks and closes the admin last, while deleteUnusedGroupAndTopic prunes
 * consumer groups and topics through ThreadHelper.runAsync.
 */
package net.alsazo.springboot.kafka;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;
import net.alsazo.springboot.task.TaskRun;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.ConsumerConfig;

@Slf4j
final class HelperHandler {
			
	private HelperHandler() {}
	
	/**
	 * Keys for the broadcast channel: SUFFIX builds the per-instance consumer group prefix, and
	 * RELOAD is the message key that marks a reload request.
	 */
	final static class BroadcastKey {
		private BroadcastKey() {}
		final static String SUFFIX = "_BROADCAST_";
		final static String RELOAD = "RELOAD";
	}
	
	/**
	 * Mutates properties in place and throws when client is absent or no bootstrap server is
	 * found. The topic, producer and consumer sections are each checked only when present.
	 */
	static void checkProperties(final KafkaHandlerImpl handler, final KafkaProperties properties) {
		final ClientProperties client = properties.getClient();
		ErrorHelper.throwNull(client, () -> "properties.client required");
		
		// Gives configs a map so that the lookup below can read from it directly.
		client.setConfigs(ObjectHelper.useOrDefault(client.getConfigs(), HashMap::new));
		
		// The explicit bootstrapServers wins, and the bootstrap.servers entry of configs is used
		// only when it is blank. Example: bootstrapServers null with configs holding " host:9092 "
		// yields "host:9092", which is written back to the client.
		String bootstrapServers = ObjectHelper.useOrDefault(client.getBootstrapServers(), "").trim();
		if (bootstrapServers.isEmpty()) {
			bootstrapServers = client.getConfigs().getOrDefault(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, "").toString().trim();
		}
		ErrorHelper.throwBlank(bootstrapServers, () -> "properties.client.bootstrapServers required");
		client.setBootstrapServers(bootstrapServers);
		
		checkTopic(handler, properties.getTopic());
		checkProducer(handler, properties.getProducer());
		checkConsumer(handler, properties.getConsumer());
	}
	
	/**
	 * forceCreate becomes a plain true or false, the default item gets a substituted name, and
	 * every item map entry is replaced by a non-null item with its maps defaulted.
	 */
	private static void checkTopic(final KafkaHandlerImpl handler, final KafkaTopicProperties topic) {
		ObjectHelper.runIf(topic != null, () -> {
			topic.setForceCreate(Boolean.TRUE.equals(topic.getForceCreate()));
			topic.setDefaultItem(ObjectHelper.useOrDefault(topic.getDefaultItem(), KafkaTopicProperties.Item::new));
			topic.getDefaultItem().setName(HelperCommon.replaceText(topic.getDefaultItem().getName(), handler.textParams));
			topic.setItems(ObjectHelper.useOrDefault(topic.getItems(), HashMap::new));
			for (Map.Entry<String, KafkaTopicProperties.Item> entry : topic.getItems().entrySet()) {
				KafkaTopicProperties.Item item = ObjectHelper.useOrDefault(entry.getValue(), KafkaTopicProperties.Item::new);
				// The item's name always comes from its map key after text substitution, so any
				// name set inside the item is overwritten.
				item.setName(HelperCommon.replaceText(entry.getKey(), handler.textParams));
				item.setConfigs(ObjectHelper.useOrDefault(item.getConfigs(), StringMap::new));
				item.setReplicaAssignments(ObjectHelper.useOrDefault(item.getReplicaAssignments(), HashMap::new));
				entry.setValue(item);
			}
		});
	}
	
	/**
	 * A sender may leave its key or value type to the default sender, but either the sender or the
	 * default must set each type. A type missing on both throws with the sender in the message.
	 */
	private static void checkProducer(final KafkaHandlerImpl handler, final KafkaProducerProperties producer) {
		ObjectHelper.runIf(producer != null, () -> {
			KafkaProducerProperties.Sender defaultSender = ObjectHelper.useOrDefault(producer.getDefaultSender(), KafkaProducerProperties.Sender::new);	
			// fixSender runs on the default before it is stored, so its names get the same
			// substitution as the named senders.
			fixSender(handler, defaultSender);
			producer.setDefaultSender(defaultSender);
			
			producer.setSenders(ObjectHelper.useOrDefault(producer.getSenders(), HashSet::new));
			for (KafkaProducerProperties.Sender sender : producer.getSenders()) {
				fixSender(handler, sender);
				
				ErrorHelper.throwIf(
					sender.getKeyType() == null && defaultSender.getKeyType() == null,
					() -> StringHelper.format("Key type required, sender: {}", sender)
				);
				
				ErrorHelper.throwIf(
					sender.getValueType() == null && defaultSender.getValueType() == null,
					() -> StringHelper.format("Value type required, sender: {}", sender)
				);
											
				// Each topic is checked in turn: a blank name throws, a missing reply gets an
				// empty Reply, and a reply that declares a container must give that container a
				// valueType.
				Set<KafkaProducerProperties.Topic> topics = ObjectHelper.useOrDefault(sender.getTopics(), HashSet::new);	
				for (KafkaProducerProperties.Topic topic : topics) {
					String name = ObjectHelper.useOrDefault(topic.getName(), "");
					ErrorHelper.throwBlank(
						name, 
						() -> StringHelper.format("Topic name required, topic: {}, sender: {}", topic, sender)
					);
					topic.setName(HelperCommon.replaceText(name, handler.textParams));
					KafkaProducerProperties.Reply reply = ObjectHelper.useOrDefault(topic.getReply(), KafkaProducerProperties.Reply::new);
					KafkaConsumerProperties.Container container = reply.getContainer();
					ErrorHelper.throwIf(
						null != container && null == container.getValueType(), 
						() -> StringHelper.format("properties.producer.reply.container.valueType required")
					);						
					topic.setReply(reply);
				}
				sender.setTopics(topics);
				sender.setConfigs(ObjectHelper.useOrDefault(sender.getConfigs(), HashMap::new));				
				sender.setMicrometerTags(ObjectHelper.useOrDefault(sender.getMicrometerTags(), HashMap::new));				
			}
		});
	}
	
	/**
	 * Each container must end up with a non-blank groupId, a keyType and a valueType, and its
	 * listeners may not repeat a topic key. The default container only gets substitution, not
	 * these checks.
	 */
	private static void checkConsumer(final KafkaHandlerImpl handler, final KafkaConsumerProperties consumer) {
		ObjectHelper.runIf(consumer != null, () -> {
			consumer.setDefaultContainer(ObjectHelper.useOrDefault(consumer.getDefaultContainer(), KafkaConsumerProperties.Container::new));
			fixContainer(handler, consumer.getDefaultContainer());
			
			
			consumer.setContainers(ObjectHelper.useOrDefault(consumer.getContainers(), ArrayList::new));
			for (KafkaConsumerProperties.Container container : consumer.getContainers()) {
				fixContainer(handler, container);
				
				container.setConfigs(ObjectHelper.useOrDefault(container.getConfigs(), HashMap::new));
				// When the field is blank, groupId falls back to the group.id entry of the
				// container's configs; that map was defaulted just above, so the lookup always has
				// a map to read.
				String groupId = ObjectHelper.useOrDefault(container.getGroupId(), "");
				groupId = ObjectHelper.useOrElse(
					!StringHelper.isBlank(groupId), 
					groupId, 
					() -> container.getConfigs().getOrDefault(ConsumerConfig.GROUP_ID_CONFIG, "").toString()
				);
												
				ErrorHelper.throwBlank(groupId, () -> "Container groupId required");
				container.setGroupId(HelperCommon.replaceText(groupId, handler.textParams));
				
				ErrorHelper.throwNull(
					container.getKeyType(), 
					() -> StringHelper.format("Container keyType required, groupId: {}", container.getGroupId())
				);
				ErrorHelper.throwNull(
					container.getValueType(), 
					() -> StringHelper.format("Container valueType required, groupId: {}", container.getGroupId())
				);
				
				List<KafkaConsumerProperties.Listener> listeners = ObjectHelper.useOrDefault(container.getListeners(), ArrayList::new);
				// Holds one key per listened topic within this container: the topic name for a
				// whole-topic listener, or "name:partition" for each partition. Example: topic
				// "orders" with partitions {0, 2} adds "orders:0" and "orders:2". A key seen twice
				// throws.
				StringSet topicPartitions = new StringSet();
				// fixListener already ran through fixContainer, and the substitution is applied
				// again here before the topic name is checked.
				for (KafkaConsumerProperties.Listener listener : listeners) {
					fixListener(handler, listener);
					KafkaConsumerProperties.Topic topic = ObjectHelper.useOrDefault(listener.getTopic(), KafkaConsumerProperties.Topic::new);
					
					ErrorHelper.throwBlank(
						topic.getName(), 
						() -> StringHelper.format("Listener topic name required, groupId: {}", container.getGroupId())
					);
					
					Set<Integer> partitions = ObjectHelper.useOrDefault(topic.getPartitions(), HashSet::new);
					// Empty partitions means the whole topic, which is checked by its plain name;
					// otherwise each partition is checked as "name:partition". The two kinds of
					// key never collide, so a whole-topic listener on "orders" and a listener on
					// partition 0 of "orders" both pass.
					ObjectHelper.runOrElse(
						partitions.isEmpty(), 
						() -> {
							ErrorHelper.throwIf(
								topicPartitions.contains(topic.getName()),
								() -> StringHelper.format("Duplicate listener, topic: {}, groupId: {}", topic.getName(), container.getGroupId())
							);
							topicPartitions.add(topic.getName());
						}, 
						() -> {
							for (Integer partition : partitions) {
								ErrorHelper.throwIf(
									topicPartitions.contains(topic.getName() + ":" + partition),
									() -> StringHelper.format("Duplicate listener, topic: {}, partition: {}, groupId: {}", topic.getName(), partition, container.getGroupId())
								);
								topicPartitions.add(topic.getName() + ":" + partition);
							}
						}
					);
					
					topic.setPartitions(partitions);
					listener.setTopic(topic);
					
					// A listener needs at least one way to obtain its handler: a ready object, a
					// bean name, a bean type or an instance type.
					ErrorHelper.throwIf(
						listener.getObject() == null && StringHelper.isEmpty(listener.getBeanName()) && listener.getBeanType() == null && listener.getInstanceType() == null,
						() -> StringHelper.format("object / beanName / beanType / classType required, topic: {}, partitions: {}, group: {}", topic.getName(), topic.getPartitions(), container.getGroupId())
					);
				}
				// The set is built per container, so different containers may listen to the same
				// topic.
				topicPartitions.clear();
				container.setListeners(listeners);			
			}
		});
	}
	
	/**
	 * Substitutes text parameters in the listener's topic name and skips a null listener or topic.
	 */
	private static void fixListener(
		final KafkaHandlerImpl handler,
		final KafkaConsumerProperties.Listener listener
	) {
		if (listener != null) {
			KafkaConsumerProperties.Topic topic = listener.getTopic();
			if (topic != null) {
				topic.setName(HelperCommon.replaceText(topic.getName(), handler.textParams));
			}
		}
	}
	
	/**
	 * fixContainer and fixSender reach each other through fixReply: a container's reply sender is
	 * fixed, and a sender's topic replies fix their containers, so names nested at any depth get
	 * substitution.
	 */
	private static void fixContainer(
		final KafkaHandlerImpl handler,
		final KafkaConsumerProperties.Container container				
	) {
		if (container != null) {
			container.setClientId(HelperCommon.replaceText(container.getClientId(), handler.textParams));
			container.setGroupId(HelperCommon.replaceText(container.getGroupId(), handler.textParams));
			fixSender(handler, container.getReplySender());
			if (container.getListeners() != null) {
				for (KafkaConsumerProperties.Listener listener : container.getListeners()) {
					fixListener(handler, listener);
				}
			}
		}
	}
	
	private static void fixReply(
		final KafkaHandlerImpl handler, 
		final KafkaProducerProperties.Reply reply
	) {
		if (reply != null) {
			fixContainer(handler, reply.getContainer());
		}
	}
	
	private static void fixSender(
		final KafkaHandlerImpl handler, 
		final KafkaProducerProperties.Sender sender
	) {
		if (sender != null) {
			sender.setTransactionIdPrefix(HelperCommon.replaceText(sender.getTransactionIdPrefix(), handler.textParams));
			Set<KafkaProducerProperties.Topic> topics = sender.getTopics();
			if (topics != null) {
				for (KafkaProducerProperties.Topic topic : topics) {
					topic.setName(HelperCommon.replaceText(topic.getName(), handler.textParams));
					fixReply(handler, topic.getReply());						
				}
			}
		}
	}
	
	/**
	 * Closes any previous admin client, then builds a new one from a copy of the client configs,
	 * so the stored configs map is not changed.
	 */
	static void prepareAdmin(final KafkaHandlerImpl handler) {
		if (handler.admin != null) {
			handler.admin.close();
		}
		ClientProperties client = handler.properties.getClient();
		Map<String, Object> newConfigs = ObjectHelper.useOrElse(
			client.getConfigs() != null, 
			new HashMap<String, Object>(client.getConfigs()),
			HashMap::new
		);
		// The checked bootstrapServers always overrides any entry in the copied configs.
		newConfigs.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		// Timeouts are set only when greater than zero. The request timeout is put as an Integer
		// parsed from its millisecond text, so 30 seconds becomes 30000. The idle time is put as
		// the long millisecond value.
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(client.getRequestTimeout()),
			() -> newConfigs.put(AdminClientConfig.REQUEST_TIMEOUT_MS_CONFIG, Integer.valueOf("" + client.getRequestTimeout().toMillis()))
		);
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(client.getConnectionMaxIdle()),
			() -> newConfigs.put(AdminClientConfig.CONNECTIONS_MAX_IDLE_MS_CONFIG, client.getConnectionMaxIdle().toMillis())
		);
		handler.admin = AdminClient.create(newConfigs);
	}
	
	/**
	 * Each configured item becomes one task. A task's failure is logged and does not stop the
	 * other topics.
	 */
	static void prepareTopic(final KafkaHandlerImpl handler) {
		final KafkaTopicProperties ptopic = handler.properties.getTopic();
		ObjectHelper.runIf(ptopic != null, () -> {
			boolean forceCreate = Boolean.TRUE.equals(ptopic.getForceCreate());
			TaskListExecutor executor = TaskListExecutor.of(4);
			for (KafkaTopicProperties.Item item : ptopic.getItems().values()) {
				executor.add(() -> {
					// HelperTopic.create builds the NewTopic from the default item and this item.
					NewTopic topic = HelperTopic.create(ptopic.getDefaultItem(), item);
					try {
						TopicDescription description = HelperTopic.describe(handler.admin, topic.name());
						// A missing topic is created. An existing topic is deleted and recreated
						// only when forceCreate is true and its partition count differs. Example:
						// with 3 existing partitions and 6 configured, forceCreate recreates the
						// topic with 6, and without it the topic keeps 3. In all other cases the
						// topic is left unchanged.
						if (description == null) {
							HelperTopic.create(handler.admin, topic);
							description = HelperTopic.describe(handler.admin, topic.name());					
						} else if (description.partitions().size() != topic.numPartitions() && forceCreate) {
							HelperTopic.delete(handler.admin, topic.name());
							HelperTopic.create(handler.admin, topic);						
							description = HelperTopic.describe(handler.admin, topic.name());
						}
						TopicDescription fDescription = description;
						log.info("{}", StringHelper.lazy(() -> StringHelper.format("TopicDescription '{}': {}", topic.name(), fDescription)));
					} catch (Exception e) {
						log.warn("{}", StringHelper.lazy(() -> StringHelper.format("PrepareTopic '{}': {}", topic.name(), "" + e)));
					}
					return null;
				});
			}
			// collectObject is called once every task has been added, with the EMPTY collector
			// because each task returns null.
			executor.collectObject(TaskListObjectCollector.EMPTY);			
		});
	}
	
	/**
	 * A custom producer class must be assignable to KafkaProducerBase or this throws; without a
	 * custom class an InternalProducer is used. The param carries handler.admin, so prepareAdmin
	 * must have run first.
	 */
	static void prepareProducer(final KafkaHandlerImpl handler) {
		KafkaProducerProperties properties = handler.properties.getProducer();
		ObjectHelper.runIf(properties != null, () -> {
			handler.producer = ObjectHelper.callOrElse(
				null != properties.getCustomProducerClass(),
				() -> {
					ErrorHelper.throwIf(
						!ObjectHelper.isAssignable(KafkaProducerBase.class, properties.getCustomProducerClass()),
						() -> StringHelper.format("CustomProducerClass must implements class '{}'", KafkaProducerBase.class.getName())
					);
					return ObjectHelper.newInstance(properties.getCustomProducerClass());
				}, 
				InternalProducer::new
			);
			KafkaProducerParam param = new KafkaProducerParam()
			.setApplicationContext(handler.applicationContext)
			.setAdmin(handler.admin)
			.setBinarySerializer(handler.binarySerializer)
			.setClient(handler.properties.getClient())
			.setDataMapper(handler.dataMapper)
			.setProducer(properties);
			handler.producer.configure(param);
		});
	}
	
	/**
	 * Mirrors prepareProducer on the consumer side, with KafkaConsumerBase and InternalConsumer.
	 */
	static void prepareConsumer(final KafkaHandlerImpl handler) {
		KafkaConsumerProperties properties = handler.properties.getConsumer();
		ObjectHelper.runIf(properties != null, () -> {
			handler.consumer = ObjectHelper.callOrElse(
				null != properties.getCustomConsumerClass(),
				() -> {
					ErrorHelper.throwIf(
						!ObjectHelper.isAssignable(KafkaConsumerBase.class, properties.getCustomConsumerClass()),
						() -> StringHelper.format("CustomConsumerClass must implements class '{}'", KafkaConsumerBase.class.getName())
					);
					return ObjectHelper.newInstance(properties.getCustomConsumerClass());
				}, 
				InternalConsumer::new
			);
			
			KafkaConsumerParam param = new KafkaConsumerParam()
			.setApplicationContext(handler.applicationContext)
			.setAdmin(handler.admin)
			.setBinarySerializer(handler.binarySerializer)
			.setClient(handler.properties.getClient())
			.setConsumer(properties)
			.setDataMapper(handler.dataMapper);
			handler.consumer.configure(param);
		});
	}
	
	/**
	 * Runs unless broadcastEnabled is explicitly false, so null enables it. Each call uses a fresh
	 * group made of the topic, SUFFIX and a random part, so every instance has its own group and
	 * receives every broadcast message.
	 */
	static void prepareBroadcast(final KafkaHandlerImpl handler) {
		if (!Boolean.FALSE.equals(handler.broadcastEnabled)) {
			String topic = handler.broadcastTopic;
			String prefix = topic + BroadcastKey.SUFFIX;
			String group = prefix + HelperCommon.getRandom();
			// A task started through TaskRun.run deletes each consumer group whose id starts with
			// the prefix. Kafka refuses to delete groups that have active members, and each such
			// failure is ignored.
			TaskRun.run(() -> {
				try {
					ThreadHelper.get(handler.admin.listConsumerGroups().all())
					.stream()
					.filter(g -> g.groupId().startsWith(prefix))
					.map(g -> g.groupId())
					.forEach(id -> {
						try {
							ThreadHelper.get(handler.admin.deleteConsumerGroups(Arrays.asList(id)).all());
						} catch (Exception e) {
						}
					});
				} catch (Exception e) {
					log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Broadcast-RemoveUnusedGroup: {}", "" + e)));
				}
			});
			// Only RELOAD messages whose timestamp value is greater than reloadTimestamp trigger a
			// reload. Example: with reloadTimestamp 100, a value of 150 reloads and stores 150,
			// and a later 120 is ignored. A failed reload is logged, and the stored timestamp
			// keeps the new value.
			KafkaMessageListener<String, Long, Void> listener = message -> {
				String key = message.key();
				ObjectHelper.runIf(BroadcastKey.RELOAD.equals(key), () -> {
					Long value = message.value();
					ObjectHelper.runIf(value > handler.reloadTimestamp, () -> {
						handler.reloadTimestamp = value;
						try {
							handler.internalReload(handler.internalProperties());
						} catch (Exception e) {
							log.error("Broadcast-Reload", e);
						}
					});
				});
				return null;
			};
			KafkaHeader header = new KafkaHeader().prepareDefault();
			
			// An auto-started container with concurrency 1 and String keys and Long values,
			// listening on the broadcast topic with the lambda as its object and with replies
			// turned off.
			KafkaConsumerProperties.Container props = new KafkaConsumerProperties.Container()
			.setAutoStartup(true)
			.setConcurrency(1)
			.setHeader(header)			
			.setGroupId(group)
			.setKeyType(String.class)
			.setValueType(Long.class)
			.setReplyEnabled(false)
			.setListeners(Arrays.asList(
				new KafkaConsumerProperties.Listener()						
				.setTopic(new KafkaConsumerProperties.Topic().setName(handler.broadcastTopic))
				.setObject(listener)
			));
			KafkaContainerParam containerParam = new KafkaContainerParam()
			.setAdmin(handler.admin)
			.setApplicationContext(handler.applicationContext)
			.setBinarySerializer(handler.binarySerializer)
			.setClient(handler.properties.getClient())
			.setContainer(props)
			.setDataMapper(handler.dataMapper);
			
			InternalContainer<String, Long, Void> broadcastContainer = new InternalContainer<>();
			broadcastContainer.configure(containerParam);
			
			// The sender writes String keys and Long values to the same broadcast topic that the
			// container reads.
			KafkaSenderParam senderParam = new KafkaSenderParam()
			.setAdmin(handler.admin)
			.setApplicationContext(handler.applicationContext)
			.setBinarySerializer(handler.binarySerializer)
			.setClient(handler.properties.getClient())
			.setDataMapper(handler.dataMapper)
			.setSender(new KafkaProducerProperties.Sender().setKeyType(String.class).setValueType(Long.class))
			.setTopic(new KafkaProducerProperties.Topic().setName(topic));
			
			InternalSender<String, Long> broadcastSender = new InternalSender<>();
			broadcastSender.configure(senderParam);
			
			// The handler fields are assigned only after both the container and the sender are
			// configured.
			handler.broadcastContainer = broadcastContainer;
			handler.broadcastSender = broadcastSender.getKafkaSender();	
		}
	}
	
	/**
	 * Objects that do not implement BeanShutdown are left alone.
	 */
	private static void shutdown(final Object object) {
		ObjectHelper.runIf(ObjectHelper.isInstance(BeanShutdown.class, object), () -> {
			ObjectHelper.skip();
			BeanShutdown shutdown = (BeanShutdown) object;
			shutdown.onShutdownBean();			
		});
	}
		
	/**
	 * Only adds tasks to the given executor and runs nothing itself. In the container's task, the
	 * container is stopped before it is shut down.
	 */
	private static void resetBroadcast(final KafkaHandlerImpl handler, final TaskListExecutor executor) {
		ObjectHelper.runIf(handler.broadcastContainer != null, () -> {
			executor.add(() -> {				
				try {
					handler.broadcastContainer.stop();
					shutdown(handler.broadcastContainer);
				} catch (Exception e) {
					log.warn("{}", StringHelper.lazy(() -> StringHelper.format("BroadcastContainer-Reset, exception: {}", "" + e)));
				}
				return null;
			});
		});
		ObjectHelper.runIf(handler.broadcastSender != null, () -> {
			executor.add(() -> {
				try {
					shutdown(handler.broadcastSender);
				} catch (Exception e) {
					log.warn("{}", StringHelper.lazy(() -> StringHelper.format("BroadcastSender-Reset, exception: {}", "" + e)));
				}
				return null;
			});
		});
	}	
	
	/**
	 * Adds one task per container id. Each task looks the container up, stops it and then shuts it
	 * down, and it logs any exception so that the other containers still stop.
	 */
	private static void resetConsumer(final KafkaHandlerImpl handler, final TaskListExecutor executor) {
		ObjectHelper.runIf(handler.consumer != null, () -> {
			for (String containerId : handler.consumer.getContainerIds()) {
				executor.add(() -> {
					try {
						KafkaContainerBase container = handler.consumer.getContainer(containerId);
						container.stop();
						shutdown(container);
					} catch (Exception e) {
						log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Container-Reset, containerId: {}, exception: {}", containerId, "" + e)));
					}
					return null;
				});
			}
		});
	}
	
	private static void resetProducer(final KafkaHandlerImpl handler, final TaskListExecutor executor) {
		ObjectHelper.runIf(handler.producer != null, () -> {
			// Senders that also receive replies are stopped and shut down inside an executor task,
			// while plain senders are shut down at once on the calling thread.
			for (String senderId : handler.producer.getSenderIds()) {
				KafkaSenderBase sender = handler.producer.getSender(senderId);
				ObjectHelper.runOrElse(
					ObjectHelper.isInstance(KafkaSenderReceiverBase.class, sender), 
					() -> executor.add(() -> {
						try {
							((KafkaSenderReceiverBase) sender).stop();
							shutdown(sender);
						} catch (Exception e) {
							log.warn("{}", StringHelper.lazy(() -> StringHelper.format("ReplySender-Reset, senderId: {}, info: {}, exception: {}", senderId, sender.getSenderInfo(), "" + e)));
						}
						return null;
					}), 
					() -> {
						try {
							shutdown(sender);
						} catch (Exception e) {
							log.warn("{}", StringHelper.lazy(() -> StringHelper.format("ReplySender-Shutdown, senderId: {}, info: {}, exception: {}", senderId, sender.getSenderInfo(), "" + e)));
						}						
					}
				);
			}
		});
	}
	
	/**
	 * Queues all stop tasks first and waits on them through collectObject. The admin, which the
	 * containers and senders were configured with, is closed only afterwards.
	 */
	static void reset(final KafkaHandlerImpl handler) {
		TaskListExecutor executor = TaskListExecutor.of(8);
		
		resetBroadcast(handler, executor);
		resetConsumer(handler, executor);
		resetProducer(handler, executor);
		
		executor.collectObject(TaskListObjectCollector.EMPTY);		
		
		ObjectHelper.runIf(handler.admin != null, () -> {
			try {
				handler.admin.close();
			} catch (Exception e) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Admin-Close: {}", "" + e)));
			}
		});
	}
	
	/**
	 * Returns an empty set instead of throwing when listing fails, so callers continue with
	 * nothing to process.
	 */
	private static StringSet getGroups(final AdminClient admin) {
		try {
			StringSet ids = new StringSet();
			ThreadHelper.get(admin.listConsumerGroups().all())
			.stream()
			.forEach(g -> ids.add(g.groupId()));
			return ids;	
		} catch (Exception e) {
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Failed to get group ids, cause: {}", "" + e)));
			return new StringSet();
		}
	}
	
	/**
	 * Has the same contract as getGroups, for topic names.
	 */
	private static StringSet getTopics(final AdminClient admin) {
		try {
			return new StringSet(ThreadHelper.get(admin.listTopics().names()));
		} catch (Exception e) {
			log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Failed to get group ids, cause: {}", "" + e)));
			return new StringSet();
		}
	}
	
	/**
	 * Works on the admin that is read when the task starts. It first tries to delete every listed
	 * group and ignores each failure. The groups still listed afterwards are the ones Kafka would
	 * not delete, such as groups with active members.
	 */
	static void deleteUnusedGroupAndTopic(final KafkaHandlerImpl handler) {
		ThreadHelper.runAsync(() -> {
			AdminClient admin = handler.admin;				
			getGroups(admin).forEach(id -> {
				try {
					ThreadHelper.get(admin.deleteConsumerGroups(Arrays.asList(id)).all());
				} catch (Exception e) {
				}
			});
			
			try {
				StringSet groups = getGroups(admin);
				StringSet topics = getTopics(admin);
				// The topics this handler configures itself are kept, also while their groups
				// rebalance and no member holds them.
				final KafkaProperties properties = handler.properties;
				topics.remove(handler.broadcastTopic);
				ObjectHelper.runIf(properties.getTopic() != null, () -> properties.getTopic().getItems().values().forEach(i -> topics.remove(i.getName())));
				ObjectHelper.runIf(properties.getProducer() != null, () -> properties.getProducer().getSenders().forEach(s -> s.getTopics().forEach(t -> topics.remove(t.getName()))));
				ObjectHelper.runIf(properties.getConsumer() != null, () -> properties.getConsumer().getContainers().forEach(c -> c.getListeners().forEach(l -> topics.remove(l.getTopic().getName()))));
				// Any other topic assigned to a member of a remaining group is kept; every other
				// listed topic is then deleted, one request per topic, with failures ignored.
				ThreadHelper.get(admin.describeConsumerGroups(groups).all())
				.values()
				.forEach(g -> g
				.members()
				.forEach(m -> m
				.assignment()
				.topicPartitions()
				.forEach(t -> topics.remove(t.topic()))));
			
				ObjectHelper.runIf(!topics.isEmpty(), () -> {
					topics.forEach(t -> {
						try {
							ThreadHelper.get(admin.deleteTopics(Arrays.asList(t)).all());
						} catch (Exception e) {
						}
					});
				});
			
			} catch (Exception e) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Failed to delete topics, cause: {}", "" + e)));
			}
		});	
	}
	
	
}

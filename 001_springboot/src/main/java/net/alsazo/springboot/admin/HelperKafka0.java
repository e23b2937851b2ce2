/*
 * Reads Kafka state for the admin console. getKafkaInfos collects every KafkaHandler bean from the
 * application context and marks the one Spring resolves by type as the default. updateKafkaInfo
 * caches, for each handler, the topic names and consumer group ids named in its configuration,
 * together with a request timeout. The getters then answer from that cache, or, when
 * isAllFromServer is true, by querying the cluster through the handler's AdminClient within that
 * timeout. Topic descriptions and partitions are built on top of the topic-name getter.
 */
package net.alsazo.springboot.admin;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.FutureHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.ClientProperties;
import net.alsazo.springboot.kafka.ConsumerProperties;
import net.alsazo.springboot.kafka.KafkaHandler;
import net.alsazo.springboot.kafka.KafkaManager;
import net.alsazo.springboot.kafka.KafkaProperties;
import net.alsazo.springboot.kafka.ProducerProperties;
import net.alsazo.springboot.kafka.TopicProperties;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.TopicPartitionInfo;

@Slf4j
final class HelperKafka0 {
	
	private HelperKafka0() {}

	static Map<String, HelperObject.AdminKafkaInfo> getKafkaInfos(AdminHandlerImpl handler) {
		Map<String, HelperObject.AdminKafkaInfo> kafkaInfos = new LinkedHashMap<>();
		KafkaHandler defaultKafka = null;
		try {
			// getBean by type fails when there is no single KafkaHandler, for example two beans
			// with none marked primary. The warning is logged and defaultKafka stays null, so no
			// entry is marked default.
			defaultKafka = handler.applicationContext.getBean(KafkaHandler.class);
		} catch (Exception e) {
			log.warn("DefaultKafka: {}", e.getMessage());
		}
		try {
			// Keys are bean names, which become the handler names used in menu ids and lookups. If
			// this step fails, the method returns the entries added before the failure.
			Map<String, KafkaHandler> beans = handler.applicationContext.getBeansOfType(KafkaHandler.class);
			for (Map.Entry<String, KafkaHandler> entry : beans.entrySet()) {
				HelperObject.AdminKafkaInfo kafkaInfo = new HelperObject.AdminKafkaInfo();
				kafkaInfo.setIsDefault(entry.getValue().equals(defaultKafka));
				kafkaInfo.setBean(entry.getValue());
				kafkaInfos.put(entry.getKey(), kafkaInfo);
			}
		} catch (Exception e) {
			log.warn("RedisInfos: {}", e.getMessage());
		}
		return kafkaInfos;
	}
	
	static void updateKafkaInfo(HelperObject.AdminKafkaInfo kafkaInfo) {
		KafkaHandler      kafkaHandler      = (KafkaHandler) kafkaInfo.getBean();
		KafkaProperties   properties        = kafkaHandler.getProperties();
		// Nothing is rebuilt when the properties equal the cached ones, so repeat calls with
		// unchanged configuration keep the earlier sets and timeout.
		if (!properties.equals(kafkaInfo.getProperties())) {
			StringSet topicNames = new StringSet();
			StringSet groupIds   = new StringSet();
			TopicProperties topic = properties.getTopic();
			ObjectHelper.runIf(topic != null && topic.getItems() != null, () -> {
				for (Map.Entry<String, TopicProperties.Item> entry : topic.getItems().entrySet()) {
					topicNames.add(entry.getValue().getName());
				}
			});
			// Producer topics, reply topics and reply group ids go into the same two sets, before
			// the consumer entries below.
			updateKafkaInfoProducer(properties, topicNames, groupIds);
			ConsumerProperties consumer = properties.getConsumer();
			ObjectHelper.runIf(consumer != null && consumer.getContainers() != null, () -> {
				for (ConsumerProperties.Container container : consumer.getContainers()) {
					// A null group id becomes an empty string and is skipped; missing or empty
					// listener topic names are skipped the same way below.
					String groupId = ObjectHelper.useOrDefault(container.getGroupId(), "");
					ObjectHelper.runIf(!groupId.isEmpty(), () -> groupIds.add(groupId));
					ObjectHelper.runIf(container.getListeners() != null, () -> {
						for (ConsumerProperties.Listener listener : container.getListeners()) {
							ConsumerProperties.Topic ctopic = listener.getTopic();
							String cname = ctopic != null && ctopic.getName() != null ? ctopic.getName() : "";
							ObjectHelper.runIf(!cname.isEmpty(), () -> topicNames.add(cname));
						}
					});
				}
			});
			kafkaInfo.setGroupIds(groupIds);
			kafkaInfo.setTopicNames(topicNames);
			// Stored so the equality check at the top can skip the rebuild on the next call.
			kafkaInfo.setProperties(properties);
			ClientProperties client = ObjectHelper.useOrDefault(properties.getClient(), ClientProperties::new);
			// A request timeout that TimeValue.isGreaterThanZero rejects falls back to 15 seconds.
			// For example, a configured 0 gives 15 s, while a configured 30 s is kept.
			TimeValue timeout = ObjectHelper.useOrElse(TimeValue.isGreaterThanZero(client.getRequestTimeout()), client.getRequestTimeout(), () -> TimeValue.of(TimeUnit.SECONDS, 15L));
			kafkaInfo.setTimeout(timeout);
		}
	}
	
	/**
	 * For each sender topic, adds its non-empty name. When the topic has a reply container, that
	 * container's non-empty reply topic and group id are added too, all into the caller's sets.
	 */
	private static void updateKafkaInfoProducer(KafkaProperties properties, StringSet topicNames, StringSet groupIds) {
		ProducerProperties producer = properties.getProducer();
		ObjectHelper.runIf(producer != null && producer.getSenders() != null, () -> {
			for (ProducerProperties.Sender sender : producer.getSenders()) {
				Set<ProducerProperties.Topic> stopics = sender.getTopics();
				ObjectHelper.runIf(stopics != null, () -> {
					for (ProducerProperties.Topic stopic : stopics) {
						String tname = ObjectHelper.useOrDefault(stopic.getName(), "");
						ObjectHelper.runIf(!tname.isEmpty(), () -> topicNames.add(tname));
						ProducerProperties.Reply sreply = stopic.getReply();
						ObjectHelper.runIf(sreply != null && sreply.getContainer() != null, () -> {
							ConsumerProperties.Container container = sreply.getContainer();
							String replyTopic = ObjectHelper.useOrDefault(container.getReplyTopic(), "");
							ObjectHelper.runIf(!replyTopic.isEmpty(), () -> topicNames.add(replyTopic));
							String groupId = ObjectHelper.useOrDefault(container.getGroupId(), "");
							ObjectHelper.runIf(!groupId.isEmpty(), () -> groupIds.add(groupId));
						});
					}
				});
			}
		});
	}
	
	static Collection<String> getTopicNames(HelperObject.AdminKafkaInfo kafkaInfo, boolean isAllFromServer) throws Exception {
		if (isAllFromServer) {
			// The bean is cast to KafkaManager to reach the admin client, so server queries throw
			// ClassCastException for a handler that is not one. A null client gives an empty set
			// instead of an error.
			AdminClient client = ((KafkaManager) kafkaInfo.getBean()).getAdminClient();
			// FutureHelper.get waits for at most the timeout that updateKafkaInfo cached.
			return client != null ? FutureHelper.get(client.listTopics().names(), kafkaInfo.getTimeout()) : Collections.emptySet();
		} else {
			return kafkaInfo.getTopicNames();
		}
	}
	
	static Collection<String> getGroupIds(HelperObject.AdminKafkaInfo kafkaInfo, boolean isAllFromServer) throws Exception {
		if (isAllFromServer) {
			AdminClient client = ((KafkaManager) kafkaInfo.getBean()).getAdminClient();
			if (client != null) {
				// Returns every group the cluster lists, not only the configured ones.
				Collection<ConsumerGroupListing> listings = FutureHelper.get(client.listConsumerGroups().all(), kafkaInfo.getTimeout());
				StringSet groups = new StringSet();
				for (ConsumerGroupListing listing : listings) {
					groups.add(listing.groupId());
				}
				return groups;
			} else {
				return Collections.emptySet();
			}
		} else {
			return kafkaInfo.getGroupIds();
		}
	}
	
	static Collection<TopicDescription> getTopicDescriptions(HelperObject.AdminKafkaInfo kafkaInfo, boolean isAllFromServer) throws Exception {
		Collection<String> topics = getTopicNames(kafkaInfo, isAllFromServer); 
		AdminClient client = ((KafkaManager) kafkaInfo.getBean()).getAdminClient();
		if (client != null) {
			// With isAllFromServer false, only the configured topics are described. A configured
			// topic that the cluster lacks makes the future fail, and get then throws an
			// ExecutionException.
			DescribeTopicsResult result = client.describeTopics(topics);
			TimeValue timeout = kafkaInfo.getTimeout();
			// The same cached timeout, split here into value and unit for KafkaFuture.get.
			return result.allTopicNames().get(timeout.getValue(), timeout.getUnit()).values();
		} else {
			return Collections.emptySet();
		}
	}
	
	static Collection<TopicPartition> getTopicPartitions(HelperObject.AdminKafkaInfo kafkaInfo, boolean isAllFromServer) throws Exception {
		// A LinkedHashSet keeps topics in description order and their partitions in listed order.
		// For example, a topic orders with three partitions yields orders-0, orders-1 and
		// orders-2.
		Set<TopicPartition> partitions = new LinkedHashSet<>();
		Collection<TopicDescription> descriptions = getTopicDescriptions(kafkaInfo, isAllFromServer);
		if (descriptions != null) {
			for (TopicDescription description : descriptions) {
				List<TopicPartitionInfo> tpartitions = description.partitions();
				for (TopicPartitionInfo tpartition : tpartitions) {
					partitions.add(new TopicPartition(description.name(), tpartition.partition()));
				}
			}
		}	
		return partitions;
	}
	
}

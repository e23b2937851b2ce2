/*
 * Wraps Kafka AdminClient topic operations and builds NewTopic definitions from configuration.
 * createTopic(Item, Item) merges a default item with a specific one and passes the result to
 * Spring's TopicBuilder. The client-based methods each send a request for one topic and block on
 * its future through FutureHelper. For each of them, one expected outcome ("already exists" or
 * "unknown topic") becomes a normal return; other failures are rethrown through
 * ErrorHelper.exception.
 */
package net.alsazo.springboot.kafka;

import java.util.Arrays;
import java.util.HashMap;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.FutureHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.DeleteTopicsResult;
import org.apache.kafka.clients.admin.DescribeTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.TopicCollection;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.springframework.kafka.config.TopicBuilder;

final class HelperTopic {

	private HelperTopic() {}
	
	/**
	 * Merges into a fresh item, so neither argument is modified. defaultItem is applied first and
	 * item second, so item's copied properties are laid over the defaults. configs and
	 * replicaAssignments are left out of the property copy and merged entry by entry instead. For
	 * example, default configs {retention.ms, cleanup.policy} plus item configs {retention.ms}
	 * keep cleanup.policy and take item's retention.ms.
	 */
	static NewTopic createTopic(final TopicProperties.Item defaultItem, final TopicProperties.Item item) {
		TopicProperties.Item itemEi = new TopicProperties.Item();
		FrameworkHelper.copyNonNullProperties(defaultItem, itemEi, "configs", "replicaAssignments");
		// Both maps are created before merging, so the putAll calls below and builder.configs
		// never receive null.
		itemEi.setConfigs(new StringMap());
		itemEi.setReplicaAssignments(new HashMap<>());
		ObjectHelper.runIf(defaultItem.getConfigs() != null, () -> itemEi.getConfigs().putAll(defaultItem.getConfigs()));
		ObjectHelper.runIf(defaultItem.getReplicaAssignments() != null, () -> itemEi.getReplicaAssignments().putAll(defaultItem.getReplicaAssignments()));
		
		FrameworkHelper.copyNonNullProperties(item, itemEi, "configs", "replicaAssignments");
		ObjectHelper.runIf(item.getConfigs() != null, () -> itemEi.getConfigs().putAll(item.getConfigs()));
		ObjectHelper.runIf(item.getReplicaAssignments() != null, () -> itemEi.getReplicaAssignments().putAll(item.getReplicaAssignments()));
		
		TopicBuilder builder = TopicBuilder.name(itemEi.getName());
		builder.configs(itemEi.getConfigs());
		ObjectHelper.runIf(itemEi.getPartitions() != null, () -> builder.partitions(itemEi.getPartitions())); // Otherwise use the broker's default
		ObjectHelper.runIf(itemEi.getReplicas() != null, () -> builder.replicas(itemEi.getReplicas())); // Otherwise use the broker's default
		ObjectHelper.runIf(itemEi.getReplicaAssignments() != null, () -> builder.replicasAssignments(itemEi.getReplicaAssignments()));
		
		return builder.build();
	}
	
	/**
	 * Returns null when the topic does not exist. The check looks at the thrown exception's cause,
	 * so only a wrapped UnknownTopicOrPartitionException maps to null; anything else is rethrown.
	 */
	static TopicDescription describeTopic(final AdminClient client, final String topic) {
		try {
			DescribeTopicsResult result = client.describeTopics(TopicCollection.ofTopicNames(Arrays.asList(topic)));
			return FutureHelper.get(result.allTopicNames()).get(topic);
		} catch (Exception e) {
			if (ObjectHelper.isInstance(UnknownTopicOrPartitionException.class, e.getCause())) {
				return null;
			}
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Treats an existing topic as success, so repeating the call with the same NewTopic is
	 * harmless. The future is looked up by topic.name() and waited on before returning.
	 */
	static void createTopic(final AdminClient client, final NewTopic topic) {
		try {
			CreateTopicsResult result = client.createTopics(Arrays.asList(topic));
			FutureHelper.get(result.values().get(topic.name()));
		} catch (Exception e) {
			if (ObjectHelper.isInstance(TopicExistsException.class, e.getCause())) {
				return;
			}
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Treats a topic that is already missing as success; otherwise blocks until the deletion of
	 * this single name has completed.
	 */
	static void deleteTopic(final AdminClient client, final String topic) {
		try {
			DeleteTopicsResult result = client.deleteTopics(TopicCollection.ofTopicNames(Arrays.asList(topic)));
			FutureHelper.get(result.topicNameValues().get(topic));
		} catch (Exception e) {
			if (ObjectHelper.isInstance(UnknownTopicOrPartitionException.class, e.getCause())) {
				return;
			}
			throw ErrorHelper.exception(e);
		}
	}
	
}

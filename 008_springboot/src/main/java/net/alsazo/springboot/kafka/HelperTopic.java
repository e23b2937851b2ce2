/*
 * Manages Kafka topics. It merges a default topic definition with a specific one into a NewTopic,
 * and it describes, creates or deletes a topic through an AdminClient, waiting for each admin
 * result. A missing topic on describe or delete, and an existing topic on create, count as normal
 * outcomes rather than errors.
 */
package net.alsazo.springboot.kafka;

import java.util.Arrays;
import java.util.HashMap;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.ThreadHelper;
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
	 * Builds the topic from defaultItem overlaid by item. Item's other properties are copied over
	 * the defaults, while configs and replica assignments are merged key by key, with item
	 * winning. Example: default configs cleanup.policy=delete and segment.ms=X plus item configs
	 * cleanup.policy=compact give both keys, with cleanup.policy=compact.
	 */
	static NewTopic createTopic(TopicProperties.Item defaultItem, TopicProperties.Item item) {
		TopicProperties.Item itemEi = new TopicProperties.Item();
		FrameworkHelper.copyProperties(defaultItem, itemEi, true, new String[0]);
		// New map instances are built here so that the putAll calls below add to them and not to
		// defaultItem's own maps.
		itemEi.setConfigs(new StringMap(ObjectHelper.useOrDefault(itemEi.getConfigs(), StringMap::new)));
		itemEi.setReplicaAssignments(new HashMap<>(ObjectHelper.useOrDefault(itemEi.getReplicaAssignments(), HashMap::new)));
		// The two maps are excluded from this copy so that item's maps do not replace the merged
		// ones wholesale.
		FrameworkHelper.copyProperties(item, itemEi, true, "configs", "replicaAssignments");
		ObjectHelper.runIf(item.getConfigs() != null, () -> itemEi.getConfigs().putAll(item.getConfigs()));
		ObjectHelper.runIf(item.getReplicaAssignments() != null, () -> itemEi.getReplicaAssignments().putAll(item.getReplicaAssignments()));
		
		TopicBuilder builder = TopicBuilder
			.name(itemEi.getName());
		builder.configs(itemEi.getConfigs());
		ObjectHelper.runIf(itemEi.getPartitions() != null, () -> builder.partitions(itemEi.getPartitions()));
		ObjectHelper.runIf(itemEi.getReplicas() != null, () -> builder.replicas(itemEi.getReplicas()));
		ObjectHelper.runIf(itemEi.getReplicaAssignments() != null, () -> builder.replicasAssignments(itemEi.getReplicaAssignments()));
		return builder.build();
	}
	
	/**
	 * Returns the topic's description, or null when the topic does not exist. The admin error is
	 * checked as the cause of the caught exception, and any other failure is rethrown.
	 */
	static TopicDescription describeTopic(AdminClient client, String topic) {
		try {
			DescribeTopicsResult result = client.describeTopics(TopicCollection.ofTopicNames(Arrays.asList(topic)));
			return ThreadHelper.get(result.allTopicNames()).get(topic);
		} catch (Exception e) {
			if (ObjectHelper.isInstance(UnknownTopicOrPartitionException.class, e.getCause())) {
				return null;
			}
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Waits for creation to finish; a topic that already exists counts as success, so calling this
	 * twice gives the same result.
	 */
	static void createTopic(AdminClient client, NewTopic topic) {
		try {
			CreateTopicsResult result = client.createTopics(Arrays.asList(topic));
			ThreadHelper.get(result.values().get(topic.name()));
		} catch (Exception e) {
			if (ObjectHelper.isInstance(TopicExistsException.class, e.getCause())) {
				return;
			}
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Waits for deletion to finish; deleting a topic that does not exist returns quietly.
	 */
	static void deleteTopic(AdminClient client, String topic) {
		try {
			DeleteTopicsResult result = client.deleteTopics(TopicCollection.ofTopicNames(Arrays.asList(topic)));
			ThreadHelper.get(result.topicNameValues().get(topic));
		} catch (Exception e) {
			if (ObjectHelper.isInstance(UnknownTopicOrPartitionException.class, e.getCause())) {
				return;
			}
			throw ErrorHelper.exception(e);
		}
	}
}

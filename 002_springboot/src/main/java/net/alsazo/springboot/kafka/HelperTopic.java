/*
 * Turns topic settings into Kafka NewTopic definitions and runs blocking create, describe and
 * delete calls through an AdminClient. The builder lays a specific item over a default item, and
 * the specific item's config and replica-assignment entries win key by key. Each admin call waits
 * on its future. Each one ignores only the error meaning the wanted state already holds: an
 * existing topic on create, or a missing topic on describe or delete.
 */
package net.alsazo.springboot.kafka;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.StringMap;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.springframework.kafka.config.TopicBuilder;

final class HelperTopic {

	private HelperTopic() {}
	
	/**
	 * Works on a fresh merged item so the default's maps are not altered. The defaults are copied
	 * first, and their configs and replica assignments go into new maps. The item's other
	 * properties are then copied over them, and its map entries are added on top. Example: default
	 * configs {cleanup.policy=delete, retention.ms=1000} with item configs {retention.ms=5000}
	 * give {cleanup.policy=delete, retention.ms=5000}.
	 */
	static NewTopic create(KafkaTopicProperties.Item defaultItem, KafkaTopicProperties.Item item) {
		KafkaTopicProperties.Item mergedItem = new KafkaTopicProperties.Item();
		FrameworkHelper.copyProperties(defaultItem, mergedItem);
		StringMap configs = new StringMap();
		ObjectHelper.runIf(mergedItem.getConfigs() != null, () -> configs.putAll(mergedItem.getConfigs()));
		mergedItem.setConfigs(configs);
		mergedItem.setReplicaAssignments(mergedItem.getReplicaAssignments() == null ? new HashMap<>() : new HashMap<>(mergedItem.getReplicaAssignments()));
		FrameworkHelper.copyProperties(item, mergedItem, true, new String[] {"configs", "replicaAssignments"});
		ObjectHelper.runIf(item.getConfigs() != null, () -> mergedItem.getConfigs().putAll(item.getConfigs()));
		ObjectHelper.runIf(item.getReplicaAssignments() != null, () -> mergedItem.getReplicaAssignments().putAll(item.getReplicaAssignments()));
		String name = ObjectHelper.useOrDefault(mergedItem.getName(), "");
		// A missing or blank merged name fails here, and the message carries the merged item as
		// JSON.
		ErrorHelper.throwBlank(name, () -> StringHelper.format(
			"Topic name required, process: TOPIC-CREATE, item: {}", FrameworkHelper.defaultDataMapper().writeAsString(mergedItem, DataMapper.JSON)
		));
		TopicBuilder builder = TopicBuilder.name(mergedItem.getName());
		builder.configs(mergedItem.getConfigs());
		ObjectHelper.runIf(mergedItem.getPartitions() != null, () -> builder.partitions(mergedItem.getPartitions()));
		ObjectHelper.runIf(mergedItem.getReplicas()	!= null, () -> builder.replicas(mergedItem.getReplicas()));
		ObjectHelper.runIf(mergedItem.getReplicaAssignments() != null, () -> builder.replicasAssignments(mergedItem.getReplicaAssignments()));
		return builder.build();
	}
	
	static void create(AdminClient admin, NewTopic topic) {
		try {
			// Waits for creation to finish. A topic that already exists counts as success, so
			// repeated calls do not throw for it.
			ThreadHelper.get(admin.createTopics(Arrays.asList(topic)).all());
		} catch (Exception e) {
			if (!ErrorHelper.hasType(TopicExistsException.class, e)) {
				throw ErrorHelper.exception(e);
			}
		}
	}
	
	static TopicDescription describe(AdminClient admin, String topic) {
		try {
			// Returns null instead of failing when the topic is unknown, so callers can use it as
			// an existence check.
			return ThreadHelper.get(admin.describeTopics(Arrays.asList(topic)).allTopicNames()).get(topic);
		} catch (Exception e) {
			if (ErrorHelper.hasType(UnknownTopicOrPartitionException.class, e)) {
				return null;
			} else {
				throw ErrorHelper.exception(e);
			}
		}
	}
	
	static void delete(AdminClient admin, String topic) {
		try {
			// A topic that is already gone is not an error, so deleting twice does not throw.
			ThreadHelper.get(admin.deleteTopics(Arrays.asList(topic)).all());
		} catch (Exception e) {
			if (!ErrorHelper.hasType(UnknownTopicOrPartitionException.class, e)) {
				throw ErrorHelper.exception(e);
			}
		}
	}

}

/*
 * Holds topic settings: a forceCreate flag, a default Item for partition and replica counts, and
 * named Items in a map. Items are supplied either wholesale with setItems or one at a time with
 * putItem, which reassigns the map from ObjectHelper.useOrDefault with a LinkedHashMap fallback.
 * Each Item holds partitions, replicas, a StringMap of topic configs and per-partition replica
 * lists, all built with chained setters.
 */
package net.alsazo.springboot.kafka;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;

@Getter
public class KafkaTopicProperties implements Serializable {
    
	private static final long serialVersionUID = -8421686711150443089L;

	// Force create if not exists
	private Boolean forceCreate;
	
    // Default partition & replica configuration, if not configured in items
	private Item defaultItem;
	
	// Topic items by name
	private Map<String, Item> items;
	
	public KafkaTopicProperties setForceCreate(Boolean forceCreate) {
		this.forceCreate = forceCreate;
		return this;
	}
	
	public KafkaTopicProperties setDefaultItem(Item defaultItem) {
		this.defaultItem = defaultItem;
		return this;
	}
	
	public KafkaTopicProperties setItems(Map<String, Item> items) {
		this.items = items;
		return this;
	}
	
	/**
	 * Nothing is stored unless both name and value are non-null. The key is independent of
	 * Item.name, which putItem neither reads nor sets, so putItem("orders", new
	 * Item().setName("other")) files the item under orders. Reusing a key replaces the earlier
	 * Item.
	 */
	public KafkaTopicProperties putItem(String name, Item value) {
		if (name != null && value != null) {
			this.items = ObjectHelper.useOrDefault(this.items, LinkedHashMap::new);
			this.items.put(name, value);
		}
		return this;
	}
	
	/**
	 * defaultItem and each entry of items print through Item.toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("TopicProperties [");
		builder.append("forceCreate=").append(forceCreate).append(", ");
		builder.append("defaultItem=").append(defaultItem).append(", ");
		builder.append("items=").append(items);
		builder.append("]");
		return builder.toString();
	}
	

	@Getter
	public static class Item implements Serializable {
		
		private static final long serialVersionUID = -7572223668983898441L;
		
		// Name
		private String name;
		
		// Number of partition
		private Integer partitions;
		
		
        // Number of replica
		private Integer replicas;
		
		// Topic configuration. See TopicProperties class
		// Default value: null
		private StringMap configs;
		
		
		// Replica assignments per partition
		private Map<Integer, List<Integer>> replicaAssignments;
		
		
		public Item setName(String name) {
			this.name = name;
			return this;
		}
		
		public Item setPartitions(Integer partitions) {
			this.partitions = partitions;
			return this;
		}
		
		public Item setReplicas(Integer replicas) {
			this.replicas = replicas;
			return this;
		}
		
		public Item setConfigs(StringMap configs) {
		    this.configs = configs;
		    return this;
		}
		
		/**
		 * Only the name is checked; a null value is passed to StringMap.put. The fallback supplier
		 * is StringMap::new.
		 */
		public Item putConfig(String name, String value) {
			if (name != null) {
				this.configs = ObjectHelper.useOrDefault(this.configs, StringMap::new);
				this.configs.put(name, value);
			}
			return this;
		}
		
		public Item setReplicaAssignments(Map<Integer, List<Integer>> replicaAssignments) {
			this.replicaAssignments = replicaAssignments;
			return this;
		}
		
		/**
		 * Both arguments must be non-null. The list is stored by reference, so with brokers = [1,
		 * 2], putReplicaAssignment(0, brokers) maps partition 0 to that same list, and later
		 * changes to brokers show here.
		 */
		public Item putReplicaAssignment(Integer partition, List<Integer> replicaList) {
			if (partition != null && replicaList != null) {
				this.replicaAssignments = ObjectHelper.useOrDefault(this.replicaAssignments, LinkedHashMap::new);
				this.replicaAssignments.put(partition, replicaList);
			}
			return this;
		}
		
		/**
		 * configs is not printed.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Item [");
			builder.append("name=").append(name).append(", ");
			builder.append("partitions=").append(partitions).append(", ");
			builder.append("replicas=").append(replicas).append(", ");
			builder.append("replicaAssignments=").append(replicaAssignments);
			builder.append("]");
			return builder.toString();
		}
	}
	
}

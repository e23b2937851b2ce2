/*
 * Holds topic definitions: a forceCreate flag, a default Item and a name-keyed map of Items. Each
 * Item has partition and replica counts, string configs and explicit per-partition replica lists.
 * Setters return the receiver for chaining, and put methods create their maps lazily on first use.
 */
package net.alsazo.springboot.kafka;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

import net.alsazo.springboot.object.StringMap;

@Getter
public class TopicProperties implements Serializable {

	private static final long serialVersionUID = 5978520699130762249L;

	private Boolean forceCreate;
	private Item defaultItem;
	/**
	 * The key is given separately from Item.name, and nothing checks that the two match.
	 */
	private Map<String, Item> items;
	
	public TopicProperties() {
		
	}
	
	public TopicProperties setForceCreate(Boolean forceCreate) {
		this.forceCreate = forceCreate;
		return this;
	}
	
	public TopicProperties setDefaultItem(Item defaultItem) {
		this.defaultItem = defaultItem;
		return this;
	}
	
	public TopicProperties setItems(Map<String, Item> items) {
		this.items = items;
		return this;
	}
	
	/**
	 * Skips the call if either name or value is null. The LinkedHashMap keeps insertion order, and
	 * a repeated name replaces the earlier Item.
	 */
	public TopicProperties putItem(String name, Item value) {
		if (name != null && value != null) {
			if (items == null) items = new LinkedHashMap<String, Item>();
			items.put(name, value);
		}
		return this;
	}
	
	@Getter
	public static class Item implements Serializable {
		
		private static final long serialVersionUID = -7572223668983898441L;
		
		private String name;
		private Integer partitions;
		private Integer replicas;
		private StringMap configs;
		/**
		 * Maps a partition number to its replica list. Each list is stored by reference as given.
		 */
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
		 * A null name is skipped; otherwise configs is created lazily as a StringMap on the first
		 * put.
		 */
		public Item putConfig(String name, String value) {
			if (name != null) {
				if (configs == null) configs = new StringMap();
				configs.put(name, value);
			}
			return this;
		}
		
		public Item setReplicaAssignments(Map<Integer, List<Integer>> replicaAssignments) {
			this.replicaAssignments = replicaAssignments;
			return this;
		}
		
		/**
		 * Both arguments must be non-null or nothing is stored. For example,
		 * putReplicaAssignment(0, List.of(1, 2)) maps partition 0 to [1, 2], and a later call for
		 * partition 0 replaces that list.
		 */
		public Item putReplicaAssignment(Integer partition, List<Integer> replicaList) {
			if (partition != null && replicaList != null) {
				if (replicaAssignments == null) replicaAssignments = new LinkedHashMap<Integer, List<Integer>>();
				replicaAssignments.put(partition, replicaList);
			}
			return this;
		}
		
	}
	
}

/*
 * Plain serializable data holders, grouped as static nested classes, carry descriptions of topics,
 * partitions, broker nodes, producers, consumer groups and their members, plus senders, containers
 * and listeners, and a Search bag of optional filter values. Every setter stores its argument and
 * returns the same object, so instances are filled by chained calls, while Lombok's @Getter
 * generates the reads. The add methods drop null input and reassign their collection field to the
 * result of ObjectHelper.useOrDefault before adding. The holders link to one another: Topic lists
 * Partition objects, Partition points at Node objects, Consumer holds a coordinator Node and
 * Member objects, and each Member holds Partition objects.
 */
package net.alsazo.springboot.kafka;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;

/**
 * The outer class has no state beyond its serialVersionUID, and every nested class is static, so
 * each holder is created on its own without a KafkaInfo instance.
 */
public class KafkaInfo implements Serializable {

	/**
	 * Each class pins its own serialVersionUID. Changing one makes Java serialization reject
	 * previously serialized instances of that class with InvalidClassException.
	 */
	private static final long serialVersionUID = 3440579885472414600L;

	/**
	 * Every field is a nullable wrapper or String, and none is set by a constructor. A null field
	 * therefore means "not given", and whoever reads the Search has to treat null as no constraint
	 * on that property.
	 */
	@Getter
	public static class Search implements Serializable {

		private static final long serialVersionUID = 8296309819733758244L;

		private String topicId;
		private String topicName;
		private Integer partition;
		private String  aclOperation;
		private String groupId;
		private String consumerState;
		private Long producerId;
		private String partitionAssignor;
		private Boolean isSimpleConsumerGroup;
		private Boolean isReply;
		private String  keyType;
		private String  keySerializer;
		private String  keyDeserializer;
		private String  valueType;
		private String  valueSerializer;
		private String  valueDeserializer;
		private String  containerId;
		
		/**
		 * The setters return this instead of void, so `new
		 * Search().setTopicName(t).setPartition(0)` builds a criteria object in one expression.
		 */
		public Search setTopicId(String topicId) {
			this.topicId = topicId;
			return this;
		}
		
		public Search setTopicName(String topicName) {
			this.topicName = topicName;
			return this;
		}
		
		public Search setPartition(Integer partition) {
			this.partition = partition;
			return this;
		}
		
		public Search setAclOperation(String aclOperation) {
			this.aclOperation = aclOperation;
			return this;
		}
		
		public Search setGroupId(String groupId) {
			this.groupId = groupId;
			return this;
		}
		
		public Search setConsumerState(String consumerState) {
			this.consumerState = consumerState;
			return this;
		}
		
		public Search setProducerId(Long producerId) {
			this.producerId = producerId;
			return this;
		}
		
		public Search setPartitionAssignor(String partitionAssignor) {
			this.partitionAssignor = partitionAssignor;
			return this;
		}
		
		public Search setIsSimpleConsumerGroup(Boolean isSimpleConsumerGroup) {
			this.isSimpleConsumerGroup = isSimpleConsumerGroup;
			return this;
		}
		
		public Search setIsReply(Boolean isReply) {
			this.isReply = isReply;
			return this;
		}
		
		public Search setKeyType(String keyType) {
			this.keyType = keyType;
			return this;
		}
		
		public Search setKeySerializer(String keySerializer) {
			this.keySerializer = keySerializer;
			return this;
		}
		
		public Search setKeyDeserializer(String keyDeserializer) {
			this.keyDeserializer = keyDeserializer;
			return this;
		}
		
		public Search setValueType(String valueType) {
			this.valueType = valueType;
			return this;
		}
		
		public Search setValueSerializer(String valueSerializer) {
			this.valueSerializer = valueSerializer;
			return this;
		}
		
		public Search setValueDeserializer(String valueDeserializer) {
			this.valueDeserializer = valueDeserializer;
			return this;
		}
		
		public Search setContainerId(String containerId) {
			this.containerId = containerId;
			return this;
		}
		
		/**
		 * Every field is printed, including nulls, which appear as the text "null". The key and
		 * value groups are joined with "," and no space, so the output is not split uniformly on
		 * ", ".
		 */
		@Override
		public String toString() {
			return "Search [topicId=" + topicId + ", topicName=" + topicName 
					+ ", partition=" + partition 
					+ ", aclOperation=" + aclOperation 
					+ ", groupId=" + groupId 
					+ ", consumerState=" + consumerState 
					+ ", producerId=" + producerId 
					+ ", partitionAssignor=" + partitionAssignor
					+ ", isSimpleConsumerGroup=" + isSimpleConsumerGroup
					+ ", isReply=" + isReply
					+ "," + "keyType=" + keyType 
					+ ", keySerializer=" + keySerializer
					+ ", keyDeserializer=" + keyDeserializer
					+ "," + "valueType=" + valueType 
					+ ", valueSerializer=" + valueSerializer
					+ ", valueDeserializer=" + valueDeserializer
					+ ", containerId=" + containerId
					+ "]";
		}
		
	}

	/**
	 * The partitions and aclOperations fields start null and stay null until a setter or an add
	 * method fills them. Callers reading them through the getters must therefore handle null as
	 * well as empty.
	 */
	@Getter
	public static class Topic implements Serializable {

		private static final long serialVersionUID = -1435622789962316795L;

		private String id;

	    private String name;

	    private Boolean internal;

	    /**
	     * This is a List, so partitions keep the order in which they were added, and adding the
	     * same Partition twice leaves two entries.
	     */
	    private List<Partition> partitions;

	    private StringSet aclOperations;
	    
	    public Topic setId(String id) {
	    	this.id = id;
	    	return this;
	    }
	    
	    public Topic setName(String name) {
	    	this.name = name;
	    	return this;
	    }
	    
	    public Topic setInternal(Boolean internal) {
	    	this.internal = internal;
	    	return this;
	    }
	    
	    /**
	     * The caller's list is stored by reference. Later addPartition calls mutate that same
	     * list, and if an unmodifiable list such as List.of(...) was passed in, the add throws
	     * UnsupportedOperationException.
	     */
	    public Topic setPartitions(List<Partition> partitions) {
	    	this.partitions = partitions;
	    	return this;
	    }
	    
	    /**
	     * A null partition leaves the topic unchanged. Otherwise the field is reassigned from
	     * useOrDefault with an ArrayList supplier before the add, so a topic whose list was never
	     * set can still take partitions.
	     */
	    public Topic addPartition(Partition partition) {
	    	if (partition != null) {
	    		partitions = ObjectHelper.useOrDefault(partitions, ArrayList::new);
	    		partitions.add(partition);
	    	}
	    	return this;
	    }
	    
	    public Topic setAclOperations(StringSet aclOperations) {
	    	this.aclOperations = aclOperations;
	    	return this;
	    }
	    
	    /**
	     * Null operations are skipped. The field is reassigned from useOrDefault with the
	     * StringSet no-arg constructor as fallback, then the name is added through StringSet.add.
	     */
	    public Topic addAclOperation(String aclOperation) {
	    	if (aclOperation != null) {
	    		aclOperations = ObjectHelper.useOrDefault(aclOperations, StringSet::new);
	    		aclOperations.add(aclOperation);
	    	}
	    	return this;
	    }
	    
		@Override
		public String toString() {
			return "Topic [id=" + id + ", name=" + name + ", internal=" + internal + ", partitions=" + partitions
					+ ", aclOperations=" + aclOperations + "]";
		}
		
	}
	
	/**
	 * Every value here is a nullable Long except the partition, which links the producer state to
	 * a Partition holder that carries the topic name and index.
	 */
	@Getter
	public static class Producer implements Serializable {
		
		private static final long serialVersionUID = -8120452368575101063L;
		
		/**
		 * The whole Partition object is embedded, so toString prints its topic, leader, replicas
		 * and isr inline.
		 */
		private Partition partition;
		private Long producerId;
		private Long producerEpoch;
		private Long lastSequence;
		private Long lastTimestamp;
		private Long coordinatorEpoch;
		private Long currentTransactionStartOffset;

		public Producer setPartition(Partition partition) {
			this.partition = partition;
			return this;
		}
		
		public Producer setProducerId(Long producerId) {
			this.producerId = producerId;
			return this;
		}
		
		public Producer setProducerEpoch(Long producerEpoch) {
			this.producerEpoch = producerEpoch;
			return this;
		}
		
		public Producer setLastSequence(Long lastSequence) {
			this.lastSequence = lastSequence;
			return this;
		}
		
		public Producer setLastTimestamp(Long lastTimestamp) {
			this.lastTimestamp = lastTimestamp;
			return this;
		}
		
		public Producer setCoordinatorEpoch(Long coordinatorEpoch) {
			this.coordinatorEpoch = coordinatorEpoch;
			return this;
		}
		
		public Producer setCurrentTransactionStartOffset(Long currentTransactionStartOffset) {
			this.currentTransactionStartOffset = currentTransactionStartOffset;
			return this;
		}
		
		@Override
		public String toString() {
			return "Producer [partition=" + partition + ", producerId=" + producerId + ", producerEpoch="
					+ producerEpoch + ", lastSequence=" + lastSequence + ", lastTimestamp=" + lastTimestamp
					+ ", coordinatorEpoch=" + coordinatorEpoch + ", currentTransactionStartOffset="
					+ currentTransactionStartOffset + "]";
		}

	}
	
	/**
	 * Consumer mirrors Topic's lazy-collection pattern: aclOperations, members and topicNames stay
	 * null until set or added to. The coordinator is a full Node rather than an id.
	 */
	@Getter
	public static class Consumer implements Serializable {

		private static final long serialVersionUID = -7465331292327688272L;

		private String groupId;

	    private Boolean isSimpleConsumerGroup;

	    private String partitionAssignor;

	    private String state;

	    private Node coordinator;

	    private StringSet aclOperations;

	    /**
	     * Typed as Collection so setMembers can take a list, but addMember creates a LinkedHashSet
	     * when it fills the field itself.
	     */
	    private Collection<Member> members;
	    
	    private Collection<String> topicNames;
	    
	    public Consumer setGroupId(String groupId) {
	    	this.groupId = groupId;
	    	return this;
	    }
	    
	    public Consumer setIsSimpleConsumerGroup(Boolean isSimpleConsumerGroup) {
	    	this.isSimpleConsumerGroup = isSimpleConsumerGroup;
	    	return this;
	    }
	    
	    public Consumer setPartitionAssignor(String partitionAssignor) {
	    	this.partitionAssignor = partitionAssignor;
	    	return this;
	    }	
	    
	    public Consumer setState(String state) {
	    	this.state = state;
	    	return this;
	    }
	    
	    public Consumer setCoordinator(Node coordinator) {
	    	this.coordinator = coordinator;
	    	return this;
	    }
	    
	    public Consumer setAclOperations(StringSet aclOperations) {
	    	this.aclOperations = aclOperations;
	    	return this;
	    }
	    
	    public Consumer addAclOperation(String aclOperation) {
	    	if (aclOperation != null) {
	    		aclOperations = ObjectHelper.useOrDefault(aclOperations, StringSet::new);
	    		aclOperations.add(aclOperation);
	    	}
	    	return this;
	    }
	    
	    public Consumer setMembers(Collection<Member> members) {
	    	this.members = members;
	    	return this;
	    }
	    
	    /**
	     * The fallback collection is a LinkedHashSet, and Member overrides neither equals nor
	     * hashCode. Adding the same Member instance twice keeps one entry, but two distinct Member
	     * objects with equal ids both stay.
	     */
	    public Consumer addMember(Member member) {
	    	if (member != null) {
	    		members = ObjectHelper.useOrDefault(members, LinkedHashSet::new);
	    		members.add(member);
	    	}
	    	return this;
	    }	
	    
	    public Consumer setTopicNames(Collection<String> topicNames) {
	    	this.topicNames = topicNames;
	    	return this;
	    }	    
	
	    /**
	     * Unlike the other add methods, this also rejects the empty string, so addTopicName("") is
	     * a no-op. Duplicate names collapse in the LinkedHashSet created here, while
	     * first-insertion order is kept.
	     */
	    public Consumer addTopicName(String topicName) {
	    	if (topicName != null && !topicName.isEmpty()) {
	    		topicNames = ObjectHelper.useOrDefault(topicNames, LinkedHashSet::new);
	    		topicNames.add(topicName);
	    	}
	    	return this;
	    }
	    
		/**
		 * Member has no toString of its own, so the members part of this text shows Object's
		 * default class-name-and-hash form for each member.
		 */
		@Override
		public String toString() {
			return "Consumer [groupId=" + groupId 
					+ ", isSimpleConsumerGroup=" + isSimpleConsumerGroup
					+ ", partitionAssignor=" + partitionAssignor 
					+ ", state=" + state 
					+ ", coordinator=" + coordinator 
					+ ", aclOperations=" + aclOperations 
					+ ", members=" + members 
					+ ", topicNames=" + topicNames + "]";
		}
		
	}
    
	/**
	 * A Node can carry its identifier both as a number and as text. Nothing here keeps idInteger
	 * and idString in step; each is set independently.
	 */
	@Getter
	public static class Node implements Serializable {
		
		private static final long serialVersionUID = 3470610305595434102L;
		
		/**
		 * Boxed Integer rather than int, so an unknown id stays null instead of defaulting to 0.
		 */
		private Integer idInteger;
		private String  idString;
		private String  host;
		private Integer port;
		private String  rack;
		
		public Node setIdInteger(Integer idInteger) {
			this.idInteger = idInteger;
			return this;
		}
		
		public Node setIdString(String idString) {
			this.idString = idString;
			return this;
		}
		
		public Node setHost(String host) {
			this.host = host;
			return this;
		}
		
		public Node setPort(Integer port) {
			this.port = port;
			return this;
		}
		
		public Node setRack(String rack) {
			this.rack = rack;
			return this;
		}
		
		@Override
		public String toString() {
			return "Node [idInteger=" + idInteger 
					+ ", idString=" + idString 
					+ ", host=" + host 
					+ ", port=" + port 
					+ ", rack=" + rack + "]";
		}
		
	}
	
	/**
	 * A Partition records its topic by name as a String, not as a reference to a Topic, so it can
	 * be built and serialized without the owning Topic.
	 */
	@Getter
	public static class Partition implements Serializable {
		
		private static final long serialVersionUID = -3108136691998373162L;
		
		private String topic;
		private Integer index;
		private Node leader;
		private List<Node> replicas;
		/**
		 * Both replicas and isr are Lists of whole Node objects, so the same Node instance can
		 * appear in both and in leader.
		 */
		private List<Node> isr;
		
		public Partition setTopic(String topic) {
			this.topic = topic;
			return this;
		}
		
		public Partition setIndex(Integer index) {
			this.index = index;
			return this;
		}
		
		public Partition setLeader(Node leader) {
			this.leader = leader;
			return this;
		}
		
		public Partition setReplicas(List<Node> replicas) {
			this.replicas = replicas;
			return this;
		}
		
		/**
		 * Null nodes are ignored. When replicas is null, useOrDefault with an ArrayList supplier
		 * supplies the list that is kept. Order and duplicates are preserved.
		 */
		public Partition addReplica(Node replica) {
			if (replica != null) {
				replicas = ObjectHelper.useOrDefault(replicas, ArrayList::new);
				replicas.add(replica);
			}
			return this;
		}
		
		public Partition setIsr(List<Node> isr) {
			this.isr = isr;
			return this;
		}
		
		/**
		 * Same lazy pattern as addReplica, applied to the isr list. A setIsr call afterwards
		 * replaces anything added here.
		 */
		public Partition addIsr(Node node) {
			if (node != null) {
				isr = ObjectHelper.useOrDefault(isr, ArrayList::new);
				isr.add(node);
			}
			return this;
		}
		
		@Override
		public String toString() {
			return "Partition [topic=" + topic 
					+ ", index=" + index 
					+ ", leader=" + leader 
					+ ", replicas=" + replicas 
					+ ", isr=" + isr + "]";
		}

	}
	
	/**
	 * Member has no toString override, unlike most of its sibling classes, so printing one gives
	 * only the default object identity text.
	 */
	@Getter
	public static class Member implements Serializable {
		
		private static final long serialVersionUID = 4866732285933653958L;
		
		private String memberId;
		private String groupInstanceId;
		private String clientId;
		private String host;
		/**
		 * The set's uniqueness depends on Partition equality, which is Object identity here
		 * because Partition does not override equals. Two separately built Partition objects for
		 * the same topic and index both stay in the set.
		 */
		private Set<Partition> partitions;

		public Member setMemberId(String memberId) {
			this.memberId = memberId;
			return this;
		}
		
		public Member setGroupInstanceId(String groupInstanceId) {
			this.groupInstanceId = groupInstanceId;
			return this;
		}
		
		public Member setClientId(String clientId) {
			this.clientId = clientId;
			return this;
		}
		
		public Member setHost(String host) {
			this.host = host;
			return this;
		}
		
		public Member setPartitions(Set<Partition> partitions) {
			this.partitions = partitions;
			return this;
		}
		
		/**
		 * The fallback collection is a LinkedHashSet, so assigned partitions are listed in the
		 * order they were added and a repeated instance is stored once.
		 */
		public Member addPartition(Partition partition) {
			if (partition != null) {
				partitions = ObjectHelper.useOrDefault(partitions, LinkedHashSet::new);
				partitions.add(partition);
			}
			return this;
		}
		
	}	
		
	/**
	 * The key, value and reply types and their serializers are held as Class objects rather than
	 * names; Class is Serializable, so the holder still serializes.
	 */
	@Getter
	public static class Sender implements Serializable {
		
		private static final long serialVersionUID = 7907584139913553376L;
		
		private String senderId;
		private String topic;
		/**
		 * A type and its serializer are set separately, and nothing checks that the serializer
		 * class fits the type.
		 */
		private Class<?> keyType;
		private Class<?> keySerializer;
		private Class<?> valueType;
		private Class<?> valueSerializer;
		private Class<?> replyType;
		private Class<?> replyDeserializer;
		private Boolean isReply;
		private Boolean isRunning;
		
		public Sender setSenderId(String senderId) {
			this.senderId = senderId;
			return this;
		}
		
		public Sender setTopic(String topic) {
			this.topic = topic;
			return this;
		}
		
		public Sender setKeyType(Class<?> keyType) {
			this.keyType = keyType;
			return this;
		}
		
		public Sender setKeySerializer(Class<?> keySerializer) {
			this.keySerializer = keySerializer;
			return this;
		}
		
		public Sender setValueType(Class<?> valueType) {
			this.valueType = valueType;
			return this;
		}
		
		public Sender setValueSerializer(Class<?> valueSerializer) {
			this.valueSerializer = valueSerializer;
			return this;
		}
		
		public Sender setReplyType(Class<?> replyType) {
			this.replyType = replyType;
			return this;
		}
		
		public Sender setReplyDeserializer(Class<?> replyDeserializer) {
			this.replyDeserializer = replyDeserializer;
			return this;
		}
		
		public Sender setIsReply(Boolean isReply) {
			this.isReply = isReply;
			return this;
		}
		
		public Sender setIsRunning(Boolean isRunning) {
			this.isRunning = isRunning;
			return this;
		}

	}
	
	/**
	 * topics maps each topic name to the set of partition numbers assigned to it. It is filled
	 * either wholesale by setTopics or entry by entry by addTopic and addPartition.
	 */
	@Getter
	public static class Container implements Serializable {
		
		private static final long serialVersionUID = -2497810760027992882L;
		
		private String containerId;
		private String groupId;
		private Class<?> keyType;
		private Class<?> keyDeserializer;
		private Class<?> valueType;
		private Class<?> valueDeserializer;
		private Boolean isRunning;
		
		/**
		 * The map created by the add methods is a LinkedHashMap, so topics are listed in
		 * first-insertion order, while the per-topic partition sets are HashSets with no defined
		 * order.
		 */
		private Map<String, Set<Integer>> topics;
		
		
		public Container setContainerId(String containerId) {
			this.containerId = containerId;
			return this;
		} 
		
		public Container setGroupId(String groupId) {
			this.groupId = groupId;
			return this;
		} 
		
		public Container setKeyType(Class<?> keyType) {
			this.keyType = keyType;
			return this;
		} 
		
		public Container setKeyDeserializer(Class<?> keyDeserializer) {
			this.keyDeserializer = keyDeserializer;
			return this;
		} 
		
		public Container setValueType(Class<?> valueType) {
			this.valueType = valueType;
			return this;
		} 
		
		public Container setValueDeserializer(Class<?> valueDeserializer) {
			this.valueDeserializer = valueDeserializer;
			return this;
		} 
		
		public Container setIsRunning(Boolean isRunning) {
			this.isRunning = isRunning;
			return this;
		}
		
		public Container setTopics(Map<String, Set<Integer>> topics) {
			this.topics = topics;
			return this;
		}
		
		/**
		 * A null topic is ignored. Calling this for a topic already present replaces its whole
		 * partition set rather than merging: addTopic("t", {1}) then addTopic("t", {2}) leaves t
		 * mapped to {2}.
		 */
		public Container addTopic(String topic, Set<Integer> partitions) {
			if (topic != null) {
				topics = ObjectHelper.useOrDefault(topics, LinkedHashMap::new);
				// The condition guards the supplier that builds a new HashSet from partitions, so
				// that constructor is not reached with a null set; the other supplier gives an
				// empty HashSet for a null argument.
				topics.put(
					topic, 
					ObjectHelper.callOrElse(null != partitions, () -> new HashSet<>(partitions), HashSet::new)
				);
			}
			return this;
		}
		
		/**
		 * Null topics, null partitions and negative numbers are all ignored: addPartition("t", -1)
		 * changes nothing, while addPartition("t", 0) is accepted.
		 */
		public Container addPartition(String topic, Integer partition) {
			if (topic != null && partition != null && partition > -1) {
				topics = ObjectHelper.useOrDefault(topics, LinkedHashMap::new);
				// Reads the current set for the topic, or an empty HashSet when the topic has no
				// entry yet. Adding 3 twice to topic t leaves {3}, because the set ignores the
				// duplicate.
				Set<Integer> partitions = ObjectHelper.useOrDefault(topics.get(topic), HashSet::new);
				partitions.add(partition);
				// The put is needed for a topic seen for the first time, since the new HashSet is
				// not in the map until stored. For an existing topic it stores the same set again.
				topics.put(topic, partitions);
			}
			return this;
		}

		@Override
		public String toString() {
			return "Container [containerId=" + containerId + 
					", groupId=" + groupId + ", keyType="
					+ keyType 
					+ ", keyDeserializer=" + keyDeserializer 
					+ ", valueType=" + valueType 
					+ ", valueDeserializer=" + valueDeserializer 
					+ ", isRunning=" + isRunning 
					+ ", topics=" + topics + "]";
		}

	}

	/**
	 * A Listener ties a topic and partition numbers to a bean, by name and by type, and a method
	 * name, along with the id of the container it belongs to.
	 */
	@Getter
	public static class Listener implements Serializable {
		
		private static final long serialVersionUID = -684942276054241215L;
		
		private String containerId;
		private String listenerId;
		private String topic;
		/**
		 * Partition numbers are kept in a LinkedHashSet when built by addPartition, so they stay
		 * in insertion order. A set passed to setPartitions is kept as given.
		 */
		private Set<Integer> partitions;
		private Class<?> objectType;
		private String beanName;
		private Class<?> beanType;
		private Class<?> instanceType;
		private String methodName;

		public Listener setContainerId(String containerId) {
			this.containerId = containerId;
			return this;
		}
		
		public Listener setListenerId(String listenerId) {
			this.listenerId = listenerId;
			return this;
		}
		
		public Listener setTopic(String topic) {
			this.topic = topic;
			return this;
		}
		
		public Listener setPartitions(Set<Integer> partitions) {
			this.partitions = partitions;
			return this;
		}
		
		/**
		 * Only null is rejected here. Unlike Container.addPartition, a negative number such as -1
		 * is stored, and a repeated number is kept once.
		 */
		public Listener addPartition(Integer partition) {
			if (partition != null) {
				this.partitions = ObjectHelper.useOrDefault(partitions, LinkedHashSet::new);
				this.partitions.add(partition);
			}
			return this;
		}
		
		public Listener setObjectType(Class<?> objectType) {
			this.objectType = objectType;
			return this;
		}
		
		public Listener setBeanName(String beanName) {
			this.beanName = beanName;
			return this;
		}
		
		public Listener setBeanType(Class<?> beanType) {
			this.beanType = beanType;
			return this;
		}
		
		public Listener setInstanceType(Class<?> instanceType) {
			this.instanceType = instanceType;
			return this;
		}
		
		public Listener setMethodName(String methodName) {
			this.methodName = methodName;
			return this;
		}
		
		@Override
		public String toString() {
			return "Listener [containerId=" + containerId + 
					", listenerId=" + listenerId 
					+ ", topic=" + topic 
					+ ", partitions=" + partitions 
					+ ", objectType=" + objectType 
					+ ", beanName=" + beanName 
					+ ", beanType=" + beanType 
					+ ", instanceType=" + instanceType
					+ ", methodName=" + methodName
					+ "]";
		}
		
	}
	
}

/*
 * Describes Kafka consumer setup as a tree of plain serializable holders: one default Container
 * plus a list of Containers, each Container owning its Listeners, and each Listener naming a Topic
 * and a reply Sender. Every setter except Topic.setPartitions returns its own instance, so calls
 * chain, and Lombok @Getter on each class generates the read side. Nothing here validates, merges
 * or applies the settings; it only stores them for other code to read. Fields holding arbitrary
 * collaborators are typed Object and marked transient, so Java serialization drops them and they
 * read back as null. Every non-transient field must hold a serializable value for writing to
 * succeed.
 */
package net.alsazo.springboot.kafka;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.Getter;

import net.alsazo.springboot.kafka.ProducerProperties.Sender;
import net.alsazo.springboot.object.TimeValue;

@Getter
public class ConsumerProperties implements Serializable {
	
	/**
	 * Fixed stream id; Java compares it on deserialization and rejects a stream whose id differs
	 * from this value.
	 */
	private static final long serialVersionUID = -4575043767679735603L;
	
	/**
	 * Kept apart from the list: nothing here adds it to containers or copies its values into them.
	 */
	private Container defaultContainer;
	/**
	 * Stays null until setContainers or addContainer runs, so a getter caller must handle null as
	 * well as an empty list.
	 */
	private List<Container> containers;
	
	public ConsumerProperties setDefaultContainer(Container defaultContainer) {
		this.defaultContainer = defaultContainer;
		return this;
	}
	
	/**
	 * Keeps the given list itself rather than a copy, so later addContainer calls append to the
	 * caller's list. An unmodifiable list makes those calls throw.
	 */
	public ConsumerProperties setContainers(List<Container> containers) {
		this.containers = containers;
		return this;
	}
	
	/**
	 * A null container is skipped. The list is created as an ArrayList on first use, and the same
	 * container may be added more than once.
	 */
	public ConsumerProperties addContainer(Container container) {
		if (container != null) {
			if (containers == null) {
				containers = new ArrayList<>();
			}
			containers.add(container);
		}
		return this;
	}
	
	/**
	 * Settings for one consumer container: reply routing, key and value classes, its listeners and
	 * a long set of optional options. Each option uses a boxed or Object type, so any of them can
	 * stay null when never set.
	 */
	@Getter
	public static class Container implements Serializable {

		/**
		 * Each nested class has its own stream id. If fields are added while this id stays
		 * unchanged, older streams still load, and the new fields come back null.
		 */
		private static final long serialVersionUID = -7704020616712475200L;
		
		private String replyTopic;
		/**
		 * This is a boxed Boolean, so Lombok names its getter getIsExclusiveReply, not
		 * isExclusiveReply. The same get prefix applies to every Boolean field here.
		 */
		private Boolean isExclusiveReply;
		/**
		 * Transient, so it is lost on serialization, and putConfig starts a fresh map on a
		 * deserialized copy.
		 */
		private transient Map<String, Object> configs;
		/**
		 * Class objects serialize by name, so the key and value types survive a round trip.
		 */
		private Class<?> keyType;
		private Class<?> valueType;
		/**
		 * Not transient, so every Listener in it is written with the Container, minus each
		 * Listener's own transient object.
		 */
		private List<Listener> listeners;
		
		/**
		 * Every Object-typed field in this class is transient, so a serialized Container carries
		 * none of these collaborators.
		 */
		private transient Object afterRollbackProcessor;
		private Boolean alwaysClientIdSuffix;
		private Boolean autoStartup;
		private transient Object batchInterceptor;
		private Boolean changeConsumerThreadName;
		private transient Object commonErrorHandler;
		private Integer concurrency;
		private Boolean interceptBeforeTx;
		private String mainListenerId;
		private Integer phase;
		private transient Object recordInterceptor;
		private transient Object threadNameSupplier;
		private TimeValue topicCheckTimeout;
		
		/**
		 * Boolean, Integer, Double and Float wrappers here keep an unset value null instead of a
		 * primitive default such as false or 0.
		 */
		private Integer ackCount;
		private transient Object ackMode;
		/**
		 * TimeValue fields are stored exactly as given; no unit conversion or range check happens
		 * in this class.
		 */
		private TimeValue ackTime;
		private transient Object assignmentCommitOption;
		private Boolean asyncAcks;	
		private TimeValue authExceptionRetryInterval;
		private Boolean batchRecoverAfterRollback;
		private Boolean checkDeserExWhenKeyNull;
		private Boolean checkDeserExWhenValueNull;
		private String clientId;
		private transient Object commitCallback;
		private transient Object commitLogLevel;
		private Integer commitRetries;
		private transient Object consumerRebalanceListener;
		private TimeValue consumerStartTimeout;
		private Boolean deliveryAttemptHeader;
		private transient Object eosMode;
		private Boolean fixTxOffsets;
		private String groupId;
		private Double idleBeforeDataMultiplier;
		private TimeValue idleBetweenPolls;
		private TimeValue idleEventInterval;
		private TimeValue idlePartitionEventInterval;
		private transient Object kafkaAwareTransactionManager;
		/**
		 * A java.util.Properties is kept whole and is serializable, unlike the transient configs
		 * map.
		 */
		private Properties kafkaConsumerProperties;
		private transient Object listenerTaskExecutor;
		private Boolean logContainerConfig;
		private transient Object messageListener;	
		private Boolean micrometerEnabled;
		/**
		 * Not transient, unlike configs, so these tags are written out with the Container whenever
		 * the map itself is serializable, as the LinkedHashMap from putMicrometerTag is.
		 */
		private Map<String, String> micrometerTags;
		private transient Object micrometerTagsProvider;
		private Boolean missingTopicsFatal;
		private TimeValue monitorInterval;
		private Float noPollThreshold;
		private transient Object observationConvention;
		private Boolean observationEnabled;
		private transient Object offsetAndMetadataProvider;
		private Boolean pauseImmediate;
		private TimeValue pollTimeout;
		private TimeValue pollTimeoutWhilePaused;
		private Boolean restartAfterAuthExceptions;
		private transient Object scheduler;
		private TimeValue shutdownTimeout;
		private Boolean stopContainerWhenFenced;
		private Boolean stopImmediate;
		private Boolean subBatchPerPartition;
		private Boolean syncCommits;
		private TimeValue syncCommitTimeout;
		private transient Object transactionDefinition;
		
		public Container setReplyTopic(String replyTopic) {
			this.replyTopic = replyTopic;
			return this;
		}
		
		public Container setIsExclusiveReply(Boolean isExclusiveReply) {
			this.isExclusiveReply = isExclusiveReply;
			return this;
		}
		
		/**
		 * Keeps the caller's map itself, so putConfig later writes into that same map.
		 */
		public Container setConfigs(Map<String, Object> configs) {
			this.configs = configs;
			return this;
		}
		
		/**
		 * Null names are skipped, and the first accepted name creates an insertion-ordered map. A
		 * repeated name overwrites its value: putConfig("a", 1).putConfig("a", 2) leaves the
		 * single entry a=2.
		 */
		public Container putConfig(String name, Object value) {
			if (name != null) {
				if (configs == null) {
					configs = new LinkedHashMap<>();
				}
				configs.put(name, value);
			}
			return this;
		}
		
		public Container setKeyType(Class<?> keyType) {
			this.keyType = keyType;
			return this;
		}
		
		public Container setValueType(Class<?> valueType) {
			this.valueType = valueType;
			return this;
		}
		
		public Container setAfterRollbackProcessor(Object afterRollbackProcessor) {
			this.afterRollbackProcessor = afterRollbackProcessor;
			return this;
		}
		
		public Container setAlwaysClientIdSuffix(Boolean alwaysClientIdSuffix) {
			this.alwaysClientIdSuffix = alwaysClientIdSuffix;
			return this;
		}
		
		public Container setAutoStartup(Boolean autoStartup) {
			this.autoStartup = autoStartup;
			return this;
		}
		
		public Container setBatchInterceptor(Object batchInterceptor) {
			this.batchInterceptor = batchInterceptor;
			return this;
		}
		
		public Container setChangeConsumerThreadName(Boolean changeConsumerThreadName) {
			this.changeConsumerThreadName = changeConsumerThreadName;
			return this;
		}
		
		public Container setCommonErrorHandler(Object commonErrorHandler) {
			this.commonErrorHandler = commonErrorHandler;
			return this;
		}
		
		public Container setConcurrency(Integer concurrency) {
			this.concurrency = concurrency;
			return this;
		}
		
		public Container setInterceptBeforeTx(Boolean interceptBeforeTx) {
			this.interceptBeforeTx = interceptBeforeTx;
			return this;
		}
		
		public Container setMainListenerId(String mainListenerId) {
			this.mainListenerId = mainListenerId;
			return this;
		}
		
		public Container setPhase(Integer phase) {
			this.phase = phase;
			return this;
		}
		
		public Container setRecordInterceptor(Object recordInterceptor) {
			this.recordInterceptor = recordInterceptor;
			return this;
		}

		public Container setThreadNameSupplier(Object threadNameSupplier) {
			this.threadNameSupplier = threadNameSupplier;
			return this;
		}
		
		public Container setTopicCheckTimeout(TimeValue topicCheckTimeout) {
			this.topicCheckTimeout = topicCheckTimeout;
			return this;
		}
		
		
		/**
		 * Replaces the whole listener list; unlike containers there is no method here for adding
		 * one listener.
		 */
		public Container setListeners(List<Listener> listeners) {
			this.listeners = listeners;
			return this;
		}
		
		public Container setAckCount(Integer ackCount) {
			this.ackCount = ackCount;
			return this;
		}
		
		public Container setAckMode(Object ackMode) {
			this.ackMode = ackMode;
			return this;
		}
		
		public Container setAckTime(TimeValue ackTime) {
			this.ackTime = ackTime;
			return this;
		}
		
		public Container setAssignmentCommitOption(Object assignmentCommitOption) {
			this.assignmentCommitOption = assignmentCommitOption;
			return this;
		}
		
		public Container setAsyncAcks(Boolean asyncAcks) {
			this.asyncAcks = asyncAcks;
			return this;
		}
		
		public Container setAuthExceptionRetryInterval(TimeValue authExceptionRetryInterval) {
			this.authExceptionRetryInterval = authExceptionRetryInterval;
			return this;
		}
		
		public Container setBatchRecoverAfterRollback(Boolean batchRecoverAfterRollback) {
			this.batchRecoverAfterRollback = batchRecoverAfterRollback;
			return this;
		}
		
		public Container setCheckDeserExWhenKeyNull(Boolean checkDeserExWhenKeyNull) {
			this.checkDeserExWhenKeyNull = checkDeserExWhenKeyNull;
			return this;
		}
		
		public Container setCheckDeserExWhenValueNull(Boolean checkDeserExWhenValueNull) {
			this.checkDeserExWhenValueNull = checkDeserExWhenValueNull;
			return this;
		}
		
		public Container setClientId(String clientId) {
			this.clientId = clientId;
			return this;
		}
		
		public Container setCommitCallback(Object commitCallback) {
			this.commitCallback = commitCallback;
			return this;
		}
		
		public Container setCommitLogLevel(Object commitLogLevel) {
			this.commitLogLevel = commitLogLevel;
			return this;
		}
		
		public Container setCommitRetries(Integer commitRetries) {
			this.commitRetries = commitRetries;
			return this;
		}
		
		public Container setConsumerRebalanceListener(Object consumerRebalanceListener) {
			this.consumerRebalanceListener = consumerRebalanceListener;
			return this;
		}
		
		public Container setConsumerStartTimeout(TimeValue consumerStartTimeout) {
			this.consumerStartTimeout = consumerStartTimeout;
			return this;
		}
		
		public Container setDeliveryAttemptHeader(Boolean deliveryAttemptHeader) {
			this.deliveryAttemptHeader = deliveryAttemptHeader;
			return this;
		}
		
		public Container setEosMode(Object eosMode) {
			this.eosMode = eosMode;
			return this;
		}
		
		public Container setFixTxOffsets(Boolean fixTxOffsets) {
			this.fixTxOffsets = fixTxOffsets;
			return this;
		}
		
		public Container setGroupId(String groupId) {
			this.groupId = groupId;
			return this;
		}
		
		public Container setIdleBeforeDataMultiplier(Double idleBeforeDataMultiplier) {
			this.idleBeforeDataMultiplier = idleBeforeDataMultiplier;
			return this;
		}
		
		public Container setIdleBetweenPolls(TimeValue idleBetweenPolls) {
			this.idleBetweenPolls = idleBetweenPolls;
			return this;
		}
		
		public Container setIdleEventInterval(TimeValue idleEventInterval) {
			this.idleEventInterval = idleEventInterval;
			return this;
		}
		
		public Container setIdlePartitionEventInterval(TimeValue idlePartitionEventInterval) {
			this.idlePartitionEventInterval = idlePartitionEventInterval;
			return this;
		}
		
		public Container setKafkaAwareTransactionManager(Object kafkaAwareTransactionManager) {
			this.kafkaAwareTransactionManager = kafkaAwareTransactionManager;
			return this;
		}
		
		public Container setKafkaConsumerProperties(Properties kafkaConsumerProperties) {
			this.kafkaConsumerProperties = kafkaConsumerProperties;
			return this;
		}
		
		public Container setListenerTaskExecutor(Object listenerTaskExecutor) {
			this.listenerTaskExecutor = listenerTaskExecutor;
			return this;
		}
		
		public Container setLogContainerConfig(Boolean logContainerConfig) {
			this.logContainerConfig = logContainerConfig;
			return this;
		}
		
		public Container setMessageListener(Object messageListener) {
			this.messageListener = messageListener;
			return this;
		}
		
		public Container setMicrometerEnabled(Boolean micrometerEnabled) {
			this.micrometerEnabled = micrometerEnabled;
			return this;
		}
		
		public Container setMicrometerTags(Map<String, String> micrometerTags) {
			this.micrometerTags = micrometerTags;
			return this;
		}
		
		/**
		 * Follows the same rules as putConfig: a null name is ignored, the map is created on first
		 * use, and the last value wins for a repeated name. A null value is stored as given.
		 */
		public Container putMicrometerTag(String name, String value) {
			if (name != null) {
				if (micrometerTags == null) {
					micrometerTags = new LinkedHashMap<>();
				}
				micrometerTags.put(name, value);
			}
			return this;
		}
		
		public Container setMicrometerTagsProvider(Object micrometerTagsProvider) {
			this.micrometerTagsProvider = micrometerTagsProvider;
			return this;
		}
		
		public Container setMissingTopicsFatal(Boolean missingTopicsFatal) {
			this.missingTopicsFatal = missingTopicsFatal;
			return this;
		}
		
		public Container setMonitorInterval(TimeValue monitorInterval) {
			this.monitorInterval = monitorInterval;
			return this;
		}
		
		public Container setNoPollThreshold(Float noPollThreshold) {
			this.noPollThreshold = noPollThreshold;
			return this;
		}
		
		public Container setObservationConvention(Object observationConvention) {
			this.observationConvention = observationConvention;
			return this;
		}
		
		public Container setObservationEnabled(Boolean observationEnabled) {
			this.observationEnabled = observationEnabled;
			return this;
		}
		
		public Container setOffsetAndMetadataProvider(Object offsetAndMetadataProvider) {
			this.offsetAndMetadataProvider = offsetAndMetadataProvider;
			return this;
		}
		
		public Container setPauseImmediate(Boolean pauseImmediate) {
			this.pauseImmediate = pauseImmediate;
			return this;
		}
		
		public Container setPollTimeout(TimeValue pollTimeout) {
			this.pollTimeout = pollTimeout;
			return this;
		}
		
		public Container setPollTimeoutWhilePaused(TimeValue pollTimeoutWhilePaused) {
			this.pollTimeoutWhilePaused = pollTimeoutWhilePaused;
			return this;
		}
		
		public Container setRestartAfterAuthExceptions(Boolean restartAfterAuthExceptions) {
			this.restartAfterAuthExceptions = restartAfterAuthExceptions;
			return this;
		}
		
		public Container setScheduler(Object scheduler) {
			this.scheduler = scheduler;
			return this;
		}
		
		public Container setShutdownTimeout(TimeValue shutdownTimeout) {
			this.shutdownTimeout = shutdownTimeout;
			return this;
		}
		
		public Container setStopContainerWhenFenced(Boolean stopContainerWhenFenced) {
			this.stopContainerWhenFenced = stopContainerWhenFenced;
			return this;
		}
		
		public Container setStopImmediate(Boolean stopImmediate) {
			this.stopImmediate = stopImmediate;
			return this;
		}
		
		public Container setSubBatchPerPartition(Boolean subBatchPerPartition) {
			this.subBatchPerPartition = subBatchPerPartition;
			return this;
		}
		
		public Container setSyncCommits(Boolean syncCommits) {
			this.syncCommits = syncCommits;
			return this;
		}
		
		public Container setSyncCommitTimeout(TimeValue syncCommitTimeout) {
			this.syncCommitTimeout = syncCommitTimeout;
			return this;
		}
		
		public Container setTransactionDefinition(Object transactionDefinition) {
			this.transactionDefinition = transactionDefinition;
			return this;
		}

		@Override
		public String toString() {
			// Prints only identity fields, so two Containers with different options, configs or
			// listeners can print alike. Unset fields print as null, e.g. Container
			// [replyTopic=null, keyType=class java.lang.String, ...].
			return "Container [replyTopic=" + replyTopic +
				   ", keyType=" + keyType + 
				   ", valueType=" + valueType +
				   ", clientId=" + clientId +
				   ", groupId=" + groupId +
				   "]";
		}
		
	}	

	/**
	 * Ties a Topic and a reply Sender to a handler given as an object, a bean name or type, a
	 * class and a method name. No rule here says which of these must be set or that they agree.
	 */
	@Getter
	public static class Listener implements Serializable {

		private static final long serialVersionUID = -3716664018113874227L;
		
		/**
		 * Sender is declared in ProducerProperties. Because this field is not transient, its value
		 * must itself be serializable for a Listener to serialize.
		 */
		private Sender reply;
		private Topic topic;
		/**
		 * Transient, so a deserialized Listener keeps its bean, class and method names but loses
		 * this object.
		 */
		private transient Object object;
		private String beanName;
		private Class<?> beanType;
		private Class<?> classType;
		private String methodName;
		
		public Listener setReply(Sender reply) {
			this.reply = reply;
			return this;
		}
		
		public Listener setTopic(Topic topic) {
			this.topic = topic;
			return this;
		}
		
		public Listener setObject(Object object) {
			this.object = object;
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
		
		public Listener setClassType(Class<?> classType) {
			this.classType = classType;
			return this;
		}
		
		public Listener setMethodName(String methodName) {
			this.methodName = methodName;
			return this;
		}
		
		@Override
		public String toString() {
			// Leaves out reply and object. The topic prints through Topic.toString.
			return "Listener [topic=" + topic + 
				   ", beanName=" + beanName +
				   ", beanType=" + beanType +
				   ", classType=" + classType +
				   ", methodName=" + methodName +
				   "]";
		}
		
	}
	
	/**
	 * A topic name with an optional set of partition numbers. A null set and an empty set are both
	 * possible, and nothing here tells them apart.
	 */
	@Getter
	public static class Topic implements Serializable {
		
		private static final long serialVersionUID = 8632294398736623567L;
		
		private String name;
		/**
		 * A set of boxed ints, so duplicates collapse. Iteration order depends on the set
		 * implementation the caller passes.
		 */
		private Set<Integer> partitions;
		
		public Topic setName(String name) {
			this.name = name;
			return this;
		}
		
		/**
		 * Returns void, so this call cannot be chained after setName and must stand as its own
		 * statement.
		 */
		public void setPartitions(Set<Integer> partitions) {
			this.partitions = partitions;
		}
		
		@Override
		public String toString() {
			// Example: name "orders" with a HashSet holding 0 and 1 prints Topic [name=orders,
			// partitions=[0, 1]].
			return "Topic [name=" + name +
				   ", partitions=" + partitions + 
				   "]";
		}
		
	}
	
}

/*
 * Holds the settings for Kafka consumption as a serializable tree of mutable objects. The outer
 * object keeps a default Container and a list of Containers; each Container keeps its Listeners,
 * and each Listener points at one Topic. Every setter stores its argument and returns the same
 * object, so a tree is built by chaining calls such as new
 * Container().setGroupId(g).addListener(l). The add and put methods pass the current list or map
 * through ObjectHelper.useOrDefault with a fresh-collection supplier before adding. Fields marked
 * transient are skipped by Java serialization and read back as null after a round trip.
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

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;

/**
 * Lombok supplies only the getters. The setters below are written by hand and return this, which a
 * plain Lombok setter would not.
 */
@Getter
public class KafkaConsumerProperties implements Serializable {
	
	/**
	 * Fixed version id, so serialized forms stay readable while it is unchanged. Changing it makes
	 * older streams fail with InvalidClassException.
	 */
	private static final long serialVersionUID = 1212618378330230138L;
	
	/**
	 * Held only as a Class object. Nothing here checks or instantiates it, so any type or null is
	 * accepted.
	 */
	private Class<?> customConsumerClass;
	
	/**
	 * Left out of toString, so its contents do not appear in that output.
	 */
	private StringMap customProperties;
	
	/**
	 * Kept apart from the containers list; addContainer never touches it.
	 */
	private Container defaultContainer;
	
	/**
	 * Null until setContainers or addContainer assigns it, so the generated getter can return
	 * null.
	 */
	private List<Container> containers;
	
	public KafkaConsumerProperties setCustomConsumerClass(Class<?> customConsumerClass) {
		this.customConsumerClass = customConsumerClass;
		return this;
	}
	
	public KafkaConsumerProperties setCustomProperties(StringMap customProperties) {
		this.customProperties = customProperties;
		return this;
	}
		
	public KafkaConsumerProperties setDefaultContainer(Container defaultContainer) {
		this.defaultContainer = defaultContainer;
		return this;
	}
	
	/**
	 * Stores the caller's list itself, not a copy, so later changes on either side are shared.
	 * Passing null clears it.
	 */
	public KafkaConsumerProperties setContainers(List<Container> containers) {
		this.containers = containers;
		return this;
	}
	
	/**
	 * A null container is ignored and the chain goes on. For example,
	 * addContainer(null).addContainer(c) adds just c.
	 */
	public KafkaConsumerProperties addContainer(Container container) {
		if (container != null) {
			// The result of useOrDefault is stored back before adding. When it hands back a
			// fixed-size or unmodifiable list given to setContainers, the add below throws
			// UnsupportedOperationException.
			this.containers = ObjectHelper.useOrDefault(this.containers, ArrayList::new);
			this.containers.add(container);
		}
		return this;
	}
	
	@Override
	public String toString() {
		// Labelled ConsumerProperties rather than with the class name, and customProperties is
		// left out. Each nested value prints through its own toString.
		return "ConsumerProperties [" + 
				"customConsumerClass=" + customConsumerClass + 
				", defaultContainer=" + defaultContainer + 
				", containers=" + containers + 
				"]";
	} 
	
	/*
	 * --------------------------------------------------------------------------------------------------------
	 * 
	 * CONSUMER CONTAINER
	 * 
	 * --------------------------------------------------------------------------------------------------------
	 */
	
	@SuppressWarnings("unchecked")
	@Getter
	public static class Container implements Serializable {
		
		/**
		 * Separate version id for the nested class, since it is serialized as a class of its own.
		 */
		private static final long serialVersionUID = -7704020616712475200L;
		
		/**
		 * Like the other Class fields, only stored. No check ties it to any supertype.
		 */
		private Class<?> customContainerClass;
		
		private StringMap customProperties;
		
		/**
		 * Not transient, so a KafkaHeader set here must be Serializable at runtime, or writing the
		 * container throws NotSerializableException. The same holds for StringMap, TimeValue and
		 * the reply sender.
		 */
		private KafkaHeader header;
		
		/**
		 * Transient, so a serialized Container reads back with null here. The same happens to
		 * every Object-typed field below.
		 */
		private transient Map<String, Object> configs;
		
		/**
		 * Key and value types are recorded as Class objects only. Nothing here checks them against
		 * the listeners or the configs.
		 */
		private Class<?> keyType;
		
		private Class<?> valueType;
		
		/**
		 * Filled by setListeners, or through useOrDefault by addListener. Each Listener carries
		 * its own Topic.
		 */
		private List<Listener> listeners;
		
		/**
		 * A boxed Boolean, like the other flags here, so null can mark a setting not given,
		 * distinct from false.
		 */
		private Boolean replyEnabled; 
		
		/**
		 * Uses the producer-side Sender type. No setter checks it against replyEnabled, so either
		 * can be set without the other.
		 */
		private KafkaProducerProperties.Sender replySender;
		
		private String groupId;
		
		private Boolean autoStartup;
		
		/**
		 * An Integer with no range check. Zero, negative or null values are stored as given.
		 */
		private Integer concurrency;
		
		/**
		 * Typed as Object, so any value compiles here. A wrong type can only surface where the
		 * value is later read and cast.
		 */
		private transient Object afterRollbackProcessor;
		
		private Boolean alwaysClientIdSuffix;	
		
		private transient Object batchInterceptor;
		
		private Boolean changeConsumerThreadName;
		
		private transient Object commonErrorHandler;
		
		private Boolean interceptBeforeTx;
		
		private String mainListenerId;
		
		private Integer phase;
		
		private transient Object recordInterceptor;
			
		private transient Object threadNameSupplier;
		
		/**
		 * Durations are held in the project's own TimeValue type, and no setter validates them.
		 */
		private TimeValue topicCheckTimeout;
		
		
		
		/**
		 * Stored without being checked against ackMode or ackTime. The setters are independent, so
		 * the order of calls does not matter.
		 */
		private Integer ackCount;
		
		private transient Object ackMode;
		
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
		
		private Double idleBeforeDataMultiplier;
		
		private TimeValue idleBetweenPolls;
		
		private TimeValue idleEventInterval;
		
		private TimeValue idlePartitionEventInterval;
		
		private transient Object kafkaAwareTransactionManager;
		
		/**
		 * Unlike the Object-typed fields, this Properties object is not transient and travels with
		 * a serialized Container. The setter keeps the caller's instance.
		 */
		private Properties kafkaConsumerProperties;
		
		private transient Object listenerTaskExecutor;
		
		private Boolean logContainerConfig;
		
		private transient Object messageListener;
		
		private Boolean micrometerEnabled;
		
		/**
		 * Not transient, so any map set here must be serializable for the Container to be written.
		 */
		private Map<String, String> micrometerTags;
		
		private transient Object micrometerTagsProvider;
		
		private Boolean missingTopicsFatal;
		
		private TimeValue monitorInterval;
		
		/**
		 * A Float, while idleBeforeDataMultiplier is a Double. Neither is range-checked.
		 */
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
		
		
		public Container setCustomContainerClass(Class<?> customContainerClass) {
			this.customContainerClass = customContainerClass;
			return this;
		}
		
		public Container setCustomProperties(StringMap customProperties) {
			this.customProperties = customProperties;
			return this;
		}	
		
		public Container setHeader(KafkaHeader header) {
			this.header = header;
			return this;
		}
		
		/**
		 * Replaces the whole map by reference. Entries added earlier through putConfig go with the
		 * old map.
		 */
		public Container setConfigs(Map<String, Object> configs) {
			this.configs = configs;
			return this;
		}
		
		/**
		 * Null keys are skipped, but null values are stored. So putConfig(k, null) records k with
		 * no value rather than removing it from a LinkedHashMap.
		 */
		public Container putConfig(String key, Object value) {
			if (key != null) {
				// A LinkedHashMap keeps keys in insertion order, and a repeated key keeps its
				// first position with the newer value. For example, putting a=1, b=2, a=3 iterates
				// as a=3, b=2.
				this.configs = ObjectHelper.useOrDefault(this.configs, LinkedHashMap::new);
				this.configs.put(key, value);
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
		
		public Container setListeners(List<Listener> listeners) {
			this.listeners = listeners;
			return this;
		}
		
		/**
		 * Follows the same pattern as addContainer. Null is ignored; otherwise the listener is
		 * appended, duplicates included.
		 */
		public Container addListener(Listener listener) {
			if (listener != null) {
				this.listeners = ObjectHelper.useOrDefault(this.listeners, ArrayList::new);
				this.listeners.add(listener);
			}
			return this;
		}			
		
		public Container setReplyEnabled(Boolean replyEnabled) {
			this.replyEnabled = replyEnabled;
			return this;
		}
		
		public Container setReplySender(KafkaProducerProperties.Sender replySender) {
			this.replySender = replySender;
			return this;
		}	
		
		// ---------------------- SPRING-KAFKA -------------------
		
		public Container setGroupId(String groupId) {
			this.groupId = groupId;
			return this;
		}
		
		public Container setAutoStartup(Boolean autoStartup) {
			this.autoStartup = autoStartup;
			return this;
		}
		
		public Container setConcurrency(Integer concurrency) {
			this.concurrency = concurrency;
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
	
		
		// ---------------------- CONTAINER PROPERTIES -------------------
		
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
		 * Works like putConfig: null keys are ignored, null values are kept, and tag order follows
		 * first insertion in a LinkedHashMap.
		 */
		public Container putMicrometerTag(String key, String value) {
			if (key != null) {
				this.micrometerTags = ObjectHelper.useOrDefault(this.micrometerTags, LinkedHashMap::new);
				this.micrometerTags.put(key, value);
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
			// Prints only a few identifying fields, so two containers with different settings can
			// print alike. Configs, header and every Object-typed field are left out.
			return "Container [" +  
					"customContainerClass=" + customContainerClass + 
					", keyType=" + keyType + 
					", valueType=" + valueType + 
					", listeners=" + listeners + 
					", autoStartup=" + autoStartup + 
					", concurrency=" + concurrency + 
					", clientId=" + clientId + 
					", groupId=" + groupId + 
					"]";
		} 
	
	}
	
	/*
	 * --------------------------------------------------------------------------------------------------------
	 * 
	 * LISTENER
	 * 
	 * --------------------------------------------------------------------------------------------------------
	 */
	
	@Getter
	public static class Listener implements Serializable {
	
		private static final long serialVersionUID = -3716664018113874227L;
		
		/**
		 * The fields below hold a class, an object, a bean name, two types and a method name. None
		 * is required, and no check relates them to each other.
		 */
		private Class<?> customListenerClass;
		
		private StringMap customProperties;
		
		/**
		 * A single Topic per listener, so consuming several topics takes several Listener entries.
		 */
		private Topic topic;
		
		/**
		 * Transient, so it is lost in serialization and left out of toString. The bean name and
		 * types survive a round trip.
		 */
		private transient Object object;
		
		private String beanName;
		
		private Class<?> beanType;
		
		private Class<?> instanceType;
		
		private String methodName;
		
		public Listener setCustomListenerClass(Class<?> customListenerClass) {
			this.customListenerClass = customListenerClass;
			return this;
		}
		
		public Listener setCustomProperties(StringMap customProperties) {
			this.customProperties = customProperties;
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
			// Prints every field except object and customProperties.
			return "Listener [" + 
					"customListenerClass=" + customListenerClass + 
					", topic=" + topic + 
					", beanName=" + beanName + 
					", beanType=" + beanType + 
					", instanceType=" + instanceType + 
					", methodName=" + methodName + 
					"]";
		}
		
	}
	
	/*
	 * --------------------------------------------------------------------------------------------------------
	 * 
	 * TOPIC
	 * 
	 * --------------------------------------------------------------------------------------------------------
	 */
	
	@Getter
	public static class Topic implements Serializable {

		/**
		 * Own version id, since a Topic is serialized within each Listener that holds it.
		 */
		private static final long serialVersionUID = 8632294398736623567L;
		
		private String name;
		
		/**
		 * A Set, so a partition number occurs at most once. No check keeps the numbers
		 * non-negative, and null means none were given.
		 */
		private Set<Integer> partitions;
		
		public Topic setName(String name) {
			this.name = name;
			return this;
		}
		
		/**
		 * Keeps the caller's set by reference, so changes made to it later show in this Topic.
		 */
		public Topic setPartitions(Set<Integer> partitions) {
			this.partitions = partitions;
			return this;
		}
		
		@Override
		public String toString() {
			return "Topic [" + 
					"name=" + name + 
					", partitions=" + partitions + 
					"]";
		}
	}

	
}

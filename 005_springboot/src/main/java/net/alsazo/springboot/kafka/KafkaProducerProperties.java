/*
 * Holds producer-side Kafka settings as mutable, serializable beans that are built by chained
 * setters. KafkaProducerProperties holds a default Sender and a set of Senders. Each Sender
 * carries its own producer options and a set of Topics, and each Topic can carry a Reply with
 * reply-handling settings. Lombok supplies the getters, and setters store values without checks.
 * The add/put helpers skip null keys or elements, then reassign the collection field to the result
 * of ObjectHelper.useOrDefault before inserting.
 */
package net.alsazo.springboot.kafka;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;

/**
 * Lombok generates a getter for each non-static field. Every setter is hand-written and returns
 * this, so calls chain, e.g. new
 * KafkaProducerProperties().setInstanceIdEncrypted(true).addSender(a).addSender(b).
 */
@Getter
public class KafkaProducerProperties implements Serializable {

	/**
	 * Fixed version for Java serialization; changing it makes streams written with the old value
	 * fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = -9223299800626985626L;
	
	// Custom producer class
	private Class<?> customProducerClass;
	
	// Custom properties
	private StringMap customProperties;

	// Default sender
	private Sender defaultSender;
	
	/**
	 * Boxed Boolean, so it can be null besides true and false when never set.
	 */
	private Boolean instanceIdEncrypted;
	
	/**
	 * Sender defines no equals or hashCode, so a hash-based set holds its members by identity: two
	 * Sender objects with identical settings both stay in the set.
	 */
	private Set<Sender> senders;
		
	public KafkaProducerProperties setCustomProducerClass(Class<?> customProducerClass) {
		this.customProducerClass = customProducerClass;
		return this;
	}
	
	public KafkaProducerProperties setCustomProperties(StringMap customProperties) {
		this.customProperties = customProperties;
		return this;
	}
	
	
	public KafkaProducerProperties setDefaultSender(Sender defaultSender) {
		this.defaultSender = defaultSender;
		return this;
	}
	
	public KafkaProducerProperties setInstanceIdEncrypted(Boolean instanceIdEncrypted) { 
		this.instanceIdEncrypted = instanceIdEncrypted;
		return this;
	}
	
	/**
	 * Keeps the caller's set by reference, not a copy, so later changes the caller makes to that
	 * set are seen here.
	 */
	public KafkaProducerProperties setSenders(Set<Sender> senders) { 
		this.senders = senders;
		return this;
	}
	
	/**
	 * A null sender is ignored and the instance is returned as is. Otherwise the field is
	 * reassigned to ObjectHelper.useOrDefault(senders, HashSet::new) and the sender is added to
	 * that result. Adding the same Sender object twice leaves one entry, as Set.add does.
	 */
	public KafkaProducerProperties addSender(Sender sender) {
		if (sender != null) {
			this.senders = ObjectHelper.useOrDefault(this.senders, HashSet::new);
			this.senders.add(sender);
		}
		return this;
	}
	
	/**
	 * Renders customProducerClass, defaultSender, instanceIdEncrypted and senders under the label
	 * ProducerProperties; customProperties is not included. The Sender values print through
	 * Sender.toString.
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProducerProperties [");
		builder.append("customProducerClass=").append(customProducerClass).append(", ");
		builder.append("defaultSender=").append(defaultSender).append(", ");
		builder.append("instanceIdEncrypted=").append(instanceIdEncrypted).append(", ");
		builder.append("senders=").append(senders);
		builder.append("]");
		return builder.toString();
	}	
	
	/**
	 * Reply settings that a Topic carries through Topic.setReply, built with the same chained
	 * setters and Lombok getters.
	 */
	@Getter
	public static class Reply implements Serializable {
		
		private static final long serialVersionUID = 5405925286435706409L;

		private KafkaConsumerProperties.Container container;
		
		private TimeValue defaultTimeout;		
		
		private Integer phase;
		
		// Callback to invoke when receiving a reply containing an exception
		private transient Object replyErrorChecker;
		

		// If true, a unique subscription for the reply topic is used for all replies. 
		// Otherwise a unique topic is used for each reply
		private Boolean sharedReplyTopic;

		
		// Remove unused topics
		private Boolean removeUnusedTopics;		
		
		// A task scheduler for container idle checks
		private transient Object scheduler;
		
		public Reply setContainer(KafkaConsumerProperties.Container container) {
			this.container = container;
			return this;
		}
		
		public Reply setDefaultTimeout(TimeValue defaultTimeout) {
			this.defaultTimeout = defaultTimeout;
			return this;
		}
		
		public Reply setPhase(Integer phase) {
			this.phase = phase;
			return this;
		}
		
		/**
		 * The value is typed Object and kept in a transient field, so Java serialization does not
		 * write it and it reads back as null after deserialization; the same holds for
		 * setScheduler.
		 */
		public Reply setReplyErrorChecker(Object replyErrorChecker) {
			this.replyErrorChecker = replyErrorChecker;
			return this;
		}

		
		public Reply setSharedReplyTopic(Boolean sharedReplyTopic) {
			this.sharedReplyTopic = sharedReplyTopic;
			return this;
		}

		public Reply setRemoveUnusedTopics(Boolean removeUnusedTopics) {
			this.removeUnusedTopics = removeUnusedTopics;
			return this;
		}

		public Reply setScheduler(Object scheduler) {
			this.scheduler = scheduler;
			return this;
		}
		
		/**
		 * Only container, defaultTimeout, phase and sharedReplyTopic are printed;
		 * replyErrorChecker, removeUnusedTopics and scheduler do not appear.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Reply [");
			builder.append("container=").append(container).append(", ");
			builder.append("defaultTimeout=").append(defaultTimeout).append(", ");
			builder.append("phase=").append(phase).append(", ");
			builder.append("sharedReplyTopic=").append(sharedReplyTopic);
			builder.append("]");
			return builder.toString();
		}
	}
	
	/**
	 * Pairs a topic name with optional Reply settings. Topic has no equals or hashCode, so
	 * Sender.topics keeps two Topic objects with the same name as separate entries.
	 */
	@Getter
	public static class Topic implements Serializable {
		
		private static final long serialVersionUID = -545458542639405607L;
		
		private String name;
		private Reply reply;
		
		public Topic setName(String name) {
			this.name = name;
			return this;
		}
		
		public Topic setReply(Reply reply) {
			this.reply = reply;
			return this;
		}
		
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Topic [");
			builder.append("name=").append(name).append(", ");
			builder.append("reply=").append(reply);
			builder.append("]");
			return builder.toString();
		}
	
	}
	
	/**
	 * Settings for one sender: producer configs, key and value types, serializers, converters,
	 * metrics, transaction options and the topics it may send to. Every field typed Object, and
	 * configs, is transient, so a serialized Sender keeps only its Class, Boolean, TimeValue,
	 * String, StringMap, Set and Map<String, String> fields.
	 */
	@Getter
	public static class Sender implements Serializable {
		private static final long serialVersionUID = 5145311431681377584L;
		
		// Custom sender class
		private Class<?> customSenderClass;
		
		// Custom properties
		private StringMap customProperties;
				
		// Producer configuration, See ProducerProperties class
		// Default value: null
		private transient Map<String, Object> configs;
		
		// Default producer key type
		private Class<?> keyType;

		// Default producer value type
		private Class<?> valueType;
		
		//Available topics, if exist, and send topic name is provided, if not will use default topic name
		private Set<Topic> topics;
		
		private Boolean configureSerializers;
		
		// Serializer class for keys
		private transient Object keySerializer;
		
		// The key serializer strategy. Callback for providing a custom key serializer.
		private transient Object keySerializerSupplier;
		
		// Time after which producer no longer to be reused
		private TimeValue maxAge;
		
		// Time reference for physical producer close		
		private TimeValue physicalCloseTimeout;
		
		// Specific producer instances for each thread or one producer instance 
		// for all thread. If true, use specific	
		private Boolean producerPerThread;
		
		private transient Object transactionIdSuffixStrategy;
			
		// Serializer class for values
		private transient Object valueSerializer;
		
		// The value serializer strategy. Callback for providing a custom value serializer.
		private transient Object valueSerializerSupplier;
		
		// Flush after send
		private Boolean autoFlush;
		
		// Boolean property that indicates whether non-transactional KafkaTemplate operations are allowed. 
		private Boolean allowNonTransactional;
		
		private TimeValue closeTimeout;
		
		// Consumer factory
		private transient Object consumerFactory;
		
		// Record message converter
		private transient Object recordMessageConverter;
		
		// Message converter that can use both the sendAndReceive method 
		// and the @KafkaListener return type.
		private transient Object smartMessageConverter;
		
		// If true, enables Micrometer timers
		private Boolean micrometerEnabled;
		
		// Custom tags for the Micrometer timers
		private Map<String, String> micrometerTags;
		
		// Use this tags provider for timer of KafkaTemplate
		private transient Object micrometerTagsProvider;

		// Observation convention
		private transient Object observationConvention;
		
		// If true and observation registry is available, enables Micrometer observations
		private Boolean observationEnabled;
		
		// Producer interceptor
		private transient Object producerInterceptor;
		
		// Producer listener
		private transient Object producerListener;
		
		// When provided, overrides the transactionIdPrefix specified on the DefaultKafkaProducerFactory
		private String transactionIdPrefix;
		
		public Sender setCustomSenderClass(Class<?> customSenderClass) {
			this.customSenderClass = customSenderClass;
			return this;
		}
		
		public Sender setCustomProperties(StringMap customProperties) {
			this.customProperties = customProperties;
			return this;
		}
		
		
		/**
		 * Stored by reference. The map is transient, so neither it nor its entries survive Java
		 * serialization.
		 */
		public Sender setConfigs(Map<String, Object> configs) {
			this.configs = configs;
			return this;
		}
		
		/**
		 * A null name is ignored, but a null value is passed through to put. The field is
		 * reassigned to ObjectHelper.useOrDefault(configs, HashMap::new) before the put. A
		 * repeated name replaces its earlier value: putConfig("acks", "1") then putConfig("acks",
		 * "all") leaves acks=all.
		 */
		public Sender putConfig(String name, Object value) {
			if (name != null) {
				this.configs = ObjectHelper.useOrDefault(this.configs, HashMap::new);
				this.configs.put(name, value);
			}
			return this;
		}
		
		public Sender setKeyType(Class<?> keyType) {
			this.keyType = keyType;
			return this;
		}
		
		public Sender setValueType(Class<?> valueType) {
			this.valueType = valueType;
			return this;
		}
		

		public Sender setTopics(Set<Topic> topics) {
			this.topics = topics;
			return this;
		}
		
		/**
		 * A null topic is skipped. The set is obtained the same way as in addSender of the outer
		 * class, and because Topic compares by identity, only re-adding the same object is a
		 * no-op.
		 */
		public Sender addTopic(Topic topic) {
			if (topic != null) {
				this.topics = ObjectHelper.useOrDefault(this.topics, HashSet::new);
				this.topics.add(topic);
			}
			return this;
		}
	
		public Sender setConfigureSerializers(Boolean configureSerializers) {
			this.configureSerializers = configureSerializers;
			return this;
		}
		
		/**
		 * Accepts any object without a type check. The field is transient, so the serializer is
		 * lost when the Sender is serialized, as are the other Object-typed settings below.
		 */
		public Sender setKeySerializer(Object keySerializer) {
			this.keySerializer = keySerializer;
			return this;
		}
		
		public Sender setKeySerializerSupplier(Object keySerializerSupplier) {
			this.keySerializerSupplier = keySerializerSupplier;
			return this;
		}
		
		public Sender setMaxAge(TimeValue maxAge) {
			this.maxAge = maxAge;
			return this;
		}
		
		public Sender setPhysicalCloseTimeout(TimeValue physicalCloseTimeout) {
			this.physicalCloseTimeout = physicalCloseTimeout;
			return this;
		}
		
		public Sender setProducerPerThread(Boolean producerPerThread) {
			this.producerPerThread = producerPerThread;
			return this;
		}
		
		public Sender setTransactionIdSuffixStrategy(Object transactionIdSuffixStrategy) {
			this.transactionIdSuffixStrategy = transactionIdSuffixStrategy;
			return this;
		}
		
		public Sender setValueSerializer(Object valueSerializer) {
			this.valueSerializer = valueSerializer;
			return this;
		}
		
		public Sender setValueSerializerSupplier(Object valueSerializerSupplier) {
			this.valueSerializerSupplier = valueSerializerSupplier;
			return this;
		}
		
		public Sender setAutoFlush(Boolean autoFlush) {
			this.autoFlush = autoFlush;
			return this;
		}
		
		
		public Sender setAllowNonTransactional(Boolean allowNonTransactional) {
			this.allowNonTransactional = allowNonTransactional;
			return this;
		}
		
		public Sender setCloseTimeout(TimeValue closeTimeout) {
			this.closeTimeout = closeTimeout;
			return this;
		}
		
		public Sender setConsumerFactory(Object consumerFactory) {
			this.consumerFactory = consumerFactory;
			return this;
		}
		
		public Sender setRecordMessageConverter(Object recordMessageConverter) {
			this.recordMessageConverter = recordMessageConverter;
			return this;
		}
		
		public Sender setSmartMessageConverter(Object smartMessageConverter) {
			this.smartMessageConverter = smartMessageConverter;
			return this;
		}
		
		
		public Sender setMicrometerEnabled(Boolean micrometerEnabled) {
			this.micrometerEnabled = micrometerEnabled;
			return this;
		}
		
		/**
		 * Unlike configs, this map is not transient, so serializing the Sender also writes it;
		 * that fails with NotSerializableException if the given map's class is not Serializable.
		 */
		public Sender setMicrometerTags(Map<String, String> micrometerTags) {
			this.micrometerTags = micrometerTags;
			return this;
		}
		
		/**
		 * A null name is ignored. The fallback supplier is LinkedHashMap, so tags created here
		 * keep insertion order, unlike the HashMap fallback in putConfig. Putting "env"="dev" then
		 * "env"="prod" leaves one tag, env=prod.
		 */
		public Sender putMicrometerTag(String name, String value) {
			if (name != null) {
				this.micrometerTags = ObjectHelper.useOrDefault(this.micrometerTags, LinkedHashMap::new);
				this.micrometerTags.put(name, value);
			}
			return this;
		}
		
		public Sender setMicrometerTagsProvider(Object micrometerTagsProvider) {
			this.micrometerTagsProvider = micrometerTagsProvider;
			return this;
		}

		public Sender setObservationConvention(Object observationConvention) {
			this.observationConvention = observationConvention;
			return this;
		}
		
		public Sender setObservationEnabled(Boolean observationEnabled) {
			this.observationEnabled = observationEnabled;
			return this;
		}
		
		public Sender setProducerInterceptor(Object producerInterceptor) {
			this.producerInterceptor = producerInterceptor;
			return this;
		}
		
		public Sender setProducerListener(Object producerListener) {
			this.producerListener = producerListener;
			return this;
		}
		
		public Sender setTransactionIdPrefix(String transactionIdPrefix) {
			this.transactionIdPrefix = transactionIdPrefix;
			return this;
		}
		
		/**
		 * Prints five fields; configs, serializers, converters and the metric and transaction
		 * settings are left out, and topics print through Topic.toString.
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("Sender [");
			builder.append("customSenderClass=").append(customSenderClass).append(", ");
			builder.append("keyType=").append(keyType).append(", ");
			builder.append("valueType=").append(valueType).append(", ");
			builder.append("topics=").append(topics).append(", ");
			builder.append("autoFlush=").append(autoFlush);
			builder.append("]");
			return builder.toString();
		}
	}

}

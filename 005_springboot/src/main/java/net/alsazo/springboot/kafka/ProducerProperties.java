/*
 * Holds producer-side Kafka settings as a mutable tree. ProducerProperties has a default Sender,
 * an encryption flag and a set of Senders; each Sender has a config map, key and value types, a
 * set of Topics and many optional settings; each Topic may carry a Reply. Every setter and add/put
 * method returns the receiver, so calls chain. Boxed fields start as null until set, so readers
 * must handle null as well as a value. Fields marked transient are skipped by Java serialization
 * and come back as null after deserialization.
 */
package net.alsazo.springboot.kafka;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import net.alsazo.springboot.object.TimeValue;

@Getter
public class ProducerProperties implements Serializable {
	
	private static final long serialVersionUID = 1365781936056002656L;
	
	/**
	 * Kept apart from senders: setDefaultSender does not add it to that set, so it is only in
	 * senders if also passed to addSender or setSenders.
	 */
	private Sender defaultSender;
		
	/**
	 * Boxed, so it stays null until set, which is distinct from false.
	 */
	private Boolean instanceIdEncrypted;
	
	/**
	 * Null until setSenders or the first non-null addSender call.
	 */
	private Set<Sender> senders;
	
	public ProducerProperties() {
		
	}
	
	public ProducerProperties setDefaultSender(Sender defaultSender) {
		this.defaultSender = defaultSender;
		return this;
	}
	
	public ProducerProperties setInstanceIdEncrypted(Boolean instanceIdEncrypted) {
		this.instanceIdEncrypted = instanceIdEncrypted;
		return this;
	}
	
	/**
	 * Stores the caller's set itself, not a copy, so later addSender calls add into that same set.
	 */
	public ProducerProperties setSenders(Set<Sender> senders) {
		this.senders = senders;
		return this;
	}
	
	/**
	 * A null sender is ignored and the set is created lazily. Sender does not override equals or
	 * hashCode, so duplicates are found by identity only: adding one instance twice keeps one
	 * entry, while two separately built senders with equal fields keep two.
	 */
	public ProducerProperties addSender(Sender sender) {
		if (sender != null) {
			if (senders == null) senders = new HashSet<Sender>();
			senders.add(sender);
		}
		return this;
	}
	
	@Getter
    public static class Sender implements Serializable {
		
		private static final long serialVersionUID = 5145311431681377584L;
		
		/**
		 * Transient, like every Object-typed field below, so serializers, converters, strategies
		 * and this map are not written by Java serialization and are null after a deserialized
		 * copy is read.
		 */
		private transient Map<String, Object> configs;
		private Class<?> keyType;
		private Class<?> valueType;
		private Set<Topic> topics;

		private Boolean configureSerializers;
		private transient Object keySerializer;
		private transient Object keySerializerSupplier;
		private TimeValue maxAge;
		private TimeValue physicalCloseTimeout;
		private Boolean producerPerThread;
		private transient Object transactionIdSuffixStrategy;
		private transient Object valueSerializer;
		private transient Object valueSerializerSupplier;
		
		private Boolean autoFlush;
		private Boolean allowNonTransactional;
		private TimeValue closeTimeout;
		private transient Object consumerFactory;
		private transient Object recordMessageConverter;
		private transient Object smartMessageConverter;
		
		private Boolean micrometerEnabled;
		private Map<String, String> micrometerTags;
		private transient Object micrometerTagsProvider;
		private transient Object observationConvention;
		private Boolean observationEnabled;
		private transient Object producerInterceptor;
		private transient Object producerListener;
		
		private String transactionIdPrefix;
		
		public Sender setConfigs(Map<String, Object> configs) {
			this.configs = configs;
			return this;
		}
		
		/**
		 * A null name is skipped, but a null value is stored because HashMap accepts null values.
		 * A repeated name overwrites: putConfig("acks", "1") then putConfig("acks", "all") leaves
		 * "all".
		 */
		public Sender putConfig(String name, Object value) {
			if (name != null) {
				if (configs == null) configs = new HashMap<String, Object>();
				configs.put(name, value);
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

		/**
		 * Replaces the set reference. Later addTopic calls add into the caller's set.
		 */
		public Sender setTopics(Set<Topic> topics) {
			this.topics = topics;
			return this;
		}
		
		/**
		 * Works like addSender: null is ignored, the set is built lazily, and Topic duplicates are
		 * found by identity because Topic does not override equals or hashCode.
		 */
		public Sender addTopic(Topic topic) {
			if (topic != null) {
				if (topics == null) topics = new HashSet<Topic>();
				topics.add(topic);
			}
			return this;
		}
		
		public Sender setConfigureSerializers(Boolean configureSerializers) {
			this.configureSerializers = configureSerializers;
			return this;
		}
		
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
		
		public Sender setMicrometerTags(Map<String, String> micrometerTags) {
			this.micrometerTags = micrometerTags;
			return this;
		}
		
		/**
		 * Uses a LinkedHashMap, unlike configs, so tags keep the order they were put in. A null
		 * name is skipped and a repeated name replaces its earlier value.
		 */
		public Sender putMicrometerTag(String name, String value) {
			if (name != null) {
				if (micrometerTags == null) micrometerTags = new LinkedHashMap<String, String>();
				micrometerTags.put(name, value);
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
		 * Prints only keyType, valueType and topics. Each topic prints its name and reply, so
		 * configs and serializers never appear in the output.
		 */
		@Override
		public String toString() {
			return "Sender [keyType=" + keyType + ", valueType=" + valueType + ", topics=" + topics + "]";
		}
		
	}
	
	/**
	 * One target topic for a Sender: a name plus an optional Reply. A null reply means no reply
	 * settings were given.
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
			return "Topic [name=" + name + ", reply=" + reply + "]";
		}
	}
	
	/**
	 * Reply-side settings for a Topic: a ConsumerProperties.Container plus header names, timeout,
	 * phase and the shared-topic flag. Its Object-typed fields are transient and are lost on Java
	 * serialization, like those in Sender.
	 */
	@Getter
	public static class Reply implements Serializable {
		
		private static final long serialVersionUID = 5405925286435706409L;
		
		private ConsumerProperties.Container container;
		
		private Boolean autoStartup;
		private Boolean binaryCorrelation;
		private String correlationHeaderName;
		private transient Object correlationIdStrategy;
		private TimeValue defaultReplyTimeout;
		private Integer phase;
		private transient Object replyErrorChecker;
		private String replyPartitionHeaderName;
		private String replyTopicHeaderName;
		private Boolean sharedReplyTopic;
		private transient Object scheduler;
		
		public Reply setContainer(ConsumerProperties.Container container) {
			this.container = container;
			return this;
		}
		
		public Reply setAutoStartup(Boolean autoStartup) {
			this.autoStartup = autoStartup;
			return this;
		}
		
		public Reply setBinaryCorrelation(Boolean binaryCorrelation) {
			this.binaryCorrelation = binaryCorrelation;
			return this;
		}
		
		public Reply setCorrelationHeaderName(String correlationHeaderName) {
			this.correlationHeaderName = correlationHeaderName;
			return this;
		}
		
		public Reply setCorrelationIdStrategy(Object correlationIdStrategy) {
			this.correlationIdStrategy = correlationIdStrategy;
			return this;
		}
		
		public Reply setDefaultReplyTimeout(TimeValue defaultReplyTimeout) {
			this.defaultReplyTimeout = defaultReplyTimeout;
			return this;
		}
		
		public Reply setPhase(Integer phase) {
			this.phase = phase;
			return this;
		}
		
		public Reply setReplyErrorChecker(Object replyErrorChecker) {
			this.replyErrorChecker = replyErrorChecker;
			return this;
		}
		
		public Reply setReplyPartitionHeaderName(String replyPartitionHeaderName) {
			this.replyPartitionHeaderName = replyPartitionHeaderName;
			return this;
		}
		
		public Reply setReplyTopicHeaderName(String replyTopicHeaderName) {
			this.replyTopicHeaderName = replyTopicHeaderName;
			return this;
		}
		
		public Reply setSharedReplyTopic(Boolean sharedReplyTopic) {
			this.sharedReplyTopic = sharedReplyTopic;
			return this;
		} 
		
		public Reply setScheduler(Object scheduler) {
			this.scheduler = scheduler;
			return this;
		}
				
		@Override
		public String toString() {
			// Shows only container and sharedReplyTopic. The other settings do not appear in Topic
			// or Sender output either.
			return "Reply [container=" + container + ", sharedReplyTopic=" + sharedReplyTopic + "]";
		}

	}

}

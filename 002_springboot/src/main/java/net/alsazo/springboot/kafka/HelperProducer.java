/*
 * Builds Spring Kafka producer factories, plain templates and request-reply templates from sender
 * and reply property objects, and records each applied setting as text in a caller-supplied
 * StringMap under "producer.", "sender." or "reply." keys. The validateAndClone overloads check
 * the required members of a parameter object and return a new copy. The factory from
 * createProducerFactory is then passed to createKafkaTemplate or createReplyingKafkaTemplate, and
 * both of those apply the common sender settings through updateKafkaTemplate. Setters that are
 * held as reflective Method fields are usually checked for null before use, so a setting is
 * skipped when that lookup gives no method.
 */
package net.alsazo.springboot.kafka;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.Serializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.GenericMessageListenerContainer;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;
import org.springframework.kafka.support.ProducerListener;
import org.springframework.kafka.support.converter.RecordMessageConverter;
import org.springframework.scheduling.TaskScheduler;

@Slf4j
final class HelperProducer {
	
	/**
	 * All members are static, so the private constructor keeps the class from being instantiated.
	 */
	private HelperProducer() {}
	
	/**
	 * Reflective handles are resolved once, during static initialization, and shared by every call
	 * to the factory methods below.
	 */
	private static final Method getPhase = ObjectHelper.safeMethodOf(
		DefaultKafkaProducerFactory.class, "getPhase", new Class<?>[] {});
	
	private static final Method setConfigureSerializers = ObjectHelper.safeMethodOf(
		DefaultKafkaProducerFactory.class, "setConfigureSerializers", new Class<?>[] { boolean.class });
	
	private static final Method setKeySerializerSupplier = ObjectHelper.safeMethodOf(
		DefaultKafkaProducerFactory.class, "setKeySerializerSupplier", new Class<?>[] { Supplier.class });
	
	private static final Method setValueSerializerSupplier = ObjectHelper.safeMethodOf(
		DefaultKafkaProducerFactory.class, "setValueSerializerSupplier", new Class<?>[] { Supplier.class });
	
	private static final Method getKeySerializer = ObjectHelper.safeMethodOf(
		DefaultKafkaProducerFactory.class, "getKeySerializer", new Class<?>[] {});
	
	private static final Method getValueSerializer = ObjectHelper.safeMethodOf(
		DefaultKafkaProducerFactory.class, "getValueSerializer", new Class<?>[] {});
	
	private static final Method setMicrometerTagsProvider = ObjectHelper.safeMethodOf(
		KafkaTemplate.class, "setMicrometerTagsProvider", new Class<?>[] { Function.class });
	
	private static final Method afterSingletonsInstantiated = ObjectHelper.safeMethodOf(
		KafkaTemplate.class, "afterSingletonsInstantiated", new Class<?>[] {});
	
	/**
	 * Static initializers run in textual order, so this class must stay declared before
	 * setObservationConvention, which uses it as its parameter type. The same holds for the other
	 * class fields that precede their method lookups.
	 */
	private static final Class<?> classKafkaTemplateObservationConvention = ObjectHelper.safeClassOf(
		"org.springframework.kafka.support.micrometer.KafkaTemplateObservationConvention");
	
	private static final Method setObservationConvention = ObjectHelper.safeMethodOf(
		KafkaTemplate.class, "setObservationConvention", new Class<?>[] { classKafkaTemplateObservationConvention });
	
	private static final Method setObservationEnabled = ObjectHelper.safeMethodOf(
		KafkaTemplate.class, "setObservationEnabled", new Class<?>[] { boolean.class });
	
	private static final Class<?> classProducerInterceptor = ObjectHelper.safeClassOf(
		"org.apache.kafka.clients.producer.ProducerInterceptor");
	
	private static final Method setProducerInterceptor = ObjectHelper.safeMethodOf(
		KafkaTemplate.class, "setProducerInterceptor", new Class<?>[] { classProducerInterceptor });
	
	private static final Class<?> classConsumerFactory = ObjectHelper.safeClassOf(
		"org.springframework.kafka.core.ConsumerFactory");
	
	private static final Method setConsumerFactory = ObjectHelper.safeMethodOf(
		KafkaTemplate.class, "setConsumerFactory", new Class<?>[] { classConsumerFactory });
	
	private static final Class<?> classSmartMessageConverter = ObjectHelper.safeClassOf(
		"org.springframework.messaging.converter.SmartMessageConverter");
	
	private static final Method setMessagingConverter = ObjectHelper.safeMethodOf(
		KafkaTemplate.class, "setMessagingConverter", new Class<?>[] { classSmartMessageConverter });
	
	private static final Method setReplyErrorChecker = ObjectHelper.safeMethodOf(
		ReplyingKafkaTemplate.class, "setReplyErrorChecker", new Class<?>[] { Function.class });
	
	/**
	 * Checks run from the outer object inward, so param and param.client are known to be non-null
	 * before their getters are called. The first failure throws with the path of the missing
	 * member. The result is a new KafkaProducerParam filled by FrameworkHelper.copyProperties, so
	 * this method does not change the argument.
	 */
	static KafkaProducerParam validateAndClone(final KafkaProducerParam param) {
		ErrorHelper.throwNull(param,                               () -> "param required");
		ErrorHelper.throwNull(param.getProducer(),                 () -> "param.producer required");
		ErrorHelper.throwNull(param.getClient(),                   () -> "param.client required");
		ErrorHelper.throwBlank(param.getClient().getBootstrapServers(), () -> "param.client.bootstrapServers required");
		ErrorHelper.throwNull(param.getAdmin(),                    () -> "param.admin required");
		ErrorHelper.throwNull(param.getApplicationContext(),       () -> "param.applicationContext required");
		KafkaProducerParam newParam = new KafkaProducerParam();
		FrameworkHelper.copyProperties(param, newParam);
		return newParam;
	}
	
	/**
	 * Sender variant of the check above. It also requires the sender's key and value types, which
	 * createProducerFactory passes to HelperCommon.createSerializer, and a non-blank topic name.
	 */
	static KafkaSenderParam validateAndClone(final KafkaSenderParam param) {
		ErrorHelper.throwNull(param,                              () -> "param required");
		ErrorHelper.throwNull(param.getClient(),                  () -> "param.client required");
		ErrorHelper.throwBlank(param.getClient().getBootstrapServers(), () -> "param.client.bootstrapServers required");
		ErrorHelper.throwNull(param.getAdmin(),                   () -> "param.admin required");
		ErrorHelper.throwNull(param.getSender(),                  () -> "param.sender required");
		ErrorHelper.throwNull(param.getSender().getKeyType(),     () -> "param.sender.keyType required");
		ErrorHelper.throwNull(param.getSender().getValueType(),   () -> "param.sender.valueType required");
		ErrorHelper.throwNull(param.getTopic(),                   () -> "param.topic required");
		ErrorHelper.throwBlank(param.getTopic().getName(),        () -> "param.topic.name required");
		ErrorHelper.throwNull(param.getApplicationContext(),      () -> "param.applicationContext required");
		KafkaSenderParam newParam = new KafkaSenderParam();
		FrameworkHelper.copyProperties(param, newParam);
		return newParam;
	}
	
	/**
	 * The topic argument must be non-null because equals is called on it. A record with a null or
	 * different topic fails the check, and both names appear in the error text.
	 */
	static <K, V> void checkTopic(final String topic, final ProducerRecord<K, V> message) {
		ErrorHelper.throwIf(!topic.equals(message.topic()), () -> StringHelper.format(
			"Invalid topic: {} != {}", topic, message.topic()
		));
	}
	
	@SuppressWarnings("unchecked")
	static <K, V> void setRecordHeaders(final ProducerRecord<K, V> message, final Header ...headers) {
		// A null varargs array, which callers get only by passing null explicitly, adds nothing.
		// Otherwise each header is appended in the given order, and Kafka headers keep repeated
		// keys rather than replacing them.
		if (headers != null) {
			for (Header header : headers) {
				message.headers().add(header);
			}
		}
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <K, V> ProducerFactory<K, V> createProducerFactory(final KafkaSenderParam param, final StringMap properties) {
		ClientProperties          client = param.getClient();
		KafkaProducerProperties.Sender sender = param.getSender();
		// The declared key and value types pick the default serializers. An explicit serializer
		// object set further down replaces these.
		Serializer<K>        keySerializer    = (Serializer<K>) HelperCommon.createSerializer(sender.getKeyType(), param.getBinarySerializer(), param.getDataMapper());
		Serializer<V>        valueSerializer  = (Serializer<V>) HelperCommon.createSerializer(sender.getValueType(), param.getBinarySerializer(), param.getDataMapper());
		// A new HashMap is made so the put and remove below change only this map. A missing
		// configs map becomes an empty one.
		Map<String, Object>  configs          = ObjectHelper.callOrElse(
			null != sender.getConfigs(),
			() -> new HashMap<>((Map) sender.getConfigs()), 
			() -> new HashMap<>()
		);
		// The client's bootstrap servers override any value found in sender.configs.
		configs.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		// Serializer instances go to the constructor, so class-name entries for key and value
		// serializers are dropped from the configs.
		configs.remove(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG);
		configs.remove(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG);
		
		DefaultKafkaProducerFactory<K, V> dkpf = new DefaultKafkaProducerFactory<>(configs, keySerializer, valueSerializer);
		
		Boolean configureSerializers = sender.getConfigureSerializers();
		// Boolean.TRUE.equals turns the non-null wrapper into a primitive for the reflective call.
		ObjectHelper.runIf(configureSerializers != null && setConfigureSerializers != null, () -> {
			boolean value = Boolean.TRUE.equals(configureSerializers);
			ObjectHelper.safeInvokeMethod(setConfigureSerializers, dkpf, value);
			properties.put("producer.configureSerializers", "" + value);
		});
		
		Object keySerializerObj = HelperCommon.getObjectByType(sender.getKeySerializer(), Serializer.class);
		// An explicitly configured key serializer object replaces the one made from keyType.
		ObjectHelper.runIf(keySerializerObj != null, () -> dkpf.setKeySerializer((Serializer<K>)keySerializerObj));
		
		Object keySerializerSupplier = HelperCommon.getObjectByType(sender.getKeySerializerSupplier(), Supplier.class);
		ObjectHelper.runIf(keySerializerSupplier != null && setKeySerializerSupplier != null, () ->
			ObjectHelper.safeInvokeMethod(setKeySerializerSupplier, dkpf, keySerializerSupplier)
		);
		
		TimeValue maxAge = sender.getMaxAge(); 
		// Only a positive max age is applied. The TimeValue converts to a Duration through
		// nanoseconds, and Duration.toString records, for example, five minutes as PT5M.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(maxAge), () -> {
			Duration duration = Duration.ofNanos(maxAge.toNanos());
			dkpf.setMaxAge(duration);
			properties.put("producer.maxAge", duration.toString());
		});
		
		TimeValue physicalCloseTimeout = sender.getPhysicalCloseTimeout();
		// The factory takes whole seconds, and intValue truncates. A positive timeout under one
		// second, such as 500 ms, gives 0 and is raised to 1 by Math.max.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(physicalCloseTimeout), () -> 
			dkpf.setPhysicalCloseTimeout(Math.max(1, physicalCloseTimeout.toSeconds().intValue()))
		);
		
		Boolean producerPerThread = sender.getProducerPerThread(); 
		ObjectHelper.runIf(producerPerThread != null, () -> {
			dkpf.setProducerPerThread(producerPerThread);
			properties.put("producer.producerPerThread", producerPerThread.toString());
		});
		
		// As with the key, an explicit value serializer object overrides the type-derived one from
		// the constructor.
		Object valueSerializerObj = HelperCommon.getObjectByType(sender.getValueSerializer(), Serializer.class);
		ObjectHelper.runIf(valueSerializerObj != null, () -> dkpf.setValueSerializer((Serializer<V>)valueSerializerObj));
		
		Object valueSerializerSupplier = HelperCommon.getObjectByType(sender.getValueSerializerSupplier(), Supplier.class);
		ObjectHelper.runIf(valueSerializerSupplier != null && setValueSerializerSupplier != null, () ->
			ObjectHelper.safeInvokeMethod(setValueSerializerSupplier, dkpf, valueSerializerSupplier)
		);
		
		// The factory is read back rather than the local variables, so the recorded serializer is
		// whichever one it ended up with after the overrides above.
		Object dkpfKeySerializer = ObjectHelper.safeInvokeMethod(getKeySerializer, dkpf);
		ObjectHelper.runIf(dkpfKeySerializer != null, () -> 
			properties.put("producer.keySerializer", dkpfKeySerializer.getClass().getName())
		);
		
		ObjectHelper.runIf(dkpf.getKeySerializerSupplier() != null, () -> 
			properties.put("producer.keySerializerSupplier", dkpf.getKeySerializerSupplier().getClass().getName())
		);
		
		// String concatenation records a null result as the text "null" instead of skipping the
		// entry.
		properties.put("producer.phase", "" + ObjectHelper.safeInvokeMethod(getPhase, dkpf));
		
		ObjectHelper.runIf(dkpf.getPhysicalCloseTimeout() != null, () -> 
			properties.put("producer.physicalCloseTimeout", dkpf.getPhysicalCloseTimeout().toString())
		);
		
		ObjectHelper.runIf(dkpf.getTransactionIdPrefix() != null,  () -> 
			properties.put("producer.transactionIdPrefix", dkpf.getTransactionIdPrefix())
		);
		
		Object dkpfValueSerializer = ObjectHelper.safeInvokeMethod(getValueSerializer, dkpf);
		ObjectHelper.runIf(dkpfValueSerializer != null, () -> 
			properties.put("producer.valueSerializer", dkpfValueSerializer.getClass().getName())
		);
		
		ObjectHelper.runIf(dkpf.getValueSerializerSupplier() != null, () -> 
			properties.put("producer.valueSerializerSupplier", dkpf.getValueSerializerSupplier().getClass().getName())
		);
		
		// Each effective config entry is recorded under a bracketed key, e.g.
		// producer.config['bootstrap.servers'].
		ObjectHelper.runIf(dkpf.getConfigurationProperties() != null, () -> {
			for (Map.Entry<String, Object> entry : dkpf.getConfigurationProperties().entrySet()) {
				properties.put("producer.config['" + entry.getKey() + "']",  "" + entry.getValue());
			}
		});
		
		return dkpf;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <K, V> KafkaTemplate<K, V> createKafkaTemplate(final ProducerFactory<K, V> producerFactory, final KafkaSenderParam param, final StringMap properties) {
		KafkaProducerProperties.Sender sender = param.getSender();
		KafkaTemplate<K, V> template = new KafkaTemplate<>(producerFactory, Boolean.TRUE.equals(sender.getAutoFlush()));
		// The raw cast lets the typed template reach the raw-typed shared helper.
		updateKafkaTemplate((KafkaTemplate)template, sender, properties);
		
		// Invoked after all sender settings are applied, so the template's post-initialization
		// step sees the final configuration.
		ObjectHelper.safeInvokeMethod(afterSingletonsInstantiated, template);
		
		return template;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <K, V> KafkaTemplate<K, V> updateKafkaTemplate(final KafkaTemplate template, final KafkaProducerProperties.Sender sender, final StringMap properties) {
		// Only recorded here, because the constructor already received the auto-flush flag.
		properties.put("sender.autoFlush", "" + Boolean.TRUE.equals(sender.getAutoFlush()));
		ObjectHelper.runIf(sender.getAllowNonTransactional() != null, () -> {
			template.setAllowNonTransactional(sender.getAllowNonTransactional());
			properties.put("sender.allowNonTransactional", sender.getAllowNonTransactional().toString());
		});
		
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(sender.getCloseTimeout()), () -> {
			Duration duration = Duration.ofNanos(sender.getCloseTimeout().toNanos());
			template.setCloseTimeout(duration);
			properties.put("sender.closeTimeout", duration.toString());
		});
		
		// The expected type is the class resolved by name at initialization, matching the
		// parameter type of the reflective setter.
		Object consumerFactory = HelperCommon.getObjectByType(sender.getConsumerFactory(), classConsumerFactory);
		ObjectHelper.runIf(consumerFactory != null && setConsumerFactory != null, () -> {
			ObjectHelper.safeInvokeMethod(setConsumerFactory, template, consumerFactory);
			properties.put("sender.consumerFactory", consumerFactory.getClass().getName());
		});
		
		RecordMessageConverter recordMessageConverter = HelperCommon.getObjectByType(sender.getRecordMessageConverter(), RecordMessageConverter.class);
		ObjectHelper.runIf(recordMessageConverter != null, () -> {
			template.setMessageConverter(recordMessageConverter);
			properties.put("sender.recordMessageConverter", recordMessageConverter.getClass().getName());
		});
		
		Object smartMessageConverter = HelperCommon.getObjectByType(sender.getSmartMessageConverter(), classSmartMessageConverter);
		ObjectHelper.runIf(smartMessageConverter != null && setMessagingConverter != null, () -> {
			ObjectHelper.safeInvokeMethod(setMessagingConverter, template, smartMessageConverter);
			properties.put("sender.smartMessageConverter", smartMessageConverter.getClass().getName());
		});
		
		ObjectHelper.runIf(sender.getMicrometerEnabled() != null, () -> {
			template.setMicrometerEnabled(sender.getMicrometerEnabled());
			properties.put("sender.micrometerEnabled", sender.getMicrometerEnabled().toString());
		});
		
		// The tags are applied but not added to properties, unlike most other settings.
		ObjectHelper.runIf(sender.getMicrometerTags() != null, () -> template.setMicrometerTags(sender.getMicrometerTags()));
		
		// The resulting Function is used through an unchecked assignment, so its element types are
		// not verified here.
		Function<ProducerRecord<?, ?>, Map<String, String>> micrometerTagsProvider = HelperCommon.getObjectByType(sender.getMicrometerTagsProvider(), Function.class);
		ObjectHelper.runIf(micrometerTagsProvider != null && setMicrometerTagsProvider != null, () -> 
			ObjectHelper.safeInvokeMethod(setMicrometerTagsProvider, template, micrometerTagsProvider)
		);
		
		Object observationConvention = HelperCommon.getObjectByType(sender.getObservationConvention(), classKafkaTemplateObservationConvention);
		ObjectHelper.runIf(observationConvention != null && setObservationConvention != null, () -> 
			ObjectHelper.safeInvokeMethod(setObservationConvention, template, observationConvention)
		);
		
		// As with configureSerializers, the non-null wrapper is unboxed through
		// Boolean.TRUE.equals before the reflective call.
		ObjectHelper.runIf(sender.getObservationEnabled() != null && setObservationEnabled != null, () -> {
			boolean value = Boolean.TRUE.equals(sender.getObservationEnabled());
			ObjectHelper.safeInvokeMethod(setObservationEnabled, template, value);
			properties.put("sender.observationEnabled", "" + value);
		});
		
		Object producerInterceptor = HelperCommon.getObjectByType(sender.getProducerInterceptor(), classProducerInterceptor);
		ObjectHelper.runIf(producerInterceptor != null && setProducerInterceptor != null, () -> {
			ObjectHelper.safeInvokeMethod(setProducerInterceptor, template, producerInterceptor);
			properties.put("sender.producerInterceptor", producerInterceptor.getClass().getName());
		});
		
		ProducerListener<K, V> producerListener = HelperCommon.getObjectByType(sender.getProducerListener(), ProducerListener.class);
		ObjectHelper.runIf(producerListener != null, () -> {
			template.setProducerListener(producerListener);
			properties.put("sender.producerListener", producerListener.getClass().getName());
		});
		
		ObjectHelper.runIf(sender.getTransactionIdPrefix() != null, () -> {
			template.setTransactionIdPrefix(sender.getTransactionIdPrefix());
			properties.put("sender.transactionIdPrefix", sender.getTransactionIdPrefix());
		});
		return (KafkaTemplate<K, V>)template;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	static <K, V, R> ReplyingKafkaTemplate<K, V, R> createReplyingKafkaTemplate(
			final ProducerFactory<K, V> producerFactory, final KafkaProducerProperties.Sender sender,
			final KafkaProducerProperties.Reply reply,
			final GenericMessageListenerContainer<K, R> messageListenerContainer,
			final StringMap properties
	) {
		
		KafkaConsumerProperties.Container container = reply.getContainer();
		
		// prepareDefault is called on whichever header is used, including one the container
		// supplied.
		KafkaHeader header = ObjectHelper.<KafkaHeader>useOrDefault(container.getHeader(), KafkaHeader::new)
			.prepareDefault();
		
		// The reply scheduler is passed to the constructor here and may also be set as the task
		// scheduler further down.
		ReplyingKafkaTemplate<K, V, R> template = new InternalReplyingKafkaTemplate<>(
			producerFactory, messageListenerContainer, Boolean.TRUE.equals(sender.getAutoFlush()), reply.getScheduler()
		);
		updateKafkaTemplate((KafkaTemplate)template, sender, properties);
		
		ObjectHelper.runIf(container.getAutoStartup() != null, () -> {
			template.setAutoStartup(container.getAutoStartup());
			properties.put("reply.autoStartup", container.getAutoStartup().toString());
		});
		
		// The correlation, reply-partition and reply-topic header names are always set and
		// recorded, unlike the optional settings.
		template.setCorrelationHeaderName(header.getCorrelationId());
		properties.put("reply.correlationHeaderName", header.getCorrelationId());
		
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(reply.getDefaultTimeout()), () -> {
			Duration duration = Duration.ofNanos(reply.getDefaultTimeout().toNanos());
			template.setDefaultReplyTimeout(duration);
			// This records the TimeValue's own text, not the Duration text used for the other
			// timeouts.
			properties.put("reply.defaultReplyTimeout", reply.getDefaultTimeout().toString());
		});
		
		ObjectHelper.runIf(reply.getPhase() != null, () -> {
			template.setPhase(reply.getPhase());
			properties.put("reply.phase", reply.getPhase().toString());
		});
		
		Function<ConsumerRecord<?, ?>, Exception> replyErrorChecker = HelperCommon.getObjectByType(reply.getReplyErrorChecker(), Function.class);
		ObjectHelper.runIf(replyErrorChecker != null && setReplyErrorChecker != null, () -> {
			ObjectHelper.safeInvokeMethod(setReplyErrorChecker, template, replyErrorChecker);
			properties.put("reply.replyErrorChecker", replyErrorChecker.getClass().getName());
		});
		
		template.setReplyPartitionHeaderName(header.getReplyPartition());
		properties.put("reply.replyPartitionHeaderName", header.getReplyPartition());
		
		template.setReplyTopicHeaderName(header.getReplyTopic());
		properties.put("reply.replyTopicHeaderName", header.getReplyTopic());
		
		// The scheduler setting is turned into a TaskScheduler by ObjectHelper.instanceOf with an
		// empty argument array. It is applied only when a non-null instance results.
		TaskScheduler scheduler = ObjectHelper.instanceOf(reply.getScheduler(), TaskScheduler.class, new Object[] {});
		ObjectHelper.runIf(scheduler != null, () -> {
			template.setTaskScheduler(scheduler);
			properties.put("reply.scheduler", scheduler.getClass().getName());
		});
		
		// Defaults to shared: null and TRUE give true, and only an explicit FALSE gives false.
		template.setSharedReplyTopic(!Boolean.FALSE.equals(reply.getSharedReplyTopic()));
		properties.put("reply.sharedReplyTopic", "" + !Boolean.FALSE.equals(reply.getSharedReplyTopic()));
		
		// afterSingletonsInstantiated runs before afterPropertiesSet, and both come after every
		// setter so they see the final configuration.
		ObjectHelper.safeInvokeMethod(afterSingletonsInstantiated, template);
		
		template.afterPropertiesSet();
		
		return template;
	}
	
}

/*
 * Builds the producer side for one sender and keeps it in final fields read through package-level
 * getters. The constructor merges a default sender and a specific sender into a new Sender. It
 * fixes the bootstrap servers from the client and creates key and value serializers from the
 * merged types. createProducerFactory then builds a DefaultKafkaProducerFactory, applies each
 * optional setting only when present, and records the resulting factory state in properties as
 * "producer."-prefixed strings. These strings serve only as a description; the factory itself is
 * what sends.
 */
package net.alsazo.springboot.kafka;

import static org.apache.kafka.clients.producer.ProducerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.producer.ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.Getter;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.ProducerProperties.Sender;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.common.serialization.Serializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.ProducerFactory;

@Getter(AccessLevel.PACKAGE)
final class SenderParams<K, V> {
	
	/**
	 * Filled once, during construction, by createProducerFactory.
	 */
	private final StringMap properties 			= new StringMap();
	
	private final Sender input;
	
	private final Serializer<K> keySerializer;
	
	private final Serializer<V> valueSerializer;
	
	private final ProducerFactory<K, V> producerFactory;
	
	static <K, V> SenderParams<K, V> of(
		ClientProperties client,
		Sender defaultSender,
		Sender sender,		
		BinarySerializer binarySerializer
	) {
		return new SenderParams<>(client, defaultSender, sender, binarySerializer);
	}
	
	private SenderParams(
		ClientProperties client,
		Sender defaultSender,
		Sender sender,		
		BinarySerializer binarySerializer
	) {		
		// The merged values go into a new Sender, so neither input's own fields are reassigned.
		Sender senderInput = new Sender();
		
		FrameworkHelper.copyNonNullProperties(defaultSender, senderInput);
		// Defaults are copied into new maps so that later merging and the config edits below do
		// not write into the default sender's maps; topics start empty and are never taken from
		// the default.
		senderInput.setConfigs(new HashMap<>(ObjectHelper.useOrDefault(senderInput.getConfigs(), HashMap::new)));
		senderInput.setMicrometerTags(new HashMap<>(ObjectHelper.useOrDefault(senderInput.getMicrometerTags(), HashMap::new)));
		senderInput.setTopics(new LinkedHashSet<>());
		
		// The three collection fields are excluded here and merged below. Example: default configs
		// {acks=1, linger.ms=5} plus sender configs {acks=all} gives {acks=all, linger.ms=5}.
		FrameworkHelper.copyNonNullProperties(sender, senderInput, "configs", "micrometerTags", "topics");		
		// sender itself must be non-null, since its getters are called directly.
		ObjectHelper.runIf(sender.getConfigs() != null, () -> senderInput.getConfigs().putAll(sender.getConfigs()));
		ObjectHelper.runIf(sender.getMicrometerTags() != null, () -> senderInput.getMicrometerTags().putAll(sender.getMicrometerTags()));
		ObjectHelper.runIf(sender.getTopics() != null, () -> senderInput.getTopics().addAll(sender.getTopics()));
		
		Map<String, Object> configs = senderInput.getConfigs();
		// Bootstrap servers always come from client, replacing any value in configs.
		configs.put(BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		// Serializer class names are dropped because serializer instances are passed to the
		// factory constructor.
		configs.remove(KEY_SERIALIZER_CLASS_CONFIG);
		configs.remove(VALUE_SERIALIZER_CLASS_CONFIG);
		
		this.input 				= senderInput;
		// Both key and value types must be set on the merged sender.
		this.keySerializer 		= HelperCommon.createSerializer(senderInput.getKeyType(), binarySerializer);
		this.valueSerializer 	= HelperCommon.createSerializer(senderInput.getValueType(), binarySerializer);
		this.producerFactory 	= createProducerFactory();
	}
	
	private ProducerFactory<K, V> createProducerFactory() {
		DefaultKafkaProducerFactory<K, V> factory = new DefaultKafkaProducerFactory<>(
			input.getConfigs(),
			keySerializer,
			valueSerializer
		);

		Boolean configureSerializers = input.getConfigureSerializers();		
		// Optional settings are applied only when set; a null Boolean leaves the factory default.
		ObjectHelper.runIf(configureSerializers != null, () -> {
			factory.setConfigureSerializers(configureSerializers);
			properties.put("producer.configureSerializers", configureSerializers.toString());
		});
		Object keySerializerObj = HelperCommon.getObjectByType(input.getKeySerializer(), Serializer.class);
		// A configured serializer object replaces the one given to the constructor.
		ObjectHelper.runIf(keySerializerObj != null, () -> factory.setKeySerializer((Serializer<K>) keySerializerObj));
		Object keySerializerSupplier = HelperCommon.getObjectByType(input.getKeySerializerSupplier(), Supplier.class);
		ObjectHelper.runIf(keySerializerSupplier != null, () -> factory.setKeySerializerSupplier((Supplier<Serializer<K>>) keySerializerSupplier));
		TimeValue maxAge = input.getMaxAge();
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(maxAge), () -> {
			// Converted through nanoseconds so no precision is lost.
			Duration duration = Duration.ofNanos(maxAge.toNanos());
			factory.setMaxAge(duration);
			properties.put("producer.maxAge", duration.toString());
		});
		TimeValue physicalCloseTimeout = input.getPhysicalCloseTimeout();
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(physicalCloseTimeout),
			() -> factory.setPhysicalCloseTimeout(Math.max(1, physicalCloseTimeout.toSeconds().intValue()))
		);
		 Boolean producerPerThread = input.getProducerPerThread();
		 ObjectHelper.runIf(producerPerThread != null, () -> {
			 factory.setProducerPerThread(producerPerThread);
			 properties.put("producer.producerPerThread", producerPerThread.toString());
		 });
		 Object valueSerializerObj = HelperCommon.getObjectByType(input.getValueSerializer(), Serializer.class);
		 ObjectHelper.runIf(valueSerializerObj != null, () -> factory.setValueSerializer((Serializer<V>) valueSerializerObj));
		 Object valueSerializerSupplier = HelperCommon.getObjectByType(input.getValueSerializerSupplier(), Supplier.class);
		 ObjectHelper.runIf(valueSerializerSupplier != null, () -> factory.setValueSerializerSupplier((Supplier<Serializer<V>>) valueSerializerSupplier));
		 
		 // Throws NullPointerException if either type is missing.
		 properties.put("producer.keyType", input.getKeyType().getName());
		 properties.put("producer.valueType", input.getValueType().getName());
		 properties.put("producer.factory", factory.getClass().getName());
		 ObjectHelper.runIf(factory.getKeySerializer() != null, () -> properties.put("producer.keySerializer", factory.getKeySerializer().getClass().getName()));
		 ObjectHelper.runIf(factory.getKeySerializerSupplier() != null, () -> properties.put("producer.keySerializerSupplier", factory.getKeySerializerSupplier().getClass().getName()));
		 // Read back from the factory after all setters have run, so the recorded values reflect
		 // its effective state, including defaults.
		 properties.put("producer.phase", "" + factory.getPhase());
		 properties.put("producer.physicalCloseTimeout", factory.getPhysicalCloseTimeout().toString());
		 ObjectHelper.runIf(factory.getTransactionIdPrefix() != null, () -> properties.put("producer.transactionIdPrefix", factory.getTransactionIdPrefix()));
		 ObjectHelper.runIf(factory.getValueSerializer() != null, () -> properties.put("producer.valueSerializer", factory.getValueSerializer().getClass().getName()));
		 ObjectHelper.runIf(factory.getValueSerializerSupplier() != null, () -> properties.put("producer.valueSerializerSupplier", factory.getValueSerializerSupplier().getClass().getName()));
		 ObjectHelper.runIf(factory.getConfigurationProperties() != null, () -> {
			 for (Entry<String, Object> entry : factory.getConfigurationProperties().entrySet()) {
				 // One entry per config, for example the key
				 // "producer.config['bootstrap.servers']" holding the servers string.
				 properties.put("producer.config['" + entry.getKey() + "']", "" + entry.getValue());
			 }
			 
		 });
		 return factory;
	}
	
}

/*
 * Merges a default and a specific sender configuration into one effective Sender, builds key and
 * value serializers for its key and value types, and wraps them in a Spring Kafka
 * DefaultKafkaProducerFactory. The constructor does all of this work once, and the getters only
 * hand back the results. Alongside the factory it fills a string map that describes the chosen
 * settings, with every key carrying a "producer." prefix.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Supplier;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.ProducerProperties.Sender;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Serializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.ProducerFactory;

/**
 * All state is set in the constructor, and callers read the merged input, the serializers, the
 * factory and the property summary through package-private getters.
 */
final class SenderParams<K, V> {

	/**
	 * Readable summary of the applied factory settings, filled only by createProducerFactory.
	 */
	private final StringMap properties = new StringMap();
	
	/**
	 * Effective sender settings after merging; its configs map is the one handed to the producer
	 * factory.
	 */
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
		// A fresh Sender receives the defaults first, so the per-sender values copied afterwards
		// take precedence.
		final Sender inputCopy = new Sender();
		FrameworkHelper.copyProperties(defaultSender, inputCopy, true);
		// Copying the default maps into new HashMaps keeps the later putAll calls from writing
		// into the default sender's own maps.
		inputCopy.setConfigs(new HashMap<>(ObjectHelper.useOrDefault(inputCopy.getConfigs(), HashMap::new)));
		inputCopy.setMicrometerTags(new HashMap<>(ObjectHelper.useOrDefault(inputCopy.getMicrometerTags(), HashMap::new)));
		// Topics start empty, so the default sender's topics are not inherited. Only the specific
		// sender's topics end up here, in their original order and with duplicates dropped.
		inputCopy.setTopics(new LinkedHashSet<>());
		// The three collection properties are excluded here because they are merged entry by entry
		// below instead of being replaced.
		FrameworkHelper.copyProperties(sender, inputCopy, true, "configs", "micrometerTags", "topics");
		// On a duplicate key, the specific sender's value overwrites the default one.
		ObjectHelper.runIf(sender.getConfigs() != null, () -> {
			inputCopy.getConfigs().putAll(sender.getConfigs());
		});
		ObjectHelper.runIf(sender.getMicrometerTags() != null, () -> {
			inputCopy.getMicrometerTags().putAll(sender.getMicrometerTags());
		});
		ObjectHelper.runIf(sender.getTopics() != null, () -> {
			inputCopy.getTopics().addAll(sender.getTopics());
		});
		final Map<String, Object> configCopy = inputCopy.getConfigs();
		// The client's bootstrap servers replace any value set in either sender's configs.
		configCopy.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		// Serializers are passed to the factory as instances, so any class-name settings for them
		// are removed from the configs.
		configCopy.remove(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG);
		configCopy.remove(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG);
		input = inputCopy;
		keySerializer = (Serializer<K>) HelperCommon.createSerializer(inputCopy.getKeyType(), binarySerializer, null);
		valueSerializer = (Serializer<V>) HelperCommon.createSerializer(inputCopy.getValueType(), binarySerializer, null);
		// Must run last, because it reads input and both serializer fields.
		producerFactory = createProducerFactory();
	}
	
	private ProducerFactory<K, V> createProducerFactory() {
		final DefaultKafkaProducerFactory<K, V> dkpf = new DefaultKafkaProducerFactory<>(input.getConfigs(), keySerializer, valueSerializer);
		Boolean configureSerializers = input.getConfigureSerializers();
		ObjectHelper.runIf(configureSerializers != null, () -> {
			dkpf.setConfigureSerializers(configureSerializers);
			properties.put("producer.configureSerializers", configureSerializers.toString());
		});
		// Each optional override below is applied only when the helper returns a non-null object;
		// otherwise the serializer given to the constructor stays in place.
		Object keySerializerObj = HelperCommon.getObjectByType(input.getKeySerializer(), Serializer.class);
		ObjectHelper.runIf(keySerializerObj != null, () -> {
			dkpf.setKeySerializer((Serializer<K>) keySerializerObj);
		});
		Object keySerializerSupplier = HelperCommon.getObjectByType(input.getKeySerializerSupplier(), Supplier.class);
		ObjectHelper.runIf(keySerializerSupplier != null, () -> {
			dkpf.setKeySerializerSupplier((Supplier<Serializer<K>>) keySerializerSupplier);
		});
		TimeValue maxAge = input.getMaxAge();
		// Only a positive max age is applied, and its Duration text, such as PT30S, is recorded.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(maxAge), () -> {
			Duration duration = Duration.ofNanos(maxAge.toNanos());
			dkpf.setMaxAge(duration);
			properties.put("producer.maxAge", duration.toString());
		});
		TimeValue physicalCloseTimeout = input.getPhysicalCloseTimeout();
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(physicalCloseTimeout), () -> {
			// The factory takes whole seconds, so a 500 ms timeout truncates to 0 and is raised to
			// 1. A zero or absent timeout leaves the factory default.
			dkpf.setPhysicalCloseTimeout(Math.max(1, physicalCloseTimeout.toSeconds().intValue()));
		});
		Boolean producerPerThread = input.getProducerPerThread();
		ObjectHelper.runIf(producerPerThread != null, () -> {
			dkpf.setProducerPerThread(producerPerThread);
			properties.put("producer.producerPerThread", producerPerThread.toString());
		});
		Object valueSerializerObj = HelperCommon.getObjectByType(input.getValueSerializer(), Serializer.class);
		ObjectHelper.runIf(valueSerializerObj != null, () -> {
			dkpf.setValueSerializer((Serializer<V>) valueSerializerObj);
		});
		Object valueSerializerSupplier = HelperCommon.getObjectByType(input.getValueSerializerSupplier(), Supplier.class);
		ObjectHelper.runIf(valueSerializerSupplier != null, () -> {
			dkpf.setValueSerializerSupplier((Supplier<Serializer<V>>) valueSerializerSupplier);
		});
		
		// The entries from here on are read back from the factory, so they reflect its final
		// state, including its own defaults such as the close timeout.
		properties.put("producer.keyType", input.getKeyType().getName());
		properties.put("producer.valueType", input.getValueType().getName());
		properties.put("producer.factory", dkpf.getClass().getName());
		ObjectHelper.runIf(dkpf.getKeySerializer() != null, () -> {
			properties.put("producer.keySerializer", dkpf.getKeySerializer().getClass().getName());
		});
		ObjectHelper.runIf(dkpf.getKeySerializerSupplier() != null, () -> {
			properties.put("producer.keySerializerSupplier", dkpf.getKeySerializerSupplier().getClass().getName());
		});
		properties.put("producer.physicalCloseTimeout", dkpf.getPhysicalCloseTimeout().toString());
		ObjectHelper.runIf(dkpf.getTransactionIdPrefix() != null, () -> {
			properties.put("producer.transactionIdPrefix", dkpf.getTransactionIdPrefix());
		});
		ObjectHelper.runIf(dkpf.getValueSerializer() != null, () -> {
			properties.put("producer.valueSerializer", dkpf.getValueSerializer().getClass().getName());
		});
		ObjectHelper.runIf(dkpf.getValueSerializerSupplier() != null, () -> {
			properties.put("producer.valueSerializerSupplier", dkpf.getValueSerializerSupplier().getClass().getName());
		});
		ObjectHelper.runIf(dkpf.getConfigurationProperties() != null, () -> {
			for (Map.Entry<String, Object> entry : dkpf.getConfigurationProperties().entrySet()) {
				// Each config entry becomes a key such as producer.config['acks'], and a null
				// value is written as the text "null".
				properties.put("producer.config['" + entry.getKey() + "']",  entry.getValue() + "");
			}
		});
		return dkpf;
	}
	
	StringMap getProperties() {
		return properties;
	}
	
	Sender getInput() {
		return input;
	}
	
	Serializer<K> getKeySerializer() {
		return keySerializer;
	}

	Serializer<V> getValueSerializer() {
		return valueSerializer;
	}	
	
	ProducerFactory<K, V> getProducerFactory() {
		return producerFactory;
	}
	
}

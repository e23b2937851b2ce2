/*
 * Builds one Kafka producer setup by merging a default sender configuration with a specific one,
 * then creating the key and value serializers and a DefaultKafkaProducerFactory from the result.
 * The constructor fixes the merged input first, then the serializers, then the factory, because
 * createProducerFactory reads all three fields. As the factory is configured, a flat StringMap of
 * "producer.*" entries is filled to describe its final settings, and getProperties exposes it.
 * Optional settings are applied only when present, so an unset value leaves the factory's own
 * default in place.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.function.Supplier;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.Serializer;
import org.springframework.kafka.core.DefaultKafkaProducerFactory;
import org.springframework.kafka.core.ProducerFactory;

final class SenderParams<K, V> {
	
	/**
	 * Filled only by createProducerFactory. It is mutable and is returned as is by getProperties.
	 */
	private final StringMap properties = new StringMap();
	private final ProducerProperties.Sender input;
	private final Serializer<K> keySerializer;
	private final Serializer<V> valueSerializer;
	private final ProducerFactory<K, V> producerFactory;
	
	static <K, V> SenderParams<K, V> of(
		ClientProperties client,
		ProducerProperties.Sender defaultSender,
		ProducerProperties.Sender sender,
		BinarySerializer binarySerializer
	) {
		return new SenderParams<>(client, defaultSender, sender, binarySerializer);
	}
	
	private SenderParams(
		ClientProperties client,
		ProducerProperties.Sender defaultSender,
		ProducerProperties.Sender sender,
		BinarySerializer binarySerializer
	) {
		super();
		// The merge target, so neither defaultSender nor sender is changed by the merge below.
		ProducerProperties.Sender inputEi = new ProducerProperties.Sender();
		FrameworkHelper.copyProperties(defaultSender, inputEi, true);
		// Gives inputEi its own maps, empty if the default had none, so the putAll calls below
		// change only these copies.
		inputEi.setConfigs(new HashMap<>(ObjectHelper.useOrDefault(inputEi.getConfigs(), HashMap::new)));
		inputEi.setMicrometerTags(new HashMap<>(ObjectHelper.useOrDefault(inputEi.getMicrometerTags(), HashMap::new)));
		// Topics are not inherited: only the specific sender's topics are kept, in the order its
		// collection yields them.
		inputEi.setTopics(new LinkedHashSet<>());
		
		// These three fields are excluded here because they are merged below, not replaced. For a
		// key present in both configs, the sender's value wins through putAll.
		FrameworkHelper.copyProperties(sender, inputEi, true, "configs", "micrometerTags", "topics");
		ObjectHelper.runIf(sender.getConfigs() != null, () -> inputEi.getConfigs().putAll(sender.getConfigs()));
		ObjectHelper.runIf(sender.getMicrometerTags() != null, () -> inputEi.getMicrometerTags().putAll(sender.getMicrometerTags()));
		ObjectHelper.runIf(sender.getTopics() != null, () -> inputEi.getTopics().addAll(sender.getTopics()));
				
		Map<String, Object> configEi = inputEi.getConfigs();
		// The client's bootstrap servers always override any value from either sender config.
		configEi.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		// The serializer class keys are dropped so that serializers come only from the instances
		// created below and from the factory setters.
		configEi.remove(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG);
		configEi.remove(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG);
		
		input = inputEi;
		keySerializer = HelperCommon.createSerializer(inputEi.getKeyType(), binarySerializer);
		valueSerializer = HelperCommon.createSerializer(inputEi.getValueType(), binarySerializer);
		// Must stay last, because createProducerFactory reads input, keySerializer and
		// valueSerializer.
		producerFactory = createProducerFactory();
	}
	
	@SuppressWarnings("unchecked")
	private ProducerFactory<K, V> createProducerFactory() {
		DefaultKafkaProducerFactory<K, V> dkpf = new DefaultKafkaProducerFactory<>(input.getConfigs(), keySerializer, valueSerializer);
		final Boolean configureSerializers = input.getConfigureSerializers();
		ObjectHelper.runIf(configureSerializers != null, () -> {
			dkpf.setConfigureSerializers(configureSerializers);
			properties.put("producer.configureSerializers", configureSerializers.toString());
		});
		// getObjectByType returns null when nothing usable is configured, and then the serializer
		// given to the constructor stays.
		final Object keySerializerEi = HelperCommon.getObjectByType(input.getKeySerializer(), Serializer.class);
		ObjectHelper.runIf(keySerializerEi != null, () -> dkpf.setKeySerializer((Serializer<K>)keySerializerEi));
		final Object keySerializerSupplier = HelperCommon.getObjectByType(input.getKeySerializerSupplier(), Supplier.class);
		ObjectHelper.runIf(keySerializerSupplier != null, () -> dkpf.setKeySerializerSupplier((Supplier<Serializer<K>>)keySerializerSupplier));
		final TimeValue maxAge = input.getMaxAge();
		// Only a positive maxAge is applied. It is converted through nanoseconds so that no
		// sub-second precision is lost.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(maxAge), () -> {
			Duration duration = Duration.ofNanos(maxAge.toNanos());
			dkpf.setMaxAge(duration);
			properties.put("producer.maxAge", duration.toString());
		});
		final TimeValue physicalCloseTimeout = input.getPhysicalCloseTimeout();
		// The factory takes whole seconds. If a positive timeout converts to 0 seconds, Math.max
		// raises it to 1.
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(physicalCloseTimeout), () -> dkpf.setPhysicalCloseTimeout(Math.max(1, physicalCloseTimeout.toSeconds().intValue())));
		final Boolean producerPerThread = input.getProducerPerThread();
		ObjectHelper.runIf(producerPerThread != null, () -> {
			dkpf.setProducerPerThread(producerPerThread);
			properties.put("producer.producerPerThread", producerPerThread.toString());
		});
		final Object valueSerializerEi = HelperCommon.getObjectByType(input.getValueSerializer(), Serializer.class);
		ObjectHelper.runIf(valueSerializerEi != null, () -> dkpf.setValueSerializer((Serializer<V>)valueSerializerEi));
		final Object valueSerializerSupplier = HelperCommon.getObjectByType(input.getValueSerializerSupplier(), Supplier.class);
		ObjectHelper.runIf(valueSerializerSupplier != null, () -> dkpf.setValueSerializerSupplier((Supplier<Serializer<V>>)valueSerializerSupplier));
		
		
		// From here on, entries are read back from the factory, so they show its effective state,
		// defaults included, not just the input.
		properties.put("producer.keyType", input.getKeyType().getName());
		properties.put("producer.valueType", input.getValueType().getName());
		properties.put("producer.factory", dkpf.getClass().getName());
		ObjectHelper.runIf(dkpf.getKeySerializer() != null, () -> properties.put("producer.keySerializer", dkpf.getKeySerializer().getClass().getName()));
		ObjectHelper.runIf(dkpf.getKeySerializerSupplier() != null, () -> properties.put("producer.keySerializerSupplier", dkpf.getKeySerializerSupplier().getClass().getName()));
        properties.put("producer.phase", dkpf.getPhase() + "");
		properties.put("producer.physicalCloseTimeout", dkpf.getPhysicalCloseTimeout().toString());
		ObjectHelper.runIf(dkpf.getTransactionIdPrefix() != null, () -> properties.put("producer.transactionIdPrefix", dkpf.getTransactionIdPrefix()));
		ObjectHelper.runIf(dkpf.getValueSerializer() != null, () -> properties.put("producer.valueSerializer", dkpf.getValueSerializer().getClass().getName()));
		ObjectHelper.runIf(dkpf.getValueSerializerSupplier() != null, () -> properties.put("producer.valueSerializerSupplier", dkpf.getValueSerializerSupplier().getClass().getName()));
		ObjectHelper.runIf(dkpf.getConfigurationProperties() != null, () -> {
			for (Map.Entry<String, Object> entry : dkpf.getConfigurationProperties().entrySet()) {
				// Each config entry becomes a key such as "producer.config['bootstrap.servers']".
				// Concatenating with "" turns a null value into the text "null".
				properties.put("producer.config['" + entry.getKey() + "']", entry.getValue() + "");
			}
		});
		
        return dkpf;
	}
	
	StringMap getProperties() {
		return properties;
	}
	
	ProducerProperties.Sender getInput() {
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

/*
 * Builds, once in its constructor, what one producer needs. It merges a default sender's settings
 * with a specific sender's, takes bootstrap servers from the client settings and creates key and
 * value serializers from the configured types. It then builds a DefaultKafkaProducerFactory. Along
 * the way it fills a StringMap with "producer."-prefixed descriptive entries, and the getters
 * expose the results.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Map.Entry;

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

	private final StringMap properties = new StringMap();
	private final ProducerProperties.Sender input;
	private final Serializer<K> keySerializer;
	private final Serializer<V> valueSerializer;
	private final ProducerFactory<K, V> producerFactory;
	
	static <K, V> SenderParams<K, V> of(ClientProperties client, ProducerProperties.Sender defaultSender, ProducerProperties.Sender sender, BinarySerializer binarySerializer) {
		return new SenderParams<K, V>(client, defaultSender, sender, binarySerializer);
	}
	
	private SenderParams(
		ClientProperties client, 
		ProducerProperties.Sender defaultSender, 
		ProducerProperties.Sender sender, 
		BinarySerializer binarySerializer
	) {
		final ProducerProperties.Sender inputEi = new ProducerProperties.Sender();
		FrameworkHelper.copyProperties(defaultSender, inputEi, true);
		// Fresh HashMaps mean the putAll merges below change only this copy, never the default
		// sender's maps.
		inputEi.setConfigs(new HashMap<>(ObjectHelper.useOrDefault(inputEi.getConfigs(), HashMap::new)));
		inputEi.setMicrometerTags(new HashMap<>(ObjectHelper.useOrDefault(inputEi.getMicrometerTags(), HashMap::new)));
		// Topics start empty, so the default sender's topics are not inherited. Only the specific
		// sender's are added below, kept in order and without duplicates.
		inputEi.setTopics(new LinkedHashSet<>());
		FrameworkHelper.copyProperties(
			sender, 
			inputEi, 
			true, 
			"configs", 
			"micrometerTags",
			"topics"
		);
		// Sender entries win on equal keys, e.g. default {acks=all} with sender {acks=1,
		// linger.ms=5} gives {acks=1, linger.ms=5}.
		ObjectHelper.runIf(sender.getConfigs() != null, () -> inputEi.getConfigs().putAll(sender.getConfigs()));
		ObjectHelper.runIf(sender.getMicrometerTags() != null, () -> inputEi.getMicrometerTags().putAll(sender.getMicrometerTags()));
		ObjectHelper.runIf(sender.getTopics() != null, () -> inputEi.getTopics().addAll(sender.getTopics()));
		
		final Map<String, Object> configEi = inputEi.getConfigs();
		// Set after the merge, so any bootstrap servers in configs are replaced by the client's.
		configEi.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, client.getBootstrapServers());
		
		// Serializers reach the factory only as instances, so class names in configs are dropped.
		configEi.remove(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG);
		configEi.remove(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG);
		
		this.input = inputEi;
		// input and both serializers must be assigned before createProducerFactory, which reads
		// them. keyType and valueType must be non-null for the getName calls there.
		this.keySerializer = HelperCommon.createSerializer(inputEi.getKeyType(), binarySerializer);
		this.valueSerializer = HelperCommon.createSerializer(inputEi.getValueType(), binarySerializer);
		this.producerFactory = createProducerFactory();
	}
	
	private ProducerFactory<K, V> createProducerFactory() {
		final DefaultKafkaProducerFactory<K, V> dkpf = new DefaultKafkaProducerFactory<>(
			input.getConfigs(),
			keySerializer, 
			valueSerializer
		);
		// A serializer object named in the settings, when it resolves to a Serializer, replaces
		// the type-based key serializer in the factory.
		final Object keySerializerEi = HelperCommon.getObjectByType(input.getKeySerializer(), Serializer.class);
		ObjectHelper.runIf(keySerializerEi != null, () -> dkpf.setKeySerializer((Serializer<K>) keySerializerEi));
		
		// Applied only above zero, e.g. a 30-minute value becomes Duration PT30M, which is also
		// what gets recorded.
		final TimeValue maxAge = input.getMaxAge();
		ObjectHelper.runIf(TimeValue.isGreaterThanZero(maxAge), () -> {
			Duration duration = Duration.ofNanos(maxAge.toNanos());
			dkpf.setMaxAge(duration);
			properties.put("producer.maxAge", duration.toString());
		});
		
		final TimeValue physicalCloseTimeout = input.getPhysicalCloseTimeout();
		// The factory takes an int count of seconds, so this is the value of toSeconds(), at least one.
		ObjectHelper.runIf(
			TimeValue.isGreaterThanZero(physicalCloseTimeout), 
			() -> dkpf.setPhysicalCloseTimeout(Math.max(1, physicalCloseTimeout.toSeconds().intValue()))
		);
		
		// A null leaves the factory's own setting untouched and records nothing.
		final Boolean producerPerThread = input.getProducerPerThread();
		ObjectHelper.runIf(producerPerThread != null, () -> {
			dkpf.setProducerPerThread(producerPerThread);
			properties.put("producer.producerPerThread", producerPerThread.toString());
		});
		
		final Object valueSerializerEi = HelperCommon.getObjectByType(input.getValueSerializer(), Serializer.class);
		ObjectHelper.runIf(valueSerializerEi != null, () -> dkpf.setValueSerializer((Serializer<V>) valueSerializerEi));
		
		properties.put("producer.keyType", input.getKeyType().getName());
		properties.put("producer.valueType", input.getValueType().getName());
		properties.put("producer.factory", dkpf.getClass().getName());
		ObjectHelper.runIf(dkpf.getKeySerializerSupplier() != null, () -> properties.put("producer.keySerializerSupplier", dkpf.getKeySerializerSupplier().getClass().getName()));
		// Recorded even when not set above, as the factory's current value in Duration text form.
		properties.put("producer.physicalCloseTimeout", dkpf.getPhysicalCloseTimeout().toString());
		ObjectHelper.runIf(dkpf.getTransactionIdPrefix() != null, () -> properties.put("producer.transactionIdPrefix", dkpf.getTransactionIdPrefix()));
		ObjectHelper.runIf(dkpf.getValueSerializerSupplier() != null, () -> properties.put("producer.valueSerializerSupplier", dkpf.getValueSerializerSupplier().getClass().getName()));
		// Each config, bootstrap servers included, becomes an entry like producer.config['acks'] =
		// all; a null value is recorded as the text null.
		ObjectHelper.runIf(dkpf.getConfigurationProperties() != null, () -> {
			for (Entry<String, Object> entry : dkpf.getConfigurationProperties().entrySet()) {
				properties.put("producer.config[" + "'" + entry.getKey() + "']", entry.getValue() + "");
			}
		});
		
		return dkpf;
	}
	
	/**
	 * Returns the live map, not a copy.
	 */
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

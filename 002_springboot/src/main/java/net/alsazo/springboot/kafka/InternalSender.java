/*
 * Sends records to the single topic named in its KafkaSenderParam through a KafkaTemplate built by
 * HelperProducer. configure must run before any send or getSenderInfo, since it creates the
 * template and stores the parameters those read. It also records descriptive properties, then
 * sorts them and makes them unmodifiable. Every send overload ends in template.send, and
 * onShutdownBean releases the producer resources.
 */
package net.alsazo.springboot.kafka;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.support.SendResult;

@Slf4j
class InternalSender<K, V> implements KafkaSenderBase, KafkaSender<K, V>, BeanShutdown {
	
	/**
	 * "s" followed by the UUID's 32 hex digits, 33 characters in all; it is new for each instance,
	 * so InternalProducer, which keys senders by this id, gives every rebuilt sender a new id.
	 */
	private final String				id				= "s" + UUID.randomUUID().toString().replace("-", "");
	private KafkaSenderParam 			param;
	private KafkaTemplate<K, V>			template;
	private StringMap 					properties;

	@Override
	public void onShutdownBean() {
		// A sender that was never configured has no template and nothing to release.
		ObjectHelper.runIf(
			template != null,
			() -> {
				template.getProducerFactory().closeThreadBoundProducer();
				template.getProducerFactory().reset();
				template.destroy();
			}
		);
	}

	@Override
	public void configure(KafkaSenderParam input) {
		param 				= HelperProducer.validateAndClone(input);
		// The map is passed to both factory helpers before the sender entries are added, so
		// anything they put in ends up in the same sorted, read-only map.
		properties			= new StringMap();
		final ProducerFactory<K, V> producerFactory = HelperProducer.createProducerFactory(param, properties);
		this.template 		= HelperProducer.createKafkaTemplate(producerFactory, param, properties);
		this.properties.put("sender.isReply", "false");
		this.properties.put("sender.keyType", param.getSender().getKeyType().getName());
		this.properties.put("sender.valueType", param.getSender().getValueType().getName());
		this.properties.put("sender.producer", producerFactory.getClass().getName());
		StringMap.sortKey(this.properties);
		// Replaced by an unmodifiable map, so callers of getSenderProperties cannot change it.
		this.properties = StringMap.unmodifiable(this.properties);
	}

	@Override
	public String getSenderId() {
		return id;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public KafkaInfo.Sender getSenderInfo() {
		// The running state is left null for this plain sender, and each serializer class is null
		// when the factory holds no serializer.
		return new KafkaInfo.Sender() 
				.setIsReply(false) 
				.setIsRunning(null) 
				.setKeySerializer(
					(Class)ObjectHelper.callIf(
						(null != this.template.getProducerFactory().getKeySerializer()), 
						() -> this.template.getProducerFactory().getKeySerializer().getClass()
					)
				) 
				.setKeyType(this.param.getSender().getKeyType()) 
				.setSenderId(this.id) 
				.setTopic(this.param.getTopic().getName()) 
				.setValueSerializer(
					(Class)ObjectHelper.callIf(
						(null != this.template.getProducerFactory().getValueSerializer()), 
						() -> this.template.getProducerFactory().getValueSerializer().getClass()
					)
				)
				.setValueType(this.param.getSender().getValueType());
	}
	
	@Override
	public StringMap getSenderProperties() {
		return properties;
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> message) {
		// A record built by the caller is checked against the configured topic before it is sent.
		HelperProducer.checkTopic(param.getTopic().getName(), message);
		return template.send(message);
	}
	
	@Override
	public CompletableFuture<SendResult<K, V>> send(V value, Header... headers) {
		return send(null, null, null, value, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(K key, V value, Header... headers) {
		return send(null, null, key, value, headers);
	}
	
	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V value, Header... headers) {
		return send(partition, null, key, value, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, Long timestamp, K key, V value, Header... headers) {
		// Always uses the configured topic; a null partition or timestamp is left for the Kafka
		// producer to fill in.
		final ProducerRecord<K, V> message = new ProducerRecord<K, V>(param.getTopic().getName(), partition, timestamp, key, value);
		HelperProducer.setRecordHeaders(message, headers);
		return template.send(message);
	}

	@Override
	public KafkaSender<K, V> getKafkaSender() {
		// Returns itself; InternalProducer stores this under the topic name.
		return this;
	}

}

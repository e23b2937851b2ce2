/*
 * Wraps a Spring KafkaTemplate bound to one fixed topic and sends producer records through it,
 * returning the template's CompletableFuture for each send. A static factory builds it from a
 * topic, a template, the SenderParams that describe its serializers and types, and a property map
 * that describes its setup. Each send overload except the ProducerRecord one builds its record
 * with this sender's topic, attaches the headers through HelperProducer, and hands the record to
 * the template. It has no lifecycle of its own: the template is released only through
 * onShutdownBean.
 */
package net.alsazo.springboot.kafka;

import java.util.concurrent.CompletableFuture;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.object.StringMap;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.SendResult;

/**
 * Plain sender rather than a reply sender: isReply and getInfo's reply flag both report false.
 */
final class InternalSender<K, V> implements KafkaSender<K, V>, SenderManager, BeanShutdown {
	
	private static final Logger log = LoggerFactory.getLogger(InternalSender.class);
	
	private final String topic;
	private final KafkaTemplate<K, V> template;
	private final SenderParams<K, V> senderParams;
	private final StringMap properties;
	
	static <K, V> InternalSender<K, V> of(
		String topic,
		KafkaTemplate<K, V> template,
		SenderParams<K, V> params,
		StringMap properties
	) {
		return new InternalSender<>(topic, template, params, properties);
	}
	
	private InternalSender(
		String topic,
		KafkaTemplate<K, V> template,
		SenderParams<K, V> senderParams,
		StringMap properties
	) {
		super();
		this.topic = topic;
		this.template = template;
		this.senderParams = senderParams;
		// Stored as whatever StringMap.unmodifiable returns, and getProperties hands out that same
		// object.
		this.properties = StringMap.unmodifiable(properties);
	}

	@Override
	public void onShutdownBean() {
		try {
			template.destroy();
		} catch (Exception e) {
			log.warn("InternalSender-{}: {}", topic, e.getMessage());
		}
	}

	@Override
	public KafkaInfo.Sender getInfo() {
		// Built fresh on each call; serializer entries give the classes of the SenderParams
		// serializer instances, and types come from the merged input settings.
		return new KafkaInfo.Sender()
		    .setIsReply(Boolean.FALSE)
		    .setIsRunning(null)
		    .setKeySerializer(senderParams.getKeySerializer().getClass())
		    .setKeyType(senderParams.getInput().getKeyType())
		    .setTopic(topic)
		    .setValueSerializer(senderParams.getValueSerializer().getClass())
		    .setValueType(senderParams.getInput().getValueType());
	}

	@Override
	public StringMap getProperties() {
		return properties;
	}

	@Override
	public boolean isReply() {
		return false;
	}

	@Override
	public boolean isRunning() {
		return false;
	}
	
	@Override
	public void start() {
		
	}
	
	@Override
	public void stop() {
		
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> data) {
		HelperProducer.checkTopic(topic, data);
		return template.send(data);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(V data, Header ... headers) {
		// No key is set, so Kafka's partitioner picks the partition.
		ProducerRecord<K, V> precord = new ProducerRecord<>(topic, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.send(precord);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(K key, V data, Header ... headers) {
		ProducerRecord<K, V> precord = new ProducerRecord<>(topic, key, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.send(precord);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V data, Header ... headers) {
		// A null partition still leaves the choice to the partitioner.
		ProducerRecord<K, V> precord = new ProducerRecord<>(topic, partition, key, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.send(precord);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, Long timestamp, K key, V data, Header ... headers) {
		// A null timestamp lets the producer assign one when it sends.
		ProducerRecord<K, V> precord = new ProducerRecord<>(topic, partition, timestamp, key, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.send(precord);
	}
	
	String getTopic() {
		return topic;
	}
	
	KafkaTemplate<K, V> getTemplate() {
		return template;
	}
	
	SenderParams<K, V> getSenderParams() {
		return senderParams;
	}
	
}

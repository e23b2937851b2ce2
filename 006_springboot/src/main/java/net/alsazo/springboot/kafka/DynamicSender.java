/*
 * Kafka sender for one fixed topic that obtains its delegate from the handler and obtains it again
 * whenever the handler's properties stop being equal to those it was built with. Each send first
 * calls checkSender and then forwards the call unchanged. Because properties starts as null, the
 * first send always fetches a sender.
 */
package net.alsazo.springboot.kafka;

import java.util.concurrent.CompletableFuture;

import net.alsazo.springboot.helper.ErrorHelper;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.support.SendResult;

final class DynamicSender<K, V> implements KafkaSender<K, V> {

	private final KafkaHandler handler;
	private final String topic;
	
	private KafkaProperties properties;
	private KafkaSender<K, V> sender;
	
	
	DynamicSender(KafkaHandler handler, String topic) {
		ErrorHelper.throwNull(handler, "handler required");
		ErrorHelper.throwBlank(topic, "topic required");
		this.handler = handler;
		this.topic = topic;
	}
		
	/**
	 * Synchronized so that the sender and properties fields are replaced together, and concurrent
	 * first calls fetch the sender only once.
	 */
	private synchronized void checkSender() {
		KafkaProperties current = handler.getProperties();
		if (!current.equals(properties)) {
			sender = handler.getSender(topic);
			properties = current;
		}
	}
	
	@Override
	public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> data) {
		checkSender();
		return sender.send(data);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(V data, Header... headers) {
		checkSender();
		return sender.send(data, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(K key, V data, Header... headers) {
		checkSender();
		return sender.send(key, data, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V data, Header... headers) {
		checkSender();
		return sender.send(partition, key, data, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, Long timestamp, K key, V data, Header... headers) {
		checkSender();
		return sender.send(partition, timestamp, key, data, headers);
	}

	
}

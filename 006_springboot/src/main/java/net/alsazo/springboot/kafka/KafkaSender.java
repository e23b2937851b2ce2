/*
 * Typed contract for sending to one topic. The overloads range from a full ProducerRecord down to
 * a value alone, and each returns a future of SendResult.
 */
package net.alsazo.springboot.kafka;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.support.SendResult;

public interface KafkaSender<K, V> {

	CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> record);

	CompletableFuture<SendResult<K, V>> send(V value, Header... headers);

	CompletableFuture<SendResult<K, V>> send(K key, V value, Header... headers);

	CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V value, Header... headers);

	CompletableFuture<SendResult<K, V>> send(Integer partition, Long timestamp, K key, V value, Header... headers);
	
	/**
	 * Provides a ready instance to use in place of null, built by HelperEmpty.
	 */
	static <K, V> KafkaSender<K, V> empty() {
		return HelperEmpty.emptyKafkaSender();
	}
}

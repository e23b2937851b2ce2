/*
 * A sender that also waits for a reply: each sendAndReceive returns a Spring Kafka
 * RequestReplyFuture, built either from a full record or from a value plus headers, with an
 * optional timeout.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.requestreply.RequestReplyFuture;

public interface KafkaSenderReceiver<K, V, R> extends KafkaSender<K, V> {
	
	RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record);
	
	RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record, Duration timeout);
	
	RequestReplyFuture<K, V, R> sendAndReceive(V data, Header... headers);
	
	RequestReplyFuture<K, V, R> sendAndReceive(V data, Duration timeout, Header... headers);
	
	/**
	 * Delegates to HelperEmpty to get an empty instance.
	 */
	static <K, V, R> KafkaSenderReceiver<K, V, R> empty() {
		return HelperEmpty.emptyKafkaSenderReceiver();
	}
}

/*
 * Contract for a KafkaSender that also does request/reply. sendAndReceive hands back a
 * RequestReplyFuture for a reply of type R, while sendAndGet returns the reply ConsumerRecord
 * itself. Each comes in four overloads: a full ProducerRecord or a bare value with headers, each
 * with or without a Duration for the reply timeout.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.SendResult;

public interface ReplyKafkaSender<K, V, R> extends KafkaSender<K, V> {
	
	/**
	 * Takes a caller-built ProducerRecord, so topic, key and partition come from that record.
	 */
	RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record);
	
	/**
	 * Same as the form above, with a reply timeout for this call in place of whatever the
	 * one-argument form uses.
	 */
	RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record, Duration replyTimeout);
	
	/**
	 * The value-only forms take no topic, key or partition, so the implementation decides them.
	 */
	RequestReplyFuture<K, V, R> sendAndReceive(V message, Header... headers);
	
	RequestReplyFuture<K, V, R> sendAndReceive(V message, Duration replyTimeout, Header... headers);
	
	/**
	 * Gives the reply record directly instead of a future.
	 */
	ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> record);
	
	ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> record, Duration replyTimeout);
	
	ConsumerRecord<K, R> sendAndGet(V message, Header... headers);
	
	ConsumerRecord<K, R> sendAndGet(V message, Duration replyTimeout, Header... headers);
	
	/**
	 * Gives an instance to use in place of null. Every send, sendAndReceive and sendAndGet throws
	 * UnsupportedOperationException, so no caller waits on a reply that will never arrive.
	 */
	public static <K, V, R> ReplyKafkaSender<K, V, R> empty() {
		// Builds a new stateless anonymous instance on each call. Any abstract method added to
		// either interface needs a matching throwing method here for this to compile.
		return new ReplyKafkaSender<K, V, R>() {
			public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> record) {
				throw new UnsupportedOperationException();
			}
			public CompletableFuture<SendResult<K, V>> send(V value, Header... headers) {
				throw new UnsupportedOperationException();
			}
			public CompletableFuture<SendResult<K, V>> send(K key, V value, Header... headers) {
				throw new UnsupportedOperationException();
			}
			public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V value, Header... headers) {
				throw new UnsupportedOperationException();
			}
			public CompletableFuture<SendResult<K, V>> send(Integer partition, Long timestamp, K key, V value, Header... headers) {
				throw new UnsupportedOperationException();
			}
			public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record) {
				throw new UnsupportedOperationException();
			}
			public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record, Duration replyTimeout) {
				throw new UnsupportedOperationException();
			}
			public RequestReplyFuture<K, V, R> sendAndReceive(V message, Header... headers) {
				throw new UnsupportedOperationException();
			}
			public RequestReplyFuture<K, V, R> sendAndReceive(V message, Duration replyTimeout, Header... headers) {
				throw new UnsupportedOperationException();
			}
			public ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> record) {
				throw new UnsupportedOperationException();
			}
			public ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> record, Duration replyTimeout) {
				throw new UnsupportedOperationException();
			}
			public ConsumerRecord<K, R> sendAndGet(V message, Header... headers) {
				throw new UnsupportedOperationException();
			}
			public ConsumerRecord<K, R> sendAndGet(V message, Duration replyTimeout, Header... headers) {
				throw new UnsupportedOperationException();
			}
		};
	}

}

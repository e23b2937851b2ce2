/*
 * Applies the same refresh-on-change delegation as the plain sender holder, but to a request-reply
 * sender. Before each send or sendAndReceive it asks the handler for the current timestamp. If
 * that differs from the last one seen, it fetches the topic's sender-receiver again. Callers can
 * therefore hold one instance while the handler swaps the underlying sender-receiver.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.alsazo.springboot.helper.ErrorHelper;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.SendResult;

class HolderSenderReceiver<K, V, R> implements KafkaSenderReceiver<K, V, R> {
	
	private final HolderHandler handler;
	private final String topic;
	private KafkaSenderReceiver<K, V, R> senderReceiver;
	/**
	 * Initial 0L means the first call looks up a sender-receiver when the handler reports any
	 * other timestamp.
	 */
	private Long timestamp = 0L;
	
	HolderSenderReceiver(HolderHandler handler, String topic) {
		ErrorHelper.throwNull(handler, () -> "handler required");
		ErrorHelper.throwBlank(topic, () -> "topic required");
		this.handler = handler;
		this.topic = topic;
	}
	
	/**
	 * The delegate and the stored timestamp are updated together, so later calls under an
	 * unchanged handler timestamp reuse the cached delegate.
	 */
	private void update() {
		Long current = handler.timestamp();
		if (!timestamp.equals(current)) {
			senderReceiver	= handler.senderReceiver(topic);
			timestamp 		= current;
		}
	}
	
	@Override
	public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> data) {
		update();
		return senderReceiver.send(data);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(V data, Header... headers) {
		update();
		return senderReceiver.send(data, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(K key, V data, Header... headers) {
		update();
		return senderReceiver.send(key, data, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V data, Header... headers) {
		update();
		return senderReceiver.send(partition, key, data, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, Long timestamp, K key, V data, Header... headers) {
		update();
		return senderReceiver.send(partition, timestamp, key, data, headers);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> data) {
		update();
		return senderReceiver.sendAndReceive(data);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> data, Duration replyTimeout) {
		update();
		return senderReceiver.sendAndReceive(data, replyTimeout);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(V data, Header... headers) {
		update();
		return senderReceiver.sendAndReceive(data, headers);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(V data, Duration replyTimeout, Header... headers) {
		update();
		return senderReceiver.sendAndReceive(data, replyTimeout, headers);
	}

}

/*
 * Wraps a topic's sender and fetches a fresh one from the handler whenever the handler's timestamp
 * changes, so callers can keep one instance across reconfiguration. Every send overload refreshes
 * first, then delegates its arguments unchanged.
 */
package net.alsazo.springboot.kafka;

import java.util.concurrent.CompletableFuture;

import net.alsazo.springboot.helper.ErrorHelper;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.support.SendResult;

class HolderSender<K, V> implements KafkaSender<K, V> {
	
	private final HolderHandler handler;
	private final String topic;
	private KafkaSender<K, V> sender;
	/**
	 * Starts at 0L, so the first send looks up a sender whenever the handler reports any other
	 * value.
	 */
	private Long timestamp = 0L;
	
	HolderSender(HolderHandler handler, String topic) {
		ErrorHelper.throwNull(handler, () -> "handler required");
		ErrorHelper.throwBlank(topic, () -> "topic required");
		this.handler = handler;
		this.topic = topic;
	}
	
	private void update() {
		Long current = handler.timestamp();
		// Compared with equals, so any change, not only an increase, triggers a new lookup.
		if (!timestamp.equals(current)) {
			sender	 	= handler.sender(topic);
			timestamp 	= current;
		}
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> data) {
		update();
		return sender.send(data);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(V data, Header... headers) {
		update();
		return sender.send(data, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(K key, V data, Header... headers) {
		update();
		return sender.send(key, data, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V data, Header... headers) {
		update();
		return sender.send(partition, key, data, headers);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(Integer partition, Long timestamp, K key, V data, Header... headers) {
		update();
		return sender.send(partition, timestamp, key, data, headers);
	}

}

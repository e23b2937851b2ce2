/*
 * Reply-capable Kafka sender for one fixed topic that fetches its delegate from the handler and
 * fetches it again whenever the handler's properties change. Every public method first calls
 * checkSender and then forwards its arguments unchanged to the current delegate. The delegate and
 * the properties it was built from are the only mutable state, and they are updated together under
 * the object's lock. The first call always fetches a delegate, because properties starts as null.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.alsazo.springboot.helper.ErrorHelper;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.SendResult;

final class DynamicReplySender<K, V, R> implements ReplyKafkaSender<K, V, R> {

	private final KafkaHandler handler;
	private final String topic;
	
	/**
	 * The handler properties the current sender was obtained with. It is null until the first
	 * send.
	 */
	private KafkaProperties properties;
	private ReplyKafkaSender<K, V, R> sender;
	
	DynamicReplySender(KafkaHandler handler, String topic) {
		ErrorHelper.throwNull(handler, "handler required");
		ErrorHelper.throwBlank(topic, "topic required");
		this.handler = handler;
		this.topic = topic;
	}
		
	/**
	 * Compares by equals rather than by identity, so an equal but new properties object does not
	 * cause a refetch. On the first call properties is null, the comparison fails and a sender is
	 * fetched. handler.getProperties() must not return null. The method is synchronized so that
	 * two callers racing after a change fetch the sender only once: the second caller sees the
	 * updated properties.
	 */
	private synchronized void checkSender() {
		KafkaProperties current = handler.getProperties();
		if (!current.equals(properties)) {
			sender = handler.getReplySender(topic);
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

	/**
	 * The request-reply variants refresh the delegate the same way before forwarding, as do the
	 * sendAndGet variants below.
	 */
	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> data) {
		checkSender();
		return sender.sendAndReceive(data);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> data, Duration replyTimeout) {
		checkSender();
		return sender.sendAndReceive(data, replyTimeout);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(V data, Header... headers) {
		checkSender();
		return sender.sendAndReceive(data, headers);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(V data, Duration replyTimeout, Header... headers) {
		checkSender();
		return sender.sendAndReceive(data, replyTimeout, headers);
	}

	@Override
	public ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> data) {
		checkSender();
		return sender.sendAndGet(data);
	}

	@Override
	public ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> data, Duration replyTimeout) {
		checkSender();
		return sender.sendAndGet(data, replyTimeout);
	}

	@Override
	public ConsumerRecord<K, R> sendAndGet(V data, Header... headers) {
		checkSender();
		return sender.sendAndGet(data, headers);
	}

	@Override
	public ConsumerRecord<K, R> sendAndGet(V data, Duration replyTimeout, Header... headers) {
		checkSender();
		return sender.sendAndGet(data, replyTimeout, headers);
	}

}

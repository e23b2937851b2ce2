/*
 * Wraps a Spring ReplyingKafkaTemplate bound to one topic and exposes it as a reply-capable sender
 * with lifecycle hooks. The send methods that take data build a ProducerRecord for the bound
 * topic, while those taking a caller-built record first pass it to HelperProducer.checkTopic.
 * sendAndReceive returns the template's future for the correlated reply. Each sendAndGet calls the
 * matching sendAndReceive and waits through ThreadHelper.getOrThrow. start, stop and isRunning act
 * on the template, and onShutdownBean stops and then destroys it.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ThreadHelper;
import net.alsazo.springboot.object.StringMap;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.SendResult;

final class InternalReplySender<K, V, R> implements ReplyKafkaSender<K, V, R>, SenderManager, BeanShutdown {

	private static final Logger log = LoggerFactory.getLogger(InternalReplySender.class);
	
	private final String topic;
	/**
	 * The template sends requests with value type V and receives replies of type R.
	 * containerParams describes the reply side with types K and R.
	 */
	private final ReplyingKafkaTemplate<K, V, R> template;
	private final SenderParams<K, V> senderParams;
	private final ContainerParams<K, R> containerParams;
	private final StringMap properties;
	
	static <K, V, R> InternalReplySender<K, V, R> of(final String topic, final ReplyingKafkaTemplate<K, V, R> template, final SenderParams<K, V> senderParams, final ContainerParams<K, R> containerParams, final StringMap properties) {
		return new InternalReplySender<>(topic, template, senderParams, containerParams, properties);
	}
	
	private InternalReplySender(final String topic, final ReplyingKafkaTemplate<K, V, R> template, final SenderParams<K, V> senderParams, final ContainerParams<K, R> containerParams, final StringMap properties) {
		this.topic			= topic;
		this.template		= template;
		this.senderParams	= senderParams;
		this.containerParams= containerParams;
		// The given properties are wrapped read-only at construction.
		this.properties		= StringMap.unmodifiable(properties);
	}
	
	@Override 
	public void onShutdownBean() {
		// stop runs before destroy. A failure from either is logged as a warning with the topic
		// and swallowed, so this method does not throw for it.
		try {
			template.stop();
			template.destroy();
		} catch (Exception e) {
			log.warn("InternalReplySender-template-{}: {}", topic, e.getMessage());
		}
	}
	
	@Override
	public KafkaInfo.Sender getInfo() {
		return new KafkaInfo.Sender()
			.setIsReply(isReply())
			.setIsRunning(template.isRunning())
			.setKeySerializer(senderParams.getKeySerializer().getClass())
			.setKeyType(senderParams.getInput().getKeyType())
			.setTopic(topic)
			.setValueSerializer(senderParams.getValueSerializer().getClass())
			.setValueType(senderParams.getInput().getValueType());
	}
	
	@Override public StringMap getProperties() {
		return properties;
	}
	
	/**
	 * Always true, because every instance carries a ReplyingKafkaTemplate.
	 */
	@Override public boolean isReply() {
		return true;
	}
	
	@Override public boolean isRunning() {
		return template.isRunning();
	}
	
	@SuppressWarnings("deprecation")
	@Override public void start() {
		template.start();
	}
	
	@Override public void stop() {
		template.stop();
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(final ProducerRecord<K, V> data) {
		// A caller-built record is checked against the bound topic before sending. The variants
		// below build their record with that topic themselves and skip the check.
		HelperProducer.checkTopic(topic, data);
		return template.send(data);
	}
	
	@Override
	public CompletableFuture<SendResult<K, V>> send(final V data, final Header... headers) {
		final ProducerRecord<K, V> precord = new ProducerRecord<>(topic, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.send(precord);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(final K key, final V data, final Header... headers) {
		final ProducerRecord<K, V> precord = new ProducerRecord<>(topic, key, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.send(precord);
	}
	
	@Override
	public CompletableFuture<SendResult<K, V>> send(final Integer partition, final K key, final V data, final Header... headers) {
		// A null partition leaves the choice of partition to the Kafka producer. Likewise, a null
		// timestamp in the next overload lets the producer assign one.
		final ProducerRecord<K, V> precord = new ProducerRecord<>(topic, partition, key, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.send(precord);
	}

	@Override
	public CompletableFuture<SendResult<K, V>> send(final Integer partition, final Long timestamp, final K key, final V data, final Header... headers) {
		final ProducerRecord<K, V> precord = new ProducerRecord<>(topic, partition, timestamp, key, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.send(precord);
	}
	
	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(final ProducerRecord<K, V> data) {
		HelperProducer.checkTopic(topic, data);
		return template.sendAndReceive(data);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(final ProducerRecord<K, V> data, final Duration replyTimeout) {
		HelperProducer.checkTopic(topic, data);
		return template.sendAndReceive(data, replyTimeout);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(final V data, final Header... headers) {
		final ProducerRecord<K, V> precord = new ProducerRecord<>(topic, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.sendAndReceive(precord);
	}

	@Override
	public RequestReplyFuture<K, V, R> sendAndReceive(final V data, final Duration replyTimeout, final Header... headers) {
		final ProducerRecord<K, V> precord = new ProducerRecord<>(topic, data);
		HelperProducer.setRecordHeaders(precord, headers);
		return template.sendAndReceive(precord, replyTimeout);
	}
	
	@Override
	public ConsumerRecord<K, R> sendAndGet(final ProducerRecord<K, V> data) {
		// Blocks the calling thread on the reply future. The outcome, including any failure, is
		// resolved by ThreadHelper.getOrThrow.
		return ThreadHelper.getOrThrow(sendAndReceive(data));
	}

	@Override
	public ConsumerRecord<K, R> sendAndGet(final ProducerRecord<K, V> data, final Duration replyTimeout) {
		return ThreadHelper.getOrThrow(sendAndReceive(data, replyTimeout));
	}

	@Override
	public ConsumerRecord<K, R> sendAndGet(final V data, final Header... headers) {
		return ThreadHelper.getOrThrow(sendAndReceive(data, headers));
	}

	@Override
	public ConsumerRecord<K, R> sendAndGet(final V data, final Duration replyTimeout, final Header... headers) {
		return ThreadHelper.getOrThrow(sendAndReceive(data, replyTimeout, headers));
	}
	
	/**
	 * Package-private accessors for the values given at construction.
	 */
	String getTopic() {
		return topic;
	}
	
	ReplyingKafkaTemplate<K, V, R> getTemplate() {
		return template;
	}

	SenderParams<K, V> getSenderParams() {
		return senderParams;
	}

	ContainerParams<K, R> getContainerParams() {
		return containerParams;
	}
	
}

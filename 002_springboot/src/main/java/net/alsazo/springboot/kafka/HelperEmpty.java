/*
 * Provides one shared inert implementation each of the Kafka sender, sender-receiver, properties
 * and handler types, handed out through the static empty accessors. Sending methods and property
 * setters throw UnsupportedOperationException. The handler answers with fixed values instead:
 * timestamp 0, the empty properties, and null for the admin client, producer, consumer and every
 * sender lookup.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import net.alsazo.springboot.bean.BeanConfigure;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.context.ApplicationContext;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.SendResult;

final class HelperEmpty {
	
	private HelperEmpty() {}
	
	/**
	 * One exception instance, built when the class loads, is thrown by every unsupported method
	 * here.
	 */
	private static final UnsupportedOperationException UOE = new UnsupportedOperationException();
	
	private static final KafkaProperties EMPTY_KAFKA_PROPERTIES = new EmptyKafkaProperties();
	
	@SuppressWarnings({"rawtypes"})
	private static class EmptyKafkaSender<K, V> implements KafkaSender<K, V> {
		public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> data) {
			throw UOE;
		}
		public CompletableFuture<SendResult<K, V>> send(V data, Header... headers) {
			throw UOE;
		}
		public CompletableFuture<SendResult<K, V>> send(K key, V data, Header... headers) {
			throw UOE;
		}
		public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V data, Header... headers) {
			throw UOE;
		}
		public CompletableFuture<SendResult<K, V>> send(Integer partition, Long timestamp, K key, V data,
				Header... headers) {
			throw UOE;
		}
	};
	
	@SuppressWarnings("rawtypes")
	private static final KafkaSender EMPTY_KAFKA_SENDER = new EmptyKafkaSender<>();;
	
	/**
	 * The single raw instance is cast to whatever K and V the caller asks for; the cast is
	 * unchecked, but no method here reads or returns a K or V value.
	 */
	@SuppressWarnings("unchecked")
	static final <K, V> KafkaSender<K, V> emptyKafkaSender() {
		return EMPTY_KAFKA_SENDER;
	}
	
	/**
	 * Same throwing send overloads as EmptyKafkaSender, plus the request-reply overloads, which
	 * throw as well.
	 */
	private static class EmptyKafkaSenderReceiver<K, V, R> implements KafkaSenderReceiver<K, V, R> {
		public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> data) {
			throw UOE;
		}
		public CompletableFuture<SendResult<K, V>> send(V data, Header... headers) {
			throw UOE;
		}
		public CompletableFuture<SendResult<K, V>> send(K key, V data, Header... headers) {
			throw UOE;
		}
		public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V data, Header... headers) {
			throw UOE;
		}
		public CompletableFuture<SendResult<K, V>> send(Integer partition, Long timestamp, K key, V data,
				Header... headers) {
			throw UOE;
		}
		public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> data) {
			throw UOE;
		}
		public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> data, Duration replyTimeout) {
			throw UOE;
		}
		public RequestReplyFuture<K, V, R> sendAndReceive(V data, Header... headers) {
			throw UOE;
		}
		public RequestReplyFuture<K, V, R> sendAndReceive(V data, Duration replyTimeout, Header... headers) {
			throw UOE;
		}
	};
	
	@SuppressWarnings("rawtypes")
	private static final KafkaSenderReceiver EMPTY_KAFKA_SENDER_RECEIVER = new EmptyKafkaSenderReceiver<>();
	
	@SuppressWarnings("unchecked")
	static final <K, V, R> KafkaSenderReceiver<K, V, R> emptyKafkaSenderReceiver() {
		return EMPTY_KAFKA_SENDER_RECEIVER;
	}
	
	/**
	 * The setters throw so the one instance returned by properties() cannot be altered through
	 * them.
	 */
	private static class EmptyKafkaProperties extends KafkaProperties {

		private static final long serialVersionUID = 7609240900821724632L;
	
		public KafkaProperties setClient(ClientProperties client) {
			throw UOE;
		}
		public KafkaProperties setTopic(KafkaTopicProperties topic) {
			throw UOE;
		}
		
		public KafkaProperties setProducer(KafkaProducerProperties producer) {
			throw UOE;
		}
		
		public KafkaProperties setConsumer(KafkaConsumerProperties consumer) {
			throw UOE;
		}
		
	}
	
	/**
	 * onConfigureBean does nothing, so configuring this bean at startup has no effect.
	 */
	private static class EmptyKafkaHandler implements KafkaHandler, KafkaManager, BeanConfigure {

		@Override
		public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		}

		@Override
		public Long timestamp() {
			return 0L;
		}

		@Override
		public KafkaProperties properties() {
			return EMPTY_KAFKA_PROPERTIES;
		}

		@Override
		public AdminClient admin() {
			// Callers must null-check these results; the sender lookups below also return null,
			// not the throwing sender from emptyKafkaSender.
			return null;
		}

		@Override
		public KafkaProducerBase producer() {
			return null;
		}

		@Override
		public KafkaConsumerBase consumer() {
			return null;
		}

		@Override
		public <K, V> KafkaSender<K, V> getStaticSender(String topic) {
			return null;
		}

		@Override
		public <K, V, R> KafkaSenderReceiver<K, V, R> getStaticSenderReceiver(String topic) {
			return null;
		}

		@Override
		public <K, V> KafkaSender<K, V> createDynamicSender(String topic) {
			return null;
		}

		@Override
		public <K, V, R> KafkaSenderReceiver<K, V, R> createDynamicSenderReceiver(String topic) {
			return null;
		}

		
	}
	
	private static final KafkaHandler EMPTY_KAFKA_HANDLER = new EmptyKafkaHandler();  
	
	static final KafkaHandler emptyKafkaHandler() {
		return EMPTY_KAFKA_HANDLER;
	}
	
}

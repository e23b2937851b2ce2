/*
 * Supplies no-op Kafka handler, sender, reply and properties objects, each kept as one shared
 * static instance. The empty handler reports no senders, containers or listeners, returns null for
 * its admin client and binary serializer, and hands out the empty senders. Every send call on
 * those senders throws the single shared UnsupportedOperationException, while the empty reply
 * completes at once without sending. The generic accessors cast one wildcard instance to whatever
 * type arguments the caller asks for; none of these classes stores a K, V or R.
 */
package net.alsazo.springboot.kafka;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.context.ApplicationContext;
import org.springframework.kafka.requestreply.RequestReplyFuture;
import org.springframework.kafka.support.SendResult;

final class HelperEmpty {
	
	private HelperEmpty() { }

	/**
	 * One instance is shared by every throwing method, so each thrown exception carries the stack
	 * trace recorded when this class was initialised, not the caller's.
	 */
	private static final UnsupportedOperationException UOE = new UnsupportedOperationException();
	
	private static final KafkaProperties EMPTY_KAFKA_PROPERTIES = new EmptyKafkaProperties();
	
	/**
	 * Every send overload throws UOE, so code holding this sender fails at its first send rather
	 * than dropping records without notice.
	 */
	private static class EmptyKafkaSender<K, V> implements KafkaSender<K, V> {

		@Override
		public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> data) {
			throw UOE;
		}

		@Override
		public CompletableFuture<SendResult<K, V>> send(V data, Header... headers) {
			throw UOE;
		}

		@Override
		public CompletableFuture<SendResult<K, V>> send(K key, V data, Header... headers) {
			throw UOE;
		}

		@Override
		public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V data, Header... headers) {
			throw UOE;
		}

		@Override
		public CompletableFuture<SendResult<K, V>> send(
				Integer partition, Long timestamp, K key, V data,
				Header... headers) {
			throw UOE;
		}
		
	}
	
	private static final KafkaSender<?, ?> EMPTY_KAFKA_SENDER = new EmptyKafkaSender<>();
			
	/**
	 * Returns the same object for any K and V; because of erasure the unchecked cast can't fail at
	 * runtime.
	 */
	@SuppressWarnings("unchecked")
	static final <K, V> KafkaSender<K, V> emptyKafkaSender() {
		return (KafkaSender<K, V>)EMPTY_KAFKA_SENDER;
	}
	
	/**
	 * Throws on every send, sendAndReceive and sendAndGet overload, including the variants that
	 * take a reply timeout.
	 */
	private static class EmptyReplyKafkaSender<K, V, R> implements ReplyKafkaSender<K, V, R> {

		@Override
		public CompletableFuture<SendResult<K, V>> send(ProducerRecord<K, V> data) {
			throw UOE;
		}

		@Override
		public CompletableFuture<SendResult<K, V>> send(V data, Header... headers) {
			throw UOE;
		}

		@Override
		public CompletableFuture<SendResult<K, V>> send(K key, V data, Header... headers) {
			throw UOE;
		}

		@Override
		public CompletableFuture<SendResult<K, V>> send(Integer partition, K key, V data, Header... headers) {
			throw UOE;
		}

		@Override
		public CompletableFuture<SendResult<K, V>> send(
			Integer partition, Long timestamp, K key, V data,
			Header... headers
		) {
			throw UOE;
		}

		@Override
		public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> data) {
			throw UOE;
		}

		@Override
		public RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> data, Duration replyTimeout) {
			throw UOE;
		}

		@Override
		public RequestReplyFuture<K, V, R> sendAndReceive(V data, Header... headers) {
			throw UOE;
		}

		@Override
		public RequestReplyFuture<K, V, R> sendAndReceive(V data, Duration replyTimeout, Header... headers) {
			throw UOE;
		}

		@Override
		public ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> data) {
			throw UOE;
		}

		@Override
		public ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> data, Duration replyTimeout) {
			throw UOE;
		}

		@Override
		public ConsumerRecord<K, R> sendAndGet(V data, Header... headers) {
			throw UOE;
		}

		@Override
		public ConsumerRecord<K, R> sendAndGet(V data, Duration replyTimeout, Header... headers) {
			throw UOE;
		}
		
	}
	
	private static final ReplyKafkaSender<?, ?, ?> EMPTY_REPLY_KAFKA_SENDER = new EmptyReplyKafkaSender<>();
	
	@SuppressWarnings("unchecked")
	static final <K, V, R> ReplyKafkaSender<K, V, R> emptyReplyKafkaSender() {
		return (ReplyKafkaSender<K, V, R>)EMPTY_REPLY_KAFKA_SENDER;
	}
	
	/**
	 * The four set methods throw, so the properties returned by the empty handler can't be changed
	 * through them; everything inherited from KafkaProperties is left as is.
	 */
	private static class EmptyKafkaProperties extends KafkaProperties {
		
		private static final long serialVersionUID = 7609240900821724632L;

		public KafkaProperties setClient(ClientProperties client) {
			throw UOE;
		}

		public KafkaProperties setTopic(TopicProperties topic) {
			throw UOE;
		}

		public KafkaProperties setProducer(ProducerProperties producer) {
			throw UOE;
		}

		public KafkaProperties setConsumer(ConsumerProperties consumer) {
			throw UOE;
		}
		
	}

	/**
	 * Answers every query as if nothing were configured: empty collections and StringMap.empty()
	 * for listings, false for running checks, and no-op start and stop. It returns null for the
	 * admin client and binary serializer, which callers must check. Both get and create sender
	 * methods return the shared throwing senders.
	 */
	private static class EmptyKafkaHandler implements KafkaHandler, KafkaManager, BeanConfigure<KafkaHandler> {

		@Override
		public KafkaProperties getProperties() {
			return EMPTY_KAFKA_PROPERTIES;
		}

		/**
		 * If this null is passed as binarySerializer to HelperCommon.createSerializer or
		 * createDeserializer, types without a built-in go to the ObjectSerializer or
		 * ObjectDeserializer branch.
		 */
		@Override
		public BinarySerializer getBinarySerializer() {
			return null;
		}

		@Override
		public <K, V> KafkaSender<K, V> getSender(String topic) {
			return emptyKafkaSender();
		}

		@Override
		public <K, V, R> ReplyKafkaSender<K, V, R> getReplySender(String topic) {
			return emptyReplyKafkaSender();
		}

		@Override
		public <K, V> KafkaSender<K, V> createSender(String topic) {
			return emptyKafkaSender();
		}

		@Override
		public <K, V, R> ReplyKafkaSender<K, V, R> createReplySender(String topic) {
			return emptyReplyKafkaSender();
		}

		/**
		 * Bean setup yields this same instance, and isBeanConfigured reports true at once, so no
		 * configuration step is ever pending.
		 */
		@Override
		public Callable<KafkaHandler> onConfigureBean(final ApplicationContext applicationContext) {
			final EmptyKafkaHandler self = this;
			return () -> self;
		}

		@Override
		public boolean isBeanConfigured() {
			return true;
		}

		@Override
		public AdminClient getAdminClient() {
			return null;
		}

		@Override
		public Collection<KafkaInfo.Sender> getSenderInfos() {
			return Collections.emptyList();
		}

		@Override
		public StringMap getSenderProperties(String topic) {
			return StringMap.empty();
		}

		@Override
		public boolean isReplySenderRunning(String topic) {
			return false;
		}

		@Override
		public void startReplySender(String topic) { }

		@Override
		public void stopReplySender(String topic) { }

		@Override
		public Collection<KafkaInfo.Container> getContainerInfos() {
			return Collections.emptyList();
		}

		@Override
		public StringMap getContainerProperties(String containerId) {
			return StringMap.empty();
		}

		@Override
		public boolean isContainerRunning(String containerId) {
			return false;
		}

		@Override
		public void startContainer(String containerId) { }

		@Override
		public void stopContainer(String containerId) { }

		@Override
		public Collection<KafkaInfo.Listener> getListenerInfos(String containerId) {
			return Collections.emptyList();
		}

		@Override
		public StringMap getListenerProperties(String containerId, String listenerId) {
			return StringMap.empty();
		}
		
	}
	
	/**
	 * Every emptyKafkaHandler() call returns this one object.
	 */
	private static final KafkaHandler EMPTY_KAFKA_HANDLER = new EmptyKafkaHandler();
	
	static final KafkaHandler emptyKafkaHandler() {
		return EMPTY_KAFKA_HANDLER;
	}
	
	/**
	 * Unlike the senders, this reply doesn't throw. Both send overloads drop the data and return
	 * an already completed future whose SendResult holds null for both the producer record and the
	 * metadata. A caller's join() returns at once, but the result's parts must not be
	 * dereferenced.
	 */
	private static class EmptyKafkaReply<K,R> implements KafkaReply<K, R> {

		@Override
		public CompletableFuture<SendResult<K, R>> send(ProducerRecord<K, R> data) {
			return CompletableFuture.completedFuture(new SendResult<K, R>(null, null));
		}

		@Override
		public CompletableFuture<SendResult<K, R>> send(R data, Header... headers) {
			return CompletableFuture.completedFuture(new SendResult<K, R>(null, null));
		}
		
	}
	
	private static final KafkaReply<?, ?> EMPTY_KAFKA_REPLY = new EmptyKafkaReply<>();
	
	
	@SuppressWarnings("unchecked")
	static final <K,R> KafkaReply<K, R> emptyKafkaReply() {
		return (KafkaReply<K, R>)EMPTY_KAFKA_REPLY;
	}
	
}

package net.alsazo.springboot.kafka;

import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.support.SendResult;

/**
 * Sends replies with key type K and value type R.
 */
public interface KafkaReply<K, R> {
	CompletableFuture<SendResult<K, R>> send(ProducerRecord<K, R> record);

	CompletableFuture<SendResult<K, R>> send(R value, Header... headers);
	
	/**
	 * Gives an instance to use in place of null. Its sends complete at once with a SendResult whose
	 * record and metadata are both null.
	 */
	static <K, R> KafkaReply<K, R> empty() {
		return new KafkaReply<K, R>() {
			public CompletableFuture<SendResult<K, R>> send(ProducerRecord<K, R> record) {
				return CompletableFuture.completedFuture(new SendResult<K, R>(null, null));
			}
			public CompletableFuture<SendResult<K, R>> send(R value, Header... headers) {
				return CompletableFuture.completedFuture(new SendResult<K, R>(null, null));
			}
		};
	}
}

package net.alsazo.springboot.kafka;

import java.time.Duration;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.springframework.kafka.requestreply.RequestReplyFuture;

/**
 * Sender that expects a reply of type R. sendAndReceive returns a future, while sendAndGet returns
 * the reply record itself.
 */
public interface ReplyKafkaSender<K, V, R> extends KafkaSender<K, V> {
	
	RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record);
	
	RequestReplyFuture<K, V, R> sendAndReceive(ProducerRecord<K, V> record, Duration replyTimeout);
	
	/**
	 * Overloads taking a bare message build the record themselves. The Duration variants override
	 * the reply timeout.
	 */
	RequestReplyFuture<K, V, R> sendAndReceive(V message, Header... headers);
	
	RequestReplyFuture<K, V, R> sendAndReceive(V message, Duration replyTimeout, Header... headers);
	
	ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> record);
	
	ConsumerRecord<K, R> sendAndGet(ProducerRecord<K, V> record, Duration replyTimeout);
	
	ConsumerRecord<K, R> sendAndGet(V message, Header... headers);
	
	ConsumerRecord<K, R> sendAndGet(V message, Duration replyTimeout, Header... headers);
	
	public static <K, V, R> ReplyKafkaSender<K, V, R> empty() {
		return HelperEmpty.emptyReplyKafkaSender();
	}

}

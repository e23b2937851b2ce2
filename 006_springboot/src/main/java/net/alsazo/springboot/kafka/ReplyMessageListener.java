/*
 * Callback taking a consumed record and a KafkaReply typed by the reply value R.
 */
package net.alsazo.springboot.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public interface ReplyMessageListener<K, V, R> {
	
	void onMessage(ConsumerRecord<K, V> data, KafkaReply<K, R> reply);

}

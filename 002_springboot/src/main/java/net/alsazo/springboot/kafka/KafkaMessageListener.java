/*
 * Handles one consumed record and returns a reply value of type R.
 */
package net.alsazo.springboot.kafka;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public interface KafkaMessageListener<K, V, R> {
	
	R onMessage(ConsumerRecord<K, V> record);
	
}

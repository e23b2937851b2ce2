/*
 * Producer side built from a KafkaProducerParam; it holds senders by id and hands out typed
 * senders for a topic.
 */
package net.alsazo.springboot.kafka;

import java.util.Collection;

public interface KafkaProducerBase {
	
	void configure(KafkaProducerParam param);
	
	Collection<String> getSenderIds();
	
	KafkaSenderBase getSender(String senderId);
	
	boolean isReplySender(KafkaSenderBase sender);
	
	<K, V> KafkaSender<K, V> getKafkaSender(String topic);
	
	<K, V, R> KafkaSenderReceiver<K, V, R> getKafkaSenderReceiver(String topic);
	
}

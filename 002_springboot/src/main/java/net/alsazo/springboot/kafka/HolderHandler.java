/*
 * Supplies a change timestamp and the current per-topic senders for holders to refresh from.
 */
package net.alsazo.springboot.kafka;

interface HolderHandler {
	
	Long timestamp();
	
	<K, V> KafkaSender<K, V> sender(String topic);
	
	<K, V, R> KafkaSenderReceiver<K, V, R> senderReceiver(String topic);
	
}

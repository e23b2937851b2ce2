/*
 * Hands out named senders and sender-receivers, either looked up as static ones or created as
 * dynamic ones.
 */
package net.alsazo.springboot.kafka;

/**
* 
* Kafka Handler Interface
*
*/
public interface KafkaHandler {
	
	<K, V> KafkaSender<K, V> getStaticSender(String name);
	
	<K, V, R> KafkaSenderReceiver<K, V, R> getStaticSenderReceiver(String name);
	
	<K, V> KafkaSender<K, V> createDynamicSender(String name);
	
	<K, V, R> KafkaSenderReceiver<K, V, R> createDynamicSenderReceiver(String name);
	
	/**
	 * Returns the handler built by HelperEmpty.emptyKafkaHandler.
	 */
	static KafkaHandler empty() {
		return HelperEmpty.emptyKafkaHandler();
	}
	
}

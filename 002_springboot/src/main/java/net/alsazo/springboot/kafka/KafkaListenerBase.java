/*
 * A listener set up from the application context, its container and listener properties, which
 * exposes its id, properties, info and the message listener that handles records.
 */
package net.alsazo.springboot.kafka;

import net.alsazo.springboot.object.StringMap;

import org.springframework.context.ApplicationContext;

public interface KafkaListenerBase <K, V, R> {
	
	void configure(
		ApplicationContext context,	
		KafkaContainerBase container, 
		KafkaConsumerProperties.Listener properties
	);
	
	String getListenerId();
	
	StringMap getListenerProperties();
	
	KafkaInfo.Listener getListenerInfo();
	
	KafkaMessageListener<K, V, R> getMessageListener();

}

/*
 * Callback invoked for each queue message of the given key and value types.
 */
package net.alsazo.springboot.queue;

import java.io.Serializable;

public interface QueueReceiver<K extends Serializable, V extends Serializable> {

	void onMessageReceive(QueueMessage<K, V> message) throws Exception; 
	
}

/*
 * Publishing contract for queue messages, with an overload letting the caller choose asynchronous
 * sending.
 */
package net.alsazo.springboot.queue;

import java.io.Serializable;

public interface QueueSender<K extends Serializable, V extends Serializable> {

	void sendMessage(QueueMessage<K, V> message);
	
	void sendMessage(QueueMessage<K, V> message, boolean async);
	
}

/*
 * Callback for consuming a delivered queue message; an implementation can reject a message by
 * throwing CommonException.
 */
package net.alsazo.springboot.queue;

import java.io.Serializable;

import net.alsazo.springboot.exception.CommonException;

public interface QueueReceiver<K extends Serializable, V extends Serializable> {

	void onMessageReceive(QueueMessage<K, V> message) throws CommonException;
	
}

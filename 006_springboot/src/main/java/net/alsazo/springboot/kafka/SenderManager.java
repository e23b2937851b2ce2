/*
 * Package-private lifecycle contract for one configured sender: start, stop, running state and
 * descriptive properties.
 */
package net.alsazo.springboot.kafka;

import net.alsazo.springboot.object.StringMap;

interface SenderManager {
	
	KafkaInfo.Sender getInfo();
	
	StringMap getProperties();
	
	void start();
	
	boolean isRunning();
	
	boolean isReply();
	
	void stop();

}

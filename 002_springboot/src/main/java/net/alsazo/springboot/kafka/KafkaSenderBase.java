/*
 * A configurable sender, identified by id, that exposes its info, properties and underlying
 * KafkaSender.
 */
package net.alsazo.springboot.kafka;

import net.alsazo.springboot.object.StringMap;

public interface KafkaSenderBase {
		
	void configure(KafkaSenderParam param);
	
	String getSenderId();
	
	KafkaInfo.Sender getSenderInfo();
	
	StringMap getSenderProperties();
	
	KafkaSender getKafkaSender();

}

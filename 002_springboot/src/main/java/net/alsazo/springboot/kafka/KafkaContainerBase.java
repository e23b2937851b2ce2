/*
 * Contract for one listener container: it is configured from a KafkaContainerParam, reports its
 * info and properties, lists its listeners by id, and can be started and stopped.
 */
package net.alsazo.springboot.kafka;

import java.util.Collection;

import net.alsazo.springboot.object.StringMap;

public interface KafkaContainerBase {
	
	void configure(final KafkaContainerParam param);
	
	String getContainerId();
	
	KafkaInfo.Container getContainerInfo();
	
	StringMap getContainerProperties();
	
	Collection<String> getListenerIds();
	
	KafkaInfo.Listener getListenerInfo(String listenerId);
	
	StringMap getListenerProperties(String listenerId);

	boolean isRunning();
	
	boolean start();
	
	boolean stop();

}

package net.alsazo.springboot.kafka;

import java.util.Collection;

import net.alsazo.springboot.object.StringMap;

import org.apache.kafka.clients.admin.AdminClient;

/**
 * Runtime inspection and control. Senders are identified by topic name, and listener containers
 * and their listeners by ID. In KafkaHandlerImpl, the reply-sender methods throw when the topic
 * has no sender or its sender is not a reply sender. The getters and container methods pass
 * straight through to the producer or consumer.
 */
public interface KafkaManager {
	 
	/**
	 * Get kafka AdminClient
	 * @return kafka AdminClient
	 */
	AdminClient getAdminClient();
	
	/**
	 * Get sender informations
	 * @return sender informations
	 */
	Collection<KafkaInfo.Sender> getSenderInfos();
	
	/**
	 * Get sender properties
	 * @param topic topic name
	 * @return properties
	 */
	StringMap getSenderProperties(String topic);
	
	/**
	 * Check reply sender running status
	 * @param topic topic name
	 * @return running status
	 */
	boolean isReplySenderRunning(String topic);
	
	/**
	 * Start reply sender
	 * @param topic topic name
	 */
	void startReplySender(String topic);
	
	/**
	 * Stop reply sender
	 * @param topic topic name
	 */
	void stopReplySender(String topic);
	
	/**
	 * Get listener container informations
	 * @return container informations
	 */
	Collection<KafkaInfo.Container> getContainerInfos();
	
	/**
	 * Get container properties
	 * @param containerId container ID
	 * @return properties
	 */
	StringMap getContainerProperties(String containerId);
	
	/**
	 * Check container running status
	 * @param containerId container ID
	 * @return running status
	 */
	boolean isContainerRunning(String containerId);
	
	/**
	 * Start container
	 * @param containerId container ID
	 */
	void startContainer(String containerId);
	
	/**
	 * Stop container
	 * @param containerId container ID
	 */
	void stopContainer(String containerId);
	
	/**
	 * Get listener informations
	 * @param containerId container ID
	 * @return listener informations
	 */
	Collection<KafkaInfo.Listener> getListenerInfos(String containerId);
	
	/**
	 * Get listener properties
	 * @param containerId container ID
	 * @param listenerId listener ID
	 * @return properties
	 */
	StringMap getListenerProperties(String containerId, String listenerId);
}

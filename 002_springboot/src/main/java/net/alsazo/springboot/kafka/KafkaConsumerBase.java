/*
 * Contract for a consumer that is configured once from a KafkaConsumerParam and then exposes its
 * containers by id.
 */
package net.alsazo.springboot.kafka;

import java.util.Collection;

public interface KafkaConsumerBase {
	
	void configure(final KafkaConsumerParam param);
	
	Collection<String> getContainerIds();
	
	KafkaContainerBase getContainer(final String containerId);

}

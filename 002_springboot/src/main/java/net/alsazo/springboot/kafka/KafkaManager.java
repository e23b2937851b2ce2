/*
 * Read access to the handler's reload time, properties, admin client, producer and consumer.
 */
package net.alsazo.springboot.kafka;

import org.apache.kafka.clients.admin.AdminClient;

public interface KafkaManager {
	
	Long timestamp();
	
	KafkaProperties properties();
	
	AdminClient admin();
	
	KafkaProducerBase producer();
	
	KafkaConsumerBase consumer();
	
}

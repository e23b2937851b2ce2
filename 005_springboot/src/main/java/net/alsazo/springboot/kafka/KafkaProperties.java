/*
 * Groups the client, topic, producer and consumer settings into one serializable root, each set by
 * a chained setter that returns this and read through a Lombok getter.
 */
package net.alsazo.springboot.kafka;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class KafkaProperties implements Serializable {
    
	private static final long serialVersionUID = 3450010502496129501L;

	/**
	 * Each part stays null until set; nothing here creates defaults.
	 */
	private ClientProperties client;
		
	private KafkaTopicProperties topic;
		
	private KafkaProducerProperties producer;
	
	private KafkaConsumerProperties consumer;

	
	public KafkaProperties setClient(ClientProperties client) {
		this.client = client;
		return this;
	}
	
	public KafkaProperties setTopic(KafkaTopicProperties topic) {
		this.topic = topic;
		return this;
	}
	
	public KafkaProperties setProducer(KafkaProducerProperties producer) {
		this.producer = producer;
		return this;
	}
	
	public KafkaProperties setConsumer(KafkaConsumerProperties consumer) {
		this.consumer = consumer;
		return this;
	}
	
}

/*
 * Parameter object for consumer setup that adds consumer properties to the shared base settings.
 * Each inherited setter is overridden only to return KafkaConsumerParam, so calls such as
 * setClient(c).setConsumer(p) chain without casts.
 */
package net.alsazo.springboot.kafka;

import lombok.Getter;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.context.ApplicationContext;

public class KafkaConsumerParam extends KafkaParamBase {

	@Getter
	private KafkaConsumerProperties consumer;

	/**
	 * Stores the reference as given and returns this for chaining.
	 */
	public KafkaConsumerParam setConsumer(KafkaConsumerProperties consumer) {
		this.consumer = consumer;
		return this;
	}

	@Override
	public KafkaConsumerParam setClient(ClientProperties client) {
		super.setClient(client);
		return this;
	}

	@Override
	public KafkaConsumerParam setAdmin(AdminClient admin) {
		super.setAdmin(admin);
		return this;
	}

	@Override
	public KafkaConsumerParam setBinarySerializer(BinarySerializer binarySerializer) {
		super.setBinarySerializer(binarySerializer);
		return this;
	}
	
	@Override
	public KafkaConsumerParam setDataMapper(DataMapper dataMapper) {
		super.setDataMapper(dataMapper);
		return this;
	}	

	@Override
	public KafkaConsumerParam setApplicationContext(ApplicationContext applicationContext) {
		super.setApplicationContext(applicationContext);
		return this;
	};	
	
}

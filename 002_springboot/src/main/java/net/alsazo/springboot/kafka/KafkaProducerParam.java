/*
 * Parameters for configuring a producer: the shared settings plus the producer properties.
 */
package net.alsazo.springboot.kafka;

import lombok.Getter;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.context.ApplicationContext;

public class KafkaProducerParam extends KafkaParamBase {
	
	/**
	 * Null until setProducer is called, because no constructor sets it.
	 */
	@Getter
	private KafkaProducerProperties producer;
	
	public KafkaProducerParam setProducer(KafkaProducerProperties producer) {
		this.producer = producer;
		return this;
	}
	
	/**
	 * The overrides only narrow the return type to KafkaProducerParam, so a chain such as
	 * setClient(c).setProducer(p) still compiles; each one leaves storage to KafkaParamBase.
	 */
	@Override
	public KafkaProducerParam setClient(ClientProperties client) {
		super.setClient(client);
		return this;
	}
	
	@Override
	public KafkaProducerParam setAdmin(AdminClient admin) {
		super.setAdmin(admin);
		return this;
	}
	
	@Override
	public KafkaProducerParam setBinarySerializer(BinarySerializer binarySerializer) {
		super.setBinarySerializer(binarySerializer);
		return this;
	}
	
	@Override
	public KafkaProducerParam setDataMapper(DataMapper dataMapper) {
		super.setDataMapper(dataMapper);
		return this;
	}
	
	@Override
	public KafkaProducerParam setApplicationContext(ApplicationContext applicationContext) {
		super.setApplicationContext(applicationContext);
		return this;
	}

}

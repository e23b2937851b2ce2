/*
 * Common settings handed to Kafka components when they are configured: client properties, admin
 * client, serializer, data mapper and application context. Setters return this for chaining, and
 * subclasses override each setter only to narrow the return type, so a chain keeps its subclass
 * type.
 */
package net.alsazo.springboot.kafka;

import lombok.Getter;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.context.ApplicationContext;

public abstract class KafkaParamBase {
	
	@Getter
	private ClientProperties client;
	
	@Getter
	private AdminClient admin;
	
	@Getter
	private BinarySerializer binarySerializer;
	
	@Getter
	private DataMapper dataMapper;
	
	@Getter
	private ApplicationContext applicationContext;
	
	/**
	 * There is no constructor that fills these fields, so each stays null until its setter is
	 * called.
	 */
	public KafkaParamBase setClient(ClientProperties client) {
		this.client = client;
		return this;
	}
	
	
	public KafkaParamBase setAdmin(AdminClient admin) {
		this.admin = admin;
		return this;
	}
	
	public KafkaParamBase setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
		
	public KafkaParamBase setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public KafkaParamBase setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		return this;
	}

}

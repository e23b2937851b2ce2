/*
 * Parameters for configuring one sender: the shared settings plus sender and topic properties and
 * an encryptInstanceId flag.
 */
package net.alsazo.springboot.kafka;

import lombok.Getter;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.context.ApplicationContext;

public class KafkaSenderParam extends KafkaParamBase {
	
	/**
	 * Sender and topic settings are separate fields, and nothing here ties the topic to the
	 * sender.
	 */
	@Getter
	private KafkaProducerProperties.Sender sender;
	
	@Getter
	private KafkaProducerProperties.Topic topic;
	
	/**
	 * A Boolean, so it stays null if never set; readers must handle null as well as TRUE and
	 * FALSE.
	 */
	@Getter
	private Boolean encryptInstanceId;
	
	public KafkaSenderParam setSender(KafkaProducerProperties.Sender sender) {
		this.sender = sender;
		return this;
	}
	
	public KafkaSenderParam setTopic(KafkaProducerProperties.Topic topic) {
		this.topic = topic;
		return this;
	}
	
	public KafkaSenderParam setEncryptInstanceId(Boolean encryptInstanceId) {
		this.encryptInstanceId = encryptInstanceId;
		return this;
	}
	
	/**
	 * Overridden only for the return type, so setClient(c).setSender(s).setTopic(t) keeps chaining
	 * on KafkaSenderParam; storage stays in KafkaParamBase.
	 */
	@Override
	public KafkaSenderParam setClient(ClientProperties client) {
		super.setClient(client);
		return this;
	}
	
	@Override
	public KafkaSenderParam setAdmin(AdminClient admin) {
		super.setAdmin(admin);
		return this;
	}
	
	@Override
	public KafkaSenderParam setBinarySerializer(BinarySerializer binarySerializer) {
		super.setBinarySerializer(binarySerializer);
		return this;
	}
	
	@Override
	public KafkaSenderParam setDataMapper(DataMapper dataMapper) {
		super.setDataMapper(dataMapper);
		return this;
	}
	
	@Override
	public KafkaSenderParam setApplicationContext(ApplicationContext applicationContext) {
		super.setApplicationContext(applicationContext);
		return this;
	}

}

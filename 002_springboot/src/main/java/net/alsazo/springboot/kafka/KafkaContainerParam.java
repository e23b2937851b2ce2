/*
 * Parameter object for building one listener container that adds the container settings to the
 * shared base. The overridden setters only narrow the return type, so a chain such as new
 * KafkaContainerParam().setContainer(c).setAdmin(a) keeps this type, as
 * InternalSenderReceiver.configure relies on.
 */
package net.alsazo.springboot.kafka;

import lombok.Getter;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.apache.kafka.clients.admin.AdminClient;
import org.springframework.context.ApplicationContext;

public class KafkaContainerParam extends KafkaParamBase {
	
	@Getter
	private KafkaConsumerProperties.Container container;

	/**
	 * Keeps the given container reference, which InternalSenderReceiver fills before passing it
	 * here, and returns this.
	 */
	public KafkaContainerParam setContainer(KafkaConsumerProperties.Container container) {
		this.container = container;
		return this;
	}

	@Override
	public KafkaContainerParam setClient(ClientProperties client) {
		super.setClient(client);
		return this;
	}

	@Override
	public KafkaContainerParam setAdmin(AdminClient admin) {
		super.setAdmin(admin);
		return this;
	}

	@Override
	public KafkaContainerParam setBinarySerializer(BinarySerializer binarySerializer) {
		super.setBinarySerializer(binarySerializer);
		return this;
	}

	@Override
	public KafkaContainerParam setDataMapper(DataMapper dataMapper) {
		super.setDataMapper(dataMapper);
		return this;
	}

	@Override
	public KafkaContainerParam setApplicationContext(ApplicationContext applicationContext) {
		super.setApplicationContext(applicationContext);
		return this;
	};	
	

}

/*
 * Static factories that build a standalone KafkaTemplate, ReplyingKafkaTemplate or
 * ConcurrentMessageListenerContainer from the module's property objects. Each fills null arguments
 * with empty instances and asserts the required fields through Spring Assert, which throws
 * IllegalArgumentException. It then builds SenderParams or ContainerParams with a null default, so
 * only the given settings apply. The results go to the same helper factories the managed producer
 * and consumer use.
 */
package net.alsazo.springboot.kafka;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.kafka.ConsumerProperties.Container;
import net.alsazo.springboot.kafka.ProducerProperties.Reply;
import net.alsazo.springboot.kafka.ProducerProperties.Sender;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;
import org.springframework.util.Assert;

public final class KafkaHelper {
	
	private KafkaHelper() {}
	
	/**
	 * Messages shared by all three factories.
	 */
	private static class Strings {
		private static final String BOOTSTRAP_SERVER_REQUIRED 	= "client.bootstrapServers required";
		private static final String SENDER_KEY_TYPE_REQUIRED 	= "sender.keyType required";
		private static final String SENDER_VALUE_TYPE_REQUIRED 	= "sender.valueType required";
	}
	
	public static <K, V> KafkaTemplate<K, V> createKafkaTemplate(ClientProperties client, Sender sender, BinarySerializer binarySerializer) {
		// A null client becomes an empty one, so the next assertion reports the missing
		// bootstrapServers.
		ClientProperties inClient 		= ObjectHelper.useOrDefault(client, ClientProperties::new);
		Assert.hasLength(inClient.getBootstrapServers(), Strings.BOOTSTRAP_SERVER_REQUIRED);
		Sender inSender 				= ObjectHelper.useOrDefault(sender, Sender::new);
		Assert.notNull(inSender.getKeyType(), Strings.SENDER_KEY_TYPE_REQUIRED);
		Assert.notNull(inSender.getValueType(), Strings.SENDER_VALUE_TYPE_REQUIRED);
		// Null default sender: nothing is merged in besides the given sender.
		SenderParams<K, V> senderParams = SenderParams.of(inClient, null, inSender, binarySerializer);
		return HelperProducer.createKafkaTemplate(senderParams, null);
	}
	
	public static <K, V, R> ReplyingKafkaTemplate<K, V, R> createReplyingKafkaTemplate(
		ClientProperties client,
		Sender sender, 
		Reply reply,
		BinarySerializer binarySerializer			
	) {
		ClientProperties inClient 		= ObjectHelper.useOrDefault(client, ClientProperties::new);
		Assert.hasLength(inClient.getBootstrapServers(), Strings.BOOTSTRAP_SERVER_REQUIRED);		
		Sender inSender 				= ObjectHelper.useOrDefault(sender, Sender::new);
		Assert.notNull(inSender.getKeyType(), Strings.SENDER_KEY_TYPE_REQUIRED);
		Assert.notNull(inSender.getValueType(), Strings.SENDER_VALUE_TYPE_REQUIRED);		
		Reply inReply					= ObjectHelper.useOrDefault(reply, Reply::new);
		// A missing reply container becomes an empty one, which then fails the replyTopic
		// assertion.
		Container inContainer 			= ObjectHelper.useOrDefault(inReply.getContainer(), Container::new);
		
		String replyTopic 				= ObjectHelper.useOrDefault(inContainer.getReplyTopic(), "");
		Assert.hasLength(replyTopic, "reply.container.replyTopic required");
		String groupId 					= ObjectHelper.useOrDefault(inContainer.getGroupId(), "");
		Assert.hasLength(groupId, "reply.container.groupId required");
		Assert.notNull(inContainer.getValueType(), "reply.container.valueType required");
		// Writes into the caller's container object when one was given, overwriting any key type
		// set on it with the sender's key type.
		inContainer.setKeyType(inSender.getKeyType());
				
		// The reply listener container is built first because the replying template is created
		// with it.
		ContainerParams<K, R> containerParams = ContainerParams.of(inClient, null, inContainer, binarySerializer);
		AbstractMessageListenerContainer<K, R> listenerContainer = InternalContainer.createMessageListenerContainer(containerParams, null);		
		SenderParams<K, V> senderParams = SenderParams.of(inClient, null, inSender, binarySerializer);		
		return HelperProducer.createReplyingKafkaTemplate(senderParams, null, inReply, listenerContainer);
	}
	
	public static <K, V> ConcurrentMessageListenerContainer<K, V> createConcurrentMessageListenerContainer(			
		ClientProperties client,
		Container container, 
		BinarySerializer binarySerializer		
	) {
		ClientProperties inClient 		= ObjectHelper.useOrDefault(client, ClientProperties::new);
		Assert.hasLength(inClient.getBootstrapServers(), Strings.BOOTSTRAP_SERVER_REQUIRED);		
		Container inContainer 			= ObjectHelper.useOrDefault(container, Container::new);
		String groupId 					= ObjectHelper.useOrDefault(inContainer.getGroupId(), "");
		Assert.hasLength(groupId, "container.groupId required");		
		Assert.notNull(inContainer.getKeyType(), "container.keyType required");
		Assert.notNull(inContainer.getValueType(), "container.valueType required");		
		// Clears replyTopic on the caller's container object when one was given.
		inContainer.setReplyTopic(null);		
		ContainerParams<K, V> containerParams = ContainerParams.of(client, null, inContainer, binarySerializer);
		@SuppressWarnings("unchecked")
		ConcurrentMessageListenerContainer<K, V> container2 = (ConcurrentMessageListenerContainer<K, V>) InternalContainer.createMessageListenerContainer(
			containerParams,
			null
		);
		// Marked to start automatically when its lifecycle owner starts it.
		container2.setAutoStartup(true);
		return container2;
	}
	
}

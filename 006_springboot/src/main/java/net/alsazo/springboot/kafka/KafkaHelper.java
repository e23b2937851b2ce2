/*
 * Static factories that build Spring Kafka templates and listener containers from property objects
 * without going through the handler. Each factory swaps a null argument for a new properties
 * object and then checks the fields it needs, throwing a message that names the missing field. It
 * then wraps the inputs in SenderParams or ContainerParams, with null as the second argument, and
 * passes them to HelperProducer or InternalContainer. The replying variant builds its reply
 * listener container first and hands it to the template.
 */
package net.alsazo.springboot.kafka;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.requestreply.ReplyingKafkaTemplate;

@SuppressWarnings({"unused", "unchecked", "rawtypes"})
public final class KafkaHelper {
	
	private KafkaHelper() {}
	
	// Holds the messages shared by the required-field checks.
	private static class Strings {
		private static final String BOOTSTRAP_SERVER_REQUIRED 	= "client.bootstrapServers required";
		private static final String SENDER_KEY_TYPE_REQUIRED 	= "sender.keyType required";
		private static final String SENDER_VALUE_TYPE_REQUIRED 	= "sender.valueType required";
	}	
	
	public static <K, V> KafkaTemplate<K, V> createKafkaTemplate(
			final ClientProperties client,
			final ProducerProperties.Sender sender,
			final BinarySerializer binarySerializer) {
		// A null client becomes a new ClientProperties, so the bootstrap check runs against an
		// object instead of dereferencing null.
		ClientProperties inClient = ObjectHelper.useOrDefault(client, ClientProperties::new);
		ErrorHelper.throwBlank(inClient.getBootstrapServers(), Strings.BOOTSTRAP_SERVER_REQUIRED);
		ProducerProperties.Sender inSender = ObjectHelper.useOrDefault(sender, ProducerProperties.Sender::new);
		ErrorHelper.throwNull(inSender.getKeyType(), Strings.SENDER_KEY_TYPE_REQUIRED);
		ErrorHelper.throwNull(inSender.getValueType(), Strings.SENDER_VALUE_TYPE_REQUIRED);
		SenderParams<K, V> senderParams = SenderParams.of(
			inClient,
			null,
			inSender,
			binarySerializer
		);
		// The null second argument also goes to HelperProducer here.
		return HelperProducer.createKafkaTemplate(senderParams, null);
	}
	
	public static <K, V, R> ReplyingKafkaTemplate<K, V, R> createReplyingKafkaTemplate(
			final ClientProperties client,
			final ProducerProperties.Sender sender,
			final ProducerProperties.Reply reply,
			final BinarySerializer binarySerializer) {
		ClientProperties inClient = ObjectHelper.useOrDefault(client, ClientProperties::new);
		ErrorHelper.throwBlank(inClient.getBootstrapServers(), Strings.BOOTSTRAP_SERVER_REQUIRED);
		ProducerProperties.Sender inSender = ObjectHelper.useOrDefault(sender, ProducerProperties.Sender::new);
		ErrorHelper.throwNull(inSender.getKeyType(), Strings.SENDER_KEY_TYPE_REQUIRED);
		ErrorHelper.throwNull(inSender.getValueType(), Strings.SENDER_VALUE_TYPE_REQUIRED);
		
		ProducerProperties.Reply inReply = ObjectHelper.useOrDefault(reply, ProducerProperties.Reply::new);
		// The reply container must have a non-blank replyTopic and groupId and a valueType. Its
		// keyType is not checked, because the next steps overwrite it.
		ConsumerProperties.Container inContainer = ObjectHelper.useOrDefault(inReply.getContainer(), ConsumerProperties.Container::new);
		String replyTopic = ObjectHelper.useOrDefault(inContainer.getReplyTopic(), "");
		ErrorHelper.throwBlank(replyTopic, "reply.container.replyTopic required");
		String groupId = ObjectHelper.useOrDefault(inContainer.getGroupId(), "");
		ErrorHelper.throwBlank(groupId, "reply.container.groupId required");
		ErrorHelper.throwNull(inContainer.getValueType(), "reply.container.valueType required");
		// Any keyType already set on the reply container is replaced with the sender's key type.
		inContainer.setKeyType(inSender.getKeyType());
		
		ContainerParams<K, R> containerParams = ContainerParams.of(
			inClient,
			null,
			inContainer,
			binarySerializer
		);
		
		// The reply listener container is built before the template and passed into
		// createReplyingKafkaTemplate.
		AbstractMessageListenerContainer<K, R> kcontainer = InternalContainer.<K, R>createMessageListenerContainer(containerParams, null);
		SenderParams<K, V> senderParams = SenderParams.of(
			inClient,
			null,
			inSender,
			binarySerializer
		);
		return HelperProducer.createReplyingKafkaTemplate(senderParams, null, inReply, kcontainer);
	}
	
	public static <K, V> ConcurrentMessageListenerContainer<K, V> createConcurrentMessageListenerContainer(
			final ClientProperties client,
			final ConsumerProperties.Container container,
			final BinarySerializer binarySerializer) {
		ClientProperties inClient = ObjectHelper.useOrDefault(client, ClientProperties::new);
		ErrorHelper.throwBlank(inClient.getBootstrapServers(), Strings.BOOTSTRAP_SERVER_REQUIRED);
		ConsumerProperties.Container inContainer = ObjectHelper.useOrDefault(container, ConsumerProperties.Container::new);
		String groupId = ObjectHelper.useOrDefault(inContainer.getGroupId(), "");
		ErrorHelper.throwBlank(groupId, "container.groupId required");
		ErrorHelper.throwNull(inContainer.getKeyType(), "container.keyType required");
		ErrorHelper.throwNull(inContainer.getValueType(), "container.valueType required");
		// Any replyTopic is cleared before this plain listener container is built.
		inContainer.setReplyTopic(null);
		ContainerParams<K, V> containerParams = ContainerParams.of(
			client,
			null,
			inContainer,
			binarySerializer
		);
		// Assumes InternalContainer returns a ConcurrentMessageListenerContainer. Any other type
		// throws ClassCastException here.
		ConcurrentMessageListenerContainer<K, V> cmlc = (ConcurrentMessageListenerContainer)InternalContainer
				.<K, V>createMessageListenerContainer(containerParams, null);	
		// The container is set to start automatically.
		cmlc.setAutoStartup(true);
		return cmlc;
	}
}

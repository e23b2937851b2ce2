/*
 * One bean describes the whole Kafka setup as KafkaProperties and hands it to KafkaHandlerImpl:
 * topics, two senders and two consumer containers. The greeting path is a plain send from the
 * Greeting sender to a container that calls a bean method by name. The request path is
 * request-reply: its sender waits up to 20 s on a reply container. The request container answers
 * through its reply sender with the upper-cased value of the upperCase listener.
 */
package net.alsazo.springboot.example.kafka;

import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.alsazo.springboot.kafka.ClientProperties;
import net.alsazo.springboot.kafka.KafkaConsumerProperties;
import net.alsazo.springboot.kafka.KafkaHandlerImpl;
import net.alsazo.springboot.kafka.KafkaMessageListener;
import net.alsazo.springboot.kafka.KafkaProducerProperties;
import net.alsazo.springboot.kafka.KafkaProperties;
import net.alsazo.springboot.kafka.KafkaTopicProperties;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.JdkBinarySerializer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Kafka, on when example.kafka.enabled=true, against example.kafka.bootstrap-servers. Topic
 * example-greeting carries Greeting values (through the BinarySerializer) to
 * KafkaExampleListener.onGreeting; example-request is answered by a KafkaMessageListener.
 * Reloads go out on example-broadcast. example.kafka.delete-unused=true lets the handler delete
 * every unused group and topic of the broker.
 */
@Configuration
@ConditionalOnProperty(name = "example.kafka.enabled", havingValue = "true")
public class KafkaExampleConfig {

	/**
	 * Topic names are shared by the topic items, the senders and the listeners below, so a rename
	 * has to happen here only.
	 */
	public static final String GREETING = "example-greeting";
	public static final String REQUEST = "example-request";
	public static final String BROADCAST = "example-broadcast";

	@Bean
	public KafkaExampleListener kafkaExampleListener() {
		// The greeting container finds this bean by type and calls onGreeting by name, so renaming
		// that method breaks delivery without a compile error.
		return new KafkaExampleListener();
	}

	@Bean
	public KafkaHandlerImpl kafkaHandler(
		@Value("${example.kafka.bootstrap-servers:localhost:9092}") String bootstrapServers,
		@Value("${example.kafka.delete-unused:false}") boolean deleteUnused
	) {
		// Its return value becomes the reply on the request topic, for example "hi" comes back as
		// "HI". A null value would throw here.
		KafkaMessageListener<String, String, String> upperCase = record -> record.value().toUpperCase();
		// A topic's item sets 1 partition and 1 replica by default; GREETING asks for 2
		// partitions. "earliest" makes a new group with no committed offset start from the first
		// record, so records sent before the consumer joined are still read.
		KafkaProperties properties = new KafkaProperties()
			.setClient(new ClientProperties().setBootstrapServers(bootstrapServers))
			.setTopic(new KafkaTopicProperties()
				.setDefaultItem(new KafkaTopicProperties.Item().setPartitions(1).setReplicas(1))
				.putItem(GREETING, new KafkaTopicProperties.Item().setPartitions(2))
				.putItem(REQUEST, new KafkaTopicProperties.Item()))
			.setProducer(new KafkaProducerProperties()
				.addSender(new KafkaProducerProperties.Sender().setKeyType(String.class).setValueType(Greeting.class)
					.addTopic(new KafkaProducerProperties.Topic().setName(GREETING)))
				.addSender(new KafkaProducerProperties.Sender().setKeyType(String.class).setValueType(String.class)
					.addTopic(new KafkaProducerProperties.Topic().setName(REQUEST).setReply(new KafkaProducerProperties.Reply()
						.setDefaultTimeout(TimeValue.ofSeconds(20L))
						.setContainer(new KafkaConsumerProperties.Container().setValueType(String.class).putConfig("auto.offset.reset", "earliest"))))))
			.setConsumer(new KafkaConsumerProperties()
				.addContainer(new KafkaConsumerProperties.Container().setGroupId("example-greeting-group")
					.setKeyType(String.class).setValueType(Greeting.class).putConfig("auto.offset.reset", "earliest")
					.addListener(new KafkaConsumerProperties.Listener().setTopic(new KafkaConsumerProperties.Topic().setName(GREETING))
						.setBeanType(KafkaExampleListener.class).setMethodName("onGreeting")))
				.addContainer(new KafkaConsumerProperties.Container().setGroupId("example-request-group")
					.setKeyType(String.class).setValueType(String.class).putConfig("auto.offset.reset", "earliest")
					.setReplySender(new KafkaProducerProperties.Sender())
					.addListener(new KafkaConsumerProperties.Listener().setTopic(new KafkaConsumerProperties.Topic().setName(REQUEST))
						.setObject(upperCase))));
		// JdkBinarySerializer uses Java serialization, which is why Greeting implements
		// Serializable. Broadcast messages use their own topic apart from the two above.
		return new KafkaHandlerImpl()
			.setProperties(properties)
			.setBinarySerializer(new JdkBinarySerializer())
			.setBroadcastEnabled(true)
			.setBroadcastTopic(BROADCAST)
			.setDeleteUnusedGroupAndTopic(deleteUnused);
	}

	/**
	 * The value sent on example-greeting.
	 */
	public record Greeting(String from, String text) implements Serializable {}

	/**
	 * The application's listener method; keeps what it received.
	 */
	public static class KafkaExampleListener {

		/**
		 * CopyOnWriteArrayList because consumer threads add greetings while other threads read the
		 * list.
		 */
		private final List<Greeting> received = new CopyOnWriteArrayList<>();

		public void onGreeting(Greeting greeting) {
			received.add(greeting);
		}

		public List<Greeting> getReceived() {
			// The live list, not a copy: readers see greetings that arrive later.
			return received;
		}

	}

}

package net.alsazo.springboot.kafka;

import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * A real single-node KRaft broker (spring-kafka-test) on localhost for the example application;
 * prints its address (a free port) and runs until stopped. Start:
 * mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=net.alsazo.springboot.kafka.LocalKafkaBroker
 */
public class LocalKafkaBroker {

	public static void main(String[] args) throws Exception {
		EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, 1);
		broker.afterPropertiesSet();
		Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
		System.out.println("Kafka broker on " + broker.getBrokersAsString());
		Thread.currentThread().join();
	}

}

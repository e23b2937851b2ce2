/*
 * Runs the example app with Kafka enabled against an embedded one-node KRaft broker. The broker,
 * context, handler and the example listener are shared across tests through static fields. @Order
 * fixes the sequence of the numbered tests: topic creation, static and dynamic sending,
 * request-reply, a reload broadcast to a second app instance, stopping and restarting parts,
 * clean-up of unused groups and topics, and a reload without broadcast. The tests without @Order
 * build a container and topic items by hand or check property validation.
 */
package net.alsazo.springboot.kafka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.kafka.KafkaExampleConfig;
import net.alsazo.springboot.example.kafka.KafkaExampleConfig.Greeting;
import net.alsazo.springboot.example.kafka.KafkaExampleConfig.KafkaExampleListener;
import net.alsazo.springboot.launcher.WebLauncher;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.ConsumerGroupListing;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.TopicDescription;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * The example application with example.kafka.enabled against one KRaft broker started here; the
 * clean-up test runs last because it deletes every unused topic of that broker.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KafkaHandlerTest {

	static EmbeddedKafkaKraftBroker broker;
	static ConfigurableApplicationContext context;
	static KafkaHandlerImpl handler;
	static KafkaExampleListener listener;

	@BeforeAll
	static void start() {
		// One broker; the second argument is the partition count for topics the broker itself
		// creates, and none are named here.
		broker = new EmbeddedKafkaKraftBroker(1, 1);
		// afterPropertiesSet starts the broker, so its address is known before the app is
		// launched.
		broker.afterPropertiesSet();
		context = startApp();
		handler = context.getBean(KafkaHandlerImpl.class);
		listener = context.getBean(KafkaExampleListener.class);
		// The handler sets up its topics, senders and containers in the background, so every test
		// waits for isBeanConfigured.
		await().atMost(Duration.ofSeconds(60)).until(handler::isBeanConfigured);
	}

	@AfterAll
	static void stop() {
		// context stays null if the app failed to start; the broker is destroyed in either case.
		if (context != null) {
			context.close();
		}
		broker.destroy();
	}

	/**
	 * Also used in the reload test to start a second instance against the same broker.
	 */
	static ConfigurableApplicationContext startApp() {
		return WebLauncher.runApp(ExampleMvcApplication.class, "--server.port=0", "--example.kafka.enabled=true",
			"--example.kafka.bootstrap-servers=" + broker.getBrokersAsString());
	}

	/**
	 * Lists the group ids the broker knows, whether or not they have members.
	 */
	static List<String> groups(AdminClient admin) throws Exception {
		return admin.listConsumerGroups().all().get().stream().map(ConsumerGroupListing::groupId).toList();
	}

	/**
	 * Each instance has its own broadcast group, named from the broadcast topic plus
	 * "_BROADCAST_".
	 */
	static void awaitBroadcastAssigned(KafkaHandlerImpl handler) {
		// the broadcast group starts at the latest offset: a reload sent before it is assigned is not seen
		await().atMost(Duration.ofSeconds(30)).until(() -> {
			List<String> ids = groups(handler.admin()).stream().filter(g -> g.startsWith(KafkaExampleConfig.BROADCAST + "_BROADCAST_")).toList();
			// Done as soon as any member of those groups holds a partition; a group with members
			// but no assignment still counts as not ready.
			return handler.admin().describeConsumerGroups(ids).all().get().values().stream()
				.anyMatch(g -> g.members().stream().anyMatch(m -> !m.assignment().topicPartitions().isEmpty()));
		});
	}

	/**
	 * Finds the container that consumes with the group example-greeting-group; orElseThrow fails
	 * the test if there is none.
	 */
	static KafkaContainerBase greetingContainer() {
		return handler.consumer().getContainerIds().stream().map(handler.consumer()::getContainer)
			.filter(c -> "example-greeting-group".equals(c.getContainerInfo().getGroupId())).findFirst().orElseThrow();
	}

	@Test
	@Order(1)
	void topicsAreCreatedOnLoad() throws Exception {
		// The expected partition counts, 2 for greeting and 1 for request, come from the topics
		// the example configures on load.
		var topics = handler.admin().describeTopics(List.of(KafkaExampleConfig.GREETING, KafkaExampleConfig.REQUEST)).allTopicNames().get();
		assertThat(topics.get(KafkaExampleConfig.GREETING).partitions()).hasSize(2);
		assertThat(topics.get(KafkaExampleConfig.REQUEST).partitions()).hasSize(1);
	}

	@Test
	@Order(2)
	void staticSenderReachesTheListenerMethodThroughTheBinarySerializer() throws Exception {
		Greeting greeting = new Greeting("static", "hello");
		// get waits up to 10 s for the broker to acknowledge the record before the listener is
		// polled.
		handler.<String, Greeting>getStaticSender(KafkaExampleConfig.GREETING).send("k", greeting).get(10, TimeUnit.SECONDS);
		await().atMost(Duration.ofSeconds(30)).until(() -> listener.getReceived().contains(greeting));
		// a value type Kafka has no serializer for goes through the BinarySerializer, not the DataMapper's ObjectSerializer
		KafkaInfo.Sender info = handler.producer().getSenderIds().stream().map(id -> handler.producer().getSender(id).getSenderInfo())
			.filter(i -> KafkaExampleConfig.GREETING.equals(i.getTopic())).findFirst().orElseThrow();
		// getEnclosingClass shows that the value serializer is a class nested in HelperCommon.
		assertThat(info.getValueSerializer().getEnclosingClass()).isEqualTo(HelperCommon.class);
	}

	@Test
	@Order(3)
	void requestIsAnsweredByTheListener() throws Exception {
		// The listener answers with the text in upper case; the static and the dynamic
		// sender-receiver are both expected to get that reply.
		assertThat(handler.<String, String, String>getStaticSenderReceiver(KafkaExampleConfig.REQUEST).sendAndReceive("ping").get(30, TimeUnit.SECONDS).value()).isEqualTo("PING");
		assertThat(handler.<String, String, String>createDynamicSenderReceiver(KafkaExampleConfig.REQUEST).sendAndReceive("pong").get(30, TimeUnit.SECONDS).value()).isEqualTo("PONG");
	}

	@Test
	@Order(4)
	void reloadIsBroadcastToEveryInstanceAndTheDynamicSenderFollows() throws Exception {
		// The dynamic sender is made before the reload, and the last send checks that it still
		// works afterwards.
		KafkaSender<String, Greeting> dynamic = handler.createDynamicSender(KafkaExampleConfig.GREETING);
		dynamic.send(new Greeting("dynamic", "before")).get(10, TimeUnit.SECONDS);
		// The second instance joins the same broker, and its own broadcast group receives reloads.
		ConfigurableApplicationContext other = startApp();
		try {
			KafkaHandlerImpl otherHandler = other.getBean(KafkaHandlerImpl.class);
			await().atMost(Duration.ofSeconds(60)).until(otherHandler::isBeanConfigured);
			awaitBroadcastAssigned(handler);
			awaitBroadcastAssigned(otherHandler);
			Long before = handler.timestamp();
			Long otherBefore = otherHandler.timestamp();
			// Reloading the first instance must raise the timestamps of both, which shows the
			// broadcast reached the other instance.
			assertThat(handler.onReloadBean()).isTrue();
			await().atMost(Duration.ofSeconds(30)).until(() -> handler.timestamp() > before && otherHandler.timestamp() > otherBefore);
		} finally {
			other.close();
		}
		// Sent after the second instance is closed, through the sender made before the reload.
		dynamic.send(new Greeting("dynamic", "after")).get(10, TimeUnit.SECONDS);
		await().atMost(Duration.ofSeconds(60)).until(() -> listener.getReceived().containsAll(List.of(new Greeting("dynamic", "before"), new Greeting("dynamic", "after"))));
	}

	@Test
	@Order(5)
	void managerStopsAndStartsContainerAndSenderAndDeletesGroupAndTopic() throws Exception {
		KafkaManager manager = handler;
		KafkaContainerBase container = greetingContainer();
		assertThat(container.stop()).isTrue();
		assertThat(container.isRunning()).isFalse();
		// The group is still listed after its container stops, until it is deleted below.
		assertThat(groups(manager.admin())).contains("example-greeting-group");
		// Deleting a group can fail while the broker still has it as active, so the deletion is
		// retried with exceptions ignored until the group is gone.
		await().atMost(Duration.ofSeconds(30)).ignoreExceptions().until(() -> {
			manager.admin().deleteConsumerGroups(List.of("example-greeting-group")).all().get();
			return !groups(manager.admin()).contains("example-greeting-group");
		});
		assertThat(container.start()).isTrue();

		// Takes the first reply sender and casts it, so it can be stopped and started.
		KafkaSenderReceiverBase sender = (KafkaSenderReceiverBase) manager.producer().getSenderIds().stream().map(manager.producer()::getSender)
			.filter(manager.producer()::isReplySender).findFirst().orElseThrow();
		assertThat(sender.stop()).isTrue();
		assertThat(sender.isRunning()).isFalse();
		assertThat(sender.start()).isTrue();

		manager.admin().createTopics(List.of(new NewTopic("example-temp", 1, (short) 1))).all().get();
		assertThat(manager.admin().listTopics().names().get()).contains("example-temp");
		manager.admin().deleteTopics(List.of("example-temp")).all().get();
		// Topic deletion finishes later on the broker, so the listing is polled until the topic is
		// gone.
		await().atMost(Duration.ofSeconds(30)).until(() -> !manager.admin().listTopics().names().get().contains("example-temp"));
	}

	@Test
	@Order(6)
	void cleanUpKeepsTheTopicsTheHandlerConfigures() throws Exception {
		// The three topics the handler configures must survive the clean-up.
		List<String> own = List.of(KafkaExampleConfig.GREETING, KafkaExampleConfig.REQUEST, KafkaExampleConfig.BROADCAST);
		Map<String, TopicDescription> topics = handler.admin().describeTopics(own).allTopicNames().get();
		// no member holds example-greeting while its container is stopped, as while its group rebalances
		KafkaContainerBase container = greetingContainer();
		// Stopping the container leaves example-greeting with no member, which is the case the
		// clean-up must not take for an unused topic.
		assertThat(container.stop()).isTrue();
		try {
			HelperHandler.deleteUnusedGroupAndTopic(handler);
			// during(3 s) requires the descriptions to stay equal to the earlier ones for the
			// whole 3 s, so a late deletion also fails the test.
			await().during(Duration.ofSeconds(3)).atMost(Duration.ofSeconds(10)).until(() -> handler.admin().describeTopics(own).allTopicNames().get().equals(topics));
		} finally {
			// Started again in finally, so later tests still have a greeting consumer.
			container.start();
		}
	}

	@Test
	@Order(7)
	void unusedGroupsAndTopicsAreDeletedOnLoad() throws Exception {
		AdminClient admin = handler.admin();
		// A topic with no consumer, which the clean-up should treat as unused.
		admin.createTopics(List.of(new NewTopic("example-orphan", 1, (short) 1))).all().get();
		// the new topic reaches the group coordinator's metadata a little later
		await().atMost(Duration.ofSeconds(30)).ignoreExceptions().until(() -> admin.alterConsumerGroupOffsets("example-orphan-group",
			Map.of(new TopicPartition("example-orphan", 0), new OffsetAndMetadata(0))).all().get() == null);
		// Committing an offset has created example-orphan-group without any member.
		assertThat(groups(admin)).contains("example-orphan-group");
		handler.setDeleteUnusedGroupAndTopic(true);
		// Reloading with the handler's current properties runs the load step, which now deletes
		// the orphan group and topic.
		handler.internalReload(handler.internalProperties());
		await().atMost(Duration.ofSeconds(30)).until(() -> !groups(handler.admin()).contains("example-orphan-group")
			&& !handler.admin().listTopics().names().get().contains("example-orphan"));
	}

	@Test
	@Order(8)
	void reloadWithoutBroadcastRunsLocally() throws Exception {
		Long before = handler.timestamp();
		// With broadcast off, the reload must run on this instance alone; broadcast is switched on
		// again in finally.
		handler.setBroadcastEnabled(false);
		try {
			assertThat(handler.onReloadBean()).isTrue();
		} finally {
			handler.setBroadcastEnabled(true);
		}
		// A higher timestamp shows the local reload ran.
		assertThat(handler.timestamp()).isGreaterThan(before);
	}

	@Test
	void containerWithoutListenersRunsAndStops() throws Exception {
		InternalContainer<String, String, Void> container = new InternalContainer<>();
		// An empty listener list and reply turned off; the container is still expected to run and
		// to join its group.
		container.configure(new KafkaContainerParam()
			.setApplicationContext(context)
			.setAdmin(handler.admin())
			.setClient(new ClientProperties().setBootstrapServers(broker.getBrokersAsString()))
			.setContainer(new KafkaConsumerProperties.Container().setGroupId("example-idle-group").setKeyType(String.class)
				.setValueType(String.class).setReplyEnabled(false).setListeners(List.of())));
		// configure also starts the container, with no separate start call.
		assertThat(container.isRunning()).isTrue();
		// The group appears on the broker once the container has joined.
		await().atMost(Duration.ofSeconds(30)).until(() -> groups(handler.admin()).contains("example-idle-group"));
		assertThat(container.stop()).isTrue();
	}

	@Test
	void topicConfigsStayOutOfTheDefaultItem() {
		KafkaTopicProperties.Item defaults = new KafkaTopicProperties.Item().putConfig("retention.ms", "1000");
		// This item's cleanup.policy must not be copied into the shared defaults, which the next
		// line checks.
		HelperTopic.create(defaults, new KafkaTopicProperties.Item().setName("a").putConfig("cleanup.policy", "compact"));
		// Item "b" sets no configs, so it carries only the default retention.ms.
		assertThat(HelperTopic.create(defaults, new KafkaTopicProperties.Item().setName("b")).configs()).containsOnlyKeys("retention.ms");
	}

	@Test
	void handlerNeedsPropertiesAndABroadcastTopic() {
		// A handler with neither properties nor a configuration file is refused.
		assertThatThrownBy(() -> new KafkaHandlerImpl().afterPropertiesSet()).hasMessageContaining("properties or configurationFile required");
		// Turning broadcast on without a broadcast topic is refused.
		assertThatThrownBy(() -> new KafkaHandlerImpl().setProperties(new KafkaProperties()).setBroadcastEnabled(true).afterPropertiesSet())
			.hasMessageContaining("broadcastTopic required");
		// A client with no bootstrap servers fails checkProperties.
		assertThatThrownBy(() -> HelperHandler.checkProperties(handler, new KafkaProperties().setClient(new ClientProperties())))
			.hasMessageContaining("properties.client.bootstrapServers required");
	}

}

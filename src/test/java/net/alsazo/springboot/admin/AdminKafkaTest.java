/*
 * Drives the /admin/kafka routes of the servlet example against an embedded KRaft broker created
 * here with one broker and one partition. start brings up the broker first, passes its address to
 * the application as a program argument, and waits until the Kafka handler is configured. It then
 * binds a client to the port the server actually took. The static fields are shared by the helpers
 * and the test, and stop shuts the application down before the broker. The test walks through
 * senders, containers, listeners, consumer groups, producers and topics, checking that admin
 * actions take effect and that the viewer is refused.
 */
package net.alsazo.springboot.admin;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.kafka.KafkaExampleConfig;
import net.alsazo.springboot.example.kafka.KafkaExampleConfig.Greeting;
import net.alsazo.springboot.example.kafka.KafkaExampleConfig.KafkaExampleListener;
import net.alsazo.springboot.kafka.KafkaHandlerImpl;
import net.alsazo.springboot.launcher.WebLauncher;

import com.jayway.jsonpath.JsonPath;

import org.apache.kafka.clients.admin.NewTopic;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The /admin/kafka routes of the servlet example with example.kafka.enabled, against one KRaft broker
 * started here.
 */
class AdminKafkaTest {

	static EmbeddedKafkaKraftBroker broker;
	static ConfigurableApplicationContext context;
	static KafkaHandlerImpl handler;
	static WebTestClient client;

	@BeforeAll
	static void start() {
		broker = new EmbeddedKafkaKraftBroker(1, 1);
		// Starts the broker; getBrokersAsString is only meaningful after this call.
		broker.afterPropertiesSet();
		// Port 0 lets the server pick a free port, which is read back from local.server.port when
		// the client is built.
		context = WebLauncher.runApp(ExampleMvcApplication.class, "--server.port=0", "--example.kafka.enabled=true",
			"--example.kafka.bootstrap-servers=" + broker.getBrokersAsString());
		handler = context.getBean(KafkaHandlerImpl.class);
		// Routes depend on the handler's beans, so the test waits up to 60 seconds for them.
		await().atMost(Duration.ofSeconds(60)).until(handler::isBeanConfigured);
		// Kafka admin calls can be slow against a fresh broker, hence the 60 second response
		// timeout.
		client = WebTestClient.bindToServer().baseUrl("http://localhost:" + context.getEnvironment().getProperty("local.server.port"))
			.responseTimeout(Duration.ofSeconds(60)).build();
	}

	@AfterAll
	static void stop() {
		// If start failed before the application came up, context is still null and only the
		// broker is torn down.
		if (context != null) {
			context.close();
		}
		broker.destroy();
	}

	/**
	 * The password comes from the running application's environment, and the token is pulled from
	 * "$.data" of the raw JSON body.
	 */
	static String token(String user) {
		return JsonPath.read(client.post().uri("/admin/login?username={u}&password={p}", user, context.getEnvironment().getProperty("example.admin.password"))
			.exchange().expectBody(String.class).returnResult().getResponseBody(), "$.data");
	}

	/**
	 * Asserts status 200 even for refused calls: refusals such as ADMIN-01 arrive inside an OK
	 * body, so callers inspect the returned text.
	 */
	static String call(HttpMethod method, String token, String uri) {
		return client.method(method).uri(uri).header("Authorization", token).exchange().expectStatus().isOk().expectBody(String.class).returnResult().getResponseBody();
	}

	/**
	 * JsonPath filter expressions yield a list; asserting it is non-empty makes a missing match
	 * fail here with a clear message instead of an index error.
	 */
	static <T> T first(String body, String path) {
		List<T> values = JsonPath.read(body, path);
		assertThat(values).isNotEmpty();
		return values.get(0);
	}

	@Test
	void sendersContainersListenersTopicsAndConsumersAreShownAndControlled() throws Exception {
		String admin = token("admin");
		String viewer = token("viewer");
		// Every /admin/kafka route takes the name of the handler bean as its first query
		// parameter.
		String k = "?name=kafkaHandler";
		String senders = call(HttpMethod.GET, admin, "/admin/kafka/senders" + k + "&index=1&size=10");
		// Picks the sender whose topic is REQUEST and builds the query suffix that identifies it.
		String sender = k + "&senderId=" + first(senders, "$.data.data[?(@.topic == '" + KafkaExampleConfig.REQUEST + "')].senderId");
		assertThat(call(HttpMethod.GET, admin, "/admin/kafka/sender/properties" + sender)).contains("bootstrap.servers");
		// The viewer may not stop a sender.
		assertThat(call(HttpMethod.POST, viewer, "/admin/kafka/sender/stop" + sender)).contains("ADMIN-01");
		call(HttpMethod.POST, admin, "/admin/kafka/sender/stop" + sender);
		// Stopping may finish after the response, so the listing is polled until a sender reports
		// isRunning false.
		await().atMost(Duration.ofSeconds(30)).until(() -> call(HttpMethod.GET, admin, "/admin/kafka/senders" + k + "&index=1&size=10").contains("\"isRunning\":false"));
		// The sender is started again so the application is left running.
		call(HttpMethod.POST, admin, "/admin/kafka/sender/start" + sender);

		String containers = call(HttpMethod.GET, admin, "/admin/kafka/containers" + k + "&index=1&size=10");
		// The container is chosen by its consumer group, example-greeting-group.
		String containerId = first(containers, "$.data.data[?(@.groupId == 'example-greeting-group')].containerId");
		String container = k + "&containerId=" + containerId;
		assertThat(call(HttpMethod.GET, admin, "/admin/kafka/container/properties" + container)).contains("example-greeting-group");
		String listeners = call(HttpMethod.GET, admin, "/admin/kafka/listeners" + container + "&index=1&size=10");
		String listenerId = first(listeners, "$.data.data[*].listenerId");
		// The listener's properties come back with status 0, the value the test treats as success
		// throughout.
		assertThat(call(HttpMethod.GET, admin, "/admin/kafka/listener/properties" + container + "&listenerId=" + listenerId)).contains("\"status\":0");
		// a consumed greeting commits an offset, so the group outlives its stopped container
		Greeting greeting = new Greeting("admin", "hello");
		// Sends through the handler's static sender for GREETING and blocks up to 10 seconds for
		// the broker's acknowledgement.
		handler.<String, Greeting>getStaticSender(KafkaExampleConfig.GREETING).send("k", greeting).get(10, TimeUnit.SECONDS);
		// Waits until the example listener has actually received the greeting, so the group has
		// consumed a message.
		await().atMost(Duration.ofSeconds(30)).until(() -> context.getBean(KafkaExampleListener.class).getReceived().contains(greeting));
		// Stops the container so the group loses its member and can then be deleted.
		call(HttpMethod.POST, admin, "/admin/kafka/container/stop" + container);
		// The filter returns one boolean per matching container; the list equals [false] only when
		// exactly that container is reported stopped.
		await().atMost(Duration.ofSeconds(30)).until(() -> JsonPath.<List<Boolean>>read(call(HttpMethod.GET, admin, "/admin/kafka/containers" + k + "&index=1&size=10"),
			"$.data.data[?(@.containerId == '" + containerId + "')].isRunning").equals(List.of(false)));
		// the group is deleted once the broker has seen the stopped container's member leave
		assertThat(call(HttpMethod.DELETE, viewer, "/admin/kafka/consumer/group" + k + "&groupId=example-greeting-group")).contains("ADMIN-01");
		// Deletion is retried until it returns status 0, since the broker may still count the
		// departed member for a while.
		await().atMost(Duration.ofSeconds(30)).until(() -> call(HttpMethod.DELETE, admin, "/admin/kafka/consumer/group" + k + "&groupId=example-greeting-group").contains("\"status\":0"));
		// Once deleted, the group is no longer in the consumer listing.
		assertThat(call(HttpMethod.GET, admin, "/admin/kafka/consumers" + k + "&index=1&size=20")).doesNotContain("\"groupId\":\"example-greeting-group\"");
		call(HttpMethod.POST, admin, "/admin/kafka/container/start" + container);
		// Restarting the container rejoins the group, so it shows up in the listing again.
		await().atMost(Duration.ofSeconds(30)).until(() -> call(HttpMethod.GET, admin, "/admin/kafka/consumers" + k + "&index=1&size=20").contains("\"groupId\":\"example-greeting-group\""));
		assertThat(call(HttpMethod.GET, admin, "/admin/kafka/producers" + k + "&index=1&size=10")).contains("\"status\":0");

		// The topic is created directly through the admin client, with one partition and
		// replication factor 1, so only the listing and delete routes are under test.
		handler.admin().createTopics(List.of(new NewTopic("admin-temp", 1, (short) 1))).all().get();
		assertThat(call(HttpMethod.GET, admin, "/admin/kafka/topics" + k + "&index=1&size=50")).contains("\"name\":\"admin-temp\"", "\"name\":\"" + KafkaExampleConfig.GREETING + "\"");
		call(HttpMethod.DELETE, admin, "/admin/kafka/topic" + k + "&topic=admin-temp");
		// Topic deletion completes asynchronously on the broker, so the admin client's topic names
		// are polled until the topic is gone.
		await().atMost(Duration.ofSeconds(30)).until(() -> !handler.admin().listTopics().names().get().contains("admin-temp"));
	}

}

/*
 * Boots the servlet example on a random port and before each test waits until its events contain
 * "ready". Tests call the /web endpoints through WebTestClient and check the filter's headers,
 * language, trace and body handling, 405 answers, and basic authentication with users held in
 * memory and in Redis. They also check that the advice wraps answers and errors into a Result, and
 * that answers come as JSON or XML by the Accept header.
 */
package net.alsazo.springboot.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;

import net.alsazo.springboot.example.ExampleConfig;
import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.web.WebExampleConfig;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The servlet example's web layer, called over HTTP.
 */
@SpringBootTest(classes = ExampleMvcApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class WebMvcExampleTest {

	/**
	 * The reactive test client also works against the servlet server, over real HTTP on the random
	 * port.
	 */
	@Autowired WebTestClient client;
	@Autowired ExampleConfig.Events events;

	@BeforeEach
	void ready() {
		// Waits up to 30 seconds for the "ready" event, so no request is sent before start-up has
		// finished.
		await().atMost(Duration.ofSeconds(30)).until(() -> events.contains("ready"));
	}

	@Test
	void filterSetsHeadersLanguageTraceAndKeepsTheBody() {
		client.get().uri("/web/info").header(HttpHeaders.ACCEPT_LANGUAGE, "id").exchange()
			.expectStatus().isOk()
			.expectHeader().valueEquals("X-Example", "web")
			.expectBody().jsonPath("$.status").isEqualTo(0)
			.jsonPath("$.data.language").isEqualTo("id")
			.jsonPath("$.data.trace").value(t -> assertThat((String) t).hasSize(8));
		client.options().uri("/web/hello").exchange().expectStatus().isOk();
		// The same body appears on both sides of '|', which shows it can still be read after the
		// filter has read it.
		client.post().uri("/web/echo").bodyValue("abc").exchange()
			.expectBody().jsonPath("$.data").isEqualTo("abc|abc");
	}

	@Test
	void wrongMethodAnswers405WithTheFilterHeaders() {
		// The filter's header is still set on a 405, the answer for a method the echo path does
		// not take.
		client.get().uri("/web/echo").exchange().expectStatus().isEqualTo(405).expectHeader().valueEquals("X-Example", "web");
	}

	@Test
	void basicAuthLetsTheRightUserInOnlyFromMemoryAndRedis() {
		client.get().uri("/web/secure/hello").headers(h -> h.setBasicAuth(WebExampleConfig.USER, WebExampleConfig.PASSWORD)).exchange()
			.expectStatus().isOk().expectBody().jsonPath("$.data.secure").isEqualTo(true);
		// A wrong password is refused with the "example" realm in WWW-Authenticate.
		client.get().uri("/web/secure/hello").headers(h -> h.setBasicAuth(WebExampleConfig.USER, "wrong")).exchange()
			.expectStatus().isUnauthorized().expectHeader().valueEquals(HttpHeaders.WWW_AUTHENTICATE, "Basic realm=\"example\"");
		client.get().uri("/web/secure/hello").exchange().expectStatus().isUnauthorized();
		// "demosecret" has no ':'
		client.get().uri("/web/secure/hello").header(HttpHeaders.AUTHORIZATION, "Basic ZGVtb3NlY3JldA==").exchange()
			.expectStatus().isUnauthorized().expectHeader().exists(HttpHeaders.WWW_AUTHENTICATE);
		// not Base64 at all
		client.get().uri("/web/secure/hello").header(HttpHeaders.AUTHORIZATION, "Basic demo:secret").exchange()
			.expectStatus().isUnauthorized().expectHeader().exists(HttpHeaders.WWW_AUTHENTICATE);
		// the same with the users kept in Redis
		client.get().uri("/web/redis/hello").headers(h -> h.setBasicAuth(WebExampleConfig.USER, WebExampleConfig.PASSWORD)).exchange()
			.expectStatus().isOk();
		// The Redis-backed path refuses a wrong password just as the in-memory one does.
		client.get().uri("/web/redis/hello").headers(h -> h.setBasicAuth(WebExampleConfig.USER, "wrong")).exchange()
			.expectStatus().isUnauthorized();
	}

	@Test
	void adviceWrapsAnswersAndErrorsIntoResult() {
		client.get().uri("/web/hello").exchange()
			.expectBody().jsonPath("$.status").isEqualTo(0).jsonPath("$.data.hello").isEqualTo("world");
		// A failing handler still gives HTTP 200; the failure shows only as status 1 with a
		// non-empty error.
		client.get().uri("/web/fail").exchange()
			.expectStatus().isOk()
			.expectBody().jsonPath("$.status").isEqualTo(1).jsonPath("$.error").isNotEmpty();
	}

	@Test
	void answersJsonOrXmlByAccept() {
		// The Accept header alone decides the format, here XML, for the same handler.
		client.get().uri("/web/hello").accept(MediaType.APPLICATION_XML).exchange()
			.expectHeader().contentTypeCompatibleWith(MediaType.APPLICATION_XML)
			.expectBody(String.class).value(b -> assertThat(b).contains("<hello>world</hello>"));
		// method(HttpMethod.GET) sends the same request as get(), here asking for JSON.
		client.method(HttpMethod.GET).uri("/web/hello").accept(MediaType.APPLICATION_JSON).exchange()
			.expectHeader().contentTypeCompatibleWith(MediaType.APPLICATION_JSON);
	}

}

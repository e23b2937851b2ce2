/*
 * Boots the reactive example on a random port with the flux configuration, and before each test
 * waits for its Ready bean. Tests call the example's endpoints through WebTestClient and check the
 * filter's headers, language and trace, OPTIONS answers, replay of the body, 405 answers, basic
 * authentication, and the Result wrapping in JSON or XML. The last test builds a
 * ReactiveRequestFilter by hand with the context's handler mapping. It shows that an interceptor
 * whose skipPaths returns null is still called.
 */
package net.alsazo.springboot.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.alsazo.springboot.example.flux.ExampleFluxApplication;
import net.alsazo.springboot.example.flux.FluxConfig;
import net.alsazo.springboot.example.flux.web.FluxWebConfig;
import net.alsazo.springboot.filter.ReactiveRequestFilter;
import net.alsazo.springboot.interceptor.WebFluxHandlerInterceptor;
import net.alsazo.springboot.object.StringSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.result.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * The reactive example's web layer, called over HTTP.
 */
@SpringBootTest(classes = ExampleFluxApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, args = "--spring.config.name=flux")
class WebFluxExampleTest {

	/**
	 * Spring Boot test support binds this client to the random port of the running server.
	 */
	@Autowired WebTestClient client;
	@Autowired FluxConfig.Ready ready;
	/**
	 * The reactive handler mapping from the context, handed to the filter built by hand in the
	 * last test.
	 */
	@Autowired RequestMappingHandlerMapping handlerMapping;

	@BeforeEach
	void ready() {
		// Polls ready::get for up to 30 seconds before each test, so no request is sent before the
		// application reports ready.
		await().atMost(Duration.ofSeconds(30)).until(ready::get);
	}

	@Test
	void filterSetsHeadersAnswersOptionsAndReplaysTheBody() {
		// Accept-Language "id" comes back as the language in the data, and the trace is checked
		// only by its length of 8.
		client.get().uri("/flux/web/info").header(HttpHeaders.ACCEPT_LANGUAGE, "id").exchange()
			.expectStatus().isOk()
			.expectHeader().valueEquals("X-Example", "flux")
			.expectBody().jsonPath("$.data.language").isEqualTo("id")
			.jsonPath("$.data.trace").value(t -> assertThat((String) t).hasSize(8));
		// An OPTIONS request to the hello path is answered 200.
		client.options().uri("/flux/web/hello").exchange().expectStatus().isOk();
		// The text body comes back unchanged, so it is still readable by the handler after the
		// filter has handled it.
		client.post().uri("/flux/web/echo").contentType(MediaType.TEXT_PLAIN).bodyValue("abc").exchange()
			.expectBody(String.class).isEqualTo("abc");
	}

	@Test
	void wrongMethodAnswers405WithTheFilterHeaders() {
		// The filter's header is present even on a 405, the answer for a method the echo path does
		// not take.
		client.get().uri("/flux/web/echo").exchange().expectStatus().isEqualTo(405).expectHeader().valueEquals("X-Example", "flux");
	}

	@Test
	void basicAuthInterceptorLetsTheRightUserInOnly() {
		client.get().uri("/flux/web/secure/hello").headers(h -> h.setBasicAuth(FluxWebConfig.USER, FluxWebConfig.PASSWORD)).exchange()
			.expectStatus().isOk().expectBody().jsonPath("$.data.secure").isEqualTo(true);
		// A wrong password is refused the same way as a missing header.
		client.get().uri("/flux/web/secure/hello").headers(h -> h.setBasicAuth(FluxWebConfig.USER, "wrong")).exchange()
			.expectStatus().isUnauthorized();
		client.get().uri("/flux/web/secure/hello").exchange().expectStatus().isUnauthorized();
		// "demosecret" has no ':'
		client.get().uri("/flux/web/secure/hello").header(HttpHeaders.AUTHORIZATION, "Basic ZGVtb3NlY3JldA==").exchange()
			.expectStatus().isUnauthorized().expectHeader().exists(HttpHeaders.WWW_AUTHENTICATE);
		// not Base64 at all
		client.get().uri("/flux/web/secure/hello").header(HttpHeaders.AUTHORIZATION, "Basic demo:secret").exchange()
			.expectStatus().isUnauthorized().expectHeader().exists(HttpHeaders.WWW_AUTHENTICATE);
	}

	@Test
	void writerAndAdviceAnswerResultAsJsonOrXml() {
		// A plain answer is wrapped in a Result with status 0 and the handler's map under data,
		// and XML is chosen by the Accept header.
		client.get().uri("/flux/web/hello").exchange()
			.expectBody().jsonPath("$.status").isEqualTo(0).jsonPath("$.data.hello").isEqualTo("world");
		client.get().uri("/flux/web/hello").accept(MediaType.APPLICATION_XML).exchange()
			.expectBody(String.class).value(b -> assertThat(b).contains("<hello>world</hello>"));
		// A failing handler gives status 1 and a non-empty error instead of the data.
		client.get().uri("/flux/web/fail").exchange()
			.expectBody().jsonPath("$.status").isEqualTo(1).jsonPath("$.error").isNotEmpty();
	}

	@Test
	void reactiveFilterCallsAnInterceptorWhoseSkipPathsAreNull() throws Exception {
		AtomicBoolean called = new AtomicBoolean();
		ReactiveRequestFilter filter = new ReactiveRequestFilter().setInterceptors(new WebFluxHandlerInterceptor() {
			public StringSet allowPaths() { return new StringSet(List.of("/flux/**")); }
			public StringSet skipPaths() { return null; }
			public Mono<Void> preHandle(ServerWebExchange exchange, Object handler) { called.set(true); return null; }
		}).setAllowPaths("/**").setHandlerMapping(handlerMapping);
		// Called by hand because the filter is built outside the container, which would otherwise
		// call it.
		filter.afterPropertiesSet();
		// The chain's last step returns Mono.empty(), and block waits for filtering to finish
		// before the check.
		filter.filter(MockServerWebExchange.from(MockServerHttpRequest.get("/flux/web/hello")), exchange -> Mono.empty()).block();
		assertThat(called).isTrue();
	}

}

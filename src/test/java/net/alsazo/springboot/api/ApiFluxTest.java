/*
 * Drives the reactive example's API routes over HTTP. The test waits for the application's ready
 * flag, then logs in with an API type and takes the Authorization value from the login answer. It
 * replays that value against one route that accepts it and one that refuses it. It then checks
 * that a call with no header, and a call with a header built by hand, are each refused with their
 * own error code.
 */
package net.alsazo.springboot.api;

import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.example.api.ApiExampleConfig;
import net.alsazo.springboot.example.flux.ExampleFluxApplication;
import net.alsazo.springboot.example.flux.FluxConfig;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The API gateway of the reactive example, called over HTTP: WebFluxApiServiceImpl checks each
 * call through the request filter's ApiInterceptor.
 */
@SpringBootTest(classes = ExampleFluxApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, args = "--spring.config.name=flux")
class ApiFluxTest {

	/**
	 * Spring Boot binds this client to the random port the test context started on.
	 */
	@Autowired WebTestClient client;
	@Autowired FluxConfig.Ready ready;

	@Test
	void aLoginLetsTheAllowedRouteAnswerOthersAreRefused() {
		// Polls the ready flag for up to 30 seconds and fails the test if the flag never turns
		// true.
		await().atMost(Duration.ofSeconds(30)).until(ready::get);
		JsonNode login = client.post().uri("/api-example/login?apiType=A00").exchange().expectBody(JsonNode.class).returnResult().getResponseBody();
		// The JSON Pointer picks the header value out of the login body, so the test never has to
		// build the token itself.
		String auth = login.at("/data/headers/Authorization").asText();
		hello(auth).jsonPath("$.data.role").isEqualTo(ApiExampleConfig.ROLE);
		// The same header on /other is refused with REQ-00, so the login does not open every
		// route.
		client.get().uri("/api-example/other").header(HttpHeaders.AUTHORIZATION, auth).exchange().expectBody().jsonPath("$.error[0].code").isEqualTo("REQ-00");
		client.get().uri("/api-example/hello").exchange().expectBody().jsonPath("$.error[0].code").isEqualTo(ErrorMessage.Api.TYPE_NOT_AVAILABLE.getCode());
		// The header has the gateway's shape: a Base64 part, then "::" and a trailing value. The
		// expected answer is ACCESS_NOT_FOUND.
		String wrongKey = Base64.getEncoder().encodeToString("nokey::A00::example".getBytes()) + "::x";
		hello(wrongKey).jsonPath("$.error[0].code").isEqualTo(ErrorMessage.Api.ACCESS_NOT_FOUND.getCode());
	}

	/**
	 * Sends a GET to /api-example/hello with the given Authorization value and returns the body
	 * spec, so callers chain their own JSON path checks.
	 */
	private WebTestClient.BodyContentSpec hello(String authorization) {
		return client.get().uri("/api-example/hello").header(HttpHeaders.AUTHORIZATION, authorization).exchange().expectBody();
	}

}

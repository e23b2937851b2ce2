/*
 * Runs the reactive example's generic CRUD routes under /flux/crud. After the ready flag is set,
 * it creates a book from a JSON body, lists it back through query parameters, and checks that a
 * CREATE on book_ro is refused with status 1 and CRUD-01. A second test checks how the text form
 * of the page parameter is read.
 */
package net.alsazo.springboot.crud;

import static org.awaitility.Awaitility.await;

import java.time.Duration;

import net.alsazo.springboot.example.flux.ExampleFluxApplication;
import net.alsazo.springboot.example.flux.FluxConfig;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The generic CRUD of the reactive example (WebFluxCrudController).
 */
@SpringBootTest(classes = ExampleFluxApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, args = "--spring.config.name=flux")
class FluxCrudTest {

	@Autowired WebTestClient client;
	@Autowired FluxConfig.Ready ready;

	@Test
	void reactiveCrudCreatesListsAndRefuses() {
		// Polls the ready flag for up to 30 seconds before the first request.
		await().atMost(Duration.ofSeconds(30)).until(ready::get);
		client.post().uri("/flux/crud/body/CREATE").contentType(MediaType.APPLICATION_JSON)
			.bodyValue("{\"name\":\"book\",\"value\":{\"title\":\"Flux\",\"author\":\"flux\"}}").exchange()
			.expectBody().jsonPath("$.status").isEqualTo(0).jsonPath("$.data.id").exists();
		client.get().uri("/flux/crud/action/LIST?name=book&filters=author--equal--flux").exchange()
			.expectBody().jsonPath("$.data[0].title").isEqualTo("Flux").jsonPath("$.info.action").isEqualTo("LIST");
		// This CREATE is sent as a GET, with its value in the query form title:No.
		client.get().uri("/flux/crud/action/CREATE?name=book_ro&value=title:No").exchange()
			.expectBody().jsonPath("$.status").isEqualTo(1).jsonPath("$.error[0].code").isEqualTo("CRUD-01");
	}

	@Test
	void textPageWithTwoEqualNumbers() {
		await().atMost(Duration.ofSeconds(30)).until(ready::get);
		// page=1,1,true gives index 1, size 1 and count true. page=3,3 gives index 3 and size 3,
		// so two equal numbers each keep their own place.
		client.get().uri("/flux/crud/action/PAGE?name=book&page=1,1,true").exchange()
			.expectBody().jsonPath("$.data.size").isEqualTo(1).jsonPath("$.data.count").isEqualTo(true);
		client.get().uri("/flux/crud/action/PAGE?name=book&page=3,3").exchange()
			.expectBody().jsonPath("$.data.index").isEqualTo(3).jsonPath("$.data.size").isEqualTo(3);
	}

}

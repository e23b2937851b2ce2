/*
 * Exercises the admin console of the reactive example over a random port, with roles kept in
 * memory. token logs a user in with the configured password and returns the value under "$.data",
 * which later requests send as the Authorization header. The single test waits for the application
 * and the admin handler to be ready, then checks the following in order: a failed login, an
 * unauthenticated call, masked settings and refusals for the viewer. It ends with a reload by the
 * admin, after which the viewer still holds its read and list actions.
 */
package net.alsazo.springboot.admin;

import static org.awaitility.Awaitility.await;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.alsazo.springboot.example.crud.DemoBook;
import net.alsazo.springboot.example.flux.ExampleFluxApplication;
import net.alsazo.springboot.example.flux.FluxConfig;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The admin console of the reactive example under /admin (roles kept in memory).
 */
@SpringBootTest(classes = ExampleFluxApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, args = "--spring.config.name=flux")
class AdminFluxTest {

	/**
	 * Bound to the random port the test server was started on.
	 */
	@Autowired WebTestClient client;
	@Autowired FluxConfig.Ready ready;
	@Autowired AdminHandlerImpl adminHandler;
	/**
	 * Both users log in with this one configured password.
	 */
	@Value("${example.admin.password}") String password;

	/**
	 * The jsonPath callback is a lambda and cannot assign a local variable, so the token is
	 * carried out through an AtomicReference.
	 */
	String token(String user) {
		AtomicReference<String> token = new AtomicReference<>();
		client.post().uri("/admin/login?username={u}&password={p}", user, password).exchange()
			.expectBody().jsonPath("$.data").value(t -> token.set((String) t));
		return token.get();
	}

	@Test
	void loginRolesAndConsoleRoutes() {
		// Requests made before both flags are true could reach a console whose beans are not yet
		// set up, so the test polls for up to 30 seconds.
		await().atMost(Duration.ofSeconds(30)).until(() -> ready.get() && adminHandler.isBeanConfigured());
		// A wrong password comes back as an error entry with code LOGIN-03 instead of data.
		client.post().uri("/admin/login?username=viewer&password=wrong").exchange().expectBody().jsonPath("$.error[0].code").isEqualTo("LOGIN-03");
		// Without an Authorization header the console answers 401.
		client.get().uri("/admin/menus").exchange().expectStatus().isUnauthorized();
		String admin = token("admin");
		String viewer = token("viewer");
		client.get().uri("/admin/check").header("Authorization", admin).exchange().expectHeader().exists("Auth-Token");
		// The viewer may read the variables, but the password value is returned as a row of
		// asterisks.
		client.get().uri("/admin/vars").header("Authorization", viewer).exchange().expectBody()
			.jsonPath("$.data.environment['example.admin.password']").isEqualTo("************");
		// With admin rights the first menu entry is the reload action.
		client.get().uri("/admin/menus").header("Authorization", admin).exchange().expectBody().jsonPath("$.data[0].id").isEqualTo("reload");
		// The viewer is refused with ADMIN-01 both for reloading a bean and for creating a record.
		client.post().uri("/admin/reload?name=adminHandler").header("Authorization", viewer).exchange().expectBody().jsonPath("$.error[0].code").isEqualTo("ADMIN-01");
		client.post().uri("/admin/crud/create").header("Authorization", viewer).bodyValue("{\"name\":\"" + DemoBook.class.getName() + "\",\"value\":{\"title\":\"Viewer\",\"pages\":1}}").exchange().expectBody().jsonPath("$.error[0].code").isEqualTo("ADMIN-01");
		// The same reload succeeds for the admin and returns true.
		client.post().uri("/admin/reload?name=adminHandler").header("Authorization", admin).exchange().expectBody().jsonPath("$.data").isEqualTo(true);
		// the roles are stored again by the reload
		client.get().uri("/admin/grid?name=list&parent=book").header("Authorization", viewer).exchange().expectBody()
			.jsonPath("$.data.actions").isEqualTo(List.of("READ", "LIST"));
	}

}

/*
 * Provides the beans the reactive start uses and a small controller. The init handler targets this
 * application's own /flux/init route, which echoes the request body. The Ready flag is shared
 * between the launcher, which sets it, and GET /flux/ready, which reports it.
 */
package net.alsazo.springboot.example.flux;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.alsazo.springboot.init.InitHandlerImpl;
import net.alsazo.springboot.task.TaskHandlerImpl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Mono;

/**
 * The beans the reactive start needs: the init handler and the task pool (the request filter the
 * dependency check looks for is in web/FluxWebConfig).
 */
@Configuration
public class FluxConfig {

	@Bean
	public InitHandlerImpl initHandler(Environment environment) {
		// The endpoint is a supplier, so local.server.port is read only when it is called. Spring
		// Boot publishes that property after the web server has bound its port.
		return new InitHandlerImpl().setEndpoint(() -> "http://localhost:" + environment.getProperty("local.server.port") + "/flux/init");
	}

	@Bean
	public TaskHandlerImpl taskHandler() {
		return new TaskHandlerImpl();
	}

	@Bean
	public Ready ready() {
		return new Ready();
	}

	/**
	 * The flag starts false, as AtomicBoolean does by default. Its atomic set makes the launcher's
	 * write visible to the request threads that read it.
	 */
	public static class Ready extends AtomicBoolean {
		private static final long serialVersionUID = 1L;
	}

	@RestController
	public static class HelloController {

		private final Ready ready;

		public HelloController(Ready ready) {
			this.ready = ready;
		}

		@GetMapping("/flux/ready")
		public Mono<Boolean> ready() {
			// The flag is read when the handler runs, not when the response is subscribed.
			return Mono.just(ready.get());
		}

		/**
		 * Target of the init handler's warm-up request.
		 */
		@PostMapping("/flux/init")
		public Mono<Map<String, Object>> init(@RequestBody Map<String, Object> body) {
			// The body is returned unchanged, so the caller gets back exactly the JSON object it
			// posted.
			return Mono.just(body);
		}

	}

}

/*
 * Sets up the reactive request pipeline. The in-memory credential feeds WebFluxBasicAuthSecurity,
 * which the filter reaches only through SecurityInterceptor. The filter also runs the API
 * interceptor and tags every request with a header and tracing. Answers of FluxController leave
 * through the codec that FluxConfig registers, and its errors go to FluxAdvice.
 */
package net.alsazo.springboot.example.flux.web;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.advice.WebFluxAdvice;
import net.alsazo.springboot.api.WebFluxApiServiceImpl;
import net.alsazo.springboot.config.WebFluxConfig;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.example.flux.api.FluxApiConfig;
import net.alsazo.springboot.filter.WebFluxRequestFilter;
import net.alsazo.springboot.interceptor.WebFluxHandlerInterceptor;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.security.LocalMemoryCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebFluxBasicAuthSecurity;
import net.alsazo.springboot.security.WebFluxSecurity;
import net.alsazo.springboot.writer.WebFluxMessageWriter;

import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.MDC;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

/**
 * Web layer of the reactive example: request filter with a basic-auth interceptor on
 * /flux/web/secure/** and the API interceptor of api/FluxApiConfig on /api-example/**, Result
 * writer and advice, demo controller.
 */
@Configuration
public class FluxWebConfig {

	/**
	 * Plain login of the single demo user; fluxCredential keeps only the bcrypt hash of PASSWORD.
	 */
	public static final String USER = "demo";
	public static final String PASSWORD = "secret";

	@Bean
	public LocalMemoryCredential fluxCredential() {
		// gensalt gives a new salt on each start, so the stored hash changes between runs, yet it
		// still verifies against the same plain password.
		SecurityUser user = new SecurityUser().setUsername(USER).setPassword(BCrypt.hashpw(PASSWORD, BCrypt.gensalt()));
		// The "bcrypt" type has to match the hashpw call above, or the stored hash is read the
		// wrong way.
		return new LocalMemoryCredential().setPasswordType("bcrypt").setUsers(List.of(user));
	}

	@Bean
	public WebFluxBasicAuthSecurity fluxSecurity(LocalMemoryCredential fluxCredential) {
		// The realm is the name sent back in the Basic auth challenge. The credential is the
		// in-memory user bean above.
		return new WebFluxBasicAuthSecurity().setRealm("example").setCredential(fluxCredential);
	}

	@Bean
	public WebFluxRequestFilter requestFilter(ApplicationContext applicationContext, WebFluxBasicAuthSecurity fluxSecurity, WebFluxApiServiceImpl apiService) {
		// The interceptors are listed security first, then API. Each one acts only on its own
		// allowPaths, and the application context is passed in so the filter can look up handlers.
		return new WebFluxRequestFilter()
			.setHeader("X-Example", "flux")
			.setTraceEnable(true)
			.setInterceptors(new SecurityInterceptor(fluxSecurity), new FluxApiConfig.ApiInterceptor(apiService))
			.setHandlerMapping(applicationContext);
	}

	/**
	 * Lets only authorized requests through to /flux/web/secure/**.
	 */
	public static class SecurityInterceptor implements WebFluxHandlerInterceptor {

		private final WebFluxSecurity security;

		public SecurityInterceptor(WebFluxSecurity security) {
			this.security = security;
		}

		@Override
		public StringSet allowPaths() {
			// "**" matches any depth below /flux/web/secure.
			return new StringSet(List.of("/flux/web/secure/**"));
		}

		@Override
		public Mono<Void> preHandle(ServerWebExchange exchange, Object handler) {
			// No logic of its own: the Mono from isRequestAuthorized is returned as it is.
			return security.isRequestAuthorized(exchange);
		}

	}

	/**
	 * Writes every answer as Result, JSON or XML by Accept; the start probe /flux/ready stays raw.
	 */
	@Configuration
	public static class FluxConfig extends WebFluxConfig {

		@Override
		protected Collection<Object> registerCodecs() {
			// The writer is built with new inside this method and is not a bean, so Spring never
			// calls its init.
			WebFluxMessageWriter writer = new WebFluxMessageWriter().setSkipPaths(List.of("/flux/ready"));
			try {
				// That is why afterPropertiesSet is called here by hand. A checked failure is
				// wrapped so that configuration stops instead of going on with a half-set writer.
				writer.afterPropertiesSet();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return List.of(writer);
		}

	}

	/**
	 * Scoped to FluxController; the error from /fail reaches this advice.
	 */
	@RestControllerAdvice(assignableTypes = FluxController.class)
	public static class FluxAdvice extends WebFluxAdvice {
	}

	@RestController
	@RequestMapping("/flux/web")
	public static class FluxController {

		@GetMapping("/hello")
		public Mono<Map<String, Object>> hello() {
			// Returned as a Mono and written by the registered writer like the plain maps below.
			return Mono.just(Map.of("hello", "world"));
		}

		@GetMapping("/info")
		public Map<String, Object> info() {
			// Reads what the pipeline stored for this request. String.valueOf turns a missing
			// language or traceId into "null", which keeps Map.of from throwing on a null value.
			Object language = RequestContext.currentContext().getAttribute(MessageHandler.Attribute.LANGUAGE);
			return Map.of("language", String.valueOf(language), "trace", String.valueOf(MDC.get("traceId")));
		}

		/**
		 * The request filter has read the body already; it is replayed here.
		 */
		@PostMapping("/echo")
		public Mono<String> echo(@RequestBody String body) {
			return Mono.just(body);
		}

		@GetMapping("/fail")
		public Mono<String> fail() {
			// The error travels inside the Mono instead of being thrown, and it still ends at
			// FluxAdvice.
			return Mono.error(new IllegalStateException("demo failure"));
		}

		@GetMapping("/secure/hello")
		public Map<String, Object> secureHello() {
			// Reached only after SecurityInterceptor has let the request through.
			return Map.of("secure", true);
		}

	}

}

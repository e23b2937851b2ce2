/*
 * Builds the admin console from four cooperating beans: the admin handler, two in-memory users, a
 * security object that combines the handler with those users, and a WebFilter. The filter and the
 * controller share the same handler and security instances. Requests outside the handler's admin
 * paths pass the filter untouched. Admin requests are answered by the security check, or passed on
 * to FluxAdminController when that check returns nothing.
 */
package net.alsazo.springboot.example.flux.admin;

import java.util.List;

import net.alsazo.springboot.admin.AdminHandler;
import net.alsazo.springboot.admin.AdminHandlerImpl;
import net.alsazo.springboot.admin.WebFluxAdminController;
import net.alsazo.springboot.admin.WebFluxAdminSecurity;
import net.alsazo.springboot.advice.WebFluxAdvice;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.security.LocalMemoryCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebFluxSecurity;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.server.WebFilter;

import reactor.core.publisher.Mono;

/**
 * Admin console of the reactive example under /admin, from the same admin/admin.yml and users as the
 * servlet example; roles kept in memory, the web app off. adminSecurityFilter lets only authorized
 * requests reach the /admin routes.
 */
@Configuration
@PropertySource("classpath:admin/admin.properties")
public class FluxAdminConfig {

	@Bean
	public AdminHandlerImpl adminHandler() {
		// The API path "/admin" matches the controller's @RequestMapping, so the handler's path
		// test and the routed endpoints agree.
		return new AdminHandlerImpl()
			.setConfigurationFile("classpath:admin/admin.yml")
			.setApiPath("/admin")
			.setWebEnabled(false);
	}

	@Bean
	public LocalMemoryCredential adminCredential(@Value("${example.admin.password}") String password) {
		// Both users get the same password from example.admin.password and differ only in role. An
		// unresolvable placeholder in @Value makes bean creation fail at startup.
		return new LocalMemoryCredential().setUsers(List.of(
			new SecurityUser().setUsername("admin").setPassword(password).setRole("admin"),
			new SecurityUser().setUsername("viewer").setPassword(password).setRole("viewer")));
	}

	@Bean
	public WebFluxAdminSecurity adminSecurity(AdminHandler adminHandler, LocalMemoryCredential adminCredential) {
		return new WebFluxAdminSecurity().setAdminHandler(adminHandler).setCredential(adminCredential);
	}

	@Bean
	public WebFilter adminSecurityFilter(AdminHandler adminHandler, WebFluxAdminSecurity adminSecurity) {
		return (exchange, chain) -> {
			// pathWithinApplication leaves out any context path, so isAdminPath always sees paths
			// starting at the application root.
			if (!adminHandler.isAdminPath(exchange.getRequest().getPath().pathWithinApplication().value())) {
				return chain.filter(exchange);
			}
			Mono<Void> answered = adminSecurity.isRequestAuthorized(exchange);
			// A null from isRequestAuthorized lets the request continue down the chain. A non-null
			// Mono is returned in place of the chain, so the controller is never reached.
			return answered != null ? answered : chain.filter(exchange);
		};
	}

	/**
	 * assignableTypes limits this advice's exception handling to FluxAdminController, leaving
	 * other controllers' errors alone.
	 */
	@RestControllerAdvice(assignableTypes = FluxAdminController.class)
	public static class FluxAdminAdvice extends WebFluxAdvice {
	}

	@RestController
	@RequestMapping("/admin")
	public static class FluxAdminController extends WebFluxAdminController {

		private final AdminHandlerImpl adminHandler;
		private final WebFluxAdminSecurity adminSecurity;

		public FluxAdminController(AdminHandlerImpl adminHandler, WebFluxAdminSecurity adminSecurity) {
			this.adminHandler = adminHandler;
			this.adminSecurity = adminSecurity;
		}

		@Override
		protected AdminHandler adminHandler() {
			return adminHandler;
		}

		@Override
		protected DataMapper dataMapper() {
			// No mapper bean is injected here; the framework's default mapper is used instead.
			return FrameworkHelper.defaultDataMapper();
		}

		@Override
		protected WebFluxSecurity webFluxSecurity() {
			return adminSecurity;
		}

	}

}

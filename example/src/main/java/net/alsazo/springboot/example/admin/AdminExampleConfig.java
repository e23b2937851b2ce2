package net.alsazo.springboot.example.admin;

import jakarta.servlet.ServletException;

import java.util.List;

import net.alsazo.springboot.admin.AdminHandler;
import net.alsazo.springboot.admin.AdminHandlerImpl;
import net.alsazo.springboot.admin.AdminProperties;
import net.alsazo.springboot.admin.WebMvcAdminController;
import net.alsazo.springboot.admin.WebMvcAdminSecurity;
import net.alsazo.springboot.advice.WebMvcAdvice;
import net.alsazo.springboot.filter.WebMvcSecurityFilter;
import net.alsazo.springboot.grid.GridOption;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.message.ResourceBundleMessageHandler;
import net.alsazo.springboot.module.ModuleAdmin;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.redis.RedisHelper;
import net.alsazo.springboot.redis.RedisProperties;
import net.alsazo.springboot.rest.ApacheHttpClient4xRestHandler;
import net.alsazo.springboot.security.LocalMemoryCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebMvcSecurity;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.http.CacheControl;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Admin console of the servlet example under /admin: settings and roles from admin/admin.yml, roles
 * kept in Redis. Users: "admin" (role admin, every action) and "viewer" (role viewer, reads only),
 * password example.admin.password of admin/admin.properties; POST /admin/login?username=..&password=..
 * answers the token to send as Authorization. adminRedisTemplate (database 15) is the one to flush.
 * The web app under /admin/web is on only when example.admin.central.web-endpoint names the central
 * server (stubs/AdminCentralStub.java): its bundle is unpacked into example.admin.web-location and
 * rewritten for this application; example.admin.central.token-endpoint checks the central's tokens.
 */
@Configuration
@PropertySource("classpath:admin/admin.properties")
public class AdminExampleConfig {

	/**
	 * Usernames of the two users; the roles given to them are the same strings.
	 */
	public static final String ADMIN = "admin";
	public static final String VIEWER = "viewer";
	public static final String WEB_PATH = "/admin/web";

	@Bean
	public AdminHandlerImpl adminHandler(RedisTemplate<String, byte[]> redisTemplate, @Qualifier("gridMessageHandler") ResourceBundleMessageHandler gridMessageHandler,
			ApacheHttpClient4xRestHandler restHandler, ApplicationContext applicationContext, Environment environment) throws Exception {
		// Value and label pairs registered on the handler as grid option "status".
		GridOption status = () -> List.of(Option.of("NEW", "New"), Option.of("DONE", "Done"));
		// A missing property becomes "", and trim() turns a whitespace-only value into "" too, so
		// either case switches the web app off at setWebEnabled.
		String webEndpoint = environment.getProperty("example.admin.central.web-endpoint", "").trim();
		// The central web and token endpoints set right after this replace whatever admin.yml
		// holds for them. The token endpoint defaults to "" when the property is absent.
		AdminProperties properties = FrameworkHelper.loadConfiguration("classpath:admin/admin.yml", AdminProperties.class);
		properties.getCentral()
			.setWebEndpoint(webEndpoint)
			.setTokenEndpoint(environment.getProperty("example.admin.central.token-endpoint", "").trim());
		// After each reload the handler calls ModuleAdmin.afterReload with the application context
		// and null. Storage keys use the prefix "admin" with the app id enabled.
		return new AdminHandlerImpl()
			.setProperties(properties)
			.setApiPath("/admin")
			.setWebPath(WEB_PATH)
			.setWebLocation(environment.getProperty("example.admin.web-location"))
			.setWebEnabled(!webEndpoint.isEmpty())
			.setRestHandler(restHandler)
			.setAfterReload(handler -> ModuleAdmin.afterReload(handler, applicationContext, null))
			.setRedisTemplate(redisTemplate)
			.setStorageKeyParam(new StorageKeyParam().setPrefix("admin").setAppIdEnabled(true))
			.setMessageHandler(gridMessageHandler)
			.putGridOption("status", status);
	}

	/**
	 * Serves the web location under the web path while the web app is on.
	 */
	@Bean
	public WebMvcConfigurer adminWebConfigurer(AdminHandlerImpl adminHandler) {
		return new WebMvcConfigurer() {
			@Override
			public void addResourceHandlers(ResourceHandlerRegistry registry) {
				// Checked when Spring MVC collects resource handlers, so with the web app off
				// nothing at all is registered under the web path.
				if (adminHandler.isWebEnabled()) {
					// A "/" is appended to the web location, so a location that already ends in
					// "/" ends up with two.
					registry.addResourceHandler(adminHandler.getWebPath() + "/**")
						.addResourceLocations(adminHandler.getWebLocation() + "/")
						.setCacheControl(CacheControl.maxAge(adminHandler.getWebCacheMaxAge().toDuration()))
						.resourceChain(adminHandler.isWebResourceChain());
				}
			}
		};
	}

	@Bean
	public RedisTemplate<String, byte[]> adminRedisTemplate(Environment environment) throws Exception {
		// Host and port come from example.redis.host and example.redis.port. getProperty gives a
		// null port when the key is absent and fails if the value is not a number. Database 15
		// keeps the admin keys apart from other databases on the same server.
		RedisProperties.Connection connection = new RedisProperties.Connection()
			.setType(RedisProperties.Type.STANDALONE)
			.setStandalone(new RedisProperties.Standalone()
				.setHost(environment.getProperty("example.redis.host"))
				.setPort(environment.getProperty("example.redis.port", Integer.class))
				.setDatabase(15));
		return RedisHelper.createRedisTemplate(connection, new RedisProperties.Template().setKeyType(String.class).setValueType(byte[].class), true);
	}

	@Bean
	public LocalMemoryCredential adminCredential(@Value("${example.admin.password}") String password) {
		// Both users get the same password, so only their role tells them apart.
		return new LocalMemoryCredential().setUsers(List.of(
			new SecurityUser().setUsername(ADMIN).setPassword(password).setRole("admin"),
			new SecurityUser().setUsername(VIEWER).setPassword(password).setRole("viewer")));
	}

	@Bean
	public WebMvcAdminSecurity adminSecurity(AdminHandler adminHandler, LocalMemoryCredential adminCredential) {
		return new WebMvcAdminSecurity().setAdminHandler(adminHandler).setCredential(adminCredential);
	}

	@Bean
	public FilterRegistrationBean<WebMvcSecurityFilter> adminSecurityFilter(Environment environment, WebMvcAdminSecurity adminSecurity) throws ServletException {
		WebMvcSecurityFilter filter = new WebMvcSecurityFilter().setWebMvcSecurity(adminSecurity);
		// The filter is created here rather than as its own bean, so Spring would not call
		// afterPropertiesSet on it. It is called by hand before registration and may throw
		// ServletException.
		filter.afterPropertiesSet();
		return WebMvcHelper.createFilterBean(environment, filter, Ordered.HIGHEST_PRECEDENCE + 2, "/admin/*");
	}

	@RestControllerAdvice(assignableTypes = AdminController.class)
	public static class AdminAdvice extends WebMvcAdvice {
	}

	@RestController
	@RequestMapping("/admin")
	public static class AdminController extends WebMvcAdminController {

		private final AdminHandlerImpl adminHandler;
		private final WebMvcAdminSecurity adminSecurity;

		public AdminController(AdminHandlerImpl adminHandler, WebMvcAdminSecurity adminSecurity) {
			this.adminHandler = adminHandler;
			this.adminSecurity = adminSecurity;
		}

		/**
		 * The base controller takes its handler, data mapper and security from these three
		 * overrides. Here they return the injected handler, the default data mapper and the
		 * injected security.
		 */
		@Override
		protected AdminHandler adminHandler() {
			return adminHandler;
		}

		@Override
		protected DataMapper dataMapper() {
			return FrameworkHelper.defaultDataMapper();
		}

		@Override
		protected WebMvcSecurity webMvcSecurity() {
			return adminSecurity;
		}

	}

}

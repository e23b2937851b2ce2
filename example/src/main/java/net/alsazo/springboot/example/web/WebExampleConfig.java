/*
 * Sets up two basic-auth guards for the same demo user. One checks a bcrypt hash held in memory,
 * and the other a plain password handed to RedisMemoryCredential under prefix web. Each guard is a
 * WebMvcSecurityFilter registered at the same order on its own path pattern. Every security and
 * filter object built inside a bean method is initialised with afterPropertiesSet before it is
 * registered. WebController serves both protected paths from one method, plus open endpoints that
 * show the language, the trace id, a body read twice and error wrapping.
 */
package net.alsazo.springboot.example.web;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.advice.WebMvcAdvice;
import net.alsazo.springboot.config.WebMvcConfig;
import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.filter.WebMvcSecurityFilter;
import net.alsazo.springboot.helper.WebMvcHelper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.mapper.YamlMapperImpl;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.security.LocalMemoryCredential;
import net.alsazo.springboot.security.RedisMemoryCredential;
import net.alsazo.springboot.security.SecurityUser;
import net.alsazo.springboot.security.WebMvcBasicAuthSecurity;

import org.apache.commons.io.IOUtils;
import org.mindrot.jbcrypt.BCrypt;
import org.slf4j.MDC;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.env.Environment;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Web layer of the servlet example: request filter (headers, OPTIONS, language, MDC trace, timing,
 * re-readable body), basic-auth on /web/secure/* (users in memory) and /web/redis/* (users in Redis),
 * Result advice, JSON/XML negotiation, data mappers.
 */
@Configuration
public class WebExampleConfig {

	public static final String USER = "demo";
	public static final String PASSWORD = "secret";

	@Bean
	public LocalMemoryCredential webCredential() {
		// The password is hashed with a fresh salt on each start, so the stored hash differs every
		// time but still matches "secret".
		SecurityUser user = new SecurityUser().setUsername(USER).setPassword(BCrypt.hashpw(PASSWORD, BCrypt.gensalt())).setRole("user");
		return new LocalMemoryCredential().setPasswordType("bcrypt").setUsers(List.of(user));
	}

	@Bean
	public WebMvcBasicAuthSecurity webSecurity(LocalMemoryCredential webCredential) {
		return new WebMvcBasicAuthSecurity().setRealm("example").setCredential(webCredential);
	}

	@Bean
	public FilterRegistrationBean<WebMvcSecurityFilter> webSecurityFilter(Environment environment, WebMvcBasicAuthSecurity webSecurity) throws ServletException {
		WebMvcSecurityFilter filter = new WebMvcSecurityFilter().setWebMvcSecurity(webSecurity);
		// The filter is wrapped in a registration bean instead of being exposed as a bean itself,
		// so its initialisation is called here before it is registered.
		filter.afterPropertiesSet();
		return WebMvcHelper.createFilterBean(environment, filter, Ordered.HIGHEST_PRECEDENCE + 2, "/web/secure/*");
	}

	@Bean
	public RedisMemoryCredential webRedisCredential(RedisTemplate<String, byte[]> redisTemplate) {
		// Unlike webCredential's bcrypt hash, the password is given in plain text here, and no
		// password type is set on this credential.
		SecurityUser user = new SecurityUser().setUsername(USER).setPassword(PASSWORD);
		return new RedisMemoryCredential().setRedisParam(new RedisParam<String, byte[]>().setPrefix("web").setRedisTemplate(redisTemplate)).setUsers(List.of(user));
	}

	@Bean
	public FilterRegistrationBean<WebMvcSecurityFilter> webRedisSecurityFilter(Environment environment, RedisMemoryCredential webRedisCredential) throws Exception {
		// No realm is set here, unlike in webSecurity. This security object is built inside the
		// method, so it is initialised by hand as well.
		WebMvcBasicAuthSecurity security = new WebMvcBasicAuthSecurity().setCredential(webRedisCredential);
		security.afterPropertiesSet();
		WebMvcSecurityFilter filter = new WebMvcSecurityFilter().setWebMvcSecurity(security);
		filter.afterPropertiesSet();
		// Same order as webSecurityFilter. The two patterns do not overlap, so at most one of
		// these filters applies to a given request.
		return WebMvcHelper.createFilterBean(environment, filter, Ordered.HIGHEST_PRECEDENCE + 2, "/web/redis/*");
	}

	@Bean
	public DataMapperImpl webDataMapper() {
		return new DataMapperImpl();
	}

	@Bean
	public YamlMapperImpl webYamlMapper() {
		return new YamlMapperImpl();
	}

	/**
	 * Wraps the answers and errors of WebController into Result.
	 */
	@RestControllerAdvice(assignableTypes = WebController.class)
	public static class WebAdvice extends WebMvcAdvice {
	}

	/**
	 * JSON or XML by the Accept header (or ?_fmt=xml).
	 */
	@Configuration
	public static class WebConfig extends WebMvcConfig {
	}

	@RestController
	@RequestMapping("/web")
	public static class WebController {

		@GetMapping("/hello")
		public Map<String, Object> hello() {
			return Map.of("hello", "world");
		}

		@GetMapping("/info")
		public Map<String, Object> info() {
			// Reads the language that the request filter put into the request context.
			// String.valueOf turns a missing language or a missing traceId into the text "null".
			Object language = RequestContext.currentContext().getAttribute(MessageHandler.Attribute.LANGUAGE);
			return Map.of("language", String.valueOf(language), "trace", String.valueOf(MDC.get("traceId")));
		}

		/**
		 * Reads the body twice: the request filter keeps it readable.
		 */
		@PostMapping("/echo")
		public String echo(HttpServletRequest request) throws IOException {
			// Posting "abc" answers "abc|abc". With a body that could be read only once, the
			// second read would be empty and the answer would be "abc|".
			String first = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
			String second = IOUtils.toString(request.getInputStream(), StandardCharsets.UTF_8);
			return first + "|" + second;
		}

		@GetMapping("/fail")
		public String fail() {
			// The thrown exception reaches WebAdvice, which turns it into the error form of
			// Result.
			throw new IllegalStateException("demo failure");
		}

		/**
		 * One handler serves both protected paths. Which credential applies depends only on the
		 * filter whose pattern matches the path.
		 */
		@GetMapping({ "/secure/hello", "/redis/hello" })
		public Map<String, Object> secureHello() {
			return Map.of("secure", true);
		}

	}

}

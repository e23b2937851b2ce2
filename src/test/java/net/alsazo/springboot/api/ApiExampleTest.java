/*
 * Tests the API gateway of the servlet example, partly over HTTP on a random port and partly by
 * calling the gateway services directly. Before each test it waits for the example's ready event,
 * re-runs the example data setup and clears the handler cache, so lookups see the current rows.
 * login posts to /api-example/login and returns the header names and values listed under
 * data.headers. hello sends GET /api-example/hello with whatever headers a consumer sets, and
 * error reads the first error code of a response. The tests cover the registry sync, accepted and
 * refused calls, token and signature checks, consumer calls and a proxy that demands credentials.
 */
package net.alsazo.springboot.api;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.api.entity.ApiItemCrud;
import net.alsazo.springboot.api.entity.ApiItemRequest;
import net.alsazo.springboot.api.entity.ApiRoleRequest;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.example.ExampleConfig;
import net.alsazo.springboot.example.ExampleMvcApplication;
import net.alsazo.springboot.example.api.ApiExampleConfig;
import net.alsazo.springboot.example.api.ApiExampleController;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.rest.RestRequest;
import net.alsazo.springboot.sysparam.SysParamHandlerImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpHeaders;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.method.HandlerMethod;

/**
 * The API gateway of the servlet example, called over HTTP: registry, call checks, tokens, consumer.
 */
@SpringBootTest(classes = ExampleMvcApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class ApiExampleTest {

	/**
	 * Bound to the random port of the test server.
	 */
	@Autowired WebTestClient client;
	/**
	 * Records event names raised by the example; "ready" marks that startup has finished.
	 */
	@Autowired ExampleConfig.Events events;
	@Autowired ApplicationContext context;
	@Autowired ApiHandlerImpl apiHandler;
	@Autowired WebMvcApiServiceImpl apiService;
	@Autowired ApiTokenServiceImpl apiTokenService;
	@Autowired ApiConsumerServiceImpl apiConsumerService;
	@Autowired EntityTrxManager entityTrxManager;
	@Autowired ApiExampleController controller;
	@Autowired SysParamHandlerImpl sysParamHandler;

	@BeforeEach
	void ready() throws Exception {
		await().atMost(Duration.ofSeconds(30)).until(() -> events.contains("ready"));
		// another instance of the example on the same database and Redis may have stored its own port
		context.getBean(ApiExampleConfig.ApiExampleData.class).onConfigureBean(context);
		// Clearing the cache makes the next lookups read the data just rewritten instead of values
		// kept from an earlier test.
		apiHandler.clearCache();
	}

	@Test
	void registrySyncsItemsAndAnswersLookups() throws Exception {
		// Exactly one row is expected, so repeated syncs at startup must not duplicate a
		// registered controller method.
		assertThat(count(ApiItemRequest.class, "className = 'ApiExampleController' and functionName = 'hello'")).isEqualTo(1L);
		assertThat(count(ApiItemCrud.class, "packageName = 'net.alsazo.springboot.api.entity' and className = 'ApiProvider'")).isEqualTo(1L);
		assertThat(apiHandler.getApiProvider(ApiExampleConfig.API_NAME).getHosts()).containsExactly(ApiExampleConfig.HOST);
		assertThat(apiHandler.getApiProvider("nobody")).isNull();
		assertThat(apiHandler.getApiRole(ApiExampleConfig.ROLE).getIsActive()).isEqualTo('Y');
		// A HandlerMethod is built from the controller and a method name; the role has a grant for
		// hello but none for other, which yields null.
		assertThat(apiHandler.getApiRoleRequest(ApiExampleConfig.ROLE, new HandlerMethod(controller, "hello"))).isNotNull();
		assertThat(apiHandler.getApiRoleRequest(ApiExampleConfig.ROLE, new HandlerMethod(controller, "other"))).isNull();
		// a grant for a method that is gone is dropped by the next sync
		entityTrxManager.getDefaultTrxManagerInfo().transaction(true, (SessionCallable<Object>) s -> s.merge(new ApiRoleRequest(ApiExampleConfig.ROLE, "x", "Gone", "gone", 0)));
		// onReloadBean re-runs the sync, which returns true and drops the grant written just above
		// because no such method exists.
		assertThat(apiHandler.onReloadBean()).isTrue();
		assertThat(count(ApiRoleRequest.class, "className = 'Gone'")).isZero();
	}

	@Test
	void anAllowedCallPassesOthersAreRefusedWithTheirError() throws Exception {
		// The map returned by login holds the headers a caller must send, keyed by header name.
		Map<String, String> auth = login("apiType=A00");
		assertThat(hello(h -> h.setAll(auth)).at("/data/role").asText()).isEqualTo(ApiExampleConfig.ROLE);
		// The token is valid, but the role has no grant for this route, giving REQ-00.
		assertThat(error(client.get().uri("/api-example/other").headers(h -> h.setAll(auth)))).isEqualTo("REQ-00");
		// With no credential headers at all the call is refused as TYPE_NOT_AVAILABLE.
		assertThat(error(hello(h -> {}))).isEqualTo(ErrorMessage.Api.TYPE_NOT_AVAILABLE.getCode());
		// wrong key
		String wrongKey = Base64.getEncoder().encodeToString("nokey::A00::example".getBytes()) + "::x";
		assertThat(error(hello(h -> h.set(HttpHeaders.AUTHORIZATION, wrongKey)))).isEqualTo(ErrorMessage.Api.ACCESS_NOT_FOUND.getCode());
		// wrong host, wrong agent
		Map<String, String> host = login("apiType=A06");
		assertThat(hello(h -> h.setAll(host)).at("/status").asInt()).isZero();
		assertThat(error(hello(h -> { h.setAll(host); h.set("X-Forwarded-For", "10.9.9.9"); }))).isEqualTo(ErrorMessage.Api.ACCESS_NOT_ALLOWED.getCode());
		// An A03 login ties the access to the User-Agent given at login, so a different agent is
		// refused.
		Map<String, String> agent = login("apiType=A03", h -> h.set(HttpHeaders.USER_AGENT, "agent-1"));
		assertThat(error(hello(h -> { h.setAll(agent); h.set(HttpHeaders.USER_AGENT, "agent-2"); }))).isEqualTo(ErrorMessage.Api.ACCESS_NOT_ALLOWED.getCode());
		// the auth header variant, and a JWT without its Bearer scheme
		assertThat(hello(h -> h.setAll(login("apiType=A01"))).at("/status").asInt()).isZero();
		Map<String, String> jwt = login("apiType=A02");
		assertThat(hello(h -> h.setAll(jwt)).at("/status").asInt()).isZero();
		// Sending the JWT without its "Bearer " prefix is rejected as an invalid parameter, with
		// A02-02 named in the error text.
		JsonNode noScheme = hello(h -> h.set(HttpHeaders.AUTHORIZATION, jwt.get(HttpHeaders.AUTHORIZATION).substring("Bearer ".length())));
		assertThat(error(noScheme)).isEqualTo(ErrorMessage.Api.PARAMETER_NOT_VALID.getCode());
		assertThat(noScheme.at("/error/0/text").asText()).contains("A02-02");
		// an expired token
		Map<String, String> expired = login("apiType=A02&expiry=300");
		Thread.sleep(400);
		assertThat(error(hello(h -> h.setAll(expired)))).isEqualTo(ErrorMessage.Api.ACCESS_EXPIRED.getCode());
		// issued for provider "partner": its access is asked from the partner's access url
		assertThat(hello(h -> h.setAll(login("apiType=A00&apiName=" + ApiExampleConfig.PARTNER))).at("/data/role").asText()).isEqualTo(ApiExampleConfig.ROLE);
		// a consumer with a wrong signature, or from a host not listed
		String timestamp = "" + TimeHelper.currentEpochMillis();
		Consumer<HttpHeaders> signed = h -> { h.set("Api-From", ApiExampleConfig.API_NAME); h.set("Api-Timestamp", timestamp); h.set("Api-Signature", "bad"); };
		assertThat(error(hello(signed))).isEqualTo(ErrorMessage.Api.SIGNATURE_NOT_VALID.getCode());
		assertThat(error(hello(signed.andThen(h -> h.set("X-Forwarded-For", "10.9.9.9"))))).isEqualTo(ErrorMessage.Api.HOST_NOT_VALID.getCode());
	}

	@Test
	void tokensAreIssuedAndVerifiedSignaturesCheckedKeptAsSystemParameters() {
		// Round trip: the role put into the token comes back out of it.
		String token = apiTokenService.createJwtProcessorAccessToken(new ApiAccess().setApiRole("R").setApiKey("k"));
		assertThat(apiTokenService.getJwtProcessorApiAccess(token).getApiRole()).isEqualTo("R");
		// Replacing the last two characters breaks the token's signature; the assertion only
		// requires that some exception is thrown.
		assertThatThrownBy(() -> apiTokenService.getJwtProcessorApiAccess(token.substring(0, token.length() - 2) + "xx")).isNotNull();
		// A token from the JWT processor is not accepted where a consumer token is expected.
		assertThatThrownBy(() -> apiTokenService.getConsumerApiAccess(token)).isNotNull();
		ApiSource source = apiService.getApiSource(ApiExampleConfig.API_NAME);
		long now = TimeHelper.currentEpochMillis();
		// The expected signature is the digest of secret, then API name, then timestamp,
		// concatenated in that order.
		String signature = FrameworkHelper.digest(ApiExampleConfig.DIGEST, ApiExampleConfig.SECRET + ApiExampleConfig.API_NAME + now);
		assertThat(apiTokenService.validateSignature(source, new ApiHeaderValue().setSignature(signature).setTimestamp(now))).isNull();
		assertThat(apiTokenService.validateSignature(source, new ApiHeaderValue().setSignature("x").setTimestamp(now))).isEqualTo(ErrorMessage.Api.SIGNATURE_NOT_VALID);
		// A timestamp 600,000 ms (ten minutes) old fails the freshness check even though the
		// signature matches.
		assertThat(apiTokenService.validateSignature(source, new ApiHeaderValue().setSignature(signature).setTimestamp(now - 600_000))).isEqualTo(ErrorMessage.Api.TIMESTAMP_NOT_VALID);
		// The API_TOKEN codes are reloaded before and after the update, so the read below sees the
		// stored value.
		sysParamHandler.reloadSysCodes("API_TOKEN");
		apiTokenService.updateSysParamApiToken(ApiExampleConfig.PARTNER, "partner-token");
		sysParamHandler.reloadSysCodes("API_TOKEN");
		assertThat(apiTokenService.getSysParamApiToken(ApiExampleConfig.PARTNER)).isEqualTo("partner-token");
		assertThat(apiTokenService.getSysParamApiNames()).contains(ApiExampleConfig.PARTNER);
		// Setting null afterwards undoes the stored partner token.
		apiTokenService.updateSysParamApiToken(ApiExampleConfig.PARTNER, null);
	}

	@Test
	void theConsumerGetsItsTokenAndCallsTheProvider() throws Exception {
		// The consumer service fetches a token for the provider, then calls hello through it and
		// gets status 200 with the consumer's name in the data.
		String token = apiConsumerService.token(ApiExampleConfig.API_NAME);
		ApiConsumerResponse response = apiConsumerService.call(ApiConsumerRequest.create().setApiName(ApiExampleConfig.API_NAME).setPath("/api-example/hello").setToken(token));
		assertThat(response.getCode()).isEqualTo(200);
		assertThat(response.getBodyAsJsonNode(FrameworkHelper.defaultDataMapper()).at("/data/consumer").asText()).isEqualTo(ApiExampleConfig.API_NAME);
		// the token, now cached, is still refused when another consumer is named
		assertThat(error(hello(h -> { h.set("Api-From", ApiExampleConfig.PARTNER); h.set("Api-Token", token); }))).isEqualTo(ErrorMessage.Api.TOKEN_NOT_VALID.getCode());
		// A token altered by one trailing character comes back with TOKEN_NOT_VALID in the body.
		ApiConsumerResponse bad = apiConsumerService.call(ApiConsumerRequest.create().setApiName(ApiExampleConfig.API_NAME).setPath("/api-example/hello").setToken(token + "x"));
		assertThat(bad.getBodyAsJsonNode(FrameworkHelper.defaultDataMapper()).at("/error/0/code").asText()).isEqualTo(ErrorMessage.Api.TOKEN_NOT_VALID.getCode());
		// the same through the REST handler, the token fetched by the token service
		String restToken = apiTokenService.retrieveApiToken(apiService, ApiExampleConfig.API_NAME);
		// throwError and throwNotOK raise on an error body or a non-OK status, so the data is read
		// only from a successful call.
		Map<?, ?> data = apiService.callApiEndpoint(ApiExampleConfig.API_NAME, new RestRequest().setPath("/api-example/hello"), restToken).throwError().throwNotOK().getBodyAsData(Map.class);
		assertThat(data.get("consumer")).isEqualTo(ApiExampleConfig.API_NAME);
	}

	@Test
	void theConsumerAnswersTheProxyChallengeOnce() throws Exception {
		// A JDK HttpServer on a loopback port chosen by the system stands in as the proxy.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every request gets a Proxy-Authenticate challenge; the status is 200 only when
		// Proxy-Authorization matches the expected value and 407 otherwise, and -1 means no body.
		proxy.createContext("/", x -> {
			boolean ok = "Basic cDpw".equals(x.getRequestHeaders().getFirst("Proxy-Authorization"));
			x.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"p\"");
			x.sendResponseHeaders(ok ? 200 : 407, -1);
			x.close();
		});
		proxy.start();
		try {
			// Calls hello through the local proxy with the given Proxy-Authorization value and
			// returns the status code seen by the consumer.
			Function<String, Integer> call = auth -> apiConsumerService.call(ApiConsumerRequest.create().setApiName(ApiExampleConfig.API_NAME).setPath("/api-example/hello").setToken("t")
				.setProxy(new ApiConsumerRequest.RequestProxy().setType(Proxy.Type.HTTP).setHost("127.0.0.1").setPort(proxy.getAddress().getPort()).setAuthorization(auth))).getCode();
			assertThat(call.apply("Basic cDpw")).isEqualTo(200);
			// wrong credentials: the 407 comes back instead of the same header being sent again and again
			assertThat(call.apply("Basic bad")).isEqualTo(407);
		} finally {
			// Stopped with no delay in finally, so the port is released even when an assertion
			// fails.
			proxy.stop(0);
		}
	}

	/**
	 * Builds an HQL count from the entity's class name and the given condition, inserted as
	 * written, and runs it in a transaction on the default manager.
	 */
	private long count(Class<?> entity, String where) {
		return entityTrxManager.getDefaultTrxManagerInfo().transaction((SessionCallable<Long>) s ->
			s.createQuery("select count(1) from " + entity.getName() + " where " + where, Long.class).uniqueResult());
	}

	private Map<String, String> login(String query) {
		return login(query, h -> {});
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> login(String query, Consumer<HttpHeaders> headers) {
		JsonNode body = client.post().uri("/api-example/login?" + query).headers(headers).exchange().expectBody(JsonNode.class).returnResult().getResponseBody();
		// Any login that does not return status 0 fails here, with the whole body in the failure
		// message.
		assertThat(body.at("/status").asInt()).as(body.toString()).isZero();
		// Copies the data.headers object into a plain map so it can be passed to
		// HttpHeaders.setAll.
		return FrameworkHelper.defaultDataMapper().copy(body.at("/data/headers"), Map.class);
	}

	private JsonNode hello(Consumer<HttpHeaders> headers) {
		return client.get().uri("/api-example/hello").headers(headers).exchange().expectBody(JsonNode.class).returnResult().getResponseBody();
	}

	private String error(WebTestClient.RequestHeadersSpec<?> spec) {
		return error(spec.exchange().expectBody(JsonNode.class).returnResult().getResponseBody());
	}

	private static String error(JsonNode body) {
		// When the body has no error entry, at returns a missing node whose text is empty, so a
		// successful call yields "".
		return body.at("/error/0/code").asText();
	}

}

/*
 * Runs the same checks against both RestHandler beans, "restHandler" and "commonsRestHandler",
 * using a local server with five contexts. /slow waits for the ms query value, /echo returns the
 * method and body inside a JSON envelope, /fail returns an error envelope, /raw echoes the raw
 * query and body, and /moved redirects to /echo. Single, list and map calls are tried: the list
 * form for parallel timing, the map form for per-request errors under a short read timeout.
 */
package net.alsazo.springboot.integ;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.rest.RestClient;
import net.alsazo.springboot.rest.RestHandler;
import net.alsazo.springboot.rest.RestMethod;
import net.alsazo.springboot.rest.RestRequest;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.rest.RestTimeout;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class RestTest {

	@Test
	void singleListAndMapCallsInParallelWithTimeouts() throws Exception {
		HttpServer server = IntegContext.server();
		server.createContext("/slow", exchange -> {
			try {
				// The query arrives as "ms=400"; stripping "ms=" leaves the number of milliseconds
				// to sleep.
				Thread.sleep(Long.parseLong(exchange.getRequestURI().getQuery().replace("ms=", "")));
			} catch (InterruptedException e) {
				// The interrupt flag is set again, and the reply below is still sent.
				Thread.currentThread().interrupt();
			}
			// Status 0 with a data object is the envelope that getBodyAsData unwraps.
			IntegContext.send(exchange, 200, "application/json", "{\"status\":0,\"data\":{\"slept\":true}}");
		});
		// The request body is put into the JSON unquoted, so it must itself be JSON: Map.of("n",
		// 1) arrives as {"n":1}.
		server.createContext("/echo", exchange -> IntegContext.send(exchange, 200, "application/json",
			"{\"status\":0,\"data\":{\"method\":\"" + exchange.getRequestMethod() + "\",\"body\":"
			+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "}}"));
		// The HTTP status is 200, but status 1 with an error object makes getBodyAsData throw
		// ResultRuntimeException, as checked further down.
		server.createContext("/fail", exchange -> IntegContext.send(exchange, 200, "application/json",
			"{\"status\":1,\"error\":{\"code\":\"E1\",\"message\":\"bad\"}}"));
		// getRawQuery keeps the percent-encoding, so the reply shows exactly the bytes the client
		// sent.
		server.createContext("/raw", exchange -> IntegContext.send(exchange, 200, "text/plain",
			exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		server.createContext("/moved", exchange -> {
			exchange.getResponseHeaders().set("Location", "/echo");
			// A length of -1 sends the 302 with no body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		int closedPort;
		// The socket is opened on a free port and closed right away, so the number points at a
		// port that should refuse connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try (AnnotationConfigApplicationContext context = IntegContext.start(Map.of())) {
			for (String name : List.of("restHandler", "commonsRestHandler")) {
				RestHandler handler = context.getBean(name, RestHandler.class);

				RestResponse echo = handler.call(null, new RestRequest().setMethod(RestMethod.POST).setUrl(IntegContext.url(server, "/echo")).setBody(Map.of("n", 1)));
				assertThat(echo.getStatus()).isEqualTo(200);
				assertThat(echo.getBodyAsData(Map.class)).containsEntry("method", "POST");
				assertThat(echo.getBodyAsString()).contains("\"body\":{\"n\":1}");
				RestClient redirects = new RestClient().setFollowRedirects(true);
				// This request goes straight to /echo, so it only shows that a client with
				// redirects turned on still gets the 200.
				assertThat(handler.call(redirects, new RestRequest().setMethod(RestMethod.POST).setUrl(IntegContext.url(server, "/echo"))).getStatus()).isEqualTo(200);
				assertThatThrownBy(() -> handler.call(null, new RestRequest().setUrl(IntegContext.url(server, "/fail"))).getBodyAsData(Map.class))
					.isInstanceOf(ResultRuntimeException.class);

				// a query value keeps its '&', '=' and '#', a form value its text beyond Latin-1; false stops at a redirect
				RestRequest raw = new RestRequest().setMethod(RestMethod.POST).setUrl(IntegContext.url(server, "/raw"))
					.setQueryValue("q", "a&b=c#d").setParameterValue("t", "\u540d");
				assertThat(handler.call(null, raw).getBodyAsString()).isEqualTo("q=a%26b%3Dc%23d t=%E5%90%8D");
				// With redirects off, the 302 from /moved is returned as the response itself.
				assertThat(handler.call(new RestClient().setFollowRedirects(false), new RestRequest().setUrl(IntegContext.url(server, "/moved"))).getStatus()).isEqualTo(302);

				// three calls of 400 ms each take about 400 ms together
				RestRequest slow = new RestRequest().setUrl(IntegContext.url(server, "/slow")).setQueryValue("ms", "400");
				long start = System.nanoTime();
				// The same request object is passed three times; each entry gets its own response,
				// in list order.
				List<RestResponse> list = handler.call(null, List.of(slow, slow, slow));
				// The limit of 1100 ms is below 3 × 400 = 1200 ms, so calls made one after another
				// would fail, while leaving room for overhead.
				assertThat(TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)).isLessThan(1100);
				assertThat(list).extracting(RestResponse::getStatus).containsExactly(200, 200, 200);
				// getTime is in nanoseconds, so the 400 ms lower bound is converted before
				// comparing.
				assertThat(list.get(0).getTime()).isGreaterThanOrEqualTo(TimeUnit.MILLISECONDS.toNanos(400));

				// a read timeout and a closed port come back as error responses
				RestClient shortRead = new RestClient().setTimeout(new RestTimeout().setTimeUnit(TimeUnit.MILLISECONDS).setConnect(1000L).setRead(200L));
				Map<String, RestRequest> requests = new LinkedHashMap<>();
				requests.put("ok", new RestRequest().setUrl(IntegContext.url(server, "/slow")).setQueryValue("ms", "10"));
				requests.put("late", new RestRequest().setUrl(IntegContext.url(server, "/slow")).setQueryValue("ms", "1500"));
				requests.put("closed", new RestRequest().setUrl("http://127.0.0.1:" + closedPort + "/x"));
				// Failures are kept in each key's response instead of being thrown, so the map
				// holds all three keys.
				Map<String, RestResponse> map = handler.call(shortRead, requests);
				assertThat(map).containsOnlyKeys("ok", "late", "closed");
				assertThat(map.get("ok").getStatus()).isEqualTo(200);
				assertThat(map.get("late").getError()).isInstanceOf(SocketTimeoutException.class);
				assertThat(map.get("closed").getError()).isInstanceOf(ConnectException.class);
				// throwError rethrows the stored cause, whose message comes from the refused
				// connection.
				assertThatThrownBy(() -> map.get("closed").throwError()).hasMessageContaining("Connection refused");
			}
		} finally {
			// Runs in finally, so the server's port is freed even when an assertion fails.
			server.stop(0);
		}
	}

}

/*
 * Serves one HTML page from a local HttpServer and has the HtmlUnit handler load it with a POST.
 * The page's inline script writes text that includes the request body. The handler then runs named
 * scripts on the loaded page. Results come back keyed by the same names as the scripts in the
 * request, next to the response headers and the raw body.
 */
package net.alsazo.springboot.integ;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

import net.alsazo.springboot.htmlunit.HtmlUnitHandler;
import net.alsazo.springboot.htmlunit.HtmlUnitRequest;
import net.alsazo.springboot.htmlunit.HtmlUnitResponse;
import net.alsazo.springboot.object.StringMap;

import org.htmlunit.HttpMethod;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class HtmlUnitTest {

	@Test
	void loadsALocalPageAndRunsScriptsOnIt() throws Exception {
		HttpServer server = IntegContext.server();
		// The handler echoes the raw request body into the page script, so the expected text shows
		// the form body exactly as sent: "name=ann".
		server.createContext("/page", exchange -> {
			String name = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("X-Demo", "yes");
			IntegContext.send(exchange, 200, "text/html", "<html><head><title>Demo</title></head><body><p id='x'></p>"
				+ "<script>document.getElementById('x').textContent = 'set by the page for " + name + "';</script></body></html>");
		});
		try (AnnotationConfigApplicationContext context = IntegContext.start(Map.of())) {
			HtmlUnitHandler handler = context.getBean(HtmlUnitHandler.class);
			StringMap scripts = new StringMap();
			scripts.put("text", "document.getElementById('x').textContent");
			// "title" changes the title and returns it, and "after" is expected to read "Demo!"
			// too. The test therefore depends on the scripts running one after another on the same
			// page, with a change left in place.
			scripts.put("title", "document.title = document.title + '!'; document.title");
			scripts.put("after", "document.title");
			// A script whose value is JavaScript null is expected to come back as an empty string,
			// not as a missing entry.
			scripts.put("nothing", "null");
			HtmlUnitResponse response = handler.browse(null, new HtmlUnitRequest().setMethod(HttpMethod.POST)
				.setUrl(IntegContext.url(server, "/page")).setBody("name=ann").setScripts(scripts), true);

			assertThat(response.getScripts()).containsEntry("text", "set by the page for name=ann")
				.containsEntry("title", "Demo!").containsEntry("after", "Demo!").containsEntry("nothing", "");
			// the local server sends header names as "X-demo"
			assertThat(response.getHeaders()).containsEntry("X-demo", "yes");
			// the body is the page as served, not as the scripts left it
			assertThat(new String(response.getBody(), StandardCharsets.UTF_8)).contains("<title>Demo</title>");
		} finally {
			// stop(0) closes the server at once without waiting for open exchanges.
			server.stop(0);
		}
	}

}

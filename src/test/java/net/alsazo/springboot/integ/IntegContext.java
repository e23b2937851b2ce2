/*
 * Builds a Spring context holding the example's integration beans, and offers a tiny loopback HTTP
 * server with helpers for the tests in this package. A test calls start with its own properties,
 * then server for a server on a free port, url to address one of its contexts, and send to answer
 * an exchange.
 */
package net.alsazo.springboot.integ;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.alsazo.springboot.example.integ.IntegExampleConfig;
import net.alsazo.springboot.task.TaskHandlerImpl;
import net.alsazo.springboot.task.TaskProperties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;

/**
 * The integration beans as the example declares them (IntegExampleConfig, beside a task pool),
 * and a small local HTTP server.
 */
final class IntegContext {

	/**
	 * Only static helpers; no instance is made.
	 */
	private IntegContext() {}

	static AnnotationConfigApplicationContext start(Map<String, Object> properties) {
		AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
		// addFirst gives the passed map precedence over every other property source, so a test can
		// point an endpoint or proxy at its own local server; an empty map changes nothing.
		context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("integ", properties));
		// The bean is registered with a supplier, so Spring uses this instance with 4 core and up
		// to 8 threads instead of building the class itself.
		context.registerBean(TaskHandlerImpl.class, () -> new TaskHandlerImpl().setTaskProperties(new TaskProperties().setCorePoolSize(4).setMaxPoolSize(8)));
		context.register(IntegExampleConfig.class);
		context.refresh();
		return context;
	}

	static HttpServer server() throws IOException {
		// Port 0 picks a free port and backlog 0 leaves the queue length to the system; binding to
		// loopback keeps the server off other interfaces.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Without an executor, HttpServer runs every exchange on its one dispatcher thread; a
		// cached pool lets RestTest's three parallel 400 ms calls be served at the same time.
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// The length is the UTF-8 byte count, not the character count, so bodies with non-ASCII
		// text are framed correctly.
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		// Closing ends the exchange; without it the client would keep waiting for more of the
		// body.
		exchange.close();
	}

}

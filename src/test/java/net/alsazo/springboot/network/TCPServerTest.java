/*
 * Each test starts a TCPServer on a background thread, learns its port from the onServerStarted
 * callback and connects with plain or TLS client sockets. exchange sends one line, expects the
 * listener's echo, waits for onConnectionClosed, then stops the server and joins its thread. The
 * other tests check three things: a fixed pool of one thread handles every connection on the same
 * thread; a connection arriving while a one-thread pool is busy gets closed; and a client keeps
 * its SSL flag.
 */
package net.alsazo.springboot.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.alsazo.springboot.network.certificate.CertificateGenerator;
import net.alsazo.springboot.network.certificate.CertificateParam;
import net.alsazo.springboot.network.certificate.CertificaterInput;
import net.alsazo.springboot.network.client.TCPClient;
import net.alsazo.springboot.network.client.TCPClientConfig;
import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.server.ServerInfo;
import net.alsazo.springboot.network.server.TCPServer;
import net.alsazo.springboot.network.server.TCPServerConfig;
import net.alsazo.springboot.network.server.TCPServerConnection;
import net.alsazo.springboot.network.server.TCPServerListener;

/**
 * TCP client sends a line, the TCPServer listener answers and closes, the client closes; plain and TLS.
 */
class TCPServerTest {

	@TempDir
	Path dir;

	/**
	 * server.start() blocks while the server runs, so it gets its own thread; a start failure
	 * completes the port future exceptionally, so the caller's port.get throws instead of waiting
	 * out its timeout.
	 */
	private static Thread serve(TCPServer<TCPServerConnection> server, CompletableFuture<Integer> port) {
		Thread thread = new Thread(() -> {
			try { server.start(); } catch (Exception e) { port.completeExceptionally(e); }
		});
		thread.start();
		return thread;
	}

	/**
	 * Returns the line the server answered; secure picks a TLS client socket and is also the
	 * expected result of the SSLSocket check.
	 */
	private static String exchange(TCPServerConfig config, boolean secure) throws Exception {
		CompletableFuture<Integer> port = new CompletableFuture<>();
		CountDownLatch closed = new CountDownLatch(1);
		TCPServer<TCPServerConnection> server = new TCPServer<>(config, new TCPServerListener<TCPServerConnection>() {
			@Override
			public void onServerStarted(ServerInfo info) {
				// The client waits on this future, so it never connects before the server has
				// reported its port.
				port.complete(info.getPort());
			}
			@Override
			public void onHandleConnection(TCPServerConnection connection) throws Exception {
				// The reader is not closed, so the socket stays open for the reply; "hello" comes
				// back as "echo:hello" plus a newline, which ends the client's readLine.
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getSocket().getInputStream(), StandardCharsets.UTF_8));
				connection.send(("echo:" + in.readLine() + "\n").getBytes(StandardCharsets.UTF_8));
				connection.close();
			}
			@Override
			public void onConnectionClosed(TCPServerConnection connection) {
				closed.countDown();
			}
		});
		Thread thread = serve(server, port);
		// port.get waits up to ten seconds for onServerStarted and rethrows any start failure from
		// serve.
		try (Socket socket = new TCPClient(secure, "127.0.0.1", port.get(10, TimeUnit.SECONDS), null).createSocket()) {
			assertEquals(secure, socket instanceof SSLSocket);
			socket.getOutputStream().write("hello\n".getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
			String answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
			// Checks that the server reported the connection closed after the listener's close
			// call, not just that the answer arrived.
			assertTrue(closed.await(10, TimeUnit.SECONDS));
			return answer;
		} finally {
			// Stopping in finally frees the port and lets the server thread end even when an
			// assertion failed; afterwards isClosed must be true.
			server.stop();
			thread.join(10000);
			assertTrue(server.isClosed());
		}
	}

	@Test
	void clientSendsServerAnswersBothClose() throws Exception {
		assertEquals("echo:hello", exchange(new TCPServerConfig(), false));
	}

	@Test
	void fixedThreadPoolKeepsItsCoreSizeOfThreads() throws Exception {
		Set<Thread> threads = ConcurrentHashMap.newKeySet();
		CompletableFuture<Integer> port = new CompletableFuture<>();
		// A fixed pool with core size 1; each of three connections records the thread that handled
		// it in a concurrent set.
		TCPServer<TCPServerConnection> server = new TCPServer<>(new TCPServerConfig().setUseFixedThreadPool(true).setCorePoolSize(1), new TCPServerListener<TCPServerConnection>() {
			@Override
			public void onServerStarted(ServerInfo info) {
				port.complete(info.getPort());
			}
			@Override
			public void onHandleConnection(TCPServerConnection connection) throws Exception {
				threads.add(Thread.currentThread());
				connection.send("ok\n".getBytes(StandardCharsets.UTF_8));
				connection.close();
			}
		});
		Thread thread = serve(server, port);
		try {
			for (int i = 0; i < 3; i++) {
				// Each connection opens only after the previous answer was read and its socket
				// closed, so the single pool thread is free each time and the set must end with
				// one thread.
				try (Socket socket = new Socket("127.0.0.1", port.get(10, TimeUnit.SECONDS))) {
					assertEquals("ok", new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine());
				}
			}
		} finally {
			server.stop();
			thread.join(10000);
		}
		assertEquals(1, threads.size());
	}

	@Test
	void connectionTheFullPoolRejectsIsClosed() throws Exception {
		CountDownLatch entered = new CountDownLatch(1);
		CountDownLatch release = new CountDownLatch(1);
		CountDownLatch closed = new CountDownLatch(1);
		CompletableFuture<Integer> port = new CompletableFuture<>();
		// Core and maximum pool size are both 1, so while the first handler blocks there is no
		// thread left for a second connection.
		TCPServer<TCPServerConnection> server = new TCPServer<>(new TCPServerConfig().setCorePoolSize(1).setMaximumPoolSize(1), new TCPServerListener<TCPServerConnection>() {
			@Override
			public void onServerStarted(ServerInfo info) {
				port.complete(info.getPort());
			}
			@Override
			public void onHandleConnection(TCPServerConnection connection) throws Exception {
				entered.countDown();
				// Holds the only pool thread until finally releases it; the ten-second bound keeps
				// the handler from blocking forever.
				release.await(10, TimeUnit.SECONDS);
				connection.close();
			}
			@Override
			public void onConnectionClosed(TCPServerConnection connection) {
				closed.countDown();
			}
		});
		Thread thread = serve(server, port);
		try (Socket busy = new Socket("127.0.0.1", port.get(10, TimeUnit.SECONDS))) {
			// Waiting for entered ensures the pool thread is taken before the second connection is
			// made.
			assertTrue(entered.await(10, TimeUnit.SECONDS));
			try (Socket rejected = new Socket("127.0.0.1", port.get())) {
				rejected.setSoTimeout(5000);
				// A read of -1 means the server closed the rejected socket without writing
				// anything, and the five-second timeout turns a hang into an exception. The closed
				// latch can only come from the rejected connection, because the busy one is still
				// held.
				assertEquals(-1, rejected.getInputStream().read());
				assertTrue(closed.await(5, TimeUnit.SECONDS));
			}
		} finally {
			// Release comes before stop, so the blocked handler can finish and the server thread
			// can be joined.
			release.countDown();
			server.stop();
			thread.join(10000);
		}
	}

	@Test
	void clientKeepsSslFlagOfItsConfig() {
		// Only reads the SSL flag back through getConfig; nothing connects to port 1.
		assertEquals(true, new TCPClient("127.0.0.1", 1, new TCPClientConfig().setEnableSSL(true)).getConfig().getEnableSSL());
	}

	@Test
	void tlsWithGeneratedKeystore() throws Exception {
		CertificaterInput input = new CertificaterInput()
			.setOutputDirectory(dir.toString())
			.setTrustStorePass("trustpass")
			.setServer(new CertificateParam().setAlias("server").setStorepass("serverpass").setExt("SAN=dns:localhost,ip:127.0.0.1"))
			.prepareDefault();
		new CertificateGenerator().generateServerCertificate(input);
		// The server config sets only the keystore path and password from the generated
		// server.jks.
		TCPServerConfig config = new TCPServerConfig()
			.setEnableSSL(true)
			.setSSLParam(new SSLParam()
				.setKeyStoreFile(dir.resolve("server.jks").toString())
				.setKeyStorePass("serverpass"));
		assertEquals("echo:hello", exchange(config, true));
	}

}

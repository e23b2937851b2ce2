/*
 * Generates a keystore in a temporary directory, then starts three servers, each on its own daemon
 * thread. One is a plain TCP echo, one is the same echo over TLS using the generated server.jks,
 * and one is a UDP server that feeds each packet to a shared UDPCollector and queues every joined
 * transfer. onConfigureBean waits up to 10 seconds for the three start callbacks before it logs
 * the ports. tcp() and udp() read those ports, so they need the servers created first. udp()
 * clears the shared queue before sending and then polls it, so it expects one transfer in flight
 * at a time.
 */
package net.alsazo.springboot.example.network;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.network.NetworkHelper;
import net.alsazo.springboot.network.certificate.CertificateGenerator;
import net.alsazo.springboot.network.certificate.CertificateParam;
import net.alsazo.springboot.network.certificate.CertificaterInput;
import net.alsazo.springboot.network.client.TCPClient;
import net.alsazo.springboot.network.object.SSLParam;
import net.alsazo.springboot.network.object.UDPCollector;
import net.alsazo.springboot.network.object.UDPTransfer;
import net.alsazo.springboot.network.server.ServerAction;
import net.alsazo.springboot.network.server.ServerInfo;
import net.alsazo.springboot.network.server.TCPServer;
import net.alsazo.springboot.network.server.TCPServerConfig;
import net.alsazo.springboot.network.server.TCPServerConnection;
import net.alsazo.springboot.network.server.TCPServerListener;
import net.alsazo.springboot.network.server.UDPServer;
import net.alsazo.springboot.network.server.UDPServerConnection;
import net.alsazo.springboot.network.server.UDPServerListener;

import org.springframework.context.ApplicationContext;

/**
 * Started with the application: a keystore made by CertificateGenerator, a TCP echo server, the
 * same over TLS, and a UDP server joining chunked transfers. tcp() and udp() drive them through the
 * library's client side.
 */
@Slf4j
public class NetworkExample implements BeanConfigure, BeanShutdown {

	/**
	 * One password serves the trust store, both generated keystores and the TLS server's keystore,
	 * so the TLS server can only open server.jks if all of them agree.
	 */
	private static final String PASS = "changeit";

	private TCPServer<TCPServerConnection> tcpServer;
	private TCPServer<TCPServerConnection> tlsServer;
	private UDPServer<UDPServerConnection> udpServer;
	/**
	 * Shared by two users: the UDP listener, which joins the incoming chunks, and udp(), which
	 * takes a fresh transfer id from it for each call.
	 */
	private final UDPCollector collector = new UDPCollector();
	/**
	 * Carries the joined payloads from the UDP listener's thread to the thread waiting in udp().
	 */
	private final BlockingQueue<byte[]> received = new LinkedBlockingQueue<>();
	private Path directory;

	@Override
	public void onConfigureBean(ApplicationContext context) throws Exception {
		// A new temporary directory is made on each start, and the generated keystores, including
		// server.jks, are written into it.
		directory = Files.createTempDirectory("network-example");
		CertificaterInput input = new CertificaterInput()
			.setOutputDirectory(directory.toString())
			.setTrustStorePass(PASS)
			.setServer(new CertificateParam().setAlias("server").setStorepass(PASS).setExt("SAN=dns:localhost,ip:127.0.0.1"))
			.addClient(new CertificateParam().setAlias("client").setStorepass(PASS))
			.prepareDefault();
		new CertificateGenerator(log::debug).generateAllCertificate(input, true, true);
		// Counts one start per server, and each listener's onServerStarted counts it down once.
		CountDownLatch started = new CountDownLatch(3);
		tcpServer = new TCPServer<>(new TCPServerConfig(), echo(started));
		tlsServer = new TCPServer<>(new TCPServerConfig()
			.setEnableSSL(true)
			.setSSLParam(new SSLParam().setKeyStoreFile(directory.resolve("server.jks").toString()).setKeyStorePass(PASS)), echo(started));
		udpServer = new UDPServer<>(null, new UDPServerListener<UDPServerConnection>() {
			@Override
			public void onServerStarted(ServerInfo info) {
				started.countDown();
			}
			@Override
			public void onHandleConnection(UDPServerConnection connection) throws Exception {
				// Each datagram arrives as one chunk. A null result means the transfer is not yet
				// whole, and only a complete transfer's data is queued.
				UDPTransfer whole = collector.getUDPTransferReceiveListener().onReceive(connection.getSocket(), UDPTransfer.of(connection.getPacket()));
				if (whole != null) {
					received.add(whole.getData());
				}
			}
		});
		for (ServerAction server : new ServerAction[] {tcpServer, tlsServer, udpServer}) {
			// Because each server starts on its own daemon thread, configuration goes on even if
			// start() blocks, and these threads do not keep the JVM alive. A start failure is only
			// logged.
			Thread thread = new Thread(() -> {
				try {
					server.start();
				} catch (Exception e) {
					log.error("Network example server", e);
				}
			}, "network-example");
			thread.setDaemon(true);
			thread.start();
		}
		// Returns after at most 10 seconds even if some server has not signalled. The result is
		// not checked, so a port may be logged before its server has finished starting.
		started.await(10, TimeUnit.SECONDS);
		log.info("Network example: tcp {}, tls {}, udp {}", tcpServer.getPort(), tlsServer.getPort(), udpServer.getDatagramSocket().getLocalPort());
	}

	/**
	 * Both TCP servers share this one listener factory and the same latch. Each connection reads
	 * one UTF-8 line, answers "echo:" plus that line and a newline, then closes. For input "hi"
	 * the reply is "echo:hi". A client that closes without sending a line makes readLine return
	 * null, and the reply is then "echo:null".
	 */
	private static TCPServerListener<TCPServerConnection> echo(CountDownLatch started) {
		return new TCPServerListener<TCPServerConnection>() {
			@Override
			public void onServerStarted(ServerInfo info) {
				started.countDown();
			}
			@Override
			public void onHandleConnection(TCPServerConnection connection) throws Exception {
				BufferedReader in = new BufferedReader(new InputStreamReader(connection.getSocket().getInputStream(), StandardCharsets.UTF_8));
				connection.send(("echo:" + in.readLine() + "\n").getBytes(StandardCharsets.UTF_8));
				connection.close();
			}
		};
	}

	/**
	 * Sends one line with TCPClient and returns the server's answer.
	 */
	public String tcp(boolean secure, String text) throws Exception {
		// secure picks the TLS server's port, and the same flag is passed to TCPClient for that
		// connection.
		int port = secure ? tlsServer.getPort() : tcpServer.getPort();
		try (Socket socket = new TCPClient(secure, "127.0.0.1", port, null).createSocket()) {
			// Without the trailing newline the server's readLine would not return.
			socket.getOutputStream().write((text + "\n").getBytes(StandardCharsets.UTF_8));
			socket.getOutputStream().flush();
			return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
		}
	}

	/**
	 * Sends data block by block to the UDP server and returns what the server joined, or null.
	 */
	public byte[] udp(byte[] data) throws Exception {
		// Removes any payload left over from an earlier call, so the poll below only sees this
		// transfer.
		received.clear();
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(5000);
			// The transfer id comes from the same collector the server joins with, so each call
			// gets its own id.
			NetworkHelper.UDP.clientSendUDPTransfer(socket, new UDPTransfer()
				.setId(collector.getNextId())
				.setBufferSize(512)
				.setAddress(new InetSocketAddress("127.0.0.1", udpServer.getDatagramSocket().getLocalPort()))
				.setData(data));
		}
		// Waits up to 5 seconds for the joined payload and returns null if none arrived.
		return received.poll(5, TimeUnit.SECONDS);
	}

	@Override
	public void onShutdownBean() {
		// The null check covers a configure that failed before every server was created. A stop
		// that throws is only logged, and the loop goes on to stop the remaining servers.
		for (ServerAction server : new ServerAction[] {tcpServer, tlsServer, udpServer}) {
			try {
				if (server != null) {
					server.stop();
				}
			} catch (Exception e) {
				log.warn("Network example stop", e);
			}
		}
	}

}

/*
 * STAND-IN, not a real service: a plain HTTP proxy on 127.0.0.1 with its own page server behind it,
 * for the translator (006 translator/GoogleTranslator), whose fixed https page cannot be reached
 * from here. The translator reaches it through its own proxy parameter. The stand-in accepts each
 * "CONNECT host:port", speaks TLS there with a certificate it makes for that host (keytool, signed
 * by its own CA, into FOLDER/keys.p12) and answers "GET ...?q=..." with a page whose
 * div.result-container holds the q text it was sent: it does not translate.
 * Run: java stubs/TranslateProxyStub.java PORT [FOLDER]   (PORT 0: any free port; FOLDER: where the
 * key stores go, by default a new temporary folder). It prints the port, then the trust store
 * FOLDER/trust.p12 (PKCS12, password changeit, holding its CA) that the client must trust, e.g.
 * -Djavax.net.ssl.trustStore=FOLDER/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit,
 * then one line per request.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TranslateProxyStub {

	private static final String PASSWORD = "changeit";
	private static final Map<String, SSLContext> contexts = new HashMap<>();
	private static Path keys;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		Path folder = args.length > 1 ? Files.createDirectories(Path.of(args[1])) : Files.createTempDirectory("translate-stub");
		keys = folder.resolve("keys.p12");
		Path trust = folder.resolve("trust.p12");
		Files.deleteIfExists(keys);
		Files.deleteIfExists(trust);
		keytool(null, "-genkeypair", "-alias", "ca", "-keyalg", "EC", "-dname", "CN=TranslateProxyStub CA", "-ext", "bc:c", "-validity", "30");
		byte[] ca = keytool(null, "-exportcert", "-alias", "ca", "-rfc");
		keytool(ca, "-importcert", "-noprompt", "-alias", "ca", "-keystore", trust.toString());
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println(server.getLocalPort());
			System.out.println(trust.toAbsolutePath());
			System.out.flush();
			while (true) {
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	/**
	 * One tunnel: CONNECT, TLS as the host asked, one page request, then close.
	 */
	private static void serve(Socket socket) {
		try (socket) {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			String connect = readHead(in);
			log(connect);
			String[] parts = connect.split(" ");
			if (parts.length < 2 || !"CONNECT".equals(parts[0])) {
				answer(out, "405 Method Not Allowed", "text/plain", "only CONNECT\n");
				return;
			}
			String host = parts[1].substring(0, parts[1].lastIndexOf(':'));
			SSLContext context = context(host);
			out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			try (SSLSocket tls = (SSLSocket)context.getSocketFactory().createSocket(socket, host, socket.getPort(), false)) {
				tls.setUseClientMode(false);
				String[] request = readHead(tls.getInputStream()).split(" ");
				String q = request.length > 1 ? query(request[1]).get("q") : null;
				if (q == null) {
					log("GET " + host + " without q: 400");
					answer(tls.getOutputStream(), "400 Bad Request", "text/plain", "q required\n");
					return;
				}
				log("GET " + host + " q of " + q.length() + " characters");
				answer(tls.getOutputStream(), "200 OK", "text/html; charset=UTF-8", "<html><body><div class=\"result-container\">"
					+ q.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</div></body></html>");
			}
		} catch (Exception e) {
			log("error " + e);
		}
	}

	/**
	 * The key pair of a host, signed by the CA, made once per host.
	 */
	private static synchronized SSLContext context(String host) throws Exception {
		SSLContext context = contexts.get(host);
		if (context == null) {
			keytool(null, "-genkeypair", "-alias", host, "-keyalg", "EC", "-dname", "CN=" + host, "-validity", "30");
			byte[] request = keytool(null, "-certreq", "-alias", host);
			byte[] certificate = keytool(request, "-gencert", "-alias", "ca", "-ext", "san=dns:" + host, "-validity", "30", "-rfc");
			keytool(certificate, "-importcert", "-noprompt", "-alias", host);
			KeyStore all = KeyStore.getInstance(keys.toFile(), PASSWORD.toCharArray());
			KeyStore one = KeyStore.getInstance("PKCS12");
			one.load(null, null);
			one.setKeyEntry(host, all.getKey(host, PASSWORD.toCharArray()), PASSWORD.toCharArray(), all.getCertificateChain(host));
			KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			factory.init(one, PASSWORD.toCharArray());
			context = SSLContext.getInstance("TLS");
			context.init(factory.getKeyManagers(), null, null);
			contexts.put(host, context);
		}
		return context;
	}

	/**
	 * Runs keytool on keys.p12 (unless -keystore is given), feeding it input; returns its output.
	 */
	private static byte[] keytool(byte[] input, String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "keytool").toString()));
		command.addAll(List.of(args));
		command.addAll(List.of("-storepass", PASSWORD, "-storetype", "PKCS12"));
		if (!command.contains("-keystore")) {
			command.addAll(List.of("-keystore", keys.toString()));
		}
		Process process = new ProcessBuilder(command).start();
		try (OutputStream stdin = process.getOutputStream()) {
			if (input != null) {
				stdin.write(input);
			}
		}
		byte[] output = process.getInputStream().readAllBytes();
		byte[] errors = process.getErrorStream().readAllBytes();
		if (process.waitFor() != 0) {
			throw new IllegalStateException("keytool " + args[0] + " failed: " + new String(errors, StandardCharsets.UTF_8));
		}
		return output;
	}

	/**
	 * Reads a request head byte by byte (nothing after it is taken) and returns its first line.
	 */
	private static String readHead(InputStream in) throws Exception {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int last = 0;
		for (int b = in.read(); b != -1; b = in.read()) {
			head.write(b);
			last = (last << 8) | b;
			if (last == 0x0D0A0D0A) {
				break;
			}
		}
		String text = head.toString(StandardCharsets.ISO_8859_1);
		int end = text.indexOf("\r\n");
		return end < 0 ? text : text.substring(0, end);
	}

	private static Map<String, String> query(String target) {
		Map<String, String> params = new HashMap<>();
		int mark = target.indexOf('?');
		if (mark >= 0) {
			for (String pair : target.substring(mark + 1).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	private static void answer(OutputStream out, String status, String type, String body) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
			+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	private static synchronized void log(String line) {
		System.out.println(line);
		System.out.flush();
	}

}

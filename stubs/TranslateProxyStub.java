/*
 * STAND-IN, not a real service: a plain HTTP proxy on 127.0.0.1 for the translator
 * (006 translator/GoogleTranslator), whose fixed https page cannot be reached from here.
 * It takes the translator's requests through the translator's own proxy parameter, prints
 * each request line ("CONNECT host:443 HTTP/1.1") and answers 502, since there is no outside
 * network to tunnel to. Run: java stubs/TranslateProxyStub.java [port]   (0 or none: any free
 * port); the first line printed is the port.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TranslateProxyStub {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println(server.getLocalPort());
			System.out.flush();
			while (true) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					String requestLine = in.readLine();
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						// headers are read and dropped
					}
					System.out.println(requestLine);
					System.out.flush();
					String body = "stand-in proxy: no outside network here\n";
					OutputStream out = socket.getOutputStream();
					out.write(("HTTP/1.1 502 Bad Gateway\r\nContent-Type: text/plain\r\nContent-Length: " + body.length()
						+ "\r\nConnection: close\r\n\r\n" + body).getBytes(StandardCharsets.ISO_8859_1));
					out.flush();
				} catch (Exception e) {
					System.out.println("error " + e);
				}
			}
		}
	}

}

/*
 * STAND-IN, not a real service: the admin console's central server (002 admin/HelperAdmin
 * syncToCentral and getSecurityUser), which cannot be had here. On 127.0.0.1 it answers:
 *   GET  /web?version=V  a zip it builds of a blank placeholder admin app (index.html,
 *                        assets/index.js holding the "__admin__" key, assets/index.css,
 *                        assets/Blank.js) as application/octet-stream with its version in the
 *                        Admin-Version header (a digest of the zip); 304 and no body when V is that
 *                        version.
 *   POST /token          form parameter token: the user given for that token on the command line
 *                        as SecurityUser JSON in a Result ({"status":0,"data":{"username":..,
 *                        "role":..}}); 401 for any other token.
 * Each request line is printed. Run: java stubs/AdminCentralStub.java PORT [TOKEN=USERNAME[:ROLE] ...]
 * (0: any free port); the first line printed is the port.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class AdminCentralStub {

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		Map<String, String> users = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			int idx = args[i].indexOf('=');
			users.put(args[i].substring(0, idx), args[i].substring(idx + 1));
		}
		byte[] bundle = bundle();
		String version = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bundle)).substring(0, 16);
		try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
			System.out.println(server.getLocalPort());
			System.out.flush();
			while (true) {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					String[] request = line(in).split(" ");
					int length = 0;
					for (String header = line(in); !header.isEmpty(); header = line(in)) {
						if (header.toLowerCase().startsWith("content-length:")) {
							length = Integer.parseInt(header.substring(15).trim());
						}
					}
					String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
					System.out.println(request[0] + " " + request[1]);
					System.out.flush();
					int idx = request[1].indexOf('?');
					String path = idx == -1 ? request[1] : request[1].substring(0, idx);
					String query = idx == -1 ? "" : request[1].substring(idx + 1);
					OutputStream out = socket.getOutputStream();
					if ("GET".equals(request[0]) && "/web".equals(path)) {
						if (version.equals(parameters(query).get("version"))) {
							send(out, "304 Not Modified", "", null, null);
						} else {
							send(out, "200 OK", "Admin-Version: " + version + "\r\n", "application/octet-stream", bundle);
						}
					} else if ("POST".equals(request[0]) && "/token".equals(path)) {
						String user = users.get(parameters(body).get("token"));
						if (user == null) {
							send(out, "401 Unauthorized", "", null, null);
						} else {
							int sep = user.indexOf(':');
							String json = sep == -1
								? "{\"username\":" + quote(user) + "}"
								: "{\"username\":" + quote(user.substring(0, sep)) + ",\"role\":" + quote(user.substring(sep + 1)) + "}";
							json = "{\"status\":0,\"data\":" + json + "}";
							send(out, "200 OK", "", "application/json", json.getBytes(StandardCharsets.UTF_8));
						}
					} else {
						send(out, "404 Not Found", "", null, null);
					}
				} catch (Exception e) {
					System.out.println("error " + e);
				}
			}
		}
	}

	/**
	 * The placeholder app: its paths start with /__admin__/, which the application rewrites to its
	 * web path; the index script's "__admin__" object is replaced by the application's settings.
	 */
	static byte[] bundle() throws IOException {
		Map<String, String> files = new LinkedHashMap<>();
		files.put("index.html", "<!DOCTYPE html>\n<html>\n<head>\n<meta charset=\"utf-8\">\n<title>Admin</title>\n"
			+ "<link rel=\"stylesheet\" href=\"/__admin__/assets/index.css\">\n"
			+ "<script type=\"module\" src=\"/__admin__/assets/index.js\"></script>\n"
			+ "</head>\n<body><div id=\"q-app\"></div></body>\n</html>\n");
		files.put("assets/index.js", "const config={__admin__:{}},base=\"/__admin__/\";\n"
			+ "import(base+\"assets/Blank.js\").then(m=>m.default(config.__admin__));\n");
		files.put("assets/index.css", ":root{--q-primary:#1976d2;}\nbody{margin:2em;font-family:sans-serif;color:var(--q-primary);}\n");
		files.put("assets/Blank.js", "export default function(app){\n"
			+ "\tdocument.getElementById(\"q-app\").textContent=app.title+\": blank placeholder, web \"+app.web+\", api \"+app.api;\n"
			+ "\tdocument.body.dataset.assets=\"/__admin__/assets/\";\n}\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (Map.Entry<String, String> file : files.entrySet()) {
				ZipEntry entry = new ZipEntry(file.getKey());
				// a fixed time, so the same files give the same zip and version on every start
				entry.setTimeLocal(LocalDateTime.of(2000, 1, 1, 0, 0));
				zip.putNextEntry(entry);
				zip.write(file.getValue().getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
		return out.toByteArray();
	}

	static Map<String, String> parameters(String query) {
		Map<String, String> parameters = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int idx = pair.indexOf('=');
				String name = idx == -1 ? pair : pair.substring(0, idx);
				String value = idx == -1 ? "" : pair.substring(idx + 1);
				parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return parameters;
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static String line(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
			if (c != '\r') {
				line.write(c);
			}
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	static void send(OutputStream out, String status, String headers, String contentType, byte[] body) throws IOException {
		String head = "HTTP/1.1 " + status + "\r\n" + headers
			+ (contentType != null ? "Content-Type: " + contentType + "\r\n" : "")
			+ "Content-Length: " + (body != null ? body.length : 0) + "\r\n"
			+ "Connection: close\r\n\r\n";
		out.write(head.getBytes(StandardCharsets.ISO_8859_1));
		if (body != null) {
			out.write(body);
		}
		out.flush();
	}

}

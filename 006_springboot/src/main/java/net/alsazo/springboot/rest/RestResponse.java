/*
 * Runs one HTTP method through RestClient inside the constructor and keeps the status, headers and
 * whole body in memory. Gzip-encoded bodies are decompressed before storing. The connection is
 * released whether or not the call succeeds, so the getters only read stored values. Instances are
 * made only through of.
 */
package net.alsazo.springboot.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.io.IOUtils;

@SuppressWarnings("deprecation")
public final class RestResponse {
	
	private final int status;
	private final byte[] body;
	private final Map<String, String> headers = new HashMap<>();
	
	private RestResponse(RestClient client, HttpMethod method) throws Exception {
		try {
			this.status = client.executeMethod(method);
			// A null name or value is stored as the text "null"; for repeated header names the
			// last one read wins.
			this.headers.clear();
			Header[] responseHeaders = method.getResponseHeaders();
			if (responseHeaders != null) {
				for (Header responseHeader : responseHeaders) {
					this.headers.put(responseHeader.getName() + "", responseHeader.getValue() + "");
				}
			}
			Header encodingHeader = method.getResponseHeader("Content-Encoding");
			String contenEncoding = encodingHeader != null ? encodingHeader.getValue() : null;
			// Substring match, ignoring case, so "x-gzip" is treated as gzip too.
			boolean isGzip = (contenEncoding != null && contenEncoding.toLowerCase().indexOf("gzip") != -1);
			if (isGzip) {
				InputStream gzipSource = method.getResponseBodyAsStream();
				// The whole compressed body is read first; an empty body skips GZIPInputStream,
				// which throws on input without a gzip header.
				byte[] raw = gzipSource != null ? IOUtils.toByteArray(gzipSource) : new byte[0];
				InputStream gzipIn = raw.length > 0 ? new GZIPInputStream(new ByteArrayInputStream(raw)) : new ByteArrayInputStream(raw);
				int len;
		        byte[] buffer = new byte[1024];
		        ByteArrayOutputStream out = new ByteArrayOutputStream();
		        while ((len = gzipIn.read(buffer)) > 0){
		        	out.write(buffer, 0, len);
		        }
		        gzipIn.close();
		        out.flush();
		        this.body = out.toByteArray();
		        out.close();
			} else {
				InputStream stream = method.getResponseBodyAsStream();
				if (stream != null) {
					this.body = IOUtils.toByteArray(stream);
				} else {
					this.body = new byte[0];
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs after the body is fully read or after a failure, so the response never holds an
			// open connection.
			method.releaseConnection();
		}
	}
	
	public int getStatus() {
		return status;
	}
	
	public Map<String, String> getHeaders() {
		return Collections.unmodifiableMap(headers);
	}
	
	public Set<String> getHeaderNames() {
		// Returns the map's own key set, not an unmodifiable wrapper like getHeaders.
		return headers.keySet();
	}
	
	/**
	 * Lookup is by exact, case-sensitive name as received.
	 */
	public String getHeader(String name, String defaultValue) {
		String value = headers.get(name);
		return value != null ? value : defaultValue;
	}
	
	public String getHeader(String name) {
		return getHeader(name, null);
	}
	
	public byte[] getBodyAsBytes() {
		return this.body;
	}
	
	public String getBodyAsString(String encoding) {
		return this.body != null ? IOUtils.toString(this.body, encoding) : null;
	}
	
	public String getBodyAsString() {
		return this.getBodyAsString(StandardCharsets.UTF_8.name());
	}
	
	public InputStream getBodyAsStream() {
		// Each call gives a new stream over the same stored array.
		return new ByteArrayInputStream(this.body);
	}
	
	public static RestResponse of(RestClient client, HttpMethod method) throws Exception {
		return new RestResponse(client, method);
	}

}

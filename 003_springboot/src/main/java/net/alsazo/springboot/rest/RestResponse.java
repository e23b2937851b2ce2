/*
 * Captures the result of one HTTP call made through the Commons HttpClient API. The factory of()
 * runs the method on the given RestClient, copies status, headers and body into memory, and
 * releases the connection in every case. Because everything is read in the constructor, the
 * getters can be called any number of times after the connection is gone. Bodies whose
 * Content-Encoding mentions gzip are decompressed before storage, so callers see plain bytes.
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

public final class RestResponse {
	
	private final int status;
	private final byte[] body;
	private final Map<String, String> headers = new HashMap<>();
		
	private RestResponse(RestClient client, HttpMethod method) throws Exception {
		try {
			status = client.executeMethod(method);
			headers.clear();
			Header[] responseHeaders = method.getResponseHeaders();
			if (responseHeaders != null) {
				for (Header responseHeader : responseHeaders) {
					// Concatenating with an empty string turns a null name or value into the text
					// "null" rather than a null entry; a repeated header name keeps only its last
					// value.
					headers.put("" + responseHeader.getName(), "" + responseHeader.getValue());
				}
			}
			Header encodingHeader = method.getResponseHeader("Content-Encoding");
			String contenEncoding = encodingHeader != null ? encodingHeader.getValue() : null;
			// Matched case-insensitively and as a substring, so "GZIP" or "x-gzip" also count.
			boolean isGzip = contenEncoding != null && contenEncoding.toLowerCase().indexOf("gzip") != -1;
			if (isGzip) {
				InputStream gzipSource = method.getResponseBodyAsStream();
				byte[] raw = gzipSource != null ? IOUtils.toByteArray(gzipSource) : new byte[0];
				// An empty body is not wrapped in GZIPInputStream, because its constructor reads
				// the gzip header at once and would fail on zero bytes.
				InputStream gzipIn = raw.length > 0 ? new GZIPInputStream(new ByteArrayInputStream(raw)) : new ByteArrayInputStream(raw);
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				int len;
				while ((len = gzipIn.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
				gzipIn.close();
				out.flush();
				body = out.toByteArray();
				out.close();			
			} else {
				InputStream stream = method.getResponseBodyAsStream();
				if (stream != null) {
					body = IOUtils.toByteArray(stream);
				} else {
					body = new byte[0];
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs after success or failure so the connection is handed back even when execution
			// or reading throws.
			method.releaseConnection();
		}
	}
	
	public int getStatus() {
		return status;
	}
	
	public Map<String, String> getHeaders() {
		// Callers get a read-only view; changes must go through this object.
		return Collections.unmodifiableMap(headers);
	}
	
	public Set<String> getHeaderNames() {
		return headers.keySet();
	}
	
	public String getHeader(String name, String defaultValue) {
		String value = headers.get(name);
		return value != null ? value : defaultValue;
	}
	
	public String getHeader(String name) {
		return getHeader(name, null);
	}
	
	public byte[] getBodyAsBytes() {
		return body;
	}
	
	public String getBodyAsString(String encoding) {
		// After construction the body is never null, so this returns a string, decoded with the
		// named charset.
		return body != null ? IOUtils.toString(body, encoding) : null;
	}
	
	public String getBodyAsString() {
		return getBodyAsString(StandardCharsets.UTF_8.name());
	}
	
	public InputStream getBodyAsStream() {
		// Each call gives a new stream with its own position over the same bytes.
		return new ByteArrayInputStream(body);
	}
	
	public static RestResponse of(RestClient client, HttpMethod method) throws Exception {
		return new RestResponse(client, method);
	}
	
}

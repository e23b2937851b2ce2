/*
 * Runs an HTTP method on a RestClient while being constructed, captures the status, headers and
 * fully read body, and then releases the connection. A gzip Content-Encoding makes the body
 * decompressed first. The accessors serve the stored copy as bytes, text or a new stream.
 */
package net.alsazo.springboot.rest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.util.StringUtil;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.io.IOUtils;

public final class RestResponse {

	private final int status;
	private final byte[] body;
	/**
	 * Keyed by exact header name, with one value per name.
	 */
	private final Map<String, String> headers = new HashMap<>();
	
	private RestResponse(RestClient client, HttpMethod method) throws CommonException {		
		try {
			this.status = client.executeMethod(method);
			headers.clear();
			Header[] responseHeaders = method.getResponseHeaders();
			if (responseHeaders != null) {
				for (Header responseHeader : responseHeaders) {
					// When a header name repeats, put keeps the last value seen.
					headers.put(responseHeader.getName() + "", responseHeader.getValue() + "");
				}
			}
			Header encodingHeader = method.getResponseHeader("Content-Encoding");
			String contenEncoding = encodingHeader != null ? encodingHeader.getValue() : null;
			// Gzip is found by a case-insensitive substring match, so a value such as "x-gzip"
			// also counts.
			boolean isGzip = contenEncoding != null && contenEncoding.toLowerCase().indexOf("gzip") != -1;
			if (isGzip) {
				InputStream gzipSource = method.getResponseBodyAsStream();
				byte[] raw = gzipSource != null ? IOUtils.toByteArray(gzipSource) : new byte[0];
				// GZIPInputStream reads the gzip header as it is constructed, so an empty body
				// bypasses it and yields an empty array.
				InputStream gzipIn = raw.length > 0 ? new GZIPInputStream(new ByteArrayInputStream(raw)) : new ByteArrayInputStream(raw);
				byte[] buffer = new byte[1024];
    	            int len;    	            
    	            ByteArrayOutputStream out = new ByteArrayOutputStream();
    	            // Reads 1024-byte chunks until read reports end of stream.
    	            while((len = gzipIn.read(buffer)) > 0) {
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
			throw new CommonException(e);
		} finally {
			// Runs on success and on failure, after the body has been copied into memory.
			method.releaseConnection();
		}
	}

	public int getStatus() {
		return status;
	}
	
	/**
	 * A read-only view backed by the headers map.
	 */
	public Map<String, String> getHeaders() {
		return Collections.unmodifiableMap(headers);
	}
	
	/**
	 * Unlike getHeaders, this returns the map's own key set, not a read-only view.
	 */
	public Set<String> getHeaderNames() {
		return headers.keySet();
	}

	/**
	 * Lookup is case-sensitive because headers is a plain HashMap.
	 */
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
		return body != null ? IOUtils.toString(body, encoding) : null;
	}
	
	/**
	 * Decodes with the charset that StringUtil.CHARSET names.
	 */
	public String getBodyAsString() {
		return getBodyAsString(StringUtil.CHARSET.name());
	}
	
	/**
	 * Each call returns a new stream over the same array.
	 */
	public InputStream getBodyAsStream() {
		return new ByteArrayInputStream(body);
	}
	
	public static RestResponse of(RestClient client, HttpMethod method) throws CommonException {
		return new RestResponse(client, method);
	}
}

/*
 * getBody reads the underlying stream once and stores the bytes. Each later getInputStream call
 * wraps those bytes in a fresh stream starting at byte zero, and getReader decodes that stream
 * with the request encoding or UTF-8. Once the body is read, the wrapped request's own stream is
 * consumed.
 */
package net.alsazo.springboot.wrapper;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Keeps the request body on its first read, so that getInputStream and getReader can give it
 * again. Until the body is asked for, the request stays untouched (form parameters still parse).
 */
public class RequestWrapper extends HttpServletRequestWrapper {

	private byte[] body;

	public RequestWrapper(HttpServletRequest request) {
		super(request);
	}

	private byte[] getBody() throws IOException {
		// Null means the body has not been read yet. An empty body becomes a zero-length array, so
		// it too is read only once.
		if (body == null) {
			body = IOUtils.toByteArray(super.getInputStream());
		}
		return body;
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		final ByteArrayInputStream stream = new ByteArrayInputStream(getBody());
		return new ServletInputStream() {

			@Override
			public int read() throws IOException {
				return stream.read();
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				return stream.read(b, off, len);
			}

			@Override
			public boolean isFinished() {
				// Each returned stream tracks its own position, so this reports only on this copy.
				return stream.available() == 0;
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setReadListener(ReadListener listener) {
				// Only blocking reads are offered; asynchronous reading is refused.
				throw new UnsupportedOperationException();
			}
		};
	}

	@Override
	public BufferedReader getReader() throws IOException {
		String encoding = getCharacterEncoding();
		Charset charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
		return new BufferedReader(new InputStreamReader(getInputStream(), charset));
	}

}

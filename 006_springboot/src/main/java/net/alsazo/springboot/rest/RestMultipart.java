/*
 * Builds multipart request bodies with the Apache HttpClient MultipartEntityBuilder through a
 * fluent API. Callers set optional mode, boundary, charset and subtype, add text, byte, file or
 * stream parts, then call build(). build() returns a Content wrapping the built HttpEntity, which
 * exposes headers, length and body without HttpClient types in the signatures.
 */
package net.alsazo.springboot.rest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

import net.alsazo.springboot.exception.ResultRuntimeException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class RestMultipart {
	
	/**
	 * Constant names must match HttpMultipartMode names, since setMode converts by name; a name
	 * with no match makes valueOf throw IllegalArgumentException.
	 */
	public static enum Mode {
		
		STRICT,
		BROWSER_COMPATIBLE,
		RFC6532
		
	}
	
	/**
	 * Each constant stores the mime type string of the library ContentType of the same name; the
	 * add methods look that string up again.
	 */
	public static enum Type {
		
		APPLICATION_ATOM_XML(ContentType.APPLICATION_ATOM_XML.getMimeType()),
		APPLICATION_FORM_URLENCODED(ContentType.APPLICATION_FORM_URLENCODED.getMimeType()),
		APPLICATION_JSON(ContentType.APPLICATION_JSON.getMimeType()),
		APPLICATION_SVG_XML(ContentType.APPLICATION_SVG_XML.getMimeType()),
		APPLICATION_XHTML_XML(ContentType.APPLICATION_XHTML_XML.getMimeType()),
		APPLICATION_XML(ContentType.APPLICATION_XML.getMimeType()),
		IMAGE_BMP(ContentType.IMAGE_BMP.getMimeType()),
		IMAGE_GIF(ContentType.IMAGE_GIF.getMimeType()),
		IMAGE_JPEG(ContentType.IMAGE_JPEG.getMimeType()),
		IMAGE_PNG(ContentType.IMAGE_PNG.getMimeType()),
		IMAGE_SVG(ContentType.IMAGE_SVG.getMimeType()),
		IMAGE_TIFF(ContentType.IMAGE_TIFF.getMimeType()),
		IMAGE_WEBP(ContentType.IMAGE_WEBP.getMimeType()),
		MULTIPART_FORM_DATA(ContentType.MULTIPART_FORM_DATA.getMimeType()),
		TEXT_HTML(ContentType.TEXT_HTML.getMimeType()),
		TEXT_PLAIN(ContentType.TEXT_PLAIN.getMimeType()),
		TEXT_XML(ContentType.TEXT_XML.getMimeType());
		
		private final String mimeType;
		
		private Type(String mimeType) {
			this.mimeType = mimeType;
		}
		
		public String getMimeType() {
			return mimeType;
		}
		
	}
	
	/**
	 * Read-only view of a built entity; whether its body can be read more than once is reported by
	 * isRepeatable.
	 */
	public static class Content {

		private final HttpEntity entity;
		
		private Content(HttpEntity entity) {
			this.entity = entity;
		}
		
		public boolean isRepeatable() {
			return entity.isRepeatable();
		}
		
		public boolean isChunked() {
			return entity.isChunked();
		}
		
		public boolean isStreaming() { // convenience method to check if this is streaming entity. ie. not in memory
			return entity.isStreaming();
		}

		/**
		 * Both header getters return the header value, or null when the entity has no such header.
		 */
		public String getEncoding() {
			Header header = entity.getContentEncoding();
			return header != null ? header.getValue() : null;
		}
		
		public String getType() {
			Header header = entity.getContentType();
			return header != null ? header.getValue() : null;
		}
		
		/**
		 * Negative when the length is unknown, as HttpEntity defines.
		 */
		public long getLength() {
			return entity.getContentLength();
		}
		
		public InputStream getStream() throws UnsupportedOperationException, IOException {
			return entity.getContent();
		}
		
		/**
		 * Reads the whole body into memory; for a non-repeatable entity this uses up the content.
		 */
		public byte[] getBytes() throws UnsupportedOperationException, IOException {
			return IOUtils.toByteArray(entity.getContent());
		}
		
		public void writeTo(OutputStream outStream) throws IOException {
			entity.writeTo(outStream);;
		}
		
	}
	
	private final MultipartEntityBuilder builder;
	
	public RestMultipart() {
		builder = MultipartEntityBuilder.create();
	}

	public RestMultipart setMode(Mode mode) {
		// A null mode throws NullPointerException at mode.name().
		builder.setMode(HttpMultipartMode.valueOf(mode.name()));
		return this;
	}

	public RestMultipart setBoundary(String boundary) {
		builder.setBoundary(boundary);
		return this;
	}

	public RestMultipart setCharset(Charset charset) {
		builder.setCharset(charset);
		return this;
	}
	
	public RestMultipart setMimeSubtype(String subType) {
		builder.setMimeSubtype(subType);
		return this;
	}

	public RestMultipart addBytes(String name, byte[] bytes) {
		builder.addBinaryBody(name, bytes);
		return this;
	}
	
	public RestMultipart addBytes(String name, byte[] bytes, Type contentType, String filename) {
		// The part type comes from ContentType.getByMimeType on the stored string, so it is
		// whatever the library registers for that mime type, not the enum's original constant
		// object.
		builder.addBinaryBody(name, bytes, org.apache.http.entity.ContentType.getByMimeType(contentType.getMimeType()), filename);
		return this;
	}
	
	public RestMultipart addFile(String name, File file) {
		builder.addBinaryBody(name, file);
		return this;
	}
	
	public RestMultipart addFile(String name, File file, Type contentType, String filename) {
		builder.addBinaryBody(name, file, org.apache.http.entity.ContentType.getByMimeType(contentType.getMimeType()), filename);
		return this;
	}
	
	public RestMultipart addStream(String name, InputStream stream) {
		builder.addBinaryBody(name, stream);
		return this;
	}
	
	public RestMultipart addStream(String name, InputStream stream, Type contentType, String filename) {
		builder.addBinaryBody(name, stream, org.apache.http.entity.ContentType.getByMimeType(contentType.getMimeType()), filename);
		return this;
	}
	
	public RestMultipart addText(String name, String text) {
		builder.addTextBody(name, text);
		return this;
	}
	
	public RestMultipart addText(String name, String text, Type contentType) {
		builder.addTextBody(name, text, org.apache.http.entity.ContentType.getByMimeType(contentType.getMimeType()));
		return this;
	}
	
	public Content build() {
		// Builder failures are rethrown unchecked as ResultRuntimeException.
		try {
			HttpEntity entity = builder.build();
			return new Content(entity);
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		}
	}
	
}

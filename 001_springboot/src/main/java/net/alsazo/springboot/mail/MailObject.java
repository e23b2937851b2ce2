/*
 * Describes one outgoing email for MailHandlerImpl.send as a serializable, chainable value: every
 * setter stores its argument and returns this, and Lombok @Getter supplies the reads. Nested
 * Inline and Attachment hold raw bytes with an id or file name and a content type, each with an of
 * factory that chains the three setters. New objects start with multipart false and encoding
 * UTF-8.
 */
package net.alsazo.springboot.mail;

import jakarta.activation.DataSource;
import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

import lombok.Getter;

@Getter
public class MailObject implements Serializable {
	
	private static final long serialVersionUID = 7147661776697679343L;
	
	private InternetAddress from;
	
	private InternetAddress[] to;
	
	private InternetAddress[] cc;
	
	private InternetAddress[] bcc;
	
	private String subject;
	
	private String plainText;
	
	private String htmlText;
	
	private Inline[] inline;
	
	private Attachment[] attachment;
	
	/**
	 * Must be set true when sending inlines, attachments, or both plain and HTML text, since
	 * MailHandlerImpl hands this flag to MimeMessageHelper.
	 */
	private boolean multipart = false;
	
	/**
	 * May be set to null; send then uses UTF-8.
	 */
	private String encoding = "UTF-8";
	
	public MailObject setFrom(InternetAddress from) {
		this.from = from;
		return this;
	}
	
	/**
	 * Stores the varargs array as given, with no copy, so later changes to a passed array show in
	 * this object; calling with no arguments stores an empty array.
	 */
	public MailObject setTo(InternetAddress... to) {
		this.to = to;
		return this;
	}
	
	public MailObject setCc(InternetAddress... cc) {
		this.cc = cc;
		return this;
	}
	
	public MailObject setBcc(InternetAddress... bcc) {
		this.bcc = bcc;
		return this;
	}
	
	public MailObject setSubject(String subject) {
		this.subject = subject;
		return this;
	}
	
	public MailObject setPlainText(String plainText) {
		this.plainText = plainText;
		return this;
	}
	
	public MailObject setHtmlText(String htmlText) {
		this.htmlText = htmlText;
		return this;
	}
	
	public MailObject setInline(Inline... inline) {
		this.inline = inline;
		return this;
	}
	
	public MailObject setAttachment(Attachment... attachment) {
		this.attachment = attachment;
		return this;
	}
	
	public MailObject setMultipart(boolean multipart) {
		this.multipart = multipart;
		return this;
	}
	
	public MailObject setEncoding(String encoding) {
		this.encoding = encoding;
		return this;
	}
	
	@Getter
	public static class Inline implements Serializable {
		private static final long serialVersionUID = -5538869967637763537L;
		/**
		 * Content id that the HTML body refers to when showing this part inline.
		 */
		private String id;
		private byte[] data;
		private String contentType;
		public Inline setId(String id) {
			this.id = id;
			return this;
		}
		public Inline setData(byte[] data) {
			this.data = data;
			return this;
		}
		public Inline setContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}
		public static Inline of(String id, byte[] data, String contentType) {
			return new Inline()
				.setId(id)
				.setData(data)
				.setContentType(contentType);
		}
	}
	
	@Getter
	public static class Attachment implements DataSource, Serializable {
		private static final long serialVersionUID = 6829010630715987661L;
		private String name;
		private byte[] data;
		private String contentType;
		
		@Override
		public InputStream getInputStream() throws IOException {
			return data != null ? new ByteArrayInputStream(data) : null;
		}
		@Override
		public OutputStream getOutputStream() throws IOException {
			return null;
		}
		public Attachment setName(String name) {
			this.name = name;
			return this;
		}
		public Attachment setData(byte[] data) {
			this.data = data;
			return this;
		}
		public Attachment setContentType(String contentType) {
			this.contentType = contentType;
			return this;
		}
		public static Attachment of(String name, byte[] data, String contentType) {
			return new Attachment()
				.setName(name)
				.setData(data)
				.setContentType(contentType);
		}
	}

}

/*
 * Holds the parts of one email message that MailHandlerImpl reads: sender, recipients, subject,
 * plain and HTML text, inline parts, attachments, a multipart flag and a character encoding. The
 * nested Inline and Attachment types each carry raw bytes together with a content type and an
 * identifier, either a content id or a file name. Setters store the arrays as given and getters
 * return them unchanged, so later changes a caller makes to an array are seen at send time. Every
 * type implements Serializable, so a message can be serialized together with its byte content.
 */
package net.alsazo.springboot.mail;

import jakarta.activation.DataSource;
import jakarta.mail.internet.InternetAddress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class MailObject implements Serializable {
	private static final long serialVersionUID = 7147661776697679343L;

	/**
	 * A part embedded in the message body; MailHandlerImpl registers it under contentId, which the
	 * HTML text can refer to.
	 */
	public static class Inline implements Serializable {
		private static final long serialVersionUID = -5538869967637763537L;
		
		private String contentId;
		private byte[] contentData;
		private String contentType;
		
		public Inline() {}

		public Inline(String contentId, byte[] contentData, String contentType) {
			this.contentId = contentId;
			this.contentData = contentData;
			this.contentType = contentType;
		}
		
		public void setContentId(final String contentId) {
			this.contentId = contentId;
		}

		public void setContentData(final byte[] contentData) {
			this.contentData = contentData;
		}

		public void setContentType(final String contentType) {
			this.contentType = contentType;
		}

		public String getContentId() {
			return contentId;
		}

		public byte[] getContentData() {
			return contentData;
		}

		public String getContentType() {
			return contentType;
		}
		
	}
	
	/**
	 * A file attached under name. It also implements DataSource, but MailHandlerImpl reads the
	 * bytes through getData, not through the stream methods.
	 */
	public static class Attachment implements DataSource, Serializable {
		private static final long serialVersionUID = 6829010630715987661L;
		
		private String name;
		private byte[] data;
		private String contentType;
		
		public Attachment() {}

		public Attachment(String name, byte[] data, String contentType) {
			this.name = name; 
			this.data = data;
			this.contentType = contentType;
		}
		
		public InputStream getInputStream() throws IOException {
			// Each call opens a new stream over the same array, so the data can be read more than
			// once. Null data gives a null stream.
			return data != null ? new ByteArrayInputStream(data) : null;
		}

		public OutputStream getOutputStream() throws IOException {
			return null;
		}

		public void setName(final String name) {
			this.name = name;
		}

		public void setData(final byte[] data) {
			this.data = data;
		}

		public void setContentType(final String contentType) {
			this.contentType = contentType;
		}

		public String getName() {
			return name;
		}

		public byte[] getData() {
			return data;
		}

		public String getContentType() {
			return contentType;
		}		
		
	}
	
	/**
	 * Optional; when null, MailHandlerImpl uses its configured default sender.
	 */
	private InternetAddress from;
	private InternetAddress[] to;
	private InternetAddress[] cc;
	private InternetAddress[] bcc;
	private String subject;
	/**
	 * Either text may be null. When both are set, readers get the plain and HTML versions as
	 * alternatives.
	 */
	private String plainText;
	private String htmlText;
	private Inline[] inline;
	private Attachment[] attachment;
	/**
	 * Must be set to true before sending inline parts, attachments, or both plain and HTML text.
	 */
	private boolean multipart = false;
	/**
	 * Passed to MimeMessageHelper; setting it to null still ends up as UTF-8 in MailHandlerImpl.
	 */
	private String encoding = "UTF-8";
	
	
	public void setFrom(final InternetAddress from) {
		this.from = from;
	}

	public void setTo(final InternetAddress[] to) {
		this.to = to;
	}

	public void setCc(final InternetAddress[] cc) {
		this.cc = cc;
	}

	public void setBcc(final InternetAddress[] bcc) {
		this.bcc = bcc;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public void setPlainText(final String plainText) {
		this.plainText = plainText;
	}

	public void setHtmlText(final String htmlText) {
		this.htmlText = htmlText;
	}

	public void setInline(final Inline[] inline) {
		this.inline = inline;
	}

	public void setAttachment(final Attachment[] attachment) {
		this.attachment = attachment;
	}

	public void setMultipart(final boolean multipart) {
		this.multipart = multipart;
	}


	public void setEncoding(final String encoding) {
		this.encoding = encoding;
	}

	public InternetAddress getFrom() {
		return from;
	}

	public InternetAddress[] getTo() {
		return to;
	}

	public InternetAddress[] getCc() {
		return cc;
	}

	public InternetAddress[] getBcc() {
		return bcc;
	}

	public String getSubject() {
		return subject;
	}

	public String getPlainText() {
		return plainText;
	}

	public String getHtmlText() {
		return htmlText;
	}

	public Inline[] getInline() {
		return inline;
	}

	public Attachment[] getAttachment() {
		return attachment;
	}

	public boolean isMultipart() {
		return multipart;
	}
	
	public String getEncoding() {
		return encoding;
	}
	
}

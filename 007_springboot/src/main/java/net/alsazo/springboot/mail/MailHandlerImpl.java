/*
 * Sends a MailObject through Jakarta Mail, building the MIME message with Spring's
 * MimeMessageHelper. Settings come from MailProperties and are copied into fields by
 * afterPropertiesSet, so setMailProperties and setTaskHandler must be called first and
 * afterPropertiesSet must run before any send. The two-argument send either calls the one-argument
 * send directly or passes it to the TaskHandler as a task. Every send builds a new Session, which
 * authenticates only when a username is configured, and then hands the finished message to
 * Transport.send.
 */
package net.alsazo.springboot.mail;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.util.BeanUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.Assert;

public class MailHandlerImpl implements MailHandler, InitializingBean {
	
	private String username;
	private String password;
	/**
	 * Used whenever a MailObject has no from address; the same string serves as both the address
	 * and the personal name.
	 */
	private InternetAddress defaultFrom;
	private Properties properties;
	private TaskHandler taskHandler;
	private MailProperties mailProperties;

	public MailHandlerImpl setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}
	
	public MailHandlerImpl setMailProperties(MailProperties mailProperties) {
		this.mailProperties = mailProperties;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(mailProperties, "mailProperties is required");
		Assert.notNull(taskHandler, "taskHandler is required");
		this.username = mailProperties.getUsername();
		// Null becomes empty, so session() treats a missing username as "no authentication" and
		// the Authenticator never receives null credentials.
		this.username = this.username != null ? this.username : "";
		this.password = mailProperties.getPassword();
		this.password = this.password != null ? this.password : "";
		this.properties = mailProperties.getProperties();
		this.properties = this.properties != null ? this.properties : new Properties();
		String from = mailProperties.getFrom();
		from = from != null ? from : "";
		// The configured from address wins; when it is absent, the username becomes the sender,
		// and that username may itself be empty.
		if (!from.isEmpty()) {
			this.defaultFrom = new InternetAddress(from, from);
		} else {
			this.defaultFrom = new InternetAddress(username, username);
		}
	}
	

	@Override
	public void send(final MailObject mailObject, boolean asynchronous) throws CommonException {
		if (asynchronous) {
			// In asynchronous mode, a failure in the one-argument send is rewrapped by
			// BeanUtil.exception and thrown inside the task, not from this method.
			taskHandler.execute(() -> {
				try {
					send(mailObject);
				} catch (Exception e) {
					throw BeanUtil.exception(e);
				}
			});
		} else {
			send(mailObject);
		}
	}
	
	@Override
	public void send(MailObject mailObject) throws CommonException {
		try {
			MimeMessage mimeMessage = new MimeMessage(session());
			String encoding = mailObject.getEncoding();
			// MailObject already defaults to UTF-8, so this fallback only matters when a caller
			// has set the encoding to null.
			encoding = encoding != null ? encoding : "UTF-8";
			MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, mailObject.isMultipart(), encoding);
			InternetAddress from = mailObject.getFrom();
			from = from != null ? from : defaultFrom;
			mimeMessageHelper.setFrom(from);
			mimeMessageHelper.setTo(mailObject.getTo());
			InternetAddress[] cc = mailObject.getCc();
			// Null and empty cc and bcc arrays are both skipped, while to is always passed to the
			// helper.
			if (cc != null && cc.length != 0) {
				mimeMessageHelper.setCc(cc);
			}
			InternetAddress[] bcc = mailObject.getBcc();
			if (bcc != null && bcc.length != 0) {
				mimeMessageHelper.setBcc(bcc);
			}
			mimeMessageHelper.setSubject(mailObject.getSubject());
			String plainText = mailObject.getPlainText();
			String htmlText = mailObject.getHtmlText();
			// Both texts produce an alternative plain and HTML body, html alone is sent as HTML,
			// and plain text alone is sent as plain text. That two-text form, like inlines and
			// attachments, needs isMultipart true, otherwise the helper throws and the failure
			// becomes a CommonException.
			if (plainText != null && htmlText != null) {
				mimeMessageHelper.setText(plainText, htmlText);
			} else if (htmlText != null) {
				mimeMessageHelper.setText(htmlText, true);
			} else {
				// With neither text set, the message gets an empty plain body.
				mimeMessageHelper.setText(plainText != null ? plainText : "");
			}
			MailObject.Inline[] inlines = mailObject.getInline();
			if (inlines != null) {
				for (MailObject.Inline inline : inlines) {
					// The content id is what the HTML body refers to; the raw bytes are wrapped in
					// a ByteArrayResource so the helper can read them.
					mimeMessageHelper.addInline(inline.getContentId(), new ByteArrayResource(inline.getContentData()), inline.getContentType());
				}
			}
			MailObject.Attachment[] attachments = mailObject.getAttachment();
			if (attachments != null) {
				for (MailObject.Attachment attachment : attachments) {
					mimeMessageHelper.addAttachment(attachment.getName(), new ByteArrayResource(attachment.getData()), attachment.getContentType());
				}
			}
			// Transport.send uses the Session held by the message, so the credentials come from
			// session().
			Transport.send(mimeMessage);
		} catch (Exception e) {
			// Any failure while building or sending, whether from Jakarta Mail or from the helper,
			// surfaces to the caller as a CommonException.
			throw new CommonException(e);
		}
	}
	
	/**
	 * Creates a fresh Session from the stored properties on each call, instead of caching one.
	 * When a username is present, an Authenticator returns the stored username and password.
	 */
	private Session session() {
		if (username == null || username.isEmpty()) {
			// Not need authentication
			return Session.getInstance(properties);
		} else {
			// Need authentication
			return Session.getInstance(properties, new Authenticator() {
			    protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(username, password);
				}
			});
		}
	}

}

/*
 * Sends email with Jakarta Mail, building each message with Spring's MimeMessageHelper. Setters
 * supply the TaskHandler and MailProperties. afterPropertiesSet then turns null username and
 * password into empty strings and null properties into a new Properties, and fixes the default
 * sender. send(MailObject) builds and sends one message on the calling thread, while
 * send(mailObject, true) queues that same work on the TaskHandler. session() chooses an
 * authenticated or plain session from the username, and onInitMapper loads a fresh MailProperties
 * through the default data mapper.
 */
package net.alsazo.springboot.mail;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.Assert;

public class MailHandlerImpl implements MailHandler, InitMapper, InitializingBean {

	/**
	 * Sender used whenever a MailObject has no from of its own; set only in afterPropertiesSet.
	 */
	private InternetAddress defaultFrom;
	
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
	
	/**
	 * Must run before any send: session() calls getUsername().isEmpty(), which needs the
	 * empty-string default set here.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(mailProperties, "mailProperties is required");
		mailProperties.setUsername(ObjectHelper.useOrDefault(mailProperties.getUsername(), ""));
		mailProperties.setPassword(ObjectHelper.useOrDefault(mailProperties.getPassword(), ""));
		mailProperties.setProperties(ObjectHelper.useOrDefault(mailProperties.getProperties(), Properties::new));
		String from = ObjectHelper.useOrDefault(mailProperties.getFrom(), "");
		// A non-empty from becomes both address and personal name; otherwise the username fills
		// both.
		if (!from.isEmpty()) {
			this.defaultFrom = new InternetAddress(from, from);
		} else {
			this.defaultFrom = new InternetAddress(mailProperties.getUsername(), mailProperties.getUsername());
		}
		// Writes the normalised value back, so a null from is stored as an empty string.
		mailProperties.setFrom(from);
	}

	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new MailProperties());
	}
	
	@Override
	public void send(MailObject mailObject, boolean asynchronous) throws Exception {
		if (asynchronous) {
			// The check happens on the caller's thread, so nothing is queued when no TaskHandler
			// was set.
			if (taskHandler == null) {
				throw new UnsupportedOperationException("Unsupported send asynchronous, because taskHandler is null");
			}
			taskHandler.execute(() -> {
				try {
					send(mailObject);
				} catch (Exception e) {
					// Runnable cannot throw checked exceptions, so failures are wrapped by
					// ErrorHelper.exception and surface on the task's thread, not to the caller of
					// send.
					throw ErrorHelper.exception(e);
				}
			});
		} else {
			send(mailObject);
		}
	}
	
	@Override
	public void send(MailObject mailObject) throws Exception {
		// A new Session is built for every message from the current mailProperties.
		MimeMessage mimeMessage = new MimeMessage(session());
		String encoding = mailObject.getEncoding();
		// A MailObject whose encoding was set to null falls back to UTF-8.
		encoding = encoding != null ? encoding : "UTF-8";
		MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(
			mimeMessage, 
			mailObject.isMultipart(),
			encoding
		);
		InternetAddress from = ObjectHelper.useOrDefault(mailObject.getFrom(), defaultFrom);
		mimeMessageHelper.setFrom(from);
		mimeMessageHelper.setTo(mailObject.getTo());
		InternetAddress[] cc = mailObject.getCc();
		// Null or empty cc and bcc arrays are skipped rather than setting an empty header.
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
		// Plain plus HTML sets both alternatives, which Spring's MimeMessageHelper allows only in
		// multipart mode, as it does for inlines and attachments below; with neither text the body
		// is an empty plain string.
		if (plainText != null && htmlText != null) {
			mimeMessageHelper.setText(plainText, htmlText);
		}	
		else if (htmlText != null) mimeMessageHelper.setText(htmlText, true);
		else mimeMessageHelper.setText(ObjectHelper.useOrDefault(plainText, ""));
		// inline
		MailObject.Inline[] inlines = mailObject.getInline();
		// A null inline array adds nothing; each entry's bytes are wrapped in a ByteArrayResource
		// under its id and content type.
		if (inlines != null) {
			for (MailObject.Inline inline : inlines) {
				mimeMessageHelper.addInline(inline.getId(), new ByteArrayResource(inline.getData()), inline.getContentType());
			}
		}
		// attachment
		MailObject.Attachment[] attachments = mailObject.getAttachment();
		if (attachments != null) {
			for (MailObject.Attachment attachment : attachments) {
				mimeMessageHelper.addAttachment(attachment.getName(), new ByteArrayResource(attachment.getData()), attachment.getContentType());
			}
		}
		// send
		Transport.send(mimeMessage);
	}
	
	/**
	 * A non-empty username adds an Authenticator that returns the configured username and
	 * password; an empty one gives a session with no authenticator.
	 */
	private Session session() {
		if (!mailProperties.getUsername().isEmpty()) {
			return Session.getInstance(mailProperties.getProperties(), new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mailProperties.getUsername(), mailProperties.getPassword());
				}
			});
		}
		return Session.getInstance(mailProperties.getProperties());
	}

}

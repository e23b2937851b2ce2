/*
 * Sends email through Jakarta Mail, building each MIME message with Spring's MimeMessageHelper
 * from a MailObject. Properties and an optional task handler are set by fluent setters, and
 * afterPropertiesSet must then run before any send: it rejects missing properties, turns null
 * credentials into empty strings, and fixes the default sender address. Each send opens a new mail
 * Session, which is authenticated only when a username is set, and passes the message to
 * Transport.send. The asynchronous variant runs the same synchronous send on the task handler.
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

public class MailHandlerImpl implements MailHandler, InitMapper, InitializingBean {
	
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

	@Override
	public void afterPropertiesSet() throws Exception {
		
		// Replacing nulls with "" here lets session() call isEmpty on the username without a null
		// check.
		ErrorHelper.throwNull(mailProperties, "mailProperties is required");
		
		mailProperties.setUsername(ObjectHelper.useOrDefault(mailProperties.getUsername(), ""));
		mailProperties.setPassword(ObjectHelper.useOrDefault(mailProperties.getPassword(), ""));
		mailProperties.setProperties(ObjectHelper.useOrDefault(mailProperties.getProperties(), Properties::new));
		
		String from = ObjectHelper.useOrDefault(mailProperties.getFrom(), "");
		// The from value is used for both the address and its personal name. If it is blank, the
		// username is used instead, which may itself be empty.
		if (!from.isEmpty()) {
			defaultFrom = new InternetAddress(from, from);
		} else {
			defaultFrom = new InternetAddress(mailProperties.getUsername(), mailProperties.getUsername());
		}
		// A null from is stored back as "", so afterwards the property is never null.
		mailProperties.setFrom(from);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
        // Passes a fresh MailProperties to InitMapper.loadObject together with the framework's
        // default DataMapper.
        InitMapper.loadObject(mapper, new MailProperties());
	}

	@Override
	public void send(MailObject mailObject, boolean asynchronous) throws Exception {
		if (asynchronous) {
			// Checked before scheduling, so a missing handler fails in the caller's thread, not
			// inside a task.
			if (taskHandler == null) {
				throw new UnsupportedOperationException("Unsupported send asynchronous, because taskHandler is null");
			}
			taskHandler.execute(() -> {
				try {
					send(mailObject);
				} catch (Exception e) {
					// The task body cannot throw checked exceptions, so failures are converted by
					// ErrorHelper.exception and thrown from the task.
					throw ErrorHelper.exception(e);
				}
			});
		} else {
			send(mailObject);
		}
	}

	@Override
	public void send(MailObject mailObject) throws Exception {
		MimeMessage mimeMessage = new MimeMessage(session());		
		String encoding = mailObject.getEncoding();
		encoding = encoding != null ? encoding : "UTF-8";
		
		// Multipart mode is required for the plain plus HTML form, for inline parts and for
		// attachments, because MimeMessageHelper rejects them in non-multipart mode.
		MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, mailObject.isMultipart(), encoding);
		
		// A per-message sender overrides the default fixed in afterPropertiesSet.
		InternetAddress from = ObjectHelper.useOrDefault(mailObject.getFrom(), defaultFrom);
		mimeMessageHelper.setFrom(from);
		mimeMessageHelper.setTo(mailObject.getTo());
		
		InternetAddress[] cc = mailObject.getCc();
		// Copy recipients are set only when there is at least one, so an empty array adds no
		// header.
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
		
		// Both texts give an alternative body with plain and HTML parts. HTML alone is marked as
		// HTML. Otherwise the body is plain text, and an empty one if none was given.
		if (plainText != null && htmlText != null) {
			mimeMessageHelper.setText(plainText, htmlText);
		} else if (htmlText != null) {
			mimeMessageHelper.setText(htmlText, true);
		} else {
			mimeMessageHelper.setText(ObjectHelper.useOrDefault(plainText, ""));
		}
		
		MailObject.Inline[] inlines = mailObject.getInline();
		if (inlines != null) {
			for (MailObject.Inline inline : inlines) {
				// Each inline part is referenced by its id from the HTML body. Its bytes are
				// wrapped in memory, together with the given content type.
				mimeMessageHelper.addInline(inline.getId(), new ByteArrayResource(inline.getData()), inline.getContentType());
			}
		}
		
		MailObject.Attachment[] attachments = mailObject.getAttachment();
		if (attachments != null) {
			for (MailObject.Attachment attachment : attachments) {
				mimeMessageHelper.addAttachment(attachment.getName(), new ByteArrayResource(attachment.getData()), attachment.getContentType());	
			}
		}
        Transport.send(mimeMessage);
	}

	private Session session() {
		// Each call creates a new Session through getInstance, and an authenticator is attached
		// only for a non-empty username. The authenticator reads the credentials when the server
		// asks for them, not when it is created.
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

/*
 * Builds and sends MIME mail through Jakarta Mail, with Spring's MimeMessageHelper assembling
 * sender, recipients, subject, body, inline parts and attachments from a MailObject. Spring calls
 * afterPropertiesSet after the setters have run. It fills in empty defaults on mailProperties and
 * fixes defaultFrom, and both send methods rely on that having happened. Each send builds a new
 * Session from mailProperties, adding password authentication only when a username is set.
 * Asynchronous sending hands the synchronous send to the optional TaskHandler.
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
	
	/**
	 * Sender used when a MailObject names none; only afterPropertiesSet assigns it, so it stays
	 * null until that runs.
	 */
	private InternetAddress defaultFrom;
	/**
	 * Optional; it is needed only when send is asked to run asynchronously.
	 */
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
		// mailProperties is mandatory. The empty-string defaults that follow let session() call
		// getUsername().isEmpty() without its own null check.
		ErrorHelper.throwNull(mailProperties, () -> "mailProperties is required");
		// Tidak boleh null
		mailProperties.setUsername(ObjectHelper.useOrDefault(mailProperties.getUsername(), ""));
		mailProperties.setPassword(ObjectHelper.useOrDefault(mailProperties.getPassword(), ""));
		mailProperties.setProperties(ObjectHelper.useOrDefault(mailProperties.getProperties(), Properties::new));
		// from
		String from = ObjectHelper.useOrDefault(mailProperties.getFrom(), "");
		// A configured from address doubles as its own display name. Without one, the login
		// username becomes both address and name, so an empty username also gives an empty default
		// sender.
		if (!from.isEmpty()) {
			defaultFrom = new InternetAddress(from, from);
		} else {
			defaultFrom = new InternetAddress(mailProperties.getUsername(), mailProperties.getUsername());
		}
		mailProperties.setFrom(from); // Tidak boleh null
	}
			
	@Override
	public void onInitMapper() throws Exception {
		// Hands a fresh MailProperties to InitMapper.loadObject together with the framework's
		// default DataMapper.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new MailProperties());
	}

	@Override
	public void send(MailObject mailObject, boolean asynchronous) throws Exception {
		if (asynchronous) {
			// The check runs before anything is queued, so a missing TaskHandler fails in the
			// caller's thread.
			if (taskHandler == null) {
				throw new UnsupportedOperationException("Unsupported send asynchronous, because taskHandler is null");
			}
			// An exception from the queued send is rethrown inside the task through
			// ErrorHelper.exception, not from this method.
			taskHandler.execute(() -> {
				try {
					send(mailObject);
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				}
			});
		} else {
			send(mailObject);
		}
	}
	
	@Override
	public void send(MailObject mailObject) throws Exception {
		MimeMessage mimeMessage = new MimeMessage(this.session());
		
		String encoding = mailObject.getEncoding();
		// A null encoding falls back to UTF-8 for headers and text.
		encoding = encoding != null ? encoding : "UTF-8";
		// Inline parts, attachments and a combined plain-plus-HTML body all need the helper in
		// multipart mode, and only mailObject.isMultipart() switches that on.
		MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(mimeMessage, mailObject.isMultipart(), encoding);
		
		// The message's own sender wins; otherwise defaultFrom is used.
		InternetAddress from = ObjectHelper.useOrDefault(mailObject.getFrom(), defaultFrom);
		
		mimeMessageHelper.setFrom(from);
		mimeMessageHelper.setTo(mailObject.getTo());
		
		InternetAddress[] cc = mailObject.getCc();
		// Null or empty arrays are skipped, so no empty Cc or Bcc header is written.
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
		// Both texts give a plain/HTML alternative body, and HTML alone is sent as HTML. Otherwise
		// plain text is used, and when both are null the body is an empty plain text.
		if (plainText != null && htmlText != null) {
			mimeMessageHelper.setText(plainText, htmlText);
		} else if (htmlText != null) {
			mimeMessageHelper.setText(htmlText, true);
		} else {
			mimeMessageHelper.setText(ObjectHelper.useOrDefault(plainText, ""));
		}
		
		// Inline parts are added after the body text so that HTML references such as cid:id can
		// resolve against them.
		MailObject.Inline[] inlines = mailObject.getInline();
		if (inlines != null) {
			for (MailObject.Inline inline : inlines) {
				mimeMessageHelper.addInline(inline.getId(),
						new ByteArrayResource(inline.getData()), 
						inline.getContentType()
						);
			}
		}
		
		MailObject.Attachment[] attachments = mailObject.getAttachment();
		if (attachments != null) {
			for (MailObject.Attachment attachment : attachments) {
				mimeMessageHelper.addAttachment(attachment.getName(), 
						new ByteArrayResource(attachment.getData()), 
						attachment.getContentType()
						);
			}
		}
		
		// The static send takes the session from the message, so this message's authenticator and
		// properties apply.
		Transport.send(mimeMessage);
	}
	
	private Session session() {
		// A non-empty username turns on authentication; the authenticator reads the current
		// username and password each time the session asks for them.
		if (!mailProperties.getUsername().isEmpty()) {
			return Session.getInstance(mailProperties.getProperties(), 
					new Authenticator() {
	                     protected PasswordAuthentication getPasswordAuthentication() {
	                         return new PasswordAuthentication(mailProperties.getUsername(), mailProperties.getPassword());
	                     }
	            });
		}
		// With no username the session is unauthenticated. Session.getInstance gives a new session
		// on each call rather than a shared one.
		return Session.getInstance(mailProperties.getProperties());
	}
	
}

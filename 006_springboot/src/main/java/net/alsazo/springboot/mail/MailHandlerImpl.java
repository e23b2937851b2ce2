/*
 * Sends MIME mail through JavaMail using settings from MailProperties, optionally handing delivery
 * to a TaskHandler. afterPropertiesSet must run before any send: it requires mailProperties,
 * replaces a null username, password or properties with empty values, and fixes the default
 * sender. session() and send(MailObject) then rely on those values. Each send builds a new Session
 * and MimeMessage, fills the message through Spring's MimeMessageHelper and delivers it with
 * Transport.send. Both setters return this so they can be chained.
 */
package net.alsazo.springboot.mail;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.MimeMessageHelper;

public class MailHandlerImpl
implements MailHandler, InitMapper, InitializingBean {
	
	/**
	 * Sender used when a MailObject has no from; it is assigned only in afterPropertiesSet.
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
	
	@Override
	public void afterPropertiesSet() throws Exception {
		ErrorHelper.throwNull(mailProperties, "mailProperties is required");
		mailProperties.setUsername(ObjectHelper.useOrDefault(mailProperties.getUsername(), ""));
		mailProperties.setPassword(ObjectHelper.useOrDefault(mailProperties.getPassword(), ""));
		mailProperties.setProperties(ObjectHelper.useOrDefault(mailProperties.getProperties(), Properties::new));
		// A non-empty from is used as both the address and the personal name; otherwise the
		// username fills both.
		String from = ObjectHelper.useOrDefault(mailProperties.getFrom(), "");
		if (!from.isEmpty()) {
			defaultFrom = new InternetAddress(from, from);
		} else {
			defaultFrom = new InternetAddress(mailProperties.getUsername(), mailProperties.getUsername());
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
	public void send(MailObject mail, boolean asynchronous) throws Exception {
		if (asynchronous) {
			// Asynchronous sending needs a TaskHandler; without one it fails at once rather than
			// falling back to a synchronous send.
			if (taskHandler == null) {
				throw new UnsupportedOperationException("Unsupported send asynchronous, because taskHandler is null");
			}
			taskHandler.execute(() -> {
				// Delivery errors are rethrown through ErrorHelper.exception inside the task, so
				// they surface there and not as a checked exception from this method.
				try {
					send(mail);
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				}
			});
		} else {
			send(mail);
		}
	}
	
	@Override
	public void send(MailObject mail) throws Exception {
        MimeMessage mimeMessage = new MimeMessage(session());
        String encoding = mail.getEncoding();
        // The charset defaults to UTF-8 when the mail leaves it null.
        encoding = encoding != null ? encoding : "UTF-8";
        MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, mail.isMultipart(), encoding);
        // Falls back to defaultFrom, which stays null until afterPropertiesSet has run.
        InternetAddress from = ObjectHelper.useOrDefault(mail.getFrom(), defaultFrom);
        helper.setFrom(from);
        helper.setTo(mail.getTo());
        InternetAddress[] cc = mail.getCc();
        // Cc and Bcc are set only when non-null and non-empty; an empty array is treated as
        // absent.
        if (cc != null && cc.length != 0) {
        	helper.setCc(cc);
        }
        InternetAddress[] bcc = mail.getBcc();
        if (bcc != null && bcc.length != 0) {
        	helper.setBcc(bcc);
        }
        helper.setSubject(mail.getSubject());
        String plainText = mail.getPlainText();
        String htmlText = mail.getHtmlText();
        // When both texts are present they form a plain/HTML alternative, which Spring's helper
        // accepts only in multipart mode. HTML alone is marked as HTML. Otherwise plain text is
        // sent, and it is empty when null.
        if (plainText != null && htmlText != null) {
        	helper.setText(plainText, htmlText);
        } else if (htmlText != null) {
        	helper.setText(htmlText, true);
        } else {
        	helper.setText(ObjectHelper.useOrDefault(plainText, ""));
        }
        MailObject.Inline[] inlines = mail.getInline();
        if (inlines != null) {
        	// Inline parts and attachments are wrapped as in-memory byte resources; like the dual
        	// text, they need a helper created with multipart true.
        	for (MailObject.Inline inline : inlines) {
        		helper.addInline(inline.getId(), new ByteArrayResource(inline.getData()), inline.getContentType());	
        	}
        }
        MailObject.Attachment[] attachments = mail.getAttachment();
        if (attachments != null) {
        	for (MailObject.Attachment attachment : attachments) {
        		helper.addAttachment(attachment.getName(), new ByteArrayResource(attachment.getData()), attachment.getContentType());
        	}
        }
        Transport.send(mimeMessage);
	}
	
	private Session session() {
		// Authenticates only for a non-empty username. This relies on afterPropertiesSet having
		// replaced a null username with an empty one.
		if (!mailProperties.getUsername().isEmpty()) {
			return Session.getInstance(mailProperties.getProperties(), new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(mailProperties.getUsername(), mailProperties.getPassword());
				}
			});
		}		
		return Session.getInstance(mailProperties.getProperties());
	}
	
}

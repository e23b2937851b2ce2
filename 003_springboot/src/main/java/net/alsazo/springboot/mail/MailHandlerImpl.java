/*
 * Sends mail described by a MailObject through Jakarta Mail, either directly or by handing the
 * send to a TaskHandler. afterPropertiesSet must run first: it checks that both collaborators were
 * set and copies credentials, session properties and a default sender out of MailProperties,
 * replacing nulls with empty values. Each send then builds a fresh Session from those fields,
 * fills a MimeMessage through Spring's MimeMessageHelper and passes it to Transport.send.
 */
package net.alsazo.springboot.mail;

import jakarta.mail.Authenticator;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.util.FrameworkUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.Assert;

public class MailHandlerImpl implements MailHandler, InitializingBean {
	
	private String username;
	
	private String password;
	
	/**
	 * Sender used when a MailObject gives none; it is fixed once in afterPropertiesSet.
	 */
	private InternetAddress defaultFrom;
	
	private Properties properties;

	private TaskHandler taskHandler;

	private MailProperties mailProperties;
	
	/**
	 * Setters return this so they can be chained before afterPropertiesSet is called.
	 */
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
		username = mailProperties.getUsername();
		username = username != null ? username : "";
		password = mailProperties.getPassword();
		password = password != null ? password : "";
		properties = mailProperties.getProperties();
		properties = properties != null ? properties : new Properties();
		String from = mailProperties.getFrom();
		from = from != null ? from : "";
		// A configured from address wins; otherwise the username serves as both address and
		// display name, so with neither set the default sender is built from empty strings.
		if (!from.isEmpty()) {
			defaultFrom = new InternetAddress(from, from);
		} else {
			defaultFrom = new InternetAddress(username, username);
		}
	}

	@Override
	public void send(MailObject mailObject, boolean asynchronous) throws Exception {
		if (asynchronous) {
			// The checked exception from send is rethrown inside the task through
			// FrameworkUtil.exception, so it surfaces wherever the TaskHandler runs the task, not
			// from this method's throws clause.
			taskHandler.execute(() -> {
				try {
					send(mailObject);
				} catch (Exception e) {
					throw FrameworkUtil.exception(e);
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
		// Inline parts and attachments need the multipart flag, because MimeMessageHelper refuses
		// to add them to a non-multipart message.
		MimeMessageHelper mimeMessageHelper = new MimeMessageHelper(
			mimeMessage, 
			mailObject.isMultipart(),
			encoding
		);
		InternetAddress from = mailObject.getFrom();
		if (from == null) {
			from = defaultFrom;
		}
		mimeMessageHelper.setFrom(from);
		mimeMessageHelper.setTo(mailObject.getTo());
		
		InternetAddress[] cc = mailObject.getCc();
		// Null or empty cc and bcc arrays are skipped rather than set, leaving those headers off
		// the message.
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
		// Both texts give a plain/HTML alternative, HTML alone is marked as HTML, and otherwise
		// the plain text is used, or an empty body when neither is set.
		if (plainText != null && htmlText != null) {
			mimeMessageHelper.setText(plainText, htmlText);
		} else if (htmlText != null) {
			mimeMessageHelper.setText(htmlText, true);
		} else {
			mimeMessageHelper.setText(plainText != null ? plainText : "");
		}
		MailObject.Inline[] inlines = mailObject.getInline();
		if (inlines != null) {
			for (MailObject.Inline inline : inlines) {
				mimeMessageHelper.addInline(
					inline.getContentId(), 
					new ByteArrayResource(inline.getContentData()),
					inline.getContentType() 
				);
			}
		}
		MailObject.Attachment[] attachments = mailObject.getAttachment();
		if (attachments != null) {
			for (MailObject.Attachment attachment : attachments) {
				mimeMessageHelper.addAttachment(
					attachment.getName(), 
					new ByteArrayResource(attachment.getData()), 
					attachment.getContentType()
				);
			}
		}
		Transport.send(mimeMessage);
	}
	
	private Session session() {
		// A new Session is made for each message; an Authenticator is attached only when a
		// username is set, and it answers with the stored password.
		if (username != null && !username.isEmpty()) {
			return Session.getInstance(properties, 
				new Authenticator() {
					@Override
					protected PasswordAuthentication getPasswordAuthentication() {
						return new PasswordAuthentication(username, password);
					}
				}
			);
		} else {
			return Session.getInstance(properties);
		}
	}
	
}

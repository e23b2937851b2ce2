/*
 * Mail settings built by chained setters that each return this. Lombok generates only the getters,
 * because AccessLevel.NONE turns off its setters in favour of these hand-written ones.
 */
package net.alsazo.springboot.mail;

import java.io.Serializable;
import java.util.Properties;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * Settings for MailHandlerImpl: the login, the default sender and the jakarta.mail session
 * properties (mail.smtp.host, mail.smtp.port, ...).
 */
@Getter
@Setter(AccessLevel.NONE)
public class MailProperties implements Serializable {

	private static final long serialVersionUID = -2436470771905237513L;

	/**
	 * Username and password are kept in plain fields and are included when this object is
	 * serialized.
	 */
	private String username;
	private String password;
	private String from;
	private Properties properties;

	public MailProperties setUsername(String username) {
		this.username = username;
		return this;
	}

	public MailProperties setPassword(String password) {
		this.password = password;
		return this;
	}

	public MailProperties setFrom(String from) {
		this.from = from;
		return this;
	}

	public MailProperties setProperties(Properties properties) {
		this.properties = properties;
		return this;
	}

}

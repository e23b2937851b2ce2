/*
 * Holds a username and password pair as plain strings; both stay null until set, and each setter
 * returns this for chaining.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;

public class CredentialDefinition implements Serializable {
	
	private static final long serialVersionUID = 3372202253091506118L;
	
	@Getter
	private String username;
	
	@Getter
	private String password;
	
	public CredentialDefinition setUsername(String username) {
		this.username = username;
		return this;
	}
	
	public CredentialDefinition setPassword(String password) {
		this.password = password;
		return this;
	}	
}

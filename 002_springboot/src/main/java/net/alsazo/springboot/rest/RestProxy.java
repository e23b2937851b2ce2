package net.alsazo.springboot.rest;

import java.io.Serializable;

import lombok.Getter;

/**
 * HTTP proxy of a RestClient. Credentials are sent only when username is not empty.
 */
@Getter
public class RestProxy implements Serializable {

	private static final long serialVersionUID = -3395136520176924415L;
	
	private String host;
	private Integer port;
	private String username;
	private String password;
	
	public RestProxy setHost(String host) {
		this.host = host;
		return this;
	}
	
	public RestProxy setPort(Integer port) {
		this.port = port;
		return this;
	}
	
	public RestProxy setUsername(String username) {
		this.username = username;
		return this;
	}
	
	public RestProxy setPassword(String password) {
		this.password = password;
		return this;
	}
	
}

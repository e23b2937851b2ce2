package net.alsazo.springboot.rest;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import lombok.Getter;

/**
 * Connect and read timeouts in timeUnit, which is required once a timeout is used. A null value
 * leaves that timeout at the client's default.
 */
@Getter
public class RestTimeout implements Serializable {

	private static final long serialVersionUID = 2218403941676350542L;
	
	private TimeUnit timeUnit;
	private Long connect;
	private Long read;
	
	public RestTimeout setTimeUnit(TimeUnit timeUnit) {
		this.timeUnit = timeUnit;
		return this;
	}
	
	public RestTimeout setConnect(Long connect) {
		this.connect = connect;
		return this;
	}
	
	public RestTimeout setRead(Long read) {
		this.read = read;
		return this;
	}
	
}

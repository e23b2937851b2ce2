package net.alsazo.springboot.rest;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.object.MapStringObject;

/**
 * Settings of the HTTP client used for a call. A null field falls back to the handler's default
 * client; noProxy TRUE turns the proxy off. parameters holds client-specific objects, keyed by the
 * handler's Parameter names.
 */
@Getter
public class RestClient implements Serializable {

	private static final long serialVersionUID = -5146320870224613953L;
	
	private RestTimeout timeout;
	private RestProxy proxy;
	private Boolean noProxy;
	private Boolean followRedirects;
	private MapStringObject parameters;
	
	public RestClient setTimeout(RestTimeout timeout) {
		this.timeout = timeout;
		return this;
	}
	
	public RestClient setProxy(RestProxy proxy) {
		this.proxy = proxy;
		return this;
	}
	
	public RestClient setNoProxy(Boolean noProxy) {
		this.noProxy = noProxy;
		return this;
	}
	
	public RestClient setFollowRedirects(Boolean followRedirects) {
		this.followRedirects = followRedirects;
		return this;
	}
	
	public RestClient setParameters(MapStringObject parameters) {
		this.parameters = parameters;
		return this;
	}
	
}

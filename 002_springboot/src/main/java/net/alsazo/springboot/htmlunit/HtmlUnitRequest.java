/*
 * Value object for one page request: method, URL, body, headers and parameters, plus the scripts
 * to run. Each setter returns this, so a request can be built in one chained expression, and any
 * field left unset stays null.
 */
package net.alsazo.springboot.htmlunit;

import java.io.Serializable;

import lombok.Getter;
import lombok.NoArgsConstructor;

import net.alsazo.springboot.object.StringMap;

import org.htmlunit.HttpMethod;

/**
 * One page request for HtmlUnitHandler.browse: scripts run on the loaded page, keyed by result name.
 */
@NoArgsConstructor
@Getter
public class HtmlUnitRequest implements Serializable {

	private static final long serialVersionUID = 3186512459734083261L;
	
	private HttpMethod method;
	private String url;
	private String body;
	/**
	 * Headers and parameters are held by reference, so later changes to the passed maps show up in
	 * this request.
	 */
	private StringMap headers;
	private StringMap parameters;
	private StringMap scripts;
	
	public HtmlUnitRequest setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}
	
	public HtmlUnitRequest setUrl(String url) {
		this.url = url;
		return this;
	}
	
	public HtmlUnitRequest setBody(String body) {
		this.body = body;
		return this;
	}
	
	public HtmlUnitRequest setHeaders(StringMap headers) {
		this.headers = headers;
		return this;
	}
	
	public HtmlUnitRequest setParameters(StringMap parameters) {
		this.parameters = parameters;
		return this;
	}
	
	public HtmlUnitRequest setScripts(StringMap scripts) {
		this.scripts = scripts;
		return this;
	}
	
}

/*
 * Holds the result of one browse call: the request, the raw body bytes, script results by key,
 * response headers and the live page. The setters are package-private, so only code in this
 * package fills the object.
 */
package net.alsazo.springboot.htmlunit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import org.htmlunit.html.HtmlPage;

import java.io.Serializable;

import net.alsazo.springboot.object.StringMap;

public class HtmlUnitResponse implements Serializable {

	private static final long serialVersionUID = -8124407980581586072L;
	
	private HtmlUnitRequest request;
	private byte[] body;
	private StringMap scripts;
	private StringMap headers;
	
	/**
	 * The page is marked JsonIgnore on both the field and its setter, so JSON mapping leaves it
	 * out.
	 */
	@JsonIgnore
	private HtmlPage page;

	void setRequest(HtmlUnitRequest request) {
		this.request = request;
	}

	void setBody(byte[] body) {
		this.body = body;
	}

	void setScripts(StringMap scripts) {
		this.scripts = scripts;
	}

	void setHeaders(StringMap headers) {
		this.headers = headers;
	}

	@JsonIgnore
	void setPage(HtmlPage page) {
		this.page = page;
	}
	
	public HtmlUnitRequest getRequest() {
		return request;
	}

	public byte[] getBody() {
		return body;
	}


	public StringMap getScripts() {
		return scripts;
	}

	public StringMap getHeaders() {
		return headers;
	}

	public HtmlPage getPage() {
		return page;
	}
	
	
}

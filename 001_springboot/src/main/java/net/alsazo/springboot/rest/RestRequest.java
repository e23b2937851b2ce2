/*
 * Describes one HTTP request through chainable setters. Queries, parameters and headers are stored
 * as name-to-values maps whose edits go through RestHelper. Query and parameter names match
 * exactly. Header names also match through their lowercase and uppercase forms unless
 * strictHeaderName is TRUE.
 */
package net.alsazo.springboot.rest;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.experimental.Accessors;

@Getter
@Accessors(chain = true)
public class RestRequest {

	private String url;
	private String path;
	private RestMethod method;
	private String contentType;
	private Object body;
	private String queryString;
	private Map<String, List<String>> queries;
	private Map<String, List<String>> parameters;
	private Map<String, List<String>> headers;
	/**
	 * Null or FALSE turns on header case folding. The mode is read on each header call and never
	 * re-normalizes keys already stored, so set it before adding headers.
	 */
	private Boolean strictHeaderName;
	
	public RestRequest setUrl(String url) {
		this.url = url;
		return this;
	}
	
	public RestRequest setPath(String path) {
		this.path = path;
		return this;
	}
	
	public RestRequest setMethod(RestMethod method) {
		this.method = method;
		return this;
	}
	
	public RestRequest setContentType(String contentType) {
		this.contentType = contentType;
		return this;
	}
	
	public RestRequest setBody(Object body) {
		this.body = body;
		return this;
	}
	
	public RestRequest setQueryString(String queryString) {
		this.queryString = queryString;
		return this;
	}
	
	/**
	 * The map is kept as given, not copied. Later set, add, remove and clear calls change it in
	 * place, and addQueryValue needs its lists to be mutable.
	 */
	public RestRequest setQueries(Map<String, List<String>> queries) {
		this.queries = queries;
		return this;
	}
	
	/**
	 * A null name or null values leaves the queries unchanged.
	 */
	public RestRequest setQueryValues(final String name, final List<String> values) {
		this.queries = RestHelper.set(false, this.queries, name, values);
		return this;
	}
	
	public RestRequest setQueryValue(final String name, final String value) {
		this.queries = RestHelper.set(false, this.queries, name, value);
		return this;
	}
	
	/**
	 * Appends to the existing values of the name, or creates the list when the name is missing.
	 */
	public RestRequest addQueryValue(final String name, final String value) {
		this.queries = RestHelper.add(false, this.queries, name, value);
		return this;
	}
	
	/**
	 * Returns the stored list itself, so changes to it affect the request. A missing name gives a
	 * detached empty list.
	 */
	public List<String> getQueryValues(final String name) {
		return RestHelper.get(false, this.queries, name);
	}
	
	public String getQueryValue(final String name, String defaultValue) {
		return RestHelper.get(false, this.queries, name, defaultValue);
	}
	
	public String getQueryValue(final String name) {
		return getQueryValue(name, null);
	}
	
	/**
	 * Removes only the exact name.
	 */
	public RestRequest removeQuery(String name) {
		RestHelper.remove(false, this.queries, name);
		return this;
	}
	
	/**
	 * Empties the map in place and keeps the instance, so a map passed to setQueries is emptied
	 * too.
	 */
	public RestRequest clearQueries() {
		RestHelper.clear(this.queries);
		return this;
	}
	
	public RestRequest setParameters(Map<String, List<String>> parameters) {
		this.parameters = parameters;
		return this;
	}
	
	public RestRequest setParameterValues(final String name, final List<String> values) {
		this.parameters = RestHelper.set(false, this.parameters, name, values);
		return this;
	}
	
	public RestRequest setParameterValue(final String name, final String value) {
		this.parameters = RestHelper.set(false, this.parameters, name, value);
		return this;
	}
	
	public RestRequest addParameterValue(final String name, final String value) {
		this.parameters = RestHelper.add(false, this.parameters, name, value);
		return this;
	}
	
	public List<String> getParameterValues(final String name) {
		return RestHelper.get(false, this.parameters, name);
	}
	
	public String getParameterValue(final String name, String defaultValue) {
		return RestHelper.get(false, this.parameters, name, defaultValue);
	}
	
	public String getParameterValue(final String name) {
		return getParameterValue(name, null);
	}
	
	public RestRequest removeParameter(String name) {
		RestHelper.remove(false, this.parameters, name);
		return this;
	}
	
	public RestRequest clearParameters() {
		RestHelper.clear(this.parameters);
		return this;
	}
		
	public RestRequest setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
		return this;
	}
	
	/**
	 * With folding on, setting "Accept" replaces an existing "accept" or "ACCEPT" entry.
	 */
	public RestRequest setHeaderValues(final String name, final List<String> values) {
		this.headers = RestHelper.set(!Boolean.TRUE.equals(this.strictHeaderName), this.headers, name, values);
		return this;
	}
	
	public RestRequest setHeaderValue(final String name, final String value) {
		this.headers = RestHelper.set(!Boolean.TRUE.equals(this.strictHeaderName), this.headers, name, value);
		return this;
	}
	
	public RestRequest addHeaderValue(final String name, final String value) {
		this.headers = RestHelper.add(!Boolean.TRUE.equals(this.strictHeaderName), this.headers, name, value);
		return this;
	}
	
	/**
	 * Folding tries only the exact, lowercase and uppercase forms: "accept" is found through
	 * "Accept", but a stored "Accept" is not found through "ACCEPT".
	 */
	public List<String> getHeaderValues(final String name) {
		return RestHelper.get(!Boolean.TRUE.equals(this.strictHeaderName), this.headers, name);
	}
	
	public String getHeaderValue(final String name, String defaultValue) {
		return RestHelper.get(!Boolean.TRUE.equals(this.strictHeaderName), this.headers, name, defaultValue);
	}
	
	public String getHeaderValue(final String name) {
		return getHeaderValue(name, null);
	}
	
	public RestRequest removeHeader(String name) {
		RestHelper.remove(!Boolean.TRUE.equals(this.strictHeaderName), this.headers, name);
		return this;
	}
	
	public RestRequest clearHeaders() {
		RestHelper.clear(this.headers);
		return this;
	}
	
	public RestRequest setStrictHeaderName(final Boolean strictHeaderName) {
		this.strictHeaderName = strictHeaderName;
		return this;
	}
		
}

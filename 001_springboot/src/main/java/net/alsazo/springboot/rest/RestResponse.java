/*
 * Holds the outcome of a REST HTTP call: a status code, raw body bytes, headers, a time value and
 * any error raised. The protected setters fill it and return `this`, so they can be chained.
 * Callers read it through public getters. Every JSON-based body converter first parses the bytes
 * once through `getBodyAsJsonNode` with the stored `DataMapper`. `RestHelper` then shapes that
 * node into a `Result`, `Page` or plain data. `throwError` and `throwNotOK` let a caller stop on
 * failure while keeping a fluent chain.
 */
package net.alsazo.springboot.rest;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Getter;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;

import org.springframework.http.HttpStatus;

/**
 * 
 * <b>RestResponse</b> adalah kelas untuk menampung response dari <i>REST HTTP</i>
 * <br>Ketika instance suatu class di-<i>serialize</i> akan mengabaikan method <b>getDataMapper</b>
 * 
 *
 */
public class RestResponse {
	
	/**
	 * Left out of JSON serialization. It must be set before any JSON or object conversion of a
	 * non-empty body, because those calls dereference it.
	 */
	@Getter
	@JsonIgnore
	private DataMapper dataMapper;
	
	@Getter
	private Long time;
	
	@Getter
	private Throwable error;
	
	@Getter
	private Integer status;
	
	/**
	 * A null body means there is no body. Each text, stream and JSON getter below maps null to its
	 * own empty value: "", an empty stream, or a null node.
	 */
	private byte[] body;
	
	/**
	 * Stays null until headers are set. The name getter treats a null map as having no headers.
	 */
	private Map<String, List<String>> headers;
	
	protected RestResponse setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	protected RestResponse setTime(Long time) {
		this.time = time;
		return this;
	}
	
	protected RestResponse setError(Throwable error) {
		this.error = error;
		return this;
	}
	
	protected RestResponse setStatus(Integer status) {
		this.status = status;
		return this;
	}
	
	protected RestResponse setBody(byte[] body) {
		this.body = body;
		return this;
	}
	
	protected RestResponse setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
		return this;
	}
	
	protected RestResponse setHeaderValues(String name, List<String> values) {
		this.headers = RestHelper.set(true, this.headers, name, values);
		return this;
	}
	
	protected RestResponse setHeaderValue(String name, String value) {
		this.headers = RestHelper.set(true, this.headers, name, value);
		return this;
	}
	
	protected RestResponse addHeaderValue(String name, String value) {
		this.headers = RestHelper.add(true, this.headers, name, value);
		return this;
	}
	
	/**
	 * Returns only the first value. For example, values ["a", "b"] give "a", and no values give
	 * `defaultValue`.
	 */
	public String getHeaderValue(String name, String defaultValue) {
		List<String> values = getHeaderValues(name);
		return !values.isEmpty() ? values.get(0) : defaultValue;		
	}
	
	public String getHeaderValue(String name) {
		return getHeaderValue(name, null);
	}
	
	public List<String> getHeaderValues(String name) {
		return RestHelper.get(true, this.headers, name);
	}
	
	public Set<String> getHeaderNames() {
		// `keySet` is a live view of the map, not a copy.
		return (headers != null) ? headers.keySet() : Collections.emptySet();
	}
	
	@JsonIgnore
	public byte[] getBodyAsByteArray() {
		return body;
	}
	
	@JsonIgnore
	public String getBodyAsString() {
		// Decodes the bytes with the JVM's default charset.
		return (body != null) ? new String(body) : "";
	}
	
	@JsonIgnore
	public InputStream getBodyAsByteStream() {
		return new ByteArrayInputStream(body != null ? body : new byte[0]);
	}
	
	@JsonIgnore
	public JsonNode getBodyAsJsonNode() {
		// Returns null for a null or zero-length body, so every converter below gets null instead
		// of a parse attempt.
		return (body != null && body.length != 0) ? dataMapper.read(body, JsonNode.class) : null;
	}
	
	public Result getBodyAsResult(Class<?> dataType, boolean isPage) {
		return RestHelper.toResult(getBodyAsJsonNode(), dataMapper, dataType, isPage);
	}
	
	public Result getBodyAsResult(Class<?> dataType) {
		return RestHelper.toResult(getBodyAsJsonNode(), dataMapper, dataType, false);
	}
	
	public Result getBodyAsResult(TypeReference<?> dataTypeRef, boolean isPage) {
		return RestHelper.toResult(getBodyAsJsonNode(), dataMapper, dataTypeRef, isPage);
	}
	
	public Result getBodyAsResult(TypeReference<?> dataTypeRef) {
		return RestHelper.toResult(getBodyAsJsonNode(), dataMapper, dataTypeRef, false);
	}
	
	public Page getBodyAsPage(Class<?> type) {
		return RestHelper.toPage(getBodyAsJsonNode(), dataMapper, type);
	}
	
	public Page getBodyAsPage(TypeReference<?> typeRef) {
		return RestHelper.toPage(getBodyAsJsonNode(), dataMapper, typeRef);
	}
	
	public<T> T getBodyAsData(Class<T> type) {
		return RestHelper.toData(getBodyAsJsonNode(), dataMapper, type);
	}
	
	public<T> T getBodyAsData(TypeReference<T> typeRef) {
		return RestHelper.toData(getBodyAsJsonNode(), dataMapper, typeRef);
	}
	
	/**
	 * Unlike the converters above, this passes the raw bytes straight to the mapper, with no check
	 * for an empty body.
	 */
	public<T> T getBodyAsObject(Class<T> type) {
		return dataMapper.read(body, type);
	}
	
	public<T> T getBodyAsObject(TypeReference<T> typeRef) {
		return dataMapper.read(body, typeRef);
	}
	
	public boolean hasError() {
		return error != null;
	}
	
	public RestResponse throwError() {
		// Throws only when an error was recorded. Otherwise it returns `this`, so calls can be
		// chained.
		ErrorHelper.throwIf(error != null, () -> ResultRuntimeException.of(error));
		return this;
	}
	
	public RestResponse throwNotOK() {
		// Any status other than 200 throws, including null. For example, status 404 with body
		// "missing" builds a `Message` from "HTTP-404" and "missing". A null status yields
		// "HTTP-null".
		ErrorHelper.throwIf(
			status == null || HttpStatus.OK.value() != status.intValue(), 
			() -> ResultRuntimeException.of(Message.of("HTTP-" + status, getBodyAsString()))
		);
		return this;
	}
	
}

/*
 * Holds the outcome of one HTTP call: elapsed time, error, status code, raw body bytes and
 * headers. Protected chainable setters fill it and public accessors read it. The body readers
 * decode the same byte array as text, as a stream, as a Jackson tree, or through RestHelper into
 * Result, Page or plain data, each using the attached DataMapper. throwError and throwNotOK let a
 * caller end a call chain when the request failed.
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

public class RestResponse {

	/**
	 * Every JSON-based body reader calls into this mapper, so it has to be set before those
	 * readers run; it is left out of JSON output.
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
	 * Raw response bytes. Null means no body, which the readers turn into an empty string, an
	 * empty stream or a null tree.
	 */
	private byte[] body;
	/**
	 * May stay null until the first header setter runs; each setter keeps whatever RestHelper
	 * returns, and reads go through RestHelper.get with the same flag.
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
	 * When a header repeats, the first value wins: values ["a","b"] give "a", and no values give
	 * defaultValue.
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
		return headers != null ? headers.keySet() : Collections.emptySet();
	}
	
	@JsonIgnore
	public byte[] getBodyAsByteArray() {
		return body;
	}
	
	@JsonIgnore
	public String getBodyAsString() {
		// Decodes with the platform default charset, as new String(byte[]) does.
		return body != null ? new String(body) : "";
	}
	
	@JsonIgnore
	public InputStream getBodyAsByteStream() {
		return new ByteArrayInputStream(body != null ? body : new byte[0]);
	}
	
	@JsonIgnore
	public JsonNode getBodyAsJsonNode() {
		// A null or zero-length body returns null without touching the mapper, so for an empty
		// response the Result, Page and data readers below pass a null tree to RestHelper.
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
	
	public <T> T getBodyAsData(Class<T> type) {
		return RestHelper.toData(getBodyAsJsonNode(), dataMapper, type);
	}
	
	public <T> T getBodyAsData(TypeReference<T> typeRef) {
		return RestHelper.toData(getBodyAsJsonNode(), dataMapper, typeRef);
	}
	
	/**
	 * Maps the raw bytes straight into the target type, skipping the JsonNode step that the other
	 * typed readers use.
	 */
	public <T> T getBodyAsObject(Class<T> type) {
		return dataMapper.read(body, type);
	}
	
	public <T> T getBodyAsObject(TypeReference<T> typeRef) {
		return dataMapper.read(body, typeRef);
	}
	
	public boolean hasError() {
		return this.error != null;
	}
	
	public RestResponse throwError() {
		ErrorHelper.throwIf(
			this.error != null,
			() -> ResultRuntimeException.of(error)
		);
		return this;
	}
	
	/**
	 * Only status 200 passes. A null status or any other code, even 201 or 204, throws with a
	 * message coded "HTTP-" plus the status, for example "HTTP-404", carrying the body text.
	 */
	public RestResponse throwNotOK() {
		ErrorHelper.throwIf(
			status == null || HttpStatus.OK.value() != status,
			() -> ResultRuntimeException.of(Message.of("HTTP-" + status, getBodyAsString()))
		);
		return this;
	}

}

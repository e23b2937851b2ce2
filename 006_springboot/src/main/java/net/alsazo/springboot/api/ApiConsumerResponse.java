/*
 * Copies an OkHttp response into memory as its status code, its headers as a multimap and its full
 * body bytes, so the data stays readable after the connection is closed. Header helpers try a few
 * spellings of a name. Body helpers parse JSON and read it as an envelope with status, error and
 * data fields, and an ERROR status is thrown as ResultRuntimeException.
 */
package net.alsazo.springboot.api;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Result;

import okhttp3.Response;

public class ApiConsumerResponse {
	
	private final Integer code;
	
	private final byte[] body;
	
	private final Map<String, List<String>> headers;
	
	/**
	 * Package-private so the service builds it. Reading bytes() consumes the body stream, so this
	 * must run before the response is closed.
	 */
	ApiConsumerResponse(final Response response) throws IOException {
		this.code		= response.code();
		this.headers	= response.headers().toMultimap();
		this.body		= response.body().bytes();
	}
	
	/**
	 * Tries the name as given, then all lower case, then all upper case; a mixed spelling stored
	 * differently is not found, and the result is null when nothing matches or headers is null.
	 */
	public List<String> getHeaderValues(final String name) {
		List<String> values = null;
		if (headers != null) {
			values = headers.get(name);
			if (values == null) {
				values = headers.get(name.toLowerCase());
				if (values == null) {
					values = headers.get(name.toUpperCase());
				}
			}
		}
		return values;
	}
	
	public String getHeaderValue(final String name, final String defaultValue) {
		List<String> values = getHeaderValues(name);
		// A null or empty list falls back to the default; otherwise only the first value is
		// returned.
		return (values == null || values.isEmpty() ? defaultValue : values.get(0));
	}
	
	public String getHeaderValue(final String name) {
		return getHeaderValue(name, null);
	}
	
	public JsonNode getBodyAsJsonNode(final DataMapper dataMapper) {
		// An empty or null body yields null instead of a parse error.
		return (body == null || body.length == 0 ? null : dataMapper.read(body, JsonNode.class));
	}
	
	public Result getBodyAsResult(final DataMapper dataMapper, final Class<?> dataType) {
		Result result = null;
		JsonNode node = getBodyAsJsonNode(dataMapper);
		// Only a JSON node with a status field counts as a Result; any other body yields null.
		if (node != null && node.has(ResultField.STATUS)) {
			JsonNode error = null;
			if (node.has(ResultField.ERROR)) {
				error = node.get(ResultField.ERROR);
				// A single error value is wrapped in a one-element array and written back into the
				// node, so the copy into Result always sees an array.
				if (!error.isArray()) {
					error = dataMapper.createArrayNode().add(error);
					((ObjectNode)node).set(ResultField.ERROR, error);
				}
			}
			// Data is cleared after the generic copy and copied again separately with the
			// requested type; if the body has no data field, it stays null.
			result = dataMapper.copy(node, Result.class).setData(null);
			if (node.has(ResultField.DATA)) {
				Object data = dataMapper.copy(node.get(ResultField.DATA), dataType);
				result.setData(data);
			}
		}
		return result;
	}
	
	/**
	 * Same steps as the Class overload, but the data is typed through a TypeReference, so generic
	 * targets such as a list of a given element type keep their element type.
	 */
	public Result getBodyAsResult(final DataMapper dataMapper, final TypeReference<?> dataTypeRef) {
		Result result = null;
		JsonNode node = getBodyAsJsonNode(dataMapper);
		if (node != null && node.has(ResultField.STATUS)) {
			JsonNode error = null;
			if (node.has(ResultField.ERROR)) {
				error = node.get(ResultField.ERROR);
				if (!error.isArray()) {
					error = dataMapper.createArrayNode().add(error);
					((ObjectNode)node).set(ResultField.ERROR, error);
				}
			}
			result = dataMapper.copy(node, Result.class).setData(null);
			if (node.has(ResultField.DATA)) {
				Object data = dataMapper.copy(node.get(ResultField.DATA), dataTypeRef);
				result.setData(data);
			}
		}
		return result;
	}
	
	/**
	 * Returns null when the body is empty or has no status field, throws ResultRuntimeException
	 * when the status is ERROR, and otherwise returns the data through an unchecked cast.
	 */
	public <T> T getBodyAsData(final DataMapper dataMapper, final Class<T> type) {
		Result result = getBodyAsResult(dataMapper, type);
		if (result != null) {
			if (Result.Status.ERROR == result.getStatus()) {
				throw ResultRuntimeException.of(result);
			} else {
				return (T)result.getData();
			}
		}
		return null;
	}
	
	public <T> T getBodyAsData(final DataMapper dataMapper, final TypeReference<T> typeRef) {
		Result result = getBodyAsResult(dataMapper, typeRef);
		if (result != null) {
			if (Result.Status.ERROR == result.getStatus()) {
				throw ResultRuntimeException.of(result);
			} else {
				return (T)result.getData();
			}
		}
		return null;
	}

	public Integer getCode() {
		return code;
	}

	public byte[] getBody() {
		return body;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}
	
	private static class ResultField {
		private static final String STATUS	= "status";
		private static final String ERROR	= "error";
		private static final String DATA	= "data";
	}
	
}

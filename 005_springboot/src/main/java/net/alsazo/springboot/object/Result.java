/*
 * A serializable response envelope holding a status code, a list of error messages, a payload, an
 * extra info map and a time string. Static factories build success results (status 0), error
 * results (status 1) or results with any status. Chained setters then add details. data and info
 * are transient, so Java serialization carries only time, status and error.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

public final class Result implements Serializable {

	private static final long serialVersionUID = 3635693412249849007L;

	@Getter private String			time;
	@Getter private Integer			status;
	@Getter private List<Message> 	error;
	/**
	 * After Java deserialization, data and info come back null.
	 */
	@Getter private transient Object	data;
	@Getter private transient MapStringObject info;
	
	private Result() { }
	
	private Result(Integer status, Object data, List<Message> error) {
		this.status	= status;
		this.data	= data;
		this.error	= error;
	}
	
	public Result setStatus(Integer status) {
		this.status = status;
		return this;
	}
	
	public Result setError(List<Message> error) {
		this.error = error;
		return this;
	}
	
	public Result setData(Object data) {
		this.data = data;
		return this;
	}
	
	public Result setInfo(MapStringObject info) {
		this.info = info;
		return this;
	}
	
	public Result setInfo(String key, Object value) {
		// The info map is created on the first key, and later calls add to that same map.
		if (this.info == null) {
			this.info = new MapStringObject();
		}
		this.info.put(key, value);
		return this;
	}
	
	public Result setTime(String time) {
		this.time = time;
		return this;
	}
	
	public boolean hasError() {
		// This is false for both a null list and an empty list, so error() with no argument gives
		// status ERROR while hasError() returns false.
		return error != null && !error.isEmpty();
	}
	
	public static Result status(Integer status, Object data) {
		return new Result(status, data, null);
	}
	
	public static Result status(Integer status) {
		return new Result(status, null, null);
	}
	
	public static Result success(Object data) {
		return new Result(Status.SUCCESS, data, null);
	}
	
	public static Result success() {
		return new Result(Status.SUCCESS, null, null);
	}
	
	public static Result error(List<Message> error) {
		return new Result(Status.ERROR, null, error);
	}
	
	public static Result error(Message error) {
		// Arrays.asList returns a fixed-size list, so calling add on getError() of this result
		// throws UnsupportedOperationException.
		return error(Arrays.asList(error));
	}
	
	public static Result error(String code, String text) {
		return error(new Message(code, text));
	}
	
	public static Result error(String code) {
		return error(new Message(code, null));
	}
	
	public static Result error() {
		return new Result(Status.ERROR, null, null);
	}
	
    /**
     * The int constants autobox to Integer when passed to the constructor. INPROGRESS has no
     * factory of its own and is used through status(Status.INPROGRESS).
     */
    public final static class Status {
    	public static final int SUCCESS		= 0;
    	public static final int ERROR		= 1;
    	public static final int INPROGRESS	= 2;
    	
    	private Status() { }
    }
	
}

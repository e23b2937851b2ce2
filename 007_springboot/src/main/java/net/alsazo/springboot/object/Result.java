/*
 * Builds the response envelope: a status code, optional data, a list of error messages and extra
 * named values, stamped with the time that RequestContext reports at creation. Static factories
 * choose the status: success with optional data, or error with one or more messages.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.context.RequestContext;

public final class Result implements Serializable {
	
	private static final long serialVersionUID = 3635693412249849007L;
	
	public static final class Status {
		private Status() {
			
		}
		/**
		 * Numeric codes stored in status: 0 for success, 1 for error.
		 */
		public static final int SUCCESS = 0;
		public static final int ERROR 	= 1;
	}
	
	private Long time;
	private Integer status;
	private List<Message> error;
	/**
	 * data and info are transient, so Java serialization keeps only time, status and errors.
	 */
	private transient Object data;
	private transient Map<String, Object> info;
	
	private Result(Integer status, Object data, List<Message> error) {
		this.status = status;
		this.data 	= data;
		this.error 	= error;
		this.time   = RequestContext.time();
	}
	
	public Integer getStatus() {
		return status;
	}

	public Result setStatus(Integer status) {
		this.status = status;
		return this;
	}

	public List<Message> getError() {
		return error;
	}

	public Result setError(List<Message> error) {
		this.error = error;
		return this;
	}

	public Object getData() {
		return data;
	}

	public Result setData(Object data) {
		this.data = data;
		return this;
	}
	
	public Result setInfo(Map<String, Object> info) {
		this.info = info;
		return this;
	}
	
	public Result setInfo(String name, Object value) {
		if (this.info == null) {
			this.info = new HashMap<String, Object>();
		}
		this.info.put(name, value);
		return this;
	}
	
	public Map<String, Object> getInfo() {
		return this.info;
	}
	
	public Long getTime() {
		return time;
	}

	/**
	 * Replaces the creation stamp with the current RequestContext time.
	 */
	public Result updateTime() {
		this.time = RequestContext.time();
		return this;
	}
	
	/**
	 * Looks only at the error list, not at status, so error() with no arguments has status 1 yet
	 * returns false here.
	 */
	public boolean hasError() {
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
	
	public static Result error(List<Message> errors) {
		return new Result(Status.ERROR, null, errors);
	}
	
	/**
	 * Arrays.asList gives a fixed-size list, so adding further messages to it throws
	 * UnsupportedOperationException.
	 */
	public static Result error(Message error) {
		return error(Arrays.asList(error));
	}
	
	public static Result error(String code, String message) {
		return error(new Message(code, message));
	}
	
	public static Result error(String code) {
		return error(new Message(code, null));
	}
	
	public static Result error() {
		return new Result(Status.ERROR, null, null);
	}
	
}

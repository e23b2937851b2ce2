/*
 * Carries an operation outcome as either a value or an error Message, plus optional info entries,
 * and turns it into a Result through toResult(). The private constructor means instances come only
 * from the static success and error factories.
 */
package net.alsazo.springboot.crud;

import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;

public class CrudResult {

	private Object value;
	private Message error;
	private MapStringObject info;
	
	private CrudResult() {}
	
	/**
	 * The info map is created on the first key, so a result built with null info still accepts
	 * entries.
	 */
	public CrudResult setInfo(String key, Object value) {
		if (this.info == null) {
			this.info = new MapStringObject();
		}
		this.info.put(key, value);
		return this;
	}
	
	protected CrudResult setInfo(MapStringObject info) {
		this.info = info;
		return this;
	}
	
	public Result toResult() {
		// An error takes precedence, and Result.error receives neither the value nor the info.
		if (this.error != null) {
			return Result.error(this.error);
		} else {
			return Result.success(this.value)
				.setInfo(this.info);
		}
	}
	
	public static CrudResult success(Object value, MapStringObject info) {
		CrudResult crudResult = new CrudResult();
		crudResult.value = value;
		crudResult.info = info;
		return crudResult;
	}
	
	public static CrudResult success(Object value) {
		return CrudResult.success(value, null);
	}
	
	public static CrudResult error(Message error, MapStringObject info) {
		CrudResult crudResult = new CrudResult();
		crudResult.error = error;
		crudResult.info = info;
		return crudResult;
	}
	
	public static CrudResult error(Message error) {
		return CrudResult.error(error, null);
	}
	
	public static CrudResult error(String code, String message) {
		return CrudResult.error(Message.of(code, message), null);
	}
	
	/**
	 * This is an unchecked cast to the caller's type, so a mismatch fails as a ClassCastException
	 * where the caller assigns the result.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getValue() {
		return (T)this.value;
	}
	
	public Message getError() {
		return this.error;
	}
	
	public MapStringObject getInfo() {
		return this.info;
	}
	
}

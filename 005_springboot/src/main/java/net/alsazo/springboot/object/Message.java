/*
 * Serializable message made of a code, a text and optional object and field names, with setters
 * that return this.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import net.alsazo.springboot.helper.StringHelper;

public class Message implements Serializable {
	
	private static final long serialVersionUID = 8732422750371113508L;
	
	private String code;
	private String object;
	private String field;
	private String text;
	
	public Message() {}
	
	/**
	 * Argument order is code then text, which differs from the field order; object and field stay
	 * null.
	 */
	public Message(String code, String text) {
		this(code, text, null, null);
	}
	
	public Message(String code, String text, String object, String field) {
		this.code = code;
		this.object = object;
		this.field = field;
		this.text = text;
	}
	
	public String getCode() {
		return code;
	}
	
	public Message setCode(String code) {
		this.code = code;
		return this;
	}
	
	public String getObject() {
		return object;
	}
	
	public Message setObject(String object) {
		this.object = object;
		return this;
	}
	
	public String getField() {
		return field;
	}
	
	public Message setField(String field) {
		this.field = field;
		return this;
	}
	
	public String getText() {
		return text;
	}
	
	public Message setText(String text) {
		this.text = text;
		return this;
	}
	
	/**
	 * Formats text with args through StringHelper before building a message that has no object or
	 * field.
	 */
	public static Message of(String code, String text, Object... args) {
		return new Message(code, StringHelper.format(text, args));
	}

}

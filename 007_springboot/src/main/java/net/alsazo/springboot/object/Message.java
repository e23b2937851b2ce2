/*
 * Holds one error or notice as a code and a text, optionally tied to an object and a field name,
 * with setters that return the same instance so calls can be chained.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

public class Message implements Serializable {
	
	private static final long serialVersionUID = 8732422750371113508L;

	private String code;
	private String object;
	private String field;
	private String text;
	
	public Message() {
	}
	
	/**
	 * Object and field stay null.
	 */
	public Message(String code, String text) {
		this(code, text, null, null);
	}
	
	/**
	 * Arguments come as code, text, object, field, which is not the order the fields are declared
	 * in.
	 */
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
	
	public static Message of(String code, String text) {
		return new Message(code, text);
	}
	
}

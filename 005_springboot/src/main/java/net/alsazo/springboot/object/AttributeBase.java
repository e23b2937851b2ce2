/*
 * Base class that gives a subclass a lazily created StringMap of named string attributes, typed
 * reads through StringHelper, and setters that return the subclass type S through self() from
 * SelfReference.
 */
package net.alsazo.springboot.object;

import lombok.Getter;

import net.alsazo.springboot.helper.StringHelper;

public abstract class AttributeBase<S> extends SelfReference<S> {
	
	private static final long serialVersionUID = 5953749518801904832L;

	@Getter private StringMap attributes;
	
	/**
	 * A missing map is read like a missing key: StringHelper.valueOf receives a null value
	 * together with defaultValue.
	 */
	public <T> T getAttribute(Class<T> type, String name, T defaultValue) {
		String value = attributes != null ? attributes.get(name) : null;
		return StringHelper.valueOf(type, value, defaultValue);
	}
	
	public <T> T getAttribute(Class<T> type, String name) {
		return getAttribute(type, name, null);
	}
	
	public String getAttribute(String name, String defaultValue) {
		String value = attributes != null ? attributes.get(name) : null;
		return value != null ? value : defaultValue;
	}
	
	public String getAttribute(String name) {
		return getAttribute(name, null);
	}
	
	/**
	 * The map is created on first write; a later setAttributes(null) drops every entry again.
	 */
	public S setAttribute(String name, String value) {
		if (attributes == null) {
			attributes = new StringMap();
		}
		attributes.put(name, value);
		return self();
	}
	
	public S setAttributes(StringMap attributes) {
		this.attributes = attributes;
		return self();
	}
	
}

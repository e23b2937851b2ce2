/*
 * Serializable holder for one file part: the form field name, the file name, the raw bytes and a
 * size, with chainable setters that return this.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

public class Filepart implements Serializable {

	private static final long serialVersionUID = -428750300855407974L;
	
	private String fieldName;
	private String name;
	private byte[] data;
	/**
	 * The size is set on its own and is not derived from data.length.
	 */
	private long size;
	
	public String getFieldName() {
		return this.fieldName;
	}
	
	public Filepart setFieldName(String fieldName) {
		this.fieldName = fieldName;
		return this;
	}
	
	public String getName() {
		return this.name;
	}
	
	public Filepart setName(String name) {
		this.name = name;
		return this;
	}
	
	public byte[] getData() {
		return this.data;
	}
	
	public Filepart setData(byte[] data) {
		this.data = data;
		return this;
	}
	
	public long getSize() {
		return this.size;
	}
	
	public Filepart setSize(long size) {
		this.size = size;
		return this;
	}
	
}

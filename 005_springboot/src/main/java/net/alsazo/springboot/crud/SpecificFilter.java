/*
 * Serializable single-field filter holding a field, a SpecificCondition, an optional plain flag
 * and a value kept as a String. The setters return this for chaining, and Lombok generates getters
 * only, so any field that is never set stays null.
 */
package net.alsazo.springboot.crud;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter(AccessLevel.NONE)
public class SpecificFilter implements Serializable {

	private static final long serialVersionUID = 719165086527018539L;
	
	// harus ada
	private String field;

	// opsional
	private Boolean plain;
	
	// tipe data string, digunakan jika condition valuable
	private String value;
	
	// harus ada
	private SpecificCondition condition;
	
	public SpecificFilter setField(String field) {
		this.field = field;
		return this;
	}

	public SpecificFilter setPlain(Boolean plain) {
		this.plain = plain;
		return this;
	}

	public SpecificFilter setValue(String value) {
		this.value = value;
		return this;
	}

	public SpecificFilter setCondition(SpecificCondition condition) {
		this.condition = condition;
		return this;
	}
	
}

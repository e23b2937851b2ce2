/*
 * Pairs a value with its label, both fixed at construction. The static of method is a shorthand
 * for the two-argument constructor, and the no-argument constructor leaves both fields null.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

/**
 * A value with its label.
 */
public class Option implements Serializable {

	private static final long serialVersionUID = -3301848312271420154L;

	private String value;
	private String label;

	public Option() {
	}

	public Option(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}

	public static Option of(String value, String label) {
		return new Option(value, label);
	}

}

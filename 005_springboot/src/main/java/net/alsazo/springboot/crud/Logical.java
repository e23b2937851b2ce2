/*
 * AND/OR connective; of() matches names case-insensitively and returns the default for null or
 * unknown input.
 */
package net.alsazo.springboot.crud;

/**
 * Logical operator
 */

public enum Logical {
	
	/**
	 * Logical AND 
	 */
	AND,
	
	/**
	 * Logical OR 
	 */
	OR;
	
	public static Logical of(String value, Logical defaultValue) {
		try {
			return Logical.valueOf(value.toUpperCase());
		} 
		catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static Logical of(String value) {
		return of(value, null);
	}
}

/*
 * Pairs each match kind with a join keyword string and parses names case-insensitively. For null
 * or unknown input it returns the given default, which is null in the one-argument form.
 */
package net.alsazo.springboot.crud;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Jenis join untuk pencocokan relasi
 * 
 * <li><tt>EXACT</tt> = <tt>inner</tt></li>
 * <li><tt>CONTAIN</tt> = <tt>left</tt></li>
 */

@Getter(AccessLevel.PUBLIC)
public enum Match {

	EXACT   ("inner"),
	CONTAIN ("left");
	
	private final String join;
	
	private Match(String join) {
		this.join = join;
	}
	
	public static Match of(String value, Match defaultValue) {
		try {
			return Match.valueOf(value.toUpperCase());
		} 
		catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static Match of(String value) {
		return of(value, null);
	}
	
}

/*
 * Exposes a subset of Condition constants, each pointing at the Condition it maps to and flagged
 * by whether that condition takes a value.
 */
package net.alsazo.springboot.crud;

public enum SpecificCondition {

	/**
	 * Not equal
	 */
	NOT_EQUAL(Condition.NOT_EQUAL, true), 
	
	/**
	 * Not null
	 */
	NOT_NULL(Condition.NOT_NULL, false), 
	
	/**
	 * Null
	 */
	IS_NULL(Condition.IS_NULL, false),
	
	/**
	 * Greater than
	 */
	GREATER_THAN(Condition.GREATER_THAN, true), 
		
	/**
	 * Greater than or equal
	 */
	GREATER_EQUAL(Condition.GREATER_EQUAL, true), 
	
	/**
	 * Less than
	 */
	LESS_THAN(Condition.LESS_THAN, true), 
		
	/**
	 * Less than or equal
	 */
	LESS_EQUAL(Condition.LESS_EQUAL, true), 
	
	/**
	 * Equal
	 */
	EQUAL(Condition.EQUAL, true)
	
	;
	
	private final Condition condition;
	/**
	 * False only for NOT_NULL and IS_NULL, whose Condition builders ignore the values; every other
	 * constant reads at least one value.
	 */
	private final boolean valuable;
	
	private SpecificCondition(Condition condition, boolean valuable) {
		this.condition = condition;
		this.valuable = valuable;
	}

	public Condition getCondition() {
		return condition;
	}
	
	public boolean isValuable() {
		return valuable;
	}
	
	/**
	 * Upper-cases the name and looks it up with valueOf; a null or unknown name returns
	 * defaultValue, so the one-argument form returns null.
	 */
	public static SpecificCondition of(String value, SpecificCondition defaultValue) {
		try {
			return SpecificCondition.valueOf(value.toUpperCase());
		} 
		catch (Exception e) {
			return defaultValue;
		}
	}
	
	public static SpecificCondition of(String value) {
		return of(value, null);
	}
	
}

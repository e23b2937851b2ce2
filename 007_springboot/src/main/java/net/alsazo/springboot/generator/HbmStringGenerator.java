/*
 * Holds a generator name and the Hibernate "uuid" strategy name; the class is never instantiated.
 */
package net.alsazo.springboot.generator;

public final class HbmStringGenerator {
	
	private HbmStringGenerator() {
		
	}
	
	public static final String NAME		= "hbm_uuid";
	public static final String STRATEGY	= "uuid";

}

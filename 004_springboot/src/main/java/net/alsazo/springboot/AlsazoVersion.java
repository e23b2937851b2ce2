/*
 * Holds a fixed version string and returns it through one static getter.
 */
package net.alsazo.springboot;

public final class AlsazoVersion {

	private AlsazoVersion() {
		
	}
	
	private static final String VERSION = "3.5.5-3.2.2";
 
	public static String getVersion() {
		return VERSION;
	}
	
}

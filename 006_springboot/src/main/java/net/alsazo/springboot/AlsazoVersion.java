/*
 * Holds the library version string and returns it from one static getter.
 */
package net.alsazo.springboot;

public final class AlsazoVersion {

	private static final String VERSION = "2.3.12-26.01.26";
	
	private AlsazoVersion() {}
	
	public static String getVersion() {
		return VERSION;
	}
	
}

/*
 * Holds the library's fixed version string behind a static getter.
 */
package net.alsazo.springboot;

public final class AlsazoVersion {
	
	private static final String VERSION = "3.1.6-3.1.0";
	
	private AlsazoVersion() {}
	
	public static String getVersion() {
		return VERSION;
	}

}

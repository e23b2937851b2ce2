/*
 * Holds one constant version string, returned by a static getter; the private constructor blocks
 * instances.
 */
package net.alsazo.springboot;

public final class AlsazoVersion {

	private AlsazoVersion() {}
	
	private static final String VERSION = "3.2.3-26.01.26";
	
	public static String getVersion() {
		return VERSION;
	}
	
}

/*
 * Exposes a fixed version string through a static getter; the class cannot be instantiated.
 */
package net.alsazo.springboot;

public final class AlsazoVersion {

	private static final String VERSION = "3.4.9-3.2.2";
	
	private AlsazoVersion() {}
	
	public static String getVersion() {
		return VERSION;
	}
	
}

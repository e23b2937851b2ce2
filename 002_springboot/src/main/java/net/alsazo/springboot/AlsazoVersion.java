/*
 * Holds a fixed version string that only a static getter exposes; the class cannot be
 * instantiated.
 */
package net.alsazo.springboot;

public final class AlsazoVersion {
	
	private static final String VERSION = "3.5x.1-26.04.04";
	
	private AlsazoVersion() {		
	}
	
	public static String getVersion() {
		return VERSION;
	}

}

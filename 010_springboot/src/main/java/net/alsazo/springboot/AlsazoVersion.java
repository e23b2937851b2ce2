/*
 * Exposes a fixed version constant through one static accessor.
 */
package net.alsazo.springboot;

/**
 * ALSAZO Version
 */
public final class AlsazoVersion {

	private static final String VERSION = "3.2.2-26.01.26";

	/**
	 * Private constructor prevents instantiation from outside the class.
	 */
	private AlsazoVersion() {
	}

	public static String getVersion() {
		return VERSION;
	}

}

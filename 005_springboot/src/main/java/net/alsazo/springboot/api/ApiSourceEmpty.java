/*
 * Offers two constants, IGNORED and REQUIRED, with no behaviour attached.
 */
package net.alsazo.springboot.api;

public enum ApiSourceEmpty {

	IGNORED,
	REQUIRED;
	
}

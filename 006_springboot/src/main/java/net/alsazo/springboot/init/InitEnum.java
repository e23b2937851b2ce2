/*
 * Enum type for InitRequest's initEnum field; warm-up always sets WARM.
 */
package net.alsazo.springboot.init;

public enum InitEnum { WARM, ME, UP }

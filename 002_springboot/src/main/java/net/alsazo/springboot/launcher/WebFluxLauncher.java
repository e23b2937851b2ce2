/*
 * Abstract launcher base that inherits every WebLauncher default hook and adds nothing.
 */
package net.alsazo.springboot.launcher;

public abstract class WebFluxLauncher implements WebLauncher {

}

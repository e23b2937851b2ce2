/*
 * Callback for a bean to release its resources when it is shut down.
 */
package net.alsazo.springboot.bean;

public interface BeanShutdown {
	
	void onShutdownBean();

}

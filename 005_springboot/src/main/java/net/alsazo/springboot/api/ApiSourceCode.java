/*
 * Declares one method that supplies the ApiConfiguration for an ApiParameter.
 */
package net.alsazo.springboot.api;

public interface ApiSourceCode {

	ApiConfiguration getConfiguration(ApiParameter apiParameter);
	
}

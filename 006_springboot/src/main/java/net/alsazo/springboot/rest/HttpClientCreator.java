/*
 * Builds a client object from an optional builder and a RestClient's settings.
 */
package net.alsazo.springboot.rest;

public interface HttpClientCreator {

	Object createHttpClient(final Object builder, final RestClient restClient);
	
}

/*
 * Contract for obtaining a consumer token string for a given ApiSource.
 */
package net.alsazo.springboot.api;

public interface ApiConsumerTokenGetter {
	String getApiConsumerToken(ApiSource source);
}

/*
 * Declares token lookup by API name and execution of one outgoing call.
 */
package net.alsazo.springboot.api;

public interface ApiConsumerService {

	public String token(String name);
	
	public ApiConsumerResponse call(ApiConsumerRequest request);
	
}

/*
 * Warm-up contract: hit an endpoint, run a validation pass and prepare mappers from the Spring
 * context.
 */
package net.alsazo.springboot.init;

import org.springframework.context.ApplicationContext;

public interface InitHandler {

	public static interface Endpoint {
		String getUrl();
	}
	
	public static interface Call {
		void doCall(Endpoint config);
	}
	
	void initEndpoint();
	
	void initValidation();
	
	void initMapper(ApplicationContext applicationContext) throws Exception;
	
}

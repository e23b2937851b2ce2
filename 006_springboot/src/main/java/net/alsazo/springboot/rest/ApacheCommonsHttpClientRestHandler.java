/*
 * Adapts RestHandlerImpl to the Commons HttpClient API by handing client creation, request
 * execution and teardown to ApacheCommonsHttpClientHelper. The creator is fixed in
 * afterPropertiesSet, so client() depends on that having run first.
 */
package net.alsazo.springboot.rest;

import net.alsazo.springboot.helper.ObjectHelper;

import org.apache.commons.httpclient.HttpClient;

public class ApacheCommonsHttpClientRestHandler extends RestHandlerImpl<ApacheCommonsHttpClientRestHandler> {

	public static final class Parameter {
		
		private Parameter() {}
		
		public static final String SSL_SOCKET_FACTORY	= "SSL_SOCKET_FACTORY";
		public static final String CONNECTION_MANAGER	= "CONNECTION_MANAGER";
		public static final String CLIENT_PARAMS		= "CLIENT_PARAMS";
		
	}
	
	private transient HttpClientCreator internalHttpClientCreator;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		// Builds a client from the default settings and discards it, so those settings are applied
		// once at start-up.
		ApacheCommonsHttpClientHelper.client(this, defaultRestClient);
		internalHttpClientCreator = ObjectHelper.useOrDefault(
			httpClientCreator, 
			() -> (builder, restClient) -> ApacheCommonsHttpClientHelper.client(self(), restClient)
		);
	}
	
	@Override
	protected Object client(final RestClient restClient) {
		// No builder is passed, so a custom httpClientCreator gets null as its first argument.
		return internalHttpClientCreator.createHttpClient(null, restClient);
	}

	@Override
	protected RestResponse execute(final Object httpClient, final RestClient restClient, final RestRequest restRequest) throws Exception {
		return ApacheCommonsHttpClientHelper.execute(this, (HttpClient)httpClient, restClient, restRequest);
	}

	@Override
	protected void destroy(final Object httpClient) {
		ApacheCommonsHttpClientHelper.destroy(this, (HttpClient)httpClient);
	}

	@Override
	protected ApacheCommonsHttpClientRestHandler self() {
		return this;
	}
	
}

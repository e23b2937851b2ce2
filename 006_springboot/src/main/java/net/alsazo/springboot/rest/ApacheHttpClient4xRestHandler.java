/*
 * Adapts RestHandlerImpl to Apache HttpClient 4.x: each client() call starts a fresh HttpClients
 * builder and passes it to the creator, which by default calls ApacheHttpClient4xHelper.client.
 * execute and destroy cast the stored object back to CloseableHttpClient for the helper. The
 * creator is set only in afterPropertiesSet, so that method must run before any client is
 * requested.
 */
package net.alsazo.springboot.rest;

import net.alsazo.springboot.helper.ObjectHelper;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

public class ApacheHttpClient4xRestHandler extends RestHandlerImpl<ApacheHttpClient4xRestHandler> {

	public static final class Parameter {
		
		private Parameter() {}
		
		public static final String SSL_CONNECTION_SOCKET_FACTORY	= "SSL_CONNECTION_SOCKET_FACTORY";
		
	}
	
	private transient HttpClientCreator internalHttpClientCreator;
	
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		HttpClientBuilder defaultBuilder = HttpClients.custom();
		// The client built here is closed at once; the default configuration is applied once at
		// initialisation.
		ApacheHttpClient4xHelper.client(this, defaultBuilder, defaultRestClient).close();
		internalHttpClientCreator = ObjectHelper.useOrDefault(
			httpClientCreator, 
			() -> (builder, restClient) -> ApacheHttpClient4xHelper.client(self(), (HttpClientBuilder)builder, restClient)
		);
	}
	
	@Override
	protected Object client(final RestClient restClient) {
		HttpClientBuilder builder = HttpClients.custom();
		return internalHttpClientCreator.createHttpClient(builder, restClient);
	}

	@Override
	protected RestResponse execute(final Object httpClient, final RestClient restClient, final RestRequest restRequest) throws Exception {
		return ApacheHttpClient4xHelper.call(this, (CloseableHttpClient)httpClient, restRequest);
	}

	@Override
	protected void destroy(final Object httpClient) {
		ApacheHttpClient4xHelper.destroy(this, (CloseableHttpClient)httpClient);
	}

	@Override
	protected ApacheHttpClient4xRestHandler self() {
		return this;
	}
	
}

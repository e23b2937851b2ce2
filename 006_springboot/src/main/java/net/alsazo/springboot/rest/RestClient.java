package net.alsazo.springboot.rest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

public class RestClient extends HttpClient {
	
	private static final ProtocolSocketFactory defaultSSLProtocolSocketFactory = SSLProtocolSocketFactory.getSocketFactory();
	
	static ProtocolSocketFactory getDefaultSSLProtocolSocketFactory() {
		return defaultSSLProtocolSocketFactory;
	}
	
	public RestClient() {
		super();
	}
	
	public RestClient(
		HttpClientParams params, 
		HttpConnectionManager httpConnectionManager
	) {
		super(params, httpConnectionManager);
	}
	
	public RestClient(
		HttpClientParams params
	) {
		super(params);
	}
	
	public RestClient(
		HttpConnectionManager httpConnectionManager
	) {
		super(httpConnectionManager);
	}
	
	/**
	 * Execute HTTP Method
	 * @param httpMethod HttpMethod
	 * @return RestResponse
	 * @throws Exception Exception
	 */
	public RestResponse execute(HttpMethod httpMethod) throws Exception {
		return RestResponse.of(this, httpMethod);
	}
	
	/**
	 * Close REST Client, dan release connection
	 */
	public void close() {
		HttpConnectionManager hcm = super.getHttpConnectionManager();
		if (hcm instanceof SimpleHttpConnectionManager) {
			((SimpleHttpConnectionManager)hcm).shutdown();
		} else if (hcm instanceof MultiThreadedHttpConnectionManager) {
			((MultiThreadedHttpConnectionManager)hcm).shutdown();
		}
	}
	
	/**
	 * REST Client Factory<br>
	 * @param httpConnectionManager HttpConnectionManager
	 * @param connectTimeoutMillis connection timeout (in milis), -1 atau 0 tidak set
	 * @param readTimeoutMillis read timeout (in milis), -1 atau 0 tidak set
	 * @return RestClient object
	 */
	public static RestClient of(
		HttpConnectionManager httpConnectionManager, 
		int connectTimeoutMillis, 
		int readTimeoutMillis
	) {
		RestClient client = new RestClient(httpConnectionManager);
		client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);
		if (connectTimeoutMillis > 0) {
			client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeoutMillis);
		}
		if (readTimeoutMillis > 0) {
			client.getHttpConnectionManager().getParams().setSoTimeout(readTimeoutMillis);
		}
		client.setState(new HttpState());
		return client;
	}
	
	/**
	 * REST Client Factory (Multi Threaded)<br>
	 * @param connectTimeoutMillis connection timeout (in milis), -1 atau 0 tidak set
	 * @param readTimeoutMillis read timeout (in milis), -1 atau 0 tidak set
	 * @return RestClient object
	 */
	public static RestClient of(
		int connectTimeoutMillis, 
		int readTimeoutMillis
	) {
		return of(
			new MultiThreadedHttpConnectionManager(), 
			connectTimeoutMillis, 
			readTimeoutMillis
		);
	}
	
	/**
	 * REST Client Factory (Multi Threaded, tanpa time out)
	 * @return RestClient object
	 */
	public static RestClient of() {
		return of(0, 0);
	}
	
}

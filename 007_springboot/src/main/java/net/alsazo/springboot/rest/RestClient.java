/*
 * Extends the commons-httpclient HttpClient with factories that apply timeouts, a cookie policy
 * and fresh state. Its execute method returns a fully read RestResponse, and close shuts down the
 * connection manager. RestMethod reads the shared SSL socket factory to register the https
 * protocol before requests are built.
 */
package net.alsazo.springboot.rest;

import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.util.BeanUtil;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;

public class RestClient extends HttpClient {

    /**
     * Fetched once at class load; RestMethod compares the registered https protocol's factory
     * against this instance.
     */
    private static final ProtocolSocketFactory defaultSSLProtocolSocketFactory;
    
	static {
		defaultSSLProtocolSocketFactory = SSLProtocolSocketFactory.getSocketFactory();
    }
    
    protected static ProtocolSocketFactory getDefaultSSLProtocolSocketFactory(){
    		return defaultSSLProtocolSocketFactory;
    }
    
    public RestClient() {
    	super();
    }
    
    public RestClient(HttpClientParams params, HttpConnectionManager httpConnectionManager) {
        super(params, httpConnectionManager);
    }

    public RestClient(HttpClientParams params) {
        super(params);
    }

    public RestClient(HttpConnectionManager httpConnectionManager) {
        super(httpConnectionManager);
    }

    /**
     * RestResponse reads the body and releases the connection before returning, so the caller gets
     * no open stream.
     */
    public RestResponse execute(HttpMethod method) throws CommonException {
        return RestResponse.of(this, method);
    }
    
    /**
     * Only the simple and multithreaded managers are shut down; any other manager is left running.
     */
    public void close() {
    		HttpConnectionManager connectionManager = super.getHttpConnectionManager();
		if (connectionManager instanceof SimpleHttpConnectionManager) {
			((SimpleHttpConnectionManager)connectionManager).shutdown();
		} else if (connectionManager instanceof MultiThreadedHttpConnectionManager) {
			((MultiThreadedHttpConnectionManager)connectionManager).shutdown();
		} else {
			BeanUtil.nothing();
		}
    }
    
    public static RestClient of(HttpConnectionManager connectionManager, int connectTimeoutMillis, int readTimeoutMillis) {  	
    		RestClient client =  new RestClient(connectionManager);
        client.getParams().setCookiePolicy("compatibility");
        // A zero or negative timeout keeps the manager's own setting. The values go onto the
        // connection manager's params, so every client sharing that manager sees them.
        if (connectTimeoutMillis > 0) {
	         	client.getHttpConnectionManager().getParams().setConnectionTimeout(connectTimeoutMillis); 
	    }
	    if (readTimeoutMillis > 0) {
	        	client.getHttpConnectionManager().getParams().setSoTimeout(readTimeoutMillis); 
	    }	      
	    // A fresh HttpState keeps this client's cookies and credentials apart from other clients.
	    client.setState(new HttpState());
	    return client;
    }
    
    public static RestClient of(int connectTimeoutMillis, int readTimeoutMillis) {
    		// Each call gets its own multithreaded manager, so closing this client affects no
    		// other.
    		return of(new MultiThreadedHttpConnectionManager(), connectTimeoutMillis, readTimeoutMillis);
    }
    
    public static RestClient of() {
    		return of(0, 0);
    }
	
}

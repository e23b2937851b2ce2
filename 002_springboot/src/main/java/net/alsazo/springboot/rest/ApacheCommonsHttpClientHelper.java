/*
 * Builds and runs Apache Commons HttpClient requests from RestClient and RestRequest settings.
 * client() assembles an HttpClient, taking each setting from the client, then from the handler's
 * default client, then a built-in default. ApacheCommonsHttpClientMethod then calls https, url,
 * body or parameter, and header to prepare a method. execute() runs that method, copies status,
 * headers and body into a RestResponse and releases the connection in every case, and destroy()
 * shuts the connection manager down when the handler allows it. The https protocol registration is
 * process-wide state shared by every client.
 */
package net.alsazo.springboot.rest;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.httpclient.util.URIUtil;

final class ApacheCommonsHttpClientHelper {

	private static final String HTTPS = "https";
	
	private ApacheCommonsHttpClientHelper() {}
	
	/**
	 * One instance serves every request, so the comparison in https sees the same factory object
	 * whenever no SSL_SOCKET_FACTORY parameter is given.
	 */
	private static final ProtocolSocketFactory defaultSSLProtocolSocketFactory = new SSLProtocolSocketFactory();
	
	/**
	 * Extends PostMethod rather than HttpMethodBase so body() and parameter(), which cast to
	 * PostMethod, can attach an entity or form fields; only the reported verb differs.
	 */
	static class PutMethod extends PostMethod {

        public PutMethod() {
            super();
        }

        public PutMethod(String uri) {
            super(uri);
        }

        /**
         * PUT method
         * 
         * @return the String "PUT"
         */
        public String getName() {
            return "PUT";
        }
        
    }
	
	/**
	 * Same approach as PutMethod: PostMethod's entity and form support, with the verb reported as
	 * PATCH.
	 */
	static class PatchMethod extends PostMethod {

		public PatchMethod() {
			super();
		}

		public PatchMethod(String uri) {
			super(uri);
		}

		/**
		 * PATCH method
		 * 
		 * @return the String "PATCH"
		 */
		public String getName() {
			return "PATCH";
		}
		
	}
	
	/**
	 * Built on PostMethod, so unlike HttpClient's own DELETE this one can carry a body or form
	 * parameters.
	 */
	static class DeleteMethod extends PostMethod {

        public DeleteMethod() {
            super();
        }

        public DeleteMethod(String uri) {
            super(uri);
        }

        /**
         * DELETE method
         * 
         * @return the String "DELETE"
         */
        public String getName() {
            return "DELETE";
        }
        
    }
	
	/**
	 * Extends HttpMethodBase directly, so it is not a PostMethod and never receives a body or form
	 * parameters.
	 */
	static class TraceMethod extends HttpMethodBase {

        public TraceMethod() {
            super();
        }

        public TraceMethod(String uri) throws IllegalArgumentException, IllegalStateException {
            super(uri);
            setFollowRedirects(false);
        }

        public String getName() {
            return "TRACE";
        }

        /**
         * recycle() resets the method for reuse, and redirects are switched off again afterwards.
         */
        public void recycle() {
            super.recycle();
            setFollowRedirects(false);
        }
        
    }
	
	// Registers the https protocol globally when its socket factory differs from the configured one
	static void https(RestClient restClient, RestRequest restRequest, MapStringObject defaultParameters) throws Exception {
		URL url = FrameworkHelper.getURL(restRequest.getUrl());
		if (HTTPS.equals(url.getProtocol())) {
			Protocol protocol = Protocol.getProtocol(HTTPS);
			// The whole client parameter map replaces the defaults when present, so
			// SSL_SOCKET_FACTORY is looked up only in the chosen map, unlike client(), which falls
			// back key by key.
			MapStringObject parameters = ObjectHelper.useOrDefault(restClient.getParameters(), defaultParameters);
			ProtocolSocketFactory socketFactory = parameters.getValue("SSL_SOCKET_FACTORY", defaultSSLProtocolSocketFactory);
			// Protocol.registerProtocol is process-wide, so replacing it affects every client. It
			// is re-registered only when the factory differs, which avoids swapping it on each
			// request. The default port stays 443; a port named in the URL applies to that request.
			if (protocol == null || !protocol.getSocketFactory().equals(socketFactory)) {
				protocol = new Protocol(HTTPS, socketFactory, 443);
				Protocol.registerProtocol(HTTPS, protocol);
			}
		}
	}
	
	/**
	 * Creates a new HttpClient on every call. CONNECTION_MANAGER and CLIENT_PARAMS are each taken
	 * from the client's parameters, else from the handler default's parameters, else freshly
	 * built. The cookie policy becomes "compatibility" only when the params name none.
	 */
	static HttpClient client(final ApacheCommonsHttpClientRestHandler handler, final RestClient restClient) {
		final MapStringObject defaultParameters = handler.defaultRestClient.getParameters();
		final MapStringObject parameters = ObjectHelper.useOrDefault(restClient.getParameters(), MapStringObject::new);
		
		HttpConnectionManager connectionManager = 
			(HttpConnectionManager)parameters.getValue("CONNECTION_MANAGER", defaultParameters.getValue("CONNECTION_MANAGER"));
		// When no manager is supplied, each client gets its own
		// MultiThreadedHttpConnectionManager; destroy() is what shuts it down.
		connectionManager = ObjectHelper.useOrDefault(connectionManager, MultiThreadedHttpConnectionManager::new);
		
		HttpClientParams clientParams = 
			(HttpClientParams)parameters.getValue("CLIENT_PARAMS", defaultParameters.getValue("CLIENT_PARAMS"));
		clientParams = ObjectHelper.useOrDefault(clientParams, HttpClientParams::new);
		
		final HttpClient httpClient = new HttpClient(clientParams, connectionManager);
		final HttpClientParams params = httpClient.getParams();
		params.setCookiePolicy(ObjectHelper.useOrDefault(params.getCookiePolicy(), "compatibility"));
		// Must be set before proxy(), which stores proxy credentials in this state; a fresh state
		// also keeps cookies and credentials from leaking between clients.
		httpClient.setState(new HttpState());
	    
	    proxy(httpClient, restClient, handler.defaultRestClient.getProxy());
		timeout(httpClient, restClient, handler.defaultRestClient.getTimeout());
		
		return httpClient;
	}
	
	/**
	 * Skipped only when noProxy is TRUE; a null noProxy still applies the client's proxy or the
	 * default one. Credentials are built only for a non-empty username and are scoped to the
	 * proxy's host and port.
	 */
	private static void proxy(final HttpClient httpClient, final RestClient restClient, final RestProxy defaultProxy) {
		ObjectHelper.runIf(!Boolean.TRUE.equals(restClient.getNoProxy()), () -> {
			final RestProxy proxy = ObjectHelper.useOrDefault(restClient.getProxy(), defaultProxy);
			ObjectHelper.runIf(proxy != null, () -> {
				final HostConfiguration hostConfig = httpClient.getHostConfiguration();
				hostConfig.setProxy(proxy.getHost(), proxy.getPort());
				final String username = ObjectHelper.useOrDefault(proxy.getUsername(), "");
				final Credentials credentials = ObjectHelper.callIf(!username.isEmpty(), () -> {
					final String password = ObjectHelper.useOrDefault(proxy.getPassword(), "");
					return new UsernamePasswordCredentials(username, password);
				});
				final AuthScope authScope = new AuthScope(proxy.getHost(), proxy.getPort());
				httpClient.getState().setProxyCredentials(authScope, credentials);
			});
		});
	}
	
	/**
	 * Values are converted to milliseconds through the timeout's TimeUnit, e.g. connect 30 with
	 * SECONDS gives 30000. They are written to the connection manager's params, so a manager
	 * shared through parameters carries them to every client using it. A value above
	 * Integer.MAX_VALUE milliseconds wraps when cast to int.
	 */
	private static void timeout(final HttpClient httpClient, final RestClient restClient, final RestTimeout defaultTimeout) {
		final RestTimeout timeout = ObjectHelper.useOrDefault(restClient.getTimeout(), defaultTimeout);
		ObjectHelper.runIf(timeout != null, () ->  {
			final TimeUnit timeUnit = timeout.getTimeUnit();
			// A timeout object requires a TimeUnit even when both connect and read are null.
			ErrorHelper.throwNull(timeUnit, () -> "TimeUnit required");
			
			ObjectHelper.runIf(timeout.getConnect() != null, () -> httpClient.
					getHttpConnectionManager().getParams().setConnectionTimeout((int)timeUnit.toMillis(timeout.getConnect())));
			
			ObjectHelper.runIf(timeout.getRead() != null, () ->	httpClient.
					getHttpConnectionManager().getParams().setSoTimeout((int)timeUnit.toMillis(timeout.getRead())));
		});
	}
	
	static String url(final RestRequest restRequest) throws URIException {
		String url = restRequest.getUrl();
		ErrorHelper.throwBlank(url, () -> "url required");
		
		final StringBuilder sb = new StringBuilder();
		Map<String, List<String>> queries = restRequest.getQueries();
		if (queries != null && !queries.isEmpty()) {
			for (Map.Entry<String, List<String>> entry : queries.entrySet()) {
				for (String value : entry.getValue()) {
					sb.append(URLEncoder.encode("" + entry.getKey(), StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode("" + value, StandardCharsets.UTF_8)).append("&");
				}
			}
			if (!StringHelper.isEmpty(sb)) {
				// Drops the trailing '&' left by the loop; an empty builder is left untouched when
				// every value list was empty.
				sb.deleteCharAt(sb.length() - 1);
			}
		} else if (restRequest.getQueryString() != null) {
			sb.append(URIUtil.encodeQuery(restRequest.getQueryString()));
		}
		
		String queryString = sb.toString();
		// The result is escaped: the URL and a raw query string as URI escapes them, query values
		// form-encoded so an '&', '=' or '#' inside one stays part of it.
		url = new URI(url, false).getEscapedURI();
		if (!queryString.isEmpty()) {
			// Adds '&' when the URL already has a query part, so existing parameters are kept.
			url += (url.indexOf("?") == -1 ? "?" : "&") + queryString;
		}
		
		return url;
	}
	
	/**
	 * Returns true only when an entity was attached; the caller then skips form parameters. Only
	 * PostMethod subclasses are passed in, which makes the casts hold.
	 */
	static boolean body(final DataMapper dataMapper, final HttpMethodBase method, final RestRequest restRequest) {
		final Object body = restRequest.getBody();
		if (body == null) {
			return false;
		}
		if (ObjectHelper.isInstance(RequestEntity.class, body)) {
			((PostMethod)method).setRequestEntity((RequestEntity)body);
		} else {
			byte[] bytes = null;
			String contentType = "";
			// Raw bytes are sent unchanged with the request's own content type, or with none when
			// that is blank.
			if (ObjectHelper.isInstance(byte[].class, body)) {
				bytes = (byte[])body;
				contentType = ObjectHelper.useOrDefault(restRequest.getContentType(), "").trim();
			} else {
				// XML is chosen when either the content type or a Content-Type header contains
				// "xml"; a null content type becomes "null", which never matches.
				final boolean isXml =
					("" + restRequest.getContentType()).indexOf("xml") != -1 ||
					restRequest.getHeaderValue("Content-Type", "").indexOf("xml") != -1;
				bytes = dataMapper.writeAsBytes(body, ObjectHelper.useOrElse(isXml, DataMapper.XML, DataMapper.JSON));
				contentType = ObjectHelper.useOrElse(isXml, "application/xml", "application/json");
			}
			// An empty serialization counts as no body, so form parameters are sent instead.
			if (bytes == null || bytes.length == 0) {
				return false;
			}
			if (!contentType.isEmpty()) {
				((PostMethod)method).setRequestEntity(new ByteArrayRequestEntity(bytes, contentType));
			} else {
				((PostMethod)method).setRequestEntity(new ByteArrayRequestEntity(bytes));
			}
		}
		return true;
	}
	
	/**
	 * Returns Void so it can be passed to callIf as a value-returning call. Each value of a key
	 * becomes its own form field.
	 */
	static Void parameter(final HttpMethodBase method, final RestRequest restRequest) {
		Map<String, List<String>> parameters = restRequest.getParameters();
		ObjectHelper.runIf(parameters != null, () -> {
			// Form values are encoded as UTF-8 unless the Content-Type names another charset.
			method.getParams().setContentCharset(StandardCharsets.UTF_8.name());
			for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
				for (String value : entry.getValue()) {
					((PostMethod)method).addParameter(entry.getKey(), "" + value);
				}
			}
		});
		return null;
	}
	
	/**
	 * addRequestHeader appends, so a key with several values produces repeated headers. A
	 * non-blank request content type is applied last with setRequestHeader and replaces any
	 * Content-Type from the headers map.
	 */
	static void header(final HttpMethodBase method, final RestRequest restRequest) {
		Map<String, List<String>> headers = restRequest.getHeaders();
		ObjectHelper.runIf(headers != null, () -> {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				for (String value : entry.getValue()) {
					method.addRequestHeader(entry.getKey(), "" + value);
				}
			}
		});
		final String contentType = ObjectHelper.useOrDefault(restRequest.getContentType(), "").trim();
		ObjectHelper.runIf(!contentType.isEmpty(), () -> method.setRequestHeader("Content-Type", contentType));
	}
	
	/**
	 * Acts only when the handler's clientDestroyable is TRUE, and only for the two stock manager
	 * types; any other manager is left open. A manager shared through parameters is shut down for
	 * every client that uses it.
	 */
	static void destroy(final ApacheCommonsHttpClientRestHandler handler, final HttpClient httpClient) {
		ObjectHelper.runIf(httpClient != null && Boolean.TRUE.equals(handler.clientDestroyable), () -> {
			final HttpConnectionManager connectionManager = httpClient.getHttpConnectionManager();
			if (ObjectHelper.isInstance(SimpleHttpConnectionManager.class, connectionManager)) {
				((SimpleHttpConnectionManager)connectionManager).shutdown();
			} else if (ObjectHelper.isInstance(MultiThreadedHttpConnectionManager.class, connectionManager)) {
				((MultiThreadedHttpConnectionManager)connectionManager).shutdown();
			}
		});
	}
	
	/**
	 * A null method defaults to GET, and the RestMethod name must match a constant of
	 * ApacheCommonsHttpClientMethod or valueOf throws. The whole body is read into memory before
	 * the finally block releases the connection.
	 */
	static RestResponse execute(final ApacheCommonsHttpClientRestHandler handler, final HttpClient httpClient, final RestClient restClient, final RestRequest restRequest) throws Exception {
		HttpMethodBase method = null;
		try {
			final RestMethod restMethod = ObjectHelper.useOrDefault(restRequest.getMethod(), RestMethod.GET);
    		final ApacheCommonsHttpClientMethod clientMethod = ApacheCommonsHttpClientMethod.valueOf(restMethod.name());
    		method = clientMethod.getHttpMethod(handler.dataMapper, restClient, restRequest, handler.defaultRestClient.getParameters());  
	    		    	    		    	
	    	final int status = httpClient.executeMethod(method);
	    	final Header[] headers = method.getResponseHeaders();
	    	    	
	    	final InputStream stream = method.getResponseBodyAsStream();
	    	// The stream has to be consumed here, because close() in the finally block releases
	    	// the connection that backs it.
	    	final byte[] body = FrameworkHelper.toByteArray(stream); 
	    	
	    	final RestResponse response = new RestResponse().setDataMapper(handler.dataMapper).setBody(body).setStatus(status);
	    		    	
	    	ObjectHelper.runIf(headers != null, () -> {
	    		for (Header header : headers) {
	    			response.setHeaderValue("" + header.getName(), "" + header.getValue());
	    		}
	    	});
	    	
	    	return response;
		} finally {
			close(method);
		}
	}
	
	/**
	 * Release failures are swallowed so they cannot replace the returned response or an exception
	 * already thrown.
	 */
	private static void close(final HttpMethodBase method) {
		ObjectHelper.runIf(method != null, () -> {
			try {
				method.releaseConnection();
			} catch(Exception ex) {}
		});
	}
	
}

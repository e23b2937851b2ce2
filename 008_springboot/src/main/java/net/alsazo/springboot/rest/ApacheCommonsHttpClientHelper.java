/*
 * Builds and runs HTTP calls on Apache Commons HttpClient 3 for the REST layer. client() makes a
 * new HttpClient for each call and sets its connection manager, parameters, cookie policy, proxy
 * and timeouts from the RestClient, falling back to the handler's default client. https() may swap
 * the process-wide "https" socket factory before a call. url(), header(), parameter() and body()
 * turn a RestRequest into the URL and request content. execute() sends the request, copies status,
 * headers and the full body into a RestResponse, and always releases the connection; destroy()
 * shuts the connection manager down when the handler allows it.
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
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.SSLProtocolSocketFactory;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.IOUtils;

/**
 * Static helpers only; the private constructor keeps it from being instantiated.
 */
final class ApacheCommonsHttpClientHelper {

	private ApacheCommonsHttpClientHelper() {
		
	}
	
	private static final String HTTPS = "https";
	
	/**
	 * Shared factory used when the parameters give no SSL_SOCKET_FACTORY; https() compares the
	 * registered factory against it with equals, so repeated default calls do not re-register the
	 * protocol.
	 */
	private static final ProtocolSocketFactory defaultSSLProtocolSocketFactory = new SSLProtocolSocketFactory();
	
	/**
	 * Subclasses PostMethod so that body() and parameter() can cast to PostMethod and attach an
	 * entity or form values, while the request line says PUT.
	 */
	static class PutMethod extends PostMethod {
		public PutMethod() {
			super();
		}
		public PutMethod(String uri) {
			super(uri);
		}
		@Override
		public String getName() {
			return "PUT";
		}
	}

	/**
	 * Same pattern as PutMethod, sending PATCH with PostMethod's entity and form support.
	 */
	static class PatchMethod extends PostMethod {
		public PatchMethod() {
			super();
		}
		public PatchMethod(String uri) {
			super(uri);
		}
		@Override
		public String getName() {
			return "PATCH";
		}
	}
	
	/**
	 * Same pattern as PutMethod, so a DELETE request can carry a body or form values.
	 */
	static class DeleteMethod extends PostMethod {
		public DeleteMethod() {
			super();
		}
		public DeleteMethod(String uri) {
			super(uri);
		}
		@Override
		public String getName() {
			return "DELETE";
		}
	}

	/**
	 * Extends HttpMethodBase directly, so it has no request entity or form support.
	 */
	static class TraceMethod extends HttpMethodBase {
		public TraceMethod() {
			super();
		}
		public TraceMethod(final String uri) throws IllegalArgumentException, IllegalStateException {
			super(uri);
			// TRACE responses are not followed through redirects when built from a URI.
			setFollowRedirects(false);
		}
		@Override
		public String getName() {
			return "TRACE";
		}
		@Override
		public void recycle() {
			super.recycle();
			// recycle() resets the method's settings, so redirects are turned off again
			// afterwards.
			setFollowRedirects(false);
		}
	}
	
	/**
	 * Does nothing unless the request URL's scheme is exactly "https". The client's parameter map
	 * is used as a whole if present; otherwise the supplied defaults are used, with no per-key
	 * merging.
	 */
	static void https(final RestClient restClient, final RestRequest restRequest, final MapStringObject defaultParameters) throws Exception {
		URL u = FrameworkHelper.getURL(restRequest.getUrl());
		if (HTTPS.equals(u.getProtocol())) {
			Protocol protocol = Protocol.getProtocol(HTTPS);
			MapStringObject parameters = ObjectHelper.useOrDefault(restClient.getParameters(), defaultParameters);
			ProtocolSocketFactory socketFactory = parameters.getValue("SSL_SOCKET_FACTORY", defaultSSLProtocolSocketFactory);
			// Protocol.registerProtocol replaces the JVM-wide "https" entry, so this affects every
			// HttpClient in the process. It is re-registered only when the configured factory
			// differs from the current one. The default port stays 443; a port named in the URL
			// applies to that request.
			if (protocol == null || !protocol.getSocketFactory().equals(socketFactory)) {
				protocol = new Protocol(HTTPS, socketFactory, 443);
				Protocol.registerProtocol(HTTPS, protocol);
			}
		}
	}
	
	/**
	 * The connection manager and client params are looked up under CONNECTION_MANAGER and
	 * CLIENT_PARAMS, first in the client's parameters and then in the handler's defaults. If
	 * neither has one, a new MultiThreadedHttpConnectionManager or new HttpClientParams is created
	 * for this client.
	 */
	static HttpClient client(final ApacheCommonsHttpClientRestHandler handler, final RestClient restClient) {
		MapStringObject defaultParameters = handler.defaultRestClient.getParameters();
		MapStringObject parameters = ObjectHelper.useOrDefault(restClient.getParameters(), MapStringObject::new);
		HttpConnectionManager connectionManager = (HttpConnectionManager)parameters.getValue("CONNECTION_MANAGER", (HttpConnectionManager)defaultParameters.getValue("CONNECTION_MANAGER"));
		connectionManager = ObjectHelper.useOrDefault(connectionManager, MultiThreadedHttpConnectionManager::new);
		
		HttpClientParams clientParams = (HttpClientParams)parameters.getValue("CLIENT_PARAMS", (HttpClientParams)defaultParameters.getValue("CLIENT_PARAMS"));
		clientParams = ObjectHelper.useOrDefault(clientParams, HttpClientParams::new);
		
		HttpClient httpClient = new HttpClient(clientParams, connectionManager);
		
		HttpClientParams params = httpClient.getParams();
		// A cookie policy already set on the params is kept; only an unset one becomes browser
		// compatibility.
		params.setCookiePolicy(ObjectHelper.useOrDefault(params.getCookiePolicy(), CookiePolicy.BROWSER_COMPATIBILITY));
		
		// A fresh HttpState gives each client empty cookies and credentials, and proxy() then adds
		// proxy credentials to it.
		httpClient.setState(new HttpState());
		
		proxy(httpClient, restClient, handler.defaultRestClient.getProxy());
		// Timeouts are written to the connection manager's params, so a manager shared through the
		// parameters carries them to every client that uses it.
		timeout(httpClient, restClient, handler.defaultRestClient.getTimeout());
		return httpClient;
	}
	
	@SuppressWarnings("deprecation")
	private static void proxy(final HttpClient httpClient, final RestClient restClient, final RestProxy defaultProxy) {
		ObjectHelper.runIf(!Boolean.TRUE.equals(restClient.getNoProxy()), () -> {
			RestProxy proxy = ObjectHelper.useOrDefault(restClient.getProxy(), defaultProxy);
			ObjectHelper.runIf(proxy != null, () -> {
				HostConfiguration hostConfig = httpClient.getHostConfiguration();
				hostConfig.setProxy(proxy.getHost(), proxy.getPort());
				
				String username = ObjectHelper.useOrDefault(proxy.getUsername(), "");
				Credentials credentials = ObjectHelper.callIf(!username.isEmpty(), () -> {
					String password = ObjectHelper.useOrDefault(proxy.getPassword(), "");
					return new UsernamePasswordCredentials(username, password);
				});
				AuthScope authScope = new AuthScope(proxy.getHost(), proxy.getPort());
				httpClient.getState().setProxyCredentials(authScope, credentials);
			});
		});
	}
	
	@SuppressWarnings("deprecation")
	private static void timeout(final HttpClient httpClient, final RestClient restClient, final RestTimeout defaultTimeout) {
		RestTimeout timeout = ObjectHelper.useOrDefault(restClient.getTimeout(), defaultTimeout);
		ObjectHelper.runIf(timeout != null, () -> {
			TimeUnit timeUnit = timeout.getTimeUnit();
			ErrorHelper.throwNull(timeUnit, "TimeUnit required");
			// The timeout until a connection is established
			ObjectHelper.runIf(timeout.getConnect() != null, () -> 
				httpClient.getHttpConnectionManager().getParams().setConnectionTimeout((int)timeUnit.toMillis(timeout.getConnect()))
			);
			// The timeout on waiting to read data  (uses Socket.setSoTimeout property)
			ObjectHelper.runIf(timeout.getRead() != null, () -> 
				httpClient.getHttpConnectionManager().getParams().setSoTimeout((int)timeUnit.toMillis(timeout.getRead()))
			);
		});
	}
	
	static String url(final RestRequest restRequest) throws URIException {
		String url = restRequest.getUrl();
		StringBuilder sb = new StringBuilder();
		Map<String, List<String>> queries = restRequest.getQueries(); 
		if (queries != null && !queries.isEmpty()) {
			for (Map.Entry<String, List<String>> entry : queries.entrySet()) {
				for (String value : entry.getValue()) sb.append(URLEncoder.encode("" + entry.getKey(), StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode("" + value, StandardCharsets.UTF_8)).append("&");
			}
			// Removes the trailing '&'. The emptiness check covers a map whose value lists are all
			// empty, leaving nothing to trim.
			if (! StringHelper.isEmpty(sb)) sb.deleteCharAt(sb.length() - 1);
		} else if (restRequest.getQueryString() != null) {
			sb.append(URIUtil.encodeQuery(restRequest.getQueryString()));
		}
		String queryString = sb.toString();
		// The result is escaped: the URL and a raw query string as URI escapes them, query values
		// form-encoded so an '&', '=' or '#' inside one stays part of it.
		url = new URI(url, false).getEscapedURI();
		if (!queryString.isEmpty()) {
			url += (url.indexOf("?") == -1 ? "?" : "&") + queryString;
		}
		return url;
	}
	
	/**
	 * Returns false when nothing is attached, that is, for a null body or a byte result that is
	 * null or empty. A RequestEntity is passed through as is. A byte[] is sent with the request's
	 * content type, if one is given. Any other object is serialized by the DataMapper.
	 */
	static boolean body(final DataMapper dataMapper, final HttpMethodBase method, final RestRequest restRequest) {
		Object body = restRequest.getBody();
		if (body == null) {
			return false;
		}
		if (ObjectHelper.isInstance(RequestEntity.class, body)) {
			((PostMethod)method).setRequestEntity((RequestEntity)body);
		} else {
			byte[] bytes = null;
			String contentType = "";
			if (ObjectHelper.isInstance(byte[].class, body)) {
				bytes = (byte[])body;
				contentType = ObjectHelper.<String>useOrDefault(restRequest.getContentType(), "").trim();
			} else {
				// The XML check is a case-sensitive search for "xml" in the content type or the
				// Content-Type header. A null content type becomes "null" and so does not match.
				boolean isXml = ("" + restRequest.getContentType()).indexOf("xml") != -1 ||
								restRequest.getHeaderValue("Content-Type", "").indexOf("xml") != -1;
				// The mapper gets 1 for XML and 0 otherwise, and the entity type is then fixed to
				// application/xml or application/json.
				bytes = dataMapper.writeAsBytes(
					body, 
					ObjectHelper.<Integer>useOrElse(isXml, 1, 0)
				);
				contentType = ObjectHelper.<String>useOrElse(isXml, "application/xml", "application/json");
			}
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
	 * Each value of a multi-valued key is added as its own form field. The method is expected to
	 * be a PostMethod subclass.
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
	 * addRequestHeader keeps every value, so repeated names produce repeated headers. The
	 * request's content type is applied afterwards with setRequestHeader, so it replaces any
	 * Content-Type that came from the header map.
	 */
	static void header(final HttpMethodBase method, final RestRequest restRequest) {
		Map<String, List<String>> headers = restRequest.getHeaders();
		ObjectHelper.runIf(headers != null, () -> {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				for (String value : entry.getValue())  {
					method.addRequestHeader(entry.getKey(), "" + value);
				}
			}
		});
		String contentType = ObjectHelper.<String>useOrDefault(restRequest.getContentType(), "").trim();
		ObjectHelper.runIf(!contentType.isEmpty(), () -> method.setRequestHeader("Content-Type", contentType));
	}
	
	/**
	 * Runs only when the handler's clientDestroyable is exactly TRUE. Only the simple and
	 * multi-threaded managers are shut down, and other kinds are left as they are. A manager
	 * shared through the parameters is shut down for every client that uses it.
	 */
	static void destroy(final ApacheCommonsHttpClientRestHandler handler, final HttpClient httpClient) {
		ObjectHelper.runIf(httpClient != null && Boolean.TRUE.equals(handler.clientDestroyable), () -> {
			HttpConnectionManager connectionManager = httpClient.getHttpConnectionManager();
			if (ObjectHelper.isInstance(SimpleHttpConnectionManager.class, connectionManager)) {
				((SimpleHttpConnectionManager)connectionManager).shutdown();
			} else if (ObjectHelper.isInstance(MultiThreadedHttpConnectionManager.class, connectionManager)) {
				((MultiThreadedHttpConnectionManager)connectionManager).shutdown();
			} 
		});
	}
	
	/**
	 * A missing method defaults to GET and is mapped by enum name onto
	 * ApacheCommonsHttpClientMethod, which builds the concrete HttpMethodBase. executeMethod
	 * returns error statuses such as 404 as a normal status rather than throwing, so they come
	 * back in the RestResponse.
	 */
	static RestResponse execute(
		final ApacheCommonsHttpClientRestHandler 	handler,
		final HttpClient 							httpClient,
		final RestClient 							restClient, 
		final RestRequest 							restRequest
	) throws Exception {
		HttpMethodBase method = null;
		try {
			RestMethod inMtd = ObjectHelper.useOrDefault(restRequest.getMethod(), RestMethod.GET);
			ApacheCommonsHttpClientMethod acMtd = ApacheCommonsHttpClientMethod.valueOf(inMtd.name());
			method = acMtd.getHttpMethod(
				handler.dataMapper,
				restClient, 
				restRequest, 
				handler.defaultRestClient.getParameters()
			);
			int	 		status	 = httpClient.executeMethod(method);
			Header[]	headers	 = method.getResponseHeaders();
			InputStream stream   = method.getResponseBodyAsStream();
			// The body is read fully into memory here because the finally block releases the
			// connection, after which the stream can no longer be read. A null stream gives an
			// empty array.
			byte[]		body	 = (stream != null ? IOUtils.toByteArray(stream) : ObjectHelper.emptyBinary());
			RestResponse response = new RestResponse().setDataMapper(handler.dataMapper).setBody(body).setStatus(status);
			ObjectHelper.runIf(headers != null, () -> {
				for (Header header : headers) {
					response.setHeaderValue(header.getName() + "", header.getValue() + "");
				}
			});
			return response;
		} finally {
			// Runs on success and on failure; the method is still null if building it threw.
			close(method);
		}
	}
	
	/**
	 * Exceptions from releaseConnection are swallowed so they cannot replace the returned response
	 * or the exception already propagating.
	 */
	private static void close(HttpMethodBase method) {
		ObjectHelper.runIf(method != null, () -> {
			try { method.releaseConnection(); } catch (Exception e) {}
		});
	}
	
}

/*
 * Holds everything needed to make one outgoing HTTP call: target API name, token, proxy, full URL
 * or path, method, OkHttp body, query parameters, headers, timeouts, redirect flags and socket
 * factories. Instances are built fluently from create(), and every setter returns this for
 * chaining. Fields stay null until set, and ApiConsumerServiceImpl applies each optional setting
 * only when it is non-null. The header and query maps are created lazily as LinkedHashMap by the
 * single-entry setters, while the whole-map setters store the caller's map as given.
 */
package net.alsazo.springboot.api;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.RequestBody;

import org.springframework.http.HttpMethod;

public class ApiConsumerRequest {

	/**
	 * Required: ApiConsumerServiceImpl rejects a null or empty name and uses it to look up the
	 * ApiSource.
	 */
	private String apiName;
	
	/**
	 * When non-empty, the service sends it in the token header; when null or empty, the service
	 * instead signs the request with the source secret and a timestamp.
	 */
	private String token;
	
	private RequestProxy proxy;
	
	// baseUrl + path
	private String url;
	
	private String path;
	
	/**
	 * If left null, the service sets it to GET before building the request.
	 */
	private HttpMethod method;
	
	/**
	 * Passed to OkHttp together with the method name; OkHttp rejects a null body for methods such
	 * as POST and a non-null body for GET.
	 */
	private RequestBody body;
	
	/**
	 * Appended unencoded after the encoded queryParams, joined with '?' if the URL has none yet
	 * and '&' otherwise.
	 */
	private String queryString;
	
	/**
	 * Each value is added as its own encoded parameter, so a name with values a and b yields
	 * name=a&name=b.
	 */
	private Map<String, List<String>> queryParams;
	
	private Map<String, List<String>> headers;
	
	/**
	 * All four timeouts are in seconds and override OkHttp's defaults only when non-null.
	 */
	private Long connectTimeout;
	
	private Long callTimeout;
	
	private Long readTimeout;
	
	private Long writeTimeout;
	
	/**
	 * Applied only to http URLs; followSslRedirects applies only to https URLs.
	 */
	private Boolean followRedirect;
	
	private Boolean followSslRedirects;
	
	/**
	 * Used only for http URLs, whereas sslSocketFactory and x509TrustManager are used only for
	 * https and are handed to OkHttp together.
	 */
	private SocketFactory socketFactory;
	
	private SSLSocketFactory sslSocketFactory;
	
	private X509TrustManager x509TrustManager;
	
	public ApiConsumerRequest setApiName(String apiName) {
		this.apiName = apiName;
		return this;
	}
	
	public ApiConsumerRequest setToken(String token) {
		this.token = token;
		return this;
	}
	
	public ApiConsumerRequest setProxy(RequestProxy proxy) {
		this.proxy = proxy;
		return this;
	}
	
	public ApiConsumerRequest setUrl(String url) {
		this.url = url;
		return this;
	}
	
	public ApiConsumerRequest setPath(String path) {
		this.path = path;
		return this;
	}
	
	public ApiConsumerRequest setMethod(HttpMethod method) {
		this.method = method;
		return this;
	}
	
	public ApiConsumerRequest setBody(RequestBody body) {
		this.body = body;
		return this;
	}
	
	public ApiConsumerRequest setQueryString(String queryString) {
		this.queryString = queryString;
		return this;
	}
	
	public ApiConsumerRequest setQueryParams(Map<String, List<String>> queryParams) {
		this.queryParams = queryParams;
		return this;
	}
	
	/**
	 * Replaces any earlier values for the name and stores the given list itself, so later changes
	 * to that list show up in the request.
	 */
	public ApiConsumerRequest setQueryParam(String name, List<String> values) {
		if (this.queryParams == null) {
			this.queryParams = new LinkedHashMap<>();
		}
		this.queryParams.put(name, values);
		return this;
	}
	
	/**
	 * Also replaces earlier values, but wraps the single value in a fresh mutable list that
	 * addQueryParam can append to later.
	 */
	public ApiConsumerRequest setQueryParam(String name, String value) {
		if (this.queryParams == null) {
			this.queryParams = new LinkedHashMap<>();
		}
		List<String> values = new ArrayList<>();
		values.add(value);
		this.queryParams.put(name, values);
		return this;
	}
	
	/**
	 * Appends rather than replaces by reusing the existing list for the name; a list given to
	 * setQueryParam(name, List) is changed in place and must be mutable. E.g. setting a=1 and then
	 * adding a=2 yields a=1&a=2.
	 */
	public ApiConsumerRequest addQueryParam(String name, String value) {
		if (this.queryParams == null) {
			this.queryParams = new LinkedHashMap<>();
		}
		List<String> values = this.queryParams.getOrDefault(name, new ArrayList<>());
		values.add(value);
		this.queryParams.put(name, values);
		return this;
	}
	
	public ApiConsumerRequest setHeaders(Map<String, List<String>> headers) {
		this.headers = headers;
		return this;
	}
	
	/**
	 * Header setters mirror the query-parameter ones: set replaces, add appends to the existing
	 * list, and the map is created on first use.
	 */
	public ApiConsumerRequest setHeader(String name, List<String> values) {
		if (this.headers == null) {
			this.headers = new LinkedHashMap<>();
		}
		this.headers.put(name, values);
		return this;
	}
	
	public ApiConsumerRequest setHeader(String name, String value) {
		if (this.headers == null) {
			this.headers = new LinkedHashMap<>();
		}
		List<String> values = new ArrayList<>();
		values.add(value);
		this.headers.put(name, values);
		return this;
	}
	
	/**
	 * Each value becomes a separate header line, because the service calls addHeader once per
	 * value.
	 */
	public ApiConsumerRequest addHeader(String name, String value) {
		if (this.headers == null) {
			this.headers = new LinkedHashMap<>();
		}
		List<String> values = this.headers.getOrDefault(name, new ArrayList<>());
		values.add(value);
		this.headers.put(name, values);
		return this;
	} 
	
	public ApiConsumerRequest setConnectTimeout(final Long connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public ApiConsumerRequest setCallTimeout(final Long callTimeout) {
		this.callTimeout = callTimeout;
		return this;
	}
	
	public ApiConsumerRequest setReadTimeout(final Long readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}
	
	public ApiConsumerRequest setWriteTimeout(final Long writeTimeout) {
		this.writeTimeout = writeTimeout;
		return this;
	}
	
	public ApiConsumerRequest setFollowRedirect(final Boolean followRedirect) {
		this.followRedirect = followRedirect;
		return this;
	}
	
	public ApiConsumerRequest setFollowSslRedirects(final Boolean followSslRedirects) {
		this.followSslRedirects = followSslRedirects;
		return this;
	}
	
	public ApiConsumerRequest setSocketFactory(SocketFactory socketFactory) {
		this.socketFactory = socketFactory;
		return this;
	}

	public ApiConsumerRequest setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
		this.sslSocketFactory = sslSocketFactory;
		return this;
	}

	public ApiConsumerRequest setX509TrustManager(X509TrustManager x509TrustManager) {
		this.x509TrustManager = x509TrustManager;
		return this;
	}
	
	/**
	 * Static entry point for chained building, e.g. create().setApiName(name).setPath("/items").
	 */
	public static ApiConsumerRequest create() {
		return new ApiConsumerRequest();
	}
	
	public String getApiName() {
		return apiName;
	}

	public String getToken() {
		return token;
	}

	public RequestProxy getProxy() {
		return proxy;
	}

	public String getUrl() {
		return url;
	}

	public String getPath() {
		return path;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public RequestBody getBody() {
		return body;
	}

	public String getQueryString() {
		return queryString;
	}

	public Map<String, List<String>> getQueryParams() {
		return queryParams;
	}

	public Map<String, List<String>> getHeaders() {
		return headers;
	}

	public Long getConnectTimeout() {
		return connectTimeout;
	}

	public Long getCallTimeout() {
		return callTimeout;
	}

	public Long getReadTimeout() {
		return readTimeout;
	}

	public Long getWriteTimeout() {
		return writeTimeout;
	}

	public Boolean getFollowRedirect() {
		return followRedirect;
	}

	public Boolean getFollowSslRedirects() {
		return followSslRedirects;
	}

	public SocketFactory getSocketFactory() {
		return socketFactory;
	}

	public SSLSocketFactory getSslSocketFactory() {
		return sslSocketFactory;
	}
	
	public X509TrustManager getX509TrustManager() {
		return x509TrustManager;
	}
	
	/**
	 * Proxy settings for one request. Type, host and port must all be set before getProxy, because
	 * the port is unboxed when the socket address is built and a null port throws
	 * NullPointerException.
	 */
	public static class RequestProxy {
		
		private Proxy.Type type;
		
		private String host;

		private Integer port;
		
		/**
		 * When non-null, the service installs a proxy authenticator that resends the request with
		 * this exact value as Proxy-Authorization, so it must already include its scheme.
		 */
		private String authorization;

		public RequestProxy setType(Proxy.Type type) {
			this.type = type;
			return this;
		}
		
		public RequestProxy setHost(String host) {
			this.host = host;
			return this;
		}

		public RequestProxy setPort(Integer port) {
			this.port = port;
			return this;
		}

		public RequestProxy setAuthorization(String authorization) {
			this.authorization = authorization;
			return this;
		}
		
		/**
		 * Builds a new java.net.Proxy on every call, and InetSocketAddress tries to resolve the
		 * host name at that moment.
		 */
		protected Proxy getProxy() {
			return new Proxy(this.type, new InetSocketAddress(this.host, this.port));
		}

		public Proxy.Type getType() {
			return type;
		}
		
		public String getHost() {
			return host;
		}

		public Integer getPort() {
			return port;
		}

		public String getAuthorization() {
			return authorization;
		}
		
	}

}

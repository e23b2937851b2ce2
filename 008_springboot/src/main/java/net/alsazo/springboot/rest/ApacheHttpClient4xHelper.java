/*
 * Builds Apache HttpClient 4.x clients from a RestClient's settings and runs RestRequest objects
 * through them, returning RestResponse objects. Each RestClient setting wins when non-null;
 * otherwise the handler's default RestClient supplies it. client() sets up socket factories and a
 * connection pool, timeouts, proxy and redirects. call() turns a request into an HttpUriRequest
 * (URL with query, body or form entity, headers), executes it, copies status, headers and body,
 * and closes the response. destroy() closes a client when the handler allows it. The static
 * default registry and the per-class registry cache are shared by every client built here.
 */
package net.alsazo.springboot.rest;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultRedirectStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApacheHttpClient4xHelper {
	
	private ApacheHttpClient4xHelper() {}
	
	private static final Logger log = LoggerFactory.getLogger(ApacheHttpClient4xHelper.class);
	
	/**
	 * Maps an SSL factory class to the registry last built for it. The map is shared by all
	 * clients and never cleared.
	 */
	private static final Map<Class<?>, Registry<ConnectionSocketFactory>> cacheSocketFactoryRegistries = new ConcurrentHashMap<>();
	/**
	 * Stays null when the library's default factory could not be created; the class still loads.
	 */
	private static final SSLConnectionSocketFactory defaultSslConnectionSocketFactory;
	private static final Registry<ConnectionSocketFactory> defaultSocketFactoryRegistry;
	
	static {
		SSLConnectionSocketFactory sslConnectionSocketFactory = null;
		try {
			sslConnectionSocketFactory = SSLConnectionSocketFactory.getSocketFactory();
		} catch (Exception e) {
			log.warn("SSLConnectionSocketFactory: {}", e.getMessage());
		}
		defaultSslConnectionSocketFactory = sslConnectionSocketFactory;
		defaultSocketFactoryRegistry = RegistryBuilder
	    		.<ConnectionSocketFactory>create()
	            .register("https", defaultSslConnectionSocketFactory)
	            .register("http", new PlainConnectionSocketFactory())
	            .build();		
	}
	
	/**
	 * Each call creates its own PoolingHttpClientConnectionManager, so clients never share a
	 * connection pool. The caller owns the returned client and should hand it to destroy().
	 */
	static CloseableHttpClient client(
		ApacheHttpClient4xRestHandler handler, 
		HttpClientBuilder builder, 
		RestClient restClient
	) {
		MapStringObject defaultParameters = handler.defaultRestClient.getParameters();
		// A null parameter map becomes an empty one, so the lookup below returns the handler
		// default's factory.
		MapStringObject parameters = ObjectHelper.useOrDefault(restClient.getParameters(), MapStringObject::new);
		SSLConnectionSocketFactory sslConnectionSocketFactory = parameters.getValue(
			"SSL_CONNECTION_SOCKET_FACTORY", 
			(SSLConnectionSocketFactory)defaultParameters.getValue("SSL_CONNECTION_SOCKET_FACTORY")
		);
		// The class-level default factory is the last fallback, when neither RestClient supplies a
		// factory.
		sslConnectionSocketFactory = ObjectHelper.useOrDefault(sslConnectionSocketFactory, defaultSslConnectionSocketFactory);
		
		// A factory equal to the class default skips the cache and uses the registry built once at
		// class load.
		if (sslConnectionSocketFactory != null && !sslConnectionSocketFactory.equals(defaultSslConnectionSocketFactory)) {
			// Registries are cached per factory class. A cached registry is reused only when its
			// https entry is this same factory instance; otherwise a new one is built. Get and
			// put are separate steps, so two threads may both build one and the last put wins.
			Registry<ConnectionSocketFactory> socketFactoryRegistry = cacheSocketFactoryRegistries.get(sslConnectionSocketFactory.getClass());
			// The check compares instances, not classes. For example, two clients that alternate
			// between two factory instances of the same class replace each other's cache entry and
			// rebuild it on each call.
			if (socketFactoryRegistry == null || socketFactoryRegistry.lookup("https") != sslConnectionSocketFactory) {
				socketFactoryRegistry = RegistryBuilder
			    		.<ConnectionSocketFactory>create()
			            .register("https", sslConnectionSocketFactory)
			            .register("http", new PlainConnectionSocketFactory())
			            .build();
				cacheSocketFactoryRegistries.put(sslConnectionSocketFactory.getClass(), socketFactoryRegistry);
			}
			builder.setSSLSocketFactory(sslConnectionSocketFactory);
			builder.setConnectionManager(new PoolingHttpClientConnectionManager(socketFactoryRegistry));
		} else {
			builder.setSSLSocketFactory(defaultSslConnectionSocketFactory);
			builder.setConnectionManager(new PoolingHttpClientConnectionManager(defaultSocketFactoryRegistry));
		}
		
		RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
		// Timeouts go into requestConfigBuilder, not the client builder. They take effect only
		// because the config is built and set afterwards.
		timeout(requestConfigBuilder, restClient, handler.defaultRestClient.getTimeout());
		proxy(builder, restClient, handler.defaultRestClient.getProxy());
		
		
		// When both values are null, neither branch below runs.
		Boolean followRedirects = ObjectHelper.useOrDefault(
			restClient.getFollowRedirects(), 
			handler.defaultRestClient.getFollowRedirects()
		);
		// True installs a strategy and false disables redirects. Null leaves the builder's default in place.
		ObjectHelper.runIf(
			Boolean.TRUE.equals(followRedirects),	
			() -> {
				builder.setRedirectStrategy(DefaultRedirectStrategy.INSTANCE);
			}
		);		
		ObjectHelper.runIf(
			Boolean.FALSE.equals(followRedirects),	
			() -> {
				builder.disableRedirectHandling();
			}
		);
		
		// Built after timeout() so the connect and read settings are included.
		RequestConfig requestConfig = requestConfigBuilder.build();
		builder.setDefaultRequestConfig(requestConfig);
		return builder.build();
	}

	/**
	 * Applies only when this RestClient or the default supplies a RestTimeout. A RestTimeout with
	 * no TimeUnit raises an error from ErrorHelper.throwNull. If connect and read are both null,
	 * the builder keeps its defaults.
	 */
	private static void timeout(RequestConfig.Builder requestConfigBuilder, RestClient restClient, RestTimeout defaultTimeout) {
		RestTimeout timeout = ObjectHelper.useOrDefault(restClient.getTimeout(), defaultTimeout);
		ObjectHelper.callIf(
			timeout != null, 
			() -> {
				TimeUnit timeUnit = timeout.getTimeUnit();
				ErrorHelper.throwNull(timeUnit, () -> "TimeUnit required");
				ObjectHelper.runIf(
					timeout.getConnect() != null,	
					() -> {
						// The connect value sets both the wait for a pooled connection and the
						// socket connect timeout. For example, connect 5 with SECONDS gives 5000
						// ms for each.
						requestConfigBuilder.setConnectionRequestTimeout((int)timeUnit.toMillis(timeout.getConnect()));
						requestConfigBuilder.setConnectTimeout((int)timeUnit.toMillis(timeout.getConnect()));
					}
				);
				ObjectHelper.runIf(
					timeout.getRead() != null,	
					() -> {
						// The read value becomes the socket timeout, which limits the wait for
						// data once connected.
						requestConfigBuilder.setSocketTimeout((int)timeUnit.toMillis(timeout.getRead()));
					}
				);
				// callIf needs a value back, so the lambda returns null.
				return null;
			}
		);	
		
	}
	
	/**
	 * A noProxy of TRUE skips all proxy setup, including the handler's default proxy.
	 */
	private static void proxy(HttpClientBuilder httpClientBuilder, RestClient restClient, RestProxy defaultProxy) {
		ObjectHelper.runIf(
			!Boolean.TRUE.equals(restClient.getNoProxy()),
			() -> {
				RestProxy proxy = ObjectHelper.useOrDefault(restClient.getProxy(), defaultProxy);
				ObjectHelper.runIf(
					proxy != null,	
					() -> {
						HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
						httpClientBuilder.setProxy(proxyHost);
						// A proxy with no username or an empty one gets no credentials.
						final String username = ObjectHelper.useOrDefault(proxy.getUsername(), "");
						ObjectHelper.runIf(
							!username.isEmpty(),	
							() -> {
								// A null password is sent as an empty string.
								final String password = ObjectHelper.useOrDefault(proxy.getPassword(), "");
								CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
						        // The credentials are scoped to the proxy's host and port only.
						        credentialsProvider.setCredentials(
						        	new AuthScope(proxy.getHost(), proxy.getPort()),
						        	new UsernamePasswordCredentials(username, password)
						        );
						        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
							}
						);
					}
				);	
			}
		);
	}	
	
	/**
	 * The method defaults to GET. Form parameters are used only when the body gives no entity, so
	 * any method, GET included, can carry a form entity.
	 */
	private static HttpUriRequest request(ApacheHttpClient4xRestHandler handler, RestRequest restRequest) {
		String url = url(restRequest);
		RestMethod restMethod = ObjectHelper.useOrDefault(restRequest.getMethod(), RestMethod.GET);
		RequestBuilder requestBuilder = RequestBuilder.create(restMethod.name()).setUri(url);
		HttpEntity entity = null;
		if (restRequest.getBody() != null) {
			entity = body(handler.dataMapper, restRequest);
		}
		if (entity == null) {
			entity = parameter(restRequest);		
		}
		requestBuilder.setEntity(entity);
		// Headers are added after the entity. header() also sets Content-Type from getContentType,
		// which replaces any Content-Type taken from the headers map.
		header(requestBuilder, restRequest);
		return requestBuilder.build();
	}
	
	/**
	 * The queries map takes precedence over the raw query string. The raw string is appended as
	 * given, with no encoding.
	 */
	private static String url(RestRequest restRequest) {
		String url = restRequest.getUrl();
		ErrorHelper.throwBlank(url, () -> "url required");
		StringBuilder sb = new StringBuilder();
		Map<String, List<String>> queries = restRequest.getQueries();
		if (queries != null && !queries.isEmpty()) {
			for (Map.Entry<String, List<String>> entry : queries.entrySet()) {
				for (String value : entry.getValue()) {
					// Keys and values are UTF-8 form-encoded, and null becomes the text "null".
					// For example, {b:["x y"]} gives b=x+y.
					sb.append(URLEncoder.encode("" + entry.getKey(), StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode("" + value, StandardCharsets.UTF_8)).append("&");
				}
			}
			// Drops the trailing '&'. A map whose value lists are all empty leaves nothing to
			// append.
			if (!StringHelper.isEmpty(sb)) {
				sb.deleteCharAt(sb.length() - 1);
			}
		} else if (restRequest.getQueryString() != null) {
			sb.append(restRequest.getQueryString());
		}
		String queryString = sb.toString();
		if (!queryString.isEmpty()) {
			url += (url.indexOf("?") == -1 ? "?" : "&") + queryString;
		}
		return url;
	}
	
	private static void header(RequestBuilder requestBuilder, RestRequest restRequest) {
		Map<String, List<String>> headers = restRequest.getHeaders();
		ObjectHelper.runIf(
			headers != null,
			() -> {
				for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
					for (String value : entry.getValue()) {
						// Each value of a key becomes its own header line, so repeated names are
						// kept.
						requestBuilder.addHeader(entry.getKey(), "" + value);
					}
				}	
			}
		);
		String contentType = ObjectHelper.useOrDefault(restRequest.getContentType(), "").trim();
		ObjectHelper.runIf(
			!contentType.isEmpty(),
			() -> {
				requestBuilder.setHeader("Content-Type", contentType);
			}
		);
	}
	
	/**
	 * An HttpEntity body is used as is. A byte[] body is sent with the request's content type, if
	 * any. Any other object is serialised by the DataMapper, as XML if "xml" appears in the
	 * content type or the Content-Type header, otherwise as JSON.
	 */
	private static HttpEntity body(DataMapper dataMapper, RestRequest restRequest) {
		Object body = restRequest.getBody();
		return ObjectHelper.callOrElse(
			ObjectHelper.isInstance(HttpEntity.class, body),
			() -> {
				return (HttpEntity)body;
			},
			() -> {
				byte[] bytes = null;
				String type = "";
				if (ObjectHelper.isInstance(byte[].class, body)) {
					bytes = (byte[])body;
					type = ObjectHelper.useOrDefault(restRequest.getContentType(), "").trim();
				} else {
					// A null content type becomes the text "null" here, which contains no "xml".
					boolean isXml = ("" + restRequest.getContentType()).indexOf("xml") != -1 ||
									restRequest.getHeaderValue("Content-Type", "").indexOf("xml") != -1;
					// format code passed to the mapper: 1 = XML, 0 = JSON
					bytes = dataMapper.writeAsBytes(
						body, 
						ObjectHelper.useOrElse(isXml, DataMapper.XML, DataMapper.JSON)
					);
					// A serialised body gets a fixed media type with no parameters, whatever the
					// request's own content type says.
					type = ObjectHelper.useOrElse(isXml, "application/xml", "application/json");
				}
				final byte[] fBytes = bytes;
				final String fType = type;
				// Null or empty bytes produce no ByteArrayEntity, which lets request() fall back
				// to the form parameters.
				return ObjectHelper.callIf(
					fBytes != null && fBytes.length != 0,
					() -> {
						return ObjectHelper.callOrElse(
							!fType.isEmpty(),
							() -> {
								return new ByteArrayEntity(fBytes, ContentType.parse(fType));
							},
							() -> {
								return new ByteArrayEntity(fBytes);
							}
						);
					}
				);
			}
		);
	}
	
	private static HttpEntity parameter(RestRequest restRequest) {
		Map<String, List<String>> parameters = restRequest.getParameters();
		return ObjectHelper.callIf(
			parameters != null && !parameters.isEmpty(),	
			() -> {
				List<NameValuePair> nvparams = new ArrayList<>();
				// A key with several values adds several pairs in list order, for example a=1&a=2.
				for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
					for (String value : entry.getValue()) {
						nvparams.add(new BasicNameValuePair(entry.getKey(), value));
					}
				}
				// The form values are encoded as UTF-8.
				return new UrlEncodedFormEntity(nvparams, StandardCharsets.UTF_8);
			}
		);	
	}
		
	/**
	 * Closes only when clientDestroyable is TRUE, so null counts as false. A failure to close is
	 * not reported to the caller.
	 */
	static void destroy(ApacheHttpClient4xRestHandler handler, CloseableHttpClient httpClient) {
		ObjectHelper.runIf(
			httpClient != null && Boolean.TRUE.equals(handler.clientDestroyable),	
			() -> {
				try {
					httpClient.close();
				} catch (Exception e) {}
			}
		);
	}
	
	/**
	 * Errors from building or executing the request reach the caller. A non-2xx status does not
	 * throw; it is returned in the response.
	 */
	static RestResponse call(ApacheHttpClient4xRestHandler handler, CloseableHttpClient httpClient, RestRequest restRequest) throws Exception {
		CloseableHttpResponse httpResponse = null;
		try {
			HttpUriRequest httpRequest = request(handler, restRequest);
			httpResponse = httpClient.execute(httpRequest);
			int status = httpResponse.getStatusLine().getStatusCode();
			Header[] headers = httpResponse.getAllHeaders();
			HttpEntity entity = httpResponse.getEntity();
			InputStream stream = entity != null ? entity.getContent() : null;
			// The whole body is read into memory here, before the finally block closes the
			// response. A missing entity or stream gives an empty body.
			byte[] body = (stream != null) ? IOUtils.toByteArray(stream) : ObjectHelper.emptyBinary();			
			RestResponse response = new RestResponse()
				.setDataMapper(handler.dataMapper)
				.setBody(body)
				.setStatus(status);
			ObjectHelper.runIf(
				headers != null,
				() -> {
					for (Header header : headers) {
						// Header names and values are copied as text, with null turned into
						// "null".
						response.setHeaderValue("" + header.getName(), "" + header.getValue());
					}
				}
			);
			return response;
		} finally {
			close(httpResponse);
		}
	}
	
	/**
	 * Null is allowed, because call() may fail before a response exists. An error while closing is
	 * not passed on.
	 */
	private static void close(CloseableHttpResponse httpResponse) {
		ObjectHelper.runIf(
			httpResponse != null,	
			() -> {
				try {
					httpResponse.close();
				} catch (Exception e) {}
			}
		);		
	}

}

/*
 * Builds and runs Apache HttpClient 4.x clients for ApacheHttpClient4xRestHandler. client turns a
 * RestClient's settings, falling back to the handler's defaultRestClient, into a
 * CloseableHttpClient with its own pooling connection manager, timeouts, proxy and redirect
 * policy. call turns a RestRequest into a request through request, url, header, body and
 * parameter, runs it, and copies the status, headers and whole body into a RestResponse. destroy
 * closes a client only when the handler allows it. The static default SSL socket factory and the
 * registry cache are shared by all handlers in the process.
 */
package net.alsazo.springboot.rest;

import static net.alsazo.springboot.helper.ObjectHelper.callIf;
import static net.alsazo.springboot.helper.ObjectHelper.callOrElse;
import static net.alsazo.springboot.helper.ObjectHelper.isInstance;
import static net.alsazo.springboot.helper.ObjectHelper.runIf;
import static net.alsazo.springboot.helper.ObjectHelper.useOrElse;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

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
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApacheHttpClient4xHelper {
	
	private static final Logger log = LoggerFactory.getLogger(ApacheHttpClient4xHelper.class);
	
	private ApacheHttpClient4xHelper() {}
	
	/**
	 * Keyed by the factory's class, not the instance. A cached registry is reused only while it
	 * holds the same factory instance.
	 */
	private static final Map<Class<?>, Registry<ConnectionSocketFactory>> cacheSocketFactoryRegistries	= new ConcurrentHashMap<>();
	/**
	 * Built once from the default SSL context; if that fails, the warning is logged and the field
	 * stays null.
	 */
	private static final SSLConnectionSocketFactory defaultSslConnectionSocketFactory;
	static {
		SSLConnectionSocketFactory sslConnectionSocketFactoryEi = null;
		try {
		    SSLContext sslContext = SSLContexts.createDefault();
		    sslConnectionSocketFactoryEi = new SSLConnectionSocketFactory(sslContext);
		} catch (Exception e) {
			log.warn("SSLConnectionSocketFactory: {}", e.getMessage());
		}
		defaultSslConnectionSocketFactory	= sslConnectionSocketFactoryEi;
	}
	
	private static final Registry<ConnectionSocketFactory> defaultSocketFactoryRegistry	= 
			RegistryBuilder.<ConnectionSocketFactory>create()
	         .register("https", defaultSslConnectionSocketFactory)
	         .register("http", new PlainConnectionSocketFactory())
	         .build();
	
	static CloseableHttpClient client(final ApacheHttpClient4xRestHandler handler, final HttpClientBuilder builder, final RestClient restClient) {
		// Per-client parameters override the handler's defaults, and a RestClient without
		// parameters is treated as an empty map.
		final MapStringObject defaultParameters = handler.defaultRestClient.getParameters();
		final MapStringObject parameters = ObjectHelper.useOrDefault(restClient.getParameters(), MapStringObject::new);
		// Resolution order for the SSL factory is the client's parameter, then the default
		// client's parameter, then the static default.
		SSLConnectionSocketFactory sslConnectionSocketFactory =  
				parameters.getValue(
					ApacheHttpClient4xRestHandler.Parameter.SSL_CONNECTION_SOCKET_FACTORY, 
					defaultParameters.getValue(ApacheHttpClient4xRestHandler.Parameter.SSL_CONNECTION_SOCKET_FACTORY)
				);
		sslConnectionSocketFactory = ObjectHelper.useOrDefault(sslConnectionSocketFactory, defaultSslConnectionSocketFactory);
		if (sslConnectionSocketFactory != null && !sslConnectionSocketFactory.equals(defaultSslConnectionSocketFactory)) {
			Registry<ConnectionSocketFactory> socketFactoryRegistry = cacheSocketFactoryRegistries.get(sslConnectionSocketFactory.getClass());
			// If the cached registry for this class holds a different instance, a new registry is
			// built and replaces it, so the last factory seen for a class wins.
			if (socketFactoryRegistry == null || socketFactoryRegistry.lookup("https") != sslConnectionSocketFactory) {
				socketFactoryRegistry = 
						RegistryBuilder.<ConnectionSocketFactory>create()
				         .register("https", sslConnectionSocketFactory)
				         .register("http", new PlainConnectionSocketFactory())
				         .build();
				cacheSocketFactoryRegistries.put(sslConnectionSocketFactory.getClass(), socketFactoryRegistry);
			}
			builder.setSSLSocketFactory(sslConnectionSocketFactory);
	        // Each built client gets a new connection pool, even when it shares a registry with
	        // other clients.
	        builder.setConnectionManager(new PoolingHttpClientConnectionManager(socketFactoryRegistry));
		} else {
			builder.setSSLSocketFactory(defaultSslConnectionSocketFactory);
	        builder.setConnectionManager(new PoolingHttpClientConnectionManager(defaultSocketFactoryRegistry));
		}
        
        RequestConfig.Builder requestConfigBuilder = RequestConfig.custom();
       	// Timeout
		timeout(requestConfigBuilder, restClient, handler.defaultRestClient.getTimeout());
        // Proxy
		proxy(builder, restClient, handler.defaultRestClient.getProxy());
        // Follow Redirects
		final Boolean followRedirects = ObjectHelper.useOrDefault(restClient.getFollowRedirects(), handler.defaultRestClient.getFollowRedirects());
		// The redirect strategy is set only when followRedirects resolves to TRUE. FALSE disables
		// redirect handling, and null leaves the builder's own default.
		ObjectHelper.runIf(Boolean.TRUE.equals(followRedirects), () -> {
			builder.setRedirectStrategy(DefaultRedirectStrategy.INSTANCE);
		});	
		ObjectHelper.runIf(Boolean.FALSE.equals(followRedirects), () -> {
			builder.disableRedirectHandling();
		});
		RequestConfig requestConfig = requestConfigBuilder.build();
		builder.setDefaultRequestConfig(requestConfig);
		return builder.build();
	}
	
	private static void timeout(final RequestConfig.Builder requestConfigBuilder, final RestClient restClient, final RestTimeout defaultTimeout) {
		// Timeout
		final RestTimeout timeout = ObjectHelper.useOrDefault(restClient.getTimeout(), defaultTimeout);
		// With no timeout on either the client or the default, the request config keeps the
		// library defaults.
		callIf(timeout != null, () -> {
			final TimeUnit timeUnit = timeout.getTimeUnit();
			ErrorHelper.throwNull(timeUnit, "TimeUnit required");
			runIf(timeout.getConnect() != null, () -> {
				// The connect value sets both the pool-lease timeout and the socket connect
				// timeout; for example, SECONDS with connect 5 gives 5000 ms for both.
				requestConfigBuilder.setConnectionRequestTimeout((int)timeUnit.toMillis(timeout.getConnect()));
				requestConfigBuilder.setConnectTimeout((int)timeUnit.toMillis(timeout.getConnect()));
			});
			runIf(timeout.getRead() != null, () -> {
				requestConfigBuilder.setSocketTimeout((int)timeUnit.toMillis(timeout.getRead()));
			});
			return null;
		});
	}
	
	private static void proxy(final HttpClientBuilder httpClientBuilder, final RestClient restClient, final RestProxy defaultProxy) {
		// When noProxy is TRUE, all proxy settings are skipped, including the default proxy.
		runIf(!Boolean.TRUE.equals(restClient.getNoProxy()), () -> {
			final RestProxy proxy = ObjectHelper.useOrDefault(restClient.getProxy(), defaultProxy);
			runIf(proxy != null, () -> {
				HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
	        	httpClientBuilder.setProxy(proxyHost);
	        	String username = ObjectHelper.useOrDefault(proxy.getUsername(), "");
	        	// Credentials are registered only with a non-empty username, scoped to the proxy's
	        	// host and port; a missing password becomes an empty string.
	        	runIf(!username.isEmpty(), () -> {
	        		String password = ObjectHelper.useOrDefault(proxy.getPassword(), "");
	        		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
		            credentialsProvider.setCredentials(
		                new AuthScope(proxy.getHost(), proxy.getPort()), 
		                new UsernamePasswordCredentials(username, password)
		            );
		            httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
	        	});
			});
		});
	}
	
	private static HttpUriRequest request(final ApacheHttpClient4xRestHandler handler, final RestRequest restRequest) {
		final String url = url(restRequest);
		// With no method set, the request is sent as GET.
		final RestMethod restMethod = ObjectHelper.useOrDefault(restRequest.getMethod(), RestMethod.GET);
		RequestBuilder requestBuilder = RequestBuilder.create(restMethod.name()).setUri(url);		
		HttpEntity entity = null;
		if (restRequest.getBody() != null) {
			entity = body(handler.dataMapper, restRequest);
		}
		// Form parameters are used only when there is no body or the body produced no entity, such
		// as an empty byte array.
		if (entity == null) {
			entity = parameter(restRequest);
		}
		requestBuilder.setEntity(entity);
		header(requestBuilder, restRequest);
		return requestBuilder.build();
	}
	
	/**
	 * The queries map takes precedence over the raw query string. Names and values are
	 * form-encoded; the raw query string is appended as given.
	 */
	private static String url(final RestRequest restRequest) {
		String url = restRequest.getUrl();
		ErrorHelper.throwBlank(url, "url required");
		StringBuilder sb = new StringBuilder();
		final Map<String, List<String>> queries = restRequest.getQueries();
		if (queries != null && !queries.isEmpty()) {
			for (Map.Entry<String, List<String>> entry : queries.entrySet()) {
				for (String value : entry.getValue()) {
					// Each value of a key becomes its own pair, and a null key or value is encoded
					// as the text "null".
					sb.append(URLEncoder.encode("" + entry.getKey(), StandardCharsets.UTF_8)).append("=").append(URLEncoder.encode("" + value, StandardCharsets.UTF_8)).append("&");
				}
			}
			if (!StringHelper.isEmpty(sb)) {
				// Removes the trailing '&'; for example, {a:[1,2]} yields "a=1&a=2".
				sb.deleteCharAt(sb.length() - 1);
			}
		} else if (restRequest.getQueryString() != null) {
			sb.append(restRequest.getQueryString());
		}
		String queryString = sb.toString();
		if (!queryString.isEmpty()) {
			// Appends with '&' when the URL already has a query, so "/p?x=0" becomes
			// "/p?x=0&a=1&a=2".
			url += (url.indexOf("?") == -1 ? "?" : "&") + queryString;
		}
		return url;
	}
	
	private static void header(final RequestBuilder requestBuilder, final RestRequest restRequest) {
		final Map<String, List<String>> headers = restRequest.getHeaders();
		runIf(headers != null, () -> {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				for (String value : entry.getValue()) {
					requestBuilder.addHeader(entry.getKey(), value+"");
				}
			}
		});
		// Applied after the header map with setHeader, so an explicit content type replaces any
		// Content-Type values from the headers.
		String contentType = ObjectHelper.useOrDefault(restRequest.getContentType(), "").trim();
		runIf(!contentType.isEmpty(), () -> {
			requestBuilder.setHeader("Content-Type", contentType);
		});
	}
	
	private static HttpEntity body(final DataMapper dataMapper, final RestRequest restRequest) {
		final Object body = restRequest.getBody();
		// An HttpEntity body is used unchanged; any other body is turned into bytes.
		return callOrElse(isInstance(HttpEntity.class, body), () -> ((HttpEntity)body), () -> {	
			byte[] bytes	= null;
			String type		= "";
			if (isInstance(byte[].class, body)) {
				bytes	= (byte[])body;
				type	= (ObjectHelper.useOrDefault(restRequest.getContentType(), "")).trim();
			} else {
				// XML is chosen when "xml" appears in the content type or in the Content-Type
				// header; a null content type becomes "null" and never matches.
				boolean isXml =	(restRequest.getContentType() + "").indexOf("xml") != -1 || 
								(restRequest.getHeaderValue("Content-Type", "")).indexOf("xml") != -1;
				// Passes 1 as the format argument for XML and 0 otherwise, and labels the entity
				// with the matching media type.
				bytes	= dataMapper.writeAsBytes(body, useOrElse(isXml, 1, 0));
				type	= useOrElse(isXml, "application/xml", "application/json"); 	
			}
			final byte[] fBytes	= bytes;
			final String fType	= type;
			// An empty or null byte result gives a null entity, which makes request fall back to
			// form parameters.
			return callIf(fBytes != null && fBytes.length > 0, () -> {
				return callOrElse(
					!fType.isEmpty(), 
					() -> new ByteArrayEntity(fBytes, ContentType.parse(fType)),
					() -> new ByteArrayEntity(fBytes)
				);
			});
		});
	}
	
	private static HttpEntity parameter(final RestRequest restRequest) {
		final Map<String, List<String>> parameters = restRequest.getParameters();
		// Returns null when there are no parameters, and the request is then sent without an
		// entity.
		return callIf(parameters != null && !parameters.isEmpty(), () -> {
			final List<NameValuePair> nvparams = new ArrayList<>();
			for (Map.Entry<String, List<String>> entry : parameters.entrySet()) {
				for (String value : entry.getValue()) {
					nvparams.add(new BasicNameValuePair(entry.getKey(), value));
				}
			}
			return new UrlEncodedFormEntity(nvparams, StandardCharsets.UTF_8);
		});
	}
	
	static void destroy(final ApacheHttpClient4xRestHandler handler, final CloseableHttpClient httpClient) {
		// The client is closed only when clientDestroyable is TRUE, and any error raised by close
		// is ignored.
		runIf(httpClient != null && Boolean.TRUE.equals(handler.clientDestroyable), () -> {
			try {
				httpClient.close();
			} catch (Exception e) {}
        });
	}
	
	static RestResponse call(final ApacheHttpClient4xRestHandler handler, final CloseableHttpClient httpClient, final RestRequest restRequest) throws Exception {
		CloseableHttpResponse httpResponse = null;
		try {
			final HttpUriRequest httpRequest = request(handler, restRequest);
			httpResponse = httpClient.execute(httpRequest);
			int status 			= httpResponse.getStatusLine().getStatusCode();
			Header[] headers 	= httpResponse.getAllHeaders();
			HttpEntity entity 	= httpResponse.getEntity();
			InputStream stream	= entity != null ? entity.getContent() : null; 
			// The whole response body is read into memory; a response without an entity gives an
			// empty array.
			byte[] body 		= (stream != null ? IOUtils.toByteArray(stream) : ObjectHelper.emptyBinary());
			final RestResponse response = new RestResponse()
					.setDataMapper(handler.dataMapper)
					.setBody(body)
					.setStatus(status);	
			runIf(headers != null, () -> {
				for (Header header : headers) {
					// Concatenating with an empty string turns a null header name or value into
					// the text "null".
					response.setHeaderValue(header.getName() + "", header.getValue() + "");
				}
			});
			return response;
		} finally {
			// Runs on success and on failure, so the response is released even when reading or
			// mapping throws.
			close(httpResponse);
		}
	}
	
	private static void close(CloseableHttpResponse httpResponse) {
		runIf(httpResponse != null, () -> {
			try {
				// Errors raised while closing are ignored, so the method's own result or exception
				// stands.
				httpResponse.close();
			} catch (Exception e) {}
		});
	}
}

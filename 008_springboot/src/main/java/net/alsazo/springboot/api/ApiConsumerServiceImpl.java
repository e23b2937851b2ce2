/*
 * Sends outbound HTTP calls to named API sources through OkHttp and fetches access tokens for
 * them. The source is looked up by name from the configured ApiService. A request is then built
 * with the URL, headers and either a bearer-style token or a signed timestamp. A fresh client is
 * configured per call with the request's proxy, timeouts and scheme-specific options. The raw
 * response is wrapped and then closed. token() reuses call() against the source's token URL unless
 * an ApiConsumerTokenGetter is supplied. afterPropertiesSet must run before use, since it enforces
 * apiService and fills in a default DataMapper.
 */
package net.alsazo.springboot.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.Message;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;

public class ApiConsumerServiceImpl implements ApiConsumerService, InitializingBean {
	
	/**
	 * Each setter returns this so the fields can be wired in a chain before afterPropertiesSet
	 * runs.
	 */
	private DataMapper dataMapper;
	private ApiService apiService;
	private ApiConsumerTokenGetter apiConsumerTokenGetter;
	
	public ApiConsumerServiceImpl setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public ApiConsumerServiceImpl setApiService(ApiService apiService) {
		this.apiService = apiService;
		return this;
	}
	
	public ApiConsumerServiceImpl setApiConsumerTokenGetter(ApiConsumerTokenGetter apiConsumerTokenGetter) {
		this.apiConsumerTokenGetter = apiConsumerTokenGetter;
		return this;
	}
	
	/**
	 * Spring calls this once the properties are set, so apiService is mandatory while dataMapper
	 * falls back to a DataMapperImpl.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(apiService, "apiService is required");
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
	}
	
	/**
	 * A token getter, when present, fully replaces the remote fetch. Otherwise the token URL is
	 * called through call() with no token, so that request is signed with the source secret.
	 */
	@Override
	public String token(String apiName) {
		ApiSource apiSource = this.getApiSource(apiName);
		// pakai token getter
		if (apiConsumerTokenGetter != null) {
			return apiConsumerTokenGetter.getApiConsumerToken(apiSource);
		}
		// dari remote
		String tokenUrl = ObjectHelper.useOrDefault(apiSource.getTokenUrl(), "").trim();
		ErrorMessage.throwIf(tokenUrl.isEmpty(), () -> ErrorMessage.Api.SOURCE_TOKEN_URL_REQUIRED);
		
		ApiConsumerRequest request = ApiConsumerRequest.create()
				.setUrl(tokenUrl)
				.setApiName(apiSource.getApiName());
		// Any status other than 200 is raised as an "HTTP-<code>" message carrying the response
		// body as text.
		ApiConsumerResponse response = this.call(request);
		ErrorMessage.throwIf(
			HttpStatus.OK.value() != response.getCode(),
			() -> Message.of("HTTP-" + response.getCode(), new String(response.getBody()))
		);
		return response.getBodyAsData(dataMapper, String.class);
	}

	/**
	 * The ApiConsumerResponse is built before the finally block closes the raw response, so
	 * anything it needs from the body has to be read during construction. Every exception,
	 * including the message raised by getRequest, is rewrapped by ResultRuntimeException.of.
	 */
	@Override
	public ApiConsumerResponse call(ApiConsumerRequest input) {
		ApiSource apiSource = this.getApiSource(input.getApiName());
		Response response = null;
		try {
			Request request = this.getRequest(apiSource, input);	
			OkHttpClient client = this.getClient(input, request.url().isHttps());
			Call call = client.newCall(request);
			response = call.execute();
			return new ApiConsumerResponse(response);
		} catch (Exception e) {
			throw ResultRuntimeException.of(e);
		} finally {
			this.close(response);
		}	
	}
	
	/**
	 * The body and the response are closed separately, each guarded, so a failure closing one does
	 * not stop the other or replace the result of call().
	 */
	private void close(Response response) {
		if (response != null) {
			try { response.body().close(); } catch (Exception e) {}
			try { response.close(); } catch (Exception e) {}
		}
	}
	
	/**
	 * Raises NAME_NOT_VALID for a null or empty name, and SOURCE_NOT_FOUND when apiService knows
	 * no source by that name.
	 */
	private ApiSource getApiSource(String apiName) {
		ErrorMessage.throwIf(
			apiName == null || apiName.isEmpty(),
			() -> ErrorMessage.Api.NAME_NOT_VALID
		);
		ApiSource apiSource = apiService.getApiSource(apiName);
		ErrorMessage.throwIf(
			apiSource == null,
			() -> ErrorMessage.Api.SOURCE_NOT_FOUND
		);
		return apiSource;
	}
	
	/**
	 * A new client is built for every call, so proxy, timeout and TLS settings never carry over
	 * between requests.
	 */
	private OkHttpClient getClient(ApiConsumerRequest request, boolean isHttps) {
		OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
		
		ApiConsumerRequest.RequestProxy proxy = request.getProxy();
		if (proxy != null) {
			builder.proxy(proxy.getProxy());
			if (proxy.getAuthorization() != null) {
				builder.proxyAuthenticator(new Authenticator() {
					@Override
					public Request authenticate(Route route, Response response) throws IOException {
						// Returning null tells OkHttp to give up. This stops an endless retry loop
						// when the proxy rejects credentials that were already sent.
						if (response.request().header("Proxy-Authorization") != null) {
							return null;
						}
						return response.request().newBuilder()
								.header("Proxy-Authorization", proxy.getAuthorization())
								.build();
					}
				});
			}
		}
		
		this.prepareTimeout(builder, request);
		// The branch follows the scheme of the built URL. Only the SSL options apply to an https
		// URL, and only the redirect and socket options apply otherwise.
		if (isHttps) {
			this.prepareHttps(builder, request);
		} else {
			this.prepareHttp(builder, request);
		}
		
		return builder.build();
	}
	
	/**
	 * All timeouts are taken as seconds; a null value leaves OkHttp's default in place.
	 */
	private void prepareTimeout(OkHttpClient.Builder builder, ApiConsumerRequest request) {
		if (request.getConnectTimeout() != null) {
			builder.connectTimeout(request.getConnectTimeout(), TimeUnit.SECONDS);
		}
		if (request.getCallTimeout() != null) {
			builder.callTimeout(request.getCallTimeout(), TimeUnit.SECONDS);
		}
		if (request.getReadTimeout() != null) {
			builder.readTimeout(request.getReadTimeout(), TimeUnit.SECONDS);
		}
		if (request.getWriteTimeout() != null) {
			builder.writeTimeout(request.getWriteTimeout(), TimeUnit.SECONDS);
		}
	}
	
	private void prepareHttp(OkHttpClient.Builder builder, ApiConsumerRequest request) {
		if (request.getFollowRedirect() != null) {
			builder.followRedirects(request.getFollowRedirect());
		}
		if (request.getSocketFactory() != null) {
			builder.socketFactory(request.getSocketFactory());
		}
	}
	
	private void prepareHttps(OkHttpClient.Builder builder, ApiConsumerRequest request) {
		if (request.getFollowSslRedirects() != null) {
			builder.followSslRedirects(request.getFollowSslRedirects());
		}
		if (request.getSslSocketFactory() != null) {
			builder.sslSocketFactory(request.getSslSocketFactory(), request.getX509TrustManager());
		}
	}
	
	private void prepareUrl(Request.Builder builder, ApiSource apiSource, ApiConsumerRequest input) {
		String url = input.getUrl();		
		if (url == null) {
			url = apiSource.getBaseUrl() + input.getPath();
		}
		Map<String, List<String>> queryParams = input.getQueryParams();
		if (queryParams != null) {
			HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
			for (Entry<String, List<String>> entry : queryParams.entrySet()) {
				for (String value : entry.getValue()) {
					urlBuilder.addQueryParameter(entry.getKey(), value);
				}
			}
			url = urlBuilder.build().toString();
		}
		String queryString = input.getQueryString();
		if (queryString != null && !queryString.isEmpty()) {
			// '&' is used when a '?' is already present, for example after queryParams were added,
			// otherwise '?' starts the query.
			url += (url.indexOf("?") == -1 ? "?" : "&") + queryString;
		}
		builder.url(url);
	}
	
	private void prepareHeader(Request.Builder builder, ApiConsumerRequest input) {
		Map<String, List<String>> headers = input.getHeaders();
		if (headers != null) {
			for (Entry<String, List<String>> entry : headers.entrySet()) {
				for (String value : entry.getValue()) {
					builder.addHeader(entry.getKey(), value);
				}
			}
		}		
	}
	
	/**
	 * A missing method is written back into input as GET. Headers added later with header()
	 * replace any same-named header that came from the input's headers.
	 */
	private Request getRequest(ApiSource apiSource, ApiConsumerRequest input) {
		if (input.getMethod() == null) {
			input.setMethod(HttpMethod.GET);
		}
		Request.Builder builder = new Request.Builder();
		this.prepareUrl(builder, apiSource, input);
		this.prepareHeader(builder, input);
		ApiHeaderName apiHeader = apiService.getApiHeaderName();
		builder
		.method(input.getMethod().name(), input.getBody())
		.header(apiHeader.getFrom(), apiService.getApiName());
		// A non-empty token is sent as is. Otherwise the secret is required, and a signature plus
		// timestamp are sent instead.
		String token = input.getToken() != null ? input.getToken() : "";
		if (!token.isEmpty()) {
			builder.header(apiHeader.getToken(), token);
		} else {
			String secret = ObjectHelper.useOrDefault(apiSource.getSecret(), "");
			ErrorMessage.throwIf(
				secret.isEmpty(),
				() -> ErrorMessage.Api.SOURCE_SECRET_REQUIRED
			);
			// The digest algorithm comes from the source, passed through ApiHelper.fixDigest with
			// a null second argument.
			String digest = ApiHelper.fixDigest(apiSource.getDigest(), null);
			String timestamp = "" + TimeHelper.currentEpochMillis();
			// The timestamp is epoch millis as text. With secret "s", api name "a" and time
			// 1700000000000, the digest input is "sa1700000000000", as the provider checks it.
			String signature = FrameworkHelper.digest(digest, secret + apiService.getApiName() + timestamp);
			builder
			.header(apiHeader.getSignature(), signature)
			.header(apiHeader.getTimestamp(), timestamp);			
		}
		return builder.build();
	}
	
}

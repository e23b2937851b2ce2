/*
 * Sends outgoing HTTP calls to named API sources using OkHttp. call resolves the ApiSource and
 * builds the Request: the URL, query parameters and headers, a from header, and either a token
 * header or a timestamp signature made from the source secret. It then builds a fresh client with
 * proxy, timeout and scheme-specific options, executes it synchronously and copies the result
 * before closing the response. token either delegates to an optional getter or fetches the
 * source's consumer URL through call itself. afterPropertiesSet must run before use.
 */
package net.alsazo.springboot.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.util.FrameworkUtil;
import net.alsazo.springboot.util.TimeUtil;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpMethod;
import org.springframework.util.Assert;

public class ApiConsumerServiceImpl implements ApiConsumerService, InitializingBean {

	private DataMapper dataMapper;
	
	private ApiService apiService;
	
	private ApiConsumerTokenGetter apiConsumerTokenGetter;
	
	public ApiConsumerServiceImpl setDataMapper(final DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}
	
	public ApiConsumerServiceImpl setApiService(final ApiService apiService) {
		this.apiService = apiService;
		return this;
	}
	
	public ApiConsumerServiceImpl setApiConsumerTokenGetter(final ApiConsumerTokenGetter apiConsumerTokenGetter) {
		this.apiConsumerTokenGetter = apiConsumerTokenGetter;
		return this;
	}

	/**
	 * On an instance built by hand this must still be called; otherwise dataMapper stays null
	 * unless it was set, and token needs it to decode the reply.
	 */
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(apiService, "apiService is required");
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
	}

	@Override
	public String token(String apiName) {
		ApiSource apiSource = getApiSource(apiName);
		// A configured getter takes over completely, and the consumer-URL request below is then
		// never made.
		if (apiConsumerTokenGetter != null) {
			return apiConsumerTokenGetter.getApiConsumerToken(apiSource);
		}
		String tokenUrl = FrameworkUtil.getOrDefault(apiSource.getConsumerUrl(), "").trim();
		ApiHelper.throwIfTrue(tokenUrl.isEmpty(), ApiHelper.Error.TOKEN_URL_REQUIRED);
		// The token request carries no token, so getRequest signs it with the source secret; no
		// method is set, so it becomes a GET.
		ApiConsumerRequest request = ApiConsumerRequest.create().setUrl(tokenUrl).setApiName(apiSource.getApiName());
		ApiConsumerResponse response = call(request);
		// Any status other than 200, including other 2xx codes, fails with a message built from
		// the code and the body decoded in the platform charset.
		ApiHelper.throwIfTrue(200 != response.getCode(), Message.of("HTTP-" + response.getCode(), new String(response.getBody())));
		// Expects a JSON envelope whose data field is the token string; a body without a status
		// field yields null.
		return response.getBodyAsData(dataMapper, String.class);
	}
	
	@Override
	public ApiConsumerResponse call(ApiConsumerRequest input) {
		// Runs before the try, so lookup failures propagate directly rather than through
		// FrameworkUtil.exception.
		ApiSource apiSource = getApiSource(input.getApiName());
		Response response = null;
		try {
			Request request = getRequest(apiSource, input);
			// The URL scheme decides whether the http or the https options are applied.
			OkHttpClient client = getClient(input, request.url().isHttps());
			Call call = client.newCall(request);
			response = call.execute();
			// The response is copied before finally closes it, which keeps the body bytes
			// available to the caller.
			return new ApiConsumerResponse(response);
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		} finally {
			close(response);
		}
	}
	
	/**
	 * Closes the body and the response separately and ignores errors from each, so a failed body
	 * close neither skips the response close nor replaces an exception already in flight.
	 */
	private void close(Response response) {
		if (response != null) {
			try {
				response.body().close();
			} catch (Exception e) {}
			try {
				response.close();
			} catch (Exception e) {}
		}
	}
	
	private ApiSource getApiSource(String apiName) {
		ApiHelper.throwIfTrue(apiName == null || apiName.isEmpty(), ApiHelper.Error.NAME_NOT_VALID);
		ApiSource apiSource = apiService.getApiSource(apiName);
		ApiHelper.throwIfTrue(apiSource == null, ApiHelper.Error.SOURCE_NOT_FOUND);
		return apiSource;
	}
	
	private OkHttpClient getClient(ApiConsumerRequest request, boolean isHttps) {
		// A new base client is created on every call, so connection pools are not shared between
		// calls.
		OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
		
		final ApiConsumerRequest.RequestProxy proxy = request.getProxy();
		if (proxy != null) {
			builder.proxy(proxy.getProxy());
			if (proxy.getAuthorization() != null) {
				// OkHttp calls this when the proxy asks for credentials, and it replays the
				// request with the configured value.
				builder.proxyAuthenticator(new Authenticator() {
					@Override
					public Request authenticate(Route route, Response response) throws IOException {
						return response.request().newBuilder().header("Proxy-Authorization", proxy.getAuthorization()).build();
					}
				});
			}
		}
		
		prepareTimeout(builder, request);
		if (isHttps) {
			prepareHttps(builder, request);
		} else {
			prepareHttp(builder, request);
		}
		return builder.build();
	}
	
	/**
	 * Values are whole seconds, e.g. a readTimeout of 30 becomes 30 s, and a null value leaves
	 * OkHttp's default in place.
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
			// OkHttp requires a non-null trust manager in this call, so an SSL socket factory must
			// come with a matching trust manager.
			builder.sslSocketFactory(request.getSslSocketFactory(), request.getX509TrustManager());
		}
	}
	
	private void prepareUrl(Request.Builder builder, ApiSource apiSource, ApiConsumerRequest input) {
		String url = input.getUrl();
		if (url == null) {
			// Path must be set when url is null, since string concatenation would otherwise append
			// the text 'null'.
			url = apiSource.getBaseUrl() + input.getPath();
		}
		
		Map<String, List<String>> queryParams = input.getQueryParams();
		if (queryParams != null) {
			// HttpUrl.parse returns null for text it cannot parse, such as a URL without an http
			// or https scheme, and the following call then throws NullPointerException.
			HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
			for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
				for (String value : entry.getValue()) {
					urlBuilder.addQueryParameter(entry.getKey(), value);
				}
			}
			url = urlBuilder.build().toString();
		}
		
		String queryString = input.getQueryString();
		if (queryString != null && !queryString.isEmpty()) {
			// The separator depends on whether any '?' already appears in the URL text.
			url += (url.indexOf("?") == -1 ? "?" : "&") + queryString;
		}
		
		builder.url(url);
	}

	private void prepareHeader(Request.Builder builder, ApiConsumerRequest input) {
		Map<String, List<String>> headers = input.getHeaders();
		if (headers != null) {
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				for (String value : entry.getValue()) {
					builder.addHeader(entry.getKey(), value);
				}
			}
		}
	}
	
	private Request getRequest(ApiSource apiSource, ApiConsumerRequest input) {
		if (input.getMethod() == null) {
			input.setMethod(HttpMethod.GET);
		}
		Request.Builder builder = new Request.Builder();
		prepareUrl(builder, apiSource, input);
		// Caller headers go in first; the header() calls that follow replace same-named entries,
		// so the from, token, signature and timestamp headers always take the service's values.
		prepareHeader(builder, input);
		
		ApiHeader apiHeader = apiService.getApiHeader();
		// The from header always carries this service's own API name, not the target's.
		builder.method(input.getMethod().name(), input.getBody())
			.header(apiHeader.getFromHeader(), apiService.getApiName());
		
		// A null token counts as empty and switches the request to signature mode.
		String token = (input.getToken() != null ? input.getToken() : "");
		if (!token.isEmpty()) {
			builder.header(apiHeader.getTokenHeader(), token);
		} else {
			String secret = FrameworkUtil.getOrDefault(apiSource.getSecret(), "");
			ApiHelper.throwIfTrue(secret.isEmpty(), ApiHelper.Error.TOKEN_SECRET_REQUIRED);
			// The algorithm comes from ApiHelper.fixDigest, given the source's digest and the
			// service default.
			String digest		= ApiHelper.fixDigest(apiSource.getDigest(), apiService.getDefaultDigest());
			String timestamp	= TimeUtil.currentEpochMillis() + "";
			// The signature is the digest of the secret followed by the timestamp text; e.g.
			// secret 's' at epoch millis 1000 is hashed as 's1000'.
			String signature	= FrameworkUtil.digest(digest, secret + timestamp);
			builder.header(apiHeader.getSignatureHeader(), signature)
				.header(apiHeader.getTimestampHeader(), timestamp);
		}
		
		return builder.build();
	}

}

/*
 * Static helpers that obtain an ApiAccess for an API source and check it against the incoming
 * request. getRemoteApiAccess uses a configured ApiAccessRemoteService if there is one. Otherwise
 * prepareApiAccessRequest builds a signed empty POST, OkHttp sends it, getApiAccess unpacks the
 * JSON reply, and close releases the response. Failures become a ResultException whose code is the
 * processor's API type, a dash and a two-digit code. setUserAgent and setRemoteHost record request
 * values in the access under "agent" and "host", which isAgentValid and isHostValid later compare.
 */
package net.alsazo.springboot.api.processor;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.api.ApiAccess;
import net.alsazo.springboot.api.ApiAccessRemoteService;
import net.alsazo.springboot.api.ApiHeader;
import net.alsazo.springboot.api.ApiParameter;
import net.alsazo.springboot.api.ApiProcessor;
import net.alsazo.springboot.api.ApiRequest;
import net.alsazo.springboot.api.ApiService;
import net.alsazo.springboot.api.ApiSource;
import net.alsazo.springboot.exception.ResultException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.util.FrameworkUtil;
import net.alsazo.springboot.util.TimeUtil;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.util.Assert;

final class ProcessorHelper {
		
	private static final Logger log = LoggerFactory.getLogger(ProcessorHelper.class);
	
	private ProcessorHelper() {}
	
	/*
	 * ================================================================================
	 * Type Reference
	 * ================================================================================
	 */
	
	final static class TypeRef {
		
		private TypeRef() {}
		
		/**
		 * The anonymous TypeReference subclass keeps the generic List<Message> type, so the error
		 * array is read as Message objects and not as raw maps.
		 */
		final static TypeReference<List<Message>> ERROR_LIST = new TypeReference<List<Message>>() {};
	}
	
	/*
	 * ================================================================================
	 * Internal Method
	 * ================================================================================
	 */
	
	private static void close(Response response) {
		// response is still null when preparing or executing the request failed. The body and the
		// response are closed in separate try blocks so that a failure in the first does not skip
		// the second, and neither escapes the finally block.
		if (response != null) {
			try {
				response.body().close();
			} catch (Exception ignore) {
			}
			try {
				response.close();
			} catch (Exception ignore) {
			}
		}
	}
	
	private static ApiAccess getApiAccess(final DataMapper dataMapper, final Response response) throws Exception {
		final int status = response.code();
		final ResponseBody body = response.body();
		// Only status 200 is accepted. For example, a 401 reply becomes "HTTP-401", which the
		// caller logs and reports as code 89.
		if (HttpStatus.OK.value() != status) {
			throw new Exception("HTTP-" + status);
		}
		final JsonNode data = dataMapper.read(body.byteStream(), JsonNode.class);
		// The reply is an envelope with status, error and data members. A status of 1 marks
		// failure, and any other status value goes on to read data.
		final int rstat = data.get("status").asInt();
		if (1 == rstat) {
			String errmsg = "REQ-00";
			// The last message in the error list is reported. For [{A1, x}, {B2, y}] the text is
			// "B2: y", and a null or empty list keeps "REQ-00".
			final List<Message> errors = dataMapper.copy(data.get("error"), TypeRef.ERROR_LIST);
			if (errors != null && !errors.isEmpty()) {
				final Message ssem = errors.get(errors.size() - 1);
				errmsg = ssem.getCode() + ": " + ssem.getText();
			}
			throw new Exception(errmsg);
		}
		return dataMapper.copy(data.get("data"), ApiAccess.class);
	}
	
	/*
	 * ================================================================================
	 * Package Method
	 * ================================================================================
	 */
	
	
	/**
	 * Throw if condition is true
	 * 
	 * @param processor The ApiProcessor
	 * @param errorCode The error code
	 * @param condition The condition
	 * 
	 * @throws Exception
	 */
	static <T> T throwIfTrue(final ApiProcessor processor, final String errorCode, final boolean condition) throws Exception {
		// The generic return type lets a caller write "return throwIfTrue(p, code, true)" in a
		// method of any object type. When the condition is false it returns null. The error code
		// is the API type, a dash and errorCode, for example "ABC-81".
		if (condition) {
			throw new ResultException(Result.error(processor.getApiType() + "-" + errorCode));
		}
		return null;
	}
	
	private static Request prepareApiAccessRequest(
		final ApiProcessor apiProcessor, 
		final ApiService apiService, 
		final ApiSource apiSource,
		final ApiParameter apiParameter
	) throws Exception {
		// The checks run in order and the first to fail wins: a missing name gives 81, a blank URL
		// gives 82 and an empty secret gives 83.
		final String apiName = (apiSource.getApiName() != null ? apiSource.getApiName() : "");
		throwIfTrue(apiProcessor, "81", apiName.isEmpty());
		
		final ApiHeader apiHeader = apiService.getApiHeader();
		final String url = ((String)FrameworkUtil.getOrDefault(apiSource.getAccessUrl(), "")).trim();
		throwIfTrue(apiProcessor, "82", url.isEmpty());
		
		final String secret = FrameworkUtil.getOrDefault(apiSource.getSecret(), "");
		throwIfTrue(apiProcessor, "83", secret.isEmpty());
		
		// The POST has an empty body, so everything the remote side needs is sent in headers.
		final Request.Builder builder = new Request.Builder()
		.url(url)
		.post(RequestBody.create(new byte[0]));
		
		final ApiRequest apiRequest = FrameworkUtil.getOrDefault(apiParameter.getApiRequest(), new ApiRequest());
		final Map<String, List<String>> headers = apiRequest.getHeaders();
		if (headers != null) {
			// Only the first value of each incoming header is forwarded, and headers with empty
			// lists are skipped, as are Host and Accept-Encoding, which the client sets itself.
			// header() replaces same-named entries, so the from, signature and timestamp headers
			// set below override any forwarded ones.
			for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
				if (entry.getValue() != null && !entry.getValue().isEmpty()
					&& !"Host".equalsIgnoreCase(entry.getKey())
					&& !"Accept-Encoding".equalsIgnoreCase(entry.getKey())) {
					builder.header(entry.getKey(), entry.getValue().get(0));
				}
			}
		}
		
		builder.header(apiHeader.getFromHeader(), apiParameter.getInternalId());
				
		// The digest algorithm name is trimmed and upper-cased. A blank value falls back to the
		// service's default digest.
		String digest = ((String)FrameworkUtil.getOrDefault(apiSource.getDigest(), "")).trim().toUpperCase();
		if (digest.isEmpty()) {
			digest = apiService.getDefaultDigest();
		}
		final String timestamp = "" + TimeUtil.currentEpochMillis();
		// The signature is the digest of the secret followed by the epoch-millisecond timestamp.
		// For example, secret "s" at time 1000 signs "s1000", which is why the same timestamp is
		// sent alongside it.
		final String signature = FrameworkUtil.digest(digest, secret + timestamp);
		
		builder.header(apiHeader.getSignatureHeader(), signature)
		.header(apiHeader.getTimestampHeader(), timestamp);
		
		return builder.build();
	}
	
	static ApiAccess getRemoteApiAccess(
		final ApiProcessor apiProcessor, 
		final ApiService apiService, 
		final ApiSource apiSource, 
		final ApiParameter apiParameter
	) throws Exception {
		final ApiAccessRemoteService apiAccessRemoteService = apiService.getApiAccessRemoteService();
		// When a remote service is configured, it replaces the HTTP call entirely, and any
		// exception it throws is logged and reported as code 80.
		if (apiAccessRemoteService != null) {
			try {
				return apiAccessRemoteService.getApiAccessRemote(apiSource, apiParameter);
			} catch (Exception e) {
				log.error("ApiRemoteAccess", e);
				return throwIfTrue(apiProcessor, "80", true);
			}
		}
		Response response = null;
		try {
			final Request request = prepareApiAccessRequest(apiProcessor, apiService, apiSource, apiParameter);
			final StringMap config = FrameworkUtil.getOrDefault(apiSource.getConfig(), new StringMap());
			// Timeouts are read from the source config in seconds: connect defaults to 10 and the
			// whole call to 30.
			final Integer connectTimeout = config.getValue(Integer.class, "ACCESS_TIMEOUT_CONNECT", 10);
			final Integer callTimeout = config.getValue(Integer.class, "ACCESS_TIMEOUT_CALL", 30);
			final OkHttpClient client = new OkHttpClient().newBuilder()
			.connectTimeout(connectTimeout , TimeUnit.SECONDS)
			.callTimeout(callTimeout, TimeUnit.SECONDS)
			.build();
			final Call call = client.newCall(request);
			response = call.execute();
			return getApiAccess(apiService.getDataMapper(), response);
		} catch (Exception e) {
			log.error("ProcessorHelper", e);
			return throwIfTrue(apiProcessor, "89", true);
		} finally {
			// This runs after getApiAccess has read the body, so closing here does not cut off
			// parsing.
			close(response);
		}
	}

	/**
	 * An empty stored agent yields false, so an access that never went through setUserAgent fails
	 * this check. The match is exact and case-sensitive.
	 */
	static boolean isAgentValid(final ApiParameter apiParameter, final ApiAccess apiAccess) {
		final ApiRequest apiRequest = FrameworkUtil.getOrDefault(apiParameter.getApiRequest(), new ApiRequest());
		final String userAgent = apiAccess.getAttribute(String.class, "agent", "");
		return (!userAgent.isEmpty() && userAgent.equals(apiRequest.getUserAgent()));
	}
	
	/**
	 * The same rule applies to the host: the value stored under "host" must be non-empty and
	 * exactly equal to the request's remote host.
	 */
	static boolean isHostValid(final ApiParameter apiParameter, final ApiAccess apiAccess) {
		final ApiRequest apiRequest = FrameworkUtil.getOrDefault(apiParameter.getApiRequest(), new ApiRequest());
		final String remoteHost = apiAccess.getAttribute(String.class, "host", "");
		return (!remoteHost.isEmpty() && remoteHost.equals(apiRequest.getRemoteHost()));
	}

	static ApiAccess setUserAgent(final ApiParameter apiParameter, final ApiAccess apiAccess) {
		final ApiRequest apiRequest = FrameworkUtil.getOrDefault(apiParameter.getApiRequest(), new ApiRequest());
		final String userAgent = apiRequest.getUserAgent() != null ? apiRequest.getUserAgent() : "";
		// Assert.hasLength throws IllegalArgumentException when the agent is missing or empty, so
		// no empty agent is ever stored.
		Assert.hasLength(userAgent, "UserAgent is required");
		apiAccess.setAttribute("agent", userAgent);
		return apiAccess;
	}
	
	static ApiAccess setRemoteHost(final ApiParameter apiParameter, final ApiAccess apiAccess) {
		final ApiRequest apiRequest = FrameworkUtil.getOrDefault(apiParameter.getApiRequest(), new ApiRequest());
		final String remoteHost = apiRequest.getRemoteHost() != null ? apiRequest.getRemoteHost() : "";
		// A missing or empty remote host throws IllegalArgumentException before the attribute is
		// written, so isHostValid never compares against an empty stored host.
		Assert.hasLength(remoteHost, "RemoteHost is required");
		apiAccess.setAttribute("host", remoteHost);
		return apiAccess;
	}
	
}

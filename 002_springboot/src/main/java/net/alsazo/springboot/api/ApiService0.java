/*
 * Static setup helpers fill in an ApiServiceImpl's settings and collaborators, and provide the
 * default remote call that fetches an ApiAccess from a provider. The prepare methods build the
 * processor map keyed by api type, check and store the Redis expiry settings and header names, and
 * install default lambdas for the REST client, api source lookup and remote access service only
 * when the service has none. The default remote access lambda builds a POST request to the
 * source's access URL and passes it to getApiAccess. getApiAccess calls the endpoint through the
 * service and, when the token is rejected, clears the stored token and retries once without it.
 * Keys builds the Redis key suffixes that ApiService1 reads and deletes.
 */
package net.alsazo.springboot.api;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.api.dto.ApiProviderDto;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.rest.RestClient;
import net.alsazo.springboot.rest.RestMethod;
import net.alsazo.springboot.rest.RestRequest;
import net.alsazo.springboot.rest.RestResponse;
import net.alsazo.springboot.rest.RestTimeout;

@Slf4j
final class ApiService0 {
    
	private ApiService0() {}
	
	/**
	 * Error codes meaning the sent token was rejected; getApiAccess retries without a token only
	 * when the first error message carries one of these codes.
	 */
	private static final List<String> API_TOKEN_RESET_ERROR_CODES = Arrays.asList(
		ErrorMessage.Api.TOKEN_EXPIRED.getCode(),
		ErrorMessage.Api.TOKEN_NOT_VALID.getCode(),
		ErrorMessage.Api.TOKEN_EMPTY.getCode()
	);
	
	static final class Keys {
		
		private Keys() {}
		
		/**
		 * Suffix of the cached ApiAccess entry, e.g. prefix "SVC" and key "abc" give
		 * "SVC-ACCESS-abc"; ApiService1 adds the Redis index prefix in front of it.
		 */
		static String access(final ApiServiceImpl<?> service, final String apiKey) {
			return service.redisPrefix + "-ACCESS-" + apiKey;
		}
		
		/**
		 * Same shape as access, with "-CONSUMER-" and a token in place of the api key.
		 */
		static String consumer(final ApiServiceImpl<?> service, final String token) {
			return service.redisPrefix + "-CONSUMER-" + token;
		}
		
	}
	
	/**
	 * Creates each processor class through its constructor that takes an ApiService, passing this
	 * service. When processorClasses is null the method does nothing and the current map is kept.
	 */
	static void prepareProcessors(final ApiServiceImpl<?> service) throws Exception {
		if (service.processorClasses != null) {
			// Clearing first lets a second run rebuild the map without clashing with the instances
			// from the earlier run.
			service.processors.clear();
			final Class<?>[] types = new Class<?>[]{ ApiService.class };
			for (final Class<? extends ApiProcessor> clazz : service.processorClasses) {
				final ApiProcessor processor = ObjectHelper.newInstance(clazz, types, new Object[]{ service });
				final ApiProcessor aproc = service.processors.get(processor.getApiType());
				// Two classes returning the same api type fail setup and both class names are
				// reported, instead of one silently replacing the other.
				if (aproc != null) {
					throw new Exception(
						"Duplicate processor, ApiType: " + processor.getApiType() + 
						" [" + aproc.getClass().getName() + " x " + processor.getClass().getName() + "]"
					);
				}
				service.processors.put(processor.getApiType(), processor);
			}
		}
	}
	
	/**
	 * With no expiry configured, defaults of 120, 300, 150 and 600 seconds are used for access
	 * null, access object, consumer null and consumer object.
	 */
	static void prepareRedisExpiry(final ApiServiceImpl<?> service) {
		final ApiRedisExpiry redisExpiry = ObjectHelper.useOrDefault(
			service.redisExpiry, 
			() -> new ApiRedisExpiry()
					.setAccessNull(120L)
					.setAccessObject(300L)
					.setConsumerNull(150L)
					.setConsumerObject(600L)
					.setUnit(TimeUnit.SECONDS)
		);
		// Each of the four durations must be present and at least 1 in the given unit, so a zero
		// or negative value fails setup.
		ErrorHelper.throwNull(redisExpiry.getUnit(), () -> "redisExpiry.unit required");
		ErrorHelper.throwIf(redisExpiry.getAccessObject() == null || redisExpiry.getAccessObject() < 1L,
			() -> StringHelper.format("Invalid redisExpiry.accessObject: {}", redisExpiry.getAccessObject()));
		ErrorHelper.throwIf(redisExpiry.getAccessNull() == null || redisExpiry.getAccessNull() < 1L,
			() -> StringHelper.format("Invalid redisExpiry.accessNull: {}", redisExpiry.getAccessNull()));
		ErrorHelper.throwIf(redisExpiry.getConsumerObject() == null || redisExpiry.getConsumerObject() < 1L,
			() -> StringHelper.format("Invalid redisExpiry.consumerObject: {}", redisExpiry.getConsumerObject()));
		ErrorHelper.throwIf(redisExpiry.getConsumerNull() == null || redisExpiry.getConsumerNull() < 1L,
			() -> StringHelper.format("Invalid redisExpiry.consumerNull: {}", redisExpiry.getConsumerNull()));
		service.redisExpiry = ApiRedisExpiry.unmodifiable(redisExpiry);
	}
	
	/**
	 * Every header name is trimmed, and a null, empty or blank one falls back to its default. For
	 * example "  X-Tok " becomes "X-Tok", while "   " becomes "Api-Token".
	 */
	static void prepareApiHeaderName(final ApiServiceImpl<?> service) {
		final ApiHeaderName headerName = ObjectHelper.useOrDefault(service.headerName, ApiHeaderName::new);
		
		final String token = ObjectHelper.useOrDefault(headerName.getToken(), "").trim();
		headerName.setToken(ObjectHelper.useOrElse(!token.isEmpty(), token, "Api-Token"));
		
		final String auth = ObjectHelper.useOrDefault(headerName.getAuth(), "").trim();
		headerName.setAuth(ObjectHelper.useOrElse(!auth.isEmpty(), auth, "Api-Auth"));
		
		final String type = ObjectHelper.useOrDefault(headerName.getType(), "").trim();
		headerName.setType(ObjectHelper.useOrElse(!type.isEmpty(), type, "Api-Type"));
		
		final String signature = ObjectHelper.useOrDefault(headerName.getSignature(), "").trim();
		headerName.setSignature(ObjectHelper.useOrElse(!signature.isEmpty(), signature, "Api-Signature"));
		
		final String timestamp = ObjectHelper.useOrDefault(headerName.getTimestamp(), "").trim();
		headerName.setTimestamp(ObjectHelper.useOrElse(!timestamp.isEmpty(), timestamp, "Api-Timestamp"));
		
		final String zoneOffset = ObjectHelper.useOrDefault(headerName.getZoneOffset(), "").trim();
		headerName.setZoneOffset(ObjectHelper.useOrElse(!zoneOffset.isEmpty(), zoneOffset, "Api-ZoneOffset"));
		
		final String from = ObjectHelper.useOrDefault(headerName.getFrom(), "").trim();
		headerName.setFrom(ObjectHelper.useOrElse(!from.isEmpty(), from, "Api-From"));
		
		final String data = ObjectHelper.useOrDefault(headerName.getData(), "").trim();
		headerName.setData(ObjectHelper.useOrElse(!data.isEmpty(), data, "Api-Data"));
		
		final String appId = ObjectHelper.useOrDefault(headerName.getAppId(), "").trim();
		headerName.setAppId(ObjectHelper.useOrElse(!appId.isEmpty(), appId, "Api-AppId"));
		
		service.headerName = ApiHeaderName.unmodifiable(headerName);
	}
	
	/**
	 * The default client reads REST_TIMEOUT_CONNECT and REST_TIMEOUT_READ from the api source's
	 * config as seconds, using 10 and 30 when they are absent.
	 */
	static void prepareApiRestClientCreator(final ApiServiceImpl<?> service) {
		if (service.apiRestClientCreator == null) {
			service.apiRestClientCreator = (apiSource, request) -> {
				final StringMap config = ObjectHelper.useOrDefault(apiSource.getConfig(), StringMap::new);
				final Long connect = config.valueOf(Long.class, "REST_TIMEOUT_CONNECT", 10L);
				final Long read = config.valueOf(Long.class, "REST_TIMEOUT_READ", 30L);
				return new RestClient()
					.setTimeout(
						new RestTimeout()
							.setTimeUnit(TimeUnit.SECONDS)
							.setConnect(connect)
							.setRead(read)
					);
			};
		}
	}
	
	static void prepareApiSourceService(final ApiServiceImpl<?> service) {
		if (service.apiSourceService == null) {
			service.apiSourceService = apiName -> {
				// An unknown api name makes the handler result null, so the lookup returns null
				// rather than an empty ApiSource.
				final ApiProviderDto apiProviderDto = service.apiHandler.getApiProvider(apiName);
				return (apiProviderDto != null) ? FrameworkHelper.defaultDataMapper().copy(apiProviderDto, ApiSource.class) : null;
			};
		}
	}
	
	@SuppressWarnings("unchecked")
	static void prepareApiAccessRemoteService(final ApiServiceImpl<?> service) {
		if (service.apiAccessRemoteService == null) {
			service.apiAccessRemoteService = (apiSource, apiParameter) -> {
				try {
					final String accessUrl = ObjectHelper.useOrDefault(apiSource.getAccessUrl(), "").trim();
					// A blank access URL fails with SOURCE_ACCESS_URL_REQUIRED, naming the api.
					ErrorMessage.throwIf(accessUrl.isEmpty(), () -> ErrorMessage.Api.SOURCE_ACCESS_URL_REQUIRED, apiSource::getApiName);
					// An access URL that is already HTTP is used as is; a relative one such as
					// "/access" is appended to the source's base URL.
					final String endpoint = ObjectHelper.callOrElse(
						StringHelper.isHttp(accessUrl), 
						() -> accessUrl, 
						() -> apiSource.getBaseUrl() + accessUrl
					);
					final StringMap config = ObjectHelper.useOrDefault(apiSource.getConfig(), StringMap::new);
					// The token service may implement either interface; each variable holds the
					// cast service only when it does, and null otherwise.
					final ApiTokenInternal apiTokenInternal = ObjectHelper.callIf(
						ObjectHelper.isInstance(ApiTokenInternal.class, service.apiTokenService), 
						() -> (ApiTokenInternal)service.apiTokenService
					);
					final ApiTokenSysParam apiTokenSysParam = ObjectHelper.callIf(
						ObjectHelper.isInstance(ApiTokenSysParam.class, service.apiTokenService), 
						() -> (ApiTokenSysParam)service.apiTokenService
					);
					
					// The USE_API_TOKEN_IN_PROCESSOR config entry overrides the token service's
					// own flag. A token is still fetched only when the service implements
					// ApiTokenSysParam; otherwise apiToken stays null.
					final boolean useApiTokenInProcessor = config.valueOf(Boolean.class, "USE_API_TOKEN_IN_PROCESSOR",
							(apiTokenInternal != null) && apiTokenInternal.isUseApiTokenInProcessor()) && (apiTokenSysParam != null);
					final String apiToken = ObjectHelper.callIf(
						useApiTokenInProcessor, 
						() -> apiTokenSysParam.getSysParamApiToken(apiSource.getApiName())
					);
					
					final ApiRequest apiRequest = ObjectHelper.useOrDefault(apiParameter.getApiRequest(), ApiRequest::new);
					
					// The outgoing POST carries the incoming request's headers.
					final RestRequest restRequest = new RestRequest()
						.setMethod(RestMethod.POST)
						.setUrl(endpoint)
						.setHeaders(apiRequest.getHeaders());
					
					return getApiAccess(service, apiTokenSysParam, apiSource, restRequest, apiToken);			
				} catch (Exception e) {
					// Any failure, including the checks above, leaves the lambda as a
					// ResultRuntimeException.
					throw ResultRuntimeException.of(e);
				}
			};
		}
	}
	
	@SuppressWarnings("unchecked")
	private static ApiAccess getApiAccess(
		final ApiServiceImpl<?> service,
		final ApiTokenSysParam apiTokenSysParam,
		final ApiSource apiSource,
		final RestRequest restRequest,
		final String apiToken	
	) {
		final DataMapper dataMapper = FrameworkHelper.defaultDataMapper();
		final boolean debug = Boolean.TRUE.equals(service.debug);
		// Debug logging builds its JSON text lazily, so nothing is serialized unless the message
		// is actually written.
		ObjectHelper.runIf(debug, () -> {
			log.info("{}", StringHelper.lazy(() -> StringHelper.format("GetApiAccess-ApiSource: {}", dataMapper.writeAsString(apiSource, 0))));
			log.info("{}", StringHelper.lazy(() -> StringHelper.format("GetApiAccess-Request: {}", dataMapper.writeAsString(restRequest, 0))));
		});
		
		// callApiEndpoint throws on a transport error or a non-OK status, so only successful HTTP
		// responses reach body parsing below.
		final RestResponse restResponse1 = callApiEndpoint(service, apiSource, restRequest, apiToken);
		ObjectHelper.runIf(
			debug, () -> log.info("{}", StringHelper.lazy(() -> StringHelper.format("GetApiAccess-Response-1: {}-{}", 
			restResponse1.getStatus(), restResponse1.getBodyAsString())))
		);
		
		final Result result1 = restResponse1.getBodyAsResult(ApiAccess.class);
		if (Result.Status.ERROR == result1.getStatus()) {
			final List<Message> errors = result1.getError();
			// Only the first error message decides whether the retry applies.
			final Message error = ObjectHelper.callIf((errors != null) && !errors.isEmpty(), () -> errors.get(0));
			// Token rejected: clear the stored token and retry once without it
			if (error != null && API_TOKEN_RESET_ERROR_CODES.contains(error.getCode())) {
				// The stored token is cleared so later calls do not resend the rejected one. A
				// second failure is thrown without a further retry.
				ObjectHelper.runIf(apiTokenSysParam != null, 
					() -> apiTokenSysParam.updateSysParamApiToken(apiSource.getApiName(), null));
				final RestResponse restResponse2 = callApiEndpoint(service, apiSource, restRequest, null);
				ObjectHelper.runIf(
					debug, () -> log.info("{}", StringHelper.lazy(() -> StringHelper.format("GetApiAccess-Response-2: {}-{}", 
						restResponse2.getStatus(), restResponse2.getBodyAsString())))
				);
				final Result result2 = restResponse2.getBodyAsResult(ApiAccess.class);
				ErrorHelper.throwIf(Result.Status.ERROR == result2.getStatus(), () -> ResultRuntimeException.of(result2));
				return (ApiAccess)result2.getData();
			}
			// Any other error result is thrown unchanged as a ResultRuntimeException.
			throw ResultRuntimeException.of(result1);
		}
		return (ApiAccess)result1.getData();
	}
	
	private static RestResponse callApiEndpoint(
		final ApiServiceImpl<?> service,
		final ApiSource apiSource, 
		final RestRequest restRequest,
		final String apiToken
	) {
		final RestResponse restResponse = service.callApiEndpoint(apiSource, restRequest, apiToken);
		// Error and non-OK responses are turned into exceptions here, so callers always receive a
		// usable response.
		return restResponse.throwError().throwNotOK();
	}
	
}

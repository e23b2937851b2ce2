/*
 * Static helpers that finish setting up an ApiServiceImpl: each prepare method reads and writes
 * the service's fields, filling defaults and checking values. The remote-access default calls the
 * source's access URL and returns the ApiAccess in the response body. If the first error has a
 * token reset code, it clears the stored token and retries once without a token. The defaults for
 * sources and remote access read service fields only when invoked, not when installed.
 */
package net.alsazo.springboot.api;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ApiService0 {

	private ApiService0() {}
	
	// Error codes that cause the stored API token to be reset and the call retried
	private static final List<String> API_TOKEN_RESET_ERROR_CODES = Arrays.asList(
		ErrorMessage.Api.TOKEN_EXPIRED.getCode(),
		ErrorMessage.Api.TOKEN_NOT_VALID.getCode(),
		ErrorMessage.Api.TOKEN_EMPTY.getCode()
	);
	
	private static final Logger log = LoggerFactory.getLogger(ApiService0.class);
	
	/**
	 * Builds cache key strings. Prefix "P" with key "k" gives "P-ACCESS-k"; consumer keys use
	 * "-CONSUMER-" and a token.
	 */
	static final class Keys {
		private Keys() {}
		
		static String access(ApiServiceImpl<?> service, String apiKey) {
			return service.redisPrefix + "-ACCESS-" + apiKey;
		}
		
		static String consumer(ApiServiceImpl<?> service, String token) {
			return service.redisPrefix + "-CONSUMER-" + token;		
		}
	}
	
	/**
	 * Creates each processor through its constructor taking ApiService, passing the service
	 * itself. Each is keyed by getApiType. A null class list returns without clearing the map. A
	 * duplicate type throws with both class names, and processors added before it stay in the map.
	 */
	static void prepareProcessors(ApiServiceImpl<?> service) throws Exception {
		if (service.processorClasses == null) {
			return;
		}
		service.processors.clear();
		Class<?>[] types = {ApiService.class};
		for (Class<? extends ApiProcessor> clazz : service.processorClasses) {
			ApiProcessor processor = (ApiProcessor) ObjectHelper.newInstance(clazz, types, new Object[] {service});
			ApiProcessor aproc = service.processors.get(processor.getApiType());
			if (aproc != null) {
				throw new Exception("Duplicate processor, ApiType: " + processor.getApiType() + " [" + aproc.getClass().getName() + " x " + processor.getClass().getName() + "]");
			}
			service.processors.put(processor.getApiType(), processor);			
		}
	}
	
	/**
	 * Defaults apply only when no expiry object is configured. A configured one is checked but not
	 * filled, so one missing or zero duration throws. The result is stored as an unmodifiable
	 * copy.
	 */
	static void prepareRedisExpiry(ApiServiceImpl<?> service) {
		ApiRedisExpiry redisExpiry = service.redisExpiry;
		if (redisExpiry == null) {
			redisExpiry = new ApiRedisExpiry()
				.setAccessNull(120L) 		// 120 detik
				.setAccessObject(300L) 		// 300 detik (5 menit)
				.setConsumerNull(150L) 		// 150 detik
				.setConsumerObject(600L) 	// 600 detik (10 menit)
				.setUnit(TimeUnit.SECONDS);
		}
		ErrorHelper.throwNull(redisExpiry.getUnit(), "redisExpiry.unit required");
		ErrorHelper.throwIf(redisExpiry.getAccessObject() == null || redisExpiry.getAccessObject() < 1, "Invalid redisExpiry.accessObject: {}", redisExpiry.getAccessObject());
		ErrorHelper.throwIf(redisExpiry.getAccessNull() == null || redisExpiry.getAccessNull() < 1, "Invalid redisExpiry.accessNull: {}", redisExpiry.getAccessNull());
		ErrorHelper.throwIf(redisExpiry.getConsumerObject() == null || redisExpiry.getConsumerObject() < 1, "Invalid redisExpiry.consumerObject: {}", redisExpiry.getConsumerObject());
		ErrorHelper.throwIf(redisExpiry.getConsumerNull() == null || redisExpiry.getConsumerNull() < 1, "Invalid redisExpiry.consumerNull: {}", redisExpiry.getConsumerNull());
		service.redisExpiry = ApiRedisExpiry.unmodifiable(redisExpiry);
	}
	
	/**
	 * Each header name is trimmed, and a null or blank one takes its "Api-" default. So " X-Auth "
	 * becomes "X-Auth" and "  " becomes "Api-Auth". ApiPrimary.parse reads these names, so this
	 * must run first.
	 */
	static void prepareApiHeaderName(ApiServiceImpl<?> service) {
		ApiHeaderName headerName = (ApiHeaderName) ObjectHelper.useOrDefault(service.headerName, ApiHeaderName::new);
		String token = ((String) ObjectHelper.useOrDefault(headerName.getToken(), "")).trim();
		headerName.setToken((String) ObjectHelper.useOrElse(!token.isEmpty(), token, "Api-Token"));
		String auth = ((String) ObjectHelper.useOrDefault(headerName.getAuth(), "")).trim();
		headerName.setAuth((String) ObjectHelper.useOrElse(!auth.isEmpty(), auth, "Api-Auth"));
		String type = ((String) ObjectHelper.useOrDefault(headerName.getType(), "")).trim();
		headerName.setType((String) ObjectHelper.useOrElse(!type.isEmpty(), type, "Api-Type"));
		String signature = ((String) ObjectHelper.useOrDefault(headerName.getSignature(), "")).trim();
		headerName.setSignature((String) ObjectHelper.useOrElse(!signature.isEmpty(), signature, "Api-Signature"));
		String timestamp = ((String) ObjectHelper.useOrDefault(headerName.getTimestamp(), "")).trim();
		headerName.setTimestamp((String) ObjectHelper.useOrElse(!timestamp.isEmpty(), timestamp, "Api-Timestamp"));
		String zoneOffset = ((String) ObjectHelper.useOrDefault(headerName.getZoneOffset(), "")).trim();
		headerName.setZoneOffset((String) ObjectHelper.useOrElse(!zoneOffset.isEmpty(), zoneOffset, "Api-ZoneOffset"));
		String from = ((String) ObjectHelper.useOrDefault(headerName.getFrom(), "")).trim();
		headerName.setFrom((String) ObjectHelper.useOrElse(!from.isEmpty(), from, "Api-From"));
		String data = ((String) ObjectHelper.useOrDefault(headerName.getData(), "")).trim();
		headerName.setData((String) ObjectHelper.useOrElse(!data.isEmpty(), data, "Api-Data"));
		String appId = ((String) ObjectHelper.useOrDefault(headerName.getAppId(), "")).trim();
		headerName.setAppId((String) ObjectHelper.useOrElse(!appId.isEmpty(), appId, "Api-AppId"));		
		service.headerName = ApiHeaderName.unmodifiable(headerName);
	}
	
	/**
	 * The default builds a new client per call, with timeouts in seconds taken from the source
	 * config. Without REST_TIMEOUT_CONNECT and REST_TIMEOUT_READ they are 10 and 30.
	 */
	static void prepareApiRestClientCreator(ApiServiceImpl<?> service) {
		if (service.apiRestClientCreator == null) {
			service.apiRestClientCreator = (apiSource, request) -> {
				StringMap config = (StringMap) ObjectHelper.useOrDefault(apiSource.getConfig(), StringMap::new);
				Long connect = config.valueOf(Long.class, "REST_TIMEOUT_CONNECT", 10L);
				Long read = config.valueOf(Long.class, "REST_TIMEOUT_READ", 30L);
				return new RestClient().setTimeout(new RestTimeout().setTimeUnit(TimeUnit.SECONDS).setConnect(connect).setRead(read));						
			};
		}
	}
	
	/**
	 * The default looks the provider up through apiHandler and copies it into an ApiSource. It
	 * returns null when none is found.
	 */
	static void prepareApiSourceService(ApiServiceImpl<?> service) {
		if (service.apiSourceService == null) {
			service.apiSourceService = (apiName) -> {
				ApiProviderDto apiProviderDto = service.apiHandler.getApiProvider(apiName);
				return apiProviderDto != null ? FrameworkHelper.defaultDataMapper().copy(apiProviderDto, ApiSource.class) : null;
			};
		}
	}

	static void prepareApiAccessRemoteService(ApiServiceImpl<?> service) {
		if (service.apiAccessRemoteService == null) {
			service.apiAccessRemoteService = (apiSource, apiParameter) -> {
				try {
					String accessUrl = ((String) ObjectHelper.useOrDefault(apiSource.getAccessUrl(), "")).trim();
					ErrorMessage.throwIf(accessUrl.isEmpty(), ErrorMessage.Api.SOURCE_ACCESS_URL_REQUIRED, apiSource.getApiName());
					
					
					// An http URL is used as is; a relative path is appended to the base URL, so
					// base B and "/access" give "B/access".
					String endpoint = (String) ObjectHelper.callOrElse(
						StringHelper.isHttp(accessUrl),
						() -> accessUrl, 
						() -> apiSource.getBaseUrl() + accessUrl
					);
					
					StringMap config = (StringMap) ObjectHelper.useOrDefault(apiSource.getConfig(), StringMap::new);

					// Each cast happens only when the token service implements that interface;
					// otherwise the variable is null.
					ApiTokenInternal apiTokenInternal = (ApiTokenInternal) ObjectHelper.callIf(
						ObjectHelper.isInstance(ApiTokenInternal.class, service.apiTokenService),
						() -> (ApiTokenInternal) service.apiTokenService
					);
					
					ApiTokenSysParam apiTokenSysParam = (ApiTokenSysParam) ObjectHelper.callIf(
						ObjectHelper.isInstance(ApiTokenSysParam.class, service.apiTokenService),
						() -> (ApiTokenSysParam) service.apiTokenService
					);

					// The config flag wins when present. Without it, the flag falls back to the
					// internal token service's setting. It is always false without an
					// ApiTokenSysParam, so getSysParamApiToken is never called on null.
					boolean useApiTokenInProcessor = config.valueOf(Boolean.class, "USE_API_TOKEN_IN_PROCESSOR", apiTokenInternal != null && apiTokenInternal.isUseApiTokenInProcessor()) && apiTokenSysParam != null;

					String apiToken = (String) ObjectHelper.callIf(
						useApiTokenInProcessor,
						() -> apiTokenSysParam.getSysParamApiToken(apiSource.getApiName())
					);
					

					// The original request's headers are forwarded to the access endpoint. If the
					// parameter holds no request, a new one is used in its place.
					ApiRequest apiRequest = ((ApiRequest) ObjectHelper.useOrDefault(apiParameter.getApiRequest(), ApiRequest::new));
					
					RestRequest restRequest = new RestRequest()
						.setMethod(RestMethod.POST)
						.setUrl(endpoint)
						.setHeaders(apiRequest.getHeaders());
					
					return getApiAccess(service, apiTokenSysParam, apiSource, restRequest, apiToken);					
				} catch (Exception e) {
					throw ResultRuntimeException.of(e);
				}
			};
		}
	}

	
	private static ApiAccess getApiAccess(ApiServiceImpl<?> service, ApiTokenSysParam apiTokenSysParam, ApiSource apiSource, RestRequest restRequest, String apiToken) {
		DataMapper dataMapper = FrameworkHelper.defaultDataMapper();
		// A null debug flag counts as off.
		boolean debug = Boolean.TRUE.equals(service.debug);
		ObjectHelper.runIf(debug, () -> {
			log.info("GetApiAccess-ApiSource: {}", dataMapper.writeAsString(apiSource, 0));
			log.info("GetApiAccess-Request: {}", dataMapper.writeAsString(restRequest, 0));
		});
		
		
		RestResponse restResponse1 = callApiEndpoint(service, apiSource, restRequest, apiToken);
		
		ObjectHelper.runIf(debug, () -> log.info("GetApiAccess-Response-1: {}-{}", restResponse1.getStatus(), restResponse1.getBodyAsString()));

		Result result1 = restResponse1.getBodyAsResult(ApiAccess.class);
		// Status 1 marks an error result; only the first error message decides whether to retry.
		if (1 == result1.getStatus()) {
			
			List<Message> errors = result1.getError();
			
			Message error = (Message) ObjectHelper.callIf(
				errors != null && !errors.isEmpty(), 
				() -> (Message) errors.get(0)
			);
			
			// Reset API token
			if (error != null && API_TOKEN_RESET_ERROR_CODES.contains(error.getCode())) {
				// RESET PARAMETER
				ObjectHelper.runIf(apiTokenSysParam != null, () -> apiTokenSysParam.updateSysParamApiToken(apiSource.getApiName(), null));
				
				// HIT ULANG
				RestResponse restResponse2 = callApiEndpoint(service, apiSource, restRequest, null);
				ObjectHelper.runIf(debug, () -> log.info("GetApiAccess-Response-2: {}-{}", restResponse2.getStatus(), restResponse2.getBodyAsString()));

				Result result2 = restResponse2.getBodyAsResult(ApiAccess.class);
				// A second failure is thrown; there is no third attempt.
				ErrorHelper.throwIf(1 == result2.getStatus(), () -> ResultRuntimeException.of(result2));
				
				return (ApiAccess) result2.getData();
			}
			// Errors without a reset code, or with an empty error list, are thrown unchanged.
			throw ResultRuntimeException.of(result1);
		}
		return (ApiAccess) result1.getData();
	}
	
	/**
	 * The response passes through throwError and throwNotOK, which both return it, before
	 * getApiAccess reads its body.
	 */
	private static RestResponse callApiEndpoint(ApiServiceImpl<?> service, ApiSource apiSource, RestRequest restRequest, String apiToken) {
		RestResponse restResponse = service.callApiEndpoint(apiSource, restRequest, apiToken);
		return restResponse.throwError().throwNotOK();
	}
	
}

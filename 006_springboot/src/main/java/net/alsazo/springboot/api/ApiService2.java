/*
 * Decides the ApiAccess for an incoming request along two paths. getApiAccessByApiName serves
 * consumers named by the header's "from" value. The source must exist, be active and accept the
 * remote host, and then either a signature or a token is checked, with token lookups cached in
 * Redis. getApiAccessByApiRole parses an ApiParameter through getApiParameter, validates it with
 * ApiService1, and obtains access from the internal service or from ApiService1.getApiAccess.
 * checkApiAccess then enforces the role, the expiry and the processor's isValidAccess.
 * getApiParameter exposes the parsed ApiPrimary to the processor as the "API_PRIMARY" request
 * attribute only around the processor call.
 */
package net.alsazo.springboot.api;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisHelper;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

@SuppressWarnings({"rawtypes", "unchecked", "all"})
final class ApiService2 {
	
	private ApiService2() {}
	
	// The storage index comes from the token service when it implements ApiTokenInternal;
	// otherwise it is 1. The token's access must belong to this source: its consumerId must equal
	// the source's apiName.
	private static void checkApiToken(ApiServiceImpl<?> service, ApiSource apiSource, ApiHeaderValue apiHeaderValue) {
		// require token
		String token = ObjectHelper.useOrDefault(apiHeaderValue.getToken(), "");
		ErrorMessage.throwIf(token.isEmpty(), ErrorMessage.Api.TOKEN_EMPTY);
		RedisTemplate<String, byte[]> redisTemplate = service.redisParam.getRedisTemplate();
		Integer storageIndex = ObjectHelper.callOrElse(
			ObjectHelper.isInstance(ApiTokenInternal.class, service.apiTokenService), 
			() -> ((ApiTokenInternal) service.apiTokenService).getApiTokenStorageIndex(), 
			() -> 1
		);
		String ckey = RedisHelper.createKey(redisTemplate, storageIndex, ApiService0.Keys.consumer(service, token));
		ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		byte[] value = valops.get(ckey);
		ApiAccess apiAccess;
		Long now = TimeHelper.currentEpochMillis();
		if (value != null) {
			apiAccess = ApiHelper.valueOf(service.binarySerializer, value, ApiAccess.class);
			// A cached entry that deserializes to null skips the owner check and then fails at
			// TOKEN_EXPIRED.
			ErrorMessage.throwIf(
				apiAccess != null && !apiSource.getApiName().equals(apiAccess.getConsumerId()), 
				ErrorMessage.Api.TOKEN_NOT_VALID
			);
		} else {
			try {
				apiAccess = service.apiTokenService.getConsumerApiAccess(token);
				if (!apiSource.getApiName().equals(apiAccess.getConsumerId())) {
					throw new Exception();
				}
				// An expired access is cached as null with the consumerNull expiry, so repeated
				// calls fail with TOKEN_EXPIRED without querying the token service again.
				if (apiAccess.getExpiredOn() != null && apiAccess.getExpiredOn() < now) {
					apiAccess = null;
				}
			} catch (Exception e) {
				// disini harus throw, tidak peduli public mapping atau bukan
				ErrorMessage.throwIf(true, ErrorMessage.Api.TOKEN_NOT_VALID);
				// This return keeps apiAccess definitely assigned after the catch block.
				return;
			}
			value = ApiHelper.bytesOf(service.binarySerializer, apiAccess);
			valops.set(ckey, value, !ObjectHelper.isMinBinary(value) ? 
				service.redisExpiry.getConsumerObject() :
				service.redisExpiry.getConsumerNull(),
				service.redisExpiry.getUnit()
			);
		}
		// This check covers both paths: the cached access and the freshly loaded access.
		ErrorMessage.throwIf(
			apiAccess == null || (apiAccess.getExpiredOn() != null && apiAccess.getExpiredOn() < now), 
			ErrorMessage.Api.TOKEN_EXPIRED
		);
	}
	
	// An empty host list accepts any remote host. The optional "data" header is read as JSON into
	// the returned ApiAccess, and unreadable JSON throws DATA_HEADER_NOT_VALID.
	static ApiAccess getApiAccessByApiName(ApiServiceImpl<?> service, ApiRequest apiRequest) {
		ApiHeaderValue apiHeaderValue = ObjectHelper.useOrDefault(apiRequest.getApiHeaderValue(), ApiHeaderValue::new);
		ApiSource apiSource = service.getApiSource(apiHeaderValue.getFrom());
		// apiSource null atau inactive, request tidak bisa dilanjutkan, walau public mapping
		ErrorMessage.throwIf(apiSource == null, ErrorMessage.Api.SOURCE_NOT_FOUND, apiHeaderValue.getFrom());
		ErrorMessage.throwIf(!ObjectHelper.isTrue(apiSource.getIsActive()), ErrorMessage.Api.SOURCE_NOT_ACTIVE, apiHeaderValue.getFrom());
		StringSet hosts = apiSource.getHosts();
		if (hosts != null && !hosts.isEmpty()) {
			ErrorMessage.throwIf(!hosts.contains(apiRequest.getRemoteHost()), ErrorMessage.Api.HOST_NOT_VALID, apiHeaderValue.getFrom() + "@" + apiRequest.getRemoteHost());
		}
		ApiAccess apiAccess;
		String data = ObjectHelper.useOrDefault(apiHeaderValue.getData(), "").trim();
		if (!data.isEmpty()) {
			try {
				apiAccess = FrameworkHelper.defaultDataMapper().read(data, ApiAccess.class);
			} catch (Exception e) {
				ErrorMessage.throwIf(true, ErrorMessage.Api.DATA_HEADER_NOT_VALID);
				return null;
			}
		} else {
			apiAccess = new ApiAccess();
		}
		String signature = ObjectHelper.useOrDefault(apiHeaderValue.getSignature(), "");
		// A signature is validated in place of a token; the token is checked only when no
		// signature is sent.
		if (!signature.isEmpty()) {
			Message error = service.apiTokenService.validateSignature(apiSource, apiHeaderValue);
			ErrorHelper.throwIf(error != null, () -> ResultRuntimeException.of(error));
		} else {
			checkApiToken(service, apiSource, apiHeaderValue);
		}
		// The result is always marked as a consumer, with consumerId set to the header's "from"
		// value.
		return apiAccess.setConsumerId(apiHeaderValue.getFrom()).setIsConsumer(Boolean.TRUE);
	}
	
	// Requires a non-empty role and an access that has not expired. A missing source is looked up
	// by apiName, falling back to an empty ApiSource, before the processor decides.
	private static void checkApiAccess(ApiServiceImpl<?> service, ApiProcessor apiProcessor, ApiAccess apiAccess, ApiSource apiSource, ApiParameter apiParameter) {
		// require API_ROLE_ACCESS
		String apiRole = ObjectHelper.useOrDefault(apiAccess.getApiRole(), "");
		ErrorMessage.throwIf(apiRole.isEmpty(), ErrorMessage.Api.ROLE_ACCESS_EMPTY);
		ErrorMessage.throwIf(
			apiAccess.getExpiredOn() != null && apiAccess.getExpiredOn() < TimeHelper.currentEpochMillis(),
			ErrorMessage.Api.ACCESS_EXPIRED
		);
		if (apiSource == null) {
			apiSource = service.getApiSource(apiParameter.getApiName());
			if (apiSource == null) {
				apiSource = new ApiSource();
			}
		}
		ErrorMessage.throwIf(
			!apiProcessor.isValidAccess(apiSource, apiParameter, apiAccess),
			ErrorMessage.Api.ACCESS_NOT_ALLOWED
		);
	}
	
	// Returns null when no parameter can be parsed, or when the key or name is missing on a public
	// mapping. Null access throws ACCESS_NOT_FOUND unless the mapping is public.
	static ApiAccess getApiAccessByApiRole(ApiServiceImpl<?> service, ApiRequest apiRequest) {
		ApiParameter apiParameter = service.getApiParameter(apiRequest); 
		if (apiParameter == null) {
			return null;
		}
		ApiProcessor apiProcessor = ApiService1.getApiProcessor(service, apiParameter.getApiRequest(), apiParameter.getApiType());
		// api key tidak valid
		if (!ApiService1.isValidApiKey(apiParameter)) {
			return null;
		}
		// api name tidak valid
		if (!ApiService1.isValidApiName(apiParameter)) {
			return null;
		}
		ApiAccess apiAccess = null;
		ApiSource apiSource = null;
		// Requests naming this service itself are answered by apiAccessInternalService, which must
		// be set.
		if (service.apiName.equals(apiParameter.getApiName())) {
			// diproses internal
			ErrorMessage.throwIf(service.apiAccessInternalService == null, ErrorMessage.Api.INTERNAL_SERVICE_NULL);
			apiAccess = service.apiAccessInternalService.getApiAccessInternal(apiParameter);
		} else {
			// diproses eksternal
			Object[] array = ApiService1.getApiAccess(service, apiProcessor, apiParameter);
			apiAccess = (ApiAccess) array[0];
			apiSource = (ApiSource) array[1];
		}
		if (apiAccess != null) {
			checkApiAccess(service, apiProcessor, apiAccess, apiSource, apiParameter);
		} else if (!apiRequest.isPublicMapping()) {
			ErrorMessage.throwIf(true, ErrorMessage.Api.ACCESS_NOT_FOUND);
		}
		return apiAccess;
	}
	
	static ApiParameter getApiParameter(ApiServiceImpl<?> service, ApiRequest apiRequest) {
		// mendapatkan API type
		ApiPrimary apiPrimary = ApiPrimary.parse(service, apiRequest);
		// API type null, request tidak bisa dilanjutkan
		if (apiPrimary.getApiType() == null) {
			return null;
		}
		// API processor
		// API processor null, request tidak bisa dilanjutkan
		ApiProcessor apiProcessor = ApiService1.getApiProcessor(service, apiRequest, apiPrimary.getApiType());
		if (apiProcessor == null) {
			return null;
		}
		// The attribute exists only for the processor call and is removed after a normal return.
		apiRequest.setAttribute("API_PRIMARY", apiPrimary);
		ApiParameter apiParameter = ApiService1.getApiParameter(apiProcessor, apiRequest);
		apiRequest.removeAttribute("API_PRIMARY");
		return apiParameter != null ? apiParameter.setApiRequest(apiRequest) : null;
	}
	
}

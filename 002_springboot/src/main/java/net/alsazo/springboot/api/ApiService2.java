/*
 * Resolves and validates the ApiAccess for an incoming ApiRequest along one of two paths, using
 * the settings and collaborators held by the ApiServiceImpl passed to every static method. The
 * consumer path starts from the "from" header: it checks the named source, its active flag and its
 * host list, then checks either a signature or a token that is cached in Redis. The role path
 * builds an ApiParameter through a processor and gets the access from the internal service or from
 * ApiService1. It then checks the role, the expiry and the processor's permission.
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

final class ApiService2 {
	
	private ApiService2() {}
	
	/**
	 * Validates a token for the calling source, using the Redis cache first. On a miss it asks
	 * apiTokenService, serializes the result and caches it, including a null result, with the
	 * consumerNull expiry when ObjectHelper.isMinBinary holds for the bytes and the consumerObject
	 * expiry otherwise. Fails with TOKEN_EMPTY, TOKEN_NOT_VALID or TOKEN_EXPIRED.
	 */
	private static void checkApiToken(ApiServiceImpl<?> service, ApiSource apiSource, ApiHeaderValue apiHeaderValue) {
		String token = ObjectHelper.useOrDefault(apiHeaderValue.getToken(), "");
		ErrorMessage.throwIf(token.isEmpty(), () -> ErrorMessage.Api.TOKEN_EMPTY);
		RedisTemplate<String, byte[]> redisTemplate = service.redisParam.getRedisTemplate();
		// Uses the storage index from the token service when it implements ApiTokenInternal, and
		// database index 1 otherwise.
		int redisIndex = ObjectHelper.callOrElse(ObjectHelper.isInstance(ApiTokenInternal.class, service.apiTokenService), () -> ((ApiTokenInternal)service.apiTokenService).getApiTokenStorageIndex(), () -> 1);
		String ckey = RedisHelper.createKey(redisTemplate, redisIndex, ApiService0.Keys.consumer(service, token));
		ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		byte[] value = valops.get(ckey);
		ApiAccess apiAccess = null;
		Long now = TimeHelper.currentEpochMillis();
		if (value != null) {
			apiAccess = ApiHelper.valueOf(service.binarySerializer, value, ApiAccess.class);
			// A cached access issued to a different consumer is rejected; a null deserialized
			// value falls through to the TOKEN_EXPIRED check below.
			ErrorMessage.throwIf(apiAccess != null && !apiSource.getApiName().equals(apiAccess.getConsumerId()), () -> ErrorMessage.Api.TOKEN_NOT_VALID);
		} else {
			// Every failure here becomes TOKEN_NOT_VALID, including a null access from the token
			// service; the bare Exception only routes a consumer mismatch into that catch.
			try {
				apiAccess = service.apiTokenService.getConsumerApiAccess(token);
				if (!apiSource.getApiName().equals(apiAccess.getConsumerId())) {
					throw new Exception();
				}
				if (apiAccess.getExpiredOn() != null && apiAccess.getExpiredOn() < now) {
					// An expired access is replaced by null, so the cached entry and the final
					// check both treat it as expired.
					apiAccess = null;
				}
			} catch (Exception e) {
				throw ErrorMessage.exception(null, () -> ErrorMessage.Api.TOKEN_NOT_VALID);
			}
			value = ApiHelper.bytesOf(service.binarySerializer, apiAccess);
			valops.set(
				ckey,
				value,
				ObjectHelper.isMinBinary(value) ? service.redisExpiry.getConsumerNull() : service.redisExpiry.getConsumerObject(),
				service.redisExpiry.getUnit()
			);
		}
		// Applies to both branches: for example, expiredOn 1000 with now 2000 gives TOKEN_EXPIRED,
		// and a null expiredOn never expires.
		ErrorMessage.throwIf(
			apiAccess == null || (apiAccess.getExpiredOn() != null && apiAccess.getExpiredOn() < now),
			() -> ErrorMessage.Api.TOKEN_EXPIRED
		);
	}
	
	/**
	 * Consumer path. It requires a known, active source named by the "from" header, and enforces
	 * the source's host list only when that list is non-empty. The returned access comes from the
	 * data header, or is empty when there is none, and is always stamped with the consumer id and
	 * isConsumer true.
	 */
	static ApiAccess getApiAccessByApiName(ApiServiceImpl<?> service, ApiRequest apiRequest) {
		ApiHeaderValue apiHeaderValue = ObjectHelper.useOrDefault(apiRequest.getApiHeaderValue(), ApiHeaderValue::new);
		ApiSource apiSource = service.getApiSource(apiHeaderValue.getFrom());
		ErrorMessage.throwIf(apiSource == null, () -> ErrorMessage.Api.SOURCE_NOT_FOUND, apiHeaderValue::getFrom);
		ErrorMessage.throwIf(!ObjectHelper.isTrue(apiSource.getIsActive()), () -> ErrorMessage.Api.SOURCE_NOT_ACTIVE, apiHeaderValue::getFrom);
		StringSet hosts = apiSource.getHosts();
		if (hosts != null && !hosts.isEmpty()) {
			ErrorMessage.throwIf(!hosts.contains(apiRequest.getRemoteHost()), () -> ErrorMessage.Api.HOST_NOT_VALID, () -> apiHeaderValue.getFrom() + "@" + apiRequest.getRemoteHost());
		}
		final ApiAccess apiAccess;
		// Any parse failure of a non-blank data header is reported as DATA_HEADER_NOT_VALID, not
		// as the mapper's own error.
		String data = ObjectHelper.useOrDefault(apiHeaderValue.getData(), "").trim();
		if (!data.isEmpty()) {
			try {
				apiAccess = FrameworkHelper.defaultDataMapper().read(data, ApiAccess.class);
			} catch (Exception e) {
				throw ErrorMessage.exception(null, () -> ErrorMessage.Api.DATA_HEADER_NOT_VALID);
			}
		} else {
			apiAccess = new ApiAccess();
		}
		String signature = ObjectHelper.useOrDefault(apiHeaderValue.getSignature(), "");
		// A signature header takes precedence; the token check runs only when no signature is
		// present.
		if (!signature.isEmpty()) {
            Message error = service.apiTokenService.validateSignature(apiSource, apiHeaderValue);
            ErrorHelper.throwIf(error != null, () -> ResultRuntimeException.of(error));
        } else {
        	checkApiToken(service, apiSource, apiHeaderValue);
        }
		return apiAccess
			.setConsumerId(apiHeaderValue.getFrom())
			.setIsConsumer(Boolean.TRUE);
	}
	
	/**
	 * Requires a non-empty role and an unexpired access. It then passes a non-null source to the
	 * processor, falling back to a lookup by the parameter's api name and finally to an empty
	 * ApiSource.
	 */
	private static void checkApiAccess(ApiServiceImpl<?> service, ApiProcessor apiProcessor, ApiAccess apiAccess, ApiSource apiSource, ApiParameter apiParameter) {
		String apiRole = ObjectHelper.useOrDefault(apiAccess.getApiRole(), "");
		ErrorMessage.throwIf(apiRole.isEmpty(), () -> ErrorMessage.Api.ROLE_ACCESS_EMPTY);
		ErrorMessage.throwIf(apiAccess.getExpiredOn() != null && apiAccess.getExpiredOn() < TimeHelper.currentEpochMillis(), () -> ErrorMessage.Api.ACCESS_EXPIRED);
		if (apiSource == null) {
			apiSource = service.getApiSource(apiParameter.getApiName());
			if (apiSource == null) {
				apiSource = new ApiSource();
			}
		}
		ErrorMessage.throwIf(!apiProcessor.isValidAccess(apiSource, apiParameter, apiAccess), () -> ErrorMessage.Api.ACCESS_NOT_ALLOWED);
	}
	
	/**
	 * Role path. Returns null without throwing when no parameter can be built or the key or name
	 * is invalid. A null access is accepted only for public mappings.
	 */
	static ApiAccess getApiAccessByApiRole(ApiServiceImpl<?> service, ApiRequest apiRequest) {
		ApiParameter apiParameter = service.getApiParameter(apiRequest);
		if (apiParameter == null) {
			return null;
		}
			
		ApiProcessor apiProcessor = ApiService1.getApiProcessor(service, apiParameter.getApiRequest(), apiParameter.getApiType());
		if (!ApiService1.isValidApiKey(apiParameter)) {
			return null;
		}
		if (!ApiService1.isValidApiName(apiParameter)) {
			return null;
		}
			
		ApiAccess apiAccess = null;
		ApiSource apiSource = null;
		// Requests that name this service itself are answered by the internal access service,
		// which must then be set.
		if (service.apiName.equals(apiParameter.getApiName())) {
			ErrorMessage.throwIf(service.apiAccessInternalService == null, () -> ErrorMessage.Api.INTERNAL_SERVICE_NULL);
			apiAccess = service.apiAccessInternalService.getApiAccessInternal(apiParameter);
		} else {
			// The helper returns a pair in which index 0 is the access and index 1 its source,
			// which may be null.
			Object[] array = ApiService1.getApiAccess(service, apiProcessor, apiParameter);
			apiAccess = (ApiAccess)array[0];
			apiSource = (ApiSource)array[1];
		}
			
		if (apiAccess != null) {
			checkApiAccess(service, apiProcessor, apiAccess, apiSource, apiParameter);
		} else if (!apiRequest.isPublicMapping()) {
			throw ErrorMessage.exception(null, () -> ErrorMessage.Api.ACCESS_NOT_FOUND);
		}
		
		return apiAccess;
	}
	
	/**
	 * Returns null when no api type is parsed or no processor exists for it.
	 */
	static ApiParameter getApiParameter(ApiServiceImpl<?> service, ApiRequest apiRequest) {
		ApiPrimary apiPrimary = ApiPrimary.parse(service, apiRequest);
		if (apiPrimary.getApiType() == null) {
			return null;
		}
		ApiProcessor apiProcessor = ApiService1.getApiProcessor(service, apiRequest, apiPrimary.getApiType());
		if (apiProcessor == null) {
			return null;
		}
		// The parsed primary is exposed as a request attribute only while the processor builds the
		// parameter, and is removed right after.
		apiRequest.setAttribute("API_PRIMARY", apiPrimary);
		ApiParameter apiParameter = ApiService1.getApiParameter(apiProcessor, apiRequest);
		apiRequest.removeAttribute("API_PRIMARY");
		if (apiParameter != null) {
			return apiParameter.setApiRequest(apiRequest);
		}
		return null;
	}

}

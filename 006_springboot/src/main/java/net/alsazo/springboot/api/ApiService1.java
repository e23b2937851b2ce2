/*
 * Resolves API keys, authorization strings and cached access rights for requests handled by an
 * ApiServiceImpl. An authorization value is Base64 of "apiKey::apiType::apiName", then "::" and
 * the content, optionally preceded by a scheme and a space; createAuthorization builds it and
 * getApiParameter(String) parses it back. The key and name checks throw for protected mappings but
 * return false for public mappings, so callers can stop quietly. getApiAccess reads a serialized
 * ApiAccess from Redis and, on a miss, asks the processor and caches the result with an expiry
 * from getExpiry; removeApiAccess deletes those same cache keys.
 */
package net.alsazo.springboot.api;

import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.exception.ResultRuntimeException;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

final class ApiService1 {
	
	private static final Logger log = LoggerFactory.getLogger(ApiService1.class);
	
	private ApiService1() {}
	
	/**
	 * Uses the parameter's apiKey when it is non-empty; otherwise it generates a random UUID with
	 * the dashes stripped, giving 32 hex characters.
	 */
	static String createApiKey(ApiParameter apiParameter) {
		String apiKey = ObjectHelper.useOrDefault(apiParameter.getApiKey(), "");
		if (apiKey.isEmpty()) {
			apiKey = UUID.randomUUID().toString().replace("-", "");
		}
		return apiKey;
	}

	/**
	 * All four fields must be non-blank before anything is encoded. Example: key "k", type "t",
	 * name "n" and content "c" give Base64("k::t::n") + "::c".
	 */
	static String createAuthorization(ApiParameter apiParameter) {

		ErrorHelper.throwBlank(apiParameter.getApiKey(), 	"ApiParameter.apiKey required");
		ErrorHelper.throwBlank(apiParameter.getApiType(), 	"ApiParameter.apiType required");
		ErrorHelper.throwBlank(apiParameter.getApiName(), 	"ApiParameter.apiName required");
		ErrorHelper.throwBlank(apiParameter.getContent(), 	"ApiParameter.content required");
		
		String primary = apiParameter.getApiKey() + "::" 
			+ apiParameter.getApiType() + "::" 
			+ apiParameter.getApiName();
		// The Base64 alphabet has no ':', so when parsing, the first "::" is always the one before
		// the content, even if the content contains "::" itself.
		primary = Base64.getEncoder().encodeToString(primary.getBytes());
		return primary + "::"  + apiParameter.getContent();
		
	}
	
	/**
	 * Returns null only for a public mapping with no registered processor; in every other case a
	 * missing processor throws TYPE_NOT_AVAILABLE.
	 */
	static ApiProcessor getApiProcessor(ApiServiceImpl<?> service, ApiRequest apiRequest, String apiType) {
		ApiProcessor apiProcessor = service.processors.get(apiType);
		// jika bukan public mapping dan tidak ada processor, throw, request tidak bisa dilanjutkan
		ErrorMessage.throwIf(
			apiProcessor == null && !apiRequest.isPublicMapping(),
			ErrorMessage.Api.TYPE_NOT_AVAILABLE, 
			apiType
		);
		return apiProcessor;
	}
	
	/**
	 * Example: "Bearer X::c" sets the scheme "Bearer" and the content "c", then decodes X. It
	 * returns null when there is no "::" or the decoded prefix does not give three parts.
	 */
	static ApiParameter getApiParameter(String primary) {
		if (primary == null || primary.isEmpty()) {
			return null;
		}
		ApiParameter apiParameter = new ApiParameter();
		String text = primary;
		int idx = text.indexOf(" ");
		if (idx != -1) {
			apiParameter.setScheme(text.substring(0, idx));
			text = text.substring(idx + 1);
		}
		idx = text.indexOf("::");
		if (idx != -1) {
			apiParameter.setContent(text.substring(idx + "::".length()));
			text = text.substring(0, idx);
			String prefix = new String(Base64.getDecoder().decode(text));
			String[] split = StringHelper.split(prefix, "::", 3);
			if (split.length == 3) {
				return apiParameter.setApiKey(split[0]).setApiType(split[1]).setApiName(split[2]);
			}
		}
		return null;
	}
	
	/**
	 * Any failure inside the processor is rethrown as PARAMETER_NOT_VALID, keeping the cause.
	 */
	static ApiParameter getApiParameter(ApiProcessor apiProcessor, ApiRequest apiRequest) {
		try {
			return apiProcessor.getApiParameter(apiRequest);
		} catch (Exception e) {
			throw ErrorMessage.exception(e, ErrorMessage.Api.PARAMETER_NOT_VALID);
		}
	}
	
	/**
	 * Requires the parameter to carry its ApiRequest. An empty key throws KEY_NOT_VALID unless the
	 * mapping is public, in which case it returns false.
	 */
	static boolean isValidApiKey(ApiParameter apiParameter) {
		// require API_KEY
		String apiKey = ObjectHelper.useOrDefault(apiParameter.getApiKey(), "");
		if (apiKey.isEmpty()) {
			ErrorMessage.throwIf(!apiParameter.getApiRequest().isPublicMapping(), ErrorMessage.Api.KEY_NOT_VALID);
			return false;
		}
		return true;
	}
	
	/**
	 * Same rule as isValidApiKey, applied to apiName and NAME_NOT_VALID.
	 */
	static boolean isValidApiName(ApiParameter apiParameter) {
		String apiName = apiParameter.getApiName() != null ? apiParameter.getApiName() : "";
		if (apiName.isEmpty()) {
			ErrorMessage.throwIf(!apiParameter.getApiRequest().isPublicMapping(), ErrorMessage.Api.NAME_NOT_VALID);
			return false;
		}
		return true;
	}
	
	/**
	 * A null or empty key list does nothing. Otherwise every key is prefixed for the keyIndex
	 * storage and all are deleted in one call.
	 */
	static void removeApiAccess(ApiServiceImpl<?> service, Integer keyIndex, String... apiKeys) {
		if (apiKeys == null || apiKeys.length == 0) {
			return;
		}
		RedisTemplate<String, byte[]> redisTemplate = service.redisParam.getRedisTemplate();
		String prefix = RedisHelper.createPrefix(redisTemplate, keyIndex);
		StringSet ckeys = new StringSet();
		for (String apiKey : apiKeys) {
			ckeys.add(prefix + ApiService0.Keys.access(service, apiKey));
		}
		redisTemplate.delete(ckeys);
		ckeys.clear();
	}
	
	/**
	 * Returns {access, source}. On a cache hit the source is null, so callers must load it
	 * themselves, as checkApiAccess does.
	 */
	static Object[] getApiAccess(ApiServiceImpl<?> service, ApiProcessor apiProcessor, ApiParameter apiParameter) {
		RedisTemplate<String, byte[]> redisTemplate = service.redisParam.getRedisTemplate();
		String ckey = RedisHelper.createKey(redisTemplate, apiParameter.getKeyIndex(), ApiService0.Keys.access(service, apiParameter.getApiKey()));
		ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		byte[] value = valops.get(ckey);
		if (value != null) {
			return new Object[] {ApiHelper.valueOf(service.binarySerializer, value, ApiAccess.class), null};
		}
		ApiSource apiSource = null;
		try {
			apiSource = service.getApiSource(apiParameter.getApiName());
			// A source that is not found becomes an empty ApiSource, so the processor always
			// receives an object.
			apiSource = ObjectHelper.useOrDefault(apiSource, ApiSource::new);
			ApiAccess apiAccess = apiProcessor.getApiAccess(apiSource, apiParameter);
			value = ApiHelper.bytesOf(service.binarySerializer, apiAccess);
			TimeValue expiry = getExpiry(service, apiAccess, value);
			valops.set(ckey, value, expiry.getValue(), expiry.getUnit());
			return new Object[] {apiAccess, apiSource};
		} catch (Exception e) {
			// apiSource is reassigned above, so this copy is needed to capture it in the lambda.
			ApiSource logApiSource = apiSource;
			ObjectHelper.runIf(Boolean.TRUE.equals(service.debug), () -> {
				Result result = ResultRuntimeException.of(e).getResult();
				String error 	= FrameworkHelper.defaultDataMapper().writeAsString(result.getError(), 0);
				String source 	= FrameworkHelper.defaultDataMapper().writeAsString(logApiSource, 0);
				String parameter= FrameworkHelper.defaultDataMapper().writeAsString(apiParameter, 0);
				log.warn("GetApiAccess ({}): {}, provider: {}, parameter: {}", service.apiName, error, source, parameter);
			});
			// For a public mapping, unless throwApiAccessError is TRUE, the failure becomes {null,
			// null}, which the caller treats as absent access.
			if (apiParameter.getApiRequest().isPublicMapping() && !Boolean.TRUE.equals(service.throwApiAccessError)) {
				return new Object[] {null, null};
			}
			throw ErrorMessage.exception(e, ErrorMessage.Api.ACCESS_NOT_VALID);
		}
	}
	
	/**
	 * Minimal binary values and empty roles get the accessNull expiry; other values get
	 * accessObject, shortened to the time left before expiredOn. Example: a 10-minute accessObject
	 * with expiredOn 2 minutes away gives 120000 ms. If expiredOn is already past, diff is not
	 * positive and the full accessObject is kept.
	 */
	private static TimeValue getExpiry(ApiServiceImpl<?> service, ApiAccess apiAccess, byte[] value) {
		TimeValue expiry;
		if (ObjectHelper.isMinBinary(value)) {
			expiry = TimeValue.of(
				service.redisExpiry.getUnit(),
				service.redisExpiry.getAccessNull()
			);
		} else {
			String apiRole = ObjectHelper.useOrDefault(apiAccess.getApiRole(), "");
			if (apiRole.isEmpty()) {
				expiry = TimeValue.of(
					service.redisExpiry.getUnit(),
					service.redisExpiry.getAccessNull()
				);
			} else {				
				expiry = TimeValue.of(
					service.redisExpiry.getUnit(),
					service.redisExpiry.getAccessObject()
				);
				Long expiredOn = apiAccess.getExpiredOn();
				if (expiredOn != null && expiredOn > 0) {
					Long diff = expiredOn - TimeHelper.currentEpochMillis();
					if (diff > 0 && diff < expiry.toMillis()) {
						expiry.setValue(TimeUnit.MILLISECONDS, diff);
					}
				}
			}
		}
		return expiry;
	}
	
}

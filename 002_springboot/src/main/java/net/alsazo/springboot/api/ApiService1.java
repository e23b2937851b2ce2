/*
 * Per-request helpers for an API call: building and parsing the authorization string, choosing the
 * processor for an api type, checking key and name, and resolving ApiAccess through a Redis cache.
 * The authorization has an optional scheme and a space, then Base64 of "key::type::name", then
 * "::" and the content. createAuthorization builds the part after the scheme and the string
 * overload of getApiParameter parses it back. getApiAccess reads the cached value first and, on a
 * miss, asks the processor, serializes the result with the service's binary serializer and stores
 * it with an expiry from getExpiry; removeApiAccess deletes the same keys. Public mappings get
 * null or false instead of errors for a missing processor, key, name or access.
 */
package net.alsazo.springboot.api;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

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

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

@Slf4j
final class ApiService1 {
    
	private ApiService1() {}
	
	/**
	 * A caller-supplied key is kept; otherwise a random UUID without its dashes gives a
	 * 32-character key.
	 */
	static String createApiKey(final ApiParameter apiParameter) {
		String apiKey = ObjectHelper.useOrDefault(apiParameter.getApiKey(), "");
		if (apiKey.isEmpty()) {
			apiKey = UUID.randomUUID().toString().replace("-", "");
		}
		return apiKey;
	}
	
	static String createAuthorization(final ApiParameter apiParameter) {
		ErrorHelper.throwBlank(apiParameter.getApiKey(), () -> "ApiParameter.apiKey required");
		ErrorHelper.throwBlank(apiParameter.getApiType(), () -> "ApiParameter.apiType required");
		ErrorHelper.throwBlank(apiParameter.getApiName(), () -> "ApiParameter.apiName required");
		ErrorHelper.throwBlank(apiParameter.getContent(), () -> "ApiParameter.content required");
		
		// For key "k", type "t" and name "n", the Base64 of "k::t::n" is followed by "::" and the
		// content.
		String primary = apiParameter.getApiKey() + "::" + apiParameter.getApiType() + "::" + apiParameter.getApiName();
		primary = java.util.Base64.getEncoder().encodeToString(primary.getBytes());
		return primary + "::" + apiParameter.getContent();
	}
	
	static ApiProcessor getApiProcessor(final ApiServiceImpl<?> service, final ApiRequest apiRequest, final String apiType) {
		final ApiProcessor apiProcessor = service.processors.get(apiType);
		// A public mapping tolerates an unknown type, and then null is returned.
		ErrorMessage.throwIf(
			(apiProcessor == null) && !apiRequest.isPublicMapping(), 
			() -> ErrorMessage.Api.TYPE_NOT_AVAILABLE, () -> apiType
		);
		return apiProcessor;
	}
	
	static ApiParameter getApiParameter(final String authorization) {
		if (authorization != null && !authorization.isEmpty()) {
			final ApiParameter apiParameter = new ApiParameter();
			String text = authorization;
			// Text before the first space is the scheme; without a space the whole string is
			// parsed as the encoded part.
			int idx = text.indexOf(" ");
			if (idx != -1) {
				apiParameter.setScheme(text.substring(0, idx));
				text = text.substring(idx + 1);
			}
			// The first "::" marks the end of the encoded part because Base64 text contains no
			// colons, so the content itself may contain "::".
			idx = text.indexOf("::");
			if (idx != -1) {
				apiParameter.setContent(text.substring(idx + "::".length()));
				text = text.substring(0, idx);
				// Text that is not valid Base64 makes the decoder throw IllegalArgumentException.
				final String prefix = new String(java.util.Base64.getDecoder().decode(text));
				final String[] split = StringHelper.split(prefix, "::", 3);
				// Null is returned when the string is null or empty, has no "::", or decodes to
				// something that does not split into three parts.
				if (split.length == 3) {
					return apiParameter.setApiKey(split[0]).setApiType(split[1]).setApiName(split[2]);
				}
			}
		}
		return null;
	}
	
	static ApiParameter getApiParameter(final ApiProcessor apiProcessor, final ApiRequest apiRequest) {
		try {
			return apiProcessor.getApiParameter(apiRequest);
		} catch (Exception e) {
			// Any processor failure is reported as PARAMETER_NOT_VALID.
			throw ErrorMessage.exception(e, () -> ErrorMessage.Api.PARAMETER_NOT_VALID);
		}
	}
	
	static boolean isValidApiKey(final ApiParameter apiParameter) {
		final String apiKey = ObjectHelper.useOrDefault(apiParameter.getApiKey(), "");
		// A missing key throws KEY_NOT_VALID, except on a public mapping, which returns false.
		if (apiKey.isEmpty()) {
			ErrorMessage.throwIf(!apiParameter.getApiRequest().isPublicMapping(), () -> ErrorMessage.Api.KEY_NOT_VALID);
			return false;
		}
		return true;
	}
	
	static boolean isValidApiName(final ApiParameter apiParameter) {
		final String apiName = apiParameter.getApiName() != null ? apiParameter.getApiName() : "";
		// A missing name throws NAME_NOT_VALID, except on a public mapping, which returns false.
		if (apiName.isEmpty()) {
			ErrorMessage.throwIf(!apiParameter.getApiRequest().isPublicMapping(), () -> ErrorMessage.Api.NAME_NOT_VALID);
			return false;
		}
		return true;
	}
	
	static void removeApiAccess(final ApiServiceImpl<?> service, final Integer keyIndex, final String...apiKeys) {
		if (apiKeys != null && apiKeys.length != 0) {
			final RedisTemplate<String, byte[]> redisTemplate = service.redisParam.getRedisTemplate();
			// The index prefix must match the one createKey uses in getApiAccess, or the delete
			// misses the cached entries.
			final String prefix = RedisHelper.createPrefix(redisTemplate, keyIndex);
			
			final StringSet ckeys = new StringSet();
			for (final String apiKey : apiKeys) {
				ckeys.add(prefix + ApiService0.Keys.access(service, apiKey));
			}
			// All keys are removed in one delete call; nothing is done when no keys are given.
			redisTemplate.delete(ckeys);
			ckeys.clear();
		}
	}
	
	// Returns { ApiAccess, ApiSource }; ApiSource is null when served from the cache
	static Object[] getApiAccess(final ApiServiceImpl<?> service, final ApiProcessor apiProcessor, final ApiParameter apiParameter) {
		final RedisTemplate<String, byte[]> redisTemplate = service.redisParam.getRedisTemplate();
		final String ckey = RedisHelper.createKey(
			redisTemplate, 
			apiParameter.getKeyIndex(), 
			ApiService0.Keys.access(service, apiParameter.getApiKey())
		);
		final ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		
		byte[] value = valops.get(ckey);
		if (value != null) {
			// On a cache hit the stored bytes are deserialized and the source is never looked up.
			return new Object[] { ApiHelper.valueOf(service.binarySerializer, value, ApiAccess.class), null };
		}
		
		ApiSource apiSource = null;
		try {			
			apiSource = service.getApiSource(apiParameter.getApiName());
			// An unknown api name falls back to an empty ApiSource, so the processor is still
			// asked.
			apiSource = ObjectHelper.useOrDefault(apiSource, ApiSource::new);
			final ApiAccess apiAccess = apiProcessor.getApiAccess(apiSource, apiParameter);
			value = ApiHelper.bytesOf(service.binarySerializer, apiAccess);
			final TimeValue expiry = getExpiry(service, apiAccess, value);
			valops.set(ckey, value, expiry.getValue(), expiry.getUnit());
			return new Object[] { apiAccess, apiSource };
		} catch (Exception e) {
			// Copied into an effectively final variable so the logging lambda can read it.
			final ApiSource logApiSource = apiSource;
			ObjectHelper.runIf(
				Boolean.TRUE.equals(service.debug),
				() -> log.warn("{}", StringHelper.lazy(() -> {
					final Result result = ResultRuntimeException.of(e).getResult();
					final String error = FrameworkHelper.defaultDataMapper().writeAsString(result.getError(), 0);
					final String source = FrameworkHelper.defaultDataMapper().writeAsString(logApiSource, 0);
					final String parameter = FrameworkHelper.defaultDataMapper().writeAsString(apiParameter, 0);
					return StringHelper.format(
						"GetApiAccess ({}), provider: {}, parameter: {}, error: {}", 
						service.apiName, source, parameter, error
					);
					
				}))
			);
			
			// A public mapping without throwApiAccessError gets a pair of nulls. Failures are
			// never cached, so the next call tries again.
			if (apiParameter.getApiRequest().isPublicMapping() && !Boolean.TRUE.equals(service.throwApiAccessError)) {
				return new Object[] { null, null };
			}
			
			throw ErrorMessage.exception(e, () -> ErrorMessage.Api.ACCESS_NOT_VALID);
		}
	}
	
	/**
	 * A minimal binary value or an access without a role is cached for accessNull. Otherwise
	 * accessObject is used, cut down to the time left before expiredOn. For example, 300 seconds
	 * with expiredOn 60000 ms away gives 60000 ms. An expiredOn already past keeps the full 300
	 * seconds.
	 */
	private static TimeValue getExpiry(final ApiServiceImpl<?> service, final ApiAccess apiAccess, final byte[] value) {
		TimeValue expiry;
		if (ObjectHelper.isMinBinary(value)) {
			expiry = TimeValue.of(service.redisExpiry.getUnit(), service.redisExpiry.getAccessNull());
		} else {
			final String apiRole = ObjectHelper.useOrDefault(apiAccess.getApiRole(), "");
			if (apiRole.isEmpty()) {
				expiry = TimeValue.of(service.redisExpiry.getUnit(), service.redisExpiry.getAccessNull());
			} else {
				expiry = TimeValue.of(service.redisExpiry.getUnit(), service.redisExpiry.getAccessObject());
				// Shorten the cache lifetime so it does not outlive the access expiry
				final Long expiredOn = apiAccess.getExpiredOn();
				if ((expiredOn != null) && (expiredOn > 0)) {
					final Long diff = expiredOn - TimeHelper.currentEpochMillis();
					if ((diff > 0) && (diff < expiry.toMillis())) {
						expiry.setValue(TimeUnit.MILLISECONDS, diff);
					}
				}
			}
		}
		return expiry;
	}
	
}

/*
 * Supplies the static helpers behind ApiValidatorBase's access checks: default cache lifetimes and
 * key prefix, header lookup, decoding of the caller's token, processor and parameter lookup, and
 * Redis-cached loading of configuration and access. Cached values are stored in the validator's
 * Redis template under keys built by ApiHelper0.Keys from the validator prefix, and are serialized
 * with its DataMapper. Failures become result exceptions carrying an ApiHelper0.Error message. On
 * public mappings, several checks return false or null instead of throwing.
 */
package net.alsazo.springboot.api;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.IdhConstant;
import net.alsazo.springboot.api.entity.EntConfig;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.ResultException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.util.FrameworkUtil;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.springframework.data.redis.core.ValueOperations;

/**
 * Only static methods and a private constructor, so it is never instantiated.
 */
final class ApiHelper3 {

	private ApiHelper3() {}
	
	/**
	 * Accepts null and replaces every null or non-positive lifetime with a default in seconds. A
	 * configured 0 therefore means the default, not "no caching". Mutates and returns the given
	 * object.
	 */
	protected static ApiValidatorBase.Expiry fixExpiry(ApiValidatorBase.Expiry expiry) {
		if (expiry == null) {
			expiry = new ApiValidatorBase.Expiry();
		}
		if (expiry.getAccessObject() == null || expiry.getAccessObject().intValue() <= 0) {
			expiry.setAccessObject(300);	// 5 menit
		}
		if (expiry.getAccessNull() == null || expiry.getAccessNull().intValue() <= 0) {
			expiry.setAccessNull(60);	// 1 menit
		}
		if (expiry.getConfiguration() == null || expiry.getConfiguration().intValue() <= 0) {
			expiry.setConfiguration(300);	// 5 menit
		}
		return expiry;
	}
	
	/**
	 * A null or blank prefix falls back to the simple name of ApiValidatorBase, so Redis keys
	 * always have a non-empty namespace.
	 */
	protected static String fixPrefix(String prefix) {
		prefix = prefix != null ? prefix.trim() : "";
		if (prefix.isEmpty()) {
			prefix = ApiValidatorBase.class.getSimpleName();
		}
		return prefix;
	}
	
	/**
	 * Returns only the first value of a header. The default is returned when the request, header
	 * map, header or its value list is missing or empty. Lookup is an exact map-key match.
	 */
	protected static String getHeader(ApiRequest request, String name, String defaultValue) {
		if (request != null) {
			Map<String, List<String>> headers = request.getHeaders();
			if (headers != null) {
				List<String> values = headers.get(name);
				return values != null && !values.isEmpty() ? values.get(0) : defaultValue;
			}
		}
		return defaultValue;
	}
	
	/**
	 * An ApiSourceCode, when set, supplies the configuration and bypasses Redis and the database.
	 * Otherwise a cache miss loads the configuration from the database, stamps it with the API
	 * name and caches it for the configuration lifetime.
	 */
	protected static ApiConfiguration getConfiguration(ApiValidatorBase<?> validator, ApiParameter parameter) {
		if (validator.apiSourceCode != null) {
			return validator.apiSourceCode.getConfiguration(parameter);
		}
		
		ApiValidatorBase.EntityClass entityClass = validator.entityClass;
		DataMapper dataMapper = validator.dataMapper;
		
		String vkey = ApiHelper0.Keys.config(validator.prefix, parameter.getSource(), parameter.getCode());
		ValueOperations<String, byte[]> valops = validator.redisTemplate.opsForValue();
		
		byte[] value = valops.get(vkey);
		if (value != null) {
			return ApiHelper0.valueOf(dataMapper, value, ApiConfiguration.class);
		}
		
		EntityTrxManager entityTrxManager = validator.entityTrxManager;
		String trxManagerName = validator.entityClass.getTrxManagerName();
		TrxManagerInfo trxManagerInfo = entityTrxManager.getDefaultTrxManagerInfo();
		// An empty name, as left by afterPropertiesSet after trimming, keeps the default
		// transaction manager.
		if (trxManagerName != null && !trxManagerName.isEmpty()) {
			trxManagerInfo = entityTrxManager.getTrxManagerInfo(trxManagerName);
		}
				
		ApiConfiguration configuration = trxManagerInfo.transaction(new SessionCallable<ApiConfiguration>() {

			@Override
			public ApiConfiguration call(Session session) throws Exception {
				// Joins each config row with the active access row of the same source and code.
				// Entity names come from the configured classes, so subclasses of EntConfig and
				// EntAccess work.
				List<Object[]> items = session.createQuery(
					"select a, b.expiry" +
					" from " + entityClass.getConfig().getName() + " a" +
					" inner join " + entityClass.getAccess().getName() + " b" +
					" on b.id.source = a.id.source" +
					" and b.id.code = a.id.code" +
					" where a.id.source = ?1 and a.id.code = ?2" +
					" and b.isActive = ?3 ",
					Object[].class
				)
				.setParameter(1, parameter.getSource())
				.setParameter(2, parameter.getCode())
				.setParameter(3, IdhConstant.Boolean.YES)
				.getResultList();
				
				// With no rows, the result is an empty map with a null expiry, and that result is
				// cached like any other.
				ApiConfiguration configuration = new ApiConfiguration().setKeyValue(new StringMap());		
				Integer expiry = null; 
				// Drains the list into the map; duplicate names overwrite earlier ones. The expiry
				// kept is the one from the last row read.
				while (!items.isEmpty()) {		
					Object[] item = items.remove(0);
					EntConfig ec = (EntConfig) item[0];
					expiry = (Integer) item[1];
					configuration.getKeyValue().put(ec.getId().getName(), ec.getValue());
				}
				configuration.setExpiry(expiry);
				
				return configuration;
			}
		});
		
		configuration.setApiName(validator.apiName);
		value = ApiHelper0.bytesOf(dataMapper, configuration);
		valops.set(vkey, value, validator.expiry.getConfiguration(), TimeUnit.SECONDS);
		
		return configuration;
	}
	
	// Token format: Base64("key::code::source")
	protected static String createPrimary(ApiProcessor.Primary primary, String token) {
		// The random UUID makes each call produce a different key, even for the same primary and
		// token. Its SHA-1 digest is also stored on the primary, which is mutated.
		String key = UUID.randomUUID().toString() + primary.getCode() + primary.getSource() + token;
		key = FrameworkUtil.digest("SHA-1", key);
		primary.setKey(key);
		String text = key + "::" + primary.getCode() + "::" + primary.getSource();
		return Base64.getEncoder().encodeToString(text.getBytes());
	} 
	
	/**
	 * Drops everything up to the first space, then decodes the part before the first "::". So for
	 * "Bearer abc::xyz" only "abc" reaches getPrimary.
	 */
	private static ApiProcessor.Primary getPrimaryFromAuth(ApiRequest request) {
		String auth = getHeader(request, "Authorization", "");
		if (!auth.isEmpty()) {
			int idx = auth.indexOf(" ");
			if (idx != -1) {
				auth = auth.substring(idx + 1);
			}
			idx = auth.indexOf("::");
			if (idx != -1) {
				return getPrimary(auth.substring(0, idx).trim());
			}
		}
		return null;
	}
	
	private static ApiProcessor.Primary getPrimaryFromToken(ApiRequest request) {
		String token = getHeader(request, "Access-Token", "");
		if (!token.isEmpty()) {
			int idx = token.indexOf("::");
			if (idx != -1) {
				return getPrimary(token.substring(0, idx).trim());
			}
		}
		return null;
	}
	
	/**
	 * Only exactly three parts yield a Primary, in key, code, source order. Because split drops
	 * trailing empty strings, a decoded "k::c::" gives two parts and returns null. Invalid Base64
	 * makes the decoder throw.
	 */
	protected static ApiProcessor.Primary getPrimary(String text) {
		if (text != null) {
			String str = new String(Base64.getDecoder().decode(text));
			String[] split = str.split("::");
			if (split.length == 3) {
				return new ApiProcessor.Primary().setKey(split[0]).setCode(split[1]).setSource(split[2]);
			}
		}
		return null;
	}
	
	/**
	 * Authorization takes precedence over Access-Token. Any exception, such as malformed Base64,
	 * becomes PRIMARY_NOT_VALID without the cause.
	 */
	protected static ApiProcessor.Primary getPrimary(ApiRequest request) {
		try {
			ApiProcessor.Primary primary = getPrimaryFromAuth(request);
			if (primary != null) {
				return primary;
			}
			return getPrimaryFromToken(request);
		} catch(Exception e) {
			throw exception(null, ApiHelper0.Error.PRIMARY_NOT_VALID);
		}
	}
	
	/**
	 * A missing processor is an error only on non-public mappings. On public ones, null is
	 * returned.
	 */
	protected static ApiProcessor getProcessor(ApiValidatorBase<?> validator, boolean publicMapping, String code) {
		ApiProcessor processor = validator.processors.get(code);
		if (processor == null && !publicMapping) {
			throw exception(null, ApiHelper0.Error.PROCESSOR_NOT_AVAIL);
		}
		return processor;
	}
	
	/**
	 * Passes the cause along, so a ResultException's last error code is appended to
	 * REQUEST_NOT_VALID.
	 */
	protected static ApiParameter getParameter(ApiProcessor processor, ApiRequest request) {
		try {
			return processor.getParameter(request);
		} catch (Exception e) {
			throw exception(e, ApiHelper0.Error.REQUEST_NOT_VALID);
		}
	}
	
	/**
	 * Needs parameter.getRequest() set beforehand. An empty key returns false on public mappings
	 * and throws otherwise.
	 */
	protected static boolean isValidKey(ApiParameter parameter) {
		String key = parameter.getKey() != null ? parameter.getKey() : "";
		if (key.isEmpty()) {
			if (parameter.getRequest().isPublicMapping()) {
				return false;
			}
			throw exception(null, ApiHelper0.Error.KEY_NOT_VALID);
		}
		return true;
	}
	
	/**
	 * An empty source is REQUIRED (treated like the key check) or IGNORED (always false). Any
	 * other policy throws IllegalArgumentException.
	 */
	protected static boolean isValidSource(ApiProcessor processor, ApiParameter parameter) {
		String source = parameter.getSource() != null ? parameter.getSource() : "";
		if (source.isEmpty()) {
			switch (processor.getSourceEmpty()) {
			case REQUIRED:
				if (parameter.getRequest().isPublicMapping()) {
					return false;
				}
				throw exception(null, ApiHelper0.Error.SOURCE_NOT_VALID);
			case IGNORED:
				return false;
			default:
				throw new IllegalArgumentException("Unexpected value: " + processor.getSourceEmpty());
			}
		}
		return true;
	}
	
	protected static ApiAccess getAccess(ApiValidatorBase<?> validator, String key) {
		String ckey = ApiHelper0.Keys.access(validator.prefix, key);
		ValueOperations<String, byte[]> valops = validator.redisTemplate.opsForValue();
		byte[] value = valops.get(ckey);
		return value != null ? ApiHelper0.valueOf(validator.dataMapper, value, ApiAccess.class) : null;
	}
	
	/**
	 * Returns {access, configuration}. On a cache hit, the configuration slot is null and the
	 * caller loads it. On a miss, the processor builds the access from the loaded configuration
	 * and the result is cached.
	 */
	protected static Object[] getAccess(ApiValidatorBase<?> validator, ApiProcessor processor, ApiParameter parameter) {
		String key = ApiHelper0.Keys.access(validator.prefix, parameter.getKey());
		ValueOperations<String, byte[]> valops = validator.redisTemplate.opsForValue();
		byte[] value = valops.get(key);
		if (value != null) {
			return new Object[] {
				ApiHelper0.valueOf(validator.dataMapper, value, ApiAccess.class),
				null
			};
		}
		try {
			ApiConfiguration configuration = getConfiguration(validator, parameter);
			configuration = FrameworkUtil.getOrDefault(configuration, new ApiConfiguration());
			ApiAccess access = processor.getAccess(configuration, parameter);
			value = ApiHelper0.bytesOf(validator.dataMapper, access);
			
			Integer expiry = null;
			
			// Compares by reference with the ApiHelper0.NULL marker and caches such absent results
			// for the shorter accessNull lifetime.
			if (ApiHelper0.NULL == value) {
				expiry = validator.expiry.getAccessNull();
			} else {
				// The lifetime is the configuration's positive expiry, or else the accessObject
				// default. It is then cut to the access's remaining life. With 300 and an
				// expiration 120 s away, the entry lives 120 s. With 500 s away, or an expiration
				// already past, it stays 300.
				expiry = (configuration.getExpiry() == null || configuration.getExpiry() <= 0)
					? validator.expiry.getAccessObject()
					: configuration.getExpiry();
				if (access.getExpiration() != null && access.getExpiration() > 0) {
					Long diff = (access.getExpiration() - TimeUtil.currentEpochMillis()) / 1000;
					if (diff > 0 && diff < expiry) {
						expiry = diff.intValue();
					}
				}
			}
			
			valops.set(key, value, expiry, TimeUnit.SECONDS);
			
			return new Object[] {
				access,	
				configuration
			};
		} catch (Exception e) {
			// On public mappings, any failure here yields {null, null} instead of an error.
			if (parameter.getRequest().isPublicMapping()) {
				return new Object[] { null, null };
			}
			throw exception(e, ApiHelper0.Error.ACCESS_NOT_VALID);
		}
	}
	
	/**
	 * When the cause is a ResultException with errors, its last error code is appended. For
	 * example, text T and inner code C give "T (C)".
	 */
	private static RuntimeException exception(Throwable e, String code, String text) {
		String cderr = "";
		if (e instanceof ResultException) {
			Result result = ((ResultException) e).getResult();
			List<Message> error = result.getError();
			if (error != null && !error.isEmpty()) {
				cderr = error.get(error.size() - 1).getCode();
			}
		}
		return FrameworkUtil.exception(
			Result.error(code, text + (!cderr.isEmpty() ? " (" + cderr + ")" : ""))
		);
	}
	
	private static RuntimeException exception(Throwable e, Message error) {
		return exception(e, error.getCode(), error.getText());
	}
	
}

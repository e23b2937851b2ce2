/*
 * Base for the validators that decide whether an API request may proceed. Fluent setters,
 * returning the subclass via self(), configure it. afterPropertiesSet must then run before any
 * access call: it checks required collaborators, instantiates processors and normalizes name,
 * lifetimes and prefix. access(request) decodes the caller's token, picks the processor by code,
 * builds and validates the parameter, obtains access from the internal validator or the
 * Redis-cached helpers, then checks expiration and the processor's permission rule. reloadBean
 * clears the prefix's cache entries under a Redis lock.
 */
package net.alsazo.springboot.api;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.api.entity.EntAccess;
import net.alsazo.springboot.api.entity.EntConfig;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.SelfReference;
import net.alsazo.springboot.util.FrameworkUtil;
import net.alsazo.springboot.util.TimeUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.util.Assert;

abstract class ApiValidatorBase<T> 
	extends SelfReference<T> 
	implements InitializingBean, BeanReload {

	private static final long serialVersionUID = 1838337944218017601L;

	/**
	 * Transaction manager name and the access and config entity classes used for the configuration
	 * query when no ApiSourceCode is set.
	 */
	public static class EntityClass {
		
		private String trxManagerName;
		private Class<? extends EntAccess> access;
		private Class<? extends EntConfig> config;
		
		public EntityClass setTrxManagerName(String trxManagerName) {
			this.trxManagerName = trxManagerName;
			return this;
		}
		public EntityClass setAccess(Class<? extends EntAccess> access) {
			this.access = access;
			return this;
		}
		public EntityClass setConfig(Class<? extends EntConfig> config) {
			this.config = config;
			return this;
		}

		public String getTrxManagerName() {
			return trxManagerName;
		}
		public Class<? extends EntAccess> getAccess() {
			return access;
		}
		public Class<? extends EntConfig> getConfig() {
			return config;
		}
		
	}
	
	/**
	 * Cache lifetimes in seconds for configurations, found access and absent access.
	 */
	public static class Expiry {
		
		private Integer configuration;
		private Integer accessObject;
		private Integer accessNull;
		
		public Expiry setConfiguration(Integer configuration) {
			this.configuration = configuration;
			return this;
		}
		public Expiry setAccessObject(Integer accessObject) {
			this.accessObject = accessObject;
			return this;
		}
		public Expiry setAccessNull(Integer accessNull) {
			this.accessNull = accessNull;
			return this;
		}
		
		public Integer getConfiguration() {
			return configuration;
		}
		public Integer getAccessObject() {
			return accessObject;
		}
		public Integer getAccessNull() {
			return accessNull;
		}
		
	}
	
	protected transient ApplicationContext applicationContext;
	protected transient DataMapper dataMapper;
	protected transient RedisTemplate<String, byte[]> redisTemplate;
	
	protected transient EntityTrxManager entityTrxManager;
	protected transient EntityClass entityClass;
	protected transient ApiSourceCode apiSourceCode;
	
	protected transient ApiInternalValidator apiInternalValidator;
	
	protected		 String prefix;
	protected transient Expiry expiry;
	protected		 String apiName;
	
	private Set<Class<? extends ApiProcessor>> processorClasses;
	
	/**
	 * Processors keyed by their code, filled by afterPropertiesSet and read per request.
	 */
	protected transient Map<String, ApiProcessor> processors = new HashMap<>();
	
	public T setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
		return self();
	}
	
	public T setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return self();
	}
	
	public T setEntityClass(EntityClass entityClass) {
		this.entityClass = entityClass;
		return self();
	}
	
	public T setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return self();
	}
	
	public T setRedisTemplate(RedisTemplate<String, byte[]> redisTemplate) {
		this.redisTemplate = redisTemplate;
		return self();
	}
	
	public T setApiSourceCode(ApiSourceCode apiSourceCode) {
		this.apiSourceCode = apiSourceCode;
		return self();
	}
	public T setApiInternalValidator(ApiInternalValidator apiInternalValidator) {
		this.apiInternalValidator = apiInternalValidator;
		return self();
	}
	
	public T setPrefix(String prefix) {
		this.prefix = prefix;
		return self();
	}
	
	public T setExpiry(Expiry expiry) {
		this.expiry = expiry;
		return self();
	}
	
	public T setApiName(String apiName) {
		this.apiName = apiName;
		return self();
	}
	
	/**
	 * Copying into a set collapses duplicate classes. With null, initialization leaves the
	 * existing processors untouched.
	 */
	public T setApiProcessors(Collection<Class<? extends ApiProcessor>> processors) {
		this.processorClasses = processors != null ? new HashSet<>(processors) : null;
		return self();
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		Assert.notNull(applicationContext, "applicationContext is required");
		Assert.notNull(redisTemplate, "redisTemplate is required");
		Assert.notNull(apiInternalValidator, "apiInternalValidator is required");
		// Without an ApiSourceCode, configuration comes from the database, so the transaction
		// manager and both entity classes become mandatory.
		if (apiSourceCode == null) {
			Assert.notNull(entityTrxManager, "entityTrxManager is required");
			Assert.notNull(entityClass, "entityClass is required");
			Assert.notNull(entityClass.getAccess(), "entityClass.access is required");
			Assert.notNull(entityClass.getConfig(), "entityClass.config is required");
			String trxManagerName = entityClass.getTrxManagerName();
			trxManagerName = trxManagerName != null ? trxManagerName.trim() : "";
			entityClass.setTrxManagerName(trxManagerName);			
		}
		
		// Each processor needs a constructor taking an ApplicationContext. Two classes reporting
		// the same code abort startup with an exception naming both.
		if (processorClasses != null) {
			processors.clear();
			Class<?>[] types = new Class<?>[] { ApplicationContext.class };
			for (Class<? extends ApiProcessor> clazz : processorClasses) {
				ApiProcessor processor = FrameworkUtil.newInstance(clazz, types, applicationContext);
				ApiProcessor aproc = processors.get(processor.getCode());
				if (aproc != null) {
					throw new Exception(
						"Duplicate processor, code: " + processor.getCode() +
						" [" + aproc.getClass().getName() + " x " + processor.getClass().getName() + "]"
					);
				}
				processors.put(processor.getCode(), processor);
			}
		}
		if (dataMapper == null) {
			dataMapper = new DataMapperImpl();
		}
		// A blank API name falls back to the application context id. If that is blank too, startup
		// fails.
		apiName = apiName != null ? apiName.trim() : "";
		if (apiName.isEmpty()) {
			apiName = applicationContext.getId() != null ? applicationContext.getId().trim() : ""; 
			Assert.hasLength(apiName, "apiName is required");
		}
		expiry = ApiHelper3.fixExpiry(expiry);
		prefix = ApiHelper3.fixPrefix(prefix);
	}
	
	@Override
	public boolean reloadBean() throws Exception {
		// Returns false without clearing if the lock is not obtained. The finally block releases
		// the lock even if clearing throws.
		if (!ApiHelper0.lock(prefix, redisTemplate, true)) {
			return false;
		}
		try {
			ApiHelper0.clear(prefix, redisTemplate);
		} finally {
			ApiHelper0.lock(prefix, redisTemplate, false);
		}
		return true;
	}
	
	/**
	 * Cache-only lookup: no token parsing, no checks, null on a miss.
	 */
	protected ApiAccess access(String key) {
		return ApiHelper3.getAccess(this, key);
	}
	
	/**
	 * Returns null when a public-mapping request has no usable token or fails a check. Non-public
	 * mappings throw instead.
	 */
	protected ApiAccess access(ApiRequest request) {
		ApiProcessor.Primary primary = ApiHelper3.getPrimary(request);
		if (primary == null) {
			return null;
		}
		ApiProcessor processor = ApiHelper3.getProcessor(this, request.isPublicMapping(), primary.getCode());
		if (processor == null) {
			return null;
		}
		
		// The primary is attached only while the processor builds the parameter.
		request.setObject(primary);
		ApiParameter parameter = ApiHelper3.getParameter(processor, request);
		if (parameter == null) {
			request.setObject(null);
			return null;
		}
		request.setObject(null);
		parameter.setRequest(request);
		if (!ApiHelper3.isValidKey(parameter)) {
			return null;
		}		
		if (!ApiHelper3.isValidSource(processor, parameter)) {
			return null;
		}
		
		ApiAccess access;
		ApiConfiguration configuration = null;
		
		String from = ApiHelper3.getHeader(request, "Access-From", "");
		// A source or Access-From header equal to this API's own name routes to the internal
		// validator, bypassing the Redis cache and the processor's lookup.
		if (apiName.equals(parameter.getSource()) || apiName.equals(from)) {
			access = apiInternalValidator.getApiAccess(parameter);
		} else {
			Object[] array = ApiHelper3.getAccess(this, processor, parameter);
			access = (ApiAccess) array[0];
			configuration = (ApiConfiguration) array[1];
		}
		
		if (access != null) {
			Long expiration = access.getExpiration();
			// Expiration is epoch milliseconds, and a past value is rejected even for cached
			// access.
			if (expiration != null && expiration < TimeUtil.currentEpochMillis()) {
				throw FrameworkUtil.exception(
					Result.error(ApiHelper0.Error.ACCESS_EXPIRED)
				);
			}
			// Configuration is null when access came from the cache or the internal validator, so
			// it is loaded here.
			if (configuration == null) {
				configuration = ApiHelper3.getConfiguration(this, parameter);
			}
			configuration = FrameworkUtil.getOrDefault(configuration, new ApiConfiguration());
			if (!processor.isAccessValid(configuration, parameter, access)) {
				throw FrameworkUtil.exception(
					Result.error(ApiHelper0.Error.ACCESS_NOT_ALLOWED)
				);
			}
		} else {
			// On non-public mappings, a null access is reported as ACCESS_EXPIRED. Public ones
			// continue with null.
			if (!request.isPublicMapping()) {
				throw FrameworkUtil.exception(
					Result.error(ApiHelper0.Error.ACCESS_EXPIRED)
				);
			}
		}
		return access;
	}
	
}

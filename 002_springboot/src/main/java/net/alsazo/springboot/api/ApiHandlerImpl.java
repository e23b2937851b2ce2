/*
 * Holds the API access settings, checks them and fills in defaults at bean initialization, and
 * registers the API model and DTO types with the default data mapper. Configuration resolves the
 * transaction manager and the storage key prefix, compares the DTOs with the entities, and runs a
 * first reload. A reload clears the cached data, rebuilds the CRUD and request item tables through
 * ApiHandler1 tasks, and can prune stale rows. The lookup methods refuse to work until
 * configuration has finished, then delegate to ApiHandler0. The removal methods evict individual
 * entries through ApiHandler0. The package-private fields are shared state read by ApiHandler0 and
 * ApiHandler1, so they must be set by afterPropertiesSet and onConfigureBean before any reload or
 * lookup.
 */
package net.alsazo.springboot.api;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.api.dto.ApiConnectDto;
import net.alsazo.springboot.api.dto.ApiConnectRoleDto;
import net.alsazo.springboot.api.dto.ApiCrudDto;
import net.alsazo.springboot.api.dto.ApiCrudExcludeDto;
import net.alsazo.springboot.api.dto.ApiCrudFieldDto;
import net.alsazo.springboot.api.dto.ApiItemCrudDto;
import net.alsazo.springboot.api.dto.ApiItemRequestDto;
import net.alsazo.springboot.api.dto.ApiProviderConfigDto;
import net.alsazo.springboot.api.dto.ApiProviderCrudActionDto;
import net.alsazo.springboot.api.dto.ApiProviderCrudDto;
import net.alsazo.springboot.api.dto.ApiProviderCrudFilterDto;
import net.alsazo.springboot.api.dto.ApiProviderDto;
import net.alsazo.springboot.api.dto.ApiProviderHostDto;
import net.alsazo.springboot.api.dto.ApiProviderRequestDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudActionDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudFilterDto;
import net.alsazo.springboot.api.dto.ApiRoleDto;
import net.alsazo.springboot.api.dto.ApiRoleRequestDto;
import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.definition.ApiDefinition;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.web.method.HandlerMethod;

@Slf4j
public class ApiHandlerImpl 
implements ApiHandler, ApiCache, InitMapper, InitializingBean, BeanReload, BeanShutdown, BeanConfigure {

	/**
	 * Becomes true at the end of onConfigureBean, after the first reload, whether or not that
	 * reload reported success.
	 */
	private boolean configured = false;
	
	/**
	 * Stays null until onConfigureBean looks it up by the transaction manager name from
	 * entityClass; every ApiHandler1 transaction runs through it.
	 */
	TrxManagerInfo trxManagerInfo;
	ApplicationContext applicationContext;
	String redisPrefix;
	
	// ---------------------------------------------------------------------------------------------------------------
	// SETTER
	// ---------------------------------------------------------------------------------------------------------------
		
	private String requestMappingHandlerMappingBeanName;
	public ApiHandlerImpl setRequestMappingHandlerMappingBeanName(String requestMappingHandlerMappingBeanName) {
		this.requestMappingHandlerMappingBeanName = requestMappingHandlerMappingBeanName;
		return this;
	}
	
	/**
	 * Thread count for the TaskListExecutor built on each reload; it defaults to 3.
	 */
	private Integer configureThreads;
	public ApiHandlerImpl setConfigureThreads(Integer configureThreads) {
		this.configureThreads = configureThreads;
		return this;
	}
	
	EntityTrxManager entityTrxManager;
	public ApiHandlerImpl setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}
	
	BinarySerializer binarySerializer;
	public ApiHandlerImpl setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	TaskHandler taskHandler;
	public ApiHandlerImpl setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}
	
	/**
	 * Replaced with a new RedisParam when none is set; its template is required once defaults are
	 * prepared.
	 */
	RedisParam<String, byte[]> redisParam;
	public ApiHandlerImpl setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return this;
	}
	
	ApiEntityClass entityClass;
	public ApiHandlerImpl setEntityClass(ApiEntityClass entityClass) {
		this.entityClass = entityClass;
		return this;
	}
	
	/**
	 * The three flags default to false when unset. enableCrud gates the CRUD item rebuild and the
	 * CRUD lookups, enableSync gates pruning, and enableConsumer gates provider CRUD lookups.
	 */
	Boolean enableCrud;
	public ApiHandlerImpl setEnableCrud(Boolean enableCrud) {
		this.enableCrud = enableCrud;
		return this;
	}

	Boolean enableSync;
	public ApiHandlerImpl setEnableSync(Boolean enableSync) {
		this.enableSync = enableSync;
		return this;
	}
	
	Boolean enableConsumer;
	public ApiHandlerImpl setEnableConsumer(Boolean enableConsumer) {
		this.enableConsumer = enableConsumer;
		return this;
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// InitializingBean
	// ---------------------------------------------------------------------------------------------------------------
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// A missing transaction manager registry or task handler fails bean creation here, before
		// any defaults are applied.
		ErrorHelper.throwNull(entityTrxManager, () -> "entityTrxManager required");
		ErrorHelper.throwNull(taskHandler, () -> "taskHandler required");
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		// Defaults are prepared before the template check, so a template supplied by
		// prepareDefault satisfies the requirement.
		redisParam.prepareDefault();
		ErrorHelper.throwNull(redisParam.getRedisTemplate(), () -> "redisParam.redisTemplate required");
		binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		configureThreads = ObjectHelper.useOrDefault(configureThreads, 3);
		enableSync = ObjectHelper.useOrDefault(enableSync, false);
		enableCrud = ObjectHelper.useOrDefault(enableCrud, false);
		enableConsumer = ObjectHelper.useOrDefault(enableConsumer, false);
		// Runs last, once every default above is in place.
		ApiHandler0.prepareEntityClass(this);
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// InitMapper
	// ---------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, ApiAccess.Attribute.getInstance());
		InitMapper.loadObject(mapper, new ApiAccess());
		InitMapper.loadObject(mapper, new ApiAuth());
		InitMapper.loadObject(mapper, new ApiEntityClass());
		InitMapper.loadObject(mapper, new ApiHeaderName());
		InitMapper.loadObject(mapper, new ApiHeaderValue());
		InitMapper.loadObject(mapper, new ApiJwtParam());
		InitMapper.loadObject(mapper, new ApiParameter());
		InitMapper.loadObject(mapper, new ApiRedisExpiry());
		InitMapper.loadObject(mapper, new ApiRequest());
		InitMapper.loadObject(mapper, ApiSource.Config.getInstance());
		InitMapper.loadObject(mapper, new ApiSource());
		InitMapper.loadObject(mapper, ApiUser.Attribute.getInstance());
		InitMapper.loadObject(mapper, new ApiUser());
		
		InitMapper.loadObject(mapper, new ApiDefinition.Handler());
		InitMapper.loadObject(mapper, new ApiDefinition.Service());
		InitMapper.loadObject(mapper, new ApiDefinition.Token());
		InitMapper.loadObject(mapper, new ApiDefinition());
		InitMapper.loadObject(mapper, new ApiConnectDto());
		InitMapper.loadObject(mapper, new ApiConnectRoleDto());
		InitMapper.loadObject(mapper, new ApiCrudDto());
		InitMapper.loadObject(mapper, new ApiCrudExcludeDto());
		InitMapper.loadObject(mapper, new ApiCrudFieldDto());
		InitMapper.loadObject(mapper, new ApiItemCrudDto());
		InitMapper.loadObject(mapper, new ApiItemRequestDto());
		InitMapper.loadObject(mapper, new ApiProviderConfigDto());
		InitMapper.loadObject(mapper, new ApiProviderCrudActionDto());
		InitMapper.loadObject(mapper, new ApiProviderCrudDto());
		InitMapper.loadObject(mapper, new ApiProviderCrudFilterDto());
		InitMapper.loadObject(mapper, new ApiProviderDto());
		InitMapper.loadObject(mapper, new ApiProviderHostDto());
		InitMapper.loadObject(mapper, new ApiProviderRequestDto());
		InitMapper.loadObject(mapper, new ApiRoleCrudActionDto());
		InitMapper.loadObject(mapper, new ApiRoleCrudDto());
		InitMapper.loadObject(mapper, new ApiRoleCrudFilterDto());
		InitMapper.loadObject(mapper, new ApiRoleDto());
		InitMapper.loadObject(mapper, new ApiRoleRequestDto());
	}

	// ---------------------------------------------------------------------------------------------------------------
	// BeanConfigure
	// ---------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		this.applicationContext = applicationContext;
		// Needs applicationContext, so it can only be built here and not in afterPropertiesSet.
		this.redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
		this.trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
		// An unknown transaction manager name stops configuration before any reload is attempted.
		ErrorHelper.throwNull(
			trxManagerInfo, 
			() -> StringHelper.format("TrxManagerInfo not found: {}", entityClass.getTrxManagerName())
		);
		// The DTOs are compared with the entities before the first reload writes any rows.
		ApiHandler0.compareDtoAndEntity(this);
		// The reload result is ignored, so a reload that fails or cannot get the lock still leaves
		// the bean marked configured.
		this.onReloadBean();
		this.configured = true;
	}

	@Override
	public boolean isBeanConfigured() {
		return this.configured;
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// BeanReload
	// ---------------------------------------------------------------------------------------------------------------
	
	@Override
	public boolean onReloadBean() throws Exception {
		// When the lock is not obtained, nothing is cleared or rebuilt, and the caller gets false;
		// the finally block is reached only after a successful lock.
		if (!ApiHandler0.lock(this)) {
			return false;
		}
		try {
			// Cached data is dropped before the tables are rebuilt, so later lookups reload it.
			ApiHandler0.clear(this);
			
			List<RequestInfo> requestInfos = FrameworkHelper.getRequestInfos(applicationContext, requestMappingHandlerMappingBeanName, false);
			TaskListExecutor executor = TaskListExecutor.of(configureThreads);
			// Each table is emptied synchronously before its save task is queued. The CRUD item
			// table is rebuilt only when CRUD is enabled, but the request item table is always
			// rebuilt.
			if (Boolean.TRUE.equals(enableCrud)) {
				ApiHandler1.deleteItemCrud(this);
				ApiHandler1.saveItemCrud(this, executor);
			}
			ApiHandler1.deleteItemRequest(this);
			ApiHandler1.saveItemRequest(this, executor, requestInfos);
			// Task results are discarded through the empty collector; only the errors recorded by
			// the executor are examined below.
			executor.collectObject(TaskListObjectCollector.EMPTY);
			// Task errors are logged as warnings; any error ends the reload with false before the
			// sync step runs.
			List<Throwable> errors = ObjectHelper.filterList(executor.getErrors(), o -> o != null);
			for (Throwable error : errors) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("ApiHandler: {}", error.getMessage())));
			}
			if (!errors.isEmpty()) {
				return false;
			}
			// Pruning runs only after every task succeeded and only when sync is enabled, and CRUD
			// pruning also requires CRUD to be enabled.
			if (Boolean.TRUE.equals(enableSync)) {
				ApiHandler1.syncEntities(this, Boolean.TRUE.equals(enableCrud));
			}
		} finally {
			ApiHandler0.unlock(this);
		}
		return true;
	}

	@Override
	public void onShutdownBean() {
		// Releases the reload lock, so a lock held at shutdown is not left behind.
		ApiHandler0.unlock(this);
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// ApiHandler
	// ---------------------------------------------------------------------------------------------------------------
	
	@Override
	public ApiProviderDto getApiProvider(String apiName) {
		// Fails when onConfigureBean has not yet completed, because trxManagerInfo and redisPrefix
		// would still be unset.
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiProvider(this, apiName);
	}

	@Override
	public ApiRoleDto getApiRole(String apiRoleCode) {
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiRole(this, apiRoleCode);
	}

	@Override
	public ApiConnectDto getApiConnect(String apiConnectCode) {
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiConnect(this, apiConnectCode);
	}

	@Override
	public CrudProperties getCrudProperties(ApiRoleCrudDto apiRoleCrud) {
		BeanConfigure.checkBeanConfigure(this);
		// Role CRUD properties need CRUD enabled; the provider variant below also needs the
		// consumer flag.
		ErrorHelper.throwIf(!Boolean.TRUE.equals(enableCrud), () -> "CRUD not enabled");
		return ApiHandler0.getCrudProperties(this, apiRoleCrud);
	}

	@Override
	public CrudProperties getCrudProperties(ApiProviderCrudDto apiProviderCrud) {
		BeanConfigure.checkBeanConfigure(this);
		ErrorHelper.throwIf(!Boolean.TRUE.equals(enableCrud), () -> "CRUD not enabled");
		ErrorHelper.throwIf(!Boolean.TRUE.equals(enableConsumer), () -> "ApiConsumer not enabled");
		return ApiHandler0.getCrudProperties(this, apiProviderCrud);
	}

	@Override
	public ApiRoleRequestDto getApiRoleRequest(String apiRoleCode, HandlerMethod handlerMethod) {
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiRoleRequest(this, apiRoleCode, handlerMethod);
	}

	@Override
	public ApiProviderRequestDto getApiProviderRequest(String apiName, HandlerMethod handlerMethod) {
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiProviderRequest(this, apiName, handlerMethod);
	}

	@Override
	public ApiEntityClass getApiEntityClass() {
		// Returns the entity classes without the configured check, so it works even before
		// configuration.
		return entityClass;
	}
	
	// ---------------------------------------------------------------------------------------------------------------
	// ApiCache
	// ---------------------------------------------------------------------------------------------------------------

	@Override
	public void clearCache() {
		// Drops every cached entry at once, unlike the per-key removals below.
		ApiHandler0.clear(this);
	}

	@Override
	public void removeApiCrud(ApiRoleCrudDto... apiRoleCruds) {
		// A null array is ignored, and each element is evicted separately. The other removal
		// methods follow the same rule.
		if (apiRoleCruds != null) {
			for (ApiRoleCrudDto apiRoleCrud : apiRoleCruds) {
				ApiHandler0.removeApiCrud(this, apiRoleCrud);
			}
		}
	}

	@Override
	public void removeApiCrud(ApiProviderCrudDto... apiProviderCruds) {
		if (apiProviderCruds != null) {
			for (ApiProviderCrudDto apiProviderCrud : apiProviderCruds) {
				ApiHandler0.removeApiCrud(this, apiProviderCrud);
			}
		}
	}

	@Override
	public void removeApiRequest(ApiRoleRequestDto... apiRoleRequests) {
		if (apiRoleRequests != null) {
			for (ApiRoleRequestDto apiRoleRequest : apiRoleRequests) {
				ApiHandler0.removeApiRequest(this, apiRoleRequest);
			}
		}
	}

	@Override
	public void removeApiRequest(ApiProviderRequestDto... apiProviderRequests) {
		if (apiProviderRequests != null) {
			for (ApiProviderRequestDto apiProviderRequest : apiProviderRequests) {
				ApiHandler0.removeApiRequest(this, apiProviderRequest);
			}
		}
	}

	@Override
	public void removeApiProvider(String... apiNames) {
		if (apiNames != null) {
			for (String apiName : apiNames) {
				ApiHandler0.removeApiProvider(this, apiName);
			}
		}
	}

	@Override
	public void removeApiRole(String... apiRoleCodes) {
		if (apiRoleCodes != null) {
			for (String apiRoleCode : apiRoleCodes) {
				ApiHandler0.removeApiRole(this, apiRoleCode);
			}
		}
	}

	@Override
	public void removeApiConnect(String... apiConnectCodes) {
		if (apiConnectCodes != null) {
			for (String apiConnectCode : apiConnectCodes) {
				ApiHandler0.removeApiConnect(this, apiConnectCode);
			}
		}
	}

}

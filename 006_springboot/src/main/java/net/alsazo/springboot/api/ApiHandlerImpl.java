/*
 * Spring bean that holds the API handler's settings and runs its lifecycle. afterPropertiesSet
 * checks the required collaborators and fills in defaults, and onInitMapper registers the API
 * types with the default DataMapper. The callable from onConfigureBean then resolves the
 * transaction manager and runs the first reload, and only after that marks the bean configured.
 * onReloadBean rebuilds the stored CRUD and request items under a lock, using an executor built
 * from configureThreads. The lookup methods check configuration and delegate to ApiHandler0. The
 * package-private fields are the shared state that helper classes such as ApiHandler5 read from
 * the handler. afterPropertiesSet must run before the configure callable, because that callable
 * reads redisParam and entityClass.
 */
package net.alsazo.springboot.api;

import java.util.List;
import java.util.concurrent.Callable;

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
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.RequestInfo;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.web.method.HandlerMethod;

public class ApiHandlerImpl implements 
ApiHandler, ApiCache,
InitMapper, InitializingBean, 
BeanReload, BeanShutdown, BeanConfigure<ApiHandler> {

	private final static Logger log = LoggerFactory.getLogger(ApiHandlerImpl.class);
	
	/**
	 * Set only at the end of the configure callable, after the first reload. isBeanConfigured
	 * reports it, and the lookup methods call checkBeanConfigure before doing any work.
	 */
	private boolean configured = false;
	
	/**
	 * Resolved during configuration from entityTrxManager, using the trx manager name from
	 * entityClass. Helpers open their transactions through it.
	 */
	TrxManagerInfo trxManagerInfo;		
	ApplicationContext applicationContext;	
		
	/**
	 * Built during configuration from redisParam and the application context.
	 */
	String redisPrefix;
	
	private String requestMappingHandlerMappingBeanName;
	/**
	 * Defaults to 3 and is passed to TaskListExecutor.of on each reload.
	 */
	private Integer configureThreads;
			
	EntityTrxManager 			entityTrxManager;
	BinarySerializer 			binarySerializer;
	/**
	 * Required, with no default. ApiHandler5 runs its parallel CRUD lookups on it.
	 */
	TaskHandler 				taskHandler;				
	RedisParam<String, byte[]> 	redisParam;
	
	ApiEntityClass entityClass;
	
	/**
	 * Every check on these flags uses Boolean.TRUE.equals, so null counts as disabled.
	 * afterPropertiesSet also defaults them to FALSE.
	 */
	Boolean enableCrud;
	Boolean enableSync;
	Boolean enableConsumer;

	/**
	 * Setters only store the value and return this so they can be chained. Checks and defaults
	 * happen later, in afterPropertiesSet.
	 */
	public ApiHandlerImpl setRequestMappingHandlerMappingBeanName(String requestMappingHandlerMappingBeanName) {
		this.requestMappingHandlerMappingBeanName = requestMappingHandlerMappingBeanName;
		return this;
	}

	public ApiHandlerImpl setConfigureThreads(Integer configureThreads) {
		this.configureThreads = configureThreads;
		return this;
	}

	public ApiHandlerImpl setEntityTrxManager(EntityTrxManager entityTrxManager) {
		this.entityTrxManager = entityTrxManager;
		return this;
	}

	public ApiHandlerImpl setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}

	public ApiHandlerImpl setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}

	public ApiHandlerImpl setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return this;
	}

	public ApiHandlerImpl setEntityClass(ApiEntityClass entityClass) {
		this.entityClass = entityClass;
		return this;
	}

	public ApiHandlerImpl setEnableCrud(Boolean enableCrud) {
		this.enableCrud = enableCrud;
		return this;
	}

	public ApiHandlerImpl setEnableSync(Boolean enableSync) {
		this.enableSync = enableSync;
		return this;
	}

	public ApiHandlerImpl setEnableConsumer(Boolean enableConsumer) {
		this.enableConsumer = enableConsumer;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// entityTrxManager and taskHandler have no fallback, so startup stops here if either is
		// missing.
		ErrorHelper.throwNull(this.entityTrxManager, "entityTrxManager required");
		ErrorHelper.throwNull(this.taskHandler, "taskHandler required");
		
		// A missing redisParam is replaced by a new one. Its template must still be present once
		// prepareDefault has run.
		this.redisParam = ObjectHelper.useOrDefault(this.redisParam, RedisParam::new);
		this.redisParam.prepareDefault();
		ErrorHelper.throwNull(this.redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		
		this.configureThreads = ObjectHelper.useOrDefault(this.configureThreads, 3);
		this.enableSync = ObjectHelper.useOrDefault(this.enableSync, Boolean.FALSE);
		this.enableCrud = ObjectHelper.useOrDefault(this.enableCrud, Boolean.FALSE);
		this.enableConsumer = ObjectHelper.useOrDefault(this.enableConsumer, Boolean.FALSE);
		
		// The entity classes are prepared last, once all defaults are in place.
		ApiHandler0.prepareEntityClass(this);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		// Registers one instance of each API type and DTO with the shared default mapper.
		// ApiHandler5 later uses that mapper to copy filter entities into
		// ApiProviderCrudFilterDto.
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

	@Override
	public Callable<ApiHandler> onConfigureBean(final ApplicationContext applicationContext) {
		// The work is wrapped in a Callable so the caller decides when it runs. It captures this
		// handler and the given context.
		final ApiHandlerImpl self = this;
		return () -> {
			self.applicationContext = applicationContext;
			self.binarySerializer = ObjectHelper.useOrDefault(self.binarySerializer, FrameworkHelper::defaultBinarySerializer);
			self.redisPrefix = FrameworkHelper.createStorageKeyPrefix(self.redisParam, applicationContext);
			// A transaction manager name with no match stops configuration, and the name appears
			// in the error.
			self.trxManagerInfo = FrameworkHelper.getTrxManagerInfo(self.entityTrxManager, self.entityClass.getTrxManagerName());
			ErrorHelper.throwNull(self.trxManagerInfo, "TrxManagerInfo not found: {}", self.entityClass.getTrxManagerName());
			ApiHandler0.compareDtoAndEntity(self);
			// The first reload runs before configured is set, so lookups are refused until it
			// ends.
			self.onReloadBean();
			self.configured = true;
			return self;
		};
	}

	@Override
	public boolean isBeanConfigured() {
		return configured;
	}

	@Override
	public boolean onReloadBean() throws Exception {
		// If the lock is not obtained, the reload is skipped and false is returned.
		if (ApiHandler0.lock(this)) {
			try {
				// Cached entries are cleared before the stored items are rebuilt.
				ApiHandler0.clear(this);
				final List<RequestInfo> requestInfos = FrameworkHelper.getRequestInfos(applicationContext, requestMappingHandlerMappingBeanName, false);
				final TaskListExecutor executor = TaskListExecutor.of(this.configureThreads);
				// CRUD items are deleted and saved again only when CRUD is enabled. Request items
				// are always rebuilt from the mappings found under
				// requestMappingHandlerMappingBeanName.
				if (Boolean.TRUE.equals(enableCrud)) {
					ApiHandler1.deleteItemCrud(this);
					ApiHandler1.saveItemCrud(this, executor);
				}
				ApiHandler1.deleteItemRequest(this);
				ApiHandler1.saveItemRequest(this, executor, requestInfos);
				/*
				 * Blocking, wait until all ready
				 */ 
				executor.collectObject(TaskListObjectCollector.EMPTY);
				
				/*
				 * All finished here
				 */
				for (Throwable error : ObjectHelper.filterList(executor.getErrors(), o -> o != null)) {
					// Each non-null error is logged by its message only.
					log.warn("ApiHandler: {}", error.getMessage());
				}
				// Any error ends the reload with false before the sync step runs.
				if (!ObjectHelper.filterList(executor.getErrors(), o -> o != null).isEmpty()) {
					// Returning here still runs the finally block, so the lock is released.
					return false;
				}
				
				// Sync runs only after a reload with no errors, and it is told whether CRUD is
				// enabled.
				if (Boolean.TRUE.equals(enableSync)) {
					ApiHandler1.syncEntities(this, Boolean.TRUE.equals(enableCrud));
				}
			} finally {
				// Unlocking in finally frees the lock even when a step throws.
				ApiHandler0.unlock(this);
			}
			return true;
		}
		return false;
	}

	@Override
	public void onShutdownBean() {
		// Releases the reload lock when the bean shuts down.
		ApiHandler0.unlock(this);
	}
	
	@Override
	public ApiProviderDto getApiProvider(final String apiName) {
		// Like the other lookups, this checks configuration first and then delegates to
		// ApiHandler0.
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiProvider(this, apiName);
	}

	@Override
	public ApiRoleDto getApiRole(final String apiRoleCode) {
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiRole(this, apiRoleCode);
	}

	@Override
	public ApiConnectDto getApiConnect(String apiConnectCode) {
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiConnect(this, apiConnectCode);
	}
	
	@Override
	public CrudProperties getCrudProperties(final ApiRoleCrudDto apiRoleCrud) {
		BeanConfigure.checkBeanConfigure(this);
		// Lookup by role needs CRUD enabled, even once the bean is configured.
		ErrorHelper.throwIf(!Boolean.TRUE.equals(enableCrud), "CRUD is not enabled");
		return ApiHandler0.getCrudProperties(this, apiRoleCrud);
	}
	
	@Override
	public CrudProperties getCrudProperties(final ApiProviderCrudDto apiProviderCrud) {
		BeanConfigure.checkBeanConfigure(this);
		ErrorHelper.throwIf(!Boolean.TRUE.equals(enableCrud), "CRUD not enabled");
		// The provider variant also needs the consumer flag, which is checked after the CRUD flag.
		ErrorHelper.throwIf(!Boolean.TRUE.equals(enableConsumer), "ApiConsumer not enabled");
		return ApiHandler0.getCrudProperties(this, apiProviderCrud);
	}

	@Override
	public ApiRoleRequestDto getApiRoleRequest(final String apiRoleCode, final HandlerMethod handlerMethod) {
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiRoleRequest(this, apiRoleCode, handlerMethod);
	}
	
	@Override
	public ApiProviderRequestDto getApiProviderRequest(final String apiName, final HandlerMethod handlerMethod) {
		BeanConfigure.checkBeanConfigure(this);
		return ApiHandler0.getApiProviderRequest(this, apiName, handlerMethod);
	}
	
	@Override
	public ApiEntityClass getApiEntityClass() {
		// Returned without the configured check, so it can be read before configuration ends.
		return entityClass;
	}
	
	@Override
	public void clearCache() {
		// Needs no configured check, unlike the lookups.
		ApiHandler0.clear(this);
	}

	@Override
	public void removeApiCrud(final ApiRoleCrudDto... apiRoleCruds) {
		// A null array is ignored, and each element is removed one at a time. The other remove
		// methods below follow the same pattern.
		if (apiRoleCruds != null) {
			for (ApiRoleCrudDto apiRoleCrud : apiRoleCruds) {
				ApiHandler0.removeApiCrud(this, apiRoleCrud);
			}
		}
	}
	
	@Override
	public void removeApiCrud(final ApiProviderCrudDto... apiProviderCruds) {
		if (apiProviderCruds != null) {
			for (ApiProviderCrudDto apiProviderCrud : apiProviderCruds) {
				ApiHandler0.removeApiCrud(this, apiProviderCrud);
			}
		}
	}

	@Override
	public void removeApiRequest(final ApiRoleRequestDto... apiRoleRequests) {
		if (apiRoleRequests != null) {
			for (ApiRoleRequestDto apiRoleRequest : apiRoleRequests) {
				ApiHandler0.removeApiRequest(this, apiRoleRequest);
			}
		}
	}
	
	@Override
	public void removeApiRequest(final ApiProviderRequestDto... apiProviderRequests) {
		if (apiProviderRequests != null) {
			for (ApiProviderRequestDto apiProviderRequest : apiProviderRequests) {
				ApiHandler0.removeApiRequest(this, apiProviderRequest);
			}
		}
	}

	@Override
	public void removeApiProvider(final String... apiNames) {
		if (apiNames != null) {
			for (String apiName : apiNames) {
				ApiHandler0.removeApiProvider(this, apiName);
			}
		}
	}

	@Override
	public void removeApiRole(final String... apiRoleCodes) {
		if (apiRoleCodes != null) {
			for (String apiRoleCode : apiRoleCodes) {
				ApiHandler0.removeApiRole(this, apiRoleCode);
			}
		}
	}

	@Override
	public void removeApiConnect(final String... apiConnectCodes) {
		if (apiConnectCodes != null) {
			for (String apiConnectCode : apiConnectCodes) {
				ApiHandler0.removeApiConnect(this, apiConnectCode);
			}
		}
	}
}

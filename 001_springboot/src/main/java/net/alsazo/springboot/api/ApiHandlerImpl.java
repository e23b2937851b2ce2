/*
 * Builds, caches and serves API access metadata (providers, roles, connections, CRUD properties
 * and per-handler request settings), and runs as a Spring bean through several lifecycle hooks.
 * afterPropertiesSet checks the required collaborators and fills defaults. The Callable from
 * onConfigureBean resolves the serializer, Redis key prefix and transaction manager info, compares
 * DTOs with entities, and runs onReloadBean. Reload, under a lock, clears the cache, rewrites CRUD
 * and request items through a thread-pool executor, and syncs entities if enabled. Lookups first
 * call checkBeanConfigure and then delegate to ApiHandler0, which receives this instance and
 * reaches the package-private fields.
 */
package net.alsazo.springboot.api;

import java.util.List;
import java.util.concurrent.Callable;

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
@SuppressWarnings("all")
public class ApiHandlerImpl implements ApiHandler, ApiCache, InitMapper, InitializingBean, BeanReload, BeanShutdown, BeanConfigure<ApiHandler> {

	/**
	 * Becomes true only at the end of the configure Callable, and isBeanConfigured reports it.
	 */
	private boolean configured						= false;
	
	/**
	 * These three are package-private and filled by the configure Callable, so ApiHandler0 and
	 * ApiHandler1 can reach them through the instance they are given.
	 */
	TrxManagerInfo trxManagerInfo;
	ApplicationContext applicationContext;
	String redisPrefix;
	//PROPERTIES
	private String requestMappingHandlerMappingBeanName;
	/**
	 * Sets the thread count of the TaskListExecutor built on each reload; afterPropertiesSet
	 * defaults it to 3.
	 */
	private Integer configureThreads;
	EntityTrxManager entityTrxManager;
	BinarySerializer binarySerializer;
	TaskHandler taskHandler;
	RedisParam<String, byte[]> redisParam;
	ApiEntityClass entityClass;
	/**
	 * These three flags stay null until afterPropertiesSet defaults them to false; every check
	 * below uses Boolean.TRUE.equals, so null also counts as off.
	 */
	Boolean enableCrud;
	Boolean enableSync;
	Boolean enableConsumer;
	
	/** SETTER**/
	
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

	/** OVERRIDE **/
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// check 
		ErrorHelper.throwIf(null == entityTrxManager, "entityTrxManager required");
		ErrorHelper.throwIf(null == taskHandler, "taskHandler required");	
		
		// prepare
		redisParam = ObjectHelper.useOrDefault(redisParam, RedisParam::new);
		// prepareDefault runs before the redisTemplate check, so that check sees whatever defaults
		// it fills in.
		redisParam.prepareDefault();
		//check
		ErrorHelper.throwIf(null == redisParam.getRedisTemplate(), "redisParam.redisTemplate required");
		
		configureThreads = ObjectHelper.useOrDefault(configureThreads, 3);
		enableSync = ObjectHelper.useOrDefault(enableSync, false);
		enableCrud = ObjectHelper.useOrDefault(enableCrud, false);
		enableConsumer = ObjectHelper.useOrDefault(enableConsumer, false);
		
		// The entity class is prepared last; configuration later reads its transaction manager
		// name.
		ApiHandler0.prepareEntityClass(this);
	}
	
	@Override
	public void onInitMapper() throws Exception {
		// Registers every API entity, nested definition type and DTO with the default data mapper;
		// the Attribute and Config types are passed as their getInstance singletons, and all
		// others as new instances.
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		// api entity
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
		// api definition
		InitMapper.loadObject(mapper, new ApiDefinition.Handler());
		InitMapper.loadObject(mapper, new ApiDefinition.Service());
		InitMapper.loadObject(mapper, new ApiDefinition.Token());
		InitMapper.loadObject(mapper, new ApiDefinition());
		// dto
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
	public Callable<ApiHandler> onConfigureBean(ApplicationContext applicationContext) {
		// Nothing runs when onConfigureBean is called; the fields are set only when the caller
		// invokes the returned Callable. That Callable needs afterPropertiesSet to have run first,
		// because it reads redisParam, entityTrxManager and entityClass.
		final ApiHandlerImpl self = this;
		return () -> {
			self.applicationContext = applicationContext;
			binarySerializer = ObjectHelper.useOrDefault(
					binarySerializer, 
					FrameworkHelper::defaultBinarySerializer
			);
			// The Redis key prefix comes from redisParam and the application context.
			redisPrefix = FrameworkHelper.createStorageKeyPrefix(redisParam, applicationContext);
			// Looks up the transaction manager by the name held in entityClass; a null result
			// stops configuration with an error that names it.
			trxManagerInfo = FrameworkHelper.getTrxManagerInfo(entityTrxManager, entityClass.getTrxManagerName());
			// check
			ErrorHelper.throwIf(null == trxManagerInfo, "TrxManagerInfo not found, name: {}", entityClass.getTrxManagerName());
			// check compare
			ApiHandler0.compareDtoAndEntity(self);
			// reload
			onReloadBean();
			// Only an exception prevents this line, so the bean counts as configured even when
			// onReloadBean returned false because the lock was busy or a task failed.
			configured = true;
			return self;
		};
	}

	@Override
	public boolean isBeanConfigured() {
		return configured;
	}
	
	@Override
	public boolean onReloadBean() throws Exception {
		// If the lock is not obtained, nothing is cleared or saved and false is returned. The
		// finally block releases the lock even when a step throws.
		if (ApiHandler0.lock(this)) {
			try {
				// clear
				ApiHandler0.clear(this);
				// list request info
				List<RequestInfo> requestInfos = FrameworkHelper.getRequestInfos(applicationContext, requestMappingHandlerMappingBeanName, false);
				
				// executor
				TaskListExecutor executor = TaskListExecutor.of(configureThreads);
				// CRUD items are rewritten only when CRUD is enabled, while request items are
				// always deleted and resaved from the current handler mappings. The delete calls
				// take no executor, and the save calls add tasks to it.
				if (Boolean.TRUE.equals(enableCrud)) {
					ApiHandler1.deleteItemCrud(this);
					ApiHandler1.saveItemCrud(this, executor);
				}
				ApiHandler1.deleteItemRequest(this);
				ApiHandler1.saveItemRequest(this, executor, requestInfos);
				
				// Task failures are gathered here after the tasks are collected and logged as
				// warnings; any failure ends the reload with false before the sync step runs.
				executor.collectObject(TaskListObjectCollector.EMPTY);
				List<Throwable> errors = executor.getErrors();
				// Removes null entries from the error list before logging.
				errors = ObjectHelper.filterList(errors, o -> o != null);
				for (Throwable error : errors) {
					log.warn("ApiHandler: {}", error.getMessage());
				}
				if (!errors.isEmpty()) {
					return false;
				}
				
				// Sync runs only after every task succeeded, and it is told whether CRUD is on.
				if (Boolean.TRUE.equals(enableSync)) {
					ApiHandler1.syncEntities(this, Boolean.TRUE.equals(enableCrud));
				}
			} finally {
				ApiHandler0.unlock(this);
			}
			// True means the lock was held and no task failed; the result of the sync step does
			// not change it.
			return true;
		}
		return false;
	}

	@Override
	public void onShutdownBean() {
		// Releases the reload lock at shutdown.
		ApiHandler0.unlock(this);
	}

	@Override
	public ApiProviderDto getApiProvider(String apiName) {
		// Every lookup first calls checkBeanConfigure and then delegates to ApiHandler0 with this
		// instance.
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
		// Role CRUD properties require CRUD to be enabled.
		ErrorHelper.throwIf(!Boolean.TRUE.equals(enableCrud), "CRUD is not enabled");
		return ApiHandler0.getCrudProperties(this, apiRoleCrud);
	}

	@Override
	public CrudProperties getCrudProperties(ApiProviderCrudDto apiProviderCrud) {
		BeanConfigure.checkBeanConfigure(this);
		ErrorHelper.throwIf(!Boolean.TRUE.equals(enableCrud), "CRUD is not enabled");
		// Provider CRUD properties also require the consumer flag.
		ErrorHelper.throwIf(!Boolean.TRUE.equals(enableConsumer), "ApiConsumer is not enabled");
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
		// Has no configure check, so it returns whatever entityClass holds at the time.
		return this.entityClass;
	}
	
	/** ApiCache **/

	@Override
	public void clearCache() {
		// Performs the same clear as reload, but without taking the lock.
		ApiHandler0.clear(this);
	}
	
	@Override
	public void removeApiCrud(ApiRoleCrudDto... apiRoleCruds) {
		// A null array is ignored; otherwise each element, even a null one, is passed to
		// ApiHandler0 one at a time.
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

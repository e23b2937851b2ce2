/*
 * Caches API configuration in Redis in front of the database: providers, roles, connects, CRUD
 * properties and per-method role and provider request records. Each getter reads serialized bytes
 * under a key built from handler.redisPrefix. On a miss it loads the record from the database,
 * either in its own transaction or through ApiHandler2, ApiHandler4 or ApiHandler5, then
 * serializes the result and stores it. Every store and remove also passes the shared KEYS key,
 * which is the only key clear needs. prepareEntityClass must run before compareDtoAndEntity and
 * the database lookups, because they all read handler.entityClass.
 */
package net.alsazo.springboot.api;

import java.lang.reflect.Method;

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
import net.alsazo.springboot.api.entity.ApiConnect;
import net.alsazo.springboot.api.entity.ApiConnectRole;
import net.alsazo.springboot.api.entity.ApiCrud;
import net.alsazo.springboot.api.entity.ApiCrudExclude;
import net.alsazo.springboot.api.entity.ApiCrudField;
import net.alsazo.springboot.api.entity.ApiItemCrud;
import net.alsazo.springboot.api.entity.ApiItemRequest;
import net.alsazo.springboot.api.entity.ApiProvider;
import net.alsazo.springboot.api.entity.ApiProviderConfig;
import net.alsazo.springboot.api.entity.ApiProviderCrud;
import net.alsazo.springboot.api.entity.ApiProviderCrudAction;
import net.alsazo.springboot.api.entity.ApiProviderCrudFilter;
import net.alsazo.springboot.api.entity.ApiProviderHost;
import net.alsazo.springboot.api.entity.ApiProviderRequest;
import net.alsazo.springboot.api.entity.ApiRole;
import net.alsazo.springboot.api.entity.ApiRoleCrud;
import net.alsazo.springboot.api.entity.ApiRoleCrudAction;
import net.alsazo.springboot.api.entity.ApiRoleCrudFilter;
import net.alsazo.springboot.api.entity.ApiRoleRequest;
import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.redis.RedisHelper.ListValueBytes;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.web.method.HandlerMethod;

/**
 * Holds only static helpers that take the owning ApiHandlerImpl as their first argument; the
 * private constructor stops instantiation.
 */
final class ApiHandler0 {

	private ApiHandler0() {}
	
	/**
	 * Builds every Redis key from handler.redisPrefix, so handlers with different prefixes never
	 * read each other's entries. Composite keys join their fields with "|". For example, prefix
	 * "api:" with role "ADMIN" and CRUD code "USERS" gives "api:CRUD_ROLE-ADMIN|USERS".
	 */
	private static final class Keys {
		
		static String lock(ApiHandlerImpl handler) {
			return handler.redisPrefix + "LOCK";
		}
		
		static String keys(ApiHandlerImpl handler) {
			return handler.redisPrefix + "KEYS";
		}
		
		static String provider(ApiHandlerImpl handler, String apiName) {
			return handler.redisPrefix + "PROVIDER-" + apiName;
		}
		
		static String role(ApiHandlerImpl handler, String apiRoleCode) {
			return handler.redisPrefix + "ROLE-" + apiRoleCode;
		}
		
		static String connect(ApiHandlerImpl handler, String apiConnectCode) {
			return handler.redisPrefix + "CONNECT-" + apiConnectCode;
		}
		
		static String crudRole(ApiHandlerImpl handler, ApiRoleCrudDto apiRoleCrud) {
			return handler.redisPrefix + "CRUD_ROLE-" + apiRoleCrud.getApiRoleCode() + "|" + apiRoleCrud.getApiCrudCode();
		}
		
		/**
		 * Identifies a controller method by package, class, method name and parameter count. Role
		 * ADMIN on com.x.Ctl.list(a, b) gives prefix + "REQUEST_ROLE-ADMIN|com.x|Ctl|list|2".
		 * Overloads with the same arity therefore map to the same key.
		 */
		static String requestRole(ApiHandlerImpl handler, ApiRoleRequestDto apiRoleRequest) {
			return handler.redisPrefix + "REQUEST_ROLE-" + apiRoleRequest.getApiRoleCode() + "|" + apiRoleRequest.getPackageName() + "|" + apiRoleRequest.getClassName() + "|" + apiRoleRequest.getFunctionName() + "|" + apiRoleRequest.getParameterCount();
		}
		
		static String crudProvider(ApiHandlerImpl handler, ApiProviderCrudDto apiProviderCrud) {
			return handler.redisPrefix + "CRUD_PROVIDER-" + apiProviderCrud.getApiName() + "|" + apiProviderCrud.getApiCrudCode();
		}
		
		static String requestProvider(ApiHandlerImpl handler, ApiProviderRequestDto apiProviderRequest) {
			return handler.redisPrefix + "REQUEST_PROVIDER-" + apiProviderRequest.getApiName() + "|" + apiProviderRequest.getPackageName() + "|" + apiProviderRequest.getClassName() + "|" + apiProviderRequest.getFunctionName() + "|" + apiProviderRequest.getParameterCount();
		}
		
	}
	
	/**
	 * synchronized on the ApiHandler0 class, so callers inside this JVM enter the Redis lock call
	 * one at a time. The boolean from ListValueBytes.lock is returned unchanged for the caller to
	 * act on.
	 */
	static synchronized boolean lock(ApiHandlerImpl handler) {
		String key = Keys.lock(handler);
		return ListValueBytes.lock(handler.redisParam.getRedisTemplate(), key);
	}
	
	/**
	 * Releases the same LOCK key that lock acquires; it is not synchronized, so any thread may
	 * call it.
	 */
	static void unlock(ApiHandlerImpl handler) {
		String key = Keys.lock(handler);
		ListValueBytes.unlock(handler.redisParam.getRedisTemplate(), key);
	}
	
	/**
	 * Passes only the KEYS key, the same key that every set and remove in this class receives
	 * alongside its entry key.
	 */
	static void clear(ApiHandlerImpl handler) {
		String lkey = Keys.keys(handler);
		ListValueBytes.clear(handler.redisParam.getRedisTemplate(), lkey);
	}
	
	/**
	 * Fills each unset entity type in handler.entityClass with its default class, creating the
	 * holder first if it is null, and keeps any type already configured. Boolean.TRUE.equals
	 * treats a null flag as false. CRUD types need enableCrud, the provider request type needs
	 * enableConsumer, and the provider CRUD types need both flags.
	 */
	static void prepareEntityClass(ApiHandlerImpl handler) {
		ApiEntityClass entityClass = ObjectHelper.useOrDefault(handler.entityClass, ApiEntityClass::new);
		entityClass.setTrxManagerName(ObjectHelper.useOrDefault(entityClass.getTrxManagerName(), ""));
		entityClass.setApiConnect(ObjectHelper.useOrDefault(entityClass.getApiConnect(), ApiConnect.class));
		entityClass.setApiConnectRole(ObjectHelper.useOrDefault(entityClass.getApiConnectRole(), ApiConnectRole.class));
		entityClass.setApiItemRequest(ObjectHelper.useOrDefault(entityClass.getApiItemRequest(), ApiItemRequest.class));
		entityClass.setApiProvider(ObjectHelper.useOrDefault(entityClass.getApiProvider(), ApiProvider.class));
		entityClass.setApiProviderConfig(ObjectHelper.useOrDefault(entityClass.getApiProviderConfig(), ApiProviderConfig.class));
		entityClass.setApiProviderHost(ObjectHelper.useOrDefault(entityClass.getApiProviderHost(), ApiProviderHost.class));
		entityClass.setApiRole(ObjectHelper.useOrDefault(entityClass.getApiRole(), ApiRole.class));
		entityClass.setApiRoleRequest(ObjectHelper.useOrDefault(entityClass.getApiRoleRequest(), ApiRoleRequest.class));
		if (Boolean.TRUE.equals(handler.enableCrud)) {
			entityClass.setApiCrud(ObjectHelper.useOrDefault(entityClass.getApiCrud(), ApiCrud.class));
			entityClass.setApiCrudExclude(ObjectHelper.useOrDefault(entityClass.getApiCrudExclude(), ApiCrudExclude.class));
			entityClass.setApiCrudField(ObjectHelper.useOrDefault(entityClass.getApiCrudField(), ApiCrudField.class));
			entityClass.setApiItemCrud(ObjectHelper.useOrDefault(entityClass.getApiItemCrud(), ApiItemCrud.class));
			entityClass.setApiRoleCrud(ObjectHelper.useOrDefault(entityClass.getApiRoleCrud(), ApiRoleCrud.class));
			entityClass.setApiRoleCrudAction(ObjectHelper.useOrDefault(entityClass.getApiRoleCrudAction(), ApiRoleCrudAction.class));
			entityClass.setApiRoleCrudFilter(ObjectHelper.useOrDefault(entityClass.getApiRoleCrudFilter(), ApiRoleCrudFilter.class));
		}
		if (Boolean.TRUE.equals(handler.enableConsumer)) {
			entityClass.setApiProviderRequest(ObjectHelper.useOrDefault(entityClass.getApiProviderRequest(), ApiProviderRequest.class));
			if (Boolean.TRUE.equals(handler.enableCrud)) {
				entityClass.setApiProviderCrud(ObjectHelper.useOrDefault(entityClass.getApiProviderCrud(), ApiProviderCrud.class));
				entityClass.setApiProviderCrudAction(ObjectHelper.useOrDefault(entityClass.getApiProviderCrudAction(), ApiProviderCrudAction.class));
				entityClass.setApiProviderCrudFilter(ObjectHelper.useOrDefault(entityClass.getApiProviderCrudFilter(), ApiProviderCrudFilter.class));
			}
		}
		// Writes the holder back, which matters when handler.entityClass was null and a new
		// ApiEntityClass was created above.
		handler.entityClass = entityClass;
	}
	
	/**
	 * Checks each DTO class against its configured entity class through trxManagerInfo. The
	 * enableCrud and enableConsumer gating is the same as in prepareEntityClass, so only the
	 * entity types that method filled are checked. It reads handler.entityClass without a null
	 * check, so prepareEntityClass must run first.
	 */
	static void compareDtoAndEntity(ApiHandlerImpl handler) {
		ApiEntityClass entityClass = handler.entityClass;
		TrxManagerInfo trxManagerInfo = handler.trxManagerInfo;
		
		EntityHelper.compareDtoAndEntity(ApiConnectDto.class, trxManagerInfo, entityClass.getApiConnect());
		EntityHelper.compareDtoAndEntity(ApiConnectRoleDto.class, trxManagerInfo, entityClass.getApiConnectRole());
		EntityHelper.compareDtoAndEntity(ApiItemRequestDto.class, trxManagerInfo, entityClass.getApiItemRequest());
		EntityHelper.compareDtoAndEntity(ApiProviderDto.class, trxManagerInfo, entityClass.getApiProvider());
		EntityHelper.compareDtoAndEntity(ApiProviderConfigDto.class, trxManagerInfo, entityClass.getApiProviderConfig());
		EntityHelper.compareDtoAndEntity(ApiProviderHostDto.class, trxManagerInfo, entityClass.getApiProviderHost());
		EntityHelper.compareDtoAndEntity(ApiRoleDto.class, trxManagerInfo, entityClass.getApiRole());
		EntityHelper.compareDtoAndEntity(ApiRoleRequestDto.class, trxManagerInfo, entityClass.getApiRoleRequest());
		
		if (Boolean.TRUE.equals(handler.enableCrud)) {
			EntityHelper.compareDtoAndEntity(ApiCrudDto.class, trxManagerInfo, entityClass.getApiCrud());
			EntityHelper.compareDtoAndEntity(ApiCrudExcludeDto.class, trxManagerInfo, entityClass.getApiCrudExclude());
			EntityHelper.compareDtoAndEntity(ApiCrudFieldDto.class, trxManagerInfo, entityClass.getApiCrudField());
			EntityHelper.compareDtoAndEntity(ApiItemCrudDto.class, trxManagerInfo, entityClass.getApiItemCrud());
			EntityHelper.compareDtoAndEntity(ApiRoleCrudDto.class, trxManagerInfo, entityClass.getApiRoleCrud());
			EntityHelper.compareDtoAndEntity(ApiRoleCrudActionDto.class, trxManagerInfo, entityClass.getApiRoleCrudAction());
			EntityHelper.compareDtoAndEntity(ApiRoleCrudFilterDto.class, trxManagerInfo, entityClass.getApiRoleCrudFilter());
		}
		
		if (Boolean.TRUE.equals(handler.enableConsumer)) {
			EntityHelper.compareDtoAndEntity(ApiProviderRequestDto.class, trxManagerInfo, entityClass.getApiProviderRequest());
			if (Boolean.TRUE.equals(handler.enableCrud)) {
				EntityHelper.compareDtoAndEntity(ApiProviderCrudDto.class, trxManagerInfo, entityClass.getApiProviderCrud());
				EntityHelper.compareDtoAndEntity(ApiProviderCrudActionDto.class, trxManagerInfo, entityClass.getApiProviderCrudAction());
				EntityHelper.compareDtoAndEntity(ApiProviderCrudFilterDto.class, trxManagerInfo, entityClass.getApiProviderCrudFilter());
			}
		}
				
	}
	
	/**
	 * Cache-aside lookup by API name: a hit is deserialized directly, and a miss is loaded through
	 * ApiHandler2, then serialized and stored under the PROVIDER key.
	 */
	static ApiProviderDto getApiProvider(ApiHandlerImpl handler, String apiName) {
		RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		String vkey = Keys.provider(handler, apiName);
		byte[] value = ListValueBytes.get(redisTemplate, vkey);
		if (value != null) {
			return ApiHelper.valueOf(handler.binarySerializer, value, ApiProviderDto.class);
		}
		ApiProviderDto dto = ApiHandler2.getApiProvider(handler, apiName);
		value = ApiHelper.bytesOf(handler.binarySerializer, dto);
		String lkey = Keys.keys(handler);
		ListValueBytes.set(redisTemplate, lkey, value, vkey);
		return dto;
	}
	
	/**
	 * Evicts one provider entry, so the next getApiProvider call for that name reloads it from the
	 * database.
	 */
	static void removeApiProvider(ApiHandlerImpl handler, String apiName) {
		String lkey = Keys.keys(handler);
		String vkey = Keys.provider(handler, apiName);
		ListValueBytes.remove(handler.redisParam.getRedisTemplate(), lkey, vkey);
	}
	
	/**
	 * Cache-aside lookup of a role, using apiRoleCode as the identifier for the configured ApiRole
	 * entity class.
	 */
	static ApiRoleDto getApiRole(ApiHandlerImpl handler, String apiRoleCode) {
		RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		String vkey = Keys.role(handler, apiRoleCode);
		byte[] value = ListValueBytes.get(redisTemplate, vkey);
		if (value != null) {
			return ApiHelper.valueOf(handler.binarySerializer, value, ApiRoleDto.class);
		}
		
		// loadLazy runs inside the transaction callback while the session is still open, before
		// the entity is copied to a DTO outside it.
		Object entity = handler.trxManagerInfo.transaction((SessionCallable<Object>) session -> {
			Object object = EntityHelper.get(session, handler.entityClass.getApiRole(), apiRoleCode);
			handler.trxManagerInfo.loadLazy(object, handler.entityClass.getApiRole());
			return object;
		});
		
		// A missing row yields a null DTO, which is still passed to bytesOf and set, so the miss
		// path always writes to Redis.
		ApiRoleDto dto = entity != null ? FrameworkHelper.defaultDataMapper().copy(entity, ApiRoleDto.class) : null;
		value = ApiHelper.bytesOf(handler.binarySerializer, dto);
		String lkey = Keys.keys(handler);
		ListValueBytes.set(redisTemplate, lkey, value, vkey);
		return dto;
	}
	
	static void removeApiRole(ApiHandlerImpl handler, String apiRoleCode) {
		String lkey = Keys.keys(handler);
		String vkey = Keys.role(handler, apiRoleCode);
		ListValueBytes.remove(handler.redisParam.getRedisTemplate(), lkey, vkey);
	}
	
	/**
	 * Cache-aside lookup of a connect record by code: a miss is loaded through ApiHandler2 and
	 * stored under the CONNECT key.
	 */
	static ApiConnectDto getApiConnect(ApiHandlerImpl handler, String apiConnectCode) {
		RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		String vkey = Keys.connect(handler, apiConnectCode);
		byte[] value = ListValueBytes.get(redisTemplate, vkey);
		if (value != null) {
			return ApiHelper.valueOf(handler.binarySerializer, value, ApiConnectDto.class);
		}
		ApiConnectDto dto = ApiHandler2.getApiConnect(handler, apiConnectCode);
		value = ApiHelper.bytesOf(handler.binarySerializer, dto);
		String lkey = Keys.keys(handler);
		ListValueBytes.set(redisTemplate, lkey, value, vkey);
		return dto;
	}
	
	static void removeApiConnect(ApiHandlerImpl handler, String apiConnectCode) {
		String lkey = Keys.keys(handler);
		String vkey = Keys.connect(handler, apiConnectCode);
		ListValueBytes.remove(handler.redisParam.getRedisTemplate(), lkey, vkey);
	}
	
	/**
	 * Cache-aside lookup of CRUD properties for one role and CRUD code pair, loaded on a miss
	 * through ApiHandler4. fixCrudProperties runs on both the hit and the miss path. On the miss
	 * path it runs after bytesOf, so the stored bytes are taken before setEntityInfo is called,
	 * and each read resolves entityInfo again.
	 */
	static CrudProperties getCrudProperties(ApiHandlerImpl handler, ApiRoleCrudDto apiRoleCrud) {
		RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		String vkey = Keys.crudRole(handler, apiRoleCrud);
		byte[] value = ListValueBytes.get(redisTemplate, vkey);
		if (value != null) {
			CrudProperties properties = ApiHelper.valueOf(handler.binarySerializer, value, CrudProperties.class);
			fixCrudProperties(handler, properties);
			return properties;
		}
		CrudProperties properties = ApiHandler4.getCrudPropertiesByApiRole(handler, apiRoleCrud);
		value = ApiHelper.bytesOf(handler.binarySerializer, properties);
		String lkey = Keys.keys(handler);
		ListValueBytes.set(redisTemplate, lkey, value, vkey);
		fixCrudProperties(handler, properties);
		return properties;
	}
	
	/**
	 * Provider-side counterpart of the role overload: it keys on API name and CRUD code and loads
	 * on a miss through ApiHandler5.
	 */
	static CrudProperties getCrudProperties(ApiHandlerImpl handler, ApiProviderCrudDto apiProviderCrud) {
		RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		String vkey = Keys.crudProvider(handler, apiProviderCrud);
		byte[] value = ListValueBytes.get(redisTemplate, vkey);
		if (value != null) {
			CrudProperties properties = ApiHelper.valueOf(handler.binarySerializer, value, CrudProperties.class);
			fixCrudProperties(handler, properties);
			return properties;
		}
		CrudProperties properties = ApiHandler5.getCrudPropertiesByApiName(handler, apiProviderCrud);
		value = ApiHelper.bytesOf(handler.binarySerializer, properties);
		String lkey = Keys.keys(handler);
		ListValueBytes.set(redisTemplate, lkey, value, vkey);
		fixCrudProperties(handler, properties);
		return properties;
	}
	
	/**
	 * Attaches runtime entity metadata to properties that came from Redis or the loader; null
	 * properties are left alone.
	 */
	private static void fixCrudProperties(ApiHandlerImpl handler, CrudProperties properties) {
		if (properties != null) {
			// A null manager name becomes an empty string, and surrounding spaces are trimmed
			// before the lookup in handler.entityTrxManager.
			String manager = ObjectHelper.useOrDefault(properties.getManagerName(), "").trim();
			TrxManagerInfo trxManagerInfo = FrameworkHelper.getTrxManagerInfo(handler.entityTrxManager, manager);
			// Fails with a message naming the manager when no TrxManagerInfo matches, instead of
			// continuing with a null manager.
			ErrorHelper.throwNull(trxManagerInfo, () -> StringHelper.format("TrxManagerInfo not found: {}", manager));
			// Loads the entity class from its stored class name, so that class must be loadable
			// here; the TrxManagerInfo found above then supplies the EntityInfo.
			Class<?> clazz = ObjectHelper.classOf(properties.getClassName());
			EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
			properties.setEntityInfo(entityInfo);
		}
	}
	
	/**
	 * Rebuilds the key from the DTO's role and CRUD codes, so these must equal the values used
	 * when the entry was cached.
	 */
	static void removeApiCrud(ApiHandlerImpl handler, ApiRoleCrudDto apiRoleCrud) {
		String lkey = Keys.keys(handler);
		String vkey = Keys.crudRole(handler, apiRoleCrud);
		ListValueBytes.remove(handler.redisParam.getRedisTemplate(), lkey, vkey);
	}
	
	static void removeApiCrud(ApiHandlerImpl handler, ApiProviderCrudDto apiProviderCrud) {
		String lkey = Keys.keys(handler);
		String vkey = Keys.crudProvider(handler, apiProviderCrud);
		ListValueBytes.remove(handler.redisParam.getRedisTemplate(), lkey, vkey);
	}
	
	/**
	 * Evicts a role request entry. All five key fields must match the ones getApiRoleRequest built
	 * from the handler method, including the parameter count.
	 */
	static void removeApiRequest(ApiHandlerImpl handler, ApiRoleRequestDto apiRoleRequest) {
		String lkey = Keys.keys(handler);
		String vkey = Keys.requestRole(handler, apiRoleRequest);
		ListValueBytes.remove(handler.redisParam.getRedisTemplate(), lkey, vkey);
	}
	
	static void removeApiRequest(ApiHandlerImpl handler, ApiProviderRequestDto apiProviderRequest) {
		String lkey = Keys.keys(handler);
		String vkey = Keys.requestProvider(handler, apiProviderRequest);
		ListValueBytes.remove(handler.redisParam.getRedisTemplate(), lkey, vkey);
	}
	
	/**
	 * Derives the request key from the Spring handler method. The bean type's binary name is split
	 * at its last dot: "com.acme.web.UserController" gives package "com.acme.web" and class
	 * "UserController". A class in the default package has no dot, so the package stays "" and the
	 * whole name is the class.
	 */
	static ApiRoleRequestDto getApiRoleRequest(ApiHandlerImpl handler, String apiRoleCode, HandlerMethod handlerMethod) {
		String packageName = "";
		String className = handlerMethod.getBeanType().getName();
		int idx = className.lastIndexOf(".");
		if (idx != -1) {
			packageName = className.substring(0, idx);
			className = className.substring(idx + 1);
		}
		Method method = handlerMethod.getMethod();
		// This one DTO serves both as the source of the Redis key and, after being copied into the
		// entity class, as the identifier passed to EntityHelper.get.
		ApiRoleRequestDto dto = new ApiRoleRequestDto()
								.setApiRoleCode(apiRoleCode)
								.setClassName(className)
								.setFunctionName(method.getName())
								.setPackageName(packageName)
								.setParameterCount(method.getParameterCount());
		RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		String vkey = Keys.requestRole(handler, dto);
		byte[] value = ListValueBytes.get(redisTemplate, vkey);
		if (value != null) {
			return ApiHelper.valueOf(handler.binarySerializer, value, ApiRoleRequestDto.class);
		}
		
		ApiRoleRequestDto apiRoleRequest = handler.trxManagerInfo.transaction((SessionCallable<ApiRoleRequestDto>) session -> {
			// The key fields are copied from the DTO into a new instance of the configured
			// ApiRoleRequest entity class, and that instance is the identifier for the lookup.
			Object id = FrameworkHelper.defaultDataMapper().copy(dto, handler.entityClass.getApiRoleRequest());
			Object entity = EntityHelper.get(session, handler.entityClass.getApiRoleRequest(), id);
			handler.trxManagerInfo.loadLazy(entity, handler.entityClass.getApiRoleRequest());
			// Returns null when no row matches, and that null is still serialized and stored
			// below.
			return entity != null ? FrameworkHelper.defaultDataMapper().copy(entity, ApiRoleRequestDto.class) : null;
		});
		
		value = ApiHelper.bytesOf(handler.binarySerializer, apiRoleRequest);
		String lkey = Keys.keys(handler);
		ListValueBytes.set(redisTemplate, lkey, value, vkey);
		return apiRoleRequest;
	}
	
	/**
	 * Provider-side counterpart of getApiRoleRequest: it keys on apiName instead of a role code,
	 * splits the class name the same way and loads the configured ApiProviderRequest entity.
	 */
	static ApiProviderRequestDto getApiProviderRequest(ApiHandlerImpl handler, String apiName, HandlerMethod handlerMethod) {
		String packageName = "";
		String className = handlerMethod.getBeanType().getName();
		int idx = className.lastIndexOf(".");
		if (idx != -1) {
			packageName = className.substring(0, idx);
			className = className.substring(idx + 1);
		}
		Method method = handlerMethod.getMethod();
		ApiProviderRequestDto dto = new ApiProviderRequestDto()
									.setApiName(apiName)
									.setClassName(className)
									.setFunctionName(method.getName())
									.setPackageName(packageName)
									.setParameterCount(method.getParameterCount());
		RedisTemplate<String, byte[]> redisTemplate = handler.redisParam.getRedisTemplate();
		String vkey = Keys.requestProvider(handler, dto);
		byte[] value = ListValueBytes.get(redisTemplate, vkey);
		if (value != null) {
			return ApiHelper.valueOf(handler.binarySerializer, value, ApiProviderRequestDto.class);
		}
		
		ApiProviderRequestDto apiProviderRequest = handler.trxManagerInfo.transaction((SessionCallable<ApiProviderRequestDto>) session -> {
			// As in the role lookup, the key fields are copied into a new ApiProviderRequest
			// entity instance, and that instance is the identifier for EntityHelper.get.
			Object id = FrameworkHelper.defaultDataMapper().copy(dto, handler.entityClass.getApiProviderRequest());
			Object entity = EntityHelper.get(session, handler.entityClass.getApiProviderRequest(), id);
			handler.trxManagerInfo.loadLazy(entity, handler.entityClass.getApiProviderRequest());
			return entity != null ? FrameworkHelper.defaultDataMapper().copy(entity, ApiProviderRequestDto.class) : null;
		});
		
		value = ApiHelper.bytesOf(handler.binarySerializer, apiProviderRequest);
		String lkey = Keys.keys(handler);
		ListValueBytes.set(redisTemplate, lkey, value, vkey);
		return apiProviderRequest;		
	}
	
}

/*
 * Caches API provider, CRUD and per-method request settings in Redis, in front of database
 * lookups, for the ApiHandlerImpl passed to every method. Each getter builds a key from the
 * handler's redisPrefix plus identifying fields and reads the bytes. On a miss it loads the record
 * through ApiHandler2, ApiHandler3 or a Hibernate session and stores the result. Non-null values
 * are serialized and their key is recorded in one shared index list, which clear uses to delete
 * them in bulk. Null results are stored as ApiHelper.NULL with an expiry. fixEntityClass must run
 * before checkEntityClass, because the check reads the classes the fix fills in.
 */
package net.alsazo.springboot.api;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.api.dto.ApiCrudDto;
import net.alsazo.springboot.api.dto.ApiCrudFieldDto;
import net.alsazo.springboot.api.dto.ApiItemCrudDto;
import net.alsazo.springboot.api.dto.ApiItemRequestDto;
import net.alsazo.springboot.api.dto.ApiProviderConfigDto;
import net.alsazo.springboot.api.dto.ApiProviderCrudActionDto;
import net.alsazo.springboot.api.dto.ApiProviderCrudDto;
import net.alsazo.springboot.api.dto.ApiProviderDto;
import net.alsazo.springboot.api.dto.ApiProviderHostDto;
import net.alsazo.springboot.api.dto.ApiProviderRequestDto;
import net.alsazo.springboot.api.dto.ApiProviderRoleDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudActionDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudDto;
import net.alsazo.springboot.api.dto.ApiRoleCrudFilterDto;
import net.alsazo.springboot.api.dto.ApiRoleDto;
import net.alsazo.springboot.api.dto.ApiRoleRequestDto;
import net.alsazo.springboot.api.entity.ApiCrud;
import net.alsazo.springboot.api.entity.ApiCrudField;
import net.alsazo.springboot.api.entity.ApiItemCrud;
import net.alsazo.springboot.api.entity.ApiItemRequest;
import net.alsazo.springboot.api.entity.ApiProvider;
import net.alsazo.springboot.api.entity.ApiProviderConfig;
import net.alsazo.springboot.api.entity.ApiProviderCrud;
import net.alsazo.springboot.api.entity.ApiProviderCrudAction;
import net.alsazo.springboot.api.entity.ApiProviderHost;
import net.alsazo.springboot.api.entity.ApiProviderRequest;
import net.alsazo.springboot.api.entity.ApiProviderRole;
import net.alsazo.springboot.api.entity.ApiRole;
import net.alsazo.springboot.api.entity.ApiRoleCrud;
import net.alsazo.springboot.api.entity.ApiRoleCrudAction;
import net.alsazo.springboot.api.entity.ApiRoleCrudFilter;
import net.alsazo.springboot.api.entity.ApiRoleRequest;
import net.alsazo.springboot.crud.CrudProperties;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.support.CompareDtoAndEnt;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.Session;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.util.Assert;
import org.springframework.web.method.HandlerMethod;

final class ApiHandler0 {
	
	/**
	 * Not instantiable; every member is static and gets its state from the handler argument.
	 */
	private ApiHandler0() {}
	
	// Key Helper
	private static final class Keys {
		
		/**
		 * A single key per prefix, shared by every process using the same Redis and prefix, so
		 * lock and unlock coordinate across them.
		 */
		static String lock(ApiHandlerImpl handler) {
			return handler.redisPrefix + "--LOCK--";
		}
		
		/**
		 * Name of the Redis list that records every key holding a non-null cached value; setCache,
		 * delCache and clear keep it in step with the values.
		 */
		static String keys(ApiHandlerImpl handler) {
			return handler.redisPrefix + "--KEYS--";
		}
		
		static String provider(ApiHandlerImpl handler, String apiName) {
			return handler.redisPrefix + "--PROVIDER--" + apiName;
		}
		
		static String crudRole(ApiHandlerImpl handler, ApiRoleCrudDto apiRoleCrudDto) {
			return handler.redisPrefix + "--CRUD-ROLE--" + apiRoleCrudDto.getApiRoleCode() + "|" + apiRoleCrudDto.getApiCrudCode();
		}
		
		static String requestRole(ApiHandlerImpl handler, ApiRoleRequestDto apiRoleRequestDto) {
			// Includes the parameter count, so overloads with different arity get separate
			// entries; overloads with the same name and count share one key.
			return handler.redisPrefix + "--REQUEST-ROLE--" + apiRoleRequestDto.getApiRoleCode() + "|" + apiRoleRequestDto.getPackageName() + "|" + apiRoleRequestDto.getClassName() + "|" + apiRoleRequestDto.getFunctionName() + "|" + apiRoleRequestDto.getParameterCount();
		}
		
		static String crudProvider(ApiHandlerImpl handler, ApiProviderCrudDto apiProviderCrudDto) {
			return handler.redisPrefix + "--CRUD-PROVIDER--" + apiProviderCrudDto.getApiName() + "|" + apiProviderCrudDto.getApiCrudCode();
		}

		static String requestProvider(ApiHandlerImpl handler, ApiProviderRequestDto apiProviderRequestDto) {
			return handler.redisPrefix + "--REQUEST-PROVIDER--" + apiProviderRequestDto.getApiName() + "|" + apiProviderRequestDto.getPackageName() + "|" + apiProviderRequestDto.getClassName() + "|" + apiProviderRequestDto.getFunctionName() + "|" + apiProviderRequestDto.getParameterCount();
		}
		
	}
	
	/**
	 * Write side of the cache-aside pattern used by every getter below; the stored bytes are what
	 * later reads hand to ApiHelper.valueOf.
	 */
	private static void setCache(ApiHandlerImpl handler, String vkey, Object object) {
		ValueOperations<String, byte[]> valops = handler.redisTemplate.opsForValue();
		if (object != null) {
			byte[] value = handler.dataMapper.writeAsBytes(object, 1);
			valops.set(vkey, value);
			
			// String keys become bytes with the platform default charset, here and in delCache,
			// and back again in clear; all three must use the same charset for the list entries to
			// match.
			byte[] bkey = vkey.getBytes();
			String lkey = Keys.keys(handler);
			ListOperations<String, byte[]> lisops = handler.redisTemplate.opsForList();
			// Removing one existing copy before pushing keeps each key in the index list at most
			// once, so repeated writes of the same key do not grow the list.
			lisops.remove(lkey, 1, bkey);
			lisops.rightPush(lkey, bkey);
		} else {
			// A miss is cached as a sentinel for handler.nullExpiry seconds, so repeated lookups
			// of a missing record skip the database until it expires. The sentinel is not added to
			// the index list, so clear does not delete it; it only ages out.
			valops.set(vkey, ApiHelper.NULL, handler.nullExpiry, TimeUnit.SECONDS);
		}
	}
	
	/**
	 * Drops the key from the index list first, then deletes the value, so clear will not try to
	 * delete it again later.
	 */
	private static void delCache(ApiHandlerImpl handler, String vkey) {
		byte[] bkey = vkey.getBytes();
		String lkey = Keys.keys(handler);
		ListOperations<String, byte[]> lisops = handler.redisTemplate.opsForList();
		lisops.remove(lkey, 1, bkey);
		handler.redisTemplate.delete(vkey);		
	}
	
	/**
	 * setIfAbsent succeeds only for the caller that creates the key, so at most one holder exists
	 * across processes; synchronized also serializes callers inside this JVM. The key has no
	 * timeout and is released only by unlock.
	 */
	static synchronized boolean lock(ApiHandlerImpl handler) {
		String key = Keys.lock(handler);
		ValueOperations<String, byte[]> valops = handler.redisTemplate.opsForValue();
		// setIfAbsent can return null, so comparing against Boolean.TRUE treats that case as not
		// acquired.
		return Boolean.TRUE.equals(valops.setIfAbsent(key, "1".getBytes()));
	}
	
	static void unlock(ApiHandlerImpl handler) {
		String key = Keys.lock(handler);
		handler.redisTemplate.delete(key);
	}
	
	/**
	 * Removes every indexed value in two Redis calls: one pop of the whole list and one multi-key
	 * delete.
	 */
	static void clear(ApiHandlerImpl handler) {
		String lkey = Keys.keys(handler);
		ListOperations<String, byte[]> lisops = handler.redisTemplate.opsForList();
		Long size = lisops.size(lkey);
		// A missing list gives size 0 or null, and then nothing is deleted.
		if (size != null && size > 0) {
			List<byte[]> allkeys = lisops.leftPop(lkey, size);
			if (allkeys != null && !allkeys.isEmpty()) {
				// The HashSet merges any duplicate entries before the delete.
				Set<String> keysForValue = new HashSet<>();
				while (!allkeys.isEmpty()) {
					keysForValue.add(new String(allkeys.remove(0)));
				}
				handler.redisTemplate.delete(keysForValue);					
			}
		}
	}
	
	/**
	 * Fails with IllegalArgumentException from Spring's Assert when the entity is not registered
	 * in the transaction manager; otherwise it hands the DTO and entity pair to CompareDtoAndEnt.
	 */
	private static void compareCheck(Class<?> dtoClass, TrxManagerInfo trxManagerInfo, Class<?> entClass) {
		Assert.notNull(trxManagerInfo.getEntityInfo(entClass), "Entity class '" + entClass.getName() + "' is not found in TrxManager: " + trxManagerInfo.getName());
		CompareDtoAndEnt.check(dtoClass, entClass);
	}
	
	/**
	 * Fills every unset entity class with the default entity from this package and writes the
	 * result back to handler.entityClass. CRUD classes are filled only when enableCrud is TRUE,
	 * and consumer classes only when enableConsumer is TRUE; a null flag counts as false.
	 */
	static void fixEntityClass(ApiHandlerImpl handler) {
		ApiHandlerImpl.EntityClass entityClass = FrameworkUtil.getOrDefault(handler.entityClass, new ApiHandlerImpl.EntityClass());
		entityClass.setApiRole(FrameworkUtil.getOrDefault(entityClass.getApiRole(), ApiRole.class));
		entityClass.setApiProvider(FrameworkUtil.getOrDefault(entityClass.getApiProvider(), ApiProvider.class));
		entityClass.setApiProviderConfig(FrameworkUtil.getOrDefault(entityClass.getApiProviderConfig(), ApiProviderConfig.class));
		entityClass.setApiProviderHost(FrameworkUtil.getOrDefault(entityClass.getApiProviderHost(), ApiProviderHost.class));
		entityClass.setApiProviderRole(FrameworkUtil.getOrDefault(entityClass.getApiProviderRole(), ApiProviderRole.class));
		entityClass.setApiItemRequest(FrameworkUtil.getOrDefault(entityClass.getApiItemRequest(), ApiItemRequest.class));
		entityClass.setApiRoleRequest(FrameworkUtil.getOrDefault(entityClass.getApiRoleRequest(), ApiRoleRequest.class));
		if (Boolean.TRUE.equals(handler.enableCrud)) {
			entityClass.setApiCrud(FrameworkUtil.getOrDefault(entityClass.getApiCrud(), ApiCrud.class));
			entityClass.setApiCrudField(FrameworkUtil.getOrDefault(entityClass.getApiCrudField(), ApiCrudField.class));
			entityClass.setApiItemCrud(FrameworkUtil.getOrDefault(entityClass.getApiItemCrud(), ApiItemCrud.class));
			entityClass.setApiRoleCrud(FrameworkUtil.getOrDefault(entityClass.getApiRoleCrud(), ApiRoleCrud.class));
			entityClass.setApiRoleCrudAction(FrameworkUtil.getOrDefault(entityClass.getApiRoleCrudAction(), ApiRoleCrudAction.class));
			entityClass.setApiRoleCrudFilter(FrameworkUtil.getOrDefault(entityClass.getApiRoleCrudFilter(), ApiRoleCrudFilter.class));
		}
		if (Boolean.TRUE.equals(handler.enableConsumer)) {
			entityClass.setApiProviderCrud(FrameworkUtil.getOrDefault(entityClass.getApiProviderCrud(), ApiProviderCrud.class));
			entityClass.setApiProviderCrudAction(FrameworkUtil.getOrDefault(entityClass.getApiProviderCrudAction(), ApiProviderCrudAction.class));
			entityClass.setApiProviderRequest(FrameworkUtil.getOrDefault(entityClass.getApiProviderRequest(), ApiProviderRequest.class));
		}
		String trxManagerName = entityClass.getTrxManagerName();
		// A null manager name becomes "", and other names are trimmed.
		trxManagerName = (trxManagerName != null ? trxManagerName.trim() : "");
		entityClass.setTrxManagerName(trxManagerName);
		
		String fieldNameForCrudRole = entityClass.getFieldNameForCrudRole();
		fieldNameForCrudRole = (fieldNameForCrudRole != null ? fieldNameForCrudRole.trim() : "");
		// A null or blank field name falls back to "apiCrudRole".
		if (fieldNameForCrudRole.isEmpty()) {
			fieldNameForCrudRole = "apiCrudRole";
		}
		entityClass.setFieldNameForCrudRole(fieldNameForCrudRole);
		handler.entityClass = entityClass;
	}
	
	/**
	 * Checks the same classes under the same enableCrud and enableConsumer flags as
	 * fixEntityClass, against handler.trxManagerInfo, so a disabled group is never checked. It
	 * stops at the first failing pair.
	 */
	static void checkEntityClass(ApiHandlerImpl handler) {
		TrxManagerInfo trxManagerInfo = handler.trxManagerInfo;
		ApiHandlerImpl.EntityClass entityClass = handler.entityClass;
		compareCheck(ApiRoleDto.class, trxManagerInfo, entityClass.getApiRole());
		compareCheck(ApiProviderDto.class, trxManagerInfo, entityClass.getApiProvider());
		compareCheck(ApiProviderConfigDto.class, trxManagerInfo, entityClass.getApiProviderConfig());
		compareCheck(ApiProviderHostDto.class, trxManagerInfo, entityClass.getApiProviderHost());
		compareCheck(ApiProviderRoleDto.class, trxManagerInfo, entityClass.getApiProviderRole());
		compareCheck(ApiItemRequestDto.class, trxManagerInfo, entityClass.getApiItemRequest());
		compareCheck(ApiRoleRequestDto.class, trxManagerInfo, entityClass.getApiRoleRequest());
		if (Boolean.TRUE.equals(handler.enableCrud)) {
			compareCheck(ApiCrudDto.class, trxManagerInfo, entityClass.getApiCrud());
			compareCheck(ApiCrudFieldDto.class, trxManagerInfo, entityClass.getApiCrudField());
			compareCheck(ApiItemCrudDto.class, trxManagerInfo, entityClass.getApiItemCrud());
			compareCheck(ApiRoleCrudDto.class, trxManagerInfo, entityClass.getApiRoleCrud());
			compareCheck(ApiRoleCrudActionDto.class, trxManagerInfo, entityClass.getApiRoleCrudAction());
			compareCheck(ApiRoleCrudFilterDto.class, trxManagerInfo, entityClass.getApiRoleCrudFilter());
		}
		if (Boolean.TRUE.equals(handler.enableConsumer)) {
			compareCheck(ApiProviderCrudDto.class, trxManagerInfo, entityClass.getApiProviderCrud());
			compareCheck(ApiProviderCrudActionDto.class, trxManagerInfo, entityClass.getApiProviderCrudAction());
			compareCheck(ApiProviderRequestDto.class, trxManagerInfo, entityClass.getApiProviderRequest());
		}
	}
	
	/**
	 * Returns the cached provider if present; otherwise it loads it from the database through
	 * ApiHandler2 and caches the result, including a null one.
	 */
	static ApiProviderDto getApiProvider(ApiHandlerImpl handler, String apiName) {
		String ckey = Keys.provider(handler, apiName);
		ValueOperations<String, byte[]> valops = handler.redisTemplate.opsForValue();
		byte[] bytes = valops.get(ckey);
		if (bytes != null) {
			return ApiHelper.valueOf(handler.dataMapper, bytes, ApiProviderDto.class);
		} else {
			ApiProviderDto dto = ApiHandler2.getApiProviderFromDb(handler, apiName);
			setCache(handler, ckey, dto);
			return dto;
		}
	}
	
	/**
	 * Evicts one provider so the next getApiProvider reloads it from the database.
	 */
	static void removeApiProvider(ApiHandlerImpl handler, String apiName) {
		String ckey = Keys.provider(handler, apiName);
		delCache(handler, ckey);
	}
	
	/**
	 * Cache-aside lookup keyed by role code and crud code. fixCrudProperties runs after setCache,
	 * so the cached bytes never carry the resolved EntityInfo, and it is resolved again on every
	 * read.
	 */
	static CrudProperties getCrudProperties(ApiHandlerImpl handler, ApiRoleCrudDto apiCrudRoleDto) {
		String ckey = Keys.crudRole(handler, apiCrudRoleDto);
		ValueOperations<String, byte[]> valops = handler.redisTemplate.opsForValue();
		byte[] bytes = valops.get(ckey);
		if (bytes != null) {
			CrudProperties properties = ApiHelper.valueOf(handler.dataMapper, bytes, CrudProperties.class);
			fixCrudProperties(handler, properties);
			return properties;			
		} else {
			CrudProperties properties = ApiHandler3.getCrudPropertiesByApiRole(handler, apiCrudRoleDto);
			setCache(handler, ckey, properties);
			fixCrudProperties(handler, properties);
			return properties;
		}
	}

	/**
	 * Same pattern as the role overload, keyed by API name and crud code and loaded through
	 * ApiHandler3.getCrudPropertiesByApiName.
	 */
	static CrudProperties getCrudProperties(ApiHandlerImpl handler, ApiProviderCrudDto apiProviderCrudDto) {
		String ckey = Keys.crudProvider(handler, apiProviderCrudDto);
		ValueOperations<String, byte[]> valops = handler.redisTemplate.opsForValue();
		byte[] bytes = valops.get(ckey);
		if (bytes != null) {
			CrudProperties properties = ApiHelper.valueOf(handler.dataMapper, bytes, CrudProperties.class);
			fixCrudProperties(handler, properties);
			return properties;			
		} else {
			CrudProperties properties = ApiHandler3.getCrudPropertiesByApiName(handler, apiProviderCrudDto);
			setCache(handler, ckey, properties);
			fixCrudProperties(handler, properties);
			return properties;
		}		
	}

	/**
	 * Attaches the EntityInfo for properties.getClassName(). It uses the default transaction
	 * manager unless a non-blank manager name is set, in which case that manager must exist or
	 * Assert throws. Null properties, such as a cached miss, are left as they are.
	 */
	private static void fixCrudProperties(ApiHandlerImpl handler, CrudProperties properties) {
		if (properties != null) {
			TrxManagerInfo trxManagerInfo = handler.entityTrxManager.getDefaultTrxManagerInfo();
			String manager = (properties.getManagerName() != null ? properties.getManagerName().trim() : "");
			if (!manager.isEmpty()) {
				trxManagerInfo = handler.entityTrxManager.getTrxManagerInfo(manager);
				Assert.notNull(trxManagerInfo, "CRUD Manager is not found, for: " + manager);
			}
			Class<?> clazz = FrameworkUtil.classOf(properties.getClassName());
			EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
			properties.setEntityInfo(entityInfo);			
		}
	}
	
	/**
	 * Evicts one role CRUD entry; the key uses only the role code and crud code of the DTO.
	 */
	static void removeApiCrud(ApiHandlerImpl handler, ApiRoleCrudDto apiRoleCrudDto) {
		String ckey = Keys.crudRole(handler, apiRoleCrudDto);
		delCache(handler, ckey);
	}
	
	static void removeApiCrud(ApiHandlerImpl handler, ApiProviderCrudDto apiProviderCrudDto) {
		String ckey = Keys.crudProvider(handler, apiProviderCrudDto);
		delCache(handler, ckey);
	}

	/**
	 * Evicts one role request entry. The DTO needs the same package, class, function and parameter
	 * count that getApiRoleRequest derives, or the keys will not match.
	 */
	static void removeApiRequest(ApiHandlerImpl handler, ApiRoleRequestDto apiRoleRequestDto) {
		String ckey = Keys.requestRole(handler, apiRoleRequestDto);
		delCache(handler, ckey);
	}
	
	static void removeApiRequest(ApiHandlerImpl handler, ApiProviderRequestDto apiProviderRequestDto) {
		String ckey = Keys.requestProvider(handler, apiProviderRequestDto);
		delCache(handler, ckey);
	}
	
	/**
	 * Describes the handler method by package, simple class name, method name and parameter count.
	 * For example, com.x.UserController.find(a, b) gives "com.x", "UserController", "find", 2. A
	 * class in the default package gets package "".
	 */
	static ApiRoleRequestDto getApiRoleRequest(ApiHandlerImpl handler, String apiRoleCode, HandlerMethod handlerMethod) {
		String packageName = "";
		String className = handlerMethod.getBeanType().getName();
		int idx = className.lastIndexOf(".");
		if (idx != -1) {
			packageName = className.substring(0, idx);
			// getName uses "$" for nested classes, so com.x.Outer$Inner gives the class name
			// "Outer$Inner".
			className = className.substring(idx + 1);
		}
		Method method = handlerMethod.getMethod();
		final ApiRoleRequestDto dto = new ApiRoleRequestDto()
			.setApiRoleCode(apiRoleCode)
			.setClassName(className)
			.setFunctionName(method.getName())
			.setPackageName(packageName)
			.setParameterCount(method.getParameterCount());
		String ckey = Keys.requestRole(handler, dto);
		ValueOperations<String, byte[]> valops = handler.redisTemplate.opsForValue();
		byte[] value = valops.get(ckey);
		if (value != null) {
			return ApiHelper.valueOf(handler.dataMapper, value, ApiRoleRequestDto.class);
		} else {
			// On a miss, reads the record inside a transaction and caches the outcome; a missing
			// row is returned and cached as null.
			ApiRoleRequestDto apiRequestRoleDto = handler.trxManagerInfo.transaction(new SessionCallable<ApiRoleRequestDto>() {
				@Override
				public ApiRoleRequestDto call(Session session) throws Exception {
					// An instance of the entity class, filled from the DTO's key fields, is used
					// as the lookup id, so those fields act together as a composite identifier.
					Object id = handler.dataMapper.copy(dto, handler.entityClass.getApiRoleRequest());
					Object entity = session.get(handler.entityClass.getApiRoleRequest(), id);
					// Called while the session is still open, before the entity is copied into a
					// DTO.
					handler.trxManagerInfo.loadLazy(entity, handler.entityClass.getApiRoleRequest());
					return (entity != null ? handler.dataMapper.copy(entity, ApiRoleRequestDto.class) : null);
				}				
			});
			setCache(handler, ckey, apiRequestRoleDto);
			return apiRequestRoleDto;
		}
	}
	
	/**
	 * Same lookup as getApiRoleRequest, keyed by API name instead of role code, and read through
	 * the provider request entity class.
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
		final ApiProviderRequestDto dto = ApiProviderRequestDto.create()
			.setApiName(apiName)
			.setClassName(className)
			.setFunctionName(method.getName())
			.setPackageName(packageName)
			.setParameterCount(method.getParameterCount());
		String vkey = Keys.requestProvider(handler, dto);
		ValueOperations<String, byte[]> valops = handler.redisTemplate.opsForValue();
		byte[] value = valops.get(vkey);
		if (value != null) {
			return ApiHelper.valueOf(handler.dataMapper, value, ApiProviderRequestDto.class);
		} else {
			// As for role requests, the cache stores the copied DTO or null. The session-bound
			// entity itself is never cached.
			ApiProviderRequestDto apiProviderRequestDto = handler.trxManagerInfo.transaction(new SessionCallable<ApiProviderRequestDto>() {
				@Override
				public ApiProviderRequestDto call(Session session) throws Exception {
					Object id = handler.dataMapper.copy(dto, handler.entityClass.getApiProviderRequest());
					Object entity = session.get(handler.entityClass.getApiProviderRequest(), id);
					handler.trxManagerInfo.loadLazy(entity, handler.entityClass.getApiProviderRequest());
					return (entity != null ? handler.dataMapper.copy(entity, ApiProviderRequestDto.class) : null);
				}			
			});
			setCache(handler, vkey, apiProviderRequestDto);
			return apiProviderRequestDto;
		}
	}
}

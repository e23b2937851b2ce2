/*
 * Read-through lookups for crud properties and request roles. Each builds a cache key and returns
 * the Redis value if present, or null when that value is the null marker. Otherwise it loads from
 * ApiHelper2 and caches the result, a null included, through ApiHelper0.setCache.
 */
package net.alsazo.springboot.api;

import java.lang.reflect.Method;

import net.alsazo.springboot.api.entity.EntRequestRole;
import net.alsazo.springboot.api.entity.EntRequestRoleId;
import net.alsazo.springboot.crud.CrudProperties;

import org.springframework.data.redis.core.ValueOperations;
import org.springframework.web.method.HandlerMethod;

final class ApiHelper1 {
	
	private ApiHelper1() {}

	protected static CrudProperties getCrudProperties(ApiHandlerImpl handler, String roleCode, String crudCode) {
		String vkey = ApiHelper0.Keys.crud(handler.prefix, roleCode, crudCode);
		ValueOperations<String, byte[]> valops = handler.redisTemplate.opsForValue();
		byte[] value = valops.get(vkey);
		if (value != null) {
			if (value.length == 1 && value[0] == ApiHelper0.NULL[0]) {
				return null;
			}
			return handler.dataMapper.read(value, CrudProperties.class);
		}
		CrudProperties properties = ApiHelper2.getCrudProperties(handler, roleCode, crudCode);
		ApiHelper0.setCache(handler.prefix, handler.dataMapper, handler.redisTemplate, handler.nullExpiry, vkey, properties);
		return properties;
	}
	
	protected static EntRequestRole getRequestRole(ApiHandlerImpl handler, String roleCode, HandlerMethod handlerMethod) {
		// Splits the bean's fully qualified class name at the last dot: "com.x.FooController"
		// gives package "com.x" and class "FooController". A name with no dot keeps the empty
		// package.
		String packageName = "";
		String className = handlerMethod.getBeanType().getName();
		int idx = className.lastIndexOf(".");
		if (idx != -1) {
			packageName = className.substring(0, idx);
			className = className.substring(idx + 1);
		}
		Method method = handlerMethod.getMethod();
		EntRequestRoleId id = new EntRequestRoleId();
		id.setClassName(className);
		id.setFunctionName(method.getName());
		id.setPackageName(packageName);
		// The parameter count is part of the key, so overloads with different arities map to
		// separate roles.
		id.setParameterLength(method.getParameterCount());
		id.setRoleCode(roleCode);
		String vkey = ApiHelper0.Keys.request(handler.prefix, id);
		ValueOperations<String, byte[]> valops = handler.redisTemplate.opsForValue();
		byte[] value = valops.get(vkey);
		if (value != null) {
			if (value.length == 1 && value[0] == ApiHelper0.NULL[0]) {
				return null;
			}
			return handler.dataMapper.read(value, EntRequestRole.class);
		}
		EntRequestRole requestRole = ApiHelper2.getRequestRole(handler, id);
		ApiHelper0.setCache(handler.prefix, handler.dataMapper, handler.redisTemplate, handler.nullExpiry, vkey, requestRole);
		return requestRole;
	}
	

}

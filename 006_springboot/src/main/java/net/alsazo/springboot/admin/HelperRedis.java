/*
 * Keeps the Redis part of the admin handler. populate fills handler.redisInfos, keyed by name, and
 * the menu, listing and flush methods read that map, so populate has to run before them. Redis is
 * offered only when the RedisOperations class was found and the module is not disabled by config,
 * and the Redis work itself is delegated to HelperRedis0.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.redis.RedisInfo;

import org.springframework.beans.BeanUtils;

final class HelperRedis {
	
	private HelperRedis() {}
	
	/**
	 * Looked up once by class name; populate treats a null result as Redis being unavailable and
	 * leaves the map empty.
	 */
	private static final Class<?> redisOperationsClass = ObjectHelper.safeClassOf("org.springframework.data.redis.core.RedisOperations");
	
	static void populate(AdminHandlerImpl handler) {
		// Reset to an empty map first, so menu and infos find a non-null, empty map whenever Redis
		// is skipped.
		handler.redisInfos = new LinkedHashMap<>();
		AdminProperties.Module module = handler.getProperties().getModules().getRedis();
		if (redisOperationsClass != null && (module == null || !Boolean.FALSE.equals(module.getEnable()))) {
			handler.redisInfos = HelperRedis0.getRedisInfos(handler);
		}
	}
	
	static AdminMenu menu(AdminHandlerImpl handler) {
		// No Redis entries means no menu item, whatever the module config says.
		if (!handler.redisInfos.isEmpty()) {
			AdminMenu mroot = new AdminMenu()
				.setId("redis")
				.setLink("/redis")
				.setTitle("Redis");
			if (HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getRedis())) {
				return mroot;
			}
		}
		return null;
	}

	static Properties properties(HelperObject.AdminRedisInfo redisInfo) {
		return HelperRedis0.properties(redisInfo);
	}
	
	static Page clients(HelperObject.AdminRedisInfo redisInfo, Page page) {
		return HelperRedis0.clients(redisInfo, page);
	}
	
	static Collection<RedisInfo.Operation> infos(AdminHandlerImpl handler) {
		List<RedisInfo.Operation> infos = new ArrayList<>();
		for (Map.Entry<String, HelperObject.AdminRedisInfo> entry : handler.redisInfos.entrySet()) {
			RedisInfo.Operation info = new RedisInfo.Operation();
			// Each info is copied into a new Operation, so callers get separate objects rather
			// than the stored entries.
			BeanUtils.copyProperties(entry.getValue().getInfo(), info);
			infos.add(info);
		}
		return infos;
	}
	
	static String flushPre(AdminHandlerImpl handler, String type, String name) {
		HelperObject.AdminRedisInfo info = handler.redisInfos.get(name);
		// An unknown name is handed to ErrorHelper.throwNull, with the name in the message, before
		// anything is delegated.
		ErrorHelper.throwNull(info, "RedisInfo is not found: {}", name);
		return HelperRedis0.flushPre(info, type, name);
	}
	
	static void flushPost(AdminHandlerImpl handler, String type, String name, String code) {
		// Looks up the entry by name as flushPre does and passes the code on to HelperRedis0.
		HelperObject.AdminRedisInfo info = handler.redisInfos.get(name);
		ErrorHelper.throwNull(info, "RedisInfo is not found: {}", name);
		HelperRedis0.flushPost(info, type, name, code);
	}

}

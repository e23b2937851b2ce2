/*
 * Gives the admin screens their Redis view. populate fills handler.redisInfos, keyed by name, and
 * the menu, listing and flush calls read it afterwards, so populate must run first. Most of the
 * Redis-specific work is handed to HelperRedis0.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.redis.RedisInfo;

import org.springframework.beans.BeanUtils;
import org.springframework.util.Assert;

final class HelperRedis {
	
	private HelperRedis() { }

	/**
	 * Looked up by class name, so the Redis support here turns on only when that class can be
	 * loaded; otherwise the value is null and populate leaves the map empty.
	 */
	private static final Class<?> redisOperationsClass = ObjectHelper.safeClassOf("org.springframework.data.redis.core.RedisOperations");

	static void populate(AdminHandlerImpl handler) {
		// Resets the map first, so redisInfos is never null and the map is empty when Redis is
		// absent or disabled.
		handler.redisInfos = new LinkedHashMap<>();
		AdminProperties.Module module = handler.getProperties().getModules().getRedis();
		// The module is disabled only by an explicit FALSE; a missing module or a null enable flag
		// keeps it on.
		if (redisOperationsClass != null && (module == null || !Boolean.FALSE.equals(module.getEnable()))) {
			handler.redisInfos = HelperRedis0.getRedisInfos(handler);
		}
	}

	static AdminMenu menu(AdminHandlerImpl handler) {
		// Returns null when no Redis entries exist or the menu is disabled, so callers must allow
		// for a null menu.
		if (!handler.redisInfos.isEmpty()) {
			AdminMenu mroot = new AdminMenu().setId("redis").setLink("/redis").setTitle("Redis");
			if (HelperMenu.isMenuEnable(mroot, (handler.getProperties().getModules().getRedis()))) {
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
	
	/**
	 * Each stored Operation is copied with BeanUtils.copyProperties into a new instance, so
	 * callers do not get the stored objects themselves.
	 */
	static Collection<RedisInfo.Operation> infos(AdminHandlerImpl handler) {
		List<RedisInfo.Operation> infos = new ArrayList<>();
		for (Map.Entry<String, HelperObject.AdminRedisInfo> entry : handler.redisInfos.entrySet()) {
			RedisInfo.Operation info = new RedisInfo.Operation();
			BeanUtils.copyProperties(entry.getValue().getInfo(), info);
			infos.add(info);
		}
		return infos;
	}
	
	static String flushPre(AdminHandlerImpl handler, String type, String name) {
		HelperObject.AdminRedisInfo info = handler.redisInfos.get(name);
		// An unknown name makes Spring's Assert throw IllegalArgumentException before HelperRedis0
		// is called; flushPost does the same lookup.
		Assert.notNull(info, "RedisInfo is not found: " + name);
		return HelperRedis0.flushPre(info, type, name);
	}
	
	static void flushPost(AdminHandlerImpl handler, String type, String name, String code) {
		HelperObject.AdminRedisInfo info = handler.redisInfos.get(name);
		Assert.notNull(info, "RedisInfo is not found: " + name);
		HelperRedis0.flushPost(info, type, name, code);
	}

}

/*
 * Builds and serves the Redis section of the admin handler. populate must run first: it resets
 * handler.redisInfos to an empty map and fills it through HelperRedis0 only when Spring Data Redis
 * is present and the module is not switched off. menu, infos, flushPre and flushPost all read that
 * map, and the remaining calls pass straight to HelperRedis0.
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
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.redis.RedisInfo;

import org.springframework.beans.BeanUtils;

final class HelperRedis {
	
	private HelperRedis() {}
	
	/**
	 * Resolved once when the class loads, and populate treats null as Redis support being absent.
	 */
	private static final Class<?> redisOperationsClass = ObjectHelper.safeClassOf("org.springframework.data.redis.core.RedisOperations");
		
	static void populate(AdminHandlerImpl handler) {
		handler.redisInfos = new LinkedHashMap<>();
		AdminProperties.Module module = handler.getProperties().getModules().getRedis();
		// A missing module or a null enable flag counts as enabled, so only an explicit FALSE
		// turns Redis off.
		if (redisOperationsClass != null && (module == null || !Boolean.FALSE.equals(module.getEnable()))) {
			handler.redisInfos = HelperRedis0.getRedisInfos(handler);
		}
	}
	
	/**
	 * Returns null when no Redis entries were found or HelperMenu rejects the menu, so callers
	 * must handle null.
	 */
	static AdminMenu menu(AdminHandlerImpl handler) {
		if (!handler.redisInfos.isEmpty()) {
			AdminMenu mroot = new AdminMenu().setId("redis").setLink("/redis").setTitle("Redis");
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
			// Each stored Operation is copied into a new object, so callers receive separate
			// instances rather than the stored ones.
			BeanUtils.copyProperties(entry.getValue().getInfo(), info);
			infos.add(info);
		}
		return infos;
	}
	
	/**
	 * The name keys into redisInfos. An unknown name fails through ErrorHelper with a "RedisInfo
	 * is not found" message before HelperRedis0 is reached.
	 */
	static String flushPre(AdminHandlerImpl handler, String type, String name) {
		HelperObject.AdminRedisInfo info = handler.redisInfos.get(name);
		ErrorHelper.throwNull(info, () -> StringHelper.format("RedisInfo is not found: {}", name));
		return HelperRedis0.flushPre(info, type, name);
	}
	
	/**
	 * The name gets the same lookup and not-found failure as in flushPre, and the caller supplies
	 * the code.
	 */
	static void flushPost(AdminHandlerImpl handler, String type, String name, String code) {
		HelperObject.AdminRedisInfo info = handler.redisInfos.get(name);
		ErrorHelper.throwNull(info, () -> StringHelper.format("RedisInfo is not found: {}", name));
		HelperRedis0.flushPost(info, type, name, code);
	}
	
}

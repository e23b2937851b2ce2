/*
 * Exposes cache management in the admin console. populate scans the CacheGroupHandler and
 * CacheHandler beans, keeps those that also implement CacheManager and return a non-null
 * CacheInfo, and stores them by bean name in cacheGroupInfos and cacheSingleInfos on
 * AdminHandlerImpl. menu builds the Cache menu from those two maps. keys, delete and clear choose
 * a map by whether the incoming CacheInfo has a group: a non-null group addresses a group handler,
 * otherwise a single handler. populate therefore has to run before the other methods.
 */
package net.alsazo.springboot.admin;

import static net.alsazo.springboot.admin.HelperMenu.isMenuEnable;
import static net.alsazo.springboot.helper.ErrorHelper.throwBlank;
import static net.alsazo.springboot.helper.ErrorHelper.throwNull;
import static net.alsazo.springboot.helper.ObjectHelper.callIf;
import static net.alsazo.springboot.helper.ObjectHelper.isInstance;
import static net.alsazo.springboot.helper.ObjectHelper.runIf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.admin.AdminProperties.Module;
import net.alsazo.springboot.admin.HelperMenu.Sort;
import net.alsazo.springboot.admin.HelperObject.AdminCacheInfo;
import net.alsazo.springboot.cache.CacheGroupHandler;
import net.alsazo.springboot.cache.CacheHandler;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.cache.CacheManager;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;

@Slf4j
final class HelperCache {
	
	private HelperCache() {}
	
	/**
	 * The two bean scans sit in separate try blocks, so a failure while reading group handlers
	 * still lets single handlers be registered, and the reverse; each failure is only logged.
	 */
	@SuppressWarnings("unchecked")
	static void populate(AdminHandlerImpl handler) {
		// Both maps are replaced before the enable check, so they are empty rather than null when
		// the module is off.
		handler.cacheGroupInfos 	= new LinkedHashMap<>();
		handler.cacheSingleInfos	= new LinkedHashMap<>();		
		Module module = handler.getProperties().getModules().getCache();
		// Enabled unless the flag is exactly Boolean.FALSE; a missing module or a null flag keeps
		// it on.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			try {
				CacheGroupHandler defaultBean = FrameworkHelper.getBean(handler.applicationContext, CacheGroupHandler.class);
				Map<String, CacheGroupHandler> beans = FrameworkHelper.getMapBean(handler.applicationContext, CacheGroupHandler.class);
				for (Entry<String, CacheGroupHandler> entry : beans.entrySet()) {
					// A bean that does not also implement CacheManager, or whose info() returns
					// null, is skipped without notice and never shows in the menu.
					runIf(isInstance(CacheManager.class, entry.getValue()), () -> {
						CacheInfo cinfo = ((CacheManager) entry.getValue()).info();
						runIf(cinfo != null, () -> {
							// The CacheInfo from info() is overwritten with the bean name, a label
							// with its first letter capitalized (redisCache gives RedisCache) and
							// whether the bean equals the default one. The map key is that same
							// bean name.
							cinfo.setName(entry.getKey());
							cinfo.setLabel(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
							cinfo.setIsDefault(entry.getValue().equals(defaultBean));
							AdminCacheInfo ainfo = new AdminCacheInfo();
							ainfo.setInfo(cinfo);
							ainfo.setHandler(entry.getValue());
							handler.cacheGroupInfos.put(cinfo.getName(), ainfo);
						});
					});
				}
			} catch (Exception e) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("CacheGroupInfos: {}", e + "")));
			}
			try {
				CacheHandler defaultBean = FrameworkHelper.getBean(handler.applicationContext, CacheHandler.class);
				Map<String, CacheHandler> beans = FrameworkHelper.getMapBean(handler.applicationContext, CacheHandler.class);
				for (Entry<String, CacheHandler> entry : beans.entrySet()) {
					runIf(isInstance(CacheManager.class, entry.getValue()), () -> {
						CacheInfo cinfo = ((CacheManager) entry.getValue()).info();
						runIf(cinfo != null, () -> {
							cinfo.setName(entry.getKey());
							cinfo.setLabel(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
							cinfo.setIsDefault(entry.getValue().equals(defaultBean));
							AdminCacheInfo ainfo = new AdminCacheInfo();
							ainfo.setInfo(cinfo);
							ainfo.setHandler(entry.getValue());
							handler.cacheSingleInfos.put(cinfo.getName(), ainfo);
						});
					});
				}
			} catch (Exception e) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("CacheSingleInfos: {}", e + "")));
			}
		}
	}	
	
	/**
	 * Returns a Cache root with up to two children: a Group folder listing each group handler, and
	 * one Single entry covering all single handlers. Returns null when the module is disabled or
	 * both maps are empty.
	 */
	static AdminMenu menu(AdminHandlerImpl handler) {
		AdminMenu mroot = new AdminMenu().setId("cache").setLink("").setTitle("Cache");
		if (!isMenuEnable(mroot, handler.getProperties().getModules().getCache())) {
			return null;
		}
		// As in the audit menu, a link left on the root by isMenuEnable becomes the base path;
		// otherwise DEFAULT_PATH is used.
		String path = mroot.getLink();
		if (path.isEmpty()) {
			path = Strings.DEFAULT_PATH;
		}
		mroot.setLink("");
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		// Copy taken before the child list exists and used as the parent reference of the Group
		// and Single menus.
		AdminMenu proot = mapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<>());
		// cache group
		if (!handler.cacheGroupInfos.isEmpty()) {
			String prefix = "cache_group";
			AdminMenu mgroup = new AdminMenu().setId(prefix).setLink("").setTitle("Group").setParent(proot);
			AdminMenu pgroup = mapper.copy(mgroup, AdminMenu.class);
			mgroup.setChildren(new ArrayList<>());
			int i = 0;
			for (Entry<String, AdminCacheInfo> entry : handler.cacheGroupInfos.entrySet()) {
				// Ids run cache_group_0, cache_group_1 and so on in map order. Links look like
				// /cache?type=group&handler=redisCache, and the badge marks the default group
				// handler.
				AdminMenu mcache = new AdminMenu().setId(prefix + "_" + i)
												  .setLink(path + "?type=group&handler=" + entry.getKey())
												  .setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
												  .setParent(pgroup)
												  .setBadge(entry.getValue().getInfo().getIsDefault());
				mgroup.getChildren().add(mcache);
				i++;
			}
			// Sorted by title only after the ids are assigned.
			Collections.sort(mgroup.getChildren(), Sort.TITLE);
			mroot.getChildren().add(mgroup);
		}
		// cache single
		if (!handler.cacheSingleInfos.isEmpty()) {
			String prefix = "cache_single";
			// Single handlers share this one entry with handler _, rather than one entry per
			// handler as groups get.
			AdminMenu msingle = new AdminMenu().setId(prefix)
											   .setLink(path + "?type=single&handler=_")
											   .setTitle("Single")
											   .setParent(proot);
			mroot.getChildren().add(msingle);
		}
		return !mroot.getChildren().isEmpty() ? mroot : null;
	} 
	
	/**
	 * Collects the CacheInfo of each entry in map order; an empty map gives an empty list.
	 */
	static List<CacheInfo> infos(Map<String, AdminCacheInfo> cacheInfos) {
		List<CacheInfo> infos = new ArrayList<>();
		for (AdminCacheInfo adinfo : cacheInfos.values()) {
			infos.add(adinfo.getInfo());
		}
		return infos;
	}
	
	/**
	 * Lists the keys of one cache as a page. A non-null group reads that group from the named
	 * group handler; otherwise the named single handler's keys are read. A null input, blank name
	 * or unknown name is rejected first.
	 */
	static Page keys(
		AdminHandlerImpl handler,
		CacheInfo input, 
		Page inPage
	) {
		throwNull(input, () -> Strings.CACHE_INFO_REQUIRED);
		throwBlank(input.getName(), () -> Strings.CACHE_INFO_NAME_REQUIRED);
		Page page = Page.of(inPage);
		List<String> keys;
		if (input.getGroup() != null) {
			AdminCacheInfo info = handler.cacheGroupInfos.get(input.getName());
			throwNull(info, () -> Strings.CACHE_INFO_NAME_NOT_FOUND);
			// The cast holds because populate only puts CacheGroupHandler beans into
			// cacheGroupInfos, and the single map likewise holds only CacheHandler beans.
			CacheGroupHandler cacheGroupHandler = (CacheGroupHandler) info.getHandler();
			keys = cacheGroupHandler.keys(input.getGroup());
		} else {
			AdminCacheInfo info = handler.cacheSingleInfos.get(input.getName());
			throwNull(info, () -> Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheHandler cacheHandler = (CacheHandler) info.getHandler();
			keys = cacheHandler.keys();
		}
		// The whole key list is fetched first and then handed to pageOfList together with the page
		// built from inPage.
		HelperObject.pageOfList(page, keys);
		return page;
	}
	
	/**
	 * Deletes the given keys from one cache, choosing the group or single handler the same way
	 * keys does. A null map is treated as not found.
	 */
	static void delete(
		Map<String, AdminCacheInfo> groupInfos,
		Map<String, AdminCacheInfo> singleInfos,
		CacheInfo input, 
		Collection<String> keys
	) {
		throwNull(input, () -> Strings.CACHE_INFO_REQUIRED);
		throwBlank(input.getName(), () -> Strings.CACHE_INFO_NAME_REQUIRED);
		if (input.getGroup() != null) {
			AdminCacheInfo info = callIf(groupInfos != null, () -> groupInfos.get(input.getName()));
			throwNull(info, () -> Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheGroupHandler handler = (CacheGroupHandler) info.getHandler();
			handler.multiDel(input.getGroup(), keys);
		} else {
			AdminCacheInfo info = callIf(singleInfos != null, () -> singleInfos.get(input.getName()));
			throwNull(info, () -> Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheHandler handler = (CacheHandler) info.getHandler();
			handler.multiDel(keys);
		}		
	}
	
	/**
	 * Empties a whole group of a group handler, or a whole single cache, with the same input
	 * checks and handler choice as delete.
	 */
	static void clear(
		Map<String, AdminCacheInfo> groupInfos, 
		Map<String, AdminCacheInfo> singleInfos, 
		CacheInfo input
	) {
		throwNull(input, () -> Strings.CACHE_INFO_REQUIRED);
		throwBlank(input.getName(), () -> Strings.CACHE_INFO_NAME_REQUIRED);
		if (input.getGroup() != null) {
			AdminCacheInfo info = callIf(groupInfos != null, () -> groupInfos.get(input.getName()));
			throwNull(info, () -> Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheGroupHandler handler = (CacheGroupHandler) info.getHandler();
			handler.clear(input.getGroup());
		} else {
			AdminCacheInfo info = callIf(singleInfos != null, () -> singleInfos.get(input.getName()));
			throwNull(info, () -> Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheHandler handler = (CacheHandler) info.getHandler();
			handler.clear();
		}			
	}
	
	/**
	 * Messages and the default path shared by the methods above.
	 */
	private static class Strings {
		
		/**
		 * Evaluates to /cache, the base path used when configuration leaves no link.
		 */
		private static final String DEFAULT_PATH				= new StringBuilder("/").append("cache").toString();		
		private static final String CACHE_INFO_REQUIRED			= "CacheInfo required";
		private static final String CACHE_INFO_NAME_REQUIRED	= "CacheInfo name required";
		private static final String CACHE_INFO_NAME_NOT_FOUND	= "CacheInfo not found";
		
	}
}

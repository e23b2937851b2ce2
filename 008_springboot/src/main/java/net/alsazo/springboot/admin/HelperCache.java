/*
 * Builds the admin view of the application's cache beans and runs key listing, deletion and
 * clearing against them. populate scans the Spring context for CacheGroupHandler and CacheHandler
 * beans that also implement CacheManager. It wraps each non-null CacheInfo with its handler in an
 * AdminCacheInfo, keyed by bean name, in the handler's cacheGroupInfos and cacheSingleInfos maps.
 * menu, keys, delete and clear then work from those maps. Each operation takes the group path when
 * the input's group is non-null and the single path otherwise.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.alsazo.springboot.admin.HelperObject.AdminCacheInfo;
import net.alsazo.springboot.cache.CacheGroupHandler;
import net.alsazo.springboot.cache.CacheHandler;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.cache.CacheManager;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HelperCache {
	
	private static final Logger log = LoggerFactory.getLogger(HelperCache.class);
	
	private HelperCache() { }
		
	private static class Strings {

		/**
		 * Evaluates to "/cache"; it becomes the base of every menu link when the root menu ends up
		 * with an empty link.
		 */
		private static final String DEFAULT_PATH = new StringBuilder("/")
			.append("cache")
			.toString();
	
		private static final String CACHE_INFO_REQUIRED 		= "CacheInfo required";
		private static final String CACHE_INFO_NAME_REQUIRED 	= "CacheInfo name required";
		private static final String CACHE_INFO_NAME_NOT_FOUND	= "CacheInfo not found";
		
	}
	
	/**
	 * Rebuilds both maps from scratch on each call, so a second call drops entries from the first
	 * before rescanning.
	 */
	static void populate(AdminHandlerImpl handler) {
		handler.cacheGroupInfos = new LinkedHashMap<>();
		handler.cacheSingleInfos = new LinkedHashMap<>();
		AdminProperties.Module module = handler.getProperties().getModules().getCache();
		// A missing module or a null enable flag counts as enabled; only an explicit FALSE skips
		// the scan and leaves both maps empty.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			CacheGroupHandler defaultCacheGroupHandler = null;
			try {
				// Spring's getBean by type throws when there is no bean or no unique one; the
				// default then stays null and no entry gets marked as default.
				defaultCacheGroupHandler = handler.applicationContext.getBean(CacheGroupHandler.class);
			} catch (Exception e) {
				log.warn("DefaultCacheGroup: {}", e.getMessage());
			}
			try {
				Map<String, CacheGroupHandler> beans = handler.applicationContext.getBeansOfType(CacheGroupHandler.class);
				// Effectively final copy so the lambda below can compare against it.
				CacheGroupHandler fDefaultCacheGroupHandler = defaultCacheGroupHandler;
				beans.entrySet().forEach(entry -> {
					// Beans that do not implement CacheManager are skipped, because CacheInfo
					// comes only from CacheManager.info().
					ObjectHelper.runIf(ObjectHelper.isInstance(CacheManager.class, entry.getValue()), () -> {
						CacheInfo cinfo = ((CacheManager) entry.getValue()).info();
						ObjectHelper.runIf(cinfo != null, () -> { 
							cinfo.setName(entry.getKey());
							// Capitalizes only the first character, so bean "userCache" gets the
							// label "UserCache".
							cinfo.setLabel(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
							cinfo.setIsDefault(entry.getValue().equals(fDefaultCacheGroupHandler));
							AdminCacheInfo ainfo = new AdminCacheInfo();
							ainfo.setInfo(cinfo);
							ainfo.setHandler(entry.getValue());
							handler.cacheGroupInfos.put(cinfo.getName(), ainfo);
						});
					});
				});
			} catch (Exception e) {
				log.warn("CacheGroupInfos: {}", e.getMessage());
			}
			CacheHandler defaultCacheHandler = null;
			try {
				defaultCacheHandler = handler.applicationContext.getBean(CacheHandler.class);
			} catch (Exception e) {
				log.warn("DefaultCacheSingle: {}", e.getMessage());
			}
			// Same scan as for groups, filling the single map, with its own default check against
			// the unique CacheHandler bean.
			try {
				Map<String, CacheHandler> beans = handler.applicationContext.getBeansOfType(CacheHandler.class);
				CacheHandler fDefaultCacheHandler = defaultCacheHandler;
				beans.entrySet().forEach(entry -> {
					ObjectHelper.runIf(ObjectHelper.isInstance(CacheManager.class, entry.getValue()), () -> {
						CacheInfo cinfo = ((CacheManager) entry.getValue()).info();
						ObjectHelper.runIf(cinfo != null, () -> { 
							cinfo.setName(entry.getKey());
							cinfo.setLabel(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
							cinfo.setIsDefault(entry.getValue().equals(fDefaultCacheHandler));
							AdminCacheInfo ainfo = new AdminCacheInfo();
							ainfo.setInfo(cinfo);
							ainfo.setHandler(entry.getValue());
							handler.cacheSingleInfos.put(cinfo.getName(), ainfo);
						});
					});
				});
			} catch (Exception e) {
				log.warn("CacheSingleInfos: {}", e.getMessage());
			}
		}
	}
	
	static AdminMenu menu(AdminHandlerImpl handler) {
		AdminMenu mroot = new AdminMenu()
			.setId("cache")
			.setLink("")
			.setTitle("Cache");
		
		if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getCache())) {
			return null;
		}
		
		// The link is read after the enable check; if it is still empty, the default path is used,
		// and the root link is reset to empty.
		String path = mroot.getLink(); 
		if (path.isEmpty()) {
			path = Strings.DEFAULT_PATH;
		}
		mroot.setLink("");
		
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		// The copy is taken before children are attached, so every child's parent reference points
		// at a childless root.
		AdminMenu proot = mapper.copy(mroot, AdminMenu.class);

		mroot.setChildren(new ArrayList<>());
		if (!handler.cacheGroupInfos.isEmpty()) {
			String prefix = "cache_group";
			AdminMenu mgroup = new AdminMenu()
				.setId(prefix)
				.setLink("")
				.setTitle("Group")
				.setParent(proot)
			;
			AdminMenu pgroup = mapper.copy(mgroup, AdminMenu.class);
			
			mgroup.setChildren(new ArrayList<>());
			int i = 0;
			for (Entry<String, AdminCacheInfo> entry : handler.cacheGroupInfos.entrySet()) {
				// Ids are numbered in map order, e.g. cache_group_0. The link looks like
				// "/cache?type=group&handler=redisCache". The badge shows which handler is the
				// default.
				AdminMenu mcache = new AdminMenu()
					.setId(prefix + "_" + (i))
					.setLink(path + "?type=group&handler=" + entry.getKey())
					.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
					.setParent(pgroup)
					.setBadge(entry.getValue().getInfo().getIsDefault())
				;
				mgroup.getChildren().add(mcache);
				++i;
			}
			// Sorting by title happens after the ids are assigned, so the ids keep the scan order,
			// not the displayed order.
			Collections.sort(mgroup.getChildren(), HelperMenu.Sort.TITLE);
			mroot.getChildren().add(mgroup);		
		}
		// Single caches get one menu entry with handler "_", not one entry per handler.
		if (!handler.cacheSingleInfos.isEmpty()) {
			String prefix = "cache_single";
			AdminMenu msingle = new AdminMenu()
				.setId(prefix)
				.setLink(path + "?type=single&handler=_")
				.setTitle("Single")
				.setParent(proot)
			;
			mroot.getChildren().add(msingle);
		}
		
		// Returns null when neither map has entries, so an empty Cache menu is never shown.
		return !mroot.getChildren().isEmpty() ? mroot : null;
	}
	
	/**
	 * Returns the stored CacheInfo objects in map order, so changes to them also change the cached
	 * entries.
	 */
	static List<CacheInfo> infos(Map<String, AdminCacheInfo> cacheInfos) {
		List<CacheInfo> infos = new ArrayList<>();
		for (AdminCacheInfo adinfo : cacheInfos.values()) {
			infos.add(adinfo.getInfo());
		}
		return infos;
	}
	
	/**
	 * The casts below depend on populate putting only CacheGroupHandler beans in the group map and
	 * only CacheHandler beans in the single map.
	 */
	static Page keys(AdminHandlerImpl handler, CacheInfo input, Page inPage) {
		ErrorHelper.throwNull(input, Strings.CACHE_INFO_REQUIRED);
		ErrorHelper.throwBlank(input.getName(), Strings.CACHE_INFO_NAME_REQUIRED);
		Page page = Page.of(inPage); 
		List<String> keys;
		if (input.getGroup() != null) {
			AdminCacheInfo info = handler.cacheGroupInfos.get(input.getName());
			ErrorHelper.throwNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheGroupHandler cacheGroupHandler = (CacheGroupHandler) info.getHandler();
			keys = cacheGroupHandler.keys(input.getGroup());
		} else {
			AdminCacheInfo info = handler.cacheSingleInfos.get(input.getName());
			ErrorHelper.throwNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheHandler cacheHandler = (CacheHandler) info.getHandler();
			keys = cacheHandler.keys();
		}
		// The full key list is fetched first and then paged in memory according to page.
		HelperObject.pageOfList(page, keys);
		return page;
	}

	/**
	 * Unlike keys, this accepts the maps as arguments and guards each lookup against a null map
	 * before the not-found check.
	 */
	static void delete(
		Map<String, AdminCacheInfo> groupInfos, 
		Map<String, AdminCacheInfo> singleInfos, 
		CacheInfo input, 
		Collection<String> keys
	) {
		ErrorHelper.throwNull(input, Strings.CACHE_INFO_REQUIRED);
		ErrorHelper.throwBlank(input.getName(), Strings.CACHE_INFO_NAME_REQUIRED);
		if (input.getGroup() != null) {
			AdminCacheInfo info = ObjectHelper.callIf(groupInfos != null, () -> groupInfos.get(input.getName()));
			ErrorHelper.throwNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheGroupHandler handler = (CacheGroupHandler) info.getHandler();
			handler.multiDel(input.getGroup(), keys);
		} else {
			AdminCacheInfo info = ObjectHelper.callIf(singleInfos != null, () -> singleInfos.get(input.getName()));
			ErrorHelper.throwNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheHandler handler = (CacheHandler) info.getHandler();
			handler.multiDel(keys);
		}
	}
	
	/**
	 * Empties the named group, or the whole single cache, instead of removing selected keys.
	 */
	static void clear(
		Map<String, AdminCacheInfo> groupInfos, 
		Map<String, AdminCacheInfo> singleInfos, 
		CacheInfo input
	) {
		ErrorHelper.throwNull(input, Strings.CACHE_INFO_REQUIRED);
		ErrorHelper.throwBlank(input.getName(), Strings.CACHE_INFO_NAME_REQUIRED);
		if (input.getGroup() != null) {
			AdminCacheInfo info = ObjectHelper.callIf(groupInfos != null, () -> groupInfos.get(input.getName()));
			ErrorHelper.throwNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheGroupHandler handler = (CacheGroupHandler) info.getHandler();
			handler.clear(input.getGroup());
		} else {
			AdminCacheInfo info = ObjectHelper.callIf(singleInfos != null, () -> singleInfos.get(input.getName()));
			ErrorHelper.throwNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheHandler handler = (CacheHandler) info.getHandler();
			handler.clear();
		}
	}
	
}

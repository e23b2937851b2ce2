/*
 * Collects cache handler beans into two registries, one for group caches and one for single
 * caches, builds the Cache admin menu from them, and lists keys, deletes keys or clears a named
 * cache. populate must run first, since it fills cacheGroupInfos and cacheSingleInfos, both keyed
 * by bean name. A bean is registered only when it is also a CacheManager whose info() is non-null.
 * In keys, delete and clear, a non-null group in the input CacheInfo selects the group registry
 * and is passed on to the handler, while a null group selects the single registry.
 */
package net.alsazo.springboot.admin;

import static net.alsazo.springboot.helper.FrameworkHelper.defaultDataMapper;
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

import net.alsazo.springboot.admin.HelperObject.AdminCacheInfo;
import net.alsazo.springboot.cache.CacheGroupHandler;
import net.alsazo.springboot.cache.CacheHandler;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.cache.CacheManager;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;

import org.springframework.util.Assert;

@Slf4j
final class HelperCache {

	private HelperCache() {
	}
	
	private static class Strings {
		
		/**
		 * Evaluates to "/cache", the base path used when the menu root has no link.
		 */
		private static final String DEFAULT_PATH			= new StringBuilder("/").append("cache").toString();

		private static final String CACHE_INFO_REQUIRED 	= "CacheInfo required";
		
		private static final String CACHE_INFO_NAME_REQUIRED = "CacheInfo name required";
		
		private static final String CACHE_INFO_NAME_NOT_FOUND = "CacheInfo not found";
		
	}
	
	static void populate(AdminHandlerImpl handler) {
		// Both maps are replaced on every call, so they are empty rather than null when the module
		// is disabled or a lookup fails.
		handler.cacheGroupInfos = new LinkedHashMap<>();
		handler.cacheSingleInfos = new LinkedHashMap<>();
		AdminProperties.Module module = handler.getProperties().getModules().getCache();
		// Enabled unless the flag is exactly FALSE, matching the rule the audit module uses.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			CacheGroupHandler defaultCacheGroupHandler = null;
			try {
				defaultCacheGroupHandler = handler.applicationContext.getBean(CacheGroupHandler.class);
			} catch (Exception e) {
				log.warn("DefaultCacheGroup: {}", e.getMessage());
			}
			try {
				Map<String, CacheGroupHandler> beans = handler.applicationContext.getBeansOfType(CacheGroupHandler.class);
				// The lambdas below need an effectively final copy of the default handler.
				CacheGroupHandler fDefaultCacheGroupHandler = defaultCacheGroupHandler;
				for (Entry<String, CacheGroupHandler> entry : beans.entrySet()) {
					// Handlers that are not CacheManager are skipped, so the cast inside is only
					// reached for CacheManager beans.
					runIf(isInstance(CacheManager.class, entry.getValue()), () -> {
						CacheInfo cinfo = ((CacheManager)entry.getValue()).info();
						runIf(cinfo != null, () -> {
							// The name is set to the bean name so the registry key and
							// info.getName() agree; the label capitalises it, e.g. "redisCache"
							// becomes "RedisCache".
							cinfo.setName(entry.getKey());
							cinfo.setLabel(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
							cinfo.setIsDefault(entry.getValue().equals(fDefaultCacheGroupHandler));
							AdminCacheInfo ainfo = new AdminCacheInfo();
							ainfo.setInfo(cinfo);
							ainfo.setHandler(entry.getValue());
							handler.cacheGroupInfos.put(cinfo.getName(), ainfo);
						});
					});
				}
			} catch (Exception e) {
				log.warn("CacheGroupInfos: {}", e.getMessage());
			}

			// Same pass for single caches. A bean implementing both handler types is returned by
			// both lookups and so lands in both maps.
			CacheHandler defaultCacheHandler = null;
			try {
				defaultCacheHandler = handler.applicationContext.getBean(CacheHandler.class);
			} catch (Exception e) {
				log.warn("DefaultCacheSingle: {}", e.getMessage());
			}
			try {
				Map<String, CacheHandler> beans = handler.applicationContext.getBeansOfType(CacheHandler.class);
				CacheHandler fDefaultCacheHandler = defaultCacheHandler;
				for (Entry<String, CacheHandler> entry : beans.entrySet()) {
					runIf(isInstance(CacheManager.class, entry.getValue()), () -> {
						CacheInfo cinfo = ((CacheManager)entry.getValue()).info();
						runIf(cinfo != null, () -> {
							cinfo.setName(entry.getKey());
							cinfo.setLabel(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
							cinfo.setIsDefault(entry.getValue().equals(fDefaultCacheHandler));
							AdminCacheInfo ainfo = new AdminCacheInfo();
							ainfo.setInfo(cinfo);
							ainfo.setHandler(entry.getValue());
							handler.cacheSingleInfos.put(cinfo.getName(), ainfo);
						});
					});
				}
			} catch (Exception e) {
				log.warn("CacheSingleInfos: {}", e.getMessage());
			}
		}
	}
	
	/**
	 * Returns null when the menu is disabled, or when both registries are empty and the root is
	 * left with no children.
	 */
	static AdminMenu menu(AdminHandlerImpl handler) {
		AdminMenu mroot = new AdminMenu()
			.setId("cache")
			.setLink("")
			.setTitle("Cache");
		if (!HelperMenu.isMenuEnable(mroot, handler.getProperties().getModules().getCache())) {
			return null;
		}
		
		// A link on the root after isMenuEnable becomes the base path for children; otherwise
		// "/cache" is used.
		String path = mroot.getLink();
		if (path.isEmpty()) {
			path = Strings.DEFAULT_PATH;
		}
		mroot.setLink("");

		DataMapper mapper = defaultDataMapper();
		// The parent copy is taken before children are assigned, so children reference a root
		// without a children list.
		AdminMenu proot = mapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<>());
		
		if (!handler.cacheGroupInfos.isEmpty()) {
			String prefix = "cache_group";
			AdminMenu mgroup = new AdminMenu()
				.setId(prefix)
				.setLink("")
				.setTitle("Group")
				.setParent(proot);
			AdminMenu pgroup = mapper.copy(mgroup, AdminMenu.class);
			mgroup.setChildren(new ArrayList<>());
			
			int i = 0;
			for (Entry<String, AdminCacheInfo> entry : handler.cacheGroupInfos.entrySet()) {
				AdminMenu mcache = new AdminMenu()
					.setId(prefix + "_" + i)
					.setLink(path + "?type=group&handler=" + entry.getKey())
					.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1))
					.setParent(pgroup)
					.setBadge(entry.getValue().getInfo().getIsDefault());
				mgroup.getChildren().add(mcache);
				i++;
			}
			// After this sort by title, the i-based ids no longer follow display order.
			Collections.sort(mgroup.getChildren(), HelperMenu.Sort.TITLE);
			mroot.getChildren().add(mgroup);
		}
		
		if (!handler.cacheSingleInfos.isEmpty()) {
			String prefix = "cache_single";
			// All single caches share this one entry, whose handler parameter is "_".
			AdminMenu msingle = new AdminMenu()
				.setId(prefix)
				.setLink(path + "?type=single&handler=_")
				.setTitle("Single")
				.setParent(proot);
			mroot.getChildren().add(msingle);
		}
		return !mroot.getChildren().isEmpty() ? mroot : null;
	}
	
	/**
	 * Unwraps each registry entry into its CacheInfo, keeping the registry's insertion order.
	 */
	static List<CacheInfo> infos(Map<String, AdminCacheInfo> cacheInfos) {
		List<CacheInfo> infos = new ArrayList<>();
		for (AdminCacheInfo adinfo : cacheInfos.values()) {
			infos.add(adinfo.getInfo());
		}
		return infos;
	}

	/**
	 * Builds a page from inPage, fetches every key from the selected handler and lets pageOfList
	 * fill the page from that list; a null input, empty name or unknown name fails an Assert.
	 */
	static Page keys(AdminHandlerImpl handler, CacheInfo input, Page inPage) {
		Assert.notNull(input, Strings.CACHE_INFO_REQUIRED);
		Assert.hasLength(input.getName(), Strings.CACHE_INFO_NAME_REQUIRED);
		Page page = Page.of(inPage);
		List<String> keys;
		if (input.getGroup() != null) {
			AdminCacheInfo info = handler.cacheGroupInfos.get(input.getName());
			Assert.notNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			// The cast holds because populate puts only CacheGroupHandler beans in this map.
			CacheGroupHandler cacheGroupHandler = (CacheGroupHandler) info.getHandler();
			keys = cacheGroupHandler.keys(input.getGroup());
		} else {
			AdminCacheInfo info = handler.cacheSingleInfos.get(input.getName());
			Assert.notNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheHandler cacheHandler = (CacheHandler) info.getHandler();
			keys = cacheHandler.keys();
		}
		HelperObject.pageOfList(page, keys);
		return page;
	}

	/**
	 * Takes the registries as arguments, and a null registry is treated the same as a name that is
	 * not found; keys are passed to multiDel as given.
	 */
	static void delete(
			Map<String, AdminCacheInfo> groupInfos, 
			Map<String, AdminCacheInfo> singleInfos, 
			CacheInfo input, 
			Collection<String> keys
			) {
		Assert.notNull(input, Strings.CACHE_INFO_REQUIRED);
		Assert.hasLength(input.getName(), Strings.CACHE_INFO_NAME_REQUIRED);
		if (input.getGroup() != null) {
			AdminCacheInfo info = groupInfos != null ? groupInfos.get(input.getName()) : null;
			Assert.notNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheGroupHandler handler = (CacheGroupHandler) info.getHandler();
			handler.multiDel(input.getGroup(), keys);
		} else {
			AdminCacheInfo info = singleInfos != null ? singleInfos.get(input.getName()) : null;
			Assert.notNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheHandler handler = (CacheHandler) info.getHandler();
			handler.multiDel(keys);
		}
	}
	
	/**
	 * Empties the whole cache: the given group for a group handler, or every entry for a single
	 * handler, with the same checks as delete.
	 */
	static void clear(
			Map<String, AdminCacheInfo> groupInfos, 
			Map<String, AdminCacheInfo> singleInfos,
			CacheInfo input
			) {
		Assert.notNull(input, Strings.CACHE_INFO_REQUIRED);
		Assert.hasLength(input.getName(), Strings.CACHE_INFO_NAME_REQUIRED);
		if (input.getGroup() != null) {
			AdminCacheInfo info = groupInfos != null ? groupInfos.get(input.getName()) : null;
			Assert.notNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheGroupHandler handler = (CacheGroupHandler) info.getHandler();
			handler.clear(input.getGroup());
		} else {
			AdminCacheInfo info = singleInfos != null ? singleInfos.get(input.getName()) : null;
			Assert.notNull(info, Strings.CACHE_INFO_NAME_NOT_FOUND);
			CacheHandler handler = (CacheHandler) info.getHandler();
			handler.clear();
		}
	}
	
}

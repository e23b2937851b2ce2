/*
 * Builds the cache part of the admin module from CacheGroupHandler and CacheHandler beans in the
 * Spring context. The two info builders produce separate name-sorted, read-only maps whose
 * CacheInfo entries are renamed after their beans. getMenu renders them as a Cache tree. keys,
 * delete and clear take a CacheInfo from the client and use its name to find the handler. Its
 * group field decides whether the group map or the single map is searched and whether the call is
 * scoped to that group.
 */
package net.alsazo.springboot.admin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.alsazo.springboot.cache.CacheGroupHandler;
import net.alsazo.springboot.cache.CacheHandler;
import net.alsazo.springboot.cache.CacheInfo;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Page;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.util.Assert;

final class HelperCache {

	private static final Logger log = LoggerFactory.getLogger(HelperCache.class);
	
	private HelperCache() {
	}
	
	/* INFO */	
	
	static Map<String, HelperObject.AdminCacheInfo> getGroupInfos(ApplicationContext applicationContext, AdminProperties.Module module) {
		// A null module or a null enable flag counts as enabled. A disabled module, or any
		// exception while collecting beans, yields null.
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			try {
				Map<String, HelperObject.AdminCacheInfo> adinfos = new TreeMap<String, HelperObject.AdminCacheInfo>();
				Map<String, CacheGroupHandler> groups = applicationContext.getBeansOfType(CacheGroupHandler.class);
				for (Map.Entry<String, CacheGroupHandler> entry : groups.entrySet()) {
					// Handlers whose info() returns null are left out. The returned CacheInfo is
					// changed in place: its name becomes the bean name, and its label the bean
					// name with a capital first letter, e.g. "userCache" gives "UserCache".
					CacheInfo info = entry.getValue().info();
					if (info != null) {
						info.setName(entry.getKey());
						info.setLabel(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
						HelperObject.AdminCacheInfo adinfo = new HelperObject.AdminCacheInfo();
						adinfo.setInfo(info);
						adinfo.setHandler(entry.getValue());
						// Keying by bean name lets keys, delete and clear find the handler from
						// CacheInfo.getName().
						adinfos.put(info.getName(), adinfo);
					}
				}
				return Collections.unmodifiableMap(adinfos);
			} catch (Exception e) {
				log.warn("CacheGroupInfos: {}", e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * This works the same way as getGroupInfos, but over CacheHandler beans and into a separate
	 * map.
	 */
	static Map<String, HelperObject.AdminCacheInfo> getSingleInfos(ApplicationContext applicationContext, AdminProperties.Module module) {
		if (module == null || !Boolean.FALSE.equals(module.getEnable())) {
			try {
				Map<String, HelperObject.AdminCacheInfo> adinfos = new TreeMap<String, HelperObject.AdminCacheInfo>();
				Map<String, CacheHandler> singles = applicationContext.getBeansOfType(CacheHandler.class);
				for (Map.Entry<String, CacheHandler> entry : singles.entrySet()) {
					CacheInfo info = entry.getValue().info();
					if (info != null) {
						info.setName(entry.getKey());
						info.setLabel(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
						HelperObject.AdminCacheInfo adinfo = new HelperObject.AdminCacheInfo();
						adinfo.setInfo(info);
						adinfo.setHandler(entry.getValue());
						adinfos.put(info.getName(), adinfo);
					}
				}			
				return Collections.unmodifiableMap(adinfos);
			} catch (Exception e) {
				log.warn("CacheSingleInfos: {}", e.getMessage());
			}
		}
		return null;
	}
	
	/* MENU */
	
	static AdminMenu getMenu(
		DataMapper dataMapper, 
		Map<String, HelperObject.AdminCacheInfo> groupInfos, 
		Map<String, HelperObject.AdminCacheInfo> singleInfos,
		AdminProperties.Module module
	) {
		AdminMenu mroot = new AdminMenu();
		mroot.setId("cache");
		mroot.setLink("");
		mroot.setTitle("Cache");
		if (!HelperMenu.isMenuEnable(mroot, module)) {
			return null;
		}
		
		// The link is read back after isMenuEnable. If it is still empty, child links use /cache
		// as their base path.
		String path = new String(mroot.getLink());
		if (path.isEmpty()) {
			path = "/cache";
		}
		
		mroot.setLink("");
		// The parent copy is taken before the root gets its children list, so child parent
		// references do not contain the tree.
		AdminMenu proot = dataMapper.copy(mroot, AdminMenu.class);
		mroot.setChildren(new ArrayList<AdminMenu>());
		
		if (groupInfos != null && !groupInfos.isEmpty()) {
			String prefix = "cache_group";
			// Cache Group
			AdminMenu mgroup = new AdminMenu();
			mgroup.setId(prefix);
			mgroup.setLink("");
			mgroup.setTitle("Group");
			mgroup.setParent(proot);
			
			AdminMenu pgroup = dataMapper.copy(mgroup, AdminMenu.class);
			mgroup.setChildren(new ArrayList<AdminMenu>());
			
			int i = 0;
			// Cache Group Info
			for (Map.Entry<String, HelperObject.AdminCacheInfo> entry : groupInfos.entrySet()) {
				AdminMenu mcache = new AdminMenu();
				// The ids cache_group_0, cache_group_1 and so on follow name order. The children
				// are then re-sorted by title, which is the capitalized name.
				mcache.setId(prefix + "_" + i);
				mcache.setLink(path
					+ "?type=group"
					+ "&handler=" + entry.getKey()
				);
				mcache.setTitle(entry.getKey().substring(0, 1).toUpperCase() + entry.getKey().substring(1));
				mcache.setParent(pgroup);
				mgroup.getChildren().add(mcache);
				i++;
			}
			Collections.sort(mgroup.getChildren(), HelperMenu.Sort.TITLE);
			mroot.getChildren().add(mgroup);
		}
		
		if (singleInfos != null && !singleInfos.isEmpty()) {
			// Cache Single
			String prefix = "cache_single";
			AdminMenu msingle = new AdminMenu();
			msingle.setId(prefix);
			// All single caches share one entry, and handler=_ names no particular handler.
			msingle.setLink(path
				+ "?type=single"
				+ "&handler=_"
			);
			msingle.setTitle("Single");
			msingle.setParent(proot);
			mroot.getChildren().add(msingle);
		}
		// When neither map has entries the method returns null, so an empty Cache node is never
		// shown.
		return !mroot.getChildren().isEmpty() ? mroot : null;
	}
	
	/* INFO */
	
	static List<CacheInfo> infos(Map<String, HelperObject.AdminCacheInfo> cacheInfos) {
		// Collects the CacheInfo values in name order. A null map gives null, and an empty map
		// gives an empty list.
		if (cacheInfos != null) {
			List<CacheInfo> infos = new ArrayList<CacheInfo>();
			for (HelperObject.AdminCacheInfo adinfo : cacheInfos.values()) {
				infos.add(adinfo.getInfo());
			}
			return infos;
		}
		return null;
	}
	
	static Page keys(
		Map<String, HelperObject.AdminCacheInfo> groupInfos,
		Map<String, HelperObject.AdminCacheInfo> singleInfos, 
		CacheInfo input, 
		Integer index, 
		Integer size
	) {
		Assert.notNull(input, "CacheInfo is required");
		Assert.hasLength(input.getName(), "CacheInfo name is required");
		
		// A null or non-positive page index falls back to 1, and a null or non-positive size falls
		// back to 20.
		index = index != null && index.intValue() > 0 ? index.intValue() : 1;
		size = size != null && size.intValue() > 0 ? size.intValue() : 20;
		Page page = Page.of(index, size);
		
		List<String> keys = null;
		// A non-null group selects the group map and lists only that group's keys. Otherwise the
		// single map is used. In both cases an unknown name fails the assertion.
		if (input.getGroup() != null) {
			HelperObject.AdminCacheInfo info = groupInfos != null ? groupInfos.get(input.getName()) : null;
			Assert.notNull(info, "CacheInfo is not found");
			CacheGroupHandler handler = (CacheGroupHandler)info.getHandler();
			keys = handler.keys(input.getGroup());
		} else {
			HelperObject.AdminCacheInfo info = singleInfos != null ? singleInfos.get(input.getName()) : null;
			Assert.notNull(info, "CacheInfo is not found");
			CacheHandler handler = (CacheHandler)info.getHandler();
			keys = handler.keys();
		}
		
		
		// A null or empty key list returns the page with no records or data set.
		if (keys != null && !keys.isEmpty()) {
			// Example: with 45 keys, size 20 and index 5, min is 80, which is past the last key
			// 44. The index becomes 44/20+1 = 3 and min becomes 40. max is 60, capped to 45, so
			// the page holds 5 keys.
			int min = (index - 1) * size;
			if (min > keys.size() - 1) {
				// requested page is past the end, fall back to the last page
				index = (keys.size() - 1) / size + 1;
				min = (index - 1) * size;
				page.setIndex(index);
			}
			int max = min + size;
			if (max > keys.size()) {
				max = keys.size();
			}
			page.setRecords(Long.valueOf(keys.size()));
			// subList returns a view over the handler's list, not a copy.
			page.setData(keys.subList(min, max));
		}
		return page;
	}
	
	static void delete(
		Map<String, HelperObject.AdminCacheInfo> groupInfos,
		Map<String, HelperObject.AdminCacheInfo> singleInfos,
		CacheInfo input,
		Collection<String> keys
	) {
		Assert.notNull(input, "CacheInfo is required");
		Assert.hasLength(input.getName(), "CacheInfo name is required");
		
		// This uses the same dispatch as keys: a non-null group deletes within that group,
		// otherwise from the single cache.
		if (input.getGroup() != null) {
			HelperObject.AdminCacheInfo info = groupInfos != null ? groupInfos.get(input.getName()) : null;
			Assert.notNull(info, "CacheInfo is not found");
			CacheGroupHandler handler = (CacheGroupHandler)info.getHandler();
			handler.multiDel(input.getGroup(), keys);
		} else {
			HelperObject.AdminCacheInfo info = singleInfos != null ? singleInfos.get(input.getName()) : null;
			Assert.notNull(info, "CacheInfo is not found");
			CacheHandler handler = (CacheHandler)info.getHandler();
			handler.multiDel(keys);
		}
	}
	
	static void clear(
		Map<String, HelperObject.AdminCacheInfo> groupInfos,
		Map<String, HelperObject.AdminCacheInfo> singleInfos,
		CacheInfo input
	) {
		Assert.notNull(input, "CacheInfo is required");
		Assert.hasLength(input.getName(), "CacheInfo name is required");
		
		// The clear is scoped to the group when one is given; otherwise the whole single cache is
		// cleared.
		if (input.getGroup() != null) {
			HelperObject.AdminCacheInfo info = groupInfos != null ? groupInfos.get(input.getName()) : null;
			Assert.notNull(info, "CacheInfo is not found");
			CacheGroupHandler handler = (CacheGroupHandler)info.getHandler();
			handler.clear(input.getGroup());
		} else {
			HelperObject.AdminCacheInfo info = singleInfos != null ? singleInfos.get(input.getName()) : null;
			Assert.notNull(info, "CacheInfo is not found");
			CacheHandler handler = (CacheHandler)info.getHandler();
			handler.clear();
		}
	}
	
}

/*
 * Package-private helpers behind GridHandlerImpl: they build the storage keys, order sources and
 * parents, read grid templates from resources, parse parent metadata from a definition, and
 * provide the in-memory Operation. sources and parents produce the inputs that onReloadBean
 * serializes under Keys, and the comparators are applied in pairs whose order depends on
 * Collections.sort being stable. storeOperation works directly on the handler's stores map and
 * storagePrefix, so it shares that state with its handler.
 */
package net.alsazo.springboot.grid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;

import org.springframework.core.io.Resource;

@Slf4j
final class GridHelper0 {
	
	private GridHelper0() { }
	
	/**
	 * Every key starts with the storage prefix, so handlers with different prefixes keep separate
	 * entries in shared storage.
	 */
	static final class Keys {
		static final String OPTIONS			= "options";
		static final String ADDITIONALS		= "additionals";
		static final String REPLICAS		= "replicas";
		static final String PARENTS			= "parents";
		static final String DEFAULT_PARENT	= "_";
		
		private Keys() { }
		
		static String lock(String prefix) {
			return prefix + "LOCK";
		}
		static String keys(String prefix) {
			return prefix + "KEYS";
		}
		static String tree(String prefix) {
			return prefix + "TREE";
		}
		static String grid(String prefix, String parent, String name) {
			return prefix + "GRID-" + parent + "|" + name;
		}
	}
	
	static final class Sort {
		private Sort() { }
		/**
		 * Callers sort by title first and by order second, which relies on the stable sort to
		 * break order ties by title.
		 */
		final static Comparator<GridParent> PARENT_TITLE = (o1, o2) -> {
			return o1.getTitle().compareTo(o2.getTitle());
		};
		final static Comparator<GridParent> PARENT_ORDER = (o1, o2) -> {
			return o1.getOrder().compareTo(o2.getOrder());
		};
		final static Comparator<GridSource> SOURCE_TITLE = (o1, o2) -> {
			return o1.getTitle().compareTo(o2.getTitle());
		};
		final static Comparator<GridSource> SOURCE_ORDER = (o1, o2) -> {
			return o1.getOrder().compareTo(o2.getOrder());
		};
	}
	
	interface Loader {
		void onLoaded(GridSource source) throws Exception;
	}
	
	/**
	 * Contract as used by the handler: lock returns false while the lock is held, clear leaves the
	 * lock entry in place, and set merges entries into storage.
	 */
	interface Operation {
		boolean lock();
		void unlock();
		void clear();
		void set(Map<String, byte[]> values);
		byte[] get(String key);
	}

	/**
	 * Each resource's parent is the name of the directory holding the file, so
	 * ".../grids/sales/orders.json" falls under "sales"; templates need name and title, and order
	 * defaults to Integer.MAX_VALUE.
	 */
	static Map<String, List<GridSource>> sources(String location) throws Exception {
		Map<String, List<GridSource>> map = new LinkedHashMap<>();
		String path = null;
		try {
			Resource[] resources = FrameworkHelper.getResources(FrameworkHelper.replacePath(location));
			for (Resource resource : resources) {
				// path is kept so that a failure while loading a resource is rethrown wrapped with
				// that resource's path.
				path = resource.getURI().getSchemeSpecificPart();
				int idx = path.lastIndexOf("/");
				String parent = path.substring(0, idx);
				idx = parent.lastIndexOf("/");
				parent = parent.substring(idx + 1);
				// Creates the list on first sight of a parent; the put afterwards is harmless for
				// existing lists.
				List<GridSource> list = map.getOrDefault(parent, new ArrayList<>());
				map.put(parent, list);
				ObjectNode template = FrameworkHelper.loadConfiguration(resource, ObjectNode.class);
				String name = template.get("name").asText();
				String title = template.get("title").asText();
				Integer order = template.has("order") ? template.get("order").asInt() : Integer.MAX_VALUE;
				GridSource source = new GridSource();
				source.setName(name);
				source.setOrder(order);
				source.setParent(parent);
				source.setTitle(title);
				source.setTemplate(template);
				list.add(source);
			}
			// Reset so that failures during sorting are rethrown unwrapped rather than tagged with
			// the last path.
			path = null;
			for (Map.Entry<String, List<GridSource>> entry : map.entrySet()) {
				// Stable sorts: ascending order, ties broken by title.
				Collections.sort(entry.getValue(), Sort.SOURCE_TITLE);
				Collections.sort(entry.getValue(), Sort.SOURCE_ORDER);
			}
			for (Map.Entry<String, List<GridSource>> entry : map.entrySet()) {
				for (GridSource source : entry.getValue()) {
					// Order is cleared after sorting, because it only served to arrange the lists.
					source.setOrder(null);
				}
			}
		} catch (Exception e) {
			if (path != null) {
				throw new Exception(path, e);
			} else {
				throw e;
			}
		} 
		return map;
	}
	
	/**
	 * A blank definition gives null, and so does a load failure, which is only logged as a
	 * warning, so a reload continues without parent metadata.
	 */
	static JsonNode definition(String definition) {
		if (definition != null && !definition.trim().isEmpty()) {
			try {
				return FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(definition), JsonNode.class);
			} catch (Exception e) {
				log.warn("{}", StringHelper.lazy(() -> StringHelper.format("Failed to load grid definition '{}': {}", definition, "" + e)));
			}
		}
		return null;
	}
	
	/**
	 * Entries with a null or empty name are skipped, and a later entry with the same name replaces
	 * an earlier one.
	 */
	static Map<String, GridParent> parents(DataMapper dataMapper, JsonNode definition) {
		Map<String, GridParent> parents = new LinkedHashMap<>();
		if (definition.has(GridHelper0.Keys.PARENTS)) {
			List<GridParent> items = dataMapper.copy(definition.get(GridHelper0.Keys.PARENTS), GridParentList.TypeRef);
			while (!items.isEmpty()) {
				GridParent item = items.remove(0);
				String name = item.getName() != null ? item.getName() : "";
				if (!name.isEmpty()) {
					parents.put(name, item);
				}
			}
		}
		return parents;
	}
	
	static Operation storeOperation(final GridHandlerImpl handler) {
		return new Operation() {
			@Override
			public synchronized boolean lock() {
				String key = GridHelper0.Keys.lock(handler.storagePrefix);
				byte[] value = handler.stores.get(key);
				if (value != null) {
					return false;
				}
				handler.stores.put(key, "1".getBytes());
				return true;
			}
			@Override
			public void unlock() {
				// Removes the lock entry whether or not this caller set it.
				String key = GridHelper0.Keys.lock(handler.storagePrefix);
				handler.stores.remove(key);
			}
			@Override
			public void clear() {
				// Removes everything except this prefix's lock entry, so a reload in progress
				// keeps its lock.
				handler.stores.keySet().removeIf(k -> !k.equals(GridHelper0.Keys.lock(handler.storagePrefix)));
			}
			@Override
			public void set(Map<String, byte[]> values) {
				handler.stores.putAll(values);
			}
			@Override
			public byte[] get(String key) {
				return handler.stores.get(key);
			}
		};
	}
	
}

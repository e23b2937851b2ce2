/*
 * Grid support code that reads grid templates and definitions and adapts a handler's store to the
 * Operation calls. sources scans the resources matching a location pattern and groups each
 * template under the name of the directory that holds it. Each group is sorted by order and then
 * by title. definition and parents turn an optional grid definition into a map of parents keyed by
 * name. storeOperation reads and writes the handler's stores map, and the Keys builders all start
 * with the handler's storage prefix, so lock, keys, tree and per-grid entries share one namespace.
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

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.mapper.DataMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

final class GridHelper0 {
	
	private static final Logger log = LoggerFactory.getLogger(GridHelper0.class);
	private GridHelper0() {}
	
	static final class Keys {
		
		static final String OPTIONS 		= "options";
		static final String ADDITIONALS 	= "additionals";
		static final String REPLICAS 		= "replicas";
		static final String PARENTS 		= "parents";
		static final String DEFAULT_PARENT 	= "_";
		
		private Keys() {}
		
		static String lock(String prefix) {
			return prefix + "LOCK";
		}
		
		static String keys(String prefix) {
			return prefix + "KEYS";
		}
		
		static String tree(String prefix) {
			return prefix + "TREE";
		}
		
		/**
		 * Example: prefix "app~", parent "_" and name "users" give "app~GRID-_|users".
		 */
		static String grid(String prefix, String parent, String name) {
			return prefix + "GRID-" + parent + "|" + name;
		}
		
	}
	
	static final class Sort {
		
		private Sort() {}
		
		/**
		 * These call compareTo directly, so titles and orders must be non-null while sorting;
		 * sources gives every source an order before it sorts.
		 */
		static final Comparator<GridParent> PARENT_TITLE = (o1, o2) -> o1.getTitle().compareTo(o2.getTitle());
		static final Comparator<GridParent> PARENT_ORDER = (o1, o2) -> o1.getOrder().compareTo(o2.getOrder());
		static final Comparator<GridSource> SOURCE_TITLE = (o1, o2) -> o1.getTitle().compareTo(o2.getTitle());
		static final Comparator<GridSource> SOURCE_ORDER = (o1, o2) -> o1.getOrder().compareTo(o2.getOrder());		
		
	}
	
	static interface Loader {
		void onLoaded(GridSource source) throws Exception;
	}
	
	static interface Operation {
		boolean lock();
		void unlock();
		void clear();
		void set(Map<String, byte[]> map);
		byte[] get(String key);
	}
	
	static Map<String, List<GridSource>> sources(String location) throws Exception {
		Map<String, List<GridSource>> map = new LinkedHashMap<>();
		String path = null;
		try {
			Resource[] resources = FrameworkHelper.getResources(FrameworkHelper.replacePath(location));
			for (Resource resource: resources) {
				path = resource.getURI().getSchemeSpecificPart();
				// The parent is the last directory segment of the resource path: for
				// ".../grids/orders/list.json" the first cut gives ".../grids/orders" and the
				// second keeps "orders".
				int idx = path.lastIndexOf("/");
				String parent = path.substring(0, idx);
				idx = parent.lastIndexOf("/");
				parent = parent.substring(idx + 1);
				// getOrDefault followed by put creates a parent's list the first time it is seen;
				// the LinkedHashMap keeps parents in the order resources were returned.
				List<GridSource> list = map.getOrDefault(parent, new ArrayList<>());
				map.put(parent, list);
				ObjectNode template = FrameworkHelper.loadConfiguration(resource, ObjectNode.class);
				String name 		= template.get("name").asText();
				String title 		= template.get("title").asText();
				Integer order		= null;
				if (template.has("order")) {
					order = template.get("order").asInt();
				}
				// A template without "order" gets Integer.MAX_VALUE, so it sorts after every
				// ordered template in its group.
				if (order == null) {
					order = Integer.MAX_VALUE;
				}
				GridSource source = new GridSource();
				source.setName(name);
				source.setOrder(order);
				source.setParent(parent);
				source.setTitle(title);
				source.setTemplate(template);
				list.add(source);
			}
			// Clearing path means a failure after the scan is rethrown as it is, not wrapped with
			// a resource path.
			path = null;
			for (Map.Entry<String, List<GridSource>> entry: map.entrySet()) {
				// This relies on Collections.sort being stable: sorting by title and then by order
				// leaves equal orders in title order, so (1,"B"), (MAX,"C"), (MAX,"A") become B,
				// A, C.
				Collections.sort(entry.getValue(), Sort.SOURCE_TITLE);
				Collections.sort(entry.getValue(), Sort.SOURCE_ORDER);
			}
			// Order is only a sort key, so the returned sources carry a null order.
			for (Map.Entry<String, List<GridSource>> entry: map.entrySet()) {
				for (GridSource source: entry.getValue()) {
					source.setOrder(null);
				}
			}
			return map;
		} catch (Exception e) {
			// Wrapping with the resource path as the message shows which template failed to load
			// or parse.
			if (path != null) {
				throw new Exception(path, e);
			}
			throw e;
		}
	}
	
	/**
	 * A null or blank definition returns null without loading anything; a load failure is logged
	 * at warn and also returns null, so callers must check for null before passing the result to
	 * parents.
	 */
	static JsonNode definition(String definition) {
		if (definition != null && !definition.trim().isEmpty()) {
			try {
				return FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(definition), JsonNode.class);
			} catch (Exception e) {
				log.warn("Failed to load grid definition: {}", definition);
			}
		}
		return null;
	}
	
	/**
	 * Entries with a null or empty name are dropped. A later duplicate name replaces the earlier
	 * GridParent but keeps the earlier map position, because LinkedHashMap order does not change
	 * when a key is put again.
	 */
	static Map<String, GridParent> parents(DataMapper dataMapper, JsonNode definition) {
		final Map<String, GridParent> parents = new LinkedHashMap<>();
		if (definition.has(Keys.PARENTS)) {
			final List<GridParent> items = dataMapper.copy(definition.get(Keys.PARENTS), GridParentList.TypeRef);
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
	
	static Operation storeOperation(GridHandlerImpl handler) {
		return new Operation() {
			@Override
			public synchronized boolean lock() {
				// synchronized on this Operation instance makes the check and the put one step for
				// its callers; lock returns false while the lock key is present, until unlock
				// removes it.
				String key = Keys.lock(handler.storagePrefix);
				byte[] value = handler.stores.get(key);
				if (value != null) {
					return false;
				}
				handler.stores.put(key, "1".getBytes());
				return true;
			}

			@Override
			public void unlock() {
				String key = Keys.lock(handler.storagePrefix);
				handler.stores.remove(key);
			}

			@Override
			public void clear() {
				// Removes every entry in handler.stores but the lock key.
				handler.stores.keySet().removeIf(k -> !k.equals(Keys.lock(handler.storagePrefix)));
			}

			@Override
			public void set(Map<String, byte[]> map) {
				// putAll adds or overwrites entries but never removes keys missing from map, so
				// replacing everything needs clear first.
				handler.stores.putAll(map);
			}

			@Override
			public byte[] get(String key) {
				return handler.stores.get(key);
			}			
		};
	}

}

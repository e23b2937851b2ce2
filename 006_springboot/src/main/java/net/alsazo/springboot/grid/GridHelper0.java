/*
 * Static helpers for grid setup. sources scans template resources and groups them by their
 * containing directory, definition loads an optional JSON definition, and parents reads its named
 * parent entries. Keys builds the storage key names and Sort holds the comparators used for
 * ordering. Operation abstracts a byte-array key-value store with a lock, and storeOperation backs
 * it with the handler's stores map. Loader is a callback that receives each loaded GridSource.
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
	
	/**
	 * Each key builder appends a fixed suffix to the storage prefix: with prefix "app:", lock
	 * gives "app:LOCK" and grid("app:", "_", "users") gives "app:GRID-_|users".
	 */
	static final class Keys {
		
		static final String OPTIONS			= "options";
		static final String ADDITIONALS		= "additionals";
		static final String REPLICAS		= "replicas";
		static final String PARENTS			= "parents";
		
		static final String DEFAULT_PARENT	= "_";
		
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
		
		static String grid(String prefix, String parent, String name) {
			return prefix + "GRID-" + parent + "|" + name;
		}
	}
	
	/**
	 * These comparators dereference the title or order directly, so a null value throws
	 * NullPointerException while sorting.
	 */
	static final class Sort {
		
		private Sort() {}
		
		static final Comparator<GridParent> PARENT_TITLE = (o1, o2) -> o1.getTitle().compareTo(o2.getTitle());
		
		static final Comparator<GridParent> PARENT_ORDER = (o1, o2) -> o1.getOrder().compareTo(o2.getOrder());
		
		static final Comparator<GridSource> SOURCE_TITLE = (o1, o2) -> o1.getTitle().compareTo(o2.getTitle());
		
		static final Comparator<GridSource> SOURCE_ORDER = (o1, o2) -> o1.getOrder().compareTo(o2.getOrder());
		
	}
	
	interface Operation {
		boolean lock();
		void unlock();
		void clear();
		void set(Map<String, byte[]> values);
		byte[] get(String key);
	}
	
	static Map<String, List<GridSource>> sources(String location) throws Exception {
		Map<String, List<GridSource>> map = new LinkedHashMap<>();
		String path = null;
		try {
			Resource[] resources	= FrameworkHelper.getResources(FrameworkHelper.replacePath(location));
			for (Resource resource : resources) {
				path 							= resource.getURI().getSchemeSpecificPart();
				int idx 						= path.lastIndexOf("/");
				// The parent is the last directory of the path: for ".../grids/users/list.json"
				// the first cut leaves ".../grids/users" and the second keeps "users".
				String parent 					= path.substring(0, idx);
				idx 							= parent.lastIndexOf("/");
				parent 							= parent.substring(idx + 1);
				// getOrDefault followed by put creates a group the first time a directory is seen,
				// and the LinkedHashMap keeps groups in the order the resources were returned.
				List<GridSource> list 			= map.getOrDefault(parent, new ArrayList<>());
				map.put(parent, list);
				ObjectNode template 			= FrameworkHelper.<ObjectNode>loadConfiguration(resource, ObjectNode.class);							
				// If a template has no "name" or "title", get returns null and asText throws; the
				// catch then wraps that error with this resource's path.
				String name						= template.get("name").asText();			
				String title					= template.get("title").asText();
				// Templates without an order get Integer.MAX_VALUE, so they sort after every
				// ordered template in their group.
				Integer	order					= !template.has("order") ? Integer.MAX_VALUE : template.get("order").asInt();
				GridSource source				= new GridSource();
				source.setName(name);	
				source.setOrder(order);
				source.setParent(parent);
				source.setTitle(title);
				source.setTemplate(template);
				list.add(source);
			}
			// Cleared so that failures after the scan are rethrown as they are, without a path.
			path = null;
			for (Map.Entry<String, List<GridSource>> entry : map.entrySet()) {
				// Sorting by title and then by order relies on Collections.sort being stable:
				// sources with equal order stay in title order.
				Collections.sort(entry.getValue(), Sort.SOURCE_TITLE);
				Collections.sort(entry.getValue(), Sort.SOURCE_ORDER);
			}
			for (Map.Entry<String, List<GridSource>> entry : map.entrySet()) {
				for (GridSource source : entry.getValue()) {
					// The order only drives the sort above and is dropped from the returned
					// sources.
					source.setOrder(null);
				}
			}
			return map;
		} catch (Exception e) {
			if (path != null) {
				throw new Exception(path, e);
			}
			throw e;
		}
	}
	
	static JsonNode definition(String definition) {
		// Null or blank input and load failures both yield null; failures are only logged as
		// warnings.
		if (definition == null || definition.trim().isEmpty()) {
			return null;
		}
		try {
			return FrameworkHelper.<JsonNode>loadConfiguration(FrameworkHelper.replacePath(definition), JsonNode.class);
		} catch (Exception e) {
			log.warn("Failed to load grid definition: {}", definition);
			return null;
		}
	}
	
	static Map<String, GridParent> parents(DataMapper dataMapper, JsonNode definition) {
		Map<String, GridParent> parents = new LinkedHashMap<>();
		if (definition.has(GridHelper0.Keys.PARENTS)) {
			List<GridParent> items	= dataMapper.copy(definition.get(GridHelper0.Keys.PARENTS), GridParentList.TypeRef);
			// Entries with a null or empty name are skipped; a repeated name replaces the earlier
			// item but keeps that name's original position in the map.
			while (!items.isEmpty()) {
				GridParent item		= items.remove(0);
				String name			= item.getName() != null ? item.getName() : "";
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
				String key		= Keys.lock(handler.storagePrefix);
				byte[] value 	= handler.stores.get(key);
				if (value != null) {
					return false;
				}
				handler.stores.put(key, "1".getBytes());
				return true;
			}

			@Override
			public void unlock() {
				// Removes the lock key whichever caller set it.
				String key = Keys.lock(handler.storagePrefix);
				handler.stores.remove(key);
			}
	
			@Override
			public void clear() {
				// Clears every entry in the handler's store but the lock, not only keys with the
				// storage prefix.
				handler.stores.keySet().removeIf(k -> !k.equals(Keys.lock(handler.storagePrefix)));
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
	
	interface Loader {
		void onLoaded(GridSource source) throws Exception;
	}
	
}

/*
 * Static helpers for a grid catalog kept either in Redis or, when no Redis template is given, in a
 * local map of byte arrays. Every stored key is built from one prefix. lock guards a rebuild and
 * clear wipes the stored entries. sources reads JSON templates from resources and groups them by
 * their folder, while definition and parents load an optional JSON definition whose "parents"
 * array becomes a map keyed by name.
 */
package net.alsazo.springboot.grid;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.util.FrameworkUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

final class GridHelper0 {
	
	private static final Logger log = LoggerFactory.getLogger(GridHelper0.class);
	
	private GridHelper0() {}
	
	static final class Keys {
		
		static final String OPTIONS = "options";
		
		static final String ADDITIONALS = "additionals";
		
		static final String PARENTS = "parents";
		
		static final String SEPARATOR = "-#-";
		
		static final String DEFAULT_PARENT = "_";
		
		private Keys() {}
		
		/**
		 * The lock key; lock() stores "1" under it, and the local branch of clear() keeps it.
		 */
		static String lock(String prefix) {
			return prefix + "--LOCK--";
		}
		
		/**
		 * The entry whose value is a serialized set of keys, which clear() reads to know what to
		 * delete.
		 */
		static String keys(String prefix) {
			return prefix + "--KEYS--";
		}
		
		static String tree(String prefix) {
			return prefix + "--TREE--";
		}
		
	}
	
	static final class TypeRef {
		
		private TypeRef() {}
		
		/**
		 * Type for the key set that clear() reads from the keys entry.
		 */
		static final TypeReference<Set<String>> STRING_SET 				= new TypeReference<Set<String>>() {};
		
		static final TypeReference<Map<String, List<GridSource>>> SOURCE_MAP	 	= new TypeReference<Map<String, List<GridSource>>>() {};
		
		static final TypeReference<List<GridParent>> PARENT_LIST 					= new TypeReference<List<GridParent>>() {};
		
	}
	
	static final class Sort {
		
		private Sort() {}
		
		static final Comparator<GridParent> PARENT_TITLE = new Comparator<GridParent>() {

			@Override
			public int compare(GridParent o1, GridParent o2) {
				return o1.getTitle().compareTo(o2.getTitle());
			}
		};
		
		/**
		 * Templates without an "order" field get Integer.MAX_VALUE in sources(), so they sort
		 * after every ordered one.
		 */
		static final Comparator<GridParent> PARENT_ORDER = new Comparator<GridParent>() {

			@Override
			public int compare(GridParent o1, GridParent o2) {
				return o1.getOrder().compareTo(o2.getOrder());
			}
		};
		
		static final Comparator<GridSource> SOURCE_TITLE = new Comparator<GridSource>() {

			@Override
			public int compare(GridSource o1, GridSource o2) {
				return o1.getTitle().compareTo(o2.getTitle());
			}
		};
		
		static final Comparator<GridSource> SOURCE_ORDER = new Comparator<GridSource>() {

			@Override
			public int compare(GridSource o1, GridSource o2) {
				return o1.getOrder().compareTo(o2.getOrder());
			}
		};
	}
	
	interface Loader {
		
		void onLoaded(GridSource source) throws Exception;
		
	}
	
	/**
	 * The keys entry lists every key written under this prefix; adding the list's own key to the
	 * set removes the list along with the keys. Without a Redis template, every local entry is
	 * cleared but the lock key.
	 */
	static void clear(String prefix, DataMapper dataMapper, RedisTemplate<String, byte[]> redisTemplate, Map<String, byte[]> stores) {
		if (redisTemplate != null) {
			String lkey = Keys.keys(prefix);
			ValueOperations<String, byte[]> valueOps = redisTemplate.opsForValue();
			byte[] bytes = valueOps.get(lkey);
			if (bytes != null) {
				Set<String> keys = dataMapper.read(bytes, TypeRef.STRING_SET);
				keys.add(lkey);
				redisTemplate.delete(keys);
			}
		} else {
			stores.keySet().removeIf(k -> !k.equals(Keys.lock(prefix)));
		}
	}
	
	/**
	 * With yes true, this acquires the lock and returns false if it is already held; with yes
	 * false, it releases the lock and always returns true. The method is synchronized so the local
	 * check-then-put cannot interleave; in Redis, setIfAbsent does the check and the write in one
	 * call.
	 */
	static synchronized boolean lock(String prefix, RedisTemplate<String, byte[]> redisTemplate, Map<String, byte[]> stores, boolean yes) {
		String lockKey = Keys.lock(prefix);
		if (redisTemplate != null) {
			if (yes) {
				ValueOperations<String, byte[]> lockOps = redisTemplate.opsForValue();
				// setIfAbsent can return null, so only an explicit TRUE counts as acquired.
				if (!Boolean.TRUE.equals(lockOps.setIfAbsent(lockKey, "1".getBytes()))) {
					return false;
				}
			} else {
				redisTemplate.delete(lockKey);
			}
		} else {
			if (yes) {
				byte[] lockBytes = stores.get(lockKey);
				if (lockBytes != null) {
					return false;
				}
				stores.put(lockKey, "1".getBytes());
			} else {
				stores.remove(lockKey);
			}
		}
		return true;
	}
	
	static Map<String, List<GridSource>> sources(DataMapper dataMapper, String location) throws Exception {
		Map<String, List<GridSource>> map = new LinkedHashMap<>();
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(GridHelper0.class.getClassLoader());
		Resource[] resources = resolver.getResources(FrameworkUtil.replacePath(location));
		for (Resource resource : resources) {
			// the parent is the name of the directory that holds the template
			String path = resource.getURI().getSchemeSpecificPart();
			int idx = path.lastIndexOf("/");
			String parent = path.substring(0, idx);
			idx = parent.lastIndexOf("/");
			parent = parent.substring(idx + 1);
			// Putting the list back on each pass registers a new list once per parent; later
			// templates in the same folder reuse it.
			List<GridSource> list = map.getOrDefault(parent, new ArrayList<>());
			map.put(parent, list);
			byte[] bytes = resource.getContentAsByteArray();
			JsonNode template = dataMapper.read(bytes, JsonNode.class, 1);
			String name = template.get("name").asText();
			String title = template.get("title").asText();
			// A missing order becomes MAX_VALUE, so a template with order 3 sorts ahead of one
			// with none.
			Integer order = template.has("order") ? template.get("order").asInt() : Integer.MAX_VALUE;
			GridSource source = new GridSource();
			source.setName(name);
			source.setOrder(order);
			source.setParent(parent);
			source.setTitle(title);
			source.setTemplate(template);
			list.add(source);
		}
		// stable sorts: by order, and by title within the same order
		for (Map.Entry<String, List<GridSource>> entry : map.entrySet()) {
			Collections.sort(entry.getValue(), Sort.SOURCE_TITLE);
			Collections.sort(entry.getValue(), Sort.SOURCE_ORDER);
		}
		for (Map.Entry<String, List<GridSource>> entry : map.entrySet()) {
			for (GridSource source : entry.getValue()) {
				// After sorting, each list's position holds the order, so the field is cleared.
				source.setOrder(null);
			}
		}
		return map;
	}
	
	static JsonNode definition(DataMapper dataMapper, String definition) {
		// A null or blank path skips loading and yields an empty object node.
		if (definition != null && !definition.trim().isEmpty()) {
			try {
				byte[] bytes = FrameworkUtil.resourceBytes(FrameworkUtil.replacePath(definition));
				return dataMapper.read(bytes, JsonNode.class);
			} catch (Exception e) {
				log.warn("Failed to load grid definition: {}", definition);
			}
		}
		return dataMapper.createObjectNode();
	}
	
	static Map<String, GridParent> parents(DataMapper dataMapper, JsonNode definition) {
		Map<String, GridParent> parents = new LinkedHashMap<>();
		if (definition.has("parents")) {
			List<GridParent> items = dataMapper.copy(definition.get("parents"), TypeRef.PARENT_LIST);
			// Items are taken from the front, so the map keeps the definition's order. An item
			// without a name, or with an empty one, is dropped. A duplicate name replaces the
			// earlier item but keeps its first position.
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
	
}

/*
 * Support for grid setup: naming storage keys from a prefix, clearing stored entries and taking or
 * releasing a lock, either in Redis when a template is given or in a local byte map otherwise.
 * sources loads JSON grid templates from a resource pattern and groups them by the name of their
 * enclosing directory. definition and parents read an optional definition file and its named
 * parent entries. Clearing leaves the lock entry alone, so it can run while the lock is held.
 */
package net.alsazo.springboot.grid;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.util.FrameworkUtil;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

final class GridHelper {

	private static final Logger log = LoggerFactory.getLogger(GridHelper.class);
	
	private GridHelper() {}
	
	/**
	 * Derived keys append a fixed suffix to the prefix, e.g. prefix "grid" gives "grid--LOCK--",
	 * "grid--KEYS--" and "grid--TREE--".
	 */
	protected static final class Keys {
		
		protected static final String OPTIONS 			= "options";
		protected static final String ADDITIONALS 		= "additionals";
		protected static final String PARENTS 			= "parents";
		protected static final String SEPARATOR 		= "-#-";
		protected static final String DEFAULT_PARENT 	= "_";
		
		private Keys() {}
		
		protected static String lock(String prefix) {
			return prefix + "--LOCK--";
		}
		
		protected static String keys(String prefix) {
			return prefix + "--KEYS--";
		}
		
		protected static String tree(String prefix) {
			return prefix + "--TREE--";
		}
		
	}
	
	protected static final class TypeRef {
		
		private TypeRef() {}

		protected static final TypeReference<Set<String>> STRING_SET = new TypeReference<Set<String>>() {};

		protected static final TypeReference<Map<String, List<GridSource>>> SOURCE_MAP = new TypeReference<Map<String, List<GridSource>>>() {};
		
		protected static final TypeReference<List<GridParent>> PARENT_LIST = new TypeReference<List<GridParent>>() {};
		
	}
	
	/**
	 * sources applies the title comparator first and then the order comparator; because
	 * Collections.sort is stable, entries with equal order stay in title order.
	 */
	protected static final class Sort {
		
		private Sort() {}

		protected static final Comparator<GridParent> PARENT_TITLE = new Comparator<GridParent>() {
			@Override
			public int compare(GridParent o1, GridParent o2) {
				return o1.getTitle().compareTo(o2.getTitle());
			}		
		};
		
		protected static final Comparator<GridParent> PARENT_ORDER = new Comparator<GridParent>() {
			@Override
			public int compare(GridParent o1, GridParent o2) {
				return o1.getOrder().compareTo(o2.getOrder());
			}		
		};
		
		protected static final Comparator<GridSource> SOURCE_TITLE = new Comparator<GridSource>() {
			@Override
			public int compare(GridSource o1, GridSource o2) {
				return o1.getTitle().compareTo(o2.getTitle());
			}
		};
		
		protected static final Comparator<GridSource> SOURCE_ORDER = new Comparator<GridSource>() {
			@Override
			public int compare(GridSource o1, GridSource o2) {
				return o1.getOrder().compareTo(o2.getOrder());
			}
		};
				
	}
	
	/**
	 * With Redis, the set stored under the keys key lists every written key; those keys and the
	 * list itself are deleted, and nothing is deleted when the list is absent. Without Redis, the
	 * whole local map is cleared but the lock entry.
	 */
	protected static void clear(String prefix, DataMapper dataMapper, RedisTemplate<String, byte[]> redisTemplate, Map<String, byte[]> stores) {
		if (redisTemplate != null) {
			String lkey = Keys.keys(prefix);
			ValueOperations<String, byte[]> valueOps = redisTemplate.opsForValue(); 
			byte[] bytes = valueOps.get(lkey);
			if (bytes != null) {
				// The stored list does not name itself, so its own key is added in order to delete
				// it in the same call.
				Set<String> keys = dataMapper.read(bytes, TypeRef.STRING_SET);
				keys.add(lkey);
				redisTemplate.delete(keys);
			}
		} else {
			stores.keySet().removeIf(k -> !k.equals(Keys.lock(prefix)));
		}
	}
	
	/**
	 * Passing yes takes the lock and returns false if it is already held. Passing false releases
	 * it and always returns true, even when nothing was held. In Redis, setIfAbsent makes the take
	 * atomic across processes, and no expiry is set. The local path relies on this method's
	 * class-level synchronization between its get and put.
	 */
	protected static synchronized boolean lock(String prefix, RedisTemplate<String, byte[]> redisTemplate, Map<String, byte[]> stores, boolean yes) {
		String lockKey = Keys.lock(prefix);
		if (redisTemplate != null) {
			if (yes) {
				ValueOperations<String, byte[]> lockOps = redisTemplate.opsForValue(); 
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
	
	protected static Map<String, List<GridSource>> sources(DataMapper dataMapper, String location) throws Exception {
		Map<String, List<GridSource>> map = new LinkedHashMap<String, List<GridSource>>();
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(GridHelper.class.getClassLoader());
		Resource[] resources = resolver.getResources(FrameworkUtil.replacePath(location));
		for (Resource resource : resources) {
			// The group is the directory directly holding the file, e.g.
			// ".../grids/sales/orders.json" gives "sales".
			String path = resource.getURI().getSchemeSpecificPart(); 
			int idx = path.lastIndexOf("/");
			String parent 	= path.substring(0, idx);
			idx = parent.lastIndexOf("/");
			parent = parent.substring(idx + 1);
			// The list is put back on every pass, which registers a new group on its first file.
			List<GridSource> list = map.getOrDefault(parent, new ArrayList<GridSource>());
			map.put(parent, list);
			byte[] bytes;
			try (InputStream in = resource.getInputStream()) {
				bytes = IOUtils.toByteArray(in);
			}
			JsonNode template = dataMapper.read(bytes, JsonNode.class, 1);
			String name 		= template.get("name").asText();
			String title 		= template.get("title").asText();
			// Each template must have "name" and "title". Without "order", a template gets
			// Integer.MAX_VALUE and sorts after every ordered entry.
			Integer order 		= template.has("order") ? template.get("order").asInt() : Integer.MAX_VALUE;
			GridSource source = new GridSource();
			source.setName(name);
			source.setOrder(order);
			source.setParent(parent);
			source.setTitle(title);
			source.setTemplate(template);
			list.add(source);
		}
		for (Map.Entry<String, List<GridSource>> entry : map.entrySet()) {
			Collections.sort(entry.getValue(), Sort.SOURCE_TITLE);
			Collections.sort(entry.getValue(), Sort.SOURCE_ORDER);
		}
		// hapus "order", hanya untuk penyortiran
		for (Map.Entry<String, List<GridSource>> entry : map.entrySet()) {
			for (GridSource source : entry.getValue()) {
				source.setOrder(null);
			}
		}
		return map;
	}
	
	/**
	 * Returns an empty object node, never null, when the path is blank or loading fails; a failure
	 * is only logged as a warning.
	 */
	protected static JsonNode definition(DataMapper dataMapper, String definition) {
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
	
	/**
	 * Entries with a null or empty name are dropped. With a duplicate name, the later entry
	 * replaces the earlier one but keeps the first one's position, because LinkedHashMap keeps
	 * insertion order on re-put.
	 */
	protected static Map<String, GridParent> parents(DataMapper dataMapper, JsonNode definition) {
		Map<String, GridParent> parents = new LinkedHashMap<String, GridParent>();
		if (definition.has("parents")) {
			List<GridParent> items = dataMapper.convert(definition.get("parents"), TypeRef.PARENT_LIST);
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
	
	/**
	 * Callback given one GridSource at a time; it may throw any checked exception.
	 */
	protected interface Loader {
		
		public void onLoaded(GridSource source) throws Exception;
		
	}
	
}

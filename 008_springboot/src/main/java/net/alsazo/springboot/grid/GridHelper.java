package net.alsazo.springboot.grid;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.util.FrameworkUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

/**
 * Static helpers for grid sources. State lives in Redis when a template is given, otherwise in the
 * supplied map. Callers must pass a non-null map whenever the template is null.
 */
final class GridHelper {

	// LOGGER
	private static final Logger log = LoggerFactory.getLogger(GridHelper.class);

	// PRIVATE
	private GridHelper() {}
	
	protected static final class Keys {
		
		private Keys() {}

		// OPTIONS
		protected static final String OPTIONS = "options";

		// ADDITIONALS
		protected static final String ADDITIONALS = "additionals";

		// PARENTS
		protected static final String PARENTS = "parents";
		
		// SEPARATOR
		protected static final String SEPARATOR = "-#-";
		
		// DEFAULT PARENT
		protected static final String DEFAULT_PARENT = "_";
		
		// LOCK
		protected static String lock(String prefix) {
			return prefix + "--LOCK--";
		}
		
		// KEYS
		protected static String keys(String prefix) {
			return prefix + "--KEYS--";
		}
		
		// TREE
		protected static String tree(String prefix) {
			return prefix + "--TREE--";
		}
		
	}
	
	protected static final class TypeRef {
		
		private TypeRef() {}

		// STRING_SET
		protected static final TypeReference<Set<String>> STRING_SET = new TypeReference<Set<String>>() {};
		
		// SOURCE_MAP
		protected static final TypeReference<Map<String, List<GridSource>>> SOURCE_MAP = new TypeReference<Map<String, List<GridSource>>>() {};
		
		// PARENT_LIST
		protected static final TypeReference<List<GridParent>> PARENT_LIST = new TypeReference<List<GridParent>>(){};
	}
	
	protected static final class Sort {
		
		private Sort() {}

		// PARENT_TITLE
		protected static final Comparator<GridParent> PARENT_TITLE = new Comparator<GridParent>() {
			@Override
			public int compare(GridParent o1, GridParent o2) {
				return o1.getTitle().compareTo(o2.getTitle());
			}
		};
		
		// PARENT_ORDER
		protected static final Comparator<GridParent> PARENT_ORDER = new Comparator<GridParent>() {
			@Override
			public int compare(GridParent o1, GridParent o2) {
				return o1.getOrder().compareTo(o2.getOrder());
			}
		};
		
		// SOURCE_TITLE
		protected static final Comparator<GridSource> SOURCE_TITLE = new Comparator<GridSource>() {
			@Override
			public int compare(GridSource o1, GridSource o2) {
				return o1.getTitle().compareTo(o2.getTitle());
			}
		};
		
		// SOURCE_ORDER
		protected static final Comparator<GridSource> SOURCE_ORDER = new Comparator<GridSource>() {
			@Override
			public int compare(GridSource o1, GridSource o2) {
				return o1.getOrder().compareTo(o2.getOrder());
			}
		};
		
	}
	
	protected static interface Loader {
		void onLoaded(GridSource source) throws Exception;
	}
	
	protected static void clear(
		String 										prefix,
		DataMapper 									dataMapper,
		RedisTemplate<String, byte[]> 				redisTemplate,
		Map<String, byte[]> 						stores
	) {
		if (redisTemplate != null) {
			// The entry under prefix--KEYS-- holds the set of every key this prefix has written.
			// Only those listed keys are deleted here, plus the list itself. If the list is
			// missing, nothing is deleted.
			String lkey = Keys.keys(prefix);
			ValueOperations<String, byte[]> valueOps = redisTemplate.opsForValue();
			byte[] bytes = valueOps.get(lkey);
			if (bytes != null) {
				Set<String> keys = dataMapper.read(bytes, TypeRef.STRING_SET);
				keys.add(lkey);
				redisTemplate.delete(keys);	
			}
		} else {
			// In map mode the whole map is emptied but the lock entry.
			stores.keySet().removeIf(k -> !k.equals(Keys.lock(prefix)));
		}
	}
	
	/**
	 * When yes is true, this takes the lock and returns false if it is already held. When yes is
	 * false, it releases the lock and always returns true. The stored "1" is never read back; only
	 * the key's presence counts.
	 */
	protected static synchronized boolean lock(
		String 										prefix,
		RedisTemplate<String, byte[]> 				redisTemplate,
		Map<String, byte[]> 						stores,
		boolean 									yes
	) {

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
	
	protected static Map<String, List<GridSource>> sources(
		DataMapper dataMapper, 
		String location
	) throws Exception {
		Map<String, List<GridSource>> map = 
			new LinkedHashMap<String, List<GridSource>>();
		
		PathMatchingResourcePatternResolver resolver = 
			new PathMatchingResourcePatternResolver(GridHelper.class.getClassLoader());
		
		Resource[] resources = 
			resolver.getResources(FrameworkUtil.replacePath(location));
		
		// The parent name is the folder that directly holds the file. For example,
		// "/grid/users/list.json" gives "users".
		for (Resource resource: resources) {		
			String path = resource.getURI().getSchemeSpecificPart();
			int idx = path.lastIndexOf("/");
			String parent = path.substring(0, idx);
			idx = parent.lastIndexOf("/");			
			parent = parent.substring(idx + 1);
			
			// Parents keep the order in which their first file was found.
			List<GridSource> list = map.getOrDefault(parent, new ArrayList<>());
			map.put(parent, list);
			
			byte[] bytes = resource.getContentAsByteArray();
			JsonNode template = dataMapper.read(bytes, JsonNode.class, DataMapper.XML);
			// A file without "name" or "title" makes get() return null, which throws and aborts
			// the whole load.
			String name = template.get("name").asText();
			String title = template.get("title").asText();
			// Sources without an order sort after all ordered ones.
			Integer order = template.has("order") ? 
				template.get("order").asInt() : 
				Integer.MAX_VALUE;
			GridSource source = new GridSource(); 
			source.setName(name);
			source.setOrder(order);
			source.setParent(parent);
			source.setTitle(title);
			source.setTemplate(template);
			list.add(source);
		}
		for (Entry<String, List<GridSource>> entry: map.entrySet()) {
			// Collections.sort is stable. Sorting by title and then by order leaves equal orders
			// in title order.
			Collections.sort(entry.getValue(), Sort.SOURCE_TITLE);
			Collections.sort(entry.getValue(), Sort.SOURCE_ORDER);
		}
		// Order is cleared once the lists are sorted, so list position is the only ordering left.
		// SOURCE_ORDER must not be applied to these lists again.
		for (Entry<String, List<GridSource>> entry: map.entrySet()) {
			for (GridSource source: entry.getValue()) {
				source.setOrder(null);
			}
		}
		return map;
	}
	
	protected static JsonNode definition(
		DataMapper 			dataMapper, 
		String 				definition
	) {
		// A blank path, or one that fails to load, yields an empty object node. The failure is
		// only logged, never thrown.
		if (definition != null && !definition.trim().isEmpty()) {
			try {
				byte[] bytes = FrameworkUtil.resourceBytes(FrameworkUtil.replacePath(definition));
				return dataMapper.read(bytes, JsonNode.class);
			} catch(Exception e) {
				log.warn("Failed to load grid definition: {}", definition);
			}
		}
		return dataMapper.createObjectNode();
	}
	
	protected static Map<String, GridParent> parents(
		DataMapper 				dataMapper,
		JsonNode 				definition
	) {
		Map<String, GridParent> parents = new LinkedHashMap<>();
		// Entries with a null or empty name are dropped. A repeated name replaces the earlier
		// value but keeps its original position.
		if (definition.has(Keys.PARENTS)) {
			List<GridParent> items = dataMapper.convert(definition.get(Keys.PARENTS), TypeRef.PARENT_LIST);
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

/*
 * Static helpers behind grid storage. They build storage key names from a prefix, take and release
 * a lock, and clear stored entries, using Redis whenever a RedisTemplate is passed and the stores
 * byte map otherwise. They load grid source templates from XML resources, grouped by the directory
 * that holds each file, and read a JSON definition and its named parents. A grid JSON tree is
 * walked twice over the same places: getWords collects its text codes, and setWords later writes
 * the matching words back in place. redisOperation wraps a handler's template as a
 * GridHelper0.Operation that uses GridHelper0's key scheme rather than the Keys class here.
 */
package net.alsazo.springboot.grid;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisHelper;
import net.alsazo.springboot.util.FrameworkUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

final class GridHelper {

	// LOGGER
	private static final Logger log = LoggerFactory.getLogger(GridHelper.class);

	// PRIVATE
	private GridHelper() {}
	
	/**
	 * Each storage key is the prefix plus a fixed suffix, so prefix "grid" gives "grid--LOCK--",
	 * "grid--KEYS--" and "grid--TREE--".
	 */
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
	
	/**
	 * Jackson type references that keep the generic element types when reading sets, source maps
	 * and parent lists, which a plain Class cannot carry.
	 */
	protected static final class TypeRef {
		
		private TypeRef() {}

		// STRING_SET
		protected static final TypeReference<Set<String>> STRING_SET = new TypeReference<Set<String>>() {};
		
		// SOURCE_MAP
		protected static final TypeReference<Map<String, List<GridSource>>> SOURCE_MAP = new TypeReference<Map<String, List<GridSource>>>() {};
		
		// PARENT_LIST
		protected static final TypeReference<List<GridParent>> PARENT_LIST = new TypeReference<List<GridParent>>(){};
	}
	
	/**
	 * Both getters a comparator uses must be non-null, or compareTo throws NullPointerException.
	 */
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
	
	/**
	 * Called with each loaded source; it may throw any exception back to the caller.
	 */
	protected static interface Loader {
		void onLoaded(GridSource source) throws Exception;
	}
	
	/**
	 * In Redis mode, the set of names stored under the keys entry is read, and those names plus
	 * the keys entry are deleted in one call. If no keys entry exists, nothing is deleted. Without
	 * Redis, stores must not be null.
	 */
	protected static void clear(
		String 										prefix,
		DataMapper 									dataMapper,
		RedisTemplate<String, byte[]> 				redisTemplate,
		Map<String, byte[]> 						stores
	) {
		if (redisTemplate != null) {
			String lkey = Keys.keys(prefix);
			ValueOperations<String, byte[]> valueOps = redisTemplate.opsForValue();
			byte[] bytes = valueOps.get(lkey);
			if (bytes != null) {
				Set<String> keys = dataMapper.read(bytes, TypeRef.STRING_SET);
				// Adding the keys entry itself removes the index along with the entries it lists.
				keys.add(lkey);
				redisTemplate.delete(keys);	
			}
		} else {
			// In map mode the whole map is emptied but the lock entry.
			stores.keySet().removeIf(k -> !k.equals(Keys.lock(prefix)));
		}
	}
	
	/**
	 * With yes true it takes the prefix's lock and returns false only if the lock entry already
	 * exists; with yes false it releases it and always returns true, even if no lock was held.
	 * static synchronized makes the map check-then-put atomic among callers of this method, while
	 * Redis relies on setIfAbsent.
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
	            // A null result, as well as false, counts as failing to take the lock.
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
	
	/**
	 * Every resource matching the location pattern is parsed as an XML template into a GridSource.
	 * The LinkedHashMap keeps the groups in the order their first resource was found.
	 */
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
		
		for (Resource resource: resources) {		
			// For a path /a/grids/report/sales.xml, the first cut gives /a/grids/report and the
			// second gives report as the group name.
			String path = resource.getURI().getSchemeSpecificPart();
			int idx = path.lastIndexOf("/");
			String parent = path.substring(0, idx);
			idx = parent.lastIndexOf("/");			
			parent = parent.substring(idx + 1);
			
			List<GridSource> list = map.getOrDefault(parent, new ArrayList<>());
			// The put is needed because getOrDefault does not store the new list.
			map.put(parent, list);
			
			byte[] bytes = resource.getContentAsByteArray();
			JsonNode template = dataMapper.read(bytes, JsonNode.class, DataMapper.XML);
			// name and title are required; if either is missing, get returns null and asText
			// throws NullPointerException.
			String name = template.get("name").asText();
			String title = template.get("title").asText();
			// A missing order becomes Integer.MAX_VALUE, so such sources sort after every ordered
			// one.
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
			// Collections.sort is stable, so sorting by title and then by order leaves equal
			// orders in title order. For example, (2,B), (none,A), (2,A) ends as (2,A), (2,B),
			// (none,A).
			Collections.sort(entry.getValue(), Sort.SOURCE_TITLE);
			Collections.sort(entry.getValue(), Sort.SOURCE_ORDER);
		}
		for (Entry<String, List<GridSource>> entry: map.entrySet()) {
			for (GridSource source: entry.getValue()) {
				// Order is cleared after sorting, so every returned source has a null order.
				source.setOrder(null);
			}
		}
		return map;
	}
	
	/**
	 * Reads the definition after FrameworkUtil.replacePath. A null or blank path, or any failure
	 * while reading or parsing, yields an empty object node; a failure is only logged as a
	 * warning.
	 */
	protected static JsonNode definition(
		DataMapper 			dataMapper, 
		String 				definition
	) {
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
	
	/**
	 * Returns parents keyed by name in array order. Entries with a null or empty name are dropped,
	 * and a later duplicate name replaces the earlier value but keeps the first one's position in
	 * the LinkedHashMap.
	 */
	protected static Map<String, GridParent> parents(
		DataMapper 				dataMapper,
		JsonNode 				definition
	) {
		Map<String, GridParent> parents = new LinkedHashMap<>();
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
	
	/**
	 * JSON property names visited when collecting and replacing text codes.
	 */
	private static class Field {
		private static final String TITLE		= "title";
		private static final String LABEL		= "label";
		private static final String HINT		= "hint";
		private static final String TABLE		= "table";
		private static final String FILTERS		= "filters";
		private static final String COLUMNS		= "columns";
		private static final String FIELDS		= "fields";
		private static final String PICKS		= "picks";
		private static final String CHILDREN	= "children";
		private static final String LABELS		= "labels";
		private static final String FORMS		= "forms";
	}
	
	/**
	 * Collects the grid title, table filter and column labels, field labels and hints, pick titles
	 * and tables, and form titles and fields. It also collects, for children at any depth, their
	 * title, table, fields and label titles.
	 */
	static StringSet getWords(JsonNode grid) {
		StringSet codes = new StringSet();
		getCode(codes, grid, Field.TITLE);
		getTable(codes, grid);
		getFields(codes, grid);
		getPicks(codes, grid);
		getChildren(codes, grid);
		getForms(codes, grid);
		return codes;
	}
	
	/**
	 * Replaces each code in place with its entry in words and leaves codes without an entry as
	 * they are. It must visit the same places as getWords, so change both together.
	 */
	static void setWords(StringMap words, JsonNode grid) {
		setCode(words, grid, Field.TITLE);
		setTable(words, grid);
		setFields(words, grid);
		setPicks(words, grid);
		setChildren(words, grid);
		setForms(words, grid);
	}
	
	/**
	 * A missing key is skipped; asText turns a non-text value such as a number into its text form.
	 */
	private static void getCode(StringSet codes, JsonNode node, String key) {
		if (node.has(key)) {
			codes.add(node.get(key).asText());
		}
	}
	
	private static void getTable(StringSet codes, JsonNode node) {
		if (node.has(Field.TABLE)) {
			JsonNode table = node.get(Field.TABLE);
			if (table.has(Field.FILTERS)) {
				// filters, columns, fields, children, labels and forms must be arrays, or the cast
				// throws ClassCastException.
				ArrayNode filters = (ArrayNode) table.get(Field.FILTERS);
				for (JsonNode filter : filters) {
					getCode(codes, filter, Field.LABEL);
				}
			}
			if (table.has(Field.COLUMNS)) {
				ArrayNode columns = (ArrayNode) table.get(Field.COLUMNS);
				for (JsonNode column : columns) {
					getCode(codes, column, Field.LABEL);
				}
			}
		}
	}
	
	private static void getFields(StringSet codes, JsonNode node) {
		if (node.has(Field.FIELDS)) {
			ArrayNode fields = (ArrayNode) node.get(Field.FIELDS);
			for (JsonNode field : fields) {
				getCode(codes, field, Field.LABEL);
				getCode(codes, field, Field.HINT);
			}
		}
	}
	
	private static void getPicks(StringSet codes, JsonNode node) {
		if (node.has(Field.PICKS)) {
			JsonNode picks 				= node.get(Field.PICKS);
			// picks is an object keyed by pick name; each value is read like a small grid with a
			// title and a table.
			Iterator<String> iterator 	= picks.fieldNames();
			while (iterator.hasNext()) {
				String name 	= iterator.next();
				JsonNode pick 	= picks.get(name);
				getCode(codes, pick, Field.TITLE);
				getTable(codes, pick);
			}
		}
	}
	
	private static void getChildren(StringSet codes, JsonNode node) {
		if (node.has(Field.CHILDREN)) {
			ArrayNode children = (ArrayNode) node.get(Field.CHILDREN);
			for (JsonNode child : children) {
				getCode(codes, child, Field.TITLE);
				getTable(codes, child);
				getFields(codes, child);
				if (child.has(Field.LABELS)) {
					ArrayNode labels = (ArrayNode) child.get(Field.LABELS);
					for (JsonNode label : labels) {
						getCode(codes, label, Field.TITLE);
					}
				}
				// Recursion reaches nested children at any depth.
				getChildren(codes, child);
			}
		}
	}
	
	private static void getForms(StringSet codes, JsonNode node) {
		if (node.has(Field.FORMS)) {
			ArrayNode forms = (ArrayNode) node.get(Field.FORMS);
			for (JsonNode form : forms) {
				getCode(codes, form, Field.TITLE);
				getFields(codes, form);
			}
		}
	}
	
	private static void setCode(StringMap words, JsonNode node, String key) {
		if (node.has(key)) {
			String word = words.get(node.get(key).asText());
			// Only a key that already exists is overwritten, which requires the node to be an
			// ObjectNode.
			if (word != null) {
				((ObjectNode) node).put(key, word);
			}
		}
	}
	
	private static void setTable(StringMap words, JsonNode node) {
		if (node.has(Field.TABLE)) {
			JsonNode table = node.get(Field.TABLE);
			if (table.has(Field.FILTERS)) {
				ArrayNode filters = (ArrayNode) table.get(Field.FILTERS);
				for (JsonNode filter : filters) {
					setCode(words, filter, Field.LABEL);
				}
			}
			if (table.has(Field.COLUMNS)) {
				ArrayNode columns = (ArrayNode) table.get(Field.COLUMNS);
				for (JsonNode column : columns) {
					setCode(words, column, Field.LABEL);
				}
			}
		}
	}
	
	private static void setFields(StringMap words, JsonNode node) {
		if (node.has(Field.FIELDS)) {
			ArrayNode fields = (ArrayNode) node.get(Field.FIELDS);
			for (JsonNode field : fields) {
				setCode(words, field, Field.LABEL);
				setCode(words, field, Field.HINT);
			}
		}
	}
	
	private static void setPicks(StringMap words, JsonNode node) {
		if (node.has(Field.PICKS)) {
			JsonNode picks 				= node.get(Field.PICKS);
			Iterator<String> iterator 	= picks.fieldNames();
			while (iterator.hasNext()) {
				String name 	= iterator.next();
				JsonNode pick 	= picks.get(name);
				setCode(words, pick, Field.TITLE);
				setTable(words, pick);
			}
		}
	}
	
	private static void setChildren(StringMap words, JsonNode node) {
		if (node.has(Field.CHILDREN)) {
			ArrayNode children = (ArrayNode) node.get(Field.CHILDREN);
			for (JsonNode child : children) {
				setCode(words, child, Field.TITLE);
				setTable(words, child);
				setFields(words, child);
				if (child.has(Field.LABELS)) {
					ArrayNode labels = (ArrayNode) child.get(Field.LABELS);
					for (JsonNode label : labels) {
						setCode(words, label, Field.TITLE);
					}
				}
				setChildren(words, child);
			}
		}
	}
	
	private static void setForms(StringMap words, JsonNode node) {
		if (node.has(Field.FORMS)) {
			ArrayNode forms = (ArrayNode) node.get(Field.FORMS);
			for (JsonNode form : forms) {
				setCode(words, form, Field.TITLE);
				setFields(words, form);
			}
		}
	}
	
	/**
	 * Only the raw RedisTemplate type is checked by this cast; the String and byte[] type
	 * arguments are assumed.
	 */
	@SuppressWarnings("unchecked")
	static RedisTemplate<String, byte[]> redisTemplate(GridHandlerImpl handler) {
		return (RedisTemplate<String, byte[]>) handler.redisTemplate;
	}
	
	/**
	 * Hands ErrorHelper.throwIf the condition that the handler's template is not a RedisTemplate,
	 * with a message naming its actual class or null.
	 */
	static void redisCheck(GridHandlerImpl handler) {
		ErrorHelper.throwIf(
			!ObjectHelper.isInstance(RedisTemplate.class, handler.redisTemplate),
			() -> StringHelper.format(
				"Invalid redisTemplate type: {}, require: {}",
				handler.redisTemplate != null ? handler.redisTemplate.getClass().getName() : "null",
				RedisTemplate.class.getName()
			)
		);
	}
	
	/**
	 * The handler's storagePrefix is read on each call, and keys come from GridHelper0.Keys.
	 * Locking is delegated to RedisHelper.ListValueBytes.
	 */
	static GridHelper0.Operation redisOperation(final GridHandlerImpl handler) {
		final RedisTemplate<String, byte[]> redisTemplate = redisTemplate(handler);
		return new GridHelper0.Operation() {
			
			@Override
			public synchronized boolean lock() {
				String key = GridHelper0.Keys.lock(handler.storagePrefix);
				return RedisHelper.ListValueBytes.lock(redisTemplate, key);
			}
			
			@Override
			public void unlock() {
				String key = GridHelper0.Keys.lock(handler.storagePrefix);
				RedisHelper.ListValueBytes.unlock(redisTemplate, key);
			}
			
			@Override
			public void clear() {
				// The keys entry is always deleted. The names it records are decoded by the
				// handler's binary serializer and deleted with it when present.
				StringList ckeys = new StringList();
				String lkey = GridHelper0.Keys.keys(handler.storagePrefix);
				ckeys.add(lkey);
				ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
				byte[] bytes = valops.get(lkey);
				if (bytes != null) {
					StringList keys = handler.binarySerializer.deserialize(StringList.class, bytes);
					if (keys != null) {
						ckeys.addAll(keys);
					}
				}
				redisTemplate.delete(ckeys);
			}
			
			@Override
			public void set(Map<String, byte[]> values) {
				// All values are written in one multiSet call.
				redisTemplate.opsForValue().multiSet(values);
			}
			
			@Override
			public byte[] get(String key) {
				return redisTemplate.opsForValue().get(key);
			}
			
		};
	}

}

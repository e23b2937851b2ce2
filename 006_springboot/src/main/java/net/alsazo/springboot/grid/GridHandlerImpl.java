/*
 * Loads grid definitions and grid sources, stores each source template and a parent tree as bytes
 * under prefixed keys, and serves them back on request. Storage goes to Redis when a RedisTemplate
 * is set, otherwise to the in-memory stores map. Spring calls afterPropertiesSet first to fill
 * defaults; onConfigureBean then returns a Callable that runs onReloadBean and marks the bean
 * configured. getGrid, getTree and translate call BeanConfigure.checkBeanConfigure first, and
 * getGrid and getTree read from whichever store the last reload wrote to. On getGrid, option and
 * additional names in a template are expanded using the registered GridOption and GridAdditional
 * entries.
 */
package net.alsazo.springboot.grid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.Option;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.util.Assert;

/**
 * 
 * <b>Implementasi Grid Handler Interface</b>.
 * <br/>
 * <br/>
 *
 */
public class GridHandlerImpl 
implements GridHandler, InitializingBean, BeanReload, BeanShutdown, BeanConfigure<GridHandler> {

	/**
	 * Set to true only inside the Callable from onConfigureBean, and only after onReloadBean
	 * returns without throwing.
	 */
	private boolean configured 	= false;
	private DataMapper dataMapper;

	private String prefix;
	private String location;
	private String definition;
	private Map<String, GridOption> options; 
	private Map<String, GridAdditional> additionals;
	
	private ApplicationContext applicationContext;
	private RedisTemplate<String, byte[]> 	redisTemplate;
	private MessageHandler 					messageHandler;
	
	/**
	 * In-memory cache used when redisTemplate is null; onReloadBean replaces it wholesale with a
	 * new map of the freshly built entries.
	 */
	private Map<String, byte[]> stores;
	
	public GridHandlerImpl() {
		this.options 		= new LinkedHashMap<>();
		this.additionals 	= new LinkedHashMap<>();
		this.stores 		= new LinkedHashMap<>();
	}
	
	/**
	 * Set DataMapper.
	 * 
	 * @param dataMapper DataMapper
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl setDataMapper(DataMapper dataMapper) {
		this.dataMapper = dataMapper;
		return this;
	}

	/**
	 * Set prefix key.
	 * 
	 * @param prefix prefix key
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

	/**
	 * Set grid source pattern location.
	 * 
	 * @param location grid source pattern location
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl setLocation(String location) {
		this.location = location;
		return this;
	}

	/**
	 * Set grid definition file location.
	 * 
	 * @param definition grid definition file location
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl setDefinition(String definition) {
		this.definition = definition;
		return this;
	}

	/**
	 * Set daftar GridOption.
	 * 
	 * @param options Daftar GridOption
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl setOptions(Map<String, GridOption> options) {
		// Copies the given map, so later changes to the caller's map are not seen; null leaves an
		// empty map.
		this.options = options != null ? new LinkedHashMap<>(options) : new LinkedHashMap<>();
		return this;
	}
	
	/**
	 * Meletakan GridOption ke daftar options.
	 * 
	 * @param name Nama GridOption
	 * @param option GridOption instance
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl putOption(String name, GridOption option) {
		if (name != null && option != null) {
			options.put(name, option);
		}
		return this;
	}

	/**
	 * Set daftar GridAdditional.
	 * 
	 * @param additionals Daftar GridAdditional
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl setAdditionals(Map<String, GridAdditional> additionals) {
		this.additionals = additionals != null ? new LinkedHashMap<>(additionals) : new LinkedHashMap<>();
		return this;
	}
	
	/**
	 * Meletakan GridAdditional ke daftar additionals.
	 * 
	 * @param name Nama GridAdditional
	 * @param additional GridAdditional instance
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl putAdditional(String name, GridAdditional additional) {
		if (name != null && additional != null) {
			additionals.put(name, additional);
		}
		return this;
	}
	
	/**
	 * Set RedisTemplate gunakan untuk menyimpan cache.
	 * 
	 * @param redisTemplate RedisTemplate 
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl setRedisTemplate(RedisTemplate<String, byte[]> redisTemplate) {
		this.redisTemplate = redisTemplate;
		return this;
	}

	/**
	 * Set MessageHandler gunakan untuk translate terjemahan singkatan kata dalam grid definition, sesuai bahasa.
	 * 
	 * @param messageHandler MessageHandler
	 * @return GridHandlerImpl instance
	 */
	public GridHandlerImpl setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
		return this;
	}
	
	@Override
	public void afterPropertiesSet() throws Exception {
		// The location is the only required setting; a missing dataMapper or prefix falls back to
		// defaults.
		Assert.hasLength(this.location, "location is required");
		if (this.dataMapper == null) {
			this.dataMapper = new DataMapperImpl();
		}
		if (this.prefix == null) {
			// The default prefix is "GridHandler", so every key then starts with that text.
			this.prefix = GridHandler.class.getSimpleName();
		}
	}
	
	@Override
	public Callable<GridHandler> onConfigureBean(ApplicationContext context) {
		final GridHandlerImpl self = this;
		this.applicationContext = context;
		return new Callable<GridHandler>() {
			@Override
			public GridHandler call() throws Exception {
				// If onReloadBean throws, the exception leaves call() before configured is set, so
				// the bean stays unconfigured.
				onReloadBean();
				configured = true;
				return self;
			}
		};
	}

	@Override
	public boolean isBeanConfigured() {
		return this.configured;
	}
	
	@Override
	public void onShutdownBean() {
		GridHelper0.lock(prefix, redisTemplate, stores, false);
	}
	
	@Override
	public boolean onReloadBean() throws Exception {
		// A false result from the lock call makes the reload return false without touching the
		// stored entries.
		if (!GridHelper0.lock(prefix, redisTemplate, stores, true)) {
			return false;
		}
		try {
			// Clears the entries from any earlier load before rebuilding them.
			GridHelper0.clear(prefix, dataMapper, redisTemplate, stores);
			JsonNode jdefinition 						= GridHelper0.definition(dataMapper, definition);
			Map<String, GridParent> mParents 			= GridHelper0.parents(dataMapper, jdefinition);
			Map<String, List<GridSource>> mapSources 	= GridHelper0.sources(dataMapper, location);
			// With exactly one source group, its key is renamed to DEFAULT_PARENT; for example,
			// sources found only under "main" are stored as DEFAULT_PARENT, which is also what
			// getGrid uses for a blank parent.
			if (mapSources.size() == 1) {
				String key = mapSources.keySet().iterator().next();
				if (!GridHelper0.Keys.DEFAULT_PARENT.equals(key)) {
					mapSources.put(GridHelper0.Keys.DEFAULT_PARENT, mapSources.get(key));
					mapSources.remove(key);
				}
			}
			Map<String, GridParent> parents 				= new LinkedHashMap<>();
			Map<String, List<GridSource>> sources 		= dataMapper.copy(mapSources, GridHelper0.TypeRef.SOURCE_MAP);
			Map<String, byte[]> caches 					= new LinkedHashMap<>();
			for (Entry<String, List<GridSource>> entry : sources.entrySet()) {
				String parent = entry.getKey();
				for (int i = 0; i < entry.getValue().size(); i++) {
					GridSource source = entry.getValue().get(i);
					// Key layout is prefix, SEPARATOR, parent, SEPARATOR, source name; getGrid
					// builds the same string to read it back.
					String ckey = prefix + GridHelper0.Keys.SEPARATOR + parent + GridHelper0.Keys.SEPARATOR + source.getName();
					// Two sources with the same name under one parent would overwrite each other,
					// so the whole reload fails instead.
					if (caches.containsKey(ckey)) {
						throw new Exception("Duplicate grid key: " + ckey);
					}
					caches.put(ckey, dataMapper.writeAsBytes(source.getTemplate(), 1));
					// The template is stored under its own key, so it is cleared from the source
					// object before that object is placed in the tree and serialized.
					source.setTemplate(null);
					GridParent gparent = parents.get(parent);
					if (gparent == null) {
						GridParent mParent = mParents.getOrDefault(parent, new GridParent());
						gparent = new GridParent();
						gparent.setName(parent);
						// Parents missing from the definition, or without an order, get
						// Integer.MAX_VALUE so they sort after every parent that has an order.
						gparent.setOrder(mParent.getOrder() != null ? mParent.getOrder() : Integer.MAX_VALUE);
						gparent.setSources(new ArrayList<>());
						// A blank title falls back to the parent name with its first letter
						// upper-cased, for example "report" becomes "Report".
						gparent.setTitle(mParent.getTitle() != null && !mParent.getTitle().trim().isEmpty() ? mParent.getTitle() : parent.substring(0, 1).toUpperCase() + parent.substring(1));
						gparent.setDisabled(mParent.getDisabled());
						gparent.setExcludes(mParent.getExcludes() != null ? mParent.getExcludes() : new HashSet<>());
						parents.put(gparent.getName(), gparent);
					}
					// Sources of a disabled parent, or named in its excludes set, still get a
					// cache entry but are left out of the tree.
					if (!Boolean.TRUE.equals(gparent.getDisabled()) && !gparent.getExcludes().contains(source.getName())) {
						gparent.getSources().add(source);
					}
				}
			}
			List<GridParent> tree = new ArrayList<>(parents.values());
			// Collections.sort is stable, so sorting by title and then by order leaves order as
			// the main key and title as the tie-break; two parents with order 1 come out
			// alphabetically by title.
			Collections.sort(tree, GridHelper0.Sort.PARENT_TITLE);
			Collections.sort(tree, GridHelper0.Sort.PARENT_ORDER);
			// Disabled parents are dropped only after sorting and after their sources were cached
			// above.
			tree = tree.stream().filter(o -> !Boolean.TRUE.equals(o.getDisabled())).collect(Collectors.toList());
			for (GridParent parent : tree) {
				// The order was only needed for sorting and is cleared so it is left out of the
				// serialized tree.
				parent.setOrder(null);
			}
			byte[] sbytes = dataMapper.writeAsBytes(tree, 1);
			caches.put(GridHelper0.Keys.tree(prefix), sbytes);
			// The key list is written before its own key is added, so it lists every template key
			// and the tree key but not itself.
			byte[] kbytes = dataMapper.writeAsBytes(caches.keySet(), 1);
			caches.put(GridHelper0.Keys.keys(prefix), kbytes);
			if (redisTemplate != null) {
				redisTemplate.opsForValue().multiSet(caches);
			} else {
				stores = new HashMap<>(caches);
			}
		} catch (Exception e) {
			// On any failure the partly written entries are cleared and the exception is rethrown;
			// the finally block then releases the lock in both cases.
			GridHelper0.clear(prefix, dataMapper, redisTemplate, stores);
			throw e;
		} finally {
			GridHelper0.lock(prefix, redisTemplate, stores, false);
		}
		return true;
	}

	@Override
	public ObjectNode getGrid(String parent, String name) {
		BeanConfigure.checkBeanConfigure(this);
		String cpar = parent != null ? parent.trim() : "";
		// A null or blank parent maps to DEFAULT_PARENT; the name is used as given, untrimmed.
		if (cpar.isEmpty()) {
			cpar = GridHelper0.Keys.DEFAULT_PARENT;
		}
		String ckey = prefix + GridHelper0.Keys.SEPARATOR + cpar + GridHelper0.Keys.SEPARATOR + name;
		byte[] bytes = null;
		ValueOperations<String, byte[]> valueOps = redisTemplate != null ? redisTemplate.opsForValue() : null;
		if (valueOps != null) {
			bytes = valueOps.get(ckey);
		} else {
			bytes = stores.get(ckey);
		}
		if (bytes == null) {
			// An unknown parent or name yields null rather than an exception.
			return null;
		}
		ObjectNode jgrid = dataMapper.read(bytes, ObjectNode.class);
		// A template lists option names as an array; here it is replaced by an object mapping each
		// known name to its items, for example ["status"] becomes {"status": [...]}. Unknown names
		// are dropped and a non-array value is removed entirely.
		if (jgrid.has(GridHelper0.Keys.OPTIONS)) {
			JsonNode joptions = jgrid.get(GridHelper0.Keys.OPTIONS);
			if (joptions.isArray()) {
				ObjectNode nodes = dataMapper.createObjectNode();
				ArrayNode jarrays = (ArrayNode)joptions;
				for (JsonNode joption : jarrays) {
					String key = joption.asText();
					GridOption gridOption = options.get(key);
					if (gridOption != null) {
						List<Option> option = gridOption.getGridOptionItems();
						// Items are fetched from the GridOption on every call, so changes in its
						// result show up without a reload.
						nodes.putArray(key).addAll(dataMapper.copy(option, ArrayNode.class));
					}
				}
				jgrid.set(GridHelper0.Keys.OPTIONS, nodes);
			} else {
				jgrid.remove(GridHelper0.Keys.OPTIONS);
			}
		}
		// Same expansion as for options, using the GridAdditional registered under each name.
		if (jgrid.has(GridHelper0.Keys.ADDITIONALS)) {
			JsonNode jadditionals = jgrid.get(GridHelper0.Keys.ADDITIONALS);
			if (jadditionals.isArray()) {
				ObjectNode nodes = dataMapper.createObjectNode();
				ArrayNode jarrays = (ArrayNode)jadditionals;
				for (JsonNode jadditional : jarrays) {
					String key = jadditional.asText();
					GridAdditional gridAdditional = additionals.get(key);
					if (gridAdditional != null) {
						ArrayNode node = gridAdditional.getGridAdditionalItems();
						nodes.set(key, node);
					}
				}
				jgrid.set(GridHelper0.Keys.ADDITIONALS, nodes);
			} else {
				jgrid.remove(GridHelper0.Keys.ADDITIONALS);
			}
		}
		return jgrid;
	}

	@Override
	public List<GridParent> getTree() {
		BeanConfigure.checkBeanConfigure(this);
		String skey = GridHelper0.Keys.tree(prefix);
		byte[] bytes = null;
		if (redisTemplate != null) {
			bytes = redisTemplate.opsForValue().get(skey);
		} else {
			bytes = stores.get(skey);
		}
		// Returns null when no tree is stored, for example before the first reload completes.
		return bytes != null ? dataMapper.read(bytes, GridHelper0.TypeRef.PARENT_LIST) : null;
	}

	@Override
	public void translate(JsonNode grid) {
		BeanConfigure.checkBeanConfigure(this);
		// Collects the word codes found in the grid, looks them up in one MessageHandler call, and
		// writes the results back into the same grid; with no handler or a null grid the grid is
		// left unchanged.
		if (messageHandler != null && grid != null) {
			Set<String> codes = GridHelper1.getWords(grid);
			Map<String, String> words = messageHandler.getMap(codes.toArray(new String[0]));
			GridHelper1.setWords(words, grid);
		}
	}

}

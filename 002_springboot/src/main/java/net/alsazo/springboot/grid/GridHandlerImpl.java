/*
 * Loads grid templates found under a configured resource location, groups them by the directory
 * that holds each file, and publishes them as serialized bytes through an Operation chosen in
 * afterPropertiesSet: the Redis operation when a redis template is set, otherwise the in-memory
 * stores map. afterPropertiesSet fills defaults and picks that operation, and onConfigureBean then
 * derives the storage prefix and runs the first reload. onReloadBean rebuilds every entry while
 * holding the operation lock, so a reload that finds the lock taken returns false without changing
 * storage. getGrid, getTree and translate call checkBeanConfigure first, then read entries back,
 * and getGrid expands option, additional and replica references using the registered options and
 * additionals.
 */
package net.alsazo.springboot.grid;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.definition.GridDefinition;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.message.MessageHandler;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

public class GridHandlerImpl implements GridHandler, InitMapper, InitializingBean, BeanReload, BeanShutdown, BeanConfigure {

	// Is bean configured after all required variables set?
	private boolean configured = false;
	
	private String location;
	private String definition;
	private Map<String, GridOption> options = new LinkedHashMap<>();
	private Map<String, GridAdditional> additionals = new LinkedHashMap<>();
	private MessageHandler messageHandler;
	
	/**
	 * Set in onConfigureBean and prepended to every storage key built by GridHelper0.Keys; it is
	 * package-private so the operations can read it.
	 */
	String storagePrefix;
	
	GridHelper0.Operation operation;
	/**
	 * In-memory storage used by GridHelper0.storeOperation when no redis template is set; it holds
	 * the lock entry plus the grid, tree and key-list entries.
	 */
	Map<String, byte[]> stores					= new LinkedHashMap<>();
	StorageKeyParam storageKeyParam;
	
	BinarySerializer binarySerializer;
	/**
	 * A non-null value makes afterPropertiesSet select the Redis operation instead of the
	 * in-memory one.
	 */
	Object redisTemplate;

	// Setter ...
	public GridHandlerImpl setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	public GridHandlerImpl setLocation(String location) {
		this.location = location;
		return this;
	}

	public GridHandlerImpl setDefinition(String definition) {
		this.definition = definition;
		return this;
	}

	public GridHandlerImpl setOptions(Map<String, GridOption> options) {
		// Copies into a new LinkedHashMap, so later putOption calls leave the caller's map
		// untouched; null gives an empty map.
		this.options = options != null ? new LinkedHashMap<>(options) : new LinkedHashMap<>();
		return this;
	}
	
	public GridHandlerImpl putOption(String name, GridOption option) {
		if (name != null && option != null) {
			this.options.put(name, option);
		}
		return this;
	}

	public GridHandlerImpl setAdditionals(Map<String, GridAdditional> additionals) {
		this.additionals = additionals != null ? new LinkedHashMap<>(additionals) : new LinkedHashMap<>();
		return this;
	}
	
	public GridHandlerImpl putAdditional(String name, GridAdditional additional) {
		if (name != null && additional != null) {
			this.additionals.put(name, additional);
		}
		return this;
	}
	
	public GridHandlerImpl setRedisTemplate(Object redisTemplate) {
		this.redisTemplate = redisTemplate;
		return this;
	}
	
	public GridHandlerImpl setMessageHandler(MessageHandler messageHandler) {
		this.messageHandler = messageHandler;
		return this;
	}

	public GridHandlerImpl setStorageKeyParam(StorageKeyParam storageKeyParam) {
		this.storageKeyParam = storageKeyParam;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// A null location becomes "" and is trimmed, so a blank location also fails the check
		// below.
		location = ObjectHelper.useOrDefault(location, "").trim();
		ErrorHelper.throwEmpty(location, () -> "location required");
		binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		// If the prefix is still empty after prepareDefault, the GridHandler simple name is used.
		storageKeyParam = ObjectHelper.useOrDefault(storageKeyParam, StorageKeyParam::new).prepareDefault();
		if (storageKeyParam.getPrefix().isEmpty()) {
			storageKeyParam.setPrefix(GridHandler.class.getSimpleName());
		}
		if (redisTemplate != null) {
			GridHelper.redisCheck(this);
			this.operation = GridHelper.redisOperation(this);
		} else {
			this.operation = GridHelper0.storeOperation(this);
		}
	}

	@Override
	public void onInitMapper() throws Exception {
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		InitMapper.loadObject(mapper, new GridParent());
		InitMapper.loadObject(mapper, new GridParentList());
		InitMapper.loadObject(mapper, new GridSource());
		InitMapper.loadObject(mapper, new GridDefinition());
	}

	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		// The prefix has to exist before the reload, because every key it writes embeds it;
		// configured turns true only after that first reload completes, so a failing reload leaves
		// it false.
		storagePrefix = FrameworkHelper.createStorageKeyPrefix(storageKeyParam, applicationContext);
		onReloadBean();
		configured = true;
	}
	
	@Override
	public boolean isBeanConfigured() {
		return configured;
	}

	@Override
	public void onShutdownBean() {
		// operation stays null if afterPropertiesSet never ran.
		if (operation != null) {
			operation.unlock();
		}
	}

	@Override
	public boolean onReloadBean() throws Exception {
		// A false lock means another reload holds it; storage is left as it is and the caller gets
		// false.
		if (!operation.lock()) {
			return false;
		}
		try {
			// Old entries are cleared before the rebuild; the in-memory clear keeps the lock
			// entry, so the lock survives.
			operation.clear();
			DataMapper mapper = FrameworkHelper.defaultDataMapper();
			JsonNode jdefinition = GridHelper0.definition(definition);
			// A missing or unloadable definition becomes an empty object, so parents() yields an
			// empty map and every parent falls back to defaults.
			jdefinition = ObjectHelper.useOrDefault(jdefinition, mapper::createObjectNode);
			Map<String, GridParent> mParents = GridHelper0.parents(mapper, jdefinition);
			Map<String, GridParent> parents = new LinkedHashMap<>();
			Map<String, List<GridSource>> sources = GridHelper0.sources(location);
			Map<String, byte[]> caches = new LinkedHashMap<>();
			for (Map.Entry<String, List<GridSource>> entry : sources.entrySet()) {
				String parent = entry.getKey();
				for (int i = 0; i < entry.getValue().size(); i++) {
					GridSource source = entry.getValue().get(i);
					// For prefix "P", parent "sales" and name "orders" the key is
					// "PGRID-sales|orders"; two files with the same name in the same directory
					// produce the same key and abort the reload.
					String ckey = GridHelper0.Keys.grid(storagePrefix, parent, source.getName());
					ErrorHelper.throwIf(caches.containsKey(ckey), () -> StringHelper.format("Duplicate grid key: {}", ckey));
					byte[] cvalue = binarySerializer.serialize(ObjectNode.class, source.getTemplate());
					caches.put(ckey, cvalue);
					// The template is dropped once serialized, so the tree stored later carries
					// only source metadata.
					source.setTemplate(null);
					// The parent entry is built once, on its first source, and reused after that;
					// order comes from the definition or defaults to Integer.MAX_VALUE, and the
					// title comes from the definition when not blank, otherwise from the directory
					// name with its first letter upper-cased, so "sales" becomes "Sales".
					GridParent gparent = ObjectHelper.useOrDefault(parents.get(source.getParent()), () -> {
						GridParent mParent = mParents.getOrDefault(parent, new GridParent());
						GridParent tparent = new GridParent();
						tparent.setName(parent);
						tparent.setOrder(ObjectHelper.useOrDefault(mParent.getOrder(), Integer.MAX_VALUE));
						tparent.setSources(new ArrayList<>());
						String title = ObjectHelper.useOrElse(
							mParent.getTitle() != null && !mParent.getTitle().trim().isEmpty(), 
							mParent.getTitle(), 
							() -> (parent.substring(0, 1).toUpperCase() + parent.substring(1))
						);
						tparent.setTitle(title);
						tparent.setDisable(mParent.getDisable());
						tparent.setExcludes(ObjectHelper.useOrDefault(mParent.getExcludes(), StringSet::new));
						return tparent;
					});
					parents.put(gparent.getName(), gparent);
					// A disabled parent or an excluded source name is still cached and readable by
					// getGrid, but it is not listed in the tree.
					ObjectHelper.runIf(
						!Boolean.TRUE.equals(gparent.getDisable()) && !gparent.getExcludes().contains(source.getName()), 
						() -> gparent.getSources().add(source)
					);
				}
			}
			// Collections.sort is stable, so sorting by title and then by order gives ascending
			// order with ties broken by title; parents (order 1, "Zeta"), (MAX, "Beta"), (MAX,
			// "Alpha") end up as Zeta, Alpha, Beta.
			List<GridParent> tree = new ArrayList<>(parents.values());
			Collections.sort(tree, GridHelper0.Sort.PARENT_TITLE);
			Collections.sort(tree, GridHelper0.Sort.PARENT_ORDER);
			// Disabled parents are dropped only after sorting, and order is cleared once it has
			// served for sorting.
			tree = ObjectHelper.filterList(tree, o -> !Boolean.TRUE.equals(o.getDisable()));
			for (GridParent parent : tree) {
				parent.setOrder(null);
			}
			byte[] sbytes = binarySerializer.serialize(GridParentList.class, new GridParentList().setValue(tree));
			caches.put(GridHelper0.Keys.tree(storagePrefix), sbytes);
			// The key list is taken before its own entry is added, so it holds every grid key and
			// the tree key but neither the KEYS key nor the lock key.
			byte[] kbytes = binarySerializer.serialize(StringList.class, new StringList(caches.keySet()));
			caches.put(GridHelper0.Keys.keys(storagePrefix), kbytes);
			operation.set(caches);
		} catch (Exception e) {
			// On failure storage is emptied, so entries from an earlier reload are gone as well;
			// the finally block releases the lock either way.
			operation.clear();
			throw e;
		} finally {
			operation.unlock();
		}
		return true;
	}

	@Override
	public JsonNode getGrid(String parent, String name) {
		BeanConfigure.checkBeanConfigure(this);
		String cpar = ObjectHelper.useOrDefault(parent, "").trim();
		// A null or blank parent is looked up under DEFAULT_PARENT "_".
		cpar = ObjectHelper.useOrElse(!cpar.isEmpty(), cpar, GridHelper0.Keys.DEFAULT_PARENT);
		String ckey = GridHelper0.Keys.grid(storagePrefix, cpar, name);
		byte[] bytes = operation.get(ckey);
		if (bytes == null) {
			return null;
		}
		DataMapper mapper = FrameworkHelper.defaultDataMapper();
		ObjectNode jgrid = binarySerializer.deserialize(ObjectNode.class, bytes);
		// When configured, an options list of names (an array, or one text value) is replaced by
		// an object mapping each name to its registered items; names with no registered GridOption
		// are dropped, any other node type gives an empty object, and when not configured the
		// field is removed.
		ObjectHelper.runIf(jgrid.has(GridHelper0.Keys.OPTIONS), () -> {
			JsonNode joptions = jgrid.get(GridHelper0.Keys.OPTIONS);
			ObjectHelper.runOrElse(this.configured, () -> {
				ObjectNode nodes = mapper.createObjectNode();
				ArrayNode jarrays = ObjectHelper.callOrElse(
					joptions.isArray(), 
					() -> (ArrayNode) joptions,
					() -> {						
						ArrayNode arrnode = mapper.createArrayNode();
						return ObjectHelper.callOrElse(
							joptions.isTextual(), 
							() -> {
								arrnode.add(joptions.asText());
								return arrnode;
							},
							() -> arrnode
						);
					}
				);
				for (JsonNode joption : jarrays) {
					String key = joption.asText();
					GridOption gridOption = this.options.get(key);
					ObjectHelper.runIf(gridOption != null, () -> {
						List<Option> items = gridOption.getGridOptionItems();
						nodes.putArray(key).addAll(mapper.copy(items, ArrayNode.class));	
					});
				}
				jgrid.set(GridHelper0.Keys.OPTIONS, nodes);
			}, () -> jgrid.remove(GridHelper0.Keys.OPTIONS));
		});
		// An additionals array becomes an object mapping each name to its registered items,
		// skipping unknown names; a non-array value is removed.
		ObjectHelper.runIf(jgrid.has(GridHelper0.Keys.ADDITIONALS), () -> {
			JsonNode jadditionals = jgrid.get(GridHelper0.Keys.ADDITIONALS);
			ObjectHelper.runOrElse(jadditionals.isArray(), () -> {
				ObjectNode nodes = mapper.createObjectNode();
				ArrayNode jarrays = (ArrayNode)jadditionals;
				for (JsonNode jadditional : jarrays) {
					String key = jadditional.asText();
					GridAdditional gridAdditional = this.additionals.get(key);
					ObjectHelper.runIf(gridAdditional != null, () -> {
						ArrayNode items = gridAdditional.getGridAdditionalItems();
						nodes.set(key, items);
					});
				}
				jgrid.set(GridHelper0.Keys.ADDITIONALS, nodes);
			}, () -> jgrid.remove(GridHelper0.Keys.ADDITIONALS));
		});
		// An integer replicas value n becomes [1..n], so 3 gives [1,2,3]; a text value is looked
		// up in the additionals object expanded above, which is why that step must run first; an
		// array, or text with no match, stays as it is.
		ObjectHelper.runIf(jgrid.has(GridHelper0.Keys.REPLICAS), () -> {
			JsonNode jreplicas = jgrid.get(GridHelper0.Keys.REPLICAS);
			ObjectHelper.runIf(!jreplicas.isArray(), () -> {
				ObjectHelper.runOrElse(jreplicas.isInt(), () -> {
					int total = jreplicas.asInt();
					ArrayNode jarrays = mapper.createArrayNode();
					for (int i = 1; i <= total; i++) {
						jarrays.add(i);
					}
					jgrid.set(GridHelper0.Keys.REPLICAS, jarrays);
				}, () -> {
					String text = jreplicas.asText();
					ObjectHelper.runIf(jgrid.has(GridHelper0.Keys.ADDITIONALS), () -> {
						JsonNode jadditionals = jgrid.get(GridHelper0.Keys.ADDITIONALS);
						ObjectHelper.runIf(jadditionals.has(text), () -> {
							jgrid.set(GridHelper0.Keys.REPLICAS, jadditionals.get(text));
						});
					});
				});
			});
		});
		return jgrid;
	}

	@Override
	public List<GridParent> getTree() {
		BeanConfigure.checkBeanConfigure(this);
		String skey = GridHelper0.Keys.tree(storagePrefix);
		byte[] bytes = operation.get(skey);
		// When the tree entry is absent, an empty list is returned rather than null.
		return bytes != null ? binarySerializer.deserialize(GridParentList.class, bytes).getValue() : Collections.emptyList();		
	}
	
	@Override
	public void translate(JsonNode grid) {
		BeanConfigure.checkBeanConfigure(this);
		// Does nothing without a message handler or a grid; otherwise it gathers the word codes in
		// the grid, fetches their messages in a single getMap call and writes them back.
		if (messageHandler != null && grid != null) {
			StringSet codes = GridHelper.getWords(grid);
			StringMap words = messageHandler.getMap(codes.toArray(new String[0]));
			GridHelper.setWords(words, grid);
		}
	}

}

/*
 * Runs a batch of CRUD requests sent as one JSON array or one JSON object, where each item names
 * an action and may name, through "after", another item it depends on. bulkList and bulkMap parse
 * and check the items, then sort them into layers: the first layer holds items with no "after",
 * and each next layer holds items whose "after" item is in the layer before it. collect runs the
 * layers in order, with each item as a task, and an item that has "after" first has its
 * "{[key].field}" placeholders filled from the stored results of other items. A Collector lets the
 * same layering and placeholder code work with either list indices or map keys. Results come back
 * in input order, one per item, and an error raised while running an item becomes that item's
 * result instead of stopping the batch.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.Callable;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

final class CrudHelperBulk {
	
	private CrudHelperBulk() {}
	
	// ================================================================================
	// COLLECTOR INTERFACE
	// ================================================================================
	
	private interface Collector<K> {
		
		/**
		 * Looks up the item stored under a key; used when a placeholder names another item.
		 */
		ObjectBulk getObject(K key);
		
		/**
		 * Gives the key of the item this one must follow, or null for an item in the first layer.
		 */
		K getAfter(ObjectBulk object);
		
		K getKey(ObjectBulk object);
		
		/**
		 * Turns the text between "[" and "]" in a placeholder into a key of this collector's type.
		 */
		K createKey(String string);
		
	}
	
	// ================================================================================
	// LIST COLLECTOR
	// ================================================================================
		
	private static class ListCollector implements Collector<Integer> {
		
		/**
		 * Items in input order, so an item's position is its key.
		 */
		private final List<ObjectBulk> objects;
		
		ListCollector(List<ObjectBulk> objects) {
			this.objects = objects;
		}

		@Override
		public ObjectBulk getObject(Integer key) {
			return objects.get(key);
		}

		@Override
		public Integer getAfter(ObjectBulk object) {
			return object.getAfter();
		}
		
		@Override
		public Integer getKey(ObjectBulk object) {
			return object.getKey();
		}
		
		@Override
		public Integer createKey(String string) {
			// Spaces around the index are allowed, so "[ 2 ]" reads item 2; text that is not a
			// number throws NumberFormatException, which the item's task turns into an error
			// result.
			return Integer.parseInt(string.trim());
		}		
		
	}
	
	// ================================================================================
	// MAP COLLECTOR
	// ================================================================================
		
	private static class MapCollector implements Collector<String> {
		
		/**
		 * Keys are the JSON field names, and the map's insertion order keeps the input order.
		 */
		private final Map<String, ObjectBulk> objects;
		
		MapCollector(Map<String, ObjectBulk> objects) {
			this.objects = objects;
		}
		
		@Override
		public ObjectBulk getObject(String key) {
			return objects.get(key);
		}
		
		@Override
		public String getAfter(ObjectBulk object) {
			return object.getAfter();
		}
		
		@Override
		public String getKey(ObjectBulk object) {
			return object.getKey();
		}
		
		@Override
		public String createKey(String string) {
			// Map keys are used exactly as written, with no trimming.
			return string;
		}		
		
	}
	
	// ================================================================================
	// OBJECT BULK
	// ================================================================================
	
	private static class ObjectBulk {
		
		private CrudAction action;
		
		private ObjectNode node;
		
		/**
		 * An Integer index in bulkList or a String field name in bulkMap; the collector of the
		 * same kind reads it back.
		 */
		private Object key;
		
		/**
		 * Same type as key; null puts the item in the first layer, and its node is then sent
		 * without placeholder filling.
		 */
		private Object after;
		
		/**
		 * Set by the item's task once it has run; placeholders in later items read data from it.
		 */
		private Result result;
		
		private ObjectBulk setAction(CrudAction action) {
			this.action = action;
			return this;
		}
				
		public ObjectBulk setNode(ObjectNode node) {
			this.node = node;
			return this;
		}
				
		public ObjectBulk setKey(Object key) {
			this.key = key;
			return this;
		}
		
		private ObjectBulk setAfter(Object after) {
			this.after = after;
			return this;
		}
		
		private ObjectBulk setResult(Result result) {
			this.result = result;
			return this;
		}
		
		/**
		 * Unchecked cast to whatever type the caller expects, so a caller must ask for the type
		 * that was stored (Integer or String).
		 */
		@SuppressWarnings("unchecked")
		private <T> T getKey() {
			return (T)key;
		}
		
		@SuppressWarnings("unchecked")
		private <T> T getAfter() {
			return (T)after;
		}
		
		public CrudAction getAction() {
			return action;
		}
		
		public ObjectNode getNode() {
			return node;
		}
		
		public Result getResult() {
			return result;
		}
		
	}
	
	// ================================================================================
	// STRINGS CONSTANTS
	// ================================================================================
	
	private static final class Strings {
		
		private static final String OPEN_SYMBOL = "{";
		/**
		 * Numeric character entities that replaceString turns back into the literal symbols.
		 */
		private static final String OPEN_CODE = "&#123;";
		private static final String CLOSE_SYMBOL = "}";
		private static final String CLOSE_CODE = "&#125;";
		private static final String START_SYMBOL = "[";
		private static final String START_CODE = "&#91;";
		private static final String STOP_SYMBOL = "]";
		private static final String STOP_CODE = "&#93;";
		/**
		 * Message format with two slots, for the actual count and the limit, used by the size and
		 * layer errors.
		 */
		private static final String GREATER_THAN = "{} > {}";
		
	}
	
	// ================================================================================
	// BULK LIST
	// ================================================================================
	
	static List<Result> bulkList(
		CrudHandler crudHandler,
		Integer maxSize, 
		TaskHandler taskHandler, 
		Integer maxLayer,
		byte[] data
	) {
		// Reads the whole body as a JSON tree; anything but an array is refused before any item
		// runs.
		JsonNode jlist = CrudHelper0.Mapper.nuller.read(data, JsonNode.class);
		ErrorMessage.throwIf(!jlist.isArray(), ErrorMessage.Crud.BULK_INPUT_NOT_LIST);
		// A maxSize of zero or less turns the size limit off.
		ErrorMessage.throwIf(maxSize > 0 && jlist.size() > maxSize, ErrorMessage.Crud.BULK_SIZE_REACHED, Strings.GREATER_THAN, jlist.size(), maxSize);
		// Prepare objects
		List<ObjectBulk> objects = new ArrayList<>();
		for (JsonNode node : jlist) {
			// objects.size() is the index this item will get, so error details point at the right
			// row.
			ErrorMessage.throwIf(!node.isObject(), ErrorMessage.Crud.BULK_ITEM_NOT_VALID, "index: {}, row: {}", objects.size(), node);
			ErrorMessage.throwIf(!node.has("action"), ErrorMessage.Crud.BULK_ACTION_REQUIRED, "index: {}, row: {}", objects.size(), node);
			String sact = node.get("action").asText();
			CrudAction action = CrudAction.of(sact);
			ErrorMessage.throwIf(action == null, ErrorMessage.Crud.BULK_ACTION_NOT_VALID, "action: {}, index: {}, row: {}", sact, objects.size(), node);
			// A missing "after" gives null; through asInt a non-numeric value reads as 0.
			Integer after = ObjectHelper.callIf(node.has("after"), () -> node.get("after").asInt());
			// Here objects.size() is the item's own index, so this refuses an item that waits on
			// itself; an index past the end is checked later, because it may point at an item not
			// read yet.
			ErrorMessage.throwIf(after != null && (after < 0 || after == objects.size()), ErrorMessage.Crud.BULK_AFTER_NOT_VALID, "after: {}, index: {}, row: {}", after, objects.size(), node);
			ObjectBulk object = new ObjectBulk()
				.setAction(action)
				.setAfter(after)
				.setKey(objects.size())
				.setNode((ObjectNode)node);
			objects.add(object);
		}
		List<ObjectBulk> noAfter = ObjectHelper.filterList(objects, o -> o.getAfter() == null);
		// At least one item must have no "after", otherwise no layer could start.
		ErrorMessage.throwIf(noAfter.isEmpty(), ErrorMessage.Crud.BULK_INPUT_EMPTY);
		// distribute each object into layer according to value of field "after"
		List<List<ObjectBulk>> layers = new ArrayList<>();
		layers.add(noAfter);
		// Each pass builds the next layer from items whose "after" item is in the last layer
		// built. Example: items 0 (no after), 1 (after 0), 2 (after 1) and 3 (after 0) give layers
		// [0], [1, 3], [2].
		while (true) {
			// Checked before each new layer is searched, so with maxLayer 2 a third layer throws;
			// zero or less means no limit.
			ErrorMessage.throwIf(maxLayer > 0 && layers.size() > maxLayer, ErrorMessage.Crud.BULK_LAYER_REACHED, Strings.GREATER_THAN, layers.size(), maxLayer);
			List<ObjectBulk> layer = ObjectHelper.filterList(
				objects, 
				o -> ObjectHelper.callOrElse(
					o.getAfter() != null, 
					() -> {
						Integer after = o.getAfter();
						// An "after" past the last index fails the whole request here.
						ErrorMessage.throwIf(after >= objects.size(), ErrorMessage.Crud.BULK_AFTER_NOT_VALID, "after: {}, index: {}", after, o.getKey());
						ObjectBulk reff = objects.get(after);
						return layers.get(layers.size() - 1).contains(reff);
					}, 
					() -> Boolean.FALSE
				)
			);
			// No item depends on the last layer, so layering is complete.
			if (layer.isEmpty()) {
				break;
			}
			layers.add(layer);
		}
		// Items whose "after" chain forms a cycle never reach a layer and fail the whole request.
		int placed = layers.stream().mapToInt(List::size).sum();
		// Example: items 0 (no after), 1 (after 2) and 2 (after 1) place 1 of 3 items, so this
		// throws.
		ErrorMessage.throwIf(placed < objects.size(), ErrorMessage.Crud.BULK_AFTER_NOT_VALID, "placed: {}, size: {}", placed, objects.size());
		// collect and execute
		ListCollector collector = new ListCollector(objects);
		// collect empties the layers but leaves objects whole, so placeholders can still look up
		// any item by index.
		collect(crudHandler, taskHandler, collector, layers);
		// return
		List<Result> results = new ArrayList<>();
		// Results are taken from the front, so result i belongs to input item i.
		while (!objects.isEmpty()) {
			results.add(objects.remove(0).getResult());
		}
		return results;
	}
	
	// ================================================================================
	// BULK MAP
	// ================================================================================
	
	static Map<String, Result> bulkMap(
		CrudHandler crudHandler,
		Integer maxSize, 
		TaskHandler taskHandler, 
		Integer maxLayer,
		byte[] data
	) {
		// Same as the list version, but the body must be a JSON object whose fields are the items.
		JsonNode jmap = CrudHelper0.Mapper.nuller.read(data, JsonNode.class);
		ErrorMessage.throwIf(!jmap.isObject(), ErrorMessage.Crud.BULK_INPUT_NOT_MAP);
		ErrorMessage.throwIf(maxSize > 0 && jmap.size() > maxSize, ErrorMessage.Crud.BULK_SIZE_REACHED, Strings.GREATER_THAN, jmap.size(), maxSize);
		// Prepare objects
		Map<String, ObjectBulk> objects = new LinkedHashMap<>();
		// Walks the fields in document order, so the keys keep that order in objects and in the
		// results.
		Iterator<Entry<String, JsonNode>> fields = DepreHelper.fields(jmap);
		while (fields.hasNext()) {
			Entry<String, JsonNode> field = fields.next();
			JsonNode node = field.getValue();
			ErrorMessage.throwIf(!node.isObject(), ErrorMessage.Crud.BULK_ITEM_NOT_VALID, "key: {}, row: {}", field.getKey(), node);
			ErrorMessage.throwIf(!node.has("action"), ErrorMessage.Crud.BULK_ACTION_REQUIRED, "key: {}, row: {}", field.getKey(), node);
			String sact = node.get("action").asText();
			CrudAction action = CrudAction.of(sact);
			ErrorMessage.throwIf(action == null, ErrorMessage.Crud.BULK_ACTION_NOT_VALID, "action: {}, key: {}, row: {}", sact, field.getKey(), node);
			// Read as text, so a numeric "after" such as 3 names the key "3".
			String after = ObjectHelper.callIf(node.has("after"), () -> node.get("after").asText());
			
			// There is no self-reference check here; an item whose "after" is its own key never
			// enters a layer and is caught by the placed count below.
			ObjectBulk object = new ObjectBulk()
				.setAction(action)
				.setAfter(after)
				.setKey(field.getKey())
				.setNode((ObjectNode)node);
			objects.put(field.getKey(), object);
		}
		List<ObjectBulk> noAfter = ObjectHelper.filterList(new ArrayList<>(objects.values()), o -> o.getAfter() == null);
		ErrorMessage.throwIf(noAfter.isEmpty(), ErrorMessage.Crud.BULK_INPUT_EMPTY);
		// distribute each object into layer according to value of field "after"
		List<List<ObjectBulk>> layers = new ArrayList<>();
		layers.add(noAfter);
		while (true) {
			ErrorMessage.throwIf(maxLayer > 0 && layers.size() > maxLayer, ErrorMessage.Crud.BULK_LAYER_REACHED, Strings.GREATER_THAN, layers.size(), maxLayer);
			List<ObjectBulk> layer = ObjectHelper.filterList(
				new ArrayList<>(objects.values()), 
				o -> ObjectHelper.callOrElse(
					o.getAfter() != null, 
					() -> {
						String after = o.getAfter();
						ObjectBulk reff = objects.get(after);
						ErrorMessage.throwIf(reff == null, ErrorMessage.Crud.BULK_AFTER_NOT_VALID, "after: {}, key: {}", after, o.getKey());
						return layers.get(layers.size() - 1).contains(reff);
					}, 
					() -> Boolean.FALSE
				)
			);
			if (layer.isEmpty()) {
				break;
			}
			layers.add(layer);
		}
		// Items whose "after" chain forms a cycle never reach a layer and fail the whole request.
		int placed = layers.stream().mapToInt(List::size).sum();
		ErrorMessage.throwIf(placed < objects.size(), ErrorMessage.Crud.BULK_AFTER_NOT_VALID, "placed: {}, size: {}", placed, objects.size());
		// collect and execute
		MapCollector collector = new MapCollector(objects);
		collect(crudHandler, taskHandler, collector, layers);
		// return
		Map<String, Result> results = new LinkedHashMap<>();
		// Filled in the input's field order, under the input's keys.
		for (Entry<String, ObjectBulk> entry : objects.entrySet()) {
			results.put(entry.getKey(), entry.getValue().getResult());
		}
		objects.clear();
		return results;
	}
	
	// ================================================================================
	// HELPER
	// ================================================================================
	
	@SuppressWarnings("unchecked")
	private static <K> void collect(
		CrudHandler crudHandler,
		TaskHandler taskHandler, 
		Collector<K> collector,
		List<List<ObjectBulk>> layers		
	) {
		// Layers are taken front to back, and each layer is fully submitted and collectObject is
		// called before the next layer is taken, so later layers run after the earlier layers they
		// read from.
		while (!layers.isEmpty()) {
			List<ObjectBulk> layer = layers.remove(0);
			// With no task handler, the executor is built from the layer's item count.
			TaskListExecutor executor = ObjectHelper.callOrElse(
				taskHandler != null,
				() -> TaskListExecutor.of(taskHandler),
				() -> TaskListExecutor.of(layer.size())
			);
			while (!layer.isEmpty()) {
				executor.add(callable(layer.remove(0), crudHandler, collector));
			}
			// Results are not gathered here, because each task stores its own result on its item.
			executor.collectObject(TaskListObjectCollector.EMPTY);
		}
	}
	
	/**
	 * Builds the task for one item: fill its placeholders, build a CrudRequest from the node's
	 * bytes, and run its action. Any exception, such as a bad placeholder or a failed request,
	 * becomes the item's Result through FrameworkHelper, so one failing item does not stop the
	 * others.
	 */
	private static <K> Callable<ObjectBulk> callable(
		ObjectBulk object, 
		CrudHandler crudHandler, 
		Collector<K> collector
	) {
		return () -> {
			// Declared outside the try so the info fields can still be set after a failure; they
			// stay null if the error came before the request was built.
			String manager = null;
			String name = null;
			Integer replica = null;
			Result result;
			try {
				updateNode(object, collector);
				CrudRequest request = CrudHelper1.getRequest(
					crudHandler,
					CrudHelper0.Mapper.nuller.writeAsBytes(object.getNode(), 0)
				);
				name = request.getName();
				manager = request.getManager();
				replica = request.getReplica();
				result = crudHandler.execute(object.getAction(), request);
			} catch (Exception e) {
				result = FrameworkHelper.getErrorAsResult(e);
			}
			if (crudHandler.isInfoEnabled()) {
				result
					.setInfo("action", object.getAction().name())
					.setInfo("manager", manager)
					.setInfo("name", name)
					.setInfo("replica", replica);
			}
			// The task returns the item itself, now carrying its result.
			return object.setResult(result);
		};
	}
	
	/**
	 * Only items with "after" get placeholders filled; a first-layer item is sent as written,
	 * braces included. Filters, values and joins are changed in place on the item's node before it
	 * is serialized.
	 */
	private static <K> void updateNode(ObjectBulk object, Collector<K> collector) {
		ObjectHelper.runIf(
			object.getAfter() != null,
			() -> {
				ObjectNode node = object.getNode();
				updateFilters(node, collector);
				updateValues(node, collector);
				updateJoins(node, collector);
			}						
		);
	}
	
	// ================================================================================
	// HELPER HANDLE NODE
	// ================================================================================
	
	private static <K> void updateFilters(ObjectNode node, Collector<K> collector) {
		// Only an array under "filters" is walked; each element is cast to ObjectNode, so an
		// element that is not an object throws and ends the item with an error result.
		JsonNode filters = CrudHelper0.getNodeValue(node, "filters");
		if (filters != null && filters.isArray()) {
			for (JsonNode filter : filters) {
				updateFilter((ObjectNode)filter, collector);
			}
		}
	}
	
	/**
	 * Fills a textual "value", then each textual element of "values", then recurses into nested
	 * "filters" to any depth.
	 */
	private static <K> void updateFilter(ObjectNode filter, Collector<K> collector) {
		JsonNode value = CrudHelper0.getNodeValue(filter, "value");
		ObjectHelper.runIf(
			value != null && value.isTextual(),
			() -> {
				Object object = prepareObject(value.asText(), collector);
				putObject(filter, "value", object);
			}
		);
		JsonNode values = CrudHelper0.getNodeValue(filter, "values");
		ObjectHelper.runIf(
			values != null && values.isArray(),
			() -> {
				ArrayNode items = (ArrayNode) values;
				for (int i = 0; i < items.size(); i++) {
					JsonNode item = items.get(i);
					if (item != null && item.isTextual()) {
						Object object = prepareObject(item.asText(), collector);
						// Replaced by index, so the array keeps its length and order.
						putObject(items, i, object);
					}
				}
			}
		);
		JsonNode filters = CrudHelper0.getNodeValue(filter, "filters");
		ObjectHelper.runIf(
			filters != null && filters.isArray(),
			() -> {
				for (JsonNode child : filters) {
					updateFilter((ObjectNode)child, collector);
				}
			}
		);
	}
	
	/**
	 * Covers the top-level "value" and each element of "values"; only object values are changed.
	 */
	private static <K> void updateValues(ObjectNode node, Collector<K> collector) {
		JsonNode value = CrudHelper0.getNodeValue(node, "value");
		updateValue(value, collector);
		JsonNode values = CrudHelper0.getNodeValue(node, "values");
		ObjectHelper.runIf(
			values != null && values.isArray(),
			() -> {
				for (JsonNode item : values) {
					updateValue(item, collector);
				}
			}
		);
	}
	
	/**
	 * Replaces every textual field of an object and descends into nested objects; numbers,
	 * booleans and arrays are left unchanged.
	 */
	private static <K> void updateValue(JsonNode value, Collector<K> collector) {
		ObjectHelper.runIf(
			value != null && value.isObject(),
			() -> {
				ObjectNode ovalue = (ObjectNode)value;
				Iterator<String> iter = ovalue.fieldNames();
				while (iter.hasNext()) {
					String name = iter.next();
					JsonNode item = ovalue.get(name);
					if (item == null) {
						continue;
					}
					if (item.isTextual()) {
						Object object = prepareObject(item.asText(), collector);
						putObject(ovalue, name, object);
						continue;
					}
					if (item.isObject()) {
						updateValue(item, collector);
						continue; 
					}					
				}
			}			
		);
	}
	
	/**
	 * Only the textual "value" of each relation in each join's "relations" array is filled.
	 */
	private static <K> void updateJoins(ObjectNode node, Collector<K> collector) {
		JsonNode joins = CrudHelper0.getNodeValue(node, "joins");
		ObjectHelper.runIf(
			joins != null && joins.isArray(),
			() -> {
				for (JsonNode join : joins) {
					JsonNode relations = CrudHelper0.getNodeValue(join, "relations");
					ObjectHelper.runIf(
						relations != null && relations.isArray(),
						() -> {
							for (JsonNode relation : relations) {
								JsonNode value = CrudHelper0.getNodeValue(relation, "value");
								ObjectHelper.runIf(
									value != null && value.isTextual(),
									() -> {
										Object object = prepareObject(value.asText(), collector);
										putObject((ObjectNode)relation, "value", object);
									}
								);
							}
						}
					);
				}
			}
		);
	}
	
	/**
	 * A JsonNode result, such as an object read through a placeholder, is stored as JSON so its
	 * structure is kept; any other value is stored as its string form, and null as a text node
	 * built from null.
	 */
	private static void putObject(ObjectNode objectNode, String name, Object value) {
		ObjectHelper.runOrElse(
			ObjectHelper.isInstance(JsonNode.class, value),
			() -> objectNode.set(name, (JsonNode)value),
			() -> {
				String string = ObjectHelper.callIf(value != null, () -> "" + value);
				objectNode.set(name, new TextNode(string));
			}
		);
	}
	
	private static void putObject(ArrayNode arrayNode, Integer index, Object value) {
		ObjectHelper.runOrElse(
			ObjectHelper.isInstance(JsonNode.class, value),
			() -> arrayNode.set(index, (JsonNode)value),
			() -> {
				String string = ObjectHelper.callIf(value != null, () -> "" + value);
				arrayNode.set(index, new TextNode(string));
			}
		);
	}
	
	/**
	 * Splits the text into literal parts and "{...}" placeholders and resolves each placeholder.
	 * Example: "id-{[0].id}", where item 0's data is {"id": 5}, gives the parts "id-" and "5",
	 * which are joined into "id-5". Text made of one part only, such as "{[0].id}", returns that
	 * part as it is, so a JSON object or a null passes through without being turned into text.
	 */
	private static <K> Object prepareObject(String value, Collector<K> collector) {
		List<Object> list = new ArrayList<>();
		String string = value;
		int lidx = string.indexOf(Strings.OPEN_SYMBOL);
		while (lidx != -1) {
			if (lidx != 0) {
				list.add(replaceString(string.substring(0, lidx)));
			}
			string = string.substring(lidx + 1);
			int ridx = string.indexOf(Strings.CLOSE_SYMBOL);
			// A "{" with no closing "}" keeps the rest, brace included, as plain text and ends the
			// scan.
			if (ridx == -1) {
				list.add(replaceString(Strings.OPEN_SYMBOL + string));
				break;
			} else {
				// Text inside braces that has no "[" and "]" comes back unchanged, so "{abc}" ends
				// up as "abc" with the braces dropped.
				Object object = parseObject(string.substring(0, ridx), collector);
				if (ObjectHelper.isAssignable(String.class, object)) {
					object = replaceString((String)object);
				}
				list.add(object);
			}
			string = string.substring(ridx + 1);
			lidx = string.indexOf(Strings.OPEN_SYMBOL);
		}
		// Keeps any literal text after the last placeholder.
		if (!string.isEmpty()) {
			list.add(replaceString(string));
		}
		if (list.size() == 1) {
			return list.remove(0);
		}
		// A null part is appended as the word "null".
		StringBuilder sb = new StringBuilder();
		while (!list.isEmpty()) {
			sb.append(list.remove(0));
		}
		return sb.toString();
	}
	
	/**
	 * Entities are decoded only after the value has been split into placeholders. This lets
	 * "&#123;" and "&#125;" carry literal braces, and "&#91;" and "&#93;" carry literal brackets,
	 * without them being read as placeholder or key markers.
	 */
	private static String replaceString(String value) {
		return ObjectHelper.callIf(
			value != null,
			() -> value
				.replace(Strings.OPEN_CODE, Strings.OPEN_SYMBOL)
				.replace(Strings.CLOSE_CODE, Strings.CLOSE_SYMBOL)
				.replace(Strings.START_CODE, Strings.START_SYMBOL)
				.replace(Strings.STOP_CODE, Strings.STOP_SYMBOL)
		);
	}
	
	/**
	 * Reads one placeholder body of the form "[key].field.field". Example: for "[0].a.b" the key
	 * is 0; the rest ".a.b" is split on dots and its first, empty, piece is dropped, which leaves
	 * the path ["a", "b"]. "[0]" alone leaves an empty path, which yields the whole data as text.
	 */
	@SuppressWarnings("unchecked")
	private static <K> Object parseObject(String value, Collector<K> collector) {
		int lidx = value.indexOf(Strings.START_SYMBOL);
		int ridx = value.indexOf(Strings.STOP_SYMBOL);
		if (lidx == -1 || ridx == -1) {
			return value;
		}
		K key = collector.createKey(value.substring(lidx + 1, ridx));
		// The first piece is whatever text lies between "]" and the first dot, and it is
		// discarded.
		String[] fields = value.substring(ridx + 1).split("\\.");
		fields = fields.length > 0 ? Arrays.copyOfRange(fields, 1, fields.length) : fields;		
		ObjectBulk object = collector.getObject(key);
		Result result = object.getResult();
		Object data = result.getData();
		// Result data that is null or a Java array makes the whole placeholder resolve to null.
		if (data == null || data.getClass().isArray()) {
			return null;
		}
		if (fields.length == 0) {
			return ObjectHelper.callIf(data != null, () -> "" + data);
		}
		return parseObject(data, fields);
	}
	
	/**
	 * Converts the data to a JSON tree and follows the path one field at a time. A missing field
	 * or a final JSON null gives null, a final object is returned as a node, and any other value
	 * is returned as its text.
	 */
	private static Object parseObject(Object data, String[] fields) {
		JsonNode node = CrudHelper0.Mapper.nuller.convert(data, JsonNode.class);
		for (String field : fields) {
			if (!node.has(field)) {
				return null;
			}
			node = node.get(field);
		}
		return node == null || node.isNull() ? null : (node.isObject() ? node : node.asText());
	}
	
}

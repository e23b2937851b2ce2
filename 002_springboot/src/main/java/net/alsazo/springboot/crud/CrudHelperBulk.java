/*
 * Runs a batch of CRUD requests given as a JSON list or map, where each item names an action and
 * may name, under "after", another item it depends on. bulkList and bulkMap check the items, wrap
 * each in an ObjectBulk and sort them into layers: first the items with no "after", then, pass by
 * pass, the items whose "after" target sits in the previous layer. collect runs one layer at a
 * time through a TaskListExecutor. Before its request is built, each task rewrites "{[key].field}"
 * placeholders in its item's filters, values and joins with data from other items' results, found
 * through a Collector that maps a key to an item. Results come back in input order.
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
import java.util.concurrent.Callable;

import lombok.Getter;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.task.TaskHandler;
import net.alsazo.springboot.task.TaskListExecutor;
import net.alsazo.springboot.task.TaskListObjectCollector;

final class CrudHelperBulk {

	private CrudHelperBulk() {}
	
	/**
	 * Lets the shared placeholder and execution code address items by key: Integer list indexes
	 * for bulkList and field names for bulkMap; createKey turns the text between brackets in a
	 * placeholder into such a key.
	 */
	private static interface Collector<K> {
		ObjectBulk getObject(K key);
		K getAfter(ObjectBulk object);
		K getKey(ObjectBulk object);
		K createKey(String string);
	}
	
	private static class ListCollector implements Collector<Integer> {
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
			return (Integer)object.getAfter();
		}
		@Override
		public Integer getKey(ObjectBulk object) {
			return (Integer)object.getKey();
		}
		@Override
		public Integer createKey(String string) {
			// Placeholder indexes are trimmed first, so "{[ 0 ].id}" resolves item 0; text that is
			// not an integer throws NumberFormatException, which the task in callable turns into
			// an error result.
			return Integer.parseInt(string.trim());
		}
	}
	
	private static class MapCollector implements Collector<String> {
		private final Map<String, ObjectBulk> objects;
		MapCollector(Map<String, ObjectBulk> objects) {
			this.objects = objects;
		}
		@Override
		public ObjectBulk getObject(String key) {
			// Returns null for an unknown key, so parseObject fails on getResult and that item's
			// task records an error result.
			return objects.get(key);
		}
		@Override
		public String getAfter(ObjectBulk object) {
			return (String)object.getAfter();
		}
		@Override
		public String getKey(ObjectBulk object) {
			return (String)object.getKey();
		}
		@Override
		public String createKey(String string) {
			return string;
		}
	}
	
	/**
	 * One batch item: its parsed action, the request JSON that updateNode rewrites in place, its
	 * key (list index or field name), the key named by "after" or null, and the Result its task
	 * stores.
	 */
	@Getter
	private static class ObjectBulk {
		private CrudAction action;
		private ObjectNode node;
		private Object key;
		private Object after;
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
		 * Unchecked cast: the caller's target type must match the Collector's key type, Integer
		 * for lists and String for maps, or a ClassCastException follows where the value is used.
		 */
		@SuppressWarnings({ "unchecked" })
		private <T> T getKey() {
			return (T)key;
		}
		@SuppressWarnings({ "unchecked" })
		private <T> T getAfter() {
			return (T)after;
		}
	}
	
	/**
	 * Placeholder syntax: braces enclose a reference and brackets enclose the key inside it; the
	 * *_CODE entities let item text carry literal braces and brackets, which replaceString
	 * restores after parsing.
	 */
	private static final class Strings {
		
		private static final String OPEN_SYMBOL = "{";
		private static final String OPEN_CODE = "&#123;";
		
		private static final String CLOSE_SYMBOL = "}";
		private static final String CLOSE_CODE = "&#125;";
		
		private static final String START_SYMBOL = "[";
		private static final String START_CODE = "&#91;";
		
		private static final String STOP_SYMBOL = "]";
		private static final String STOP_CODE = "&#93;";
		
		/**
		 * Detail for limit errors, filled as actual count > limit.
		 */
		private static final String GREATER_THAN = "{} > {}";
		
	}
	
	/**
	 * A maxSize or maxLayer of zero or less turns that limit off. Items are keyed by their
	 * position, so "after": 2 points at the third item.
	 */
	static List<Result> bulkList(CrudHandler crudHandler, CrudPermission permission, Integer maxSize, TaskHandler taskHandler, Integer maxLayer, byte[] data) {
		JsonNode jlist = CrudHelper0.Mapper.nuller.read(data, JsonNode.class);
		ErrorMessage.throwIf(
			!jlist.isArray(), 
			() -> ErrorMessage.Crud.BULK_INPUT_NOT_LIST
		);
		ErrorMessage.throwIf(
			maxSize.intValue() > 0 && jlist.size() > maxSize, 
			() -> ErrorMessage.Crud.BULK_SIZE_REACHED, 
			() -> StringHelper.format(Strings.GREATER_THAN, jlist.size(), maxSize)
		);
		// Prepare
		List<ObjectBulk> objects = new ArrayList<ObjectBulk>();
		for (JsonNode node : jlist) {
			ErrorMessage.throwIf(
				!node.isObject(), 
				() -> ErrorMessage.Crud.BULK_ITEM_NOT_VALID,
				() -> StringHelper.format("index: {}, row: {}", objects.size(), node)
			);
			ErrorMessage.throwIf(
				!node.has("action"), 
				() -> ErrorMessage.Crud.BULK_ACTION_REQUIRED,
				() -> StringHelper.format("index: {}, row: {}", objects.size(), node)
			);
			String sact = node.get("action").asText();
			CrudAction action = CrudAction.of(sact);
			ErrorMessage.throwIf(
				action == null, 
				() -> ErrorMessage.Crud.BULK_ACTION_NOT_VALID,
				() -> StringHelper.format("action: {}, index: {}, row: {}", sact, objects.size(), node)
			);
			Integer after = ObjectHelper.callIf(
				node.has("after"), 
				() -> node.get("after").asInt()
			);
			// An item may not point at itself: for item 3, an after of 3 is rejected here. Targets
			// past the end of the list are only caught in the layer loop, once every item has been
			// read.
			ErrorMessage.throwIf(
				after != null && (after < 0 || after == objects.size()), 
				() -> ErrorMessage.Crud.BULK_AFTER_NOT_VALID,
				() -> StringHelper.format("after: {}, index: {}, row: {}", after, objects.size(), node)
			);
			// The key is the item's index, taken from the list size before the item is added.
			ObjectBulk object = new ObjectBulk()
				.setAction(action)
				.setAfter(after)
				.setKey(objects.size())
				.setNode((ObjectNode)node);
			objects.add(object);
		}
		// First
		List<ObjectBulk> noAfter = ObjectHelper.filterList(
			objects, 
			o -> o.getAfter() == null
		);
		// At least one item must have no "after", or no layer could start.
		ErrorMessage.throwIf(
			noAfter.isEmpty(), 
			() -> ErrorMessage.Crud.BULK_INPUT_EMPTY
		);
		// Layers
		List<List<ObjectBulk>> layers = new ArrayList<>();
		layers.add(noAfter);
		// Example: A has no after, B after A, C after B. This gives the layers [A], [B], [C]. An
		// item whose chain never reaches the first layer joins no layer, and the request fails.
		while (true) {
			// Checked before each new layer is computed. With maxLayer 2, the loop fails at its
			// next check once a third layer has been added.
			ErrorMessage.throwIf(
				maxLayer.intValue() > 0 && layers.size() > maxLayer, 
				() -> ErrorMessage.Crud.BULK_LAYER_REACHED,
				() -> StringHelper.format(Strings.GREATER_THAN, layers.size(), maxLayer)
			);
			// Each pass scans all items and keeps those whose "after" target is in the last layer,
			// so an item lands in exactly one layer, one deeper than its target.
			List<ObjectBulk> layer = ObjectHelper.filterList(
				objects, 
				o -> ObjectHelper.callOrElse(
					o.getAfter() != null,
					() -> {
						Integer after = o.getAfter();
						ErrorMessage.throwIf(
							after >= objects.size(), 
							() -> ErrorMessage.Crud.BULK_AFTER_NOT_VALID,
							() -> StringHelper.format("after: {}, index: {}", after, o.getKey())
						);
						// Targets may come later in the list; only the chain down to an item with
						// no "after" matters. Item 0 after 2, with item 2 having none, gives the
						// layers [2], [0].
						ObjectBulk reff = objects.get(after);
						return layers.get(layers.size() - 1).contains(reff);
					},
					() -> false
				)
			);
			if (layer.isEmpty()) {
				break;
			} else {
				layers.add(layer);
			}
		}
		// Items whose "after" chain forms a cycle never reach a layer and fail the whole request.
		int placed = layers.stream().mapToInt(List::size).sum();
		ErrorMessage.throwIf(
			placed < objects.size(), 
			() -> ErrorMessage.Crud.BULK_AFTER_NOT_VALID,
			() -> StringHelper.format("placed: {}, size: {}", placed, objects.size())
		);
		// Execute
		ListCollector collector = new ListCollector(objects);
		// collect empties layers and runs every item, storing each item's Result back into its
		// ObjectBulk.
		collect(crudHandler, permission, taskHandler, collector, layers);
		// Result
		List<Result> results = new ArrayList<Result>();
		// Drains objects in input order, so results line up one to one with the request list.
		while (!objects.isEmpty()) {
			results.add(objects.remove(0).getResult());
		}
		return results;
	}
	
	/**
	 * Same flow as bulkList, with the JSON field names as keys; "after" is read as text and must
	 * name another field.
	 */
	static Map<String, Result> bulkMap(CrudHandler crudHandler, CrudPermission permission, Integer maxSize, TaskHandler taskHandler, Integer maxLayer, byte[] data) {
		JsonNode jmap = CrudHelper0.Mapper.nuller.read(data, JsonNode.class);
		ErrorMessage.throwIf(
			!jmap.isObject(), 
			() -> ErrorMessage.Crud.BULK_INPUT_NOT_MAP
		);
		ErrorMessage.throwIf(
			maxSize.intValue() > 0 && jmap.size() > maxSize, 
			() -> ErrorMessage.Crud.BULK_SIZE_REACHED, 
			() -> StringHelper.format(Strings.GREATER_THAN, jmap.size(), maxSize)
		);
		// Prepare
		Map<String, ObjectBulk> objects = new LinkedHashMap<String, ObjectBulk>();
		Iterator<Map.Entry<String, JsonNode>> fields = DepreHelper.fields(jmap);
		while (fields.hasNext()) {
			Map.Entry<String, JsonNode> field = fields.next();
			JsonNode node = field.getValue();
			ErrorMessage.throwIf(
				!node.isObject(), 
				() -> ErrorMessage.Crud.BULK_ITEM_NOT_VALID,
				() -> StringHelper.format("key: {}, row: {}", field.getKey(), node)
			);
			ErrorMessage.throwIf(
				!node.has("action"), 
				() -> ErrorMessage.Crud.BULK_ACTION_REQUIRED,
				() -> StringHelper.format("key: {}, row: {}", field.getKey(), node)
			);
			String sact = node.get("action").asText();
			CrudAction action = CrudAction.of(sact);
			ErrorMessage.throwIf(
				action == null, 
				() -> ErrorMessage.Crud.BULK_ACTION_NOT_VALID,
				() -> StringHelper.format("action: {}, key: {}, row: {}", sact, field.getKey(), node)
			);
			// No self-reference check is made here. An item that is after itself never joins a
			// layer and fails the placed-count check below.
			String after = ObjectHelper.callIf(
				node.has("after"), 
				() -> node.get("after").asText()
			);
			ObjectBulk object = new ObjectBulk()
				.setAction(action)
				.setAfter(after)
				.setKey(field.getKey())
				.setNode((ObjectNode)node);
			objects.put(field.getKey(), object);
		}
		// First
		List<ObjectBulk> noAfter = ObjectHelper.filterList(
			new ArrayList<ObjectBulk>(objects.values()),
			o -> o.getAfter() == null
		);		
		ErrorMessage.throwIf(
			noAfter.isEmpty(), 
			() -> ErrorMessage.Crud.BULK_INPUT_EMPTY
		);
		// Layers
		List<List<ObjectBulk>> layers = new ArrayList<>();
		layers.add(noAfter);
		while (true) {
			ErrorMessage.throwIf(
				maxLayer.intValue() > 0 && layers.size() > maxLayer, 
				() -> ErrorMessage.Crud.BULK_LAYER_REACHED,
				() -> StringHelper.format(Strings.GREATER_THAN, layers.size(), maxLayer)
			);
			List<ObjectBulk> layer = ObjectHelper.filterList(
				new ArrayList<ObjectBulk>(objects.values()),
				o -> ObjectHelper.callOrElse(
					o.getAfter() != null,
					() -> {
						String after = o.getAfter();
						// An "after" that names no field fails the whole request while the layers
						// are being built.
						ObjectBulk reff = objects.get(after);
						ErrorMessage.throwIf(
							reff == null, 
							() -> ErrorMessage.Crud.BULK_AFTER_NOT_VALID,
							() -> StringHelper.format("after: {}, key: {}", after, o.getKey())
						);
						return layers.get(layers.size() - 1).contains(reff);
					},
					() -> false
				)
			);
			if (layer.isEmpty()) {
				break;
			} else {
				layers.add(layer);
			}
		}
		// Items whose "after" chain forms a cycle never reach a layer and fail the whole request.
		int placed = layers.stream().mapToInt(List::size).sum();
		ErrorMessage.throwIf(
			placed < objects.size(), 
			() -> ErrorMessage.Crud.BULK_AFTER_NOT_VALID,
			() -> StringHelper.format("placed: {}, size: {}", placed, objects.size())
		);
		// Execute
		MapCollector collector = new MapCollector(objects);
		collect(crudHandler, permission, taskHandler, collector, layers);
		// Result
		Map<String, Result> results = new LinkedHashMap<>();
		// Walks objects, a LinkedHashMap, so the result map keeps the order in which the fields
		// were read.
		for (Map.Entry<String, ObjectBulk> entry : objects.entrySet()) {
			results.put(entry.getKey(), entry.getValue().getResult());
		}
		objects.clear();
		return results;
	}
	
	/**
	 * Takes the layers strictly in order, removing each one, so the caller's list ends empty.
	 * Without a taskHandler, each layer gets an executor sized to its item count. collectObject is
	 * called on each layer's executor before the next layer is taken, and tasks in later layers
	 * read the Results that earlier tasks stored.
	 */
	private static <K> void collect(CrudHandler crudHandler, CrudPermission permission, TaskHandler taskHandler, Collector<K> collector, List<List<ObjectBulk>> layers) {
		while (!layers.isEmpty()) {
			List<ObjectBulk> layer = layers.remove(0);
			// Tasks
			TaskListExecutor executor = ObjectHelper.callOrElse(
				taskHandler != null, 
				() -> TaskListExecutor.of(taskHandler), 
				() -> TaskListExecutor.of(layer.size())
			);
			while (!layer.isEmpty()) {
				executor.add(callable(layer.remove(0), crudHandler, permission, collector));
			}
			executor.collectObject(TaskListObjectCollector.EMPTY);
		}
	}
	
	/**
	 * The task never throws: any exception from placeholder rewriting, request parsing, the
	 * permission check or execution becomes an error Result. The node is rewritten first, then
	 * written to JSON bytes and parsed into a CrudRequest, so placeholders are already replaced
	 * when the permission check sees the request. manager, name and replica stay null in the info
	 * if the failure comes before the request is built.
	 */
	private static <K> Callable<ObjectBulk> callable(ObjectBulk object, CrudHandler crudHandler, CrudPermission permission, Collector<K> collector) {
		return () -> {
			Result result;
			String manager = null;
			String name = null;
			Integer replica = null;
			try {
				updateNode(object, collector);
				CrudRequest request = CrudHelper1.getRequest(crudHandler, CrudHelper0.Mapper.nuller.writeAsBytes(object.getNode(), DataMapper.JSON));
				name = request.getName();
				manager = request.getManager();
				replica = request.getReplica();
				CrudHelper1.checkAction(permission, object.getAction(), request);
				result = crudHandler.execute(object.getAction(), request);
			} catch (final Exception e) {
				result = FrameworkHelper.getErrorAsResult(e);
			}
			if (crudHandler.isInfoEnabled()) {
				result.setInfo("action", object.getAction().name())
					  .setInfo("manager", manager)
					  .setInfo("name", name)
					  .setInfo("replica", replica);
			}
			return object.setResult(result);
		};
	}
	
	/**
	 * Only items with an "after" get placeholders resolved; text in items without one is sent
	 * unchanged, braces and entity codes included.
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
	
	private static <K> void updateFilters(ObjectNode node, Collector<K> collector) {
		JsonNode filters = CrudHelper0.getNodeValue(node, "filters");
		if (filters != null && filters.isArray()) {
			for (JsonNode filter : filters) {
				updateFilter((ObjectNode)filter, collector);
			}
		}
	}
	
	/**
	 * Walks one filter: its "value" text, each text entry of "values", and nested "filters"
	 * recursively. Entries that are not text are skipped. A nested filter that is not an object
	 * fails the cast, and callable turns that into an error result.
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
				ArrayNode items = (ArrayNode)values;
				for (int i = 0; i < items.size(); i++) {
					JsonNode item = items.get(i);
					if (item == null || !item.isTextual()) {
						continue;
					}
					Object object = prepareObject(item.asText(), collector);
					putObject(items, Integer.valueOf(i), object);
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
	 * Rewrites every text field of a value object and descends into nested objects; arrays and
	 * other scalars are left as they are.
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
					} else if (item.isTextual()) {
						Object object = prepareObject(item.asText(), collector);
						putObject(ovalue, name, object);
					} else if (item.isObject()) {
						updateValue(item, collector);
					}
				}
			}
		);
	}
	
	/**
	 * Only the text "value" of each joins[].relations[] entry is rewritten.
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
	 * A JsonNode from prepareObject, which is an object picked from a result, is inserted as
	 * structure. Anything else, a null result included, is stored as a TextNode built from its
	 * string form, or from null.
	 */
	private static void putObject(ObjectNode objectNode, String name, Object value) {
		ObjectHelper.runOrElse(
			ObjectHelper.isInstance(JsonNode.class, value), 
			() -> objectNode.set(name, (JsonNode)value), 
			() -> {
				String string = ObjectHelper.callIf(
					value != null, 
					() -> "" + value
				);
				objectNode.set(name, new TextNode(string));
			}
		);
	}
	
	private static void putObject(ArrayNode arrayNode, Integer index, Object value) {
		ObjectHelper.runOrElse(
			ObjectHelper.isInstance(JsonNode.class, value), 
			() -> arrayNode.set(index, (JsonNode)value), 
			() -> {
				String string = ObjectHelper.callIf(
					value != null, 
					() -> "" + value
				);
				arrayNode.set(index, new TextNode(string));
			}
		);
	}
	
	/**
	 * Splits the text into literal parts and {…} references. With item 0's data {"id": 7},
	 * "id-{[0].id}-x" yields the parts "id-", "7" and "-x" and returns "id-7-x". When the whole
	 * text is one reference, its value is returned as it is, so "{[0].owner}" can yield an object
	 * node or null rather than text. In a result with several parts, StringBuilder appends a null
	 * part as "null".
	 */
	private static <K> Object prepareObject(String value, Collector<K> collector) {
		List<Object> list = new ArrayList<>();
		String string = value;
		int lidx = string.indexOf(Strings.OPEN_SYMBOL);
		// parsing
		while (lidx != -1) {
			if (lidx != 0) {
				list.add(replaceString(string.substring(0, lidx)));
			}
			string = string.substring(lidx + 1);
			int ridx = string.indexOf(Strings.CLOSE_SYMBOL);
			// An unclosed brace keeps the rest of the text, brace included, as a literal.
			if (ridx == -1) {
				list.add(replaceString(Strings.OPEN_SYMBOL + string));
				break;
			}
			Object object = parseObject(string.substring(0, ridx), collector);
			// Escapes are decoded only after parsing, so "&#123;" yields a literal "{" that is
			// never read as a placeholder.
			if (ObjectHelper.isAssignable(String.class, object)) {
				object = replaceString((String)object);
			}
			list.add(object);
			string = string.substring(ridx + 1);
			lidx = string.indexOf(Strings.OPEN_SYMBOL);
		}
		// result
		if (!string.isEmpty()) {
			list.add(replaceString(string));
		}
		// A single part is returned without conversion, which keeps a JsonNode or a null.
		if (list.size() == 1) {
			return list.remove(0);
		}
		StringBuilder sb = new StringBuilder();
		while (!list.isEmpty()) {
			sb.append(list.remove(0));
		}
		return sb.toString();
	}
	
	/**
	 * Decodes the four entity codes back into braces and brackets.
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
	 * Text inside braces that lacks either bracket is returned as a literal, so "{abc}" becomes
	 * "abc". Otherwise the key lies between the first "[" and the first "]", and the dot-separated
	 * path after "]" names the fields. Anything before "[", and anything between "]" and the first
	 * dot, is ignored. "[1].user.id" gives key 1 and the fields user and id.
	 */
	private static <K> Object parseObject(String value, Collector<K> collector) {
		int lidx = value.indexOf(Strings.START_SYMBOL);
		int ridx = value.indexOf(Strings.STOP_SYMBOL);
		if (lidx == -1 || ridx == -1) {
			return value;
		}
		// key index or name
		K key = collector.createKey(value.substring(lidx + 1, ridx));
		// fields
		String[] fields = value.substring(ridx + 1).split("\\.");
		// Dropping the first element of the split removes the text before the leading dot; for
		// "[1]" the split yields one empty string, so no fields remain.
		fields = fields.length > 0 ? Arrays.copyOfRange(fields, 1, fields.length) : fields;
		// result
		Result result = collector.getObject(key).getResult();
		Object data = result.getData();
		// Missing data and Java array data resolve to null; with no fields, the whole data is used
		// in its string form.
		if (data == null || data.getClass().isArray()) {
			return null;
		} else if (fields.length == 0) {
			return ObjectHelper.callIf(
				data != null, 
				() -> "" + data
			);
		} else {
			return parseObject(data, fields);
		}
	}
	
	/**
	 * Converts the result data to a JSON tree and follows the fields in order. A missing field or
	 * JSON null gives null, an object gives the node itself, and any other node gives its asText
	 * text.
	 */
	private static Object parseObject(Object data, String[] fields) {
		JsonNode node = CrudHelper0.Mapper.nuller.convert(data, JsonNode.class);
		for (String field : fields) {
			if (!node.has(field)) {
				return null;
			}
			node = node.get(field);
		}
		if (node == null || node.isNull()) {
			return null;
		} else if (node.isObject()) {
			return node;
		} else {
			return node.asText();
		}
	}
	
}

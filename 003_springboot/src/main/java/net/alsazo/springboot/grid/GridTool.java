/*
 * Generates JSON grid definitions for persistence entities. For each entity it builds one document
 * that describes the CRUD name, the identifier, table paging and ordering, filters, visible
 * columns, form fields and enum option lists; for lazily loaded associations it also adds joins
 * and nested pick definitions. The batch entry waits for the entity transaction manager to finish
 * configuring, writes one pretty-printed file per entity in a folder per transaction manager, and
 * then closes the application context. entity() is the core builder. It creates the arrays that
 * the id helpers fill later, so it must run before them. lazyObject recurses into entity() for the
 * target type with lazy handling turned off, which keeps nesting to one level.
 */
package net.alsazo.springboot.grid;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import jakarta.persistence.GeneratedValue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.crud.Condition;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.JoinColumns;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.util.StringUtil;

import org.apache.commons.io.FileUtils;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.util.Assert;

/**
 * Holds only static builders; the private constructor blocks instantiation.
 */
public class GridTool {

	private GridTool() {}
	
	/**
	 * Shared by all builders to create JSON nodes and to turn Java lists (page sizes, id field
	 * names, enum options) into array nodes.
	 */
	private static final ObjectMapper mapper = (ObjectMapper)new DataMapperImpl().mapper(1);
	
	public static void generate(ConfigurableApplicationContext context, File output, Long closeInMillis) throws Exception {
		Assert.isTrue(output.isDirectory(), "Invalid output directory: " + output.getPath());
		EntityTrxManager entityTrxManager = context.getBean(EntityTrxManager.class);
		BeanConfigure<EntityTrxManager> configurer = (BeanConfigure<EntityTrxManager>)entityTrxManager;
		// Polls every 100 ms until the manager reports it is configured, because the entity
		// metadata read below is complete only after that. An interrupt restores the interrupt
		// flag and ends the JVM with status 0, so no partial output is generated.
		while (!configurer.isBeanConfigured()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				System.exit(0);
			}
		}
		Collection<TrxManagerInfo> trxManagerInfos = entityTrxManager.getTrxManagerInfos();
		for (TrxManagerInfo trxManagerInfo : trxManagerInfos) {
			// Creates one subdirectory per transaction manager, named after it; mkdirs changes
			// nothing when the directory already exists.
			File target = new File(output, trxManagerInfo.getName());
			target.mkdirs();
			for (Class<?> clazz : trxManagerInfo.getEntityClasses()) {
				EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
				generate(entityInfo, target);
			}
		}
		// Waits before closing: the given delay when it is positive, otherwise 3000 ms. For
		// example, null and 0 both wait three seconds.
		if (closeInMillis != null && closeInMillis > 0) {
			Thread.sleep(closeInMillis);
		} else {
			Thread.sleep(3000);
		}
		context.close();
	}
	
	/**
	 * Builds the full definition for one entity with lazy associations expanded and returns it
	 * formatted. An indent of zero or less falls back to 4, so generate(info, 0) and
	 * generate(info, 4) give the same text. Both name and title start as the class simple name.
	 */
	public static String generate(EntityInfo entityInfo, int indent) throws Exception {
		String name = entityInfo.getEntityClass().getSimpleName();
		ObjectNode root = mapper.createObjectNode();
		root.put("name", name);
		root.put("title", name);
		entity(root, entityInfo, true);
		return StringUtil.beautifyJson(root.toString(), indent > 0 ? indent : 4);
	}
	
	private static void generate(EntityInfo entityInfo, File target) throws Exception {
		String str = generate(entityInfo, 4);
		String name = entityInfo.getEntityClass().getSimpleName();
		File file = new File(target, name + ".json");
		// Append is false, so an existing file of the same name is overwritten and a rerun
		// replaces earlier output.
		FileUtils.writeStringToFile(file, str, StandardCharsets.UTF_8, false);
	}
	
	/**
	 * Adds the paging block under the given node: page sizes from 5 to 50, a default of 20, and
	 * count disabled.
	 */
	private static ObjectNode page(ObjectNode root) throws Exception {
		ObjectNode page = root.putObject("page");
		page.putArray("options").addAll(
			mapper.convertValue(Arrays.asList(5, 10, 15, 20, 25, 30, 50), ArrayNode.class)
		);
		page.put("default", 20);
		page.put("count", false);
		return page;
	}
	
	private static ObjectNode id(ObjectNode root, EntityInfo entityInfo) throws Exception {
		IdInfo info = entityInfo.getIdInfo();
		
		ObjectNode id = root.putObject("id");
		id.put("type", info.getIdType().name());
		id.putArray("fields").addAll(
			mapper.convertValue(info.getFields(), ArrayNode.class)
		);
		// Only embedded ids list members, which are the field names inside the embedded id class;
		// fields holds the id field name on the entity itself.
		if (EntityIdType.EMBEDDED == info.getIdType()) {
			ArrayNode members = id.putArray("members");
			EntityInfo embedInfo = info.getEmbeddedEntityInfo();
			for (String fname : embedInfo.getFieldInfoNames()) {
				members.add(fname);
			}
		}
		
		return id;
	}
	
	private static ObjectNode order(ObjectNode root, EntityInfo entityInfo) throws Exception {	
		
		ObjectNode sort = root.putObject("order");
		// Only audited entities get a default sort field. Every entity gets descending true, so a
		// non-audited entity has a direction but no field.
		if (EntityAudit.class.isAssignableFrom(entityInfo.getEntityClass())) {
			sort.put("field", "createdOn");
		}
		sort.put("descending", true);
		
		return sort;
		
	}
	
	private static ObjectNode filter(String prefixName, FieldInfo fieldInfo, String type, Condition condition) {
		// Fields named in EntityAudit.Name.Field.list(), and deletedOn, get no filter; callers
		// must handle the null return.
		if (EntityAudit.Name.Field.list().contains(fieldInfo.getName()) || "deletedOn".equals(fieldInfo.getName())) {
			return null;
		}
		
		String fname = fieldInfo.getName();
		String pattern = fieldInfo.getFormat() != null ? fieldInfo.getFormat().trim() : "";
		
		ObjectNode filter = mapper.createObjectNode();
	
		// Nested fields are addressed by path: prefix id and field code give id.code. The label
		// upper-cases only the first letter, so createdOn becomes CreatedOn.
		filter.put("name", (!prefixName.isEmpty() ? prefixName + "." : "") + fname);
		filter.put("label", fname.substring(0, 1).toUpperCase() + fname.substring(1));
		filter.put("type", type);
		filter.put("condition", condition.name());
		// pattern comes from the field's trimmed format and is left out when that is blank or
		// absent.
		if (!pattern.isEmpty()) {
			filter.put("pattern", pattern);
		}
		return filter;
	}
	
	private static ObjectNode column(String prefixName, FieldInfo fieldInfo) {
		
		// Unlike filter and field, this drops only deletedOn, so audit fields such as createdOn
		// still appear as columns.
		if ("deletedOn".equals(fieldInfo.getName())) {
			return null;
		}
		
		String fname = fieldInfo.getName();
		
		ObjectNode column = mapper.createObjectNode();
		
		column.put("name", (!prefixName.isEmpty() ? prefixName + "." : "") + fname);
		column.put("label", fname.substring(0, 1).toUpperCase() + fname.substring(1));
		// For a prefixed field, field holds the prefix (name id.code, field id); a plain field
		// uses its own name.
		column.put("field", !prefixName.isEmpty() ? prefixName : fname);
		column.put("align", "left");
		column.put("sortable", true);
		column.put("format", "");
	
		return column;
	}
	
	private static ObjectNode field(String prefixName, FieldInfo fieldInfo, String type) {
		
		if (EntityAudit.Name.Field.list().contains(fieldInfo.getName()) || "deletedOn".equals(fieldInfo.getName())) {
			return null;
		}
		
		String fname 		= fieldInfo.getName();
		String pattern 		= fieldInfo.getFormat() != null ? fieldInfo.getFormat().trim() : "";
		// A null nullable flag counts as not nullable, so such a field is marked required.
		boolean nullable 	= Boolean.TRUE.equals(fieldInfo.getNullable());
		
		ObjectNode field = mapper.createObjectNode();

		field.put("name", (!prefixName.isEmpty() ? prefixName + "." : "") + fname);
		field.put("label", fname.substring(0, 1).toUpperCase() + fname.substring(1));
		field.put("type", type);
		field.put("nullable", nullable);
		field.put("insertable", true);
		field.put("editable", true);
		if (!pattern.isEmpty()) {
			field.put("pattern", pattern);
		}
		ArrayNode validations = field.putArray("validations");
		// Validations build up in order. A non-nullable text field of length 50 gets required then
		// maxlength:50, and a nullable number gets only number. A nullable date gets none, so its
		// empty array is removed.
		if (!nullable) {
			validations.add("required");
		}
		if ("text".equals(type)) {
			Long length = fieldInfo.getLength();
			if (length != null && length > 0) {
				validations.add("maxlength:" + length);
			}
		} else if ("number".equals(type)) {
			validations.add("number");
		}
		if (validations.isEmpty()) {
			field.remove("validations");
		}
		
		return field;
	}

	/**
	 * Lists an enum's constants by reflection and uses the constant name as both value and label.
	 * Any non-enum type returns null, which the caller checks.
	 */
	private static List<Option> options(Class<?> type) throws Exception {
		if (type.isEnum()) {
			List<Option> options = new ArrayList<>();
			Enum<?>[] values = (Enum<?>[])type.getMethod("values").invoke(null);
			for (Enum<?> value : values) {
				String name = (String)value.getClass().getMethod("name").invoke(value);
				Option option = new Option(name, name);
				options.add(option);
			}
			return options;
		}
		return null;
	}
	
	/**
	 * Fields annotated with JsonIgnore are left out of the definition entirely, including their
	 * column.
	 */
	private static boolean isIgnored(FieldInfo fieldInfo) {
		return null != fieldInfo.getAnnotation(JsonIgnore.class);
	}
	
	private static ObjectNode lazyObject(ObjectNode root, FieldInfo fieldInfo) throws Exception {
		
		ObjectNode crud = (ObjectNode)root.get("crud");
		ArrayNode joins = null;
		// The joins array is shared by all lazy fields of the same entity. It is created on demand
		// and removed again whenever it stays empty.
		if (crud.has("joins")) {
			joins = (ArrayNode)crud.get("joins");
		} else {
			joins = crud.putArray("joins");
		}
		
		// Lazy associations start as pick fields. Audit or deletedOn names return null here, and
		// then no join is recorded.
		ObjectNode field = field("", fieldInfo, "pick");
		if (field == null) {
			if (joins.isEmpty()) {
				crud.remove("joins");
			}
			return null;
		}
		
		if (fieldInfo.hasJoinRelations()) {
			EntityInfo srcInfo = fieldInfo.getEntityInfo();
			// The target entity is found by the field's Java type within the same transaction
			// manager as the source.
			EntityInfo tgtInfo = srcInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
			String gname = tgtInfo.getEntityClass().getSimpleName() ;
			
			ObjectNode join	= mapper.createObjectNode();
			join.put("name", gname);
			join.put("store", fieldInfo.getName());
			join.put("match", "contain");
			ArrayNode relations = join.putArray("relations");
			ObjectNode relation = null;
		
			IdInfo tIdInfo = tgtInfo.getIdInfo();
			// When the target id is composite, each join column pair becomes one relation: the
			// source side is a path under this field, such as order.customerId, and the target
			// side is the target's field for that column. Standard and embedded targets get a
			// single relation from this field to the target's first id field.
			if (EntityIdType.COMPOSITE == tIdInfo.getIdType()) {
				JoinColumns joinColumns = fieldInfo.getJoinColumns();
				for (Map.Entry<String, String> entry : joinColumns.getRelations().entrySet()) {
					FieldInfo fsInfo = joinColumns.getFieldInfo(entry.getKey());
					FieldInfo ftInfo = tgtInfo.getColumnInfo(entry.getValue());
					relation = mapper.createObjectNode();
					relation.put("source", fieldInfo.getName() + "." + fsInfo.getName());
					relation.put("target", ftInfo.getName());
					relations.add(relation);
				}
			} else if (EntityIdType.STANDARD == tIdInfo.getIdType() || EntityIdType.EMBEDDED == tIdInfo.getIdType()) {
				relation = mapper.createObjectNode();
				relation.put("source", fieldInfo.getName());
				relation.put("target", tIdInfo.getFields().iterator().next());
				relations.add(relation);
			}
			if (relations.isEmpty()) {
				join.remove("relations");
			}
			joins.add(join);
			
			ObjectNode picks = null;
			if (root.has("picks")) {
				picks = (ObjectNode)root.get("picks");
			} else {
				picks = root.putObject("picks");
			}
			
			ObjectNode pick = null;
			String keyname = null;
			// Pick keys must be unique within picks, so a repeated field name gets a suffix of the
			// current count plus one. For example, with two picks present including customer, the
			// new key is customer-3.
			if (picks.has(fieldInfo.getName())) {
				keyname = fieldInfo.getName() + "-" + (picks.size() + 1);
				pick = picks.putObject(keyname);
			} else {
				keyname = fieldInfo.getName();
				pick = picks.putObject(keyname);
			}
			pick.put("title", tgtInfo.getEntityClass().getSimpleName());
			// The nested pick definition is built with lazy handling off, so its own lazy fields
			// are not expanded and its fields array is dropped.
			entity(pick, tgtInfo, false);
			
			field.put("pick", keyname);
			field.put("format", "");
			field.put("toValue", "");
			
		} else {
			// Without join relations the association becomes a plain text field, replacing the
			// pick type.
			field.put("type", "text");
		}
		
		if (joins.isEmpty()) {
			crud.remove("joins");
		}
		
		return field;
	}
	
	/**
	 * Maps a Java type to a widget type and a filter condition and returns a two-element array of
	 * filter, then field; either slot may be null. Strings match with ANY_LIKE, characters and
	 * numbers with EQUAL, and date and time types with BETWEEN. Any other type gets a text field
	 * and no filter. isAssignableFrom on a primitive class matches only that same primitive, so
	 * primitive short and byte fall to the last branch.
	 */
	private static Object[] filterAndField(String prefixName, FieldInfo fieldInfo) {
		
		ObjectNode filter = null;
		ObjectNode field = null;
		
		if (String.class.isAssignableFrom(fieldInfo.getType())) {
			filter = filter(prefixName, fieldInfo, "text", Condition.ANY_LIKE);
			field = field(prefixName, fieldInfo, "text");
		} else if (Character.class.isAssignableFrom(fieldInfo.getType())) {
			filter = filter(prefixName, fieldInfo, "text", Condition.EQUAL);
			field = field(prefixName, fieldInfo, "text");
		} else if (Number.class.isAssignableFrom(fieldInfo.getType()) 
			|| int.class.isAssignableFrom(fieldInfo.getType()) 
			|| long.class.isAssignableFrom(fieldInfo.getType())
			|| float.class.isAssignableFrom(fieldInfo.getType())
			|| double.class.isAssignableFrom(fieldInfo.getType())) {
			filter = filter(prefixName, fieldInfo, "number", Condition.EQUAL);
			field = field(prefixName, fieldInfo, "number");
		} else if (Date.class.isAssignableFrom(fieldInfo.getType()) 
			|| LocalDateTime.class.isAssignableFrom(fieldInfo.getType())
			|| LocalDate.class.isAssignableFrom(fieldInfo.getType())
			|| LocalTime.class.isAssignableFrom(fieldInfo.getType())) {
			filter = filter(prefixName, fieldInfo, "datetime", Condition.BETWEEN);
			field = field(prefixName, fieldInfo, "datetime");
		} else {
			field = field(prefixName, fieldInfo, "text");
		}
		
		return new Object[] { filter, field };
	}
	
	private static void filterAndFieldById(String prefixName, ObjectNode root, FieldInfo fieldInfo, boolean isAutoGenerated) {
		
		// Relies on entity() having already created the table arrays and the fields array; these
		// casts read them back from the tree.
		ObjectNode table = (ObjectNode)root.get("table");
		ArrayNode filters = (ArrayNode)table.get("filters");
		ArrayNode visibles = (ArrayNode)table.get("visibles");
		ArrayNode columns = (ArrayNode)table.get("columns");
		ArrayNode fields = (ArrayNode)root.get("fields");
		
		Object[] arrs = filterAndField(prefixName, fieldInfo);
		
		ObjectNode filter = (ObjectNode)arrs[0];
		if (filter != null) {
			filters.add(filter);
		}
		
		ObjectNode field = (ObjectNode)arrs[1];
		// Id fields are never editable, and generated ids are not insertable either.
		if (isAutoGenerated) {
			field.put("insertable", false);	
		}
		field.put("editable", false);
		fields.add(field);
		
		ObjectNode column = column(prefixName, fieldInfo);
		// Id columns are always visible, and because entity() adds ids before other fields, they
		// come first.
		visibles.add(column.get("name").asText());
		columns.add(column);
	}
	
	private static void filterAndFieldById(ObjectNode root, EntityInfo entityInfo) {
		IdInfo idInfo = entityInfo.getIdInfo();
		if (EntityIdType.STANDARD == idInfo.getIdType()) {
			GeneratedValue generatedValue = idInfo.getGeneratedValue();
			// Any generation strategy counts as generated, so the id is not insertable.
			boolean isAutoGenerated = generatedValue != null;
			FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			filterAndFieldById("", root, fieldInfo, isAutoGenerated);
		} else if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			// An embedded id is reached through its holder field, so each member of the embedded
			// class is added with that field name as prefix, such as id.code, and is never treated
			// as generated.
			String prefix = idInfo.getFields().iterator().next();
			EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
			for (String fname : embeddedInfo.getFieldInfoNames()) {
				FieldInfo fieldInfo = embeddedInfo.getFieldInfo(fname);
				filterAndFieldById(prefix, root, fieldInfo, false);
			}
		} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
			// Each composite key field sits directly on the entity, so no prefix is used.
			for (String fname : idInfo.getFields()) {
				FieldInfo fieldInfo = entityInfo.getFieldInfo(fname);
				filterAndFieldById("", root, fieldInfo, false);
			}
		}
	}
	
	private static void entity(ObjectNode root, EntityInfo entityInfo, boolean includeLazy) throws Exception {
		
		// Keys are added in the order crud, id, table, fields and enums, which is the key order in
		// the output.
		ObjectNode crud = root.putObject("crud");
		crud.put("name", entityInfo.getEntityClass().getSimpleName());
		
		id(root, entityInfo);
		
		ObjectNode table = root.putObject("table");
		table.put("separator", "none");
		table.put("selection", "single");
		page(table);
		
		order(table, entityInfo);
		
		ArrayNode filters 	= table.putArray("filters");
		ArrayNode visibles 	= table.putArray("visibles");
		ArrayNode columns 	= table.putArray("columns");
		ArrayNode fields 	= root.putArray("fields");
		// Enum option lists are keyed by the type's simple name, so two fields of the same enum
		// type point to one list.
		ObjectNode enums 	= root.putObject("enums");
		
		IdInfo idInfo = entityInfo.getIdInfo();
		
		filterAndFieldById(root, entityInfo);
		
		// Non-id fields come from a HashSet, so their output order follows hash iteration, not
		// declaration order.
		Set<String> fnames = new HashSet<>(entityInfo.getFieldInfoNames());
		fnames.removeAll(idInfo.getFields());
		for (String fname : fnames) {
			
			FieldInfo fieldInfo = entityInfo.getFieldInfo(fname);
			if (isIgnored(fieldInfo)) {
				continue;
			}
			
			ObjectNode filter 	= null;
			ObjectNode column 	= null;
			ObjectNode field 	= null;
			
			// Lazy associations are expanded only for the top-level entity. Inside a pick, they
			// fall through to the enum, boolean or type-based branches.
			if (includeLazy && entityInfo.getLazyObjectFields().containsKey(fieldInfo.getName())) {
				field = lazyObject(root, fieldInfo);
			} else if (Converter.isEnum(fieldInfo.getConverter())) {
				List<Option> options = options(fieldInfo.getType());
				if (options != null && !enums.has(fieldInfo.getType().getSimpleName())) {
					enums.putArray(fieldInfo.getType().getSimpleName()).addAll(
						mapper.convertValue(options, ArrayNode.class)
					);
				}
				filter = filter("", fieldInfo, "enum", Condition.EQUAL);
				if (filter != null) {
					filter.put("enum", fieldInfo.getType().getSimpleName());
				}
				field = field("", fieldInfo, "enum");
				if (field != null) {
					field.put("enum", fieldInfo.getType().getSimpleName());
				}
			} else if (Boolean.class.isAssignableFrom(fieldInfo.getType()) 
				|| boolean.class.isAssignableFrom(fieldInfo.getType())) {
				// Booleans share one Boolean option list with true and false values, created the
				// first time it is needed.
				String enumKey = "Boolean";
				
				filter = filter("", fieldInfo, "enum", Condition.EQUAL);
				if (filter != null) {
					filter.put("enum", enumKey);
				}
				
				field = field("", fieldInfo, "enum");
				if (field != null) {
					field.put("enum", enumKey);
				}
				
				if (!enums.has(enumKey)) {
					ArrayNode enumBool = enums.putArray(enumKey);
					ObjectNode enumTrue = mapper.createObjectNode();
					enumTrue.put("value", true);
					enumTrue.put("label", "True");
					enumBool.add(enumTrue);
					ObjectNode enumFalse = mapper.createObjectNode();
					enumFalse.put("value", false);
					enumFalse.put("label", "False");
					enumBool.add(enumFalse);
				}
			} else {
				Object[] arrs = filterAndField("", fieldInfo);
				filter = (ObjectNode)arrs[0];
				field = (ObjectNode)arrs[1];
			}
			
			if (filter != null) {
				filters.add(filter);
			}
			
			// Every non-ignored field except deletedOn gets a visible column, whichever branch
			// built its filter and field.
			column = column("", fieldInfo);
			if (column != null) {
				visibles.add(column.get("name").asText());
				columns.add(column);
			}
		
			if (field != null) {
				fields.add(field);			
			}
			
		}
		
		if (filters.isEmpty()) {
			table.remove("filters");
		}
		if (visibles.isEmpty()) {
			table.remove("visibles");
		}
		if (columns.isEmpty()) {
			table.remove("columns");
		}
		if (enums.isEmpty()) {
			root.remove("enums");
		}
		// Pick definitions never keep fields, because includeLazy is false for them. Top-level
		// definitions drop the key only when no field was produced.
		if (!includeLazy || fields.isEmpty()) {
			root.remove("fields");
		}
	}
}

/*
 * Builds a grid and CRUD screen descriptor for each persistence entity as a Jackson object tree,
 * then writes it as YAML, XML or JSON. The scheduling generate overload checks the type and output
 * directory, then polls every 100 ms until the transaction manager bean reports itself configured.
 * It then writes one file per entity class under a subdirectory per transaction manager, and
 * closes the context after a delay. The entity method fills one shared root node in a fixed order
 * (crud, id, table, fields, enums), so later helpers can read arrays that earlier steps created.
 * Lazy relations add joins under crud and nested pick descriptors, built by calling entity again
 * with lazy handling off.
 */
package net.alsazo.springboot.grid;

import com.fasterxml.jackson.annotation.JsonIgnore;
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
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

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
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.YamlMapper;
import net.alsazo.springboot.mapper.YamlMapperImpl;
import net.alsazo.springboot.object.Option;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public class GridTool {

	private static final Logger log = LoggerFactory.getLogger(GridTool.class);
	
	private GridTool() {}
	
	/**
	 * Shared mapper used only for the yaml and yml output branches.
	 */
	private static final YamlMapper yamlMapper = new YamlMapperImpl();
	
	/**
	 * Key strings of the generated tree; BOOLEAN doubles as the enums key shared by all boolean
	 * fields.
	 */
	private static class Names {
		
		private static final String FIELDS					= "fields";
		
		private static final String FIELD					= "field";
		
		private static final String LABEL					= "label";
		
		private static final String PICKS					= "picks";
		
		private static final String PICK					= "pick";
		
		private static final String FILTERS					= "filters";
		
		private static final String TABLE					= "table";
		
		private static final String VISIBLES				= "visibles";	
		
		private static final String COLUMNS					= "columns";			
		
		private static final String ENUMS					= "enums";
		
		private static final String ENUM					= "enum";
		
		private static final String BOOLEAN					= "Boolean";
		
		private static final String NUMBER					= "number";
		
		private static final String NAME					= "name";
		
		private static final String TITLE					= "title";
		
		private static final String JOINS					= "joins";
		
		private static final String PAGE					= "page";
		
		private static final String OPTIONS					= "options";
		
		private static final String DEFAULT					= "default";
		
		private static final String COUNT					= "count";
		
		private static final String ID						= "id";
		 
		private static final String TYPE					= "type";
		
		private static final String MEMBERS					= "members";
		
		private static final String ORDER					= "order";
		
		private static final String DESCENDING				= "descending";
		
		private static final String	CONDITION				= "condition";
		
		private static final String PATTERN					= "pattern";
		
		private static final String ALIGN					= "align";
		
		private static final String SORTABLE				= "sortable";
		
		private static final String FORMAT					= "format";
	
		private static final String TO_VALUE				= "toValue";
		
		private static final String NULLABLE				= "nullable";
		
		private static final String INSERTABLE				= "insertable";
		
		private static final String EDITABLE				= "editable";
		
		private static final String VALIDATIONS				= "validations";
		
		private static final String VALUES					= "values";
		
		private static final String VALUE					= "value";
		
		private static final String SOURCE					= "source";
		
		private static final String TARGET					= "target";
		
		private static final String STORE					= "store";
		
		private static final String MATCH					= "match";
		
		private static final String CRUD					= "crud";
	
	}
	
	/**
	 * Lowercase types accepted by the scheduling generator; the same string becomes the file
	 * extension, so "yml" writes YAML content to a .yml file.
	 */
	private static List<String> types = Arrays.asList("yaml", "yml", "xml", "json");
	
	/**
	 * Same as the full overload with forceExit false, so the JVM is never exited by this tool.
	 */
	public static void generate(final String type, final ConfigurableApplicationContext context, final File output, final TimeValue closeTime) throws Exception {
		generate(type, context, output, closeTime, false);
	}
	
	/**
	 * Validation runs synchronously and throws before anything is scheduled; the actual writing
	 * happens later on a Timer thread, so this method returns before any file exists.
	 */
	public static void generate(final String type, final ConfigurableApplicationContext context, final File output, final TimeValue closeTime, final boolean forceExit) throws Exception {
		final StringList errors	= new StringList();
		// A null or blank type becomes "", which is not in the supported list and so is recorded
		// as an error. Collected errors are raised to the caller before generation is scheduled.
		final String gtype = ObjectHelper.useOrDefault(type, "").trim().toLowerCase();
		checkError(!types.contains(gtype), errors, "Invalid generate type: {}, supported: {}", type, types);
		// The output directory must already exist; only the per-manager subdirectories below it
		// are created.
		checkError(!output.isDirectory(), errors, "Invalid output directory: {}", output.getPath());
		throwErrors(errors, context, forceExit);
		final EntityTrxManager entityTrxManager = context.getBean(EntityTrxManager.class);
		// The cast requires the EntityTrxManager bean to also implement BeanConfigure, whose flag
		// gates generation.
		final BeanConfigure configurer = (BeanConfigure)entityTrxManager;
		// First check after 100 ms, then every 100 ms; the timer is cancelled on the first
		// configured tick, so generation runs exactly once.
		Timer timerGenerate = new Timer();
		timerGenerate.schedule(new TimerTask() {
			@Override
			public void run() {
        		if (configurer.isBeanConfigured()) {
        			timerGenerate.cancel();
        			final Collection<TrxManagerInfo> trxManagerInfos = entityTrxManager.getTrxManagerInfos();
        			for (final TrxManagerInfo trxManagerInfo : trxManagerInfos) {
        				// One subdirectory per transaction manager name; mkdirs' result is
        				// ignored, so a failure shows up later as a write error for each entity.
        				final File target = new File(output, trxManagerInfo.getName());
        				target.mkdirs();
        				for (final Class<?> clazz : trxManagerInfo.getEntityClasses()) {
        					final EntityInfo entityInfo = trxManagerInfo.getEntityInfo(clazz);
        					// Each entity is caught on its own, so one failing entity is logged
        					// and the rest are still written.
        					try {
        						generate(gtype, entityInfo, target);
    						} catch (Exception e) {
    							log.error("GridTool-" + entityInfo.getEntityClass(), e);
    						}
        				}
        			}
        			// A null closeTime falls back to 3 seconds before the context is closed.
        			final TimeValue timeToClose = ObjectHelper.useOrDefault(closeTime, () -> TimeValue.ofSeconds(3L));
        			final Timer timerClose = new Timer();
                	timerClose.schedule(new TimerTask() {
            			@Override
            			public void run() {
            				timerClose.cancel();
            				context.close();
            				// The JVM exits only when forceExit is set; otherwise only the context
            				// is closed.
            				ObjectHelper.runIf(forceExit, () -> { System.exit(0); });
            			}
            		}, timeToClose.toMillis());
        		}
			}
		}, 100, 100);
	}
	
	/**
	 * Appends the formatted message only when the condition holds, letting several checks
	 * accumulate before throwIf decides.
	 */
	private static void checkError(final boolean isTrue, final StringList errors, final String format, final Object... args) {
		if (isTrue) {
			errors.add(StringHelper.format(format, args));
		}
	}
	
	/**
	 * Closes the context first so it is released whichever way the method leaves.
	 */
	private static void throwErrors(final StringList errors, final ConfigurableApplicationContext context, final boolean forceExit) {
		if (!errors.isEmpty()) {
			context.close();
			try {
				// The first non-blank message ends the loop through the catch below, so only that
				// message reaches the caller even when several were collected.
				for (final String error : errors) {
					ErrorHelper.throwIf(!StringHelper.isBlank(error), () -> error);
				}
			} catch (final RuntimeException e) {
				// Logs, exits when forceExit is set, and otherwise rethrows to the caller of
				// generate.
				log.error("GridTool", e);
				ObjectHelper.runIf(forceExit, () -> { System.exit(0); });
				throw e;
			}
			// Reached only when no exception came out of the loop.
			ObjectHelper.runIf(forceExit, () -> { System.exit(0); });
		}
	}
	
	/**
	 * Both name and title are the entity's simple class name, and lazy relations are included at
	 * this top level. The type is matched case-insensitively: yaml or yml gives YAML, xml gives
	 * XML, and anything else falls back to JSON. A non-positive indent becomes 4, so indent 0
	 * prints like indent 4.
	 */
	public static String generate(final String type, final EntityInfo entityInfo, int indent) throws Exception {
		final String name = entityInfo.getEntityClass().getSimpleName();
		final ObjectNode root = FrameworkHelper.defaultDataMapper().createObjectNode();
		root.put(Names.NAME, name);
		root.put(Names.TITLE, name);
		entity(root, entityInfo, true);
		if (("yaml").equalsIgnoreCase(type) || ("yml").equalsIgnoreCase(type)) {
			return yamlMapper.writeAsString(root);
		} else {
			if (("xml").equalsIgnoreCase(type)) {
				return FrameworkHelper.defaultDataMapper().writeAsString(root, DataMapper.XML, true);
			}
			return StringHelper.beautifyJson(root.toString(), indent > 0 ? indent : 4);
		}
	}
	
	/**
	 * Writes, for example, Customer.json into the manager's directory, replacing any existing file
	 * because append is false.
	 */
	private static void generate(final String type, final EntityInfo entityInfo, final File target) throws Exception {
		final String str = generate(type, entityInfo, 4);
		final String name = entityInfo.getEntityClass().getSimpleName();
		final File file = new File(target, name + "." + type.toLowerCase());
		FileUtils.writeStringToFile(file, str, StandardCharsets.UTF_8, false);
	}
	
	/**
	 * Called with the table node, so paging sits under table: page sizes 5 to 50, default 20,
	 * count false.
	 */
	private static ObjectNode page(final ObjectNode root) {
		final ObjectNode page = root.putObject(Names.PAGE);
		page.putArray(Names.OPTIONS).addAll(FrameworkHelper.defaultDataMapper().convert(Arrays.asList(5, 10, 15, 20, 25, 30, 50), ArrayNode.class));
		page.put(Names.DEFAULT, 20);
		page.put(Names.COUNT, false);
		return page;
	}
	
	/**
	 * Records the id kind and its property names; an EMBEDDED id also lists the embedded class's
	 * member names, which filterAndFieldById uses as the dotted suffixes.
	 */
	private static ObjectNode id(final ObjectNode root, final EntityInfo entityInfo) {
		final IdInfo info = entityInfo.getIdInfo();
		final ObjectNode id = root.putObject(Names.ID);
		id.put(Names.TYPE, info.getIdType().name());
		id.putArray(Names.FIELDS).addAll(FrameworkHelper.defaultDataMapper().convert(info.getFields(), ArrayNode.class));
		if (EntityIdType.EMBEDDED == info.getIdType()) {
			final ArrayNode members = id.putArray(Names.MEMBERS);
			final EntityInfo embedInfo = info.getEmbeddedEntityInfo();
			for (final String fname :embedInfo.getFieldInfoNames()) {
				members.add(fname);
			}
		}
		return id;
	}
	
	/**
	 * Only EntityAudit subclasses get createdOn as the sort field; other entities get an order
	 * node that holds just descending true.
	 */
	private static ObjectNode order(final ObjectNode root, final EntityInfo entityInfo) {
		final ObjectNode sort = root.putObject(Names.ORDER);
		if (EntityAudit.class.isAssignableFrom(entityInfo.getEntityClass())) {
			sort.put(Names.FIELD, "createdOn");
		}
		sort.put(Names.DESCENDING, true);
		return sort;
	}
	
	/**
	 * Returns null for audit fields and deletedOn, so every caller null-checks. With prefix "pk"
	 * and field "code", the name becomes "pk.code" and the label "Code"; a pattern is added only
	 * when the field has a non-blank format.
	 */
	private static ObjectNode filter(final String prefixName, final FieldInfo fieldInfo, final String type, final Condition condition) {
		if (EntityAudit.Name.Field.list().contains(fieldInfo.getName()) || "deletedOn".equals(fieldInfo.getName())) {
			return null;
		}
		final String fname = fieldInfo.getName();
		final String pattern = fieldInfo.getFormat() != null ? fieldInfo.getFormat().trim() : "";
		final ObjectNode filter = FrameworkHelper.defaultDataMapper().createObjectNode();
		filter.put(Names.NAME, (!prefixName.isEmpty() ? prefixName + "." : "") + fname);
		filter.put(Names.LABEL, fname.substring(0, 1).toUpperCase() + fname.substring(1));
		filter.put(Names.TYPE, type);
		filter.put(Names.CONDITION, condition.name());
		if (!pattern.isEmpty()) {
			filter.put(Names.PATTERN, pattern);
		}
		return filter;
	}
	
	/**
	 * Only deletedOn is excluded, so audit fields still get columns although they get no filter or
	 * field. A prefixed column's field key is the prefix: for "pk.code" the field is "pk".
	 */
	private static ObjectNode column(final String prefixName, final FieldInfo fieldInfo) {
		if ("deletedOn".equals(fieldInfo.getName())) {
			return null;
		}
		final String fname = fieldInfo.getName();
		final ObjectNode column = FrameworkHelper.defaultDataMapper().createObjectNode();
		column.put(Names.NAME, (!prefixName.isEmpty() ? prefixName + "." : "") + fname);
		column.put(Names.LABEL, fname.substring(0, 1).toUpperCase() + fname.substring(1));
		column.put(Names.FIELD, !prefixName.isEmpty() ? prefixName : fname);
		column.put(Names.ALIGN, "left");
		column.put(Names.SORTABLE, true);
		column.put(Names.FORMAT, "");
		return column;
	}
	
	/**
	 * Returns null for audit fields and deletedOn. A null nullable counts as false, so the field
	 * becomes required. Example: a non-nullable text field of length 50 gets
	 * ["required","maxlength:50"]; a nullable text field with no length gets no validations key at
	 * all.
	 */
	private static ObjectNode field(final String prefixName, final FieldInfo fieldInfo, final String type) {
		if (EntityAudit.Name.Field.list().contains(fieldInfo.getName()) || "deletedOn".equals(fieldInfo.getName())) {
			return null;
		}
		final String fname = fieldInfo.getName();
		final String pattern = fieldInfo.getFormat() != null ? fieldInfo.getFormat().trim() : "";
		final boolean nullable = Boolean.TRUE.equals(fieldInfo.getNullable());
		final ObjectNode field = FrameworkHelper.defaultDataMapper().createObjectNode();
		field.put(Names.NAME, (!prefixName.isEmpty() ? prefixName + "." : "") + fname);
		field.put(Names.LABEL, fname.substring(0, 1).toUpperCase() + fname.substring(1));
		field.put(Names.TYPE, type);
		field.put(Names.NULLABLE, nullable);
		field.put(Names.INSERTABLE, true);
		field.put(Names.EDITABLE, true);
		ObjectHelper.runIf(!pattern.isEmpty(), () -> { field.put(Names.PATTERN, pattern); });
		final ArrayNode validations = field.putArray(Names.VALIDATIONS);
		ObjectHelper.runIf(!nullable, () -> { validations.add("required"); });
		if ("text".equals(type)) {
			final Long length = fieldInfo.getLength();
			if (length != null && length > 0) {
				validations.add("maxlength:" + length);
			}
		} else if (Names.NUMBER.equals(type)) {
			validations.add(Names.NUMBER);
		}
		ObjectHelper.runIf(validations.isEmpty(), () -> { field.remove(Names.VALIDATIONS); });
		return field;
	}
	
	/**
	 * Reads the constants through reflection, calling the static values() and each constant's
	 * name(), and builds each Option from that name twice. Non-enum types give an empty list.
	 */
	private static List<Option> options(final Class<?> type) throws Exception {
		if (type.isEnum()) {
			final List<Option> options = new ArrayList<>();
			final Enum<?>[] values = (Enum<?>[])type.getMethod(Names.VALUES).invoke(null);
			for (final Enum<?> value : values) {
				String name = (String)value.getClass().getMethod(Names.NAME).invoke(value);
				final Option option = new Option(name, name);
				options.add(option);
			}
			return options;
		}
		return Collections.emptyList();
	}
	
	/**
	 * Fields carrying Jackson's JsonIgnore are skipped entirely by entity: no filter, column or
	 * field.
	 */
	private static boolean isIgnored(final FieldInfo fieldInfo) {
		return fieldInfo.getAnnotation(JsonIgnore.class) != null;
	}
	
	/**
	 * Needs crud already present on root, which entity creates first. The joins array is created
	 * on demand and removed again on every exit path while it is still empty, so untouched
	 * descriptors carry no joins key.
	 */
	private static ObjectNode lazyObject(final ObjectNode root, final FieldInfo fieldInfo) throws Exception {
		final ObjectNode crud = (ObjectNode)root.get(Names.CRUD);
		final ArrayNode joins = ObjectHelper.callOrElse(
			crud.has(Names.JOINS),
			() -> { return (ArrayNode)crud.get(Names.JOINS); },
			() -> { return crud.putArray(Names.JOINS); }
		);
		// A null here means an audit field or deletedOn, so no join or pick is produced.
		final ObjectNode field = field("", fieldInfo, Names.PICK);
		if (field == null) {
			if (joins.isEmpty()) {
				crud.remove(Names.JOINS);
			}
			return null;
		}
		if (fieldInfo.hasJoinRelations()) {
			final EntityInfo srcInfo = fieldInfo.getEntityInfo();
			final EntityInfo tgtInfo = srcInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
			final String gname = tgtInfo.getEntityClass().getSimpleName();
			final ObjectNode join = FrameworkHelper.defaultDataMapper().createObjectNode();
			join.put(Names.NAME, gname);
			join.put(Names.STORE, fieldInfo.getName());
			join.put(Names.MATCH, "contain");
			final ArrayNode relations = join.putArray("relations");
			ObjectNode relation = null;
			final IdInfo tIdInfo = tgtInfo.getIdInfo();
			// A COMPOSITE target maps each join column to the target column's property, for
			// example source "customer.code" to target "code". STANDARD and EMBEDDED targets get
			// one relation to the first id field.
			if (EntityIdType.COMPOSITE == tIdInfo.getIdType()) {
				final JoinColumns joinColumns = fieldInfo.getJoinColumns();
				for (Map.Entry<String, String> entry : joinColumns.getRelations().entrySet()) {
					final FieldInfo fsInfo = joinColumns.getFieldInfo(entry.getKey());
					final FieldInfo ftInfo = tgtInfo.getColumnInfo(entry.getValue());
					relation = FrameworkHelper.defaultDataMapper().createObjectNode();
					relation.put(Names.SOURCE, fieldInfo.getName() + "." + fsInfo.getName());
					relation.put(Names.TARGET, ftInfo.getName());
					relations.add(relation);
				}
			} else if (EntityIdType.STANDARD == tIdInfo.getIdType() || EntityIdType.EMBEDDED == tIdInfo.getIdType()) {
				relation = FrameworkHelper.defaultDataMapper().createObjectNode();
				relation.put(Names.SOURCE, fieldInfo.getName());
				relation.put(Names.TARGET, tIdInfo.getFields().iterator().next());
				relations.add(relation);
			}
			ObjectHelper.runIf(relations.isEmpty(), () -> { join.remove("relations"); });
			joins.add(join);
			final ObjectNode picks = ObjectHelper.callOrElse(
				root.has(Names.PICKS),
				() -> { return (ObjectNode)root.get(Names.PICKS); },
				() -> { return root.putObject(Names.PICKS); }
			);
			ObjectNode pick = null;
			String keyname = null;
			// Keys stay unique: if picks holds two entries and "customer" is taken, the new key is
			// "customer-3".
			if (picks.has(fieldInfo.getName())) {
				keyname = fieldInfo.getName() + "-" + (picks.size() + 1);
				pick = picks.putObject(keyname);
			} else {
				keyname = fieldInfo.getName();
				pick = picks.putObject(keyname);
			}
			pick.put(Names.TITLE, tgtInfo.getEntityClass().getSimpleName());
			// includeLazy false stops recursion into the target's own lazy relations and drops the
			// pick's fields list, so a pick carries crud, id and table only.
			entity(pick, tgtInfo, false);
			field.put(Names.PICK, keyname);
			field.put(Names.FORMAT, "");
			field.put(Names.TO_VALUE, "");
		} else {
			// A lazy field without join relations stays a plain text field, with no join and no
			// pick.
			field.put(Names.TYPE, "text");
		}
		if (joins.isEmpty()) {
			crud.remove(Names.JOINS);
		}
		return field;
	}
	
	/**
	 * Maps the Java type to a UI type and condition: String gives text with ANY_LIKE, Character
	 * gives text with EQUAL, and Number subtypes or primitive int, long, float and double give
	 * number with EQUAL. Date and java.time date or time types give datetime with BETWEEN. Any
	 * other type, including primitive char, short and byte, gets a text field and no filter.
	 * Returns {filter, field}, the reverse of the {field, filter} order used by entity.
	 */
	private static Object[] filterAndField(final String prefixName, final FieldInfo fieldInfo) {
		ObjectNode filter = null;
		ObjectNode field = null;
		if (String.class.isAssignableFrom(fieldInfo.getType())) {
			filter = filter(prefixName, fieldInfo, "text", Condition.ANY_LIKE);
			field = field(prefixName, fieldInfo, "text");
		} else if (Character.class.isAssignableFrom(fieldInfo.getType())) {
			filter = filter(prefixName, fieldInfo, "text", Condition.EQUAL);
			field = field(prefixName, fieldInfo, "text");
		} else if (Number.class.isAssignableFrom(fieldInfo.getType()) || int.class.isAssignableFrom(fieldInfo.getType()) || long.class.isAssignableFrom(fieldInfo.getType()) || float.class.isAssignableFrom(fieldInfo.getType()) || double.class.isAssignableFrom(fieldInfo.getType())) {
			filter = filter(prefixName, fieldInfo, Names.NUMBER, Condition.EQUAL);
			field = field(prefixName, fieldInfo, Names.NUMBER);
		} else if (Date.class.isAssignableFrom(fieldInfo.getType()) ||  LocalDateTime.class.isAssignableFrom(fieldInfo.getType()) || LocalDate.class.isAssignableFrom(fieldInfo.getType()) || LocalTime.class.isAssignableFrom(fieldInfo.getType())) {
			filter = filter(prefixName, fieldInfo, "datetime", Condition.BETWEEN);
			field = field(prefixName, fieldInfo, "datetime");
		} else {
			field = field(prefixName, fieldInfo, "text");
		}
		return new Object[] {
			filter, field
		};
	}
	
	/**
	 * Reads the table and fields arrays that entity created beforehand. Id fields are never
	 * editable and are not insertable when generated; they are added to fields even for pick
	 * descriptors, where entity later drops fields.
	 */
	private static void filterAndFieldById(final String prefixName, final ObjectNode root, final FieldInfo fieldInfo, final boolean isAutoGenerated) {
		final ObjectNode table = (ObjectNode)root.get(Names.TABLE);
		final ArrayNode filters = (ArrayNode)table.get(Names.FILTERS);
		final ArrayNode visibles = (ArrayNode)table.get(Names.VISIBLES);
		final ArrayNode columns = (ArrayNode)table.get(Names.COLUMNS);
		final ArrayNode fields	= (ArrayNode)root.get(Names.FIELDS);
		Object[] arrs = filterAndField(prefixName, fieldInfo);
		ObjectNode filter = (ObjectNode)arrs[0];
		if (filter != null) {
			filters.add(filter);
		}
		ObjectNode field = (ObjectNode)arrs[1];
		if (isAutoGenerated) {
			field.put(Names.INSERTABLE, false);
		}
		field.put(Names.EDITABLE, false);
		fields.add(field);
		ObjectNode column = column(prefixName, fieldInfo);
		if (column != null) {
			visibles.add(column.get(Names.NAME).asText());
			columns.add(column);
		}
	}
	
	private static void filterAndFieldById(final ObjectNode root, final EntityInfo entityInfo) {	
		final IdInfo idInfo = entityInfo.getIdInfo();
		if (EntityIdType.STANDARD == idInfo.getIdType()) {
			final GeneratedValue generatedValue = idInfo.getGeneratedValue();
			final boolean isAutoGenerated = generatedValue != null;
			final FieldInfo fieldInfo = entityInfo.getFieldInfo(idInfo.getFields().iterator().next());
			filterAndFieldById("", root, fieldInfo, isAutoGenerated);
		} else if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			final String prefix = idInfo.getFields().iterator().next();
			final EntityInfo embeddedInfo = idInfo.getEmbeddedEntityInfo();
			for (final String fname :embeddedInfo.getFieldInfoNames()) {
				final FieldInfo fieldInfo = embeddedInfo.getFieldInfo(fname);
				filterAndFieldById(prefix, root, fieldInfo, false);
			}
		} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
			for (final String fname : idInfo.getFields()) {
				final FieldInfo fieldInfo = entityInfo.getFieldInfo(fname);
				filterAndFieldById("", root, fieldInfo, false);
			}
		}
	}
	
	/**
	 * Builds the descriptor in a fixed order: crud, id, table with paging and order, then the
	 * empty filter, visible, column, field and enum containers that the id step and the field loop
	 * fill.
	 */
	private static void entity(final ObjectNode root, final EntityInfo entityInfo, final boolean includeLazy) throws Exception {
		final ObjectNode crud = root.putObject(Names.CRUD);
		crud.put(Names.NAME, entityInfo.getEntityClass().getSimpleName());
		id(root, entityInfo);
		final ObjectNode table = root.putObject(Names.TABLE);
		table.put("separator", "none");
		table.put("selection", "single");
		page(table);
		order(table, entityInfo);
		final ArrayNode filters = table.putArray(Names.FILTERS);
		final ArrayNode visibles = table.putArray(Names.VISIBLES);
		final ArrayNode columns = table.putArray(Names.COLUMNS);
		final ArrayNode fields	= root.putArray(Names.FIELDS);
		final ObjectNode enums	= root.putObject(Names.ENUMS);
		final IdInfo idInfo = entityInfo.getIdInfo();
		filterAndFieldById(root, entityInfo);
		final StringSet fnames = new StringSet(entityInfo.getFieldInfoNames());
		// Id fields were handled by filterAndFieldById above and are removed here so they are not
		// added twice.
		fnames.removeAll(idInfo.getFields());
		for (final String fname : fnames) {
			final FieldInfo fieldInfo = entityInfo.getFieldInfo(fname);
			if (isIgnored(fieldInfo)) {
				continue;
			}
			ObjectNode[] objects	= null;
			// Lazy relations are handled only at top level; in pick descriptors they fall through
			// to the enum, boolean or generic branches.
			if (includeLazy && entityInfo.getLazyObjectFields().containsKey(fieldInfo.getName())) {
				objects = lazyField(root, fieldInfo);
			} else if (Converter.isEnum(fieldInfo.getConverter())) {
				objects = enumField(enums, fieldInfo);
			} else if (Boolean.class.isAssignableFrom(fieldInfo.getType()) || boolean.class.isAssignableFrom(fieldInfo.getType())) {
				objects = booleanField(enums, fieldInfo);
			} else {
				objects = filterField(fieldInfo);
			}
			// Every branch returns {field, filter}, and lazy fields always have a null filter.
			final ObjectNode filter = objects[1];
			final ObjectNode field = objects[0];
			ObjectHelper.runIf(filter != null, () -> {
				filters.add(filter); 
			});
			// Columns are built for every non-ignored field, including lazy ones, independently of
			// the branch taken.
			final ObjectNode column = column("", fieldInfo);
			ObjectHelper.runIf(column != null, () -> { 
				visibles.add(column.get(Names.NAME).asText());
				columns.add(column);
			});
			ObjectHelper.runIf(field != null, () -> { fields.add(field); });
		}
		// Empty containers are dropped so the output holds no empty lists or maps.
		ObjectHelper.runIf(filters.isEmpty(), () -> { table.remove(Names.FILTERS); });
		ObjectHelper.runIf(visibles.isEmpty(), () -> { table.remove(Names.VISIBLES); });
		ObjectHelper.runIf(columns.isEmpty(), () -> { table.remove(Names.COLUMNS); });
		ObjectHelper.runIf(enums.isEmpty(), () -> { root.remove(Names.ENUMS); });
		// Nested pick descriptors never carry fields, whatever was collected.
		ObjectHelper.runIf(!includeLazy || fields.isEmpty(), () -> { root.remove(Names.FIELDS); });
	}
	
	/**
	 * A lazy relation is never filterable, so only the field slot is filled.
	 */
	private static ObjectNode[] lazyField(final ObjectNode root, final FieldInfo fieldInfo) throws Exception {
		final ObjectNode field = lazyObject(root, fieldInfo);
		return new ObjectNode[] {
			field, null
		};
	}
	
	/**
	 * Options are registered once per enum simple name, so two enums sharing a simple name in
	 * different packages share the first one's list. The filter and field point at that list
	 * through their enum key.
	 */
	private static ObjectNode[] enumField(final ObjectNode enums, final FieldInfo fieldInfo) throws Exception {
		final List<Option> options		= options(fieldInfo.getType());
		ObjectHelper.runIf(!options.isEmpty(), () -> { 
			ObjectHelper.runIf(!enums.has(fieldInfo.getType().getSimpleName()), () -> {
				enums.putArray(fieldInfo.getType().getSimpleName()).addAll(FrameworkHelper.defaultDataMapper().convert(options, ArrayNode.class));
			});
		});
		final ObjectNode filter = filter("", fieldInfo, Names.ENUM, Condition.EQUAL);
		if (filter != null) {
			filter.put(Names.ENUM, fieldInfo.getType().getSimpleName());
		}
		final ObjectNode field = field("", fieldInfo, Names.ENUM);
		if (field != null) {
			field.put(Names.ENUM, fieldInfo.getType().getSimpleName());
		}
		return new ObjectNode[] { field, filter };
	}
	
	/**
	 * All boolean fields reference one shared Boolean list of true and false, created the first
	 * time a boolean field appears in this tree.
	 */
	private static ObjectNode[] booleanField(final ObjectNode enums, final FieldInfo fieldInfo) {
		final String enumKey = Names.BOOLEAN;
		final ObjectNode filter			= filter("", fieldInfo, Names.ENUM, Condition.EQUAL);
		if (filter != null) {
			filter.put(Names.ENUM, enumKey);
		}
		final ObjectNode field = field("", fieldInfo, Names.ENUM);
		if (field != null) {
			field.put(Names.ENUM, enumKey);
		}
		ObjectHelper.runIf(!enums.has(enumKey), () -> {
			final ArrayNode enumBool = enums.putArray(enumKey);
			final ObjectNode enumTrue = FrameworkHelper.defaultDataMapper().createObjectNode();
			enumTrue.put(Names.VALUE, true);
			enumTrue.put(Names.LABEL, "True");
			enumBool.add(enumTrue);
			final ObjectNode enumFalse = FrameworkHelper.defaultDataMapper().createObjectNode();
			enumFalse.put(Names.VALUE, false);
			enumFalse.put(Names.LABEL, "False");
			enumBool.add(enumFalse);	
		});
		return new ObjectNode[] { field, filter };
	}
	
	/**
	 * Swaps filterAndField's {filter, field} into the {field, filter} order that entity reads.
	 */
	private static ObjectNode[] filterField(final FieldInfo fieldInfo) {
		final Object[] arrs = filterAndField("", fieldInfo);
		return new ObjectNode[] {
			(ObjectNode)arrs[1], (ObjectNode)arrs[0]
		};
	}
	
}

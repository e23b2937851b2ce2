/*
 * Shared building blocks for the database audit feature, all held as static members of one
 * package-private utility class. Configuration holders turn DatabaseAuditProperties into resolved
 * table, column, length and switch settings, falling back to fixed defaults for null, blank or
 * out-of-range values. The createColumn overloads and copyTable build Hibernate mapping objects
 * for the audit tables, and they force column types through reflection on SimpleValue.
 * getAuditRequest and nodeToFilter parse a JSON request body into an AuditRequest, and
 * getAccessibles turns the per-manager and per-entity holders into an ordered description of the
 * audited entities and their fields.
 */
package net.alsazo.springboot.audit;

import com.fasterxml.jackson.databind.JsonNode;

import jakarta.persistence.EnumType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.crud.Condition;
import net.alsazo.springboot.crud.Filter;
import net.alsazo.springboot.crud.Logical;
import net.alsazo.springboot.entity.EntityAudit;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.Page;

import org.hibernate.MappingException;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;
import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.IntegerJavaType;
import org.hibernate.type.descriptor.java.LongJavaType;
import org.hibernate.type.descriptor.java.PrimitiveByteArrayJavaType;
import org.hibernate.type.descriptor.java.StringJavaType;
import org.hibernate.type.descriptor.jdbc.BigIntJdbcType;
import org.hibernate.type.descriptor.jdbc.BinaryJdbcType;
import org.hibernate.type.descriptor.jdbc.IntegerJdbcType;
import org.hibernate.type.descriptor.jdbc.LongVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;
import org.springframework.util.Assert;

/**
 * Static helpers only; the private constructor blocks instances.
 */
final class AuditHelper {
	
	private AuditHelper() {}
	
	/* Reflective access to the private "type" field of SimpleValue */
	private static final Field typeField;
	static {
		// Looked up once when the class loads; createColumn writes the Hibernate type through this
		// field and AuditSimpleValue reads and copies it back, so all three depend on this lookup
		// having succeeded.
		Field field = null;
		try {
			field = SimpleValue.class.getDeclaredField("type");
			field.setAccessible(true);
		} catch (Exception e) {}
		typeField = field;
	}
	
	/**
	 * Shared property name string used by other audit classes.
	 */
	static final String CONTENT = "content";
	
	/**
	 * Each constant pairs a Java type descriptor with a JDBC type descriptor, giving a ready
	 * BasicType that createColumn can place straight into a column's value instead of having
	 * Hibernate resolve it from a type name.
	 */
	static final BasicType<String> STRING_TYPE = new BasicTypeImpl<>(StringJavaType.INSTANCE, VarcharJdbcType.INSTANCE);
	static final BasicType<Integer> INTEGER_TYPE = new BasicTypeImpl<>(IntegerJavaType.INSTANCE, IntegerJdbcType.INSTANCE);
	static final BasicType<Long> LONG_TYPE = new BasicTypeImpl<>(LongJavaType.INSTANCE, BigIntJdbcType.INSTANCE);
	static final BasicType<String> TEXT_TYPE = new BasicTypeImpl<>(StringJavaType.INSTANCE, LongVarcharJdbcType.INSTANCE);
	static final BasicType<byte[]> BYTES_TYPE = new BasicTypeImpl<>(PrimitiveByteArrayJavaType.INSTANCE, BinaryJdbcType.INSTANCE);
	
	/**
	 * Keeps two DataMapper instances, built with the flags true and false, and registers the same
	 * types with both so either one can be used for reading and writing.
	 */
	static class Mapper {
		
		static final DataMapper nuller	= new DataMapperImpl(true);
		static final DataMapper nonull 	= new DataMapperImpl(false);
		
		/**
		 * Loads defaults first, then the four fixed audit types, then one freshly created entity
		 * instance for every TableAccessible that has EntityInfo; a null manager map, a null table
		 * map or a null EntityInfo is skipped rather than failing.
		 */
		static void initialize(Map<String, TrxManagerAccessible> trxManagerAccessibles) throws Exception {
			loadDefault();
			loadObject(new AuditObject());
			loadObject(new AuditRequest());
			loadObject(new Where());
			loadObject(new Sql());
			if (trxManagerAccessibles != null) {
				for (TrxManagerAccessible trxManagerAccessible : trxManagerAccessibles.values()) {
					Map<Class<?>, TableAccessible> tableAccessibles = trxManagerAccessible.getTableAccessibles();
					if (tableAccessibles != null) {
						for (TableAccessible tableAccessible : tableAccessibles.values()) {
							EntityInfo entityInfo = tableAccessible.getEntityInfo();
							if (entityInfo != null) {
								// createEntity is called only to get a sample instance for the
								// mapper to inspect; the instance is not kept.
								Object object = entityInfo.createEntity();
								loadObject(object);
							}
						}
					}
				}
			}				
		}
		
		/**
		 * Both mappers always get the same registrations, in the same order.
		 */
		private static void loadDefault() throws Exception {
			InitMapper.loadDefault(nonull);
			InitMapper.loadDefault(nuller);
		}
		
		private static void loadObject(Object object) throws Exception {
			InitMapper.loadObject(nonull, object);
			InitMapper.loadObject(nuller, object);
		}
	}
	
	/**
	 * JSON property names read from an audit request body by getAuditRequest and nodeToFilter.
	 */
	static final class Key {
		
		private Key() {}
		
		public static final String MANAGER			= "manager"; 
		public static final String ENTITY			= "entity";
		public static final String TYPE				= "type";
		public static final String PAGE				= "page";
		public static final String FILTERS			= "filters";
		public static final String ORDERS			= "orders";
		public static final String FIELD 			= "field";
		public static final String CONDITION 		= "condition";
		public static final String LOGICAL			= "logical";
		public static final String VALUE			= "value";
		public static final String VALUES			= "values"; 
	}
	
	/**
	 * Fallback names used when the configured table prefix or column names are null or blank.
	 */
	static final class AName {
		
		private AName() {}
		
		private static final String PREFIX		= "audit_";
		private static final String REPLICA		= "replica_";
		private static final String ACTOR		= "actor_";
		private static final String ACTION		= "action_";
		private static final String INFO		= "info_";
		private static final String ENTRY		= "entry_";
	}
	
	/**
	 * Switches resolved from the enable settings: audit, rowid and index are on unless set
	 * explicitly to false, while any is off unless set explicitly to true. For example, with no
	 * enable block at all, audit is true and any is false.
	 */
	static class AEnable {
		
		private final boolean audit;
		private final boolean rowid;
		private final boolean index;
		private final boolean any;
		
		AEnable(DatabaseAuditProperties properties) {
			// A missing enable block is replaced by an empty one, so the defaults above still
			// apply.
			DatabaseAuditProperties.Enable enable = properties.getEnable() != null ? properties.getEnable() : new DatabaseAuditProperties.Enable();
			this.audit = !Boolean.FALSE.equals(enable.getAudit());
			this.rowid = !Boolean.FALSE.equals(enable.getRowid());
			this.index = !Boolean.FALSE.equals(enable.getIndex());
			this.any = Boolean.TRUE.equals(enable.getAny());
		}
		
		public boolean isAudit() {
			return audit;
		}
		
		public boolean isRowid() {
			return rowid;
		}
		
		public boolean isIndex() {
			return index;
		}
		
		public boolean isAny() {
			return any;
		}
	}
	
	
	/**
	 * Resolved audit table name parts; copyTable builds each audit table name as prefix + source
	 * table name + suffix.
	 */
	static class ATable {
		
		private final String prefix;
		private final String suffix;
		
		ATable(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Table table = properties.getTable() != null ? properties.getTable() : new DatabaseAuditProperties.Table();
			String p = table.getPrefix();
			// The prefix is trimmed and falls back to "audit_" when blank, so with an empty suffix
			// the source table "orders" becomes "audit_orders". The suffix is trimmed but may stay
			// empty.
			p = p != null ? p.trim() : "";
			if (p.isEmpty()) {
				p = AName.PREFIX;
			}
			
			String s = table.getSuffix();
			s = s != null ? s.trim() : "";
			
			this.prefix = p;
			this.suffix = s;
		}
		
		public String getPrefix() {
			return prefix;
		}
		
		public String getSuffix() {
			return suffix;
		}
	}
	
	/**
	 * Resolved generation limits and the switch for generating audit tables.
	 */
	static class AGenerate {
		
		private final boolean table;
		private final int maxPrecision;
		private final int maxScale;
		
		
		AGenerate(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Generate generate = properties.getGenerate() != null ? properties.getGenerate() : new DatabaseAuditProperties.Generate();
			
			// maxPrecision is only accepted above 1 and maxScale only above 0; a configured
			// maxPrecision of 1 or a maxScale of 0 falls back to 1000 and 2.
			int mp = 1000;
			Integer mpv = generate.getMaxPrecision();
			if (mpv != null && mpv > 1) {
				mp = mpv;
			}
			
			int ms = 2;
			Integer msv = generate.getMaxScale();
			if (msv != null && msv > 0) {
				ms = msv;
			}
			
			Boolean gent = generate.getTable();
			// A null table setting means tables are generated.
			gent = gent != null ? gent : true;
			
			this.maxPrecision = mp;
			this.maxScale = ms;
			this.table = gent;
		}
		
		public boolean isTable() {
			return table;
		}
		
		public int getMaxPrecision() {
			return maxPrecision;
		}
		
		public int getMaxScale() {
			return maxScale;
		}
	}
	
	/**
	 * Names of the extra audit columns. Each is trimmed and replaced by its AName default when
	 * blank; the actor setting is stored in the field called auditor.
	 */
	static class AColumn {
		
		private final String replica;
		private final String auditor;
		private final String action;
		private final String info;
		private final String entry;
		
		AColumn(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Column column = properties.getColumn() != null ? properties.getColumn() : new DatabaseAuditProperties.Column();
			
			String r = column.getReplica();
			r = r != null ? r.trim() : "";
			if (r.isEmpty()) {
				r = AName.REPLICA;
			}
			
			String a = column.getActor();
			a = a != null ? a.trim() : "";
			if (a.isEmpty()) {
				a = AName.ACTOR;
			}
			
			String k = column.getAction();
			k = k != null ? k.trim() : "";
			if (k.isEmpty()) {
				k = AName.ACTION;
			}
			
			String i = column.getInfo();
			i = i != null ? i.trim() : "";
			if (i.isEmpty()) {
				i = AName.INFO;
			}
			
			String e = column.getEntry();
			e = e != null ? e.trim() : "";
			if (e.isEmpty()) {
				e = AName.ENTRY;
			}
			
			this.replica = r;
			this.auditor = a;
			this.action = k;
			this.info = i;
			this.entry = e;
		}
		
		/**
		 * True when the name equals any of the five audit column names; null always gives false.
		 * The comparison is exact and case-sensitive.
		 */
		public boolean isExist(String column) {
			boolean exist = false;
			if (column != null && 
					(column.equals(this.replica) ||
					 column.equals(this.auditor) || 
					 column.equals(this.action) || 
					 column.equals(this.info)	||
					 column.equals(this.entry))) {
				exist = true;
			}
			return exist;
		}
		
		/**
		 * Only the entry column name matches; null gives false.
		 */
		public boolean isEntry(String column) {
			return column != null && column.equals(this.entry);
		}
		
		public String getReplica() {
			return replica;
		}
		
		public String getAuditor() {
			return auditor;
		}
		
		public String getAction() {
			return action;
		}	
		
		public String getInfo() {
			return info;
		}		
	
		public String getEntry() {
			return entry;
		}	
	}
	
	/**
	 * Column lengths for the audit columns. A null, zero or negative setting falls back to 128 for
	 * id, 512 for type, 32 for action, 512 for auditor and 2048 for info.
	 */
	static class ALength {
		
		private final Integer id;
		private final Integer type;
		private final Integer action;
		private final Integer auditor;
		private final Integer info;
		
		ALength(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Length length = properties.getLength() != null ? properties.getLength() : new DatabaseAuditProperties.Length();
			this.id = length.getId() != null && length.getId() > 0 ? length.getId() : 128;
			this.type = length.getType() != null && length.getType() > 0 ? length.getType() : 512;
			this.action = length.getAction() != null && length.getAction() > 0 ? length.getAction() : 32;
			this.auditor = length.getAuditor() != null && length.getAuditor() > 0 ? length.getAuditor() : 512;
			this.info = length.getInfo() != null && length.getInfo() > 0 ? length.getInfo() : 2048;
		}
		
		public Integer getId() {
			return id;
		}
		public Integer getType() {
			return type;
		}
		public Integer getAction() {
			return action;
		}
		public Integer getAuditor() {
			return auditor;
		}
		public Integer getInfo() {
			return info;
		}
		
	}
	
	/**
	 * Mutable holder for one transaction manager, filled through setters. Mapper.initialize
	 * tolerates a null table map here, but getAccessibles dereferences both the table map and the
	 * TrxManagerInfo, so both must be set before it runs.
	 */
	static class TrxManagerAccessible {
		
		private String auditIdentifier;
		private TrxManagerInfo trxManagerInfo;
		private EntityIntegrator auditIntegrator;
		/**
		 * Keyed by entity class; each value describes that entity's audit table.
		 */
		private Map<Class<?>, TableAccessible> tableAccessibles;

		public void setAuditIdentifier(String auditIdentifier) {
			this.auditIdentifier = auditIdentifier;
		}

		public void setTrxManagerInfo(TrxManagerInfo trxManagerInfo) {
			this.trxManagerInfo = trxManagerInfo;
		}

		public void setAuditIntegrator(EntityIntegrator auditIntegrator) {
			this.auditIntegrator = auditIntegrator;
		}

		public void setTableAccessibles(Map<Class<?>, TableAccessible> tableAccessibles) {
			this.tableAccessibles = tableAccessibles;
		}

		public String getAuditIdentifier() {
			return auditIdentifier;
		}
		
		public TrxManagerInfo getTrxManagerInfo() {
			return trxManagerInfo;
		}

		public EntityIntegrator getAuditIntegrator() {
			return auditIntegrator;
		}

		public Map<Class<?>, TableAccessible> getTableAccessibles() {
			return tableAccessibles;
		}
	}
	
	/**
	 * Mutable holder describing one audited entity: its audit Table, EntityInfo, column accessors
	 * keyed by column name, and the prepared insert and select SQL. Mapper.initialize reads only
	 * the EntityInfo.
	 */
	static class TableAccessible {
		
		private EntityIntegrator auditIntegrator;
		private Table table;
		private EntityInfo entityInfo;
		private Map<String, ColumnAccessible> columnAccessibles;
		private EntityNative.Select select;
		private String sqlInsert;
		private String sqlSelect;
		
		public void setAuditIntegrator(EntityIntegrator auditIntegrator) {
			this.auditIntegrator = auditIntegrator;
		}
		public void setTable(Table table) {
			this.table = table;
		}
		public void setEntityInfo(EntityInfo entityInfo) {
			this.entityInfo = entityInfo;
		}
		public void setColumnAccessibles(Map<String, ColumnAccessible> columnAccessibles) {
			this.columnAccessibles = columnAccessibles;
		}
		public void setSelect(EntityNative.Select select) {
			this.select = select;
		}
		public void setSqlInsert(String sqlInsert) {
			this.sqlInsert = sqlInsert;
		}
		public void setSqlSelect(String sqlSelect) {
			this.sqlSelect = sqlSelect;
		}
		public EntityIntegrator getAuditIntegrator() {
			return auditIntegrator;
		}
		public Table getTable() {
			return table;
		}
		public EntityInfo getEntityInfo() {
			return entityInfo;
		}
		public Map<String, ColumnAccessible> getColumnAccessibles() {
			return columnAccessibles;
		}
		public EntityNative.Select getSelect() {
			return select;
		}
		public String getSqlInsert() {
			return sqlInsert;
		}
		public String getSqlSelect() {
			return sqlSelect;
		}	
	}
	
	/**
	 * Pairs a mapping Column with the Converter used for its values; built only through the two of
	 * factories.
	 */
	static class ColumnAccessible {
		
		private final Column column;
		private final Converter converter;
		
		private ColumnAccessible(Column column, Converter converter) {
			this.column = column;
			this.converter = converter;
		}
		
		static ColumnAccessible of(Column column, Converter converter) {
			return new ColumnAccessible(column, converter);
		}
		
		/**
		 * Builds the Converter from the field's Java type, format and enum mapping instead of
		 * taking a ready one.
		 */
		static ColumnAccessible of(Column column, Class<?> type, String format, EnumType enumType) {
			return new ColumnAccessible(column, Converter.of(type, format, enumType));
		}
		
		public Column getColumn() {
			return column;
		}
		public Converter getConverter() {
			return converter;
		}
	}
	
	/**
	 * Holder for an insert and a select statement; Mapper.initialize registers this type with both
	 * mappers.
	 */
	static class Sql {
		
		private String insert;
		private String select;
		
		public void setInsert(String insert) {
			this.insert = insert;
		}
		
		public void setSelect(String select) {
			this.select = select;
		}
		
		public String getInsert() {
			return insert;
		}
		
		public String getSelect() {
			return select;
		}
	}
	
	/**
	 * Holder for a query text and its parameters; both start non-null (an empty string and an
	 * empty mutable list) until a setter replaces them.
	 */
	static class Where {

		private String query = "";
		private List<EntityNative.Parameter> parameters = new ArrayList<>();
		
		public void setQuery(String query) {
			this.query = query;
		}
		
		public void setParameters(List<EntityNative.Parameter> parameters) {
			this.parameters = parameters;
		}
		
		public String getQuery() {
			return query;
		}
		
		public List<EntityNative.Parameter> getParameters() {
			return parameters;
		}
	}
	
	/**
	 * Builds a column whose Hibernate type is fixed in advance. The Java class name is recorded as
	 * the type name, then htype is written directly into SimpleValue's private type field, and
	 * AuditSimpleValue.getType later returns that same object. length, scale and precision are
	 * applied only when non-null and positive; otherwise Column keeps its own defaults.
	 */
	static Column createColumn(
		MetadataBuildingContext metadataBuildingContext, 
		Table table,
		Class<? extends Serializable> otype,
		BasicType<?> htype,
		String name,
		Integer length,
		boolean nullable,
		Integer scale,
		boolean unique,
		Integer precision
	) throws Exception {
		SimpleValue value = new AuditSimpleValue(metadataBuildingContext, table);
		value.setTypeName(otype.getName());
		typeField.set(value, htype);
		Column column = new Column();
		column.setName(name);
		if (length != null && length > 0) {
			column.setLength(length);
		}
		if (scale != null && scale > 0) {
			column.setScale(scale);
		}
		if (precision != null && precision > 0) {
			column.setPrecision(precision);
		}
		column.setValue(value);
		// The value holds one column, so its type index is 0.
		column.setTypeIndex(0);	
		column.setNullable(nullable);
		column.setUnique(unique);
		return column;
	}
	
	/**
	 * Uses length 255, scale 2 and precision 19, with the column not nullable and not unique. For
	 * example, a call with STRING_TYPE and the name "x" gives a non-null, non-unique column "x" of
	 * length 255.
	 */
	static Column createColumn(
		MetadataBuildingContext metadataBuildingContext, 
		Table table,
		Class<? extends Serializable> otype,
		BasicType<?> htype,
		String name
	) throws Exception {
		return createColumn(metadataBuildingContext, table, otype, htype, name, 255, false, 2, false, 19);
	}	
	
	/**
	 * Same defaults as the full form (scale 2, precision 19), with the caller choosing length,
	 * nullability and uniqueness.
	 */
	static Column createColumn(
		MetadataBuildingContext metadataBuildingContext, 
		Table table,
		Class<? extends Serializable> otype,
		BasicType<?> htype,
		String name,
		Integer length,
		boolean nullable,
		boolean unique
	) throws Exception {
		return createColumn(metadataBuildingContext, table, otype, htype, name, length, nullable, 2, unique, 19);
	}
	
	/**
	 * Caller chooses length and nullability; the column is not unique, with scale 2 and precision
	 * 19.
	 */
	static Column createColumn(
		MetadataBuildingContext metadataBuildingContext, 
		Table table,
		Class<? extends Serializable> otype,
		BasicType<?> htype,
		String name,
		Integer length,
		boolean nullable
	) throws Exception {
		return createColumn(metadataBuildingContext, table, otype, htype, name, length, nullable, 2, false, 19);
	}
	
	/**
	 * Caller chooses only nullability; length is 255, not unique, scale 2, precision 19.
	 */
	static Column createColumn(
		MetadataBuildingContext metadataBuildingContext, 
		Table table,
		Class<? extends Serializable> otype,
		BasicType<?> htype,
		String name,
		boolean nullable
	) throws Exception {
		return createColumn(metadataBuildingContext, table, otype, htype, name, 255, nullable, 2, false, 19);
	}
	
	/**
	 * SimpleValue whose type always comes from the private field set by reflection, so the type
	 * placed there by createColumn is the one reported and kept by copies.
	 */
	private static final class AuditSimpleValue extends SimpleValue {
		
		private MetadataBuildingContext buildingContext;
		private Table table;
		private SimpleValue original;
		
		public AuditSimpleValue(MetadataBuildingContext buildingContext) {
			super(buildingContext);
			this.buildingContext = buildingContext;
		}
		
		public AuditSimpleValue(MetadataBuildingContext buildingContext, Table table) {
			super(buildingContext, table);
			this.buildingContext = buildingContext;
			this.table = table;
		}
		
		/**
		 * Used by copy; the copy records the value it was made from.
		 */
		public AuditSimpleValue(SimpleValue original) {
			super(original);
			this.original = original;
		}
		
		/**
		 * Reads the stored type instead of resolving it from the type name; any reflective failure
		 * is rethrown as a MappingException.
		 */
		@Override
		public Type getType() throws MappingException {
			try {
				return (Type) typeField.get(this);
			} catch (Exception e) {
				throw new MappingException(e);
			}
		}
		
		/**
		 * Copies the building context and table, then copies the reflectively stored type, so the
		 * copy reports the same type as this value.
		 */
		@Override
		public Value copy() {
			AuditSimpleValue asv = new AuditSimpleValue(this);
			asv.buildingContext = buildingContext;
			asv.table = table;
			try {
				typeField.set(asv, typeField.get(this));
			} catch (Exception e) {
				throw new MappingException(e);
			}
			return asv;
		}
		
	}
	
	/**
	 * Creates an empty table for auditing a source table: no columns are copied, only the name,
	 * comment, abstract flag, quoting and, when rowid is enabled, the row id. Schema and catalog
	 * come from the default namespace of the integrator's metadata and are set only when present;
	 * they are not taken from the source table.
	 */
	static Table copyTable(EntityIntegrator integrator, Table table, ATable ttable, AEnable ttenable) {
		Database database = integrator.getMetadata().getDatabase();
		Namespace namespace = database.getDefaultNamespace();
		Namespace.Name name = namespace.getName();
		Identifier schema = name != null ? name.getSchema() : null;
		Identifier catalog = name != null ? name.getCatalog() : null;
		Table newTable = new Table("orm"); 
		newTable.setName(ttable.getPrefix() + table.getName() + ttable.getSuffix());
		if (schema != null) {
			newTable.setSchema(schema.render());
		}
		if (catalog != null) {
			newTable.setCatalog(catalog.render());
		}
		newTable.setComment(table.getComment());
		newTable.setAbstract(table.isAbstract());
		newTable.setQuoted(table.isQuoted());
		if (ttenable.isRowid()) {
			newTable.setRowId(table.getRowId());
		} else {
			newTable.setRowId(null);
		}
		return newTable;
	}
	
	/* Request Filter */
	
	static AuditRequest getAuditRequest(byte[] data) {
		try {
			AuditRequest request = new AuditRequest();
			/* Base */					
			JsonNode node = Mapper.nuller.read(data, JsonNode.class);
			String manager = getStringValue(node, Key.MANAGER, "");
			request.setManager(manager);
			String entity = getStringValue(node, Key.ENTITY, "");
			request.setEntity(entity);				
			String type = getStringValue(node, Key.TYPE, "");
			request.setType(type);	
			/* Page */							
			JsonNode jpage = getNodeValue(node, Key.PAGE);
			if (jpage != null && jpage.isObject()) {
				Page page = Mapper.nuller.convert(jpage, Page.class);
				request.setPage(page);
			}
			/* Filters */
			JsonNode filters = getNodeValue(node, Key.FILTERS);
			if (filters != null && filters.isArray()) {
				request.setFilters(nodeToFilter(filters));
			}
			/* Orders */							
			JsonNode jorders = getNodeValue(node, Key.ORDERS);
			if (jorders != null && jorders.isArray()) {
				List<String> orders = new ArrayList<>();
				// Non-text elements are turned into text, so an orders array ["name", 2] gives
				// "name" and "2".
				for (JsonNode jorder : jorders) {
					orders.add(jorder.asText());
				}
				request.setOrders(orders);
			}				
			return request;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * A missing key or a JSON null both give the default; any other node is returned as asText, so
	 * the number 5 becomes "5".
	 */
	static String getStringValue(JsonNode node, String key, String defaultValue) {
		if (!node.has(key)) {
			return defaultValue;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value.asText() : defaultValue;			
	}
	
	/**
	 * Missing key and JSON null are both returned as null, so callers need only a null check.
	 */
	static JsonNode getNodeValue(JsonNode node, String key) {
		if (!node.has(key)) {
			return null;
		}
		JsonNode value = node.get(key);
		return !value.isNull() ? value : null;
	}
	
	/**
	 * Recursively turns a JSON array into filters. Every item must have a non-empty field,
	 * including items that only group child filters. Condition and logical are parsed with EQUAL
	 * and AND passed to their of methods as fallbacks. A non-null value takes precedence over
	 * values.
	 */
	static List<Filter> nodeToFilter(JsonNode node) {
		Assert.isTrue(node.isArray(), "Invalid filters: " + Mapper.nonull.writeAsString(node, 1));
		List<Filter> filters = new ArrayList<>();
		for (JsonNode item : node) {
			Filter filter = new Filter();
			JsonNode children = getNodeValue(item, Key.FILTERS);
			if (children != null) {
				// The recursive call repeats the array check, but this message names the child
				// node, rendered with writeAsString(children, 1).
				Assert.isTrue(children.isArray(), "Invalid filter child: " + Mapper.nonull.writeAsString(children, 1));
				List<Filter> list = nodeToFilter(children);
				filter.setFilters(list);
			}
			String field = getStringValue(item, Key.FIELD, "");
			Assert.hasLength(field, "Filter field is required");
			filter.setField(field);
			
			String text	= getStringValue(item, Key.CONDITION, "");
			Condition condition = Condition.of(text, Condition.EQUAL);
			filter.setCondition(condition);
			
			text = getStringValue(item, Key.LOGICAL, "");
			Logical logical = Logical.of(text, Logical.AND);
			filter.setLogical(logical);
			
			String value = getStringValue(item, Key.VALUE, null);
			if (value != null) {
				// A single value becomes a fixed-size, one-element list, for example "value": 5
				// gives the list ["5"].
				filter.setValues(Arrays.asList(new Object[] { value }));
			} else {
				JsonNode values = getNodeValue(item, Key.VALUES);
				if (values != null && values.isArray()) {
					// The values array becomes a mutable list of texts, so [1, 2] gives ["1",
					// "2"]. When neither value nor values is usable, the filter's values are left
					// unset.
					filter.setValues(new ArrayList<>());
					for (JsonNode jval : values) {
						filter.getValues().add(jval.asText());
					}
				}
			}
			filters.add(filter);
		}
		return filters;
	}
	
	/* Accessible */
	
	static Map<String, AuditAccessible> getAccessibles(Map<String, TrxManagerAccessible> trxManagerAccessibles) {
		Map<String, AuditAccessible> accessibles = new TreeMap<>();
		for (Map.Entry<String, TrxManagerAccessible> entryTrxManager : trxManagerAccessibles.entrySet()) {
			TrxManagerAccessible trxManagerAccessible = entryTrxManager.getValue();
			AuditAccessible accessible = new AuditAccessible();
			accessible.setIdentifier(trxManagerAccessible.getAuditIdentifier());
			accessible.setTrxManagerName(trxManagerAccessible.getTrxManagerInfo().getName());
			accessible.setMembers(new LinkedHashMap<>());
			Map<Class<?>, TableAccessible> tableAccessibles = trxManagerAccessible.getTableAccessibles();
			for (Map.Entry<Class<?>, TableAccessible> entryTable : tableAccessibles.entrySet()) {
				AuditAccessible.AuditMember member = new AuditAccessible.AuditMember();
				member.setType(entryTable.getKey());
				EntityInfo entityInfo = entryTable.getValue().getEntityInfo();
				// A table without EntityInfo still yields a member with its type set but no field
				// list.
				if (entityInfo != null) {
					member.setFields(new ArrayList<>());
					IdInfo idInfo = entityInfo.getIdInfo();
					// Id, soft-delete and audit field names are removed from the remaining set so
					// that each appears once, in its own position at the end. The remaining set is
					// a HashSet, so the order of those middle fields is not fixed.
					Set<String> fnames = new HashSet<>(entityInfo.getFieldInfoNames());
					/* entity names - id names */
					fnames.removeAll(idInfo.getFields());
					/* delete dari entity names */
					if (EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass())) {
						fnames.remove("deletedOn");
						member.setIsSoftDelete(true);
					}
					/* audit dari entity names */
					if (EntityAudit.class.isAssignableFrom(entityInfo.getEntityClass())) {
						fnames.removeAll(EntityAudit.Name.Field.list());
						member.setIsAudit(true);
					}
					// For an embedded id, the first id field name prefixes each embedded field
					// name; for example, id field "id" with embedded field "code" gives "id.code".
					// An id type other than these three adds no id fields.
					if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
						String fid = idInfo.getFields().iterator().next();
						EntityInfo embedded = idInfo.getEmbeddedEntityInfo();
						for (String fname : embedded.getFieldInfoNames()) {
							AuditAccessible.AuditField field = getAuditField(embedded, fname);
							field.setName(fid + "." + field.getName());
							member.getFields().add(field);
						}
					} else if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
						for (String fname : idInfo.getFields()) {
							AuditAccessible.AuditField field = getAuditField(entityInfo, fname);
							member.getFields().add(field);
						}
					} else if (EntityIdType.STANDARD == idInfo.getIdType()) {
						AuditAccessible.AuditField field = getAuditField(entityInfo, idInfo.getFields().iterator().next());
						member.getFields().add(field);
					}
					/* remaining fields */
					for (String fname : fnames) {
						AuditAccessible.AuditField field = getAuditField(entityInfo, fname);
						member.getFields().add(field);
					}
					/* delete */					
					if (EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass())) {
						AuditAccessible.AuditField field = getAuditField(entityInfo, "deletedOn");
						member.getFields().add(field);
					}
					/* audit */
					if (EntityAudit.class.isAssignableFrom(entityInfo.getEntityClass())) {
						for (String fname : EntityAudit.Name.Field.list()) {
							AuditAccessible.AuditField field = getAuditField(entityInfo, fname);
							member.getFields().add(field);
						}
					}
				}
				accessible.getMembers().put(member.getType(), member);
			}			
			accessibles.put(accessible.getTrxManagerName(), accessible);
		}
		return accessibles;
	}
	
	/**
	 * Copies the FieldInfo settings into an AuditField. The label is the field name with its first
	 * letter upper-cased, for example "createdOn" gives "CreatedOn", so the name must have at
	 * least one character for substring(0, 1).
	 */
	private static AuditAccessible.AuditField getAuditField(EntityInfo einfo, String name) {
		FieldInfo finfo = einfo.getFieldInfo(name);
		AuditAccessible.AuditField field = new AuditAccessible.AuditField();
		field.setFormat(finfo.getFormat());
		field.setLength(finfo.getLength());
		field.setLabel(finfo.getName().substring(0, 1).toUpperCase() + finfo.getName().substring(1));
		field.setLob(finfo.isLob());
		field.setName(finfo.getName());
		field.setNullable(finfo.getNullable());
		field.setPrecision(finfo.getPrecision());
		field.setScale(finfo.getScale());
		field.setType(finfo.getType());
		return field;
	}
}

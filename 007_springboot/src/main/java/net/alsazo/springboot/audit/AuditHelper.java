/*
 * Builds and queries shadow audit tables for Hibernate-mapped entities. The nested settings
 * classes read DatabaseAuditProperties and fill in defaults for names and limits. createColumn
 * builds Hibernate Column objects whose BasicType is set by reflection on SimpleValue's private
 * "type" field, and AuditSimpleValue reads that field back. addAuditColumn, createAuditTable and
 * copyTable build the table metadata, and addAuditColumn also extends insert/select SQL fragments.
 * getAuditRequest parses a JSON query request, and where and orderBy turn its filters and order
 * into SQL that is checked against entity fields or known table columns; TableAccessible and
 * TrxManagerAccessible carry the per-table and per-manager state those methods read.
 */
package net.alsazo.springboot.audit;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.alsazo.springboot.converter.EntityConverter;
import net.alsazo.springboot.crud.CrudHelper;
import net.alsazo.springboot.entity.EntityFilter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.exception.RethrowException;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.MappingException;
import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.relational.Database;
import org.hibernate.boot.model.relational.Namespace;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.dialect.Dialect;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.PrimaryKey;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;
import org.hibernate.type.BasicType;
import org.hibernate.type.Type;
import org.hibernate.type.descriptor.java.ByteArrayJavaType;
import org.hibernate.type.descriptor.java.LongJavaType;
import org.hibernate.type.descriptor.java.StringJavaType;
import org.hibernate.type.descriptor.jdbc.BigIntJdbcType;
import org.hibernate.type.descriptor.jdbc.BlobJdbcType;
import org.hibernate.type.descriptor.jdbc.LongVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;
import org.hibernate.type.internal.BasicTypeImpl;

final class AuditHelper {
	
	/**
	 * Fallback names used when configuration leaves a value blank: PREFIX for audit table names
	 * and the other four for the audit columns added to each copied table.
	 */
	public static final class AName {
		private AName() {}
		public static final String PREFIX = "__";
		public static final String ACTOR  = "_actor_";
		public static final String ACTION = "_action_";	
		public static final String INFO   = "_info_";
		public static final String ENTRY  = "_entry_";
	}
	
	/**
	 * Resolved generation settings. Precision that is null or at most 1 becomes 1000 (so 1 → 1000,
	 * 5 → 5), scale that is null or at most 0 becomes 2, and a missing table flag means true.
	 */
	public static class AGenerate {
		
		private final boolean table;
		private final int maxPrecision;
		private final int maxScale;
		
		AGenerate(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Generate generate = properties.getGenerate();
			// A missing generate section is replaced by a fresh instance, so the null checks below
			// decide every default.
			generate = (generate != null ? generate : new DatabaseAuditProperties.Generate());
			Integer maxPrecision = generate.getMaxPrecision();
			maxPrecision = (maxPrecision == null || maxPrecision <= 1 ? 1000 : maxPrecision);
			Integer maxScale = generate.getMaxScale();
			maxScale = (maxScale == null || maxScale <= 0 ? 2 : maxScale);
			Boolean table = generate.getTable();
			table = (table != null ? table : Boolean.TRUE);
			this.maxPrecision = maxPrecision;
			this.maxScale = maxScale;
			this.table = table;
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
	 * Resolved audit table naming. The prefix is trimmed and falls back to "__" when blank; the
	 * suffix is trimmed but may stay empty. For example, prefix " a_ " becomes "a_", and copyTable
	 * then names table "orders" as "a_orders".
	 */
	public static class ATable {
		
		private final String prefix;
		private final String suffix;
		
		ATable(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Table table = properties.getTable();
			table = (table != null ? table : new DatabaseAuditProperties.Table());
			String prefix = table.getPrefix();
			prefix = (prefix != null ? prefix.trim() : "");
			prefix = (prefix.isEmpty() ? AName.PREFIX : prefix);
			String suffix = table.getSuffix();
			suffix = (suffix != null ? suffix.trim() : "");
			this.prefix = prefix;
			this.suffix = suffix;
		}

		public String getPrefix() {
			return prefix;
		}

		public String getSuffix() {
			return suffix;
		}
	}
	
	/**
	 * Resolved names of the four audit columns, each trimmed and replaced by its AName default
	 * when blank.
	 */
	public static class AColumn {
		
		private final String actor;
		private final String action;
		private final String info;
		private final String entry;
		
		AColumn(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Column column = properties.getColumn();
			column = (column != null ? column : new DatabaseAuditProperties.Column());
			String actor = column.getActor();
			actor = (actor != null ? actor.trim() : "");
			actor = (actor.isEmpty() ? AName.ACTOR : actor);
			this.actor = actor;
			String action = column.getAction();
			action = (action != null ? action.trim() : "");
			action = (action.isEmpty() ? AName.ACTION : action);
			this.action = action;
			String info = column.getInfo();
			info = (info != null ? info.trim() : "");
			info = (info.isEmpty() ? AName.INFO : info);
			this.info = info;
			String entry = column.getEntry();
			entry = (entry != null ? entry.trim() : "");
			entry = (entry.isEmpty() ? AName.ENTRY : entry);
			this.entry = entry;
		}
		
		/**
		 * Exact, case-sensitive match against any of the four audit column names; null gives
		 * false. prepareFilter uses it to accept filters on audit columns that no entity field
		 * describes.
		 */
		public boolean isExist(String column) {
			boolean exist = false;
			if (column != null) {
				exist = (column.equals(actor) || column.equals(action) || column.equals(info) || column.equals(entry));
			}
			return exist;
		}
		
		/**
		 * True only for the entry column name. getFieldValue uses it to parse that column's filter
		 * values as Long.
		 */
		public boolean isEntry(String column) {
			return (column != null ? column.equals(entry) : false);
		}

		public String getActor() {
			return actor;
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
	 * Resolved feature switches. audit, rowid and index count as on unless set explicitly to
	 * FALSE, so null means enabled; any is on only when set explicitly to TRUE.
	 */
	public static class AEnable {
		
		private final boolean audit;
		private final boolean rowid;
		private final boolean index;
		private final boolean any;
		
		AEnable(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Enable enable = properties.getEnable();
			enable = (enable != null ? enable : new DatabaseAuditProperties.Enable());
			audit = !Boolean.FALSE.equals(enable.getAudit());
			rowid = !Boolean.FALSE.equals(enable.getRowid());
			index = !Boolean.FALSE.equals(enable.getIndex());
			any = Boolean.TRUE.equals(enable.getAny());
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
	 * Holder for a where fragment and its positional parameters. It starts as an empty query with
	 * an empty, mutable list.
	 */
	public static class AWhere {
		
		private String query = "";
		private List<Object> parameters = new ArrayList<>();

		public void setQuery(final String query) {
			this.query = query;
		}

		public void setParameters(final List<Object> parameters) {
			this.parameters = parameters;
		}

		public String getQuery() {
			return query;
		}

		public List<Object> getParameters() {
			return parameters;
		}
		
	}
	
	/**
	 * Links one Hibernate column to optional field metadata. Audit columns created by
	 * addAuditColumn carry only the column, and the other properties stay null.
	 */
	public static class ATableFieldInfo {
		
		private Column column;
		private FieldInfo fieldInfo;
		private FieldInfo childInfo;
		private String referencedColumnName;
		private EntityInfo referencedEntityInfo;
		
		public ATableFieldInfo() {}
		public ATableFieldInfo(Column column) {
			this.column = column;
		}

		public void setColumn(final Column column) {
			this.column = column;
		}

		public void setFieldInfo(final FieldInfo fieldInfo) {
			this.fieldInfo = fieldInfo;
		}
		
		public void setChildInfo(final FieldInfo childInfo) {
			this.childInfo = childInfo;
		}

		public void setReferencedColumnName(final String referencedColumnName) {
			this.referencedColumnName = referencedColumnName;
		}

		public void setReferencedEntityInfo(final EntityInfo referencedEntityInfo) {
			this.referencedEntityInfo = referencedEntityInfo;
		}

		public Column getColumn() {
			return column;
		}

		public FieldInfo getFieldInfo() {
			return fieldInfo;
		}
		
		public FieldInfo getChildInfo() {
			return childInfo;
		}

		public String getReferencedColumnName() {
			return referencedColumnName;
		}

		public EntityInfo getReferencedEntityInfo() {
			return referencedEntityInfo;
		}
	}
	
	/**
	 * Per-entity audit table state: the Hibernate table, the entity it shadows, the select and
	 * insert SQL, and the column descriptors. selectFields also acts as the allow-list that
	 * isTableColumn checks before order or filter names reach SQL.
	 */
	public static class TableAccessible {
		
		private Table table;
		private EntityInfo entityInfo;
		
		// select
		private String selectSql;
		private List<String> selectFields;
		
		// insert
		private String insertSql;
		/**
		 * Starts as an empty list so callers can append parameters without a null check.
		 */
		private List<ATableFieldInfo> insertParams = new ArrayList<>();
		
		private List<ATableFieldInfo> fields = new ArrayList<>();

		public void setTable(final Table table) {
			this.table = table;
		}

		public void setEntityInfo(final EntityInfo entityInfo) {
			this.entityInfo = entityInfo;
		}

		public void setSelectSql(final String selectSql) {
			this.selectSql = selectSql;
		}

		public void setSelectFields(final List<String> selectFields) {
			this.selectFields = selectFields;
		}

		public void setInsertSql(final String insertSql) {
			this.insertSql = insertSql;
		}

		public void setInsertParams(final List<ATableFieldInfo> insertParams) {
			this.insertParams = insertParams;
		}

		public void setFields(final List<ATableFieldInfo> fields) {
			this.fields = fields;
		}

		public Table getTable() {
			return table;
		}

		public EntityInfo getEntityInfo() {
			return entityInfo;
		}

		public String getSelectSql() {
			return selectSql;
		}

		public List<String> getSelectFields() {
			return selectFields;
		}

		public String getInsertSql() {
			return insertSql;
		}

		public List<ATableFieldInfo> getInsertParams() {
			return insertParams;
		}

		public List<ATableFieldInfo> getFields() {
			return fields;
		}
	}
	
	/**
	 * Per-transaction-manager audit state: the identifier, the integrator and a map from each
	 * entity class to its TableAccessible.
	 */
	public static class TrxManagerAccessible {
		
		private String auditIdentifier;
		private TrxManagerInfo trxManagerInfo;
		private EntityIntegrator auditIntegrator;
		private Map<Class<?>, TableAccessible> tableAccessibles = new HashMap<>();
		
		public void setAuditIdentifier(final String auditIdentifier) {
			this.auditIdentifier = auditIdentifier;
		}

		public void setTrxManagerInfo(final TrxManagerInfo trxManagerInfo) {
			this.trxManagerInfo = trxManagerInfo;
		}

		public void setAuditIntegrator(final EntityIntegrator auditIntegrator) {
			this.auditIntegrator = auditIntegrator;
		}
		
		public void setTableAccessibles(final Map<Class<?>, TableAccessible> tableAccessibles) {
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
	 * Reflective handle on SimpleValue's private "type" field, made accessible once in the static
	 * block. createColumn writes a BasicType into it, and AuditSimpleValue.getType reads it back.
	 */
	private static final Field typeField;
	static {
		Field typeField0 = null;
		try {
			typeField0 = SimpleValue.class.getDeclaredField("type");
			typeField0.setAccessible(true);
		} catch (Exception e) {
			// A failed lookup is ignored, so typeField stays null, and later reflective reads and
			// writes on it throw inside their try blocks.
			BeanUtil.nothing();
		}
		typeField = typeField0;
	}
	
	/**
	 * Shared mapper; getAuditRequest uses it to read request bytes into a JsonNode and convert the
	 * page node.
	 */
	private static final DataMapper mapper = new DataMapperImpl();
	
	/**
	 * SimpleValue whose getType returns the type stored in the private field directly, so the
	 * BasicType injected by createColumn is the one reported. It also keeps the building context,
	 * table and source value so that copies stay of this subclass.
	 */
	private static final class AuditSimpleValue extends SimpleValue {
		
		private MetadataBuildingContext buildingContext;
		private Table table;
		private SimpleValue original;
		
		/**
		 * Constructor
		 * @param buildingContext
		 */
		public AuditSimpleValue(MetadataBuildingContext buildingContext) {
			super(buildingContext);
			this.buildingContext = buildingContext;
		}
		
		/**
		 * Constructor
		 * @param buildingContext
		 * @param table
		 */
		public AuditSimpleValue(
			MetadataBuildingContext buildingContext, 
			Table table
		) {
			super(buildingContext, table);
			this.buildingContext = buildingContext;
			this.table = table;
		}
		
		/**
		 * Constructor
		 * @param original
		 */
		public AuditSimpleValue(SimpleValue original) {
			super(original);
			this.original = original;
		}
		
		@Override
		public Type getType() throws MappingException {
			try {
				// Reads whatever createColumn stored; any reflective failure is rethrown as
				// Hibernate's MappingException.
				return (Type) typeField.get(this);
			} catch (Exception e) {
				throw new MappingException(e);
			}
		}
		
		@Override
		public Value copy() {
			// The copy constructor stores this instance as original, then the line below
			// overwrites it with this instance's own original. A chain of copies therefore keeps
			// pointing at the first source value, not at the copy before it.
			AuditSimpleValue asv = new AuditSimpleValue(this);
			asv.buildingContext = buildingContext;
			asv.table = table;
			asv.original = original;
			return asv;
		}
	}
	
	public static DataMapper getMapper() {
		return mapper;
	}
	
	/**
	 * Builds a detached Column backed by an AuditSimpleValue bound to the table. The type name
	 * comes from the Java class, and the Hibernate type is injected by reflection. Length, scale
	 * and precision are applied only when positive, so null or 0 leaves Column's own defaults.
	 * Every failure, including reflective access, is wrapped in CommonException.
	 */
	public static Column createColumn(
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
	) throws CommonException {
		try {
			SimpleValue value = new AuditSimpleValue(metadataBuildingContext, table);
			value.setTypeName(otype.getName());
			// Must follow setTypeName so that getType reports htype itself.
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
			// The value holds a single column, so its type index is 0.
			column.setTypeIndex(0);
			column.setNullable(nullable);
			column.setUnique(unique);
			return column;
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}
	
	public static Column createColumn(
		MetadataBuildingContext metadataBuildingContext,
		Table table,
		Class<? extends Serializable> otype,
		BasicType<?> htype,
		String name
	) throws CommonException {
		 // Defaults for a plain required column: length 255, not nullable, scale 2, not unique,
		 // precision 19.
		 return createColumn(
			metadataBuildingContext,
			table, 
			otype, 
			htype, 
			name, 
			255, 
			false, 
			2, 
			false, 
			19
		);
	}
	
	public static Column createColumn(
		MetadataBuildingContext metadataBuildingContext,
		Table table,
		Class<? extends Serializable> otype,
		BasicType<?> htype,
		String name, 
		Integer length, 
		boolean nullable
	) throws CommonException {
		 // Keeps the caller's length and nullability and otherwise uses the same defaults as the
		 // short overload.
		 return createColumn(
			metadataBuildingContext,
			table, 
			otype, 
			htype, 
			name, 
			length, 
			nullable,
			2, 
			false, 
			19
		);
	}
	
	public static Column createColumn(
		MetadataBuildingContext metadataBuildingContext,
		Table table,
		Class<? extends Serializable> otype,
		BasicType<?> htype,
		String name, 
		boolean nullable
	) throws CommonException {
		 // Fixed length 255 with caller-chosen nullability, as used below for text and blob
		 // columns.
		 return createColumn(
			metadataBuildingContext,
			table, 
			otype, 
			htype, 
			name, 
			255, 
			nullable,
			2, 
			false, 
			19
		);
	}
	
	/**
	 * Adds the four audit columns to the table in a fixed order: action (varchar 100, required),
	 * actor (varchar 255, nullable), info (long text, nullable) and entry (bigint, required). Each
	 * column name is appended with its dialect quoting and a trailing comma to both SQL builders,
	 * so the caller must complete or trim the lists. selectFields gets the unquoted names, and
	 * fields gets a descriptor in the same position as in the SQL. The return value is always 4 on
	 * success; any failure is wrapped in CommonException.
	 */
	public static int addAuditColumn(
		EntityIntegrator integrator,
		Table table,
		AColumn tcolumn,
		StringBuilder sqlInsert,
		StringBuilder sqlSelect,
		Collection<String> selectFields,
		List<ATableFieldInfo> fields
	) throws CommonException {
		try {
			// The dialect comes from the integrator's session factory, which must already exist
			// when this runs.
			Dialect dialect = integrator.getSessionFactory().getJdbcServices().getDialect();
			
			int add = 0;
			
			Column action = createColumn(
				integrator.getMetadataBuildingContext(),
				table,
				String.class,
				stringType,
				tcolumn.getAction(),
				100,
				false
			);
			table.addColumn(action);
			
			selectFields.add(action.getName());
			sqlInsert.append(action.getQuotedName(dialect)).append(",");
			sqlSelect.append(action.getQuotedName(dialect)).append(",");
			
			fields.add(new ATableFieldInfo(action));
			
			add++;
			
			Column actor = createColumn(
				integrator.getMetadataBuildingContext(),
				table,
				String.class,
				stringType,
				tcolumn.getActor(),
				255,
				true
			);
			table.addColumn(actor);
			
			selectFields.add(actor.getName());
			sqlInsert.append(actor.getQuotedName(dialect)).append(",");
			sqlSelect.append(actor.getQuotedName(dialect)).append(",");
			
			fields.add(new ATableFieldInfo(actor));
			
			add++;
			
			Column info = createColumn(
				integrator.getMetadataBuildingContext(),
				table,
				String.class,
				textType,
				tcolumn.getInfo(),
				true
			);
			table.addColumn(info);
			
			selectFields.add(info.getName());
			sqlInsert.append(info.getQuotedName(dialect)).append(",");
			sqlSelect.append(info.getQuotedName(dialect)).append(",");
			
			fields.add(new ATableFieldInfo(info));
			
			add++;
			
			Column entry = createColumn(
				integrator.getMetadataBuildingContext(),
				table,
				Long.class,
				longType,
				tcolumn.getEntry()
			);
			table.addColumn(entry);
			
			selectFields.add(entry.getName());
			sqlInsert.append(entry.getQuotedName(dialect)).append(",");
			sqlSelect.append(entry.getQuotedName(dialect)).append(",");
			
			fields.add(new ATableFieldInfo(entry));
			
			add++;
			
			// Lets the caller advance its column or parameter count by the number of audit columns
			// just added.
			return add;
		} catch (Exception e) {
			throw new CommonException(e);
		}
		
	}
	
	/**
	 * Builds a standalone audit table in the given namespace with columns id (varchar 128), type
	 * (varchar 512), action (varchar 128), actor (varchar 512, nullable), info and content (long
	 * text, nullable), bytes (blob, nullable) and entry (bigint, required). Only id forms the
	 * primary key. The creator function builds a non-abstract Table with contributor "orm" under
	 * the supplied physical name.
	 */
	public static Table createAuditTable(
		final EntityIntegrator integrator, 
		final Namespace namespace, 
		final Identifier identifier
	) throws CommonException {
		Table table = namespace.createTable(identifier, new Function<Identifier, Table>() {
			@Override
			public Table apply(final Identifier physicalTableName) {
				return new Table("orm", namespace, physicalTableName, false);
			}
		});
		
		Column id = createColumn(
			integrator.getMetadataBuildingContext(),
			table,
			String.class,
			stringType,
			"id",
			128,
			false
		);
		table.addColumn(id);
		
		Column type = createColumn(
			integrator.getMetadataBuildingContext(),
			table,
			String.class,
			stringType,
			"type",
			512,
			false
		);
		table.addColumn(type);
		
		Column action = createColumn(
			integrator.getMetadataBuildingContext(),
			table,
			String.class,
			stringType,
			"action",
			128,
			false
		);
		table.addColumn(action);
		
		Column actor = createColumn(
			integrator.getMetadataBuildingContext(),
			table,
			String.class,
			stringType,
			"actor",
			512,
			true
		);
		table.addColumn(actor);
		
		Column info = createColumn(
			integrator.getMetadataBuildingContext(),
			table,
			String.class,
			textType,
			"info",
			true
		);
		table.addColumn(info);
		
		Column content = createColumn(
			integrator.getMetadataBuildingContext(),
			table,
			String.class,
			textType,
			"content",
			true
		);
		table.addColumn(content);
		
		Column bytes = createColumn(
			integrator.getMetadataBuildingContext(),
			table,
			byte[].class,
			bytesType,
			"bytes",
			true
		);
		table.addColumn(bytes);
		
		Column entry = createColumn(
			integrator.getMetadataBuildingContext(),
			table,
			Long.class,
			longType,
			"entry"
		);
		table.addColumn(entry);
		
		// The key covers id alone, so the caller must supply a distinct id for every row.
		PrimaryKey primaryKey = new PrimaryKey(table);
		primaryKey.addColumn(id);
		table.setPrimaryKey(primaryKey);
		
		return table;
	}
	
	/**
	 * Creates an empty, detached Table for an entity's audit copy, named prefix + source name +
	 * suffix. With prefix "__", source "orders" and an empty suffix the name is "__orders". Schema
	 * and catalog come from the metadata's default namespace when present. Comment, abstract and
	 * quoted flags are copied from the source, and the row id is kept only when rowid is enabled.
	 * No columns are copied; callers add them.
	 */
	public static Table copyTable(
		final EntityIntegrator integrator, 
		final Table table,
		final ATable ttable,
		final AEnable ttenable
	) {
		Database database = integrator.getMetadata().getDatabase();
		Namespace namespace = database.getDefaultNamespace();
		Namespace.Name name = namespace.getName();
		Identifier schema = (name != null ? name.getSchema() : null);
		Identifier catalog = (name != null ? name.getCatalog() : null);
		
		// Only the contributor is set here; the name, schema and catalog are assigned below.
		Table newTable = new Table("orm");
		newTable.setName(ttable.getPrefix() + table.getName() + ttable.getSuffix());

		if (schema != null) {
			newTable.setSchema(schema.render());
		}
		
		if (catalog != null) {
			newTable.setCatalog(catalog.render());
		}
		
		// comment 
		newTable.setComment(table.getComment());
		
		// abstract
		newTable.setAbstract(table.isAbstract());
		
		// quoted
		newTable.setQuoted(table.isQuoted());
		
		// rowId
		if (ttenable.isRowid()) {
			newTable.setRowId(table.getRowId());
		} else {
			newTable.setRowId(null);
		}
		
		return newTable;
	}
	
	/**
	 * Parses a JSON audit query. manager, entity and type are trimmed and default to empty. A
	 * non-empty type is loaded with Class.forName, so an unknown class name fails the whole parse.
	 * page is converted to Page, filter goes through CrudHelper.nodeToFilter, and each order item
	 * is trimmed. Every failure, including malformed JSON, is wrapped in CommonException.
	 */
	public static AuditRequest getAuditRequest(
		byte[] data
	) throws CommonException {
		try {
			AuditRequest request = new AuditRequest();
					
			JsonNode node = mapper.read(data, JsonNode.class);
			
			String manager = node.has("manager") ? node.get("manager").asText().trim() : ""; 
			request.setManager(manager);
			
			String entity = node.has("entity") ? node.get("entity").asText().trim() : "";
			request.setEntity(entity);
			
			String type = node.has("type") ? node.get("type").asText().trim() : "";
			if (!type.isEmpty()) {
				request.setType(Class.forName(type));
			}
			
			// page
			if (node.has("page")) {
				Page<?> page = mapper.convert(node.get("page"), Page.class);
				request.setPage(page);
			}
			
			// filter
			if (node.has("filter")) {
				request.setFilter(CrudHelper.nodeToFilter(node.get("filter")));
			}
			
			// order
			if (node.has("order")) {
				List<String> order = new ArrayList<>();
				Iterator<JsonNode> iter = node.get("order").iterator();
				while (iter.hasNext()) {
					JsonNode item = iter.next();
					order.add(item.asText().trim());
				}
				request.setOrder(order);
			} 
			
			// ignoreBytes
			request.setIgnoreBytes(
				node.has("ignoreBytes") ? 
				node.get("ignoreBytes").asBoolean() : 
				Boolean.TRUE
			); 
			
			return request;
		} catch (Exception e) {
			throw new CommonException(e);
		}		
	}
	
	/**
	 * Builds the where clause from the request filters. It starts with "where 1=1 " so that every
	 * filter fragment can begin with its own logical operator. Parameters collect in a single list
	 * in filter order. With no filters the result is "where 1=1 " and an empty parameter list.
	 */
	public static EntityHelper.Where where(
		TableAccessible tableAccessible, 
		AColumn acolumn,
		AuditRequest auditRequest,
		boolean isAnonymous
	) {
		StringBuilder sql = new StringBuilder("where 1=1 ");
		List<Object> params = new ArrayList<>();
		
		List<EntityFilter> filters = auditRequest.getFilter();
		if (filters != null && !filters.isEmpty()) {
			for (EntityFilter filter : filters) {
				prepareFilter(tableAccessible, filter, sql, params, acolumn, isAnonymous);
			}
		}
		
		EntityHelper.Where where = new EntityHelper.Where();
		where.setQuery(sql.toString());
		where.setParameters(params);
		return where;
	}
	
	/**
	 * Resolves the filter field to a SQL column and appends its condition. The lookup order is
	 * embedded id fields (only for embedded ids), then entity field names, then entity column
	 * names. Without entity info, a non-anonymous request may filter only on audit column names.
	 * Anything still unresolved must be an audit column or, ignoring case, a known table column,
	 * or an exception is thrown. A null field is rejected first.
	 */
	private static void prepareFilter(
		TableAccessible tableAccessible, 
		EntityFilter filter,
		StringBuilder sql,
		List<Object> params,
		AColumn acolumn,
		boolean isAnonymous
	) {
		if (filter.getField() == null) {
			throw new RethrowException("Filter field is required");
		}
		
		String column = filter.getField();
		EntityInfo entityInfo = tableAccessible.getEntityInfo();
		FieldInfo fieldInfo = null;
		boolean resolved = false;
		if (entityInfo != null) {
			IdInfo idInfo = entityInfo.getIdInfo();
			if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
				FieldInfo fiId = idInfo.getEmbeddedEntityInfo().getFieldInfo(filter.getField());
				if (fiId != null) {
					// Embedded-id matches set resolved but leave fieldInfo null, so getFieldValue
					// later treats their values as plain strings, or as Long for the entry column.
					column = fiId.getColumn();
					resolved = true;
				} else {
					fieldInfo = entityInfo.getFieldInfo(filter.getField());
					if (fieldInfo != null) {
						column = fieldInfo.getColumn();
					} else {
						fieldInfo = entityInfo.getColumnInfo(filter.getField());
						if (fieldInfo != null) {
							column = fieldInfo.getColumn();
						}
					}
				}
			} else {
				fieldInfo = entityInfo.getFieldInfo(filter.getField());
				if (fieldInfo != null) {
					column = fieldInfo.getColumn();
				} else {
					fieldInfo = entityInfo.getColumnInfo(filter.getField());
					if (fieldInfo != null) {
						column = fieldInfo.getColumn();
					}
				}
			}
		} else if (!isAnonymous && acolumn != null && !acolumn.isExist(column)) {
			throw BeanUtil.exception("Invalid filter field: " + column);
		}
		if (!resolved && fieldInfo == null && !(acolumn != null && acolumn.isExist(column)) && !isTableColumn(tableAccessible, column)) {
			throw BeanUtil.exception("Invalid filter field: " + column);
		}
		
		// The logical enum name gets a leading space so it joins the text already in the builder.
		String logic = " " + filter.getLogical().name();
		EntityFilter.Condition condition = filter.getCondition();
		
		List<Object> lvals = new ArrayList<>();
		// Converting conditions turn each string into the field's typed value; the others pass the
		// strings through unchanged.
		if (condition.isConvert()) {
			for (String svalue : filter.getValue()) {
				Object ovalue = getFieldValue(fieldInfo, filter.getField(), acolumn, svalue);
				lvals.add(ovalue);
			}
		} else {
			for (String svalue : filter.getValue()) {
				lvals.add(svalue);
			}
		}
		
		// params.size() is the number of parameters already collected, so each filter numbers its
		// placeholders after those of earlier filters; a second filter after one with two
		// parameters starts at offset 2.
		EntityFilter.QueryAndParams queryAndParams = condition.getQueryAndParamsGetter().getQueryAndParams(
			logic, 
			params.size(), 
			column, 
			lvals.toArray()
		);
		
		sql.append(queryAndParams.getQuery());
		params.addAll(queryAndParams.getParams());
	}
	
	/**
	 * Wraps a single string so the collection-based overload can be reused.
	 */
	private static Object getFieldValue(FieldInfo fieldInfo, String anyFieldName, AColumn acolumn, String value) {
		return getFieldValue(fieldInfo, anyFieldName, acolumn, Arrays.asList(new String[] { value }));
	}
	
	/**
	 * Converts raw filter strings to a query value; a null or empty input gives null. For a field
	 * using EntityConverter, the referenced entity is built from the values and only its first id
	 * field's value is returned, or null when its entity info is missing. Other fields use their
	 * converter on the whole collection. Without field info, the entry column parses the first
	 * value as Long, and any other column returns the first string. Exceptions, such as an
	 * unparsable Long, go through BeanUtil.exception.
	 */
	private static Object getFieldValue(FieldInfo fieldInfo, String anyFieldName, AColumn acolumn, Collection<String> value) {
		Object result = null;
		if (value != null && !value.isEmpty()) {
			try {
				if (fieldInfo != null) {
					if (fieldInfo.getConverter() instanceof EntityConverter) {
						Object evalue = EntityHelper.getFieldValue(fieldInfo.getEntityInfo(), anyFieldName, value);
						
						EntityInfo entityInfo = fieldInfo.getEntityInfo().getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
						if (entityInfo != null) {
							result = entityInfo.getFieldInfo(entityInfo.getIdInfo().getFields().iterator().next()).getValue(evalue);
						}
					} else {
						result = fieldInfo.getConverter().convert(value);
					}
				} else if (acolumn != null && acolumn.isEntry(anyFieldName)) {
					result = Long.valueOf(value.iterator().next());
				} else {
					result = value.iterator().next();
				}
			} catch (Exception e) {
				throw BeanUtil.exception(e);
			}
		}
		return result;
	}
	
	/**
	 * Builds an order by clause from the request. Each entry sorts ascending, or descending when
	 * prefixed with "-". Blank or null entries are skipped. Names resolve through entity field
	 * names, then entity column names, and otherwise must be a known table column. For example,
	 * ["-_entry_"] gives " order by _entry_ desc". With no usable entries the result is empty.
	 */
	public static String orderBy(
		TableAccessible tableAccessible, 
		AuditRequest auditRequest
	) {
		StringBuilder orderBy = new StringBuilder();
		
		List<String> orders = auditRequest.getOrder();
		if (orders != null) {
			for (String order : orders) {
				String column = order != null ? order.trim() : "";
				if (!column.isEmpty()) {
					boolean isAsc = !column.startsWith("-");
					if (!isAsc) {
						column = column.substring(1);
					}
					
					EntityInfo entityInfo = tableAccessible.entityInfo;
					boolean resolved = false;
					if (entityInfo != null) {
						FieldInfo fieldInfo = entityInfo.getFieldInfo(column);
						if (fieldInfo != null) {
							column = fieldInfo.getColumn();
							resolved = true;
						} else {
							fieldInfo = entityInfo.getColumnInfo(column);
							if (fieldInfo != null) {
								column = fieldInfo.getColumn();
								resolved = true;
							}
						}
					}
					
					if (!resolved && !isTableColumn(tableAccessible, column)) {
						throw BeanUtil.exception("Invalid order field: " + column);
					}
					
					// Every entry ends with a comma; the trailing one is removed below.
					orderBy.append(column).append(" ").append(isAsc ? "asc" : "desc").append(",");
				}
			}
		}
		
		String result = "";
		// Any appended entry is at least "x asc,", so a length above 1 means at least one column
		// was added.
		if (orderBy.length() > 1) {
			orderBy.deleteCharAt(orderBy.length() - 1);
			result = " order by " + orderBy.toString();
		}
		return result;
	}
	
	/**
	 * Case-insensitive check of a name against the recorded select field names first, then against
	 * the Hibernate table's columns. A null list or table is skipped, and false means neither
	 * source knows the name.
	 */
	private static boolean isTableColumn(TableAccessible tableAccessible, String column) {
		List<String> selectFields = tableAccessible.getSelectFields();
		if (selectFields != null) {
			for (String selectField : selectFields) {
				if (column.equalsIgnoreCase(selectField)) {
					return true;
				}
			}
		}
		Table table = tableAccessible.getTable();
		if (table != null) {
			for (Column tableColumn : table.getColumns()) {
				if (column.equalsIgnoreCase(tableColumn.getName())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Hibernate types used by createColumn, each pairing a Java type descriptor with a JDBC type:
	 * varchar strings here, then bigint longs, long varchar text and blob byte arrays.
	 */
	private static final BasicType<String> stringType = new BasicTypeImpl<String>(
		StringJavaType.INSTANCE,
		VarcharJdbcType.INSTANCE
	);
	
	private static final BasicType<Long> longType = new BasicTypeImpl<Long>(
		LongJavaType.INSTANCE,
		BigIntJdbcType.INSTANCE
	);
	
	private static final BasicType<String> textType = new BasicTypeImpl<String>(
		StringJavaType.INSTANCE,
		LongVarcharJdbcType.INSTANCE
	);
	
	private static final BasicType<Byte[]> bytesType = new BasicTypeImpl<Byte[]>(
		ByteArrayJavaType.INSTANCE, 
		BlobJdbcType.DEFAULT
	);
	
	/**
	 * Static members only; no instances.
	 */
	private AuditHelper() {}
}

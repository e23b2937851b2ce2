/*
 * Gathers package-private helpers for the audit package: a reflective handle on Hibernate's
 * private SimpleValue "type" field, two data mappers primed with the audit, definition and entity
 * classes, and small objects that turn DatabaseAuditProperties into settled values with defaults.
 * Mapper.initialize must run before the mappers are used, and it loads every class into both
 * mappers in the same order. AuditSimpleValue reads the type through the shared field and
 * setHibernateType writes it, so the two stay in step. The holder classes link a transaction
 * manager to its tables, each table to its columns and converters, and ColumnCandidate gathers
 * column attributes through chained setters.
 */
package net.alsazo.springboot.audit;

import jakarta.persistence.EnumType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.definition.DatabaseAuditDefinition;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.mapper.DataMapperImpl;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.hibernate.MappingException;
import org.hibernate.boot.spi.MetadataBuildingContext;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Table;
import org.hibernate.mapping.Value;
import org.hibernate.type.Type;

final class InternalClass {
	
	/**
	 * Shared by AuditSimpleValue.getType for reading and setHibernateType for writing; it is
	 * resolved once when the class loads and stays null if that lookup failed.
	 */
	private static final Field typeField; 
	
	// Constant	
	static final String CONTENT	= 	"content";
	
	static {
		Field field = null;
		// Any failure, such as the field being missing or access being refused, is swallowed, so
		// class loading never fails here; later reads through a null field end up as the
		// MappingException thrown by getType.
		try {
			field = SimpleValue.class.getDeclaredField("type");
			ObjectHelper.setAccessible(field, true);
		} catch (Exception e) {}
		typeField = field;
	}

	/**
	 * Not instantiable; only the static members and nested types are used.
	 */
	private InternalClass() {}
	
	static class Mapper {

		private Mapper() {}
		
		/**
		 * Two mappers built with opposite flags; loadDefault and loadObject always feed both, so
		 * each class known to one is known to the other.
		 */
		static final DataMapper nuller	= new DataMapperImpl(true);
		static final DataMapper nonull 	= new DataMapperImpl(false);
		
		/**
		 * Order matters: defaults go in first, then audit classes, then definition classes, then
		 * one new instance per audited entity. A null manager map skips the entity step, and a
		 * null table map or null EntityInfo skips just that manager or table. For example, two
		 * managers with three tables each add six entity instances, each loaded into both mappers.
		 * Any exception from InitMapper stops initialization and propagates.
		 */
		static void initialize(Map<String, TrxManagerAccessible> trxManagerAccessibles) 
		throws Exception {
			loadDefault();
			// From audit
			loadObject(new AuditAccessible.AuditField());
			loadObject(new AuditAccessible.AuditMember());
			loadObject(new AuditAccessible());
			loadObject(new AuditInfo());
			loadObject(new AuditObject());
			loadObject(new AuditRequest());
			// From definition
			loadObject(new DatabaseAuditProperties.Column());
			loadObject(new DatabaseAuditProperties.Enable());
			loadObject(new DatabaseAuditProperties.Generate());
			loadObject(new DatabaseAuditProperties.Length());
			loadObject(new DatabaseAuditProperties.Table());
			loadObject(new DatabaseAuditProperties());
			loadObject(new Where());
			loadObject(new Sql());
			loadObject(new DatabaseAuditDefinition());
			// From entity
			if (trxManagerAccessibles != null) {
				for (TrxManagerAccessible trxManagerAccessible : trxManagerAccessibles.values()) {
					Map<Class<?>, TableAccessible> tableAccessibles = trxManagerAccessible.getTableAccessibles();
					if (tableAccessibles != null) {
						for (TableAccessible tableAccessible : tableAccessibles.values()) {
							EntityInfo entityInfo = tableAccessible.getEntityInfo();
							if (entityInfo != null) {
								// A fresh instance is made only so InitMapper can inspect an
								// object of the entity type; it is not kept.
								Object object = entityInfo.createEntity();
								loadObject(object);
							}
						}
					}
				}
			}
		}
		
		private static void loadDefault() 
		throws Exception {
			InitMapper.loadDefault(nonull);
			InitMapper.loadDefault(nuller);
		}
		
		private static void loadObject(Object object) 
		throws Exception {
			InitMapper.loadObject(nonull, object);
			InitMapper.loadObject(nuller, object);
		}
	}
	
	/**
	 * SimpleValue whose getType returns whatever the private type field holds, whether set through
	 * setHibernateType or carried over by the copy constructor. The building context, table and
	 * original are only stored and handed on in copy. The building context is transient, so Java
	 * serialization leaves it out.
	 */
	static final class AuditSimpleValue extends SimpleValue {
		private transient MetadataBuildingContext buildingContext;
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
		 * Built from an existing value through SimpleValue's copying constructor; the building
		 * context and table stay null on this path, and the source is remembered as the original.
		 */
		public AuditSimpleValue(SimpleValue original) {
			super(original);
			this.original = original;
		}
		
		@Override
	    public Type getType() throws MappingException {
			try {
				// A null typeField or a failed read raises an exception here, which is rethrown as
				// MappingException so callers see Hibernate's own mapping error type.
				return (Type)typeField.get(this);
			} catch (Exception e) {
				throw new MappingException(e);
			}
		}
		
		@Override
		public Value copy() {
			// The copy is built from this instance, so its columns and type carry over, and keeps
			// the building context, table and original this instance was built with.
			AuditSimpleValue asv = new AuditSimpleValue(this);
			asv.buildingContext = buildingContext;
			asv.table = table;
			asv.original = original;
			return asv;
		}
	}
	
	/**
	 * Fixed key names shared within the package; the class cannot be instantiated.
	 */
	static final class Key {
		
		public static final String MANAGER 		= "manager";
		public static final String ENTITY 		= "entity";
		public static final String TYPE 		= "type";
		public static final String PAGE 		= "page";
		public static final String FILTERS 		= "filters";
		public static final String ORDERS 		= "orders";
		public static final String FIELD 		= "field";
		public static final String CONDITION 	= "condition";
		public static final String LOGICAL 		= "logical";
		public static final String VALUE 		= "value";
		public static final String VALUES 		= "values";
		
		private Key() {}
		
	}
	
	/**
	 * Fallback names: the prefix is used by ATable, and the column names are used by AColumn when
	 * the configured value is null or blank.
	 */
	static final class AName {
		
		private static final String PREFIX		= "audit_";
		private static final String ID			= "id_";
		private static final String TYPE		= "type_";
		private static final String REPLICA		= "replica_";
		private static final String AUDITOR		= "auditor_";
		private static final String ACTION		= "action_";
		private static final String INFO		= "info_";
		private static final String CONTENT		= "content_";
		private static final String BYTES		= "bytes_";
		private static final String ENTRY 		= "entry_";
	
		private AName() {}
	}
	
	/**
	 * Resolves the enable flags once. Audit, rowid and index are on unless explicitly set to
	 * FALSE, while any is off unless explicitly set to TRUE. For example, an Enable section with
	 * all values null gives audit, rowid and index true and any false. A missing Enable section is
	 * treated as a new, empty one.
	 */
	static class AEnable {
		private final boolean audit;
		private final boolean rowid;
		private final boolean index;
		private final boolean any;
		
		AEnable(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Enable enable = ObjectHelper.useOrDefault(properties.getEnable(), DatabaseAuditProperties.Enable::new);
			this.audit 	= !Boolean.FALSE.equals(enable.getAudit());
			this.rowid 	= !Boolean.FALSE.equals(enable.getRowid());
			this.index 	= !Boolean.FALSE.equals(enable.getIndex());
			this.any 	= Boolean.TRUE.equals(enable.getAny());
		}
		boolean isAudit() {
			return audit;
		}
		boolean isRowid() {
			return rowid;
		}
		boolean isIndex() {
			return index;
		}
		boolean isAny() {
			return any;
		}
	}
	
	static class ATable {
		private final String prefix;
		private final String suffix;
		
		ATable(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Table table = ObjectHelper.useOrDefault(properties.getTable(), DatabaseAuditProperties.Table::new);
			// A null or whitespace-only prefix becomes "audit_"; for example "  " trims to "" and
			// falls back, while " log_ " becomes "log_". The suffix is only trimmed and may stay
			// empty, because it has no fallback.
			String prefixValue = ObjectHelper.useOrDefault(table.getPrefix(), "").trim();
			prefixValue = ObjectHelper.useOrElse(!prefixValue.isEmpty(), prefixValue, AName.PREFIX);
			String suffixValue = ObjectHelper.useOrDefault(table.getSuffix(), "").trim();
			this.prefix	= prefixValue;
			this.suffix	= suffixValue;
		}	
		String getPrefix() {
			return prefix;
		}
		String getSuffix() {
			return suffix;
		}
	}
	
	static class AGenerate {
		private final boolean table;
		private final int threads;
		private final int maxPrecision;
		private final int maxScale;
		
		/**
		 * Each numeric setting must clear a floor, or its default is used. Max precision must be
		 * above 1 (default 1000), max scale above 0 (default 2) and threads above 1 (default 3).
		 * For example, threads 1 gives 3, threads 4 stays 4, and a null max scale gives 2. A null
		 * table setting becomes TRUE, which keeps the unboxing into the primitive field from
		 * failing.
		 */
		AGenerate(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Generate generate	= ObjectHelper.useOrDefault(properties.getGenerate(), DatabaseAuditProperties.Generate::new);
			Integer maxPrecisionValue 					= generate.getMaxPrecision();
			maxPrecisionValue 							= ObjectHelper.useOrElse(maxPrecisionValue != null && maxPrecisionValue > 1, maxPrecisionValue, 1000);
			Integer maxScaleValue 						= generate.getMaxScale();
			maxScaleValue 								= ObjectHelper.useOrElse(maxScaleValue != null && maxScaleValue > 0, maxScaleValue, 2);
			Boolean tableValue							= ObjectHelper.useOrDefault(generate.getTable(), Boolean.TRUE);
			Integer threadsValue	 					= generate.getThreads();
			threadsValue								= ObjectHelper.useOrElse(threadsValue != null && threadsValue > 1, threadsValue, 3);
			
			this.maxPrecision 							= maxPrecisionValue;
			this.maxScale								= maxScaleValue;
			this.table									= tableValue;
			this.threads 								= threadsValue;
		}	
		boolean isTable() {
			return table;
		}
		int getThreads() {
			return threads;
		}
		int getMaxPrecision() {
			return maxPrecision;
		}
		int getMaxScale() {
			return maxScale;
		}
	}
	
	static class AColumn {
		private final String id;
		private final String type;
		private final String replica;
		private final String auditor;
		private final String action;
		private final String info;
		private final String content;
		private final String bytes;
		private final String entry;
		
		/**
		 * Each configured column name is trimmed, and a null or blank name falls back to its AName
		 * default. For example, " rev " becomes "rev" and a null id becomes "id_". Names are used
		 * as given after trimming, so the fields are never null or empty.
		 */
		AColumn(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Column column = ObjectHelper.useOrDefault(properties.getColumn(), DatabaseAuditProperties.Column::new);
			
			String idValue 		= ObjectHelper.useOrDefault(column.getId(), "").trim();
			idValue				= ObjectHelper.useOrElse(!idValue.isEmpty(), idValue, AName.ID);
			
			String typeValue	= ObjectHelper.useOrDefault(column.getType(), "").trim();
			typeValue			= ObjectHelper.useOrElse(!typeValue.isEmpty(), typeValue, AName.TYPE);
			
			String replicaValue	= ObjectHelper.useOrDefault(column.getReplica(), "").trim();
			replicaValue		= ObjectHelper.useOrElse(!replicaValue.isEmpty(), replicaValue, AName.REPLICA);
			
			String auditorValue	= ObjectHelper.useOrDefault(column.getAuditor(), "").trim();
			auditorValue		= ObjectHelper.useOrElse(!auditorValue.isEmpty(), auditorValue, AName.AUDITOR);
			
			String actionValue	= ObjectHelper.useOrDefault(column.getAction(), "").trim();
			actionValue			= ObjectHelper.useOrElse(!actionValue.isEmpty(), actionValue, AName.ACTION);
			
			String infoValue	= ObjectHelper.useOrDefault(column.getInfo(), "").trim();
			infoValue			= ObjectHelper.useOrElse(!infoValue.isEmpty(), infoValue, AName.INFO);
			
			String contentValue	= ObjectHelper.useOrDefault(column.getContent(), "").trim();
			contentValue		= ObjectHelper.useOrElse(!contentValue.isEmpty(), contentValue, AName.CONTENT);
			
			String bytesValue	= ObjectHelper.useOrDefault(column.getBytes(), "").trim();
			bytesValue			= ObjectHelper.useOrElse(!bytesValue.isEmpty(), bytesValue, AName.BYTES);
			
			String entryValue 	= ObjectHelper.useOrDefault(column.getEntry(), "").trim();
			entryValue			= ObjectHelper.useOrElse(!entryValue.isEmpty(), entryValue, AName.ENTRY);
			
			this.id			 	= idValue;
			this.type		 	= typeValue;
			this.replica		= replicaValue;
			this.auditor  		= auditorValue;
			this.action  		= actionValue;
			this.info  			= infoValue;
			this.content  		= contentValue;
			this.bytes			= bytesValue;
			this.entry	 		= entryValue;
		}	
		String getId() {
			return id;
		}
		String getType() {
			return type;
		}
		String getReplica() {
			return replica;
		}
		String getAuditor() {
			return auditor;
		}
		String getAction() {
			return action;
		}
		String getInfo() {
			return info;
		}
		String getContent() {
			return content;
		}
		String getBytes() {
			return bytes;
		}
		String getEntry() {
			return entry;
		}
	}
	
	static class ALength {
		private final Integer id;
		private final Integer type;
		private final Integer action;
		private final Integer auditor;
		private final Integer info;
		
		/**
		 * Each length must be positive, or its default is used: id 128, type 512, action 32,
		 * auditor 512, info 2048. For example, an id length of 0 or null gives 128. The getters
		 * therefore never return null.
		 */
		ALength(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Length length = ObjectHelper.useOrDefault(properties.getLength(), DatabaseAuditProperties.Length::new);
			
			this.id			 	= ObjectHelper.useOrElse(length.getId() != null && length.getId() > 0, length.getId(), 128);
			this.type		 	= ObjectHelper.useOrElse(length.getType() != null && length.getType() > 0, length.getType(), 512);
			this.action  		= ObjectHelper.useOrElse(length.getAction() != null && length.getAction() > 0, length.getAction(), 32);
			this.auditor  		= ObjectHelper.useOrElse(length.getAuditor() != null && length.getAuditor() > 0, length.getAuditor(), 512);
			this.info  			= ObjectHelper.useOrElse(length.getInfo() != null && length.getInfo() > 0, length.getInfo(), 2048);
		}	
		Integer getId() {
			return id;
		}
		Integer getType() {
			return type;
		}
		Integer getAction() {
			return action;
		}
		Integer getAuditor() {
			return auditor;
		}
		Integer getInfo() {
			return info;
		}
	}
	
	/**
	 * Mutable holder for one transaction manager and its audit setup. Mapper.initialize reads its
	 * table map, which is keyed by entity class, and tolerates that map being null.
	 */
	static class TrxManagerAccessible {
		private String auditIdentifier;
		private TrxManagerInfo trxManagerInfo;
		private EntityIntegrator auditIntegrator;
		private Map<Class<?>, TableAccessible> tableAccessibles;
		void setAuditIdentifier(String auditIdentifier) {
			this.auditIdentifier = auditIdentifier;
		}
		void setTrxManagerInfo(TrxManagerInfo trxManagerInfo) {
			this.trxManagerInfo = trxManagerInfo;
		}
		void setAuditIntegrator(EntityIntegrator auditIntegrator) {
			this.auditIntegrator = auditIntegrator;
		}
		void setTableAccessibles(Map<Class<?>, TableAccessible> tableAccessibles) {
			this.tableAccessibles = tableAccessibles;
		}
		String getAuditIdentifier() {
			return auditIdentifier;
		}
		TrxManagerInfo getTrxManagerInfo() {
			return trxManagerInfo;
		}
		EntityIntegrator getAuditIntegrator() {
			return auditIntegrator;
		}
		Map<Class<?>, TableAccessible> getTableAccessibles() {
			return tableAccessibles;
		}
	}
	
	/**
	 * Mutable holder for one audited table: the Hibernate table, the entity info, the columns
	 * under string keys, the native select, the insert and select SQL, and the resolved column
	 * names. Mapper.initialize uses only the entity info, and a null value there is skipped.
	 */
	static class TableAccessible {
		private EntityIntegrator 					auditIntegrator;
		private Table 								table;
		private EntityInfo 							entityInfo;
		private Map<String, ColumnAccessible> 		columnAccessibles;
		private EntityNative.Select 				select;
		private String 								sqlInsert;
		private String 								sqlSelect;
		private AColumn 							columnName;
		
		void setAuditIntegrator(EntityIntegrator auditIntegrator) {
			this.auditIntegrator = auditIntegrator;
		}
		void setTable(Table table) {
			this.table = table;
		}
		void setEntityInfo(EntityInfo entityInfo) {
			this.entityInfo = entityInfo;
		}
		void setColumnAccessibles(Map<String, ColumnAccessible> columnAccessibles) {
			this.columnAccessibles = columnAccessibles;
		}
		void setSelect(EntityNative.Select select) {
			this.select = select;
		}
		void setSqlInsert(String sqlInsert) {
			this.sqlInsert = sqlInsert;
		}
		void setSqlSelect(String sqlSelect) {
			this.sqlSelect = sqlSelect;
		}
		void setColumnName(AColumn columnName) {
			this.columnName = columnName;
		}
		EntityIntegrator getAuditIntegrator() {
			return auditIntegrator;
		}
		Table getTable() {
			return table;
		}
		EntityInfo getEntityInfo() {
			return entityInfo;
		}
		Map<String, ColumnAccessible> getColumnAccessibles() {
			return columnAccessibles;
		}
		EntityNative.Select getSelect() {
			return select;
		}
		String getSqlInsert() {
			return sqlInsert;
		}
		String getSqlSelect() {
			return sqlSelect;
		}
		AColumn getColumnName() {
			return columnName;
		}
	}
	
	/**
	 * Immutable pairing of a Hibernate column with the converter for its values. The second
	 * factory builds the converter from the type, format, enum type and serializer through
	 * Converter.of.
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
		static ColumnAccessible of(Column column, Class<?> type, String format, EnumType enumType, BinarySerializer binarySerializer) {
			return new ColumnAccessible(column, Converter.of(type, format, enumType, binarySerializer));
		}
		Column getColumn() {
			return column;
		}
		Converter getConverter() {
			return converter;
		}
	}
	
	/**
	 * Mutable pair of insert and select SQL strings; both are null until set.
	 */
	static class Sql {
		private String insert;
		private String select;
		void setInsert(String insert) {
			this.insert = insert;
		}
		void setSelect(String select) {
			this.select = select;
		}
		String getInsert() {
			return insert;
		}
		String getSelect() {
			return select;
		}
	}
	
	/**
	 * Starts with an empty query and an empty, mutable parameter list, so the getters return
	 * non-null values until a setter stores null.
	 */
	static class Where {
		private String query = "";
		private List<EntityNative.Parameter> parameters = new ArrayList<>();
		void setQuery(String query) {
			this.query = query;
		}
		void setParameters(List<EntityNative.Parameter> parameters) {
			this.parameters = parameters;
		}
		String getQuery() {
			return query;
		}
		List<EntityNative.Parameter> getParameters() {
			return parameters;
		}
	}
	
	/**
	 * Gathers the attributes of a column before it is built; each setter returns this so calls can
	 * be chained. The boxed types leave unset attributes as null, so a missing value can be told
	 * apart from a zero or false.
	 */
	static class ColumnCandidate {
		private MetadataBuildingContext metadataBuildingContext;
		private Table table;
		private Class<? extends Serializable> javaType;
		private Type hibernateType;
		
		private String name;
		private Integer length;
		private Boolean nullable;
		private Integer scale;
		private Boolean unique;
		private Integer precision;
		
		ColumnCandidate setMetadataBuildingContext(MetadataBuildingContext metadataBuildingContext) {
			this.metadataBuildingContext = metadataBuildingContext;
			return this;
		}
		ColumnCandidate setTable(Table table) {
			this.table = table;
			return this;
		}
		ColumnCandidate setJavaType(Class<? extends Serializable> javaType) {
			this.javaType = javaType;
			return this;
		}
		ColumnCandidate setHibernateType(Type hibernateType) {
			this.hibernateType = hibernateType;
			return this;
		}
		ColumnCandidate setName(String name) {
			this.name = name;
			return this;
		}
		ColumnCandidate setLength(Integer length) {
			this.length = length;
			return this;
		}
		ColumnCandidate setNullable(Boolean nullable) {
			this.nullable = nullable;
			return this;
		}
		ColumnCandidate setScale(Integer scale) {
			this.scale = scale;
			return this;
		}
		ColumnCandidate setUnique(Boolean unique) {
			this.unique = unique;
			return this;
		}
		ColumnCandidate setPrecision(Integer precision) {
			this.precision = precision;
			return this;
		}
		
		MetadataBuildingContext getMetadataBuildingContext() {
			return metadataBuildingContext;
		}
		Table getTable() {
			return table;
		}
		Class<? extends Serializable> getJavaType() {
			return javaType;
		}
		Type getHibernateType() {
			return hibernateType;
		}
		String getName() {
			return name;
		}
		Integer getLength() {
			return length;
		}
		Boolean getNullable() {
			return nullable;
		}
		Integer getScale() {
			return scale;
		}
		Boolean getUnique() {
			return unique;
		}
		Integer getPrecision() {
			return precision;
		}
	}
	
	/**
	 * Writes the type into the value's private field through the shared reflective handle; this is
	 * the counterpart of AuditSimpleValue.getType, which reads the same field.
	 */
	static void setHibernateType(SimpleValue simpleValue, Type type) {
		ObjectHelper.setFieldValue(typeField, simpleValue, type);
	}
}

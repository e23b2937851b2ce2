/*
 * Holds package-private helpers for the audit feature: a reflective way to store a Hibernate type
 * inside a SimpleValue, two data mappers preloaded with the audit classes and each audited entity,
 * and holders that turn DatabaseAuditProperties into final settings with defaults. The AEnable,
 * ATable, AGenerate, AColumn and ALength holders each read one section of the properties, use a
 * freshly built empty section when that section is null, and keep the resolved values.
 * TrxManagerAccessible holds TableAccessible entries, which hold ColumnAccessible entries, and
 * Mapper.initialize walks that tree to register entity instances. ColumnCandidate collects column
 * attributes through chainable setters.
 */
package net.alsazo.springboot.audit;

import jakarta.persistence.EnumType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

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
	 * Resolved once when the class loads; if the lookup fails it stays null, and a later
	 * typeField.get throws NullPointerException, which AuditSimpleValue.getType wraps in a
	 * MappingException.
	 */
	private static final Field typeField;
	
	static {
		Field field = null;
		try {
			// getDeclaredField finds only fields declared on SimpleValue itself, and the field is
			// made accessible so reflection can read and write it whatever its declared access.
			field = SimpleValue.class.getDeclaredField("type");
			ObjectHelper.setAccessible(field, true);
		} catch (Exception ignore) {}
		typeField = field;
	}
	
	/**
	 * Writes the type straight into the SimpleValue's field without calling a setter;
	 * AuditSimpleValue.getType reads back the same field.
	 */
	static void setHibernateType(SimpleValue simpleValue, Type type) {
		ObjectHelper.setFieldValue(typeField, simpleValue, type);		
	}
	
	private InternalClass() {}
	
	static final String CONTENT = "content";
	
	static class Mapper {
	
		private Mapper() {}
		
		/**
		 * The two mappers differ only in the constructor flag, and every class is loaded into both
		 * so that either one can be used afterwards.
		 */
		static final DataMapper nuller	= new DataMapperImpl(true);		
		static final DataMapper nonull	= new DataMapperImpl(false);
		
		/**
		 * Loads the defaults first, then the audit's own model and configuration classes, then one
		 * new instance of each table's entity. A null manager map, a null table map or a null
		 * EntityInfo is skipped rather than failing.
		 */
		static void initialize(Map<String, TrxManagerAccessible> trxManagerAccessibles) throws Exception {
			loadDefault();			
			loadObject(new AuditAccessible.AuditField());
			loadObject(new AuditAccessible.AuditMember());
			loadObject(new AuditAccessible());
			
			loadObject(new AuditInfo());
			loadObject(new AuditObject());
			loadObject(new AuditRequest());
			
			loadObject(new DatabaseAuditProperties.Column());
			loadObject(new DatabaseAuditProperties.Enable());
			loadObject(new DatabaseAuditProperties.Generate());
			loadObject(new DatabaseAuditProperties.Length());
			loadObject(new DatabaseAuditProperties.Table());
			loadObject(new DatabaseAuditProperties());
			
			loadObject(new Where());
			loadObject(new Sql());
			
			loadObject(new DatabaseAuditDefinition());
			
			if (trxManagerAccessibles != null) {
				for (TrxManagerAccessible trxManagerAccessible : trxManagerAccessibles.values()) {
					Map<Class<?>, TableAccessible> tableAccessibles = trxManagerAccessible.getTableAccessibles();
					if (tableAccessibles != null) {
						for (TableAccessible tableAccessible : tableAccessibles.values()) {
							EntityInfo entityInfo = tableAccessible.getEntityInfo();
							if (entityInfo != null) {
								// A fresh entity is created only to hand an instance to the
								// mappers; an entity that appears under two managers is loaded
								// twice.
								Object object = entityInfo.createEntity();
								loadObject(object);
							}
						}
					}
				}
			}
		}
		
		/**
		 * Both mappers receive the same calls in the same order, which keeps them in step.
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
	 * SimpleValue subclass whose copy carries this instance's columns and type, and whose type is
	 * read from the reflected field.
	 */
	static final class AuditSimpleValue extends SimpleValue {
		
		/**
		 * Only copy reads these three fields, and it passes them on to the new instance.
		 */
		private transient MetadataBuildingContext buildingContext;
		
		private Table table;
		
		private SimpleValue original;
		
		public AuditSimpleValue(MetadataBuildingContext buildingContext) {
			super(buildingContext);
			this.buildingContext = buildingContext;
		}
		
		public AuditSimpleValue(
			MetadataBuildingContext buildingContext,
			Table table
		) {
			super(
				buildingContext,
				table
			);
			this.buildingContext = buildingContext;
			this.table = table;
		}
		
		/**
		 * When called from copy, original is first set to the source instance and then overwritten
		 * with the source's own original. So if a.original is s, b = a.copy() ends with b.original
		 * equal to s, not a.
		 */
		public AuditSimpleValue(SimpleValue original) {
			super(original);
			this.original = original;
		}
		
		/**
		 * Returns whatever is stored in the reflected field, including a type written through
		 * setHibernateType, instead of resolving the type through the superclass. A null stored
		 * value is returned as null.
		 */
		@Override
		public Type getType() throws MappingException {
			try {
				return (Type)InternalClass.typeField.get(this);
			} catch (Exception e) {
				throw new MappingException(e);
			}
		}
		
		/**
		 * Builds the copy from this instance, so its columns and type carry over, and keeps the
		 * building context, table and original this instance was built with.
		 */
		public Value copy() {
			AuditSimpleValue asv = new AuditSimpleValue(this);
			asv.buildingContext = buildingContext;
			asv.table = table;
			asv.original = original;
			return asv;
		}
		
	}
	
	static final class Key {
		
		public static final String MANAGER		= "manager";
		public static final String ENTITY		= "entity";
		public static final String TYPE			= "type";
		public static final String PAGE			= "page";
		public static final String FILTERS		= "filters";
		public static final String ORDERS		= "orders";
		public static final String FIELD		= "field";
		public static final String CONDITION	= "condition";
		public static final String LOGICAL		= "logical";
		public static final String VALUE		= "value";
		public static final String VALUES		= "values";
		
		private Key() {}
	}
	
	static final class AName {
		
		/**
		 * PREFIX is ATable's default table prefix, and the other constants are AColumn's default
		 * column names.
		 */
		private static final String PREFIX 		= "audit_";
		
		private static final String ID 			= "id_";
		private static final String TYPE 		= "type_";
		private static final String REPLICA 	= "replica_";
		private static final String AUDITOR 	= "auditor_";
		private static final String ACTION 		= "action_";
		private static final String INFO 		= "info_";
		private static final String CONTENT 	= "content_";
		private static final String BYTES 		= "bytes_";
		private static final String ENTRY 		= "entry_";
		
		private AName() {}
	}
	
	@Getter(AccessLevel.PACKAGE)
	static class AEnable {
		
		private final boolean audit;
		private final boolean rowid;
		private final boolean index;
		private final boolean any;
		
		AEnable(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Enable config = ObjectHelper.useOrDefault(properties.getEnable(), DatabaseAuditProperties.Enable::new);
			
			// A null or unset flag counts as enabled for audit, rowid and index, while any is
			// turned on only by an explicit TRUE. For example, getAudit() returning null gives
			// audit = true, but getAny() returning null gives any = false.
			audit 	= !Boolean.FALSE.equals(config.getAudit());
			rowid 	= !Boolean.FALSE.equals(config.getRowid());
			index 	= !Boolean.FALSE.equals(config.getIndex());
			any 	= Boolean.TRUE.equals(config.getAny());
		}
		
	}
	
	@Getter(AccessLevel.PACKAGE)
	static class ATable {
		
		private final String prefix;
		private final String suffix;
		
		ATable(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Table config = ObjectHelper.useOrDefault(properties.getTable(), DatabaseAuditProperties.Table::new);
			
			// Prefix
			String prefix = ObjectHelper.useOrDefault(config.getPrefix(), "").trim();
			// A null or blank prefix falls back to "audit_"; for example "  " trims to "" and
			// becomes "audit_". The suffix has no default and stays "" when unset.
			prefix = ObjectHelper.useOrElse(!prefix.isEmpty(), prefix, AName.PREFIX);
			// Suffix
			String suffix = ObjectHelper.useOrDefault(config.getSuffix(), "").trim();
			
			this.prefix = prefix;
			this.suffix = suffix;
		}
		
	}
	
	@Getter(AccessLevel.PACKAGE)
	static class AGenerate {
		
		private final boolean table;
		
		private final int threads;
		private final int maxPrecision;
		private final int maxScale;
		
		AGenerate(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Generate config = ObjectHelper.useOrDefault(properties.getGenerate(), DatabaseAuditProperties.Generate::new);			

			// Max precision
			Integer maxPrecision = config.getMaxPrecision();
			// The value is kept only when it is above 1, so 1 or 0 become 1000. Likewise maxScale
			// must be above 0 or it becomes 2, and threads must be above 1 or it becomes 3, so 1
			// thread becomes 3. table defaults to true only when null, so an explicit false is
			// kept.
			maxPrecision = ObjectHelper.useOrElse(maxPrecision != null && maxPrecision > 1, maxPrecision, 1000);
			// Max scale
			Integer maxScale = config.getMaxScale();
			maxScale = ObjectHelper.useOrElse(maxScale != null && maxScale > 0, maxScale, 2);
			// Table, default: true
			Boolean table = ObjectHelper.useOrDefault(config.getTable(), Boolean.TRUE);
			// Threads
			Integer threads = config.getThreads();
			threads = ObjectHelper.useOrElse(threads != null && threads > 1, threads, 3);
			
			this.maxPrecision 	= maxPrecision;
			this.maxScale 		= maxScale;
			this.table			= table;
			this.threads 		= threads;
		}
		
	}
	
	@Getter(AccessLevel.PACKAGE)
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
		
		AColumn(DatabaseAuditProperties properties) {
			DatabaseAuditProperties.Column config = ObjectHelper.useOrDefault(properties.getColumn(), DatabaseAuditProperties.Column::new);
			
			// ID
			String id = ObjectHelper.useOrDefault(config.getId(), "").trim();
			// Each name is trimmed and replaced by its default when empty; for example " my_id "
			// becomes "my_id", and null or "   " becomes "id_". The same rule applies to each
			// column below.
			id = ObjectHelper.useOrElse(!id.isEmpty(), id, AName.ID);
			this.id = id;
			// Type
			String type = ObjectHelper.useOrDefault(config.getType(), "").trim();
			type = ObjectHelper.useOrElse(!type.isEmpty(), type, AName.TYPE);
			this.type = type;
			// Replica
			String replica = ObjectHelper.useOrDefault(config.getReplica(), "").trim();
			replica = ObjectHelper.useOrElse(!replica.isEmpty(), replica, AName.REPLICA);
			this.replica = replica;
			// Auditor
			String auditor = ObjectHelper.useOrDefault(config.getAuditor(), "").trim();
			auditor = ObjectHelper.useOrElse(!auditor.isEmpty(), auditor, AName.AUDITOR);
			this.auditor = auditor;
			// Action
			String action = ObjectHelper.useOrDefault(config.getAction(), "").trim();
			action = ObjectHelper.useOrElse(!action.isEmpty(), action, AName.ACTION);
			this.action = action;
			// Info
			String info = ObjectHelper.useOrDefault(config.getInfo(), "").trim();
			info = ObjectHelper.useOrElse(!info.isEmpty(), info, AName.INFO);
			this.info = info;			
			// Content
			String content = ObjectHelper.useOrDefault(config.getContent(), "").trim();
			content = ObjectHelper.useOrElse(!content.isEmpty(), content, AName.CONTENT);
			this.content = content;
			// Bytes
			String bytes = ObjectHelper.useOrDefault(config.getBytes(), "").trim();
			bytes = ObjectHelper.useOrElse(!bytes.isEmpty(), bytes, AName.BYTES);
			this.bytes = bytes;
			// Entry
			String entry = ObjectHelper.useOrDefault(config.getEntry(), "").trim();
			entry = ObjectHelper.useOrElse(!entry.isEmpty(), entry, AName.ENTRY);
			this.entry = entry;
		}
		
	}
	
	@Getter(AccessLevel.PACKAGE)
	static class ALength {

		private final Integer id;
		private final Integer type;		
		private final Integer action;
		private final Integer auditor;
		private final Integer info;
		
		ALength(DatabaseAuditProperties properties) {
			// Each length is kept only when it is positive; otherwise id gets 128, type 512,
			// action 32, auditor 512 and info 2048. For example, a configured id of 0 gives 128.
			DatabaseAuditProperties.Length config = ObjectHelper.useOrDefault(properties.getLength(), DatabaseAuditProperties.Length::new);
			
			// ID
			id = ObjectHelper.useOrElse(
				config.getId() != null && config.getId() > 0, 
				config.getId(), 
				128
			);
			// Type
			type = ObjectHelper.useOrElse(
				config.getType() != null && config.getType() > 0, 
				config.getType(), 
				512
			);
			// Action
			action = ObjectHelper.useOrElse(
				config.getAction() != null && config.getAction() > 0,
				config.getAction(),
				32
			);
			// Auditor
			auditor = ObjectHelper.useOrElse(
				config.getAuditor() != null && config.getAuditor() > 0,
				config.getAuditor(),
				512
			);
			// Info
			info = ObjectHelper.useOrElse(
				config.getInfo() != null && config.getInfo() > 0,
				config.getInfo(),
				2048
			);			
		}
		
	}
	
	@Getter(AccessLevel.PACKAGE)
	@Setter(AccessLevel.PACKAGE)
	static class TrxManagerAccessible {
		
		private String auditIdentifier;
		private TrxManagerInfo trxManagerInfo;
		private EntityIntegrator auditIntegrator;
		/**
		 * Keyed by entity class; Mapper.initialize reads each entry's EntityInfo to create an
		 * instance.
		 */
		private Map<Class<?>, TableAccessible> tableAccessibles;		
	}
	
	@Getter(AccessLevel.PACKAGE)
	@Setter(AccessLevel.PACKAGE)
	static class TableAccessible {
			
		private EntityIntegrator auditIntegrator;
		private Table table;
		private EntityInfo entityInfo;
		/**
		 * Keyed by string; each entry pairs a Hibernate Column with the Converter for its values.
		 */
		private Map<String, ColumnAccessible> columnAccessibles;
		private EntityNative.Select select;
		private String sqlInsert;	
		private String sqlSelect;
		private AColumn columnName;
	}
	
	@Getter(AccessLevel.PACKAGE)
	static class ColumnAccessible {
		
		private final Column column;
		private final Converter converter;
		
		private ColumnAccessible(Column column, Converter converter) {
			this.column 	= column;
			this.converter	= converter;			
		}
		
		static ColumnAccessible of(Column column, Converter converter) {
			return new ColumnAccessible(column, converter);
		}
		
		/**
		 * Builds the Converter through Converter.of from the Java type, format, enum type and
		 * binary serializer, then wraps it with the column.
		 */
		static ColumnAccessible of(
			Column column,
			Class<?> type, 
			String format, 
			EnumType enumType, 
			BinarySerializer binarySerializer
		) {
			return new ColumnAccessible(
				column, 
				Converter.of(type, format, enumType, binarySerializer)
			);
		}
		
	}
	
	@Getter(AccessLevel.PACKAGE)
	@Setter(AccessLevel.PACKAGE)
	static class Where {
		/**
		 * Starts with an empty query and an empty mutable list, so neither is null unless a setter
		 * puts null there.
		 */
		private String query = "";
		private List<EntityNative.Parameter> parameters = new ArrayList<>();		
	}
	
	@Getter(AccessLevel.PACKAGE)
	static class Sql {
		/**
		 * Getters come from the class annotation; each field has its own package-level setter.
		 */
		@Setter(AccessLevel.PACKAGE)
		private String insert;
		@Setter(AccessLevel.PACKAGE)
		private String select;
		
	}
	
	@Getter(AccessLevel.PACKAGE)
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
		
		/**
		 * Each setter returns this, so calls chain, for example new
		 * ColumnCandidate().setName("x").setLength(10). Fields start null and no value is checked.
		 */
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
		
	}	
	
}

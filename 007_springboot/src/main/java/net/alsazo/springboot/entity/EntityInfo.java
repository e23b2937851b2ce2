/*
 * Builds reflective metadata for one entity class and uses it to copy, clear and convert field
 * values on instances of that class. The constructor walks the class and each superclass, lets
 * populate() sort every usable field into name-keyed maps (columns, lazy relations, transients,
 * custom annotations, ids), then derives the id kind from the id fields it found. An @EmbeddedId
 * field makes the constructor build a nested EntityInfo for the id class, whose parentInfo points
 * back here. prepare() is a separate later step that attaches a Converter to every field, so it
 * must run after construction and before anything that relies on converters.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinColumns;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Transient;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.annotation.Crud;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.converter.EntityConverter;
import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.mapping.Table;

public class EntityInfo {
	
	/**
	 * Annotation types left out of annotationFields, together with everything in the
	 * jakarta.persistence package.
	 */
	private static final List<Class<?>> FIELD_ANNOTATIONS = Arrays.asList(GenericGenerator.class);
	
	/**
	 * Shared with nested embedded-id infos and consulted by prepare(); it may be null, in which
	 * case no Hibernate table or columns are resolved.
	 */
	@JsonIgnore
	private final TrxManagerInfo trxManagerInfo;
	private final Class<?> entityClass;
	private final String tableName;
	private final String tableSchema;
	private final String crudName;
	private final boolean isEntity;
	private final Map<String, Field> fieldTransients;
	/**
	 * Keyed by Java field name; a superclass field with the same name as a subclass field replaces
	 * the subclass entry, because superclasses are scanned later.
	 */
	private final Map<String, FieldInfo> fieldInfos;
	/**
	 * Keyed by column name and also by its lower-case form, so a column "UserId" can be found as
	 * "UserId" or "userid".
	 */
	private final Map<String, FieldInfo> columnInfos;
	private final Map<String, FieldInfo> lazyObjectFields;
	private final Map<String, FieldInfo> lazyCollectionFields;
	/**
	 * Names of fields whose column or join column is declared unique, plus the id field when there
	 * is exactly one.
	 */
	private final Set<String> uniqueFields;
	/**
	 * For each non-JPA annotation type, the names of fields carrying it on the field or on its
	 * getter.
	 */
	private final Map<Class<? extends Annotation>, Set<String>> annotationFields;
	private final IdInfo idInfo;
	/**
	 * Hibernate mapping table found through the manager's integrator; null without a manager or
	 * when no table matches the name.
	 */
	private final Table table;
	
	@JsonIgnore
	private EntityInfo parentInfo;
	
	@SuppressWarnings("deprecation")
	public EntityInfo(final TrxManagerInfo trxManagerInfo, final Class<?> entityClass) throws Exception {
		Entity annotEntity = entityClass.getAnnotation(Entity.class);
		boolean isEntityEi = (annotEntity != null);
		// Empty strings rather than null, so a class without @Table gets an empty name and schema.
		String tableSchemaEi = "";
		String tableNameEi = "";
		jakarta.persistence.Table annotTable = entityClass.getAnnotation(jakarta.persistence.Table.class);
		if (annotTable != null) {
			tableNameEi = annotTable.name();
			tableSchemaEi = annotTable.schema();
		}
		Table tableEi = null;
		if (trxManagerInfo != null) {
			// The schema recorded in the Hibernate mapping overrides the one from @Table whenever
			// the mapping gives one.
			tableEi = EntityHelper.findTable(trxManagerInfo.getIntegrator(), tableNameEi);
			if (tableEi != null && tableEi.getSchema() != null) {
				tableSchemaEi = tableEi.getSchema();
			}
		}
		// populate() reads the table to resolve columns and passes the manager on to an embedded
		// id, so both must be set before fields are scanned
		this.table = tableEi;
		this.trxManagerInfo = trxManagerInfo;
		String crudNameEi = null;
		Crud annotCrud = entityClass.getAnnotation(Crud.class);
		// A crud name exists only when @Crud is present and enabled; a blank name falls back to
		// the simple class name, so a class Order with @Crud(name = " ") gets "Order".
		if (annotCrud != null && annotCrud.enable()) {
			crudNameEi = annotCrud.name().trim();
			if (crudNameEi.isEmpty()) {
				crudNameEi = entityClass.getSimpleName();
			}
		}
		
		Map<String, Field> fieldTransientsEi = new HashMap<String, Field>();
		Map<String, FieldInfo> fieldInfosEi = new HashMap<String, FieldInfo>();
		Map<String, FieldInfo> columnInfosEi = new HashMap<String, FieldInfo>();
		Map<String, FieldInfo> lazyObjectFieldsEi = new HashMap<String, FieldInfo>();
		Map<String, FieldInfo> lazyCollectionFieldsEi = new HashMap<String, FieldInfo>();
		Map<Class<? extends Annotation>, Set<String>> annotationFieldsEi = new HashMap<Class<? extends Annotation>, Set<String>>();
		Set<String> uniqueFieldsEi = new HashSet<String>();
		Set<String> idFields = new HashSet<String>();
		
		EntityInfo embeddedEntityInfo = null;
		Class<?> theClass = entityClass;
		// The subclass is scanned first, then each superclass, until getSuperclass() returns null.
		while (theClass != null) {
			Field[] fields = theClass.getDeclaredFields();
			for (Field field : fields) {
				// Static, final, transient, volatile and similar fields are never mapped.
				if (Modifier.isStatic(field.getModifiers()) ||
					Modifier.isAbstract(field.getModifiers()) ||
					Modifier.isFinal(field.getModifiers()) ||
					Modifier.isNative(field.getModifiers()) ||
					Modifier.isTransient(field.getModifiers()) ||
					Modifier.isVolatile(field.getModifiers())
				) {
					continue;
				}
				boolean canPopulate = false;
				// A private field counts only if its class exposes a public no-argument getX
				// method, which getMethod also finds when inherited; for field "name" the lookup
				// is "getName".
				if (Modifier.isPrivate(field.getModifiers())) {
					// METHOD GETTER (field harus punya get method)
					String fieldName = field.getName();
					String methodName = fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1);
					try {
						theClass.getMethod("get" + methodName);
						canPopulate = true;
					} catch (Exception ex) {BeanUtil.nothing(); } // ignore
				} else if (Modifier.isPublic(field.getModifiers())) {
					canPopulate = true;
				} else {
					BeanUtil.nothing(); // Protected dan Package tak perlu diproses
				}
				if (!canPopulate) {
					continue;
				}
				// populate() fills the working maps passed in and returns a nested EntityInfo only
				// for an @EmbeddedId field.
				EntityInfo idEmbeddedInfo = populate(
					field, 
					fieldTransientsEi, 
					fieldInfosEi, 
					columnInfosEi, 
					lazyObjectFieldsEi, 
					lazyCollectionFieldsEi, 
					idFields, 
					uniqueFieldsEi,
					annotationFieldsEi
				);
				// If more than one embedded id is found, the last one scanned is kept.
				if (idEmbeddedInfo != null) {
					embeddedEntityInfo = idEmbeddedInfo;
				}
			}
			theClass = theClass.getSuperclass();
		}
		
		// Id kind: several id fields give COMPOSITE, one field gives EMBEDDED or STANDARD
		// depending on whether it was an @EmbeddedId, and none gives NONE.
		IdInfo idInfoEi = new IdInfo();
		idInfoEi.setFields(idFields);
		if (idFields.size() > 1) {
			idInfoEi.setIdType(EntityIdType.COMPOSITE);
		} else if (idFields.size() == 1) {
			// A lone id field is also treated as unique.
			uniqueFieldsEi.add(idFields.iterator().next());
			if (embeddedEntityInfo != null) {
				idInfoEi.setEmbeddedEntityInfo(embeddedEntityInfo);
				idInfoEi.setIdType(EntityIdType.EMBEDDED);
			} else {
				idInfoEi.setIdType(EntityIdType.STANDARD);
				FieldInfo field = fieldInfosEi.get(idFields.iterator().next());
				// Generator settings are recorded only for a STANDARD id, read from the id field's
				// FieldInfo.
				GeneratedValue generatedValue = field.getAnnotation(GeneratedValue.class);
				GenericGenerator genericGenerator = field.getAnnotation(GenericGenerator.class);
				idInfoEi.setGeneratedValue(generatedValue);
				idInfoEi.setGenericGenerator(genericGenerator);
			}
		} else {
			idInfoEi.setIdType(EntityIdType.NONE);
		}
		
		this.idInfo = idInfoEi;
		// Maps and sets are wrapped as unmodifiable only after scanning, because populate() writes
		// into the mutable versions.
		this.uniqueFields = Collections.unmodifiableSet(uniqueFieldsEi);
		this.fieldTransients = Collections.unmodifiableMap(fieldTransientsEi);
		this.fieldInfos = Collections.unmodifiableMap(fieldInfosEi);
		this.lazyObjectFields = Collections.unmodifiableMap(lazyObjectFieldsEi);
		this.lazyCollectionFields = Collections.unmodifiableMap(lazyCollectionFieldsEi);
		this.columnInfos = Collections.unmodifiableMap(columnInfosEi);
		this.annotationFields = Collections.unmodifiableMap(annotationFieldsEi);
		this.entityClass = entityClass;
		this.tableName = tableNameEi;
		this.tableSchema = tableSchemaEi;
		this.isEntity = isEntityEi;
		this.crudName = crudNameEi;
	}
	
	public TrxManagerInfo getTrxManagerInfo() {
		return trxManagerInfo;
	}
	
	public Class<?> getEntityClass() {
		return entityClass;
	}
	
	/**
	 * Looks only at annotations on the class itself, not at field annotations.
	 */
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		return entityClass.getAnnotation(annotationClass);
	}
	
	public <T extends Annotation> T[] getAnnotationsByType(Class<T> annotationClass) {
		return entityClass.getAnnotationsByType(annotationClass);
	}
	
	public Annotation[] getAnnotations() {
		return entityClass.getAnnotations();
	}
	
	/**
	 * Returns null rather than an empty set when no scanned field has the given annotation type.
	 */
	public Set<String> getAnnotationFields(Class<? extends Annotation> annotationClass) {
		return annotationFields.get(annotationClass);
	}
	
	public String getTableName() {
		return tableName;
	}
	
	public String getTableSchema() {
		return tableSchema;
	}
	
	public Table getTable() {
		return table;
	}
	
	public boolean isEntity() {
		return isEntity;
	}
	
	public Field getFieldTransient(String name) {
		return fieldTransients.get(name);
	}
	
	/**
	 * The returned key sets are views of unmodifiable maps, so callers cannot change them.
	 */
	public Set<String> getFieldTransientNames() {
		return fieldTransients.keySet();
	}
	
	public FieldInfo getFieldInfo(final String name) {
		return fieldInfos.get(name);
	}
	
	public Set<String> getFieldInfoNames() {
		return fieldInfos.keySet();
	}
	
	public FieldInfo getColumnInfo(String name) {
		return columnInfos.get(name);
	}
	
	public Set<String> getColumnInfoNames() {
		return columnInfos.keySet();
	}
	
	/**
	 * Filled by populate() with to-one relations whose fetch type is LAZY.
	 */
	public Map<String, FieldInfo> getLazyObjectFields() {
		return lazyObjectFields;
	}
	
	public Map<String, FieldInfo> getLazyCollectionFields() {
		return lazyCollectionFields;
	}
	
	public boolean isUniqueField(String field) {
		return uniqueFields.contains(field);
	}
	
	public IdInfo getIdInfo() {
		return idInfo;
	}
	
	public EntityInfo getParentInfo() {
		return parentInfo;
	}
	
	public String getCrudName() {
		return crudName;
	}
	
	/**
	 * Delegates to EntityHelper with this metadata and returns this so calls can be chained.
	 */
	public EntityInfo loadLazy(final Object object, final List<String> tobeLoadFields) {
		EntityHelper.loadLazy(object, this, tobeLoadFields);
		return this;
	}
	
	/**
	 * Sets every lazy collection field to null on an instance of this entity class; a null object
	 * or one of an unrelated class is left as it is without error.
	 */
	public EntityInfo nullLazyCollection(final Object object) {
		if (object != null && entityClass.isAssignableFrom(object.getClass())) {
			try {
				for (FieldInfo fieldInfo : lazyCollectionFields.values()) {
					fieldInfo.setValue(object, null);
				}
			} catch (Exception ex) {
				// Any reflection failure is rethrown through BeanUtil.exception.
				throw BeanUtil.exception(ex);
			}
		}
		return this;
	}
	
	/**
	 * Both short forms skip null source values, so a null never overwrites a target value.
	 */
	public EntityInfo copy(final Object source, final Object target, final Collection<String> skipFields) {
		return copy(source, target, true, skipFields);
	}
	
	public EntityInfo copy(final Object source, final Object target) {
		return copy(source, target, true, null);
	}
	
	/**
	 * Source and target may each be a subclass or a superclass of entityClass; any other class is
	 * rejected before any field is written.
	 */
	public EntityInfo copy(final Object source, final Object target, final boolean isSkipNull, final Collection<String> skipFields) {
		if (source == null || target == null) {
			return this;
		}
		if (!entityClass.isAssignableFrom(source.getClass()) && !source.getClass().isAssignableFrom(entityClass)) {
			throw BeanUtil.exception("Invalid source class");
		}
		if (!entityClass.isAssignableFrom(target.getClass()) && !target.getClass().isAssignableFrom(entityClass)) {
			throw BeanUtil.exception("Invalid target class");
		}
		
		Set<String> ignoredFields = new HashSet<String>();
		if (skipFields != null) {
			ignoredFields.addAll(skipFields);
		}
		// deletedOn and the audit fields are never copied, so the target keeps its own values even
		// when the source has them.
		if (EntitySoftDelete.class.isAssignableFrom(entityClass)) {
			ignoredFields.add("deletedOn");
		}
		if (EntityAudit.class.isAssignableFrom(entityClass)) {
			ignoredFields.addAll(EntityAudit.Name.Field.list());
		}
		
		try {
			// Only mapped fields are copied; transient fields are not in fieldInfos and are never
			// touched.
			for (FieldInfo fieldInfo : fieldInfos.values()) {
				if (ignoredFields.contains(fieldInfo.getName())) {
					continue;
				}
				Object value = fieldInfo.getValue(source);
				// With isSkipNull false, a null source value does clear the target field.
				if (value == null && isSkipNull) {
					continue;
				}
				fieldInfo.setValue(target, value);
			}
		} catch (Exception ex) {
			throw BeanUtil.exception(ex);
		}
		
		return this;
	}
	
	/**
	 * Gives each field the Converter for its type, or an EntityConverter when the type is itself a
	 * known entity; the manager is asked only when Converter.of returns null, and fields of other
	 * types keep a null converter.
	 */
	public EntityInfo prepare() {
		for (FieldInfo fieldInfo : fieldInfos.values()) {
			final Class<?> type = fieldInfo.getType();
			Converter converter = Converter.of(type);
			if (converter == null && trxManagerInfo.getEntityInfo(type) != null) {
				converter = new EntityConverter(type);
			}
			fieldInfo.setConverter(converter);
		}
		// Fields of an embedded id live in the nested info, so they need their own pass to get
		// converters.
		if (EntityIdType.EMBEDDED == this.idInfo.getIdType()) {
			for (FieldInfo fieldInfo : this.idInfo.getEmbeddedEntityInfo().fieldInfos.values()) {
				final Class<?> type = fieldInfo.getType();
				Converter converter = Converter.of(type);
				if (converter == null && trxManagerInfo.getEntityInfo(type) != null) {
					converter = new EntityConverter(type);
				}
				fieldInfo.setConverter(converter);
			}
		}
		return this;
	}
	
	@SuppressWarnings("deprecation")
	private EntityInfo populate(
		Field field,
		Map<String, Field> fieldTransients,
		Map<String, FieldInfo> fieldInfos,
		Map<String, FieldInfo> columnInfos,
		Map<String, FieldInfo> lazyObjectFields,
		Map<String, FieldInfo> lazyCollectionFields,
		Set<String> idFields,
		Set<String> uniqueFields,
		Map<Class<? extends Annotation>, Set<String>> annotationFields
	) throws Exception {
		// Needed so FieldInfo can read and write private fields through reflection.
		field.setAccessible(true);
		
		// @Transient on the field or its getter removes the field from every other map.
		Transient annotTransient = findAnnotation(Transient.class, field);
		if (annotTransient != null) {
			fieldTransients.put(field.getName(), field);
			return null;
		}
		
		String name = field.getName();
		Boolean nullable = null;
		Integer length = null;
		Integer scale = null;
		Integer precision = null;
		String columnDefinition = "";
		boolean included = false;
		
		Class<?> type = field.getType();
		boolean lazyObject = false;
		boolean lazyCollection = false;
		Class<?> collectionGenericType = null;
		// Collections can only be lazy through @OneToMany or @ManyToMany; other fields only
		// through @ManyToOne or @OneToOne.
		if (Collection.class.isAssignableFrom(type)) {
			OneToMany oneToMany = findAnnotation(OneToMany.class, field);
			ManyToMany manyToMany = findAnnotation(ManyToMany.class, field);
			if (oneToMany != null) {
				lazyCollection = (FetchType.LAZY == oneToMany.fetch());
			} else if (manyToMany != null) {
				lazyCollection = (FetchType.LAZY == manyToMany.fetch());
			} else {
				BeanUtil.nothing();
			}
			Type genericType = field.getGenericType(); 
			if (genericType instanceof ParameterizedType) {
				ParameterizedType parameterizedType  = (ParameterizedType) genericType;
				// For List<Item> this records Item; a raw collection leaves the element type null.
				collectionGenericType = (Class<?>) parameterizedType.getActualTypeArguments()[0];
			}
		} else {
			ManyToOne manyToOne = findAnnotation(ManyToOne.class, field);
			OneToOne oneToOne = findAnnotation(OneToOne.class, field);
			if (manyToOne != null) {
				lazyObject = (FetchType.LAZY == manyToOne.fetch());
			} else if (oneToOne != null) {
				lazyObject = (FetchType.LAZY == oneToOne.fetch());
			} else {
				BeanUtil.nothing();
			}
		}
		
		String columnName = null;
		
		Column column = findAnnotation(Column.class, field);
		JoinColumn joinColumn = findAnnotation(JoinColumn.class, field);
		PrimaryKeyJoinColumn primaryKeyJoinColumn = findAnnotation(PrimaryKeyJoinColumn.class, field);
		// Column name precedence is @Column, then @PrimaryKeyJoinColumn, then @JoinColumn on a
		// non-collection field, and otherwise the field name itself; a blank annotation name also
		// falls back to the field name.
		if (column != null) {
			if (!column.name().isEmpty()) {
				columnName = column.name();
			} else {
				columnName = field.getName();
			}
			// Only @Column supplies length, scale and precision; join columns leave them null.
			nullable = column.nullable();
			columnDefinition = column.columnDefinition();
			length = column.length();
			scale = column.scale();
			precision = column.precision();
			if (column.unique()) {
				uniqueFields.add(name);
			}
			included = true;
		} else if (primaryKeyJoinColumn != null) {
			if (!primaryKeyJoinColumn.name().isEmpty()) {
				columnName = primaryKeyJoinColumn.name();
			} else {
				columnName = field.getName();
			}
			columnDefinition = primaryKeyJoinColumn.columnDefinition();
			included = true;
		} else if (joinColumn != null && !Collection.class.isAssignableFrom(type)) {
			if (!joinColumn.name().isEmpty()) {
				columnName = joinColumn.name();
			} else {
				columnName = field.getName();
			}
			nullable = joinColumn.nullable();
			columnDefinition = joinColumn.columnDefinition();
			if (joinColumn.unique()) {
				uniqueFields.add(name);
			}
			included = true;
		} 
		else {
			columnName = field.getName();
			included = true;
		}
		
		EmbeddedId embeddedId = findAnnotation(EmbeddedId.class, field);
		if (!included && embeddedId == null) {
			return null;
		} 
		// A blank columnDefinition is stored as null.
		if (columnDefinition.isEmpty()) {
			columnDefinition = null;
		}
		
		Annotation[] annotations = findAnnotations(field);
		if (annotations != null) {
			for (Annotation annotation : annotations) {
				Class<? extends Annotation> annotationType = annotation.annotationType();
				// JPA annotations and FIELD_ANNOTATIONS are skipped, so only other annotations are
				// indexed by type.
				if (annotationType.getName().startsWith("jakarta.persistence.") || FIELD_ANNOTATIONS.contains(annotationType)) {
					continue;
				}
				Set<String> fields = annotationFields.get(annotationType);
				if (fields == null) {
					fields = new HashSet<String>();
					annotationFields.put(annotationType, fields);
				}
				fields.add(field.getName());
			}
		}
		
		org.hibernate.mapping.Column tableColumn = null;
		if (table != null) {
			// The Hibernate column is resolved only when a mapping table was found; otherwise it
			// stays null.
			tableColumn = EntityHelper2.findColumn(table, columnName);
		}
		
		
		FieldInfo fieldInfo = new FieldInfo(
			this, 
			field, 
			columnName, 
			tableColumn, 
			lazyObject, 
			lazyCollection, 
			collectionGenericType, 
			nullable, 
			length, 
			scale, 
			precision, 
			columnDefinition
		);
			
		// Every field that reaches this point is registered under its Java name, whatever its
		// column.
		fieldInfos.put(name, fieldInfo);
		
		if (columnName != null) {
			// The first field claims a column name; a later field with the same column replaces it
			// unless that later field has a @JoinColumn, so a plain column mapping wins over a
			// join column that shares its name.
			if (!columnInfos.containsKey(columnName) && !columnInfos.containsKey(columnName.toLowerCase())) {
				columnInfos.put(columnName, fieldInfo);
				columnInfos.put(columnName.toLowerCase(), fieldInfo);
			} else if (joinColumn == null) {
				// Next check and Over write, but only if it's not join column
				columnInfos.put(columnName, fieldInfo);
				columnInfos.put(columnName.toLowerCase(), fieldInfo);
			}
		}
		
		JoinColumns joinColumns = findAnnotation(JoinColumns.class, field);
		if (joinColumns != null) {
			JoinColumn[] jcolumns = joinColumns.value();
			if (jcolumns != null) {
				// Each column of a multi-column join points to the same FieldInfo, stored under
				// its exact name only and only if the name is still free.
				for (JoinColumn jcolumn : jcolumns) {
					String jname = jcolumn.name();
					if (!columnInfos.containsKey(jname) && !columnInfos.containsKey(jname.toLowerCase())) {
						columnInfos.put(jname, fieldInfo);
					}
				}
			}
		}
		
		// A field is either a lazy object, a lazy collection or neither, because the two flags
		// come from separate branches on its type.
		if (fieldInfo.isLazyObject()) {
			lazyObjectFields.put(name, fieldInfo);
		} else if(fieldInfo.isLazyCollection()) {
			lazyCollectionFields.put(name, fieldInfo);
		} else {
			BeanUtil.nothing();
		}
		
		EntityInfo embeddedIdInfo = null;
		if (embeddedId != null) {
			// The embedded id class is scanned recursively with the same manager, and its info is
			// linked back to this one.
			embeddedIdInfo = new EntityInfo(trxManagerInfo, field.getType());
			embeddedIdInfo.parentInfo = this;
			idFields.add(name);
		} else {
			Id id = findAnnotation(Id.class, field);
			if (id != null) {
				idFields.add(name);
			}
		}
		
		return embeddedIdInfo;
	}
	
	/**
	 * Looks for the annotation on the field first, then on its public getX getter; for field "id"
	 * the getter looked up is "getId". A missing getter just yields null.
	 */
	private static <A extends Annotation> A findAnnotation(final Class<A> clazz, final Field field) {
		A annotation = field.getAnnotation(clazz);
		if (annotation == null) {
			// METHOD GETTER (field harus punya get method)
			String fieldName = field.getName();
			String methodName = fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1);
			Method getter = null;
			try {
				getter = field.getDeclaringClass().getMethod("get" + methodName);
				annotation = getter.getAnnotation(clazz);
			} catch (Exception ex) {BeanUtil.nothing(); } // ignore
		}
		return annotation;
	}
	
	/**
	 * The getter is consulted only when the field itself carries no annotations at all, so
	 * annotations split between field and getter are taken from the field alone.
	 */
	private static Annotation[] findAnnotations(final Field field) {
		Annotation[] annotations = field.getAnnotations();
		if (annotations == null || annotations.length == 0) {
			// METHOD GETTER (field harus punya get method)
			String fieldName = field.getName();
			String methodName = fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1);
			Method getter = null;
			try {
				getter = field.getDeclaringClass().getMethod("get" + methodName);
				annotations = getter.getAnnotations();
			} catch (Exception ex) {BeanUtil.nothing(); } // ignore
		}
		return annotations;
	}
}

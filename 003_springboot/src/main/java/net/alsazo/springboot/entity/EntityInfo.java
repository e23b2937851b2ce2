/*
 * Builds a reflection-based description of one entity class. The constructor walks the class and
 * each of its superclasses and passes every qualifying field to EntityInfo0.collectField, which
 * sorts it into transient, column, lazy/eager object, lazy collection and collection element-type
 * maps and records id and unique fields. The id info and the standard and native definitions are
 * then derived from those results. A later setup phase (prepareConverters,
 * prepareAttributeOverrides, prepareJoinColumns, prepareDefinition) fills in per-field data. The
 * attributeOverrides and joinColumns maps accept entries only until their prepare method wraps
 * them read-only.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.Entity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.mapping.Table;

public class EntityInfo {
	
	/**
	 * Excluded from JSON so serializing this info does not pull in the manager. It may be null, in
	 * which case the constructor skips the table lookup.
	 */
	@JsonIgnore
	private final TrxManagerInfo trxManagerInfo;
	
	private final Class<?> entityClass;
	private final Constructor<?> constructor;
	private final boolean isEntity;
	
	private final Map<String, FieldInfo> fieldTransients;
	private final Map<String, FieldInfo> fieldInfos;
	private final Map<String, FieldInfo> columnInfos;
	
	private final Map<String, FieldInfo> lazyObjectFields;
	private final Map<String, FieldInfo> eagerObjectFields;
	private final Map<String, FieldInfo> lazyCollectionFields;
	private final Map<String, FieldInfo> collectionGenericTypes;
	
	private final Set<String> uniqueFields;
	
	/**
	 * Maps an annotation type to the names of fields carrying it, as filled by collectField.
	 */
	private final Map<Class<? extends Annotation>, Set<String>> annotationFields;
	
	private final IdInfo idInfo;
	
	private final Table table;
	
	/**
	 * Field names that merging leaves alone; derived from the soft-delete and audit interfaces the
	 * class implements.
	 */
	protected final Set<String> mergeIgnoredFields;
	
	/**
	 * Replaced by an unmodifiable view in prepareJoinColumns, so entries must be added before that
	 * call.
	 */
	protected Map<String, JoinColumns> joinColumns;
	protected Map<String, AttributeOverrides> attributeOverrides;
	
	/**
	 * Not assigned in this class, so it stays null unless set through the protected field.
	 */
	@JsonIgnore
	protected EntityInfo parentInfo;
	
	private final StandardEntityDefinition standardDefinition;
	private final NativeEntityDefinition nativeDefinition;
	
	protected EntityInfo(TrxManagerInfo trxManagerInfo, Class<?> entityClass) throws Exception {
		this(trxManagerInfo, entityClass, null);
	}

	@SuppressWarnings("deprecation")
	protected EntityInfo(TrxManagerInfo trxManagerInfo, Class<?> entityClass, Table table) throws Exception {
		this.trxManagerInfo = trxManagerInfo;
		
		Entity annotEntity = entityClass.getAnnotation(Entity.class);
		boolean isEntityAnnotated = annotEntity != null;
		
		// Stays empty when the class has no jakarta Table annotation, and that value is what the
		// lookup then receives.
		String tableName = "";
		jakarta.persistence.Table annotTable = entityClass.getAnnotation(jakarta.persistence.Table.class);
		if (annotTable != null) {
			tableName = annotTable.name();
		}
		Table tableValue = table;
		// An explicitly passed table wins; the lookup by name runs only when a manager is
		// available.
		if (trxManagerInfo != null && tableValue == null) {
			tableValue = EntityHelper.findTable(trxManagerInfo.getIntegrator(), tableName);
		}
		this.table = tableValue;
		
		Map<String, FieldInfo> fieldTransientMap = new LinkedHashMap<>();
		Map<String, FieldInfo> fieldInfoMap = new LinkedHashMap<>();
		Map<String, FieldInfo> columnInfoMap = new LinkedHashMap<>();
		Map<String, FieldInfo> lazyObjectFieldMap = new LinkedHashMap<>();
		Map<String, FieldInfo> eagerObjectFieldMap = new LinkedHashMap<>();
		Map<String, FieldInfo> lazyCollectionFieldMap = new LinkedHashMap<>();
		Map<String, FieldInfo> collectionGenericTypeMap = new LinkedHashMap<>();
		Map<Class<? extends Annotation>, Set<String>> annotationFieldMap = new LinkedHashMap<>();
		Set<String> uniqueFieldSet = new HashSet<>();
		Set<String> idFieldSet = new HashSet<>();
		
		EntityInfo embeddedEntityInfo = null;
		// Walks from the class itself up to Object, so subclass fields are inserted into the
		// ordered maps before inherited ones.
		for (Class<?> theClass = entityClass; theClass != null; theClass = theClass.getSuperclass()) {
			for (Field field : theClass.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				// Static and final fields are skipped, so constants never become mapped
				// properties.
				if (
						Modifier.isStatic(modifiers) 		||
						Modifier.isAbstract(modifiers) 		|| 
						Modifier.isFinal(modifiers)			||
						Modifier.isNative(modifiers)
				) {
					continue;
				}
				
				boolean canPopulate = false;
				// modifiers == 0 means package-private with no other modifier, so a
				// package-private transient or volatile field is not collected, and protected
				// fields match neither branch.
				if (Modifier.isPrivate(modifiers) || modifiers == 0) {
					try {
						String fieldName 		= field.getName();
						// Capitalizes only the first character, e.g. field "userName" looks for
						// public "getUserName"; boolean "is" getters are not found. Locale.ROOT
						// keeps the case change independent of the default locale.
						String methodName		= fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1);
						Method getter 			= theClass.getMethod("get" + methodName);
						// The getter must return exactly the field's type, so a getter returning a
						// supertype or a primitive wrapper mismatch leaves the field out. A
						// missing getter throws and also leaves canPopulate false.
						canPopulate = (getter.getReturnType().equals(field.getType()));
					} catch (Exception e) {
						// Do nothing
					}
				} else if (Modifier.isPublic(modifiers)) {
					canPopulate = true;
				}
				
				if (canPopulate) {
					EntityInfo idEmbeddedInfo = EntityInfo0.collectField(
							this, 
							field, 
							fieldTransientMap, 
							fieldInfoMap, 
							columnInfoMap, 
							eagerObjectFieldMap, 
							lazyObjectFieldMap,
							lazyCollectionFieldMap,
							collectionGenericTypeMap,
							idFieldSet,
							uniqueFieldSet,
							annotationFieldMap
					);
					// If several fields yield embedded id info, the last one visited is kept.
					if (idEmbeddedInfo != null) {
						embeddedEntityInfo = idEmbeddedInfo; 
					}
				}
			}
		}
		Set<String> mergeIgnoredFieldSet = new HashSet<>();
		// Soft-deletable entities keep their deletion timestamp out of merges; audit entities
		// exclude every audit field name.
		if (EntitySoftDelete.class.isAssignableFrom(entityClass)) {
			mergeIgnoredFieldSet.add("deletedOn");
		}
		if (EntityAudit.class.isAssignableFrom(entityClass)) {
			mergeIgnoredFieldSet.addAll(EntityAudit.Name.Field.list());
		}
		
		// The id is resolved only after all classes in the hierarchy are scanned, because id
		// fields may be declared in a superclass.
		this.idInfo				= EntityInfo0.getIdInfo(idFieldSet, uniqueFieldSet, fieldInfoMap, embeddedEntityInfo);
		this.uniqueFields		= uniqueFieldSet;
		this.fieldTransients 	= Collections.unmodifiableMap(fieldTransientMap);
		this.fieldInfos 		= fieldInfoMap;
		this.eagerObjectFields 	= Collections.unmodifiableMap(eagerObjectFieldMap);
		this.lazyObjectFields 	= Collections.unmodifiableMap(lazyObjectFieldMap);
		this.lazyCollectionFields = Collections.unmodifiableMap(lazyCollectionFieldMap);
		this.collectionGenericTypes = Collections.unmodifiableMap(collectionGenericTypeMap);
		this.columnInfos 		= columnInfoMap;
		this.annotationFields	= Collections.unmodifiableMap(annotationFieldMap);
		this.mergeIgnoredFields	= Collections.unmodifiableSet(mergeIgnoredFieldSet);
		this.entityClass 		= entityClass;
		this.isEntity			= isEntityAnnotated;
		this.joinColumns		= new LinkedHashMap<>();
		this.attributeOverrides	= new LinkedHashMap<>();
		// Created after all maps are assigned, because of(this) receives this partly built
		// instance.
		this.standardDefinition	= StandardEntityDefinition.of(this);
		this.nativeDefinition	= NativeEntityDefinition.of(this);
		
		// Requires a public no-argument constructor; otherwise NoSuchMethodException aborts
		// construction.
		this.constructor = entityClass.getConstructor();
	}
	
	public TrxManagerInfo getTrxManagerInfo() {
		return this.trxManagerInfo;
	}
	
	public Class<?> getEntityClass() {
		return entityClass;
	}
	
	public <T extends Annotation> T getAnnotation(Class<T> clazz) {
		return entityClass.getAnnotation(clazz);
	}
	
	public <T extends Annotation> T[] getAnnotationsByType(Class<T> clazz) {
		return entityClass.getAnnotationsByType(clazz);
	}
	
	public Annotation[] getAnnotations() {
		return entityClass.getAnnotations();
	}
	
	/**
	 * Returns null when no collected field carries the annotation.
	 */
	public Set<String> getAnnotationFields(Class<? extends Annotation> clazz) {
		return annotationFields.get(clazz);
	}
	
	public Table getTable() {
		return table;
	}
	
	public boolean isEntity() {
		return isEntity;
	}
	
	public FieldInfo getFieldTransient(String name) {
		return fieldTransients.get(name);
	}
	
	public Set<String> getFieldTransientNames() {
		return fieldTransients.keySet();
	}
	
	public FieldInfo getFieldInfo(String name) {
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

	public Map<String, FieldInfo> getEagerObjectFields() {
		return eagerObjectFields;
	}

	public Map<String, FieldInfo> getLazyObjectFields() {
		return lazyObjectFields;
	}

	public Map<String, FieldInfo> getLazyCollectionFields() {
		return lazyCollectionFields;
	}

	public Map<String, FieldInfo> getCollectionGenericTypes() {
		return collectionGenericTypes;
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
	
	/**
	 * Keyed by field name; the converter map is set in prepareJoinColumns.
	 */
	public EntityNative.ColumnConverter getColumnConverter(String anyField) {
		return nativeDefinition.getColumnConverters().get(anyField);
	}
	
	/**
	 * The cast is unchecked: a caller choosing the wrong T gets a ClassCastException where the
	 * result is assigned, not here.
	 */
	public <T> T createEntity() throws Exception {
		return (T)constructor.newInstance();
	}
	
	protected StandardEntityDefinition getStandardDefinition() {
		return standardDefinition;
	}
	
	protected NativeEntityDefinition getNativeDefinition() {
		return nativeDefinition;
	}
	
	/**
	 * A null entity is a no-op; each prepared JoinColumns copies its values onto the entity.
	 */
	public <T> void writeJoinColumns(T entity) throws Exception {
		if (entity != null) {
			for (Map.Entry<String, JoinColumns> entry : joinColumns.entrySet()) {
				entry.getValue().writeToObject(entity);
			}
		}
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public EntityInfo loadLazy(Object object, List<String> tobeLoadFields) {
		EntityHelper.loadLazy(object, this, tobeLoadFields);
		return this;
	}
	
	public EntityInfo nullLazyCollection(Object object) {
		// Objects that are not instances of the entity class or a subclass are ignored silently. A
		// failure on one field is rethrown through FrameworkUtil.exception, and the fields already
		// cleared stay null.
		if (object != null && entityClass.isAssignableFrom(object.getClass())) {
			try {
				for (FieldInfo fieldInfo : lazyCollectionFields.values()) {
					fieldInfo.setValue(object, null);
				}
			} catch (Exception e) {
				throw FrameworkUtil.exception(e);
			}
		}
		return this;
	}
	
	/**
	 * Merging is delegated to EntityInfo0 together with this info, so the merge rules use its
	 * field maps and mergeIgnoredFields.
	 */
	public <T> boolean merge(T source, T target, boolean skipNull, Collection<String> skipFields) {
		return EntityInfo0.merge(this, source, target, skipNull, skipFields);
	}
	
	@SuppressWarnings("unchecked")
	public <T> boolean merge(MapStringObject source, T target, Collection<String> skipFields) throws Exception {
		return EntityInfo0.merge(this, source, target, skipFields);
	}
	
	/**
	 * Covers transient and persistent fields. For an embedded id, it also covers the fields held
	 * by the embedded class's own EntityInfo.
	 */
	protected void prepareConverters() {
		prepareConverters(fieldTransients.values());
		prepareConverters(fieldInfos.values());
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			prepareConverters(idInfo.getEmbeddedEntityInfo().fieldInfos.values());
		}
	}
	
	private void prepareConverters(Collection<FieldInfo> c) {
		for (FieldInfo field : c) {
			field.prepareConverter();
		}
	}
	
	protected void prepareAttributeOverrides() {
		for (FieldInfo field : fieldInfos.values()) {
			// Only fields whose converter marks them as entity references get overrides, using the
			// referenced class's info from the manager.
			if (Converter.isEntity(field.getConverter())) {
				EntityInfo etInfo = trxManagerInfo.getEntityInfo(field.getType());
				field.prepareAttributeOverrides(etInfo);
			}
		}
		if (EntityIdType.EMBEDDED == idInfo.getIdType()) {
			// An embedded id is held in one field, so the first id field name identifies it.
			FieldInfo field = fieldInfos.get(idInfo.getFields().iterator().next());
			field.prepareAttributeOverrides(idInfo.getEmbeddedEntityInfo());
		}
		// From here on the overrides map is read-only.
		this.attributeOverrides = Collections.unmodifiableMap(attributeOverrides);
		
	}
	
	protected void prepareJoinColumns() {
		for (FieldInfo field : fieldInfos.values()) {
			if (Converter.isEntity(field.getConverter())) {
				EntityInfo etInfo = trxManagerInfo.getEntityInfo(field.getType());
				field.prepareJoinColumns(etInfo);
			}
		}
		// Join columns are frozen before the column converters are computed from this info.
		this.joinColumns = Collections.unmodifiableMap(joinColumns);
		
		Map<String, EntityNative.ColumnConverter> columnConverters = EntityInfo0.getColumnConverters(this);
		this.nativeDefinition.setColumnConverters(Collections.unmodifiableMap(columnConverters));
	}
	
	protected void prepareDefinition() {
		// Runs each field's own definition step; no cross-field state is touched here.
		for (FieldInfo field : fieldInfos.values()) {
			field.prepareDefinition();
		}
	}
	
}

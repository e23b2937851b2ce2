/*
 * Holds the reflected metadata for one entity field and reads and writes that field's value on
 * entity instances. The constructor looks up a public bean-style getter and setter, the format
 * pattern from a Jackson or JSON-B annotation, and the `@Enumerated` and `@Lob` markers, then
 * fixes a read and a write strategy. The owning code later calls `prepareConverter`,
 * `prepareAttributeOverrides`, `prepareJoinColumns` and `prepareDefinition` to fill the mutable
 * fields; those fields read as null until then. `prepareAttributeOverrides` and
 * `prepareJoinColumns` also publish their result into the owning `EntityInfo`'s maps under the
 * field name.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Lob;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.mapping.Column;
import org.hibernate.type.Type;

public class FieldInfo {

	// PRIVATE
		
	@JsonIgnore
	private final EntityInfo entityInfo;
	
	private final boolean lazyObject;
	
	private final boolean lazyCollection;
	
	private final Class<?> collectionGenericType;
	
	private final boolean eagerObject;
	
	private final String format;
	
	private final Long length;
	
	private final Integer scale;
	
	private final Integer precision;
	private final Column column;
	private final boolean embedded;
	private final ValueSet valueSet;
	private final ValueGet valueGet;
	private final boolean isLob;
	
	/**
	 * These are filled after construction by the prepare methods, so their getters and `has...`
	 * checks see null or false before those calls.
	 */
	private JoinColumns joinColumns;	
	private AttributeOverrides attributeOverrides;
	private Converter converter;
	private Type hibernateType;
	private NativeFieldDefinition nativeDefinition;
	private EnumType enumType;
	private Constructor<?> constructor;
	
	protected final Field field;
	protected final Method setter;
	protected final Method getter;
	/**
	 * A `Boolean`, so null is kept distinct from true and false.
	 */
	protected Boolean nullable;
	
	public FieldInfo(
			EntityInfo entityInfo,
			Field field,
			Column column,
			boolean lazyObject,
			boolean lazyCollection,
			Class<?> collectionGenericType,
			boolean eagerObject,
			Boolean nullable,
			Long length,
			Integer scale,
			Integer precision,
			boolean embedded
	) {
		
		// Assigned first, because the annotation lookups below receive `this` before the other
		// final fields are set.
		this.field = field;
		Class<?> modelClass = field.getDeclaringClass();
		String fieldName = field.getName();
		// Capitalizes only the first character with the root locale so casing does not depend on
		// the platform language. For example, "name" becomes "Name", giving "setName" and
		// "getName".
		String methodName = fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1);
		
		Method setterFi = null;
		try {
			// `getMethod` finds only public methods, inherited ones included, and needs a
			// parameter of exactly the field's declared type. Any lookup failure leaves the setter
			// null, and writes then go straight to the field.
			setterFi = modelClass.getMethod("set" + methodName, field.getType());
		} catch (Exception e) {}
		setter = setterFi;
		
		Method getterFi = null;
		try {
			// Only the "get" prefix is tried, so a boolean field with an "isX" accessor falls back
			// to direct field reads.
			getterFi = modelClass.getMethod("get" + methodName);
			// A getter whose return type differs from the field type is rejected, so reads never
			// go through a method with a different type.
			if (!getterFi.getReturnType().equals(field.getType())) {
				getterFi = null;
			}
		} catch (Exception e) {}
		getter = getterFi;
		
		String formatFi = null;
		// The Jackson `@JsonFormat` pattern wins whenever its class is available. The JSON-B date
		// format is consulted only when the Jackson class reference is null. Either pattern is
		// trimmed, and any reflection failure leaves the format null.
		if (FieldInfo0.jsonFormatClass != null) {
			Annotation jsonFormat = FieldInfo0.findAnnotation(FieldInfo0.jsonFormatClass, this);
			if (jsonFormat != null) {
				try {
					formatFi = ((String) FieldInfo0.jsonFormatClass.getMethod("pattern").invoke(jsonFormat)).trim();
				} catch (Exception e) {}
			}
		} else if (FieldInfo0.jsonbDateFormatClass != null) {
			Annotation jsonbDateFormat = FieldInfo0.findAnnotation(FieldInfo0.jsonbDateFormatClass, this);
			if (jsonbDateFormat != null) {
				try {
					formatFi = ((String) FieldInfo0.jsonbDateFormatClass.getMethod("value").invoke(jsonbDateFormat)).trim();
				} catch (Exception e) {}
			}
		}
		// `enumType` stays null without `@Enumerated`; `prepareConverter` passes it on as is.
		Enumerated annEnumerated = FieldInfo0.findAnnotation(Enumerated.class, this);
		if (annEnumerated != null) {
			enumType = annEnumerated.value();
		}
		// The accessor-or-field choice is made once here, so `setValue` and `getValue` never
		// re-decide it per call.
		ValueSet valueSetEi;
		if (setter != null) {
			valueSetEi = new ValueSet() {				
				@Override
				public void set(Object target, Object value) throws Exception {
					setter.invoke(target, value);
				}
			};
		} else {
			valueSetEi = new ValueSet() {				
				@Override
				public void set(Object target, Object value) throws Exception {
					field.set(target, value);
				}
			};
		}
		ValueGet valueGetEi;
		if (getter != null) {
			valueGetEi = new ValueGet() {				
				@Override
				public Object get(Object target) throws Exception {
					return getter.invoke(target);
				}
			};
		} else {
			valueGetEi = new ValueGet() {				
				@Override
				public Object get(Object target) throws Exception {
					return field.get(target);
				}
			};
		}
		
		// Read through the same annotation lookup as the other markers; `isLob` later overrides
		// the Hibernate type in `prepareConverter`.
		Lob anLob = getAnnotation(Lob.class);
		boolean isLobEi = anLob != null;
		
		this.entityInfo = entityInfo;
		this.eagerObject = eagerObject;
		this.lazyObject = lazyObject;
		this.lazyCollection = lazyCollection;
		this.collectionGenericType = collectionGenericType;
		this.format = formatFi;
		this.nullable = nullable;
		this.length = length;
		this.scale = scale;
		this.precision = precision;
		this.column = column;
		this.embedded = embedded;
		this.valueGet = valueGetEi;
		this.valueSet = valueSetEi;
		this.isLob = isLobEi;
	}

	// PUBLIC
	
	public EntityInfo getEntityInfo() {
		return entityInfo;
	}
	
	public String getName() {
		return field.getName();
	}
	
	public Class<?> getType() {
		return field.getType();
	}
	
	public Class<?> getCollectionGenericType() {
		return collectionGenericType;
	}
	
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		return FieldInfo0.findAnnotation(annotationClass, this);
	}
	
	public <T extends Annotation> T[] getAnnotationsByType(Class<T> annotationClass) {
		return FieldInfo0.findAnnotationsByType(annotationClass, this);
	}
	
	public Converter getConverter() {
		return converter;
	}
	
	public Type getHibernateType() {
		return hibernateType;
	}
	
	public boolean isEagerObject() {
		return eagerObject;
	}
	
	public boolean isLazyObject() {
		return lazyObject;
	}
	
	public boolean isLazyCollection() {
		return lazyCollection;
	}
	
	public boolean isEmbedded() {
		return embedded;
	}
	
	public String getFormat() {
		return format;
	}

	public Boolean getNullable() {
		return nullable;
	}
	
	public Long getLength() {
		return length;
	}
	
	public Integer getScale() {
		return scale;
	}
	
	public Integer getPrecision() {
		return precision;
	}
	
	public Column getColumn() {
		return column;
	}
	
	public JoinColumns getJoinColumns() {
		return joinColumns;
	}
	
	public boolean isLob() {
		return isLob;
	}
	
	/**
	 * Both `has...` checks return false until `prepareJoinColumns` has run. They differ only in
	 * testing the column list versus the relation list.
	 */
	public boolean hasJoinColumns() {
		return joinColumns != null && !joinColumns.isColumnEmpty();
	}
	
	public boolean hasJoinRelations() {
		return joinColumns != null && !joinColumns.isRelationEmpty();
	}
	
	public AttributeOverrides getAttributeOverrides() {
		return attributeOverrides;
	}
	
	public boolean hasAttributeOverrides() {
		return attributeOverrides != null && !attributeOverrides.isEmpty();
	}
	
	public void setValue(Object target, Object value) throws Exception {
		valueSet.set(target, value);
	}
	
	public Object getValue(Object target) throws Exception {
		return valueGet.get(target);
	}
	
	/**
	 * Returns null when no converter was resolved, which cannot be told apart from a converter
	 * returning null. Exceptions from the converter are rethrown wrapped by
	 * `FrameworkUtil.exception`.
	 */
	public Object convert(Object value) {
		if (converter == null) {
			return null;
		}
		try {
			return converter.convert(value);
		} catch (Exception e) {
			throw FrameworkUtil.exception(e);
		}
	}
	
	// PROTECTED
	
	protected EnumType getEnumType() {
		return enumType;
	}
	
	/**
	 * Unlike `setValue` and `getValue`, these two always bypass any getter or setter.
	 */
	protected void fieldValue(Object target, Object value) throws Exception {
		field.set(target, value);
	}
	
	protected Object fieldValue(Object target) throws Exception {
		return field.get(target);
	}
	
	protected NativeFieldDefinition getNativeDefinition() {
		return nativeDefinition;
	}
	
	/**
	 * Yields null unless `prepareConverter` found the field type to be a known entity and stored
	 * its public no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T createEntity() throws Exception {
		if (constructor != null) {
			return (T) constructor.newInstance(); 
		}
		return null;
	}
	
	protected void prepareConverter() {
		Class<?> type = getType();
		Converter converter = Converter.of(type, format, enumType);
		if (converter == null) {
			EntityInfo etInfo = entityInfo.getTrxManagerInfo().getEntityInfo(type);
			if (etInfo != null) {
				converter = Converter.of(EntityBase.class, format, enumType);
				try {
					constructor = type.getConstructor();
				} catch (Exception e) {
					throw FrameworkUtil.exception(e);
				}
			}
		}
		if (isLob) {
			DatabaseType databaseType = entityInfo.getTrxManagerInfo().getIntegrator().getDatabaseType();
			if (String.class.isAssignableFrom(type)) {
				hibernateType = databaseType.getStringLobType();
			} else {
				hibernateType = BasicDataType.BLOB_TYPE;
			}
		} else if (converter != null) {
			hibernateType = converter.getHibernateType();
		}
		this.converter = converter;
	}
	
	protected void prepareAttributeOverrides(EntityInfo entInf) {
		attributeOverrides = new AttributeOverrides(this, entInf);
		// Published into this field's own `EntityInfo`, not `entInf`, and only when at least one
		// override column exists.
		if (!attributeOverrides.getColums().isEmpty()) {
			entityInfo.attributeOverrides.put(getName(), attributeOverrides);
		}
	}
	
	protected void prepareJoinColumns(EntityInfo entInf) {
		joinColumns = new JoinColumns(this, entInf);
		// Published only when the column list is empty but a join object is present.
		if (joinColumns.getColums().isEmpty() && joinColumns.hasJoinObject()) {
			entityInfo.joinColumns.put(getName(), joinColumns);
		}
	}
	
	protected void prepareDefinition() {
		nativeDefinition = NativeFieldDefinition.of(this);
	}
	
	// STATIC
	
	private static interface ValueSet {
		void set(Object target, Object value) throws Exception;
	}
	
	private static interface ValueGet {
		Object get(Object target) throws Exception;
	}
	
}

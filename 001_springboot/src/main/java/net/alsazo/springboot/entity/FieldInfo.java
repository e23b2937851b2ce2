/*
 * Wraps one entity field with reflective read and write access and the metadata read from its
 * annotations. The constructor builds the setter and getter before any annotation lookup, because
 * lookups fall back to the getter when the field lacks the annotation. It then reads the date or
 * text format from Jackson's JsonFormat, or from JSON-B's JsonbDateFormat when Jackson is not on
 * the classpath, along with the enum type and the Lob flag. The prepare methods later fill in the
 * converter and Hibernate type, the attribute overrides, the join columns and the native
 * definition, using the owning entity's transaction manager info.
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
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;

import org.hibernate.mapping.Column;
import org.hibernate.type.Type;

public class FieldInfo {
	
	@JsonIgnore
	private final EntityInfo entityInfo;
	
	private JoinColumns joinColumns;
	
	private AttributeOverrides attributeOverrides;
	
	private Converter converter;
	
	private Type hibernateType;
	
	private NativeFieldDefinition nativeDefinition;
	
	private Constructor<?> constructor;
	
	/**
	 * Shared with the owning entity's code. The constructor writes the setter, getter, format,
	 * enum type and Lob flag into it.
	 */
	final InternalClass.FieldParams params;
	
	public FieldInfo(EntityInfo entityInfo, InternalClass.FieldParams params) {
		this.entityInfo = entityInfo;
		this.params = params;
		this.params.setter = createSetter(params.field);
		this.params.getter = createGetter(params.field);
		
		// JSON-B is checked only when the Jackson class cannot be loaded, so with Jackson present
		// but no JsonFormat, the format stays unset. The pattern is trimmed, and reflective
		// failures leave the format unchanged.
		if (jsonFormatClass != null) {
			Annotation jsonFormat = findAnnotation(jsonFormatClass, this);
			if (jsonFormat != null) {
				try {
					this.params.format = ((String) jsonFormatClass.getMethod("pattern").invoke(jsonFormat)).trim();
				} catch (Exception ignore) {}
			}
		} else if (jsonbDateFormatClass != null) {
			Annotation jsonbDateFormat = findAnnotation(jsonbDateFormatClass, this);
			if (jsonbDateFormat != null) {
				try {
					this.params.format = ((String) jsonbDateFormatClass.getMethod("value").invoke(jsonbDateFormat)).trim();
				} catch (Exception ignore) {}
			}
		}
		
		Enumerated annEnumerated = findAnnotation(Enumerated.class, this);
		if (annEnumerated != null) {
			this.params.enumType = annEnumerated.value();
		}
		
		Lob anLob = getAnnotation(Lob.class);
		this.params.isLob = anLob != null;
	}
	
	public EntityInfo getEntityInfo() {
		return entityInfo;
	}
	
	public String getName() {
		return params.field.getName();
	}
	
	public Class<?> getType() {
		return params.field.getType();
	}
	
	public Class<?> getCollectionGenericType() {
		return params.collectionGenericType;
	}
	
	public <T extends Annotation> T getAnnotation(Class<T> annotationClass) {
		return findAnnotation(annotationClass, this);
	}
	
	public <T extends Annotation> T[] getAnnotationsByType(Class<T> annotationClass) {
		return findAnnotationsByType(annotationClass, this);
	}
	
	public Converter getConverter() {
		return converter;
	}
	
	public Type getHibernateType() {
		return hibernateType;
	}
	
	public boolean isEagerObject() {
		return params.eagerObject;
	}
	
	public boolean isLazyObject() {
		return params.lazyObject;
	}
	
	public boolean isLazyCollection() {
		return params.lazyCollection;
	}
	
	public boolean isEmbedded() {
		return params.embedded;
	}
	
	public String getFormat() {
		return params.format;
	}
	
	public Boolean getNullable() {
		return params.nullable;
	}
	
	public Long getLength() {
		return params.length;
	}
	
	public Integer getScale() {
		return params.scale;
	}
	
	public Integer getPrecision() {
		return params.precision;
	}
	
	public Column getColumn() {
		return params.column;
	}
	
	public JoinColumns getJoinColumns() {
		return joinColumns;
	}
	
	public boolean isLob() {
		return params.isLob;
	}
	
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
		params.setter.set(target, value);
	}
	
	public Object getValue(Object target) throws Exception {
		return params.getter.get(target);
	}
	
	/**
	 * Returns null when prepareConverter found no converter, and rethrows converter failures
	 * through ErrorHelper.exception.
	 */
	public Object convert(Object value) {
		if (converter == null) {
			return null;
		}
		try {
			return converter.convert(value);
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	protected EnumType getEnumType() {
		return params.enumType;
	}
	
	/**
	 * Unlike setValue and getValue, these two go straight to the field and skip any accessor
	 * method.
	 */
	protected void fieldValue(Object target, Object value) throws Exception {
		ObjectHelper.setFieldValue(params.field, target, value);
	}
	
	protected Object fieldValue(Object target) throws Exception {
		return params.field.get(target);
	}
	
	protected NativeFieldDefinition getNativeDefinition() {
		return nativeDefinition;
	}
	
	/**
	 * Returns null unless prepareConverter found that the field's type is an entity of the same
	 * manager and stored its public no-argument constructor.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T createEntity() throws Exception {
		if (constructor != null) {
			return (T) constructor.newInstance();
		} else {
			return null;
		}
	}
	
	/**
	 * A converter for the declared type is tried first. If there is none and the type is an entity
	 * known to the same manager, the EntityBase converter is used instead, and a missing public
	 * no-argument constructor raises an exception. Lob strings get the database's string LOB type
	 * and other Lob types get Blob. Otherwise the converter's Hibernate type is used, and with no
	 * converter the type is left untouched.
	 */
	protected void prepareConverter() {
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		Class<?> type = getType();
		Converter typeConverter = Converter.of(
			type, 
			params.format, 
			params.enumType,
			trxManagerInfo.getBinarySerializer()
		);
		if (typeConverter == null) {
			EntityInfo etInfo = entityInfo.getTrxManagerInfo().getEntityInfo(type);
			if (etInfo != null) {
				typeConverter = Converter.of(
					EntityBase.class, 
					params.format, 
					params.enumType,
					trxManagerInfo.getBinarySerializer()
				);
				try {
					constructor = type.getConstructor();
				} catch (Exception e) {
					throw ErrorHelper.exception(e);
				}
			}
		}
		if (params.isLob) {
			DatabaseType databaseType = trxManagerInfo.getIntegrator().getDatabaseType();
			if (String.class.isAssignableFrom(type)) {
				hibernateType = databaseType.getStringLobType();
			} else {
				hibernateType = DataType.Blob;
			}
		} else if (typeConverter != null) {
			hibernateType = typeConverter.getHibernateType();
		}
		converter = typeConverter;
	}
	
	protected void prepareAttributeOverrides(EntityInfo entInf) {
		attributeOverrides = new AttributeOverrides(this, entInf);
		// Overrides are registered on the owning entity under the field name only when they
		// contain columns.
		if (!attributeOverrides.getColums().isEmpty()) {
			entityInfo.attributeOverrides.put(getName(), attributeOverrides);
		}
	}
	
	protected void prepareJoinColumns(EntityInfo entInf) {
		joinColumns = new JoinColumns(this, entInf);
		// Join columns are registered on the owning entity only when the column list is empty and
		// a join object is present.
		if (joinColumns.getColums().isEmpty() && joinColumns.hasJoinObject()) {
			entityInfo.joinColumns.put(getName(), joinColumns);
		}
	}
	
	protected void prepareDefinition() {
		nativeDefinition = NativeFieldDefinition.of(this);
	}
	
	/**
	 * Resolved once when the class loads. The value is null when that library is missing, which
	 * turns off the matching format lookup.
	 */
	static final Class<? extends Annotation> jsonFormatClass = annotationClass("com.fasterxml.jackson.annotation.JsonFormat");
	static final Class<? extends Annotation> jsonbDateFormatClass = annotationClass("jakarta.json.bind.annotation.JsonbDateFormat");
	
	@SuppressWarnings("unchecked")
	private static Class<? extends Annotation> annotationClass(String name) {
		try {
			return (Class<? extends Annotation>) Class.forName(name);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The public "set" + Name method taking the field's type, else the field itself.
	 */
	static InternalClass.Setter createSetter(Field field) {
		Method method = accessor(field, "set", field.getType());
		return new InternalClass.Setter() {
			@Override
			public void set(Object target, Object value) throws Exception {
				if (method != null) {
					method.invoke(target, value);
				} else {
					field.set(target, value);
				}
			}
			@Override
			public Method method() {
				return method;
			}
		};
	}
	
	/**
	 * The public "get" + Name method returning the field's type, else the field itself.
	 */
	static InternalClass.Getter createGetter(Field field) {
		// A getter is used only when its return type equals the field type exactly. Only the "get"
		// prefix is tried, so a boolean field "active" with isActive() is read directly from the
		// field.
		Method found = accessor(field, "get");
		Method method = found != null && found.getReturnType().equals(field.getType()) ? found : null;
		return new InternalClass.Getter() {
			@Override
			public Object get(Object target) throws Exception {
				return method != null ? method.invoke(target) : field.get(target);
			}
			@Override
			public Method method() {
				return method;
			}
		};
	}
	
	private static Method accessor(Field field, String prefix, Class<?>... types) {
		String name = field.getName();
		try {
			// The first letter of the field name is uppercased with Locale.ROOT, and getMethod
			// finds public methods, inherited ones included. Any lookup failure yields null, which
			// selects the field fallback.
			return field.getDeclaringClass().getMethod(prefix + name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1), types);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * On the field first, then on its getter.
	 */
	static <T extends Annotation> T findAnnotation(Class<T> annotationClass, FieldInfo fieldInfo) {
		T annotation = fieldInfo.params.field.getAnnotation(annotationClass);
		// When the accessor fell back to the field, method() is null and only the field's own
		// annotations count.
		Method getter = fieldInfo.params.getter != null ? fieldInfo.params.getter.method() : null;
		return annotation == null && getter != null ? getter.getAnnotation(annotationClass) : annotation;
	}
	
	static <T extends Annotation> T[] findAnnotationsByType(Class<T> annotationClass, FieldInfo fieldInfo) {
		T[] annotations = fieldInfo.params.field.getAnnotationsByType(annotationClass);
		Method getter = fieldInfo.params.getter != null ? fieldInfo.params.getter.method() : null;
		// The getter's annotations are used only when the field has none of that type; the two
		// sets are never merged.
		if (annotations.length == 0 && getter != null) {
			annotations = getter.getAnnotationsByType(annotationClass);
		}
		return annotations;
	}
	
}

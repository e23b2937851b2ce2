/*
 * Describes one mapped entity field: its column and schema attributes, lazy flags, collection
 * element type, a format pattern taken from a JSON annotation and a Converter, plus reflective
 * read and write access. Accessors are found once in the constructor; setValue and getValue prefer
 * them, while fieldValue always goes straight to the field. convert turns a string into a field
 * value through the attached Converter, passing the format pattern along.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Locale;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.mapping.Column;

public class FieldInfo {
	
	/**
	 * Loaded by name so that a missing annotation library only leaves the reference null instead
	 * of failing class loading.
	 */
	private static Class jsonbDateFormatClass = null;
	private static Class jsonFormatClass = null;
	
	static {
		try {
			jsonbDateFormatClass =  Class.forName("javax.json.bind.annotation.JsonbDateFormat");
		} catch (Exception e) {
			BeanUtil.nothing();
		}
		try {
			jsonFormatClass =  Class.forName("com.fasterxml.jackson.annotation.JsonFormat");
		} catch (Exception e) {
			BeanUtil.nothing();
		}
	}
	
	@JsonIgnore
	private final EntityInfo entityInfo;
	private final Field field;
	private final String column;
	private final Method setter;
	private final Method getter;
	private final boolean lazyObject;
	private final boolean lazyCollection;
	private final Class<?> collectionGenericType;
	private final String format;
	private final Boolean nullable;
	private final Integer length;
	private final Integer scale;
	private final Integer precision;
	private final String columnDefinition;
	private final Column tableColumn;
	/**
	 * The only mutable field; it is set after construction, and convert returns null until it is.
	 */
	private Converter converter;
	
	public FieldInfo(
		EntityInfo entityInfo,
		Field field, 
		String column,
		Column tableColumn,
		boolean lazyObject, 
		boolean lazyCollection, 
		Class<?> collectionGenericType, 
		Boolean nullable,
		Integer length,
		Integer scale,
		Integer precision,
		String columnDefinition
	) {
		Class<?> modelClass = field.getDeclaringClass();
		String fieldName = field.getName();
		// Bean accessor names: field "deletedOn" gives setDeletedOn(Long) and getDeletedOn().
		// getMethod finds only public methods, and is-getters are not looked for; a miss leaves
		// the accessor null.
		String methodName = fieldName.substring(0, 1).toUpperCase(Locale.ROOT) + fieldName.substring(1);
		
		Method setterFi = null;
		try {
			setterFi = modelClass.getMethod("set" + methodName, field.getType());
		} catch (Exception e) {
			BeanUtil.nothing();
		}
		
		Method getterFi = null;
		try {
			getterFi = modelClass.getMethod("get" + methodName);
		} catch (Exception e) {
			BeanUtil.nothing();
		}
		
		String formatFi = null;
		// Jackson's pattern is read whenever its class is present; the JSON-B annotation is
		// consulted only when Jackson's class could not be loaded.
		if (jsonFormatClass != null) {
			Object jsonFormat = field.getAnnotation(jsonFormatClass);
			if (jsonFormat != null) {
				try {
					formatFi = ((String) jsonFormatClass.getMethod("pattern").invoke(jsonFormat)).trim();
				} catch (Exception e) {
					BeanUtil.nothing();
				}
			}
		} else if (jsonbDateFormatClass != null) {
			Object jsonbDateFormat = field.getAnnotation(jsonbDateFormatClass);
			if (jsonbDateFormat != null) {
				try {
					formatFi = ((String) jsonbDateFormatClass.getMethod("value").invoke(jsonbDateFormat)).trim();
				} catch (Exception e) {
					BeanUtil.nothing();
				}
			}
		} else {
			BeanUtil.nothing();
		}
		
		this.entityInfo = entityInfo;
		this.field = field;
		this.lazyObject = lazyObject;
		this.lazyCollection = lazyCollection;
		this.collectionGenericType = collectionGenericType;
		this.setter = setterFi;
		this.getter = getterFi;
		this.column = column;
		this.format = formatFi;
		
		this.nullable = nullable;
		this.length = length;
		this.scale = scale;
		this.precision = precision;
		this.columnDefinition = columnDefinition;
		this.tableColumn = tableColumn;
	}
	
	public EntityInfo getEntityInfo() {
		return entityInfo;
	}
	
	public String getColumn() {
		return column;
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
		return field.getAnnotation(annotationClass);
	}
	
	public <T extends Annotation> T[] getAnnotationsByType(Class<T> annotationClass) {
		return field.getAnnotationsByType(annotationClass);
	}
	
	public Annotation[] getAnnotations() {
		return field.getAnnotations();
	}
	
	public Converter getConverter() {
		return converter;
	}
	
	public void setConverter(Converter converter) {
		this.converter = converter;
	}
	
	public boolean isLazyObject() {
		return lazyObject;
	}
	
	public boolean isLazyCollection() {
		return lazyCollection;
	}
	
	public String getFormat() {
		return format;
	}
	
	public Boolean getNullable() {
		return nullable;
	}

	public Integer getLength() {
		return length;
	}
	
	public Integer getScale() {
		return scale;
	}
	
	public Integer getPrecision() {
		return precision;
	}
	
	public String getColumnDefinition() {
		return columnDefinition;
	}
	
	public Column getTableColumn() {
		return tableColumn;
	}

	/**
	 * Uses the setter when one was found, else writes the field directly; any reflection failure
	 * is wrapped in CommonException.
	 */
	public void setValue(Object target, Object value) throws CommonException {
		try {
			if (setter != null) {
				setter.invoke(target, value);
			} else {
				field.set(target, value);
			}
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}
	
	public Object getValue(Object target) throws CommonException {
		try {
			if (getter != null) {
				return getter.invoke(target);
			} else {
				return field.get(target);
			}
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}
	
	/**
	 * The converter receives a two-element list of the raw string and the format, which may be
	 * null; a failure is rethrown through BeanUtil.exception with its cause unwrapped when it has
	 * one, such as the target exception of a reflective call.
	 */
	public Object convert(String value) {
		if (converter == null) {
			return null;
		}
		try {
			return converter.convert(Arrays.asList(value, format));
		} catch (Exception e) {
			throw BeanUtil.exception(((e.getCause() != null) ? e.getCause() : e));
		}
	}
	
	/**
	 * Bypasses the setter, so no logic in it runs.
	 */
	public void fieldValue(Object target, Object value) throws CommonException {
		try {
			field.set(target, value);
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}
	
	public Object fieldValue(Object target) throws CommonException {
		try {
			return field.get(target);
		} catch (Exception e) {
			throw new CommonException(e);
		}
	}

}

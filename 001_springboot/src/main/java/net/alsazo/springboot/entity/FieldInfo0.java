package net.alsazo.springboot.entity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

/**
 * FieldInfo helpers: accessors and annotation lookup. Optional format annotation classes are
 * null when their library is not on the classpath.
 */
final class FieldInfo0 {
	
	static final Class<? extends Annotation> jsonFormatClass = annotationClass("com.fasterxml.jackson.annotation.JsonFormat");
	static final Class<? extends Annotation> jsonbDateFormatClass = annotationClass("jakarta.json.bind.annotation.JsonbDateFormat");
	
	private FieldInfo0() {}
	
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
		Method getter = fieldInfo.params.getter != null ? fieldInfo.params.getter.method() : null;
		return annotation == null && getter != null ? getter.getAnnotation(annotationClass) : annotation;
	}
	
	static <T extends Annotation> T[] findAnnotationsByType(Class<T> annotationClass, FieldInfo fieldInfo) {
		T[] annotations = fieldInfo.params.field.getAnnotationsByType(annotationClass);
		Method getter = fieldInfo.params.getter != null ? fieldInfo.params.getter.method() : null;
		if (annotations.length == 0 && getter != null) {
			annotations = getter.getAnnotationsByType(annotationClass);
		}
		return annotations;
	}
	
}

/*
 * Checks by reflection that one class mirrors the fields of another. check scans the reference and
 * target classes. For each reference field it requires a target field with the same name and type.
 * Where the target field is private or protected, it also requires a public getter and setter.
 * Each scan is cached per class in a shared map until reset clears it. A class marked by
 * CompareIgnore with value true is cached as null, and check then returns without testing
 * anything.
 */
package net.alsazo.springboot.support;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.annotation.CompareIgnore;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.StringHelper;

public class CompareDtoAndEnt {

	private CompareDtoAndEnt() {}
	
	/**
	 * Facts gathered for one field in one scan; getter and setter stay false unless checkMethod
	 * finds matching public methods on the scanned class.
	 */
	private static class CField {
		private String name;
		private Class<?> type;
		private int modifiers;
		
		private boolean setter = false;
		private boolean getter = false;
	}
	
	private static class CClass {
		private Map<String, CField> fields;
		private CClass() {
			fields = new LinkedHashMap<String, CField>();
		}
	}
	
	private static final Map<Class<?>, CClass> classes = Collections.synchronizedMap(new HashMap<Class<?>, CClass>());
	
	/**
	 * Returns null for fields skipped by CompareIgnore or by a static or final modifier, so only
	 * mutable instance fields are compared. Accessors are looked up on clazz, the class being
	 * scanned, not on the declaring class, so an inherited field is judged by the accessors the
	 * subclass exposes.
	 */
	private static CField getField(Class<?> clazz, Field field) {
		CField cField = null;
		CompareIgnore compareIgnore = field.getAnnotation(CompareIgnore.class);
		boolean isIgnore = (compareIgnore != null) && compareIgnore.value();
		int modifiers = field.getModifiers();
		if (!isIgnore && 
			!Modifier.isStatic(modifiers) && 
			!Modifier.isAbstract(modifiers) && 
			!Modifier.isFinal(modifiers) && 
			!Modifier.isNative(modifiers)) {
			cField = new CField();
			cField.name = field.getName();
			cField.type = field.getType();
			cField.modifiers = modifiers;
			checkMethod(clazz, cField, false);
			checkMethod(clazz, cField, true);
		}
		return cField;
	}
	
	private static void checkMethod(Class<?> clazz, CField cField, boolean isSetter) {
		try {
			// Capitalizes only the first letter, so a field count is looked up as getCount and
			// setCount. Any lookup failure is swallowed and leaves the flag false.
			String name = cField.name.substring(0, 1).toUpperCase() + cField.name.substring(1);
			if (isSetter) {
				if (clazz.getMethod("set" + name, cField.type) != null) {
					cField.setter = true;
				}
			} else {
				// A getter counts only if it is named get plus the name and returns exactly the
				// field type; is-prefixed getters are not looked for.
				Method method = clazz.getMethod("get" + name);
				cField.getter = method.getReturnType().equals(cField.type);
			}
		} catch (Exception ex) {}
	}
	
	private static CClass getClass(Class<?> clazz) {
		// Ignored classes are stored with a null value, so containsKey, not a null check, tells an
		// already handled class from one not yet scanned.
		if (!classes.containsKey(clazz)) {
			CompareIgnore compareIgnore = clazz.getAnnotation(CompareIgnore.class);
			boolean isIgnore = (compareIgnore != null) && compareIgnore.value();
			if (!isIgnore) {
				getClass0(clazz);	
			} else {
				classes.put(clazz, null);
			}
		}
		return classes.get(clazz);
	}
	
	private static void getClass0(Class<?> clazz) {
		CClass cClass = new CClass();
		// Walks from the class up through its superclasses. A superclass field with the same name
		// as a subclass field replaces it through put, but keeps the position where the name was
		// first seen.
		for (Class<?> theClass = clazz; theClass != null; theClass = theClass.getSuperclass()) {
			Field[] fields = theClass.getDeclaredFields();
			for (Field field : fields) {
				CField cField = getField(clazz, field);
				if (cField != null) {
					cClass.fields.put(cField.name, cField);
				}
			}
		}
		classes.put(clazz, cClass);
	}
	
	public static void check(Class<?> reference, Class<?> target) {
		final CClass cref = getClass(reference);
		final CClass ctgt = getClass(target);
		if (cref == null || ctgt == null) {
			return;
		}
		for (Map.Entry<String, CField> entry : cref.fields.entrySet()) {
			final CField cField = ctgt.fields.get(entry.getKey());
			ErrorHelper.throwNull(cField, () -> {
				return StringHelper.format("Field '{}' not found in target: {} , reference: {}", entry.getKey(), target.getName(), reference.getName());
			});
			ErrorHelper.throwIf(!entry.getValue().type.equals(cField.type), () -> {
				return StringHelper.format("Invalid field '{}' in target: {} , reference: {}", entry.getKey(), target.getName(), reference.getName());
			});
			// Accessors are demanded only for private or protected target fields; public and
			// package-private fields pass on name and type alone.
			if (Modifier.isPrivate(cField.modifiers) || Modifier.isProtected(cField.modifiers)) {
				ErrorHelper.throwIf(!cField.getter, () -> {
					return StringHelper.format("Getter for '{}' not found in target: {} , reference: {}", entry.getKey(), target.getName(), reference.getName());
				});
				ErrorHelper.throwIf(!cField.setter, () -> {
					return StringHelper.format("Setter for '{}' not found in target: {} , reference: {}", entry.getKey(), target.getName(), reference.getName());
				});
			}
		}
	}
	
	public static void reset() {
		classes.clear();
	}
}

/*
 * Checks that two classes agree field by field, typically a DTO against an entity, and fails
 * through Spring Assert when they do not. Each class is reflected once into a CClass of comparable
 * fields and cached in the shared classes map until reset clears it. check reads both cached
 * descriptions and walks the reference's fields against the target's, so fields only the target
 * has are never checked.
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

import org.springframework.util.Assert;

public class CompareDtoAndEnt {

	private static final String REFERENCE = ", reference: ";
	
	private CompareDtoAndEnt() {}
	
	/**
	 * Reflected facts about one field; setter and getter record whether matching public accessors
	 * exist on the class being described.
	 */
	private static class CField {
		private String name;
		private Class<?> type;
		private int modifiers;
		private boolean setter	= false;
		private boolean getter	= false;
	}
	
	private static class CClass {
		private Map<String, CField> fields = new LinkedHashMap<>();
	}
	
	/**
	 * A class annotated to be ignored is stored with a null value, so containsKey in getClass
	 * stays true and it is not reflected again.
	 */
	private static final Map<Class<?>, CClass> classes = Collections.synchronizedMap(new HashMap<Class<?>, CClass>());
	
	/**
	 * Returns null for fields that take no part in the comparison: static or final fields, and
	 * fields whose CompareIgnore value is true.
	 */
	private static CField getField(Class<?> clazz, Field field) {
		CField cField = null;
		CompareIgnore compareIgnore	= field.getAnnotation(CompareIgnore.class);
		boolean isIgnore			= compareIgnore != null && compareIgnore.value();
		int modifiers 				= field.getModifiers();
		if (
			!isIgnore &&
			!Modifier.isStatic(modifiers) && 
			!Modifier.isAbstract(modifiers) &&
			!Modifier.isFinal(modifiers) &&
			!Modifier.isNative(modifiers)
		) {
			cField			= new CField();
			cField.name		= field.getName();
			cField.type		= field.getType();
			cField.modifiers= modifiers;
			checkMethod(clazz, cField, false);
			checkMethod(clazz, cField, true);
		}
		return cField;
	}
	
	/**
	 * Accessor names capitalise only the first letter, so a String field userName looks for public
	 * getUserName() returning exactly String and setUserName(String); getMethod also finds
	 * inherited public methods, and a missing method just leaves the flag false.
	 */
	private static void checkMethod(Class<?> clazz, CField cField, boolean isSetter) {
		try {
			String name = cField.name.substring(0, 1).toUpperCase() + cField.name.substring(1);
			if (isSetter) {
				clazz.getMethod("set" + name, cField.type);
				cField.setter = true;
			} else {
				Method method = clazz.getMethod("get" + name);
				cField.getter = method.getReturnType().equals(cField.type);
			}
		} catch (Exception e) { /* accessor not present */ }
	}
	
	private static CClass getClass(Class<?> clazz) {
		if (!classes.containsKey(clazz)) {
			CompareIgnore compareIgnore	= clazz.getAnnotation(CompareIgnore.class);
			boolean isIgnore			= compareIgnore != null && compareIgnore.value();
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
		// Walks from the class up through each superclass, so inherited fields are compared too;
		// accessors are always looked up on the original clazz.
		for (Class<?> theClass = clazz; theClass != null; theClass = theClass.getSuperclass()) {
			for (Field field : theClass.getDeclaredFields()) {
				CField cField = getField(clazz, field);
				if (cField != null) {
					cClass.fields.put(cField.name, cField);
				}
			}
		}
		classes.put(clazz, cClass);
	}
	
	/**
	 * Does nothing when either class is ignored, and otherwise throws IllegalArgumentException on
	 * the first mismatch; types must be equal exactly, so int against Integer fails.
	 */
	public static void check(Class<?> reference, Class<?> target) {
		CClass cref	= getClass(reference);
		CClass ctgt	= getClass(target);
		if (cref == null || ctgt == null) {
			return;
		}
		for (Map.Entry<String, CField> entry : cref.fields.entrySet()) {
			CField cField = ctgt.fields.get(entry.getKey());
			Assert.notNull(cField, "Field '" + entry.getKey() + "' is not found in target: " + target.getName() + REFERENCE + reference.getName());
			Assert.isTrue(entry.getValue().type.equals(cField.type), "Invalid field '" + entry.getKey() + "' in: " + target.getName() + REFERENCE + reference.getName());
			// Accessors are required only for private or protected target fields; public and
			// package-private fields pass without them.
			if (Modifier.isPrivate(cField.modifiers) || Modifier.isProtected(cField.modifiers)) {
				Assert.isTrue(cField.getter, "Getter '" + entry.getKey() + "' is not found in: " + target.getName() + REFERENCE + reference.getName());
				Assert.isTrue(cField.setter, "Setter '" + entry.getKey() + "' is not found in: " + target.getName() + REFERENCE + reference.getName());
			}
		}
	}
	
	public static void reset() {
		classes.clear();
	}
	
}

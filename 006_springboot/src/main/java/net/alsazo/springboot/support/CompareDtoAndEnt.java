/*
 * Checks by reflection that a target class matches a reference class field by field. Each class,
 * with its superclasses, is scanned once into a cached CClass that records the eligible fields and
 * whether matching get/set methods exist. A class marked with an enabled CompareIgnore is cached
 * as null, and check then returns without comparing. For each reference field, check reports a
 * missing field, a type mismatch, or a missing accessor on a private or protected target field
 * through ErrorHelper; reset empties the cache so that later checks scan again.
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

public class CompareDtoAndEnt {

	private CompareDtoAndEnt() {}
	
	/**
	 * Reflected facts about one eligible field; getter and setter stay false unless checkMethod
	 * finds a matching public method.
	 */
	private static class CField {
		private String name;
		private Class<?> type;
		private int modifiers;
		
		private boolean setter;
		private boolean getter;
		{
			setter = false;
			getter = false;
		}
	}
	
	private static class CClass {
		private Map<String, CField> fields;
		{
			fields = new LinkedHashMap<>();
		}
	}
	
	/**
	 * Shared cache keyed by class; a null value marks an ignored class so that it is not scanned
	 * again.
	 */
	private static final Map<Class<?>, CClass> classes = Collections.synchronizedMap(new HashMap<>());
	
	private static CField getField(Class<?> clazz, Field field) {
		CField cField = null;
		CompareIgnore compareIgnore = field.getAnnotation(CompareIgnore.class);
		boolean isIgnore = compareIgnore != null && compareIgnore.value();
		
		int modifiers = field.getModifiers();
		// Static, final and opted-out fields are skipped entirely, so they need no match in the
		// target and no accessors.
		if	(	
				!isIgnore && 
				!Modifier.isStatic(modifiers) && 
				!Modifier.isAbstract(modifiers) &&
				!Modifier.isFinal(modifiers) &&
				!Modifier.isNative(modifiers)
			) {
			cField = new CField();
			
			cField.name = field.getName();
			cField.type = field.getType();
			cField.modifiers = modifiers;
			
			// getter-setter
			checkMethod(clazz, cField, false);
			checkMethod(clazz, cField, true);
		}
		return cField;
	}
	
	/**
	 * Upper-cases the first letter of the field name and looks up a public method, inherited ones
	 * included. For a field amount of type Long it needs setAmount(Long) and a getAmount() that
	 * returns exactly Long. Only the get prefix is tried, so a boolean field with just isX()
	 * counts as having no getter. Any lookup failure leaves the flag false.
	 */
	private static void checkMethod(Class<?> clazz, CField cField, boolean isSetter) {
		try {
			String name = cField.name.substring(0, 1).toUpperCase() + cField.name.substring(1);
			if(isSetter) {
				clazz.getMethod("set" + name, cField.type);
				cField.setter = true;
			} else {
				Method method = clazz.getMethod("get" + name);
				cField.getter = method.getReturnType().equals(cField.type);
			}
		} catch(Exception ignore) {}
	}
	
	private static CClass getClass(Class<?> clazz) {
		if(!classes.containsKey(clazz)) {
			CompareIgnore compareIgnore = clazz.getAnnotation(CompareIgnore.class);
			boolean isIgnore = compareIgnore != null && compareIgnore.value();
			if(!isIgnore) {
				getClass0(clazz);			
			} else {
				classes.put(clazz, null);
			}
		}
		return classes.get(clazz);
	}
	
	private static void getClass0(Class<?> clazz) {
		CClass cClass = new CClass();
		// Walks from the class up through its superclasses. A superclass field whose name was
		// already collected replaces that entry but keeps the subclass's position in the
		// LinkedHashMap.
		for(Class<?> theClass = clazz; theClass != null; theClass = theClass.getSuperclass()) {
			for(Field field : theClass.getDeclaredFields()) {
				CField cField = getField(clazz, field);
				if(cField != null) {
					cClass.fields.put(cField.name, cField);
				}
			}
		}
		classes.put(clazz, cClass);
	}
	
	public static void check(Class<?> reference, Class<?> target) {
		CClass cref = getClass(reference);
		CClass ctgt = getClass(target);
		if(cref == null || ctgt == null) {
			return;
		}
		for(Map.Entry<String, CField> entry : cref.fields.entrySet()) {
			CField cField = ctgt.fields.get(entry.getKey());
			ErrorHelper.throwNull(
				cField, 
				() -> ErrorHelper.exception(
					"Field '{}' not found in target: {} , reference: {}",
					entry.getKey(), 
					target.getName(),
					reference.getName()
				)
			);
			ErrorHelper.throwIf(
				!entry.getValue().type.equals(cField.type), 
				() -> ErrorHelper.exception(
					"Invalid field '{}' in target: {} , reference: {}",
					entry.getKey(), 
					target.getName(),
					reference.getName()
				)
			);
			// Public and package-private target fields pass without accessors; only private or
			// protected ones must have both a getter and a setter.
			if(Modifier.isPrivate(cField.modifiers) || Modifier.isProtected(cField.modifiers)) {
				ErrorHelper.throwIf(
					!cField.getter, 
					() -> ErrorHelper.exception(
						"Getter for '{}' not found in target: {} , reference: {}",
						entry.getKey(), 
						target.getName(),
						reference.getName()
					)
				);
				ErrorHelper.throwIf(
					!cField.setter, 
					() -> ErrorHelper.exception(
						"Setter for '{}' not found in target: {} , reference: {}",
						entry.getKey(), 
						target.getName(),
						reference.getName()
					)
				);
			}
		}
	}
	
	public static void reset() {
		classes.clear();
	}
	
}

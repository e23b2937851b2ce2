/*
 * Checks by reflection that a target class has every field of a reference class, with the same
 * name and type, and that each private or protected target field also has a public getter and
 * setter. Each class is described once by walking it and its superclasses, and the description is
 * kept in a shared synchronized map until reset() clears it. A class or field annotated with
 * CompareIgnore whose value is true is left out, and an ignored class on either side makes check
 * return without comparing anything.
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
	 * Describes one comparable field: its name, exact declared type, modifiers, and whether a
	 * matching public accessor was found on the class being described.
	 */
	private static class CField {
		private String name;
		private Class<?> type;
		private int modifiers;
		private boolean setter = false;
		private boolean getter = false;
	}
	
	private static class CClass {
		/**
		 * Keyed by field name. A superclass field with the same name as a subclass field replaces
		 * the subclass entry but keeps its first position.
		 */
		private Map<String, CField> fields = new LinkedHashMap<>();
	}
	
	/**
	 * A null value marks a class as ignored, and containsKey tells it apart from a class not yet
	 * seen.
	 */
	private static final Map<Class<?>, CClass> classes 
		= Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Returns null for ignored, static or final fields, so these never take part in a comparison.
	 */
	private static CField getField(final Class<?> clazz, final Field field) {
		CField cField = null;
		CompareIgnore compareIgnore = field.getAnnotation(CompareIgnore.class);
		boolean isIgnore = compareIgnore != null && compareIgnore.value();
		int modifiers = field.getModifiers();
		if (!isIgnore && !Modifier.isStatic(modifiers) 
				&& !Modifier.isAbstract(modifiers)
				&& !Modifier.isFinal(modifiers) 
				&& !Modifier.isNative(modifiers)
			) {
			cField = new CField();
			cField.name = field.getName();
			cField.type = field.getType();
			cField.modifiers = modifiers;
			checkMethod(clazz, cField, false);
			checkMethod(clazz, cField, true);
		}
		return cField;
	}
	
	private static void checkMethod(final Class<?> clazz, final CField cField, final boolean isSetter) {
		Method method;
		try {
			// Capitalises only the first letter, so "name" is looked up as getName and setName.
			String name = cField.name.substring(0, 1).toUpperCase() + cField.name.substring(1);
			if (isSetter) {
				// getMethod sees only public methods, inherited ones included, and the setter must
				// take exactly the field type. A missing method throws NoSuchMethodException,
				// which is swallowed and leaves the flag false.
				method = clazz.getMethod("set" + name, cField.type);
				cField.setter = true;
			} else {
				method = clazz.getMethod("get" + name);
				// Only a "get" prefix is tried, and the getter counts only when its return type
				// equals the field type exactly.
				cField.getter = method.getReturnType().equals(cField.type);
			}
		} catch (Exception ignore) {}
	}  
	
	private static CClass getClass(final Class<?> clazz) {
		if (!classes.containsKey(clazz)) {
			CompareIgnore compareIgnore = clazz.getAnnotation(CompareIgnore.class);
			boolean isIgnore = compareIgnore != null && compareIgnore.value();
			if (!isIgnore) {
				getClass0(clazz);
			} else {
				classes.put(clazz, null);
			}
		}
		return classes.get(clazz);
	}
	
	private static void getClass0(final Class<?> clazz) {
		CClass cClass = new CClass();
		for (Class<?> origClass = clazz; origClass != null; origClass = origClass.getSuperclass()) {
			for (Field field : origClass.getDeclaredFields()) {
				// The class being described is passed, not the declaring superclass, so accessors
				// are looked up on the most derived class.
				CField cField = getField(clazz, field);
				if (cField != null) {
					cClass.fields.put(cField.name, cField);
				}
			}
		}
		classes.put(clazz, cClass);
	}
	
	public static void check(Class<?> reference, Class<?> target) {
		CClass cref = getClass(reference);
		CClass ctgt = getClass(target);
		// Either side being ignored turns the whole check into a no-op.
		if (cref == null || ctgt == null) {
			return;
		}
		for (Map.Entry<String, CField> entry : cref.fields.entrySet()) {
			CField cField = ctgt.fields.get(entry.getKey());
			ErrorHelper.throwNull(cField, () -> ErrorHelper.exception("Field '{}' not found in target: {} , reference: {}", entry.getKey(), target.getName(), reference.getName()));
			ErrorHelper.throwIf(!entry.getValue().type.equals(cField.type), () -> ErrorHelper.exception("Invalid field '{}' in target: {} , reference: {}", entry.getKey(), target.getName(), reference.getName()));
			// Only the target's field visibility decides whether accessors are required. Public
			// and package-private fields need none, and the reference's accessors are never
			// checked.
			if (Modifier.isPrivate(cField.modifiers) || Modifier.isProtected(cField.modifiers)) {
				ErrorHelper.throwIf(!cField.getter, () -> ErrorHelper.exception("Getter for '{}' not found in target: {} , reference: {}", entry.getKey(), target.getName(), reference.getName()));
				ErrorHelper.throwIf(!cField.setter, () -> ErrorHelper.exception("Setter for '{}' not found in target: {} , reference: {}", entry.getKey(), target.getName(), reference.getName()));
			}
		}
	}
	
	/**
	 * Drops every cached description, so the next check reads the classes again.
	 */
	public static void reset() {
		classes.clear();
	}
	
}

/*
 * Checks by reflection that one class can stand in for another field by field, for example a DTO
 * against an entity. check() requires each usable field of the reference to exist in the target
 * with exactly the same type, and where the target field is private or protected, a public getX
 * returning that type and a public setX taking it. Field descriptions are built once per class by
 * walking the class and all its superclasses, skipping static and final fields and those marked
 * @CompareIgnore, then kept in a shared synchronized map that reset() empties. Failures surface as
 * IllegalArgumentException from Spring's Assert.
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
	
	private CompareDtoAndEnt() {
	}
	
	/**
	 * Per-field record: name, declared type, modifiers, and whether a matching public setter and
	 * getter were found.
	 */
	private static class CField {
		private String name;
		private Class<?> type;
		private int modifiers;
		private boolean setter 	= false;
		private boolean getter	= false;
	}
	
	private static class CClass {
		private Map<String, CField> fields = new LinkedHashMap<>();
	}
	
	/**
	 * Cache keyed by class; a null value records an ignored class, and containsKey tells that
	 * apart from a class not yet scanned.
	 */
	private static final Map<Class<?>, CClass> classes = Collections.synchronizedMap(new HashMap<>());
	
	private static CField getField(Class<?> clazz, Field field) {
		CField cField 					= null;
		CompareIgnore compareIgnore 	= field.getAnnotation(CompareIgnore.class);
		boolean isIgnore 				= compareIgnore != null ? compareIgnore.value() : false;
		int modifiers 					= field.getModifiers();
		if (
			!isIgnore &&
			!Modifier.isStatic(modifiers) &&
			!Modifier.isAbstract(modifiers) &&
			!Modifier.isFinal(modifiers) &&
			!Modifier.isNative(modifiers)
		) {
			cField = new CField();
			cField.name 		= field.getName();
			cField.type 		= field.getType();
			cField.modifiers 	= modifiers;
			checkMethod(clazz, cField, false);
			checkMethod(clazz, cField, true);
		}
		return cField;
	}
	
	private static void checkMethod(Class<?> clazz, CField cField, boolean isSetter) {
		try {
			// Capitalises only the first letter, so field "userName" is looked up as getUserName
			// and setUserName.
			String name = cField.name.substring(0, 1).toUpperCase() + cField.name.substring(1);
			if (isSetter) {
				// getMethod sees public methods only, inherited ones included; when it throws, the
				// catch below leaves the flag false.
				clazz.getMethod("set" + name, cField.type);
				cField.setter = true;
			} else {
				Method method = clazz.getMethod("get" + name);
				// The return type must equal the field type exactly, so an Integer getter for an
				// int field does not count; only get-prefixed names are tried, not isX.
				cField.getter = method.getReturnType().equals(cField.type);
			}
		} catch (Exception e) {}
	}
	
	private static CClass getClass(Class<?> clazz) {
		if (!classes.containsKey(clazz)) {
			CompareIgnore compareIgnore = clazz.getAnnotation(CompareIgnore.class);
			boolean isIgnore = compareIgnore != null ? compareIgnore.value() : false;
			if (!isIgnore) {
				CClass cClass = new CClass();
				Class<?> theClass = clazz;
				while (theClass != null) {
					for (Field field : theClass.getDeclaredFields()) {
						// Accessors are looked up on the scanned class itself, so public accessors
						// inherited by it satisfy fields declared in its superclasses.
						CField cField = getField(clazz, field);
						if (cField != null) {
							cClass.fields.put(cField.name, cField);
						}
					}
					theClass = theClass.getSuperclass();
				}
				classes.put(clazz, cClass);
			} else {
				classes.put(clazz, null);
			}
		}
		return classes.get(clazz);
	}
	
	public static void check(Class<?> reference, Class<?> target) {
		CClass cref = getClass(reference);
		CClass ctgt = getClass(target);
		// Classes marked with @CompareIgnore are not compared.
		if (cref == null || ctgt == null) {
			return;
		}
		// Only the reference's fields are required; extra target fields are ignored, so check(A,
		// B) can pass while check(B, A) fails.
		for (Map.Entry<String, CField> entry : cref.fields.entrySet()) {
			CField cField = ctgt.fields.get(entry.getKey());
			Assert.notNull(cField, 
				"Field '" + entry.getKey() + 
				"' is not found in " + "target: " + target.getName() + ", reference: " + reference.getName()
			);
			Assert.isTrue(entry.getValue().type.equals(cField.type), 
				"Invalid field '" + entry.getKey() + 
				"' in: " + target.getName() + ", reference: " + reference.getName()
			);
			// Public and package-private target fields skip the accessor checks and need only the
			// matching name and type.
			if (Modifier.isPrivate(cField.modifiers) || Modifier.isProtected(cField.modifiers)) {
				Assert.isTrue(cField.getter,
					"Getter '" + entry.getKey() + 
					"' is not found in: " + target.getName() + ", reference: " + reference.getName()
				);
				Assert.isTrue(cField.setter,
					"Setter '" + entry.getKey() + 
					"' is not found in: " + target.getName() + ", reference: " + reference.getName()
				);
			}
		}
		
	}
	
	public static void reset() {
		classes.clear();
	}
	
}

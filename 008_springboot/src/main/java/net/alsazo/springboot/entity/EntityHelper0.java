/*
 * Loads or strips Hibernate lazy associations on query results, resolves dotted field paths to
 * field metadata and typed values, and finds annotations and identifier generators for entity
 * fields. loadLazy is the entry point: it unwraps collections, pages, maps and Object[] rows
 * recursively. For each entity, a lazy association named in loadFields is initialized; otherwise a
 * lazy object becomes an id-only copy and a lazy collection becomes null. In each case the next
 * level's lazy fields are cleared, so the object graph stops there. Path lookup and value
 * conversion go through EntityInfo, FieldInfo and TrxManagerInfo metadata, and Hibernate
 * annotation types are looked up reflectively once, at class load.
 */
package net.alsazo.springboot.entity;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;

import org.hibernate.Hibernate;
import org.hibernate.id.IdentifierGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class EntityHelper0 {
	
	private final static Logger log = LoggerFactory.getLogger(EntityHelper0.class);
	
	/**
	 * Only static helpers are exposed, so the private constructor prevents instances.
	 */
	private EntityHelper0() {}
	
    /**
     * Dispatches on the runtime shape of entity. Containers recurse element by element, and
     * Object[] rows are handled column by column, using selectedFields as column names. An object
     * that is not of entityInfo's class is processed only when exactly one field was selected. An
     * entity instance has its lazy fields handled against loadFields. A null loadFields becomes an
     * empty list, meaning nothing is loaded: every lazy object becomes an id-only copy and every
     * lazy collection becomes null.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	static void loadLazy(
    	Object			entity, 
    	EntityInfo		entityInfo, 
    	Collection<String>	loadFields,
    	Collection<String>	selectedFields
    ) throws Exception {
    	if(entity == null) {
    		return;
    	}
    	
    	if(loadFields == null) {
    		loadFields = new ArrayList<>();
    	}
    	
    	// Collection, Page or Map
		if(isLoadLazy(entity, entityInfo, loadFields, selectedFields)) {
			return;
		}
		// Object[]
		if(ObjectHelper.isInstance(Object[].class, entity)) {
			loadLazyArray(entity, entityInfo, loadFields, selectedFields);
		} else if(entityInfo != null && !entityInfo.getEntityClass().isAssignableFrom(entity.getClass())) {
			if(selectedFields != null && selectedFields.size() == 1) {
				loadLazyNonEntity(entity, entityInfo, selectedFields);
			}
			return;
		}	
		

		// Arrays were already handled above. With a null entityInfo a plain object is left
		// untouched, since there is no metadata saying which fields are lazy.
		if(!entity.getClass().isArray() && entityInfo != null) {
			loadLazyNonArray(entityInfo, loadFields, entity);
		}
	}
    
    /**
     * Returns true when entity was a container whose contents were already processed, so the
     * caller must stop. For a Map only the values are walked and keys are left as they are. Nested
     * containers recurse through loadLazy, so a list of pages of entities is also handled.
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
	private static boolean isLoadLazy(
		Object			entity, 
		EntityInfo		entityInfo, 
		Collection<String>	loadFields,
		Collection<String>	selectedFields
	) throws Exception {
		boolean loaded = false;
		if(ObjectHelper.isInstance(Collection.class, entity)) {
			Iterator iter = ((Collection) entity).iterator();
			while(iter.hasNext()) {
				loadLazy(iter.next(), entityInfo, loadFields, selectedFields);
			}
			loaded = true;
		} else if(ObjectHelper.isInstance(Page.class, entity)) {
			loadLazy(((Page)entity).getData(), entityInfo, loadFields, selectedFields);
			loaded = true;
		} else if(ObjectHelper.isInstance(org.springframework.data.domain.Page.class, entity)) {
			loadLazy(((org.springframework.data.domain.Page<?>)entity).getContent(), entityInfo, loadFields, selectedFields);
			loaded = true;
		} else if(ObjectHelper.isInstance(Map.class, entity)) {
			loadLazy(((Map<?, ?>)entity).values(), entityInfo, loadFields, selectedFields);
			loaded = true;
		}
		return loaded;
	}
	
	/**
	 * Forces a proxy or persistent collection to load, skipping values that are already
	 * initialized.
	 */
	private static void initializeObject(Object object) {
		if(!Hibernate.isInitialized(object)) {
			Hibernate.initialize(object);
		}
	}
	
	/**
	 * Treats each array slot as the column named at the same position in selectedFields; with
	 * selectedFields [id, customer], slot 1 is checked against the customer field. A slot whose
	 * column is a lazy object field is replaced in place. Any other non-null slot is recursed into
	 * with no loadFields, using its own EntityInfo when its class is registered and the current
	 * one otherwise. Slots past the end of selectedFields get no field match.
	 */
	private static void loadLazyArray(
		Object			entity, 
		EntityInfo		entityInfo, 
		Collection<String>	loadFields,
		Collection<String>	selectedFields
	) throws Exception {
		// Copied into a list so columns can be matched by index; the iteration order of the given
		// collection decides the mapping.
		List<String> lSelectedFields = ObjectHelper.callOrElse(
			selectedFields != null,
			() -> new ArrayList<>(selectedFields),
			() -> new ArrayList<>()
		);
		Object[] objects = (Object[])entity;
		
		for(int i = 0; i < objects.length; i++) {
			FieldInfo fieldInfo = lSelectedFields.size() > i ? entityInfo.getFieldInfo(lSelectedFields.get(i)) : null;
			if(fieldInfo != null && fieldInfo.isLazyObject() && objects[i] != null) {
				objects[i] = loadLazyArrayForField(entityInfo, loadFields, fieldInfo, objects[i]);
			} else if(entityInfo != null && objects[i] != null) {
				EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(objects[i].getClass());
				loadLazy(objects[i], (entityInfo2 != null ? entityInfo2 : entityInfo), null, null);
			}
		}
	}
	
	/**
	 * Returns the value to store back into the row. When the field is listed in loadFields, this
	 * is the initialized original; otherwise it is a new instance of the field's entity type
	 * carrying only the id field values. Either way the returned object's own lazy object and
	 * collection fields are set to null, so nothing past this level is loaded.
	 */
	private static Object loadLazyArrayForField(
		EntityInfo		entityInfo,
		Collection<String>	loadFields, 
		FieldInfo	fieldInfo, 
		Object		object
	) throws Exception {
		Object nobject = object;
		EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
		if(loadFields.contains(fieldInfo.getName())) {	
			initializeObject(nobject);
		} else {
			IdInfo idInfo = entityInfo2.getIdInfo();
			Object newFieldObject = entityInfo2.createEntity();
			for(String idFieldName : idInfo.getFields()) {
				FieldInfo idFieldInfo = entityInfo2.getFieldInfo(idFieldName);
				idFieldInfo.setValue(newFieldObject, idFieldInfo.getValue(nobject));
			}
			nobject = newFieldObject;
		}
		
		for(FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
			lazyObjectFieldInfo.setValue(nobject, null);
		}
		
		for(FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
			lazyCollectionFieldInfo.setValue(nobject, null);
		}
		
		return nobject;
	}
	
	/**
	 * Handles a single selected column whose value came back as a related entity rather than the
	 * queried one. The value is loaded only when its class is registered and the selected field is
	 * a lazy object on the queried entity; its own lazy fields are then cleared. Unlike the row
	 * and entity paths, this path never replaces the value with an id-only copy.
	 */
	private static void loadLazyNonEntity(Object entity, EntityInfo entityInfo, Collection<String> selectedFields) throws Exception {
		EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(entity.getClass());
		if(entityInfo2 == null) {
			return;
		}
		FieldInfo fieldInfo = entityInfo.getFieldInfo(selectedFields.iterator().next());
		if(fieldInfo == null || !fieldInfo.isLazyObject()) {
			return;
		}
		initializeObject(entity);
		for(FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
			lazyObjectFieldInfo.setValue(entity, null);
		}
		for(FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
			lazyCollectionFieldInfo.setValue(entity, null);
		}
	}
	
	/**
	 * Lazy object fields are handled before lazy collection fields; each handler reads the field's
	 * current value and writes its result back into entity.
	 */
	private static void loadLazyNonArray(EntityInfo entityInfo, Collection<String>  loadFields, Object entity) throws Exception {
		// Lazy Object fields
		for(FieldInfo fieldInfo : entityInfo.getLazyObjectFields().values()) {
			loadLazyNonArrayForLazyObject(entityInfo, loadFields, fieldInfo, entity);
		}
				
		// Lazy Collection fields
		for(FieldInfo fieldInfo : entityInfo.getLazyCollectionFields().values()) {
			loadLazyNonArrayForLazyCollection(entityInfo, loadFields, fieldInfo, entity);
		}
	}
	
	/**
	 * A listed field keeps its loaded target, with that target's lazy fields cleared. An unlisted
	 * one is swapped for a new instance holding only the copied id fields; for example, a lazy
	 * customer with id 7 becomes a fresh customer whose only set field is id 7. Null field values
	 * are skipped.
	 */
	private static void loadLazyNonArrayForLazyObject(
		EntityInfo		entityInfo,
		Collection<String>	loadFields, 
		FieldInfo	fieldInfo,
		Object 		entity
	) throws Exception {
		Object fieldObject = fieldInfo.fieldValue(entity);
		if(fieldObject == null) {
			return;
		}
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		EntityInfo entityInfo2 = trxManagerInfo.getEntityInfo(fieldInfo.getType());
		if(loadFields.contains(fieldInfo.getName())) {
			initializeObject(fieldObject);
			for(FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
				lazyObjectFieldInfo.setValue(fieldObject, null);
			}
			for(FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
				lazyCollectionFieldInfo.setValue(fieldObject, null);
			}
		} else {
			IdInfo idInfo = entityInfo2.getIdInfo();
			Object newFieldObject = entityInfo2.createEntity();
			for(String idFieldName : idInfo.getFields()) {
				FieldInfo idFieldInfo = entityInfo2.getFieldInfo(idFieldName);
				idFieldInfo.setValue(newFieldObject, idFieldInfo.getValue(fieldObject));
			}
			fieldInfo.setValue(entity, newFieldObject);
			// Re-read from entity so that the back-reference clearing below acts on the value
			// entity now holds.
			fieldObject = fieldInfo.fieldValue(entity);
		}
		
		// Untuk next level, hanya set to null tipe collection dengan EntityInfo yang sama, field lain abaikan
		for(FieldInfo fieldInfo2 : entityInfo2.getCollectionGenericTypes().values()) {
			// Only fields whose element type is the owning entity class or a subclass are cleared;
			// other fields are left as they are.
			if(entityInfo.getEntityClass().isAssignableFrom(fieldInfo2.getCollectionGenericType())) {
				fieldInfo2.setValue(fieldObject, null);
			}
		}
	}
	
	/**
	 * An unlisted lazy collection is set to null rather than replaced with copies. A listed one is
	 * loaded, and if its element type is a registered entity, every field of every element goes
	 * through the check below. Elements therefore keep plain values but lose further associations.
	 */
	private static void loadLazyNonArrayForLazyCollection(
		EntityInfo		entityInfo,
		Collection<String>	loadFields, 
		FieldInfo	fieldInfo,
		Object 		entity
	) throws Exception {
		Object fieldObject = fieldInfo.fieldValue(entity);
		if(fieldObject == null) {
			return;
		}
		if(loadFields.contains(fieldInfo.getName())) {
			initializeObject(fieldObject);
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			EntityInfo entityInfo2 = trxManagerInfo.getEntityInfo(fieldInfo.getCollectionGenericType());
			if(entityInfo2 != null) {
				Collection<?> collections = (Collection<?>)fieldObject;
				for(Object object : collections) {
					for(String fieldName2 : entityInfo2.getFieldInfoNames()) {
						loadLazyNonArrayForLazyCollection2(entityInfo, fieldName2, entityInfo2, object);

					}
				}
			}
		} else {
			fieldInfo.setValue(entity, null);
		}
	}
	
	/**
	 * Clears a field of one collection element in two cases. First, an entity-converted field is
	 * cleared when it is lazy, is a collection with an element type, or has the owning entity's
	 * class or a subclass as its type (a back-reference). Second, any collection-converted field
	 * is cleared. Other fields, such as basic values, are kept.
	 */
	private static void loadLazyNonArrayForLazyCollection2(
		EntityInfo		entityInfo,
		String 				fieldName2, 
		EntityInfo		entityInfo2, 
		Object 				object
	) throws Exception {
		FieldInfo fieldInfo2 = entityInfo2.getFieldInfo(fieldName2);
		if(Converter.isEntity(fieldInfo2.getConverter())) {
			if(fieldInfo2.isLazyObject() || fieldInfo2.getCollectionGenericType() != null || entityInfo.getEntityClass().isAssignableFrom(fieldInfo2.getType())) {
				fieldInfo2.setValue(object, null);
			}
		} else if(Converter.isCollection(fieldInfo2.getConverter())) {
			fieldInfo2.setValue(object, null);
		}
	}
	
	private static String toAnyFieldName(String[] fields) {
		return String.join(".", fields);
	}
	
	/**
	 * Resolves a dotted path one segment at a time. For customer.address.city, customer is looked
	 * up here, and if its type is a registered entity, address.city is resolved against that
	 * entity. If the first segment's type is not an entity, the rest of the path is resolved
	 * against this entity's embedded id metadata; with no embedded id the result is null. A single
	 * segment, or an unknown first segment, returns the direct lookup, which may be null.
	 */
	static FieldInfo getFieldInfo(EntityInfo entityInfo, String anyFieldName) {
		String[] fields = anyFieldName.split("\\.");
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		FieldInfo fieldInfo = entityInfo.getFieldInfo(fields[0]);		
		if(fieldInfo != null && fields.length > 1) {
			EntityInfo nextEntityInfo = trxManagerInfo.getEntityInfo(fieldInfo.getType());
			if(nextEntityInfo != null) {
				fieldInfo = getFieldInfo(nextEntityInfo, toAnyFieldName(Arrays.copyOfRange(fields, 1, fields.length)));
			} else {
				IdInfo idInfo = entityInfo.getIdInfo();
				if(idInfo != null && idInfo.getEmbeddedEntityInfo() != null) {
					fieldInfo = getFieldInfo(idInfo.getEmbeddedEntityInfo(), toAnyFieldName(Arrays.copyOfRange(fields, 1, fields.length)));
				} else {
					fieldInfo = null;
				}
			}
		}
		
		return fieldInfo;
	}
	
	/**
	 * Single-string form; the value is wrapped into a one-element list.
	 */
	static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, String value) {
		return getFieldValue(entityInfo, anyFieldName, Arrays.asList(value));
	}
	
	/**
	 * Returns a value for the field at the path: a new instance for an entity-converted field,
	 * null for a collection field or a field without converter, and otherwise the converter's
	 * result over the given strings. An unresolvable path gives null, and failures during lookup
	 * or conversion are rethrown through ErrorHelper.
	 */
	static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, Collection<String> value) {
		try {
			FieldInfo fieldInfo = null;
			IdInfo idInfo = entityInfo.getIdInfo();
			boolean isEmbeddedId = EntityIdType.EMBEDDED == idInfo.getIdType();
			// With an embedded id, a path such as id.orderNo is matched against the first id field
			// name plus a dot and looked up directly in the embedded id metadata. If that finds
			// nothing, the general path resolution below still runs.
			if(isEmbeddedId) {
				String idField = idInfo.getFields().iterator().next();
				if(anyFieldName.startsWith(idField + ".")) {
					fieldInfo = idInfo.getEmbeddedEntityInfo().getFieldInfo(anyFieldName.substring((idField + ".").length()));
				}
			}
			if(fieldInfo == null) {
				fieldInfo = EntityHelper0.getFieldInfo(entityInfo, anyFieldName);
				if(fieldInfo == null) {
					return null;
				}
			}
			Converter converter = fieldInfo.getConverter();
			Object object = null;
			if(converter != null) {
				if(Converter.isEntity(converter)) {
					object = fieldInfo.createEntity();
				} else if(Converter.isCollection(converter)) {
					object = null;
				} else {
					object = converter.convert(value);
				}
			}
			return object;
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		}
	}
	
	/**
	 * Builds the getter name from the field name, so field total gives getTotal, and looks up a
	 * public no-argument method; Class.getMethod also finds inherited ones. The getter is accepted
	 * only when its return type equals the field type exactly, and any lookup failure yields null.
	 * Boolean is-getters and getters with a different type are therefore not found.
	 */
	private static Method getMethod(Field field) {
		try {
			String name = "get" + field.getName().substring(0, 1).toUpperCase() + field.getName().substring(1);
			Method method = field.getDeclaringClass().getMethod(name);
			if(!method.getReturnType().equals(field.getType())) {
				return null;
			}
			return method;
		} catch(NoSuchMethodError | NoSuchFieldError | Exception e) {
			return null;
		}
	}
	
	/**
	 * The field's annotation wins; the getter is consulted only when the field lacks it, which
	 * covers entities annotated on accessors.
	 */
	static < A extends Annotation > A getAnnotation(Class<A> clazz, Field field) {
		A annotation = field.getAnnotation(clazz);
		if(annotation == null) {
			Method method = getMethod(field);
			if(method != null) {
				annotation = method.getAnnotation(clazz);
			}
		}
		return annotation;
	}
	
	/**
	 * Does not merge: the getter's annotations are used only when the field has none at all, so a
	 * single field annotation hides every getter annotation.
	 */
	static Annotation[] getAnnotations(Field field) {
		Annotation[] annotations = field.getAnnotations();
		if(annotations == null || annotations.length == 0) {
			Method method = getMethod(field);
			if(method != null) {
				annotations = method.getAnnotations();
			}
		}
		return annotations;
	}
	
	/**
	 * These Hibernate annotation types and members are looked up by name once; the generator
	 * lookups below check them for null and skip any step that needs a missing one.
	 */
	private static final Class<? extends Annotation> clsGenericGenerator = ObjectHelper.safeClassOf("org.hibernate.annotations.GenericGenerator");
	private static final Method mtdTypeOfGenericGenerator = ObjectHelper.safeMethodOf(clsGenericGenerator, "type");
	private static final Method mtdStrategyOfGenericGenerator = ObjectHelper.safeMethodOf(clsGenericGenerator, "strategy");
	
	private static final Class<? extends Annotation> clsIdGeneratorType = ObjectHelper.safeClassOf("org.hibernate.annotations.IdGeneratorType");
	private static final Method mtdValueOfIdGeneratorType = ObjectHelper.safeMethodOf(clsIdGeneratorType, "value");
	
	
	/**
	 * Scans the annotations for one whose own annotation type carries IdGeneratorType, reads the
	 * generator class from that meta-annotation's value member, and instantiates it when it is a
	 * concrete IdentifierGenerator. The first instance obtained is returned. A reflection failure
	 * is logged, and the scan moves on to the next annotation.
	 */
	private static IdentifierGenerator getIdentifierGenerator(Annotation[] annotations) {
		return ObjectHelper.callIf((annotations != null && clsIdGeneratorType != null), () -> {
			for(Annotation annotation : annotations) {
				Annotation idGeneratorType = annotation.annotationType().getAnnotation(clsIdGeneratorType);
				if(idGeneratorType == null) {
					continue;
				}
				try {
					Class<?> clazz = (Class<?>)mtdValueOfIdGeneratorType.invoke(idGeneratorType);
					int modifiers = clazz.getModifiers();				
					IdentifierGenerator identifierGenerator = ObjectHelper.callIf(
						(IdentifierGenerator.class.isAssignableFrom(clazz) && !Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers)), 
						() -> {
							return (IdentifierGenerator)ObjectHelper.safeNewInstance(clazz);
						}
					);
					if(identifierGenerator != null) {
						return identifierGenerator;
					}
				} catch (Exception e) {
					log.warn("EntityHelper.getIdentifierGenerator-3", e);
				}
			}
			return null;
		});
	}
	
	/**
	 * Prefers a GenericGenerator on the field. Its type member is tried first and instantiated
	 * when it names a non-abstract IdentifierGenerator. If that gives nothing, the trimmed
	 * strategy string is used: uuid in any letter case maps to DepreHelper's UUID generator, and
	 * anything else is instantiated as a class name. Without GenericGenerator, it falls back to
	 * the IdGeneratorType scan over the field's own annotations only, not the getter's.
	 */
	static IdentifierGenerator getIdentifierGenerator(Field idField) {
		Object genericGenerator = ObjectHelper.callIf((clsGenericGenerator != null), () -> (idField.getAnnotation(clsGenericGenerator)));
		return ObjectHelper.callOrElse(
			genericGenerator != null, 
			() -> {
				IdentifierGenerator identifierGenerator = ObjectHelper.callIf((mtdTypeOfGenericGenerator != null), () -> {
					try {
						Class<?> clazz = (Class<?>)mtdTypeOfGenericGenerator.invoke(genericGenerator);
						
						int modifiers = clazz.getModifiers();				
						return ObjectHelper.callIf(
							(IdentifierGenerator.class.isAssignableFrom(clazz) && !Modifier.isAbstract(modifiers)), 
							() -> (IdentifierGenerator)ObjectHelper.safeNewInstance(clazz)
						);
					} catch (Exception e) {
						log.warn("EntityHelper.getIdentifierGenerator-1", e);
						return null;
					}
				});
				
				return ObjectHelper.callOrElse(
					(identifierGenerator == null && mtdStrategyOfGenericGenerator != null), 
					() -> {
						try {
							// Reflection failures here are logged and give null instead of
							// propagating to the caller.
							String strategy = ((String)mtdStrategyOfGenericGenerator.invoke(genericGenerator)).trim();
							return ObjectHelper.callOrElse(
								(
									"uuid".equalsIgnoreCase(strategy)
								),
								() -> DepreHelper.newUUIDGenerator(),
								() -> (IdentifierGenerator)ObjectHelper.safeNewInstance(strategy)
							);
						} catch(Exception e) {
							log.warn("EntityHelper.getIdentifierGenerator-2", e);
							return null;
						}
					},
					() -> identifierGenerator
				);
			},
			() -> getIdentifierGenerator(idField.getAnnotations())
		);
	}

}

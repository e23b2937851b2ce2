/*
 * Prepares entities read through Hibernate for use outside a session: loadLazy initializes the
 * lazy associations named in a load list and cuts the rest down to id-only stubs or nulls,
 * recursing through containers and projection rows. getFieldInfo resolves dotted field paths
 * across entity metadata, and getFieldValue uses that lookup to turn strings into a field's value.
 * getIdentifierGenerator builds an IdentifierGenerator from a GenericGenerator annotation, using
 * reflective method handles resolved once in the static initializer.
 */
package net.alsazo.springboot.entity;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.FrameworkUtil;

import org.hibernate.Hibernate;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.id.IdentifierGenerator;

final class EntityHelper0 {
	
	private EntityHelper0() {}
	
	/**
	 * Returns true when the object was a container it handled (a Collection, either Page type, or
	 * a Map, where only the values are visited); each element goes back through loadLazy, so the
	 * caller must stop after a true result.
	 */
	private static boolean isLoadLazy(
		final Object entity,
		final EntityInfo entityInfo,
		final Collection<String> loadFields,
		final Collection<String> selectedFields
	) throws Exception {
		boolean result = false;
		if(entity instanceof Collection) {
			Iterator<?> iter = ((Collection<?>)entity).iterator();
			while(iter.hasNext()) {
				EntityHelper0.loadLazy(iter.next(), entityInfo, loadFields, selectedFields);
			}
			result = true;
		} else if(entity instanceof Page) {
			EntityHelper0.loadLazy(((Page)entity).getData(), entityInfo, loadFields, selectedFields);
			result = true;
		} else if(entity instanceof org.springframework.data.domain.Page) {
			EntityHelper0.loadLazy(((org.springframework.data.domain.Page<?>)entity).getContent(), entityInfo, loadFields, selectedFields);
			result = true;
		} else if(entity instanceof Map) {
			EntityHelper0.loadLazy(((Map<?, ?>)entity).values(), entityInfo, loadFields, selectedFields);
			result = true;
		}
		return result;
	}
	
	static void loadLazy(
		final Object entity,
		EntityInfo entityInfo,
		Collection<String> loadFields,
		Collection<String> selectedFields
	) throws Exception {
		if(entity == null) {
			return;
		}
		if(loadFields == null) {
			// A null list is treated as empty, so every lazy association is then stubbed or
			// cleared and none is initialized.
			loadFields = new ArrayList<>();
		}
		if(EntityHelper0.isLoadLazy(entity, entityInfo, loadFields, selectedFields)) {
			return;
		}
		// An Object[] is a projection row: column i is matched to the i-th selected field, and
		// columns beyond the selected list get no FieldInfo. For example, with selected fields
		// [name, owner], column 1 uses the owner FieldInfo; if owner is lazy and not in
		// loadFields, it is replaced by a new entity carrying only the copied id values.
		if(entity instanceof Object[]) {
			// Copied into a List so the selected fields can be read by position from any
			// Collection.
			List<String> lSelectedFields = new ArrayList<>();
			if(selectedFields != null) {
				lSelectedFields.addAll(selectedFields);
			}
			Object[] objects = (Object[])entity;
			for(int i=0; i<objects.length; i++) {
				FieldInfo fieldInfo = lSelectedFields.size() > i ? entityInfo.getFieldInfo(lSelectedFields.get(i)) : null;
				if((fieldInfo != null) && fieldInfo.isLazyObject() && (objects[i] != null)) {
					EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
					if(loadFields.contains(fieldInfo.getName())) {
						if(!Hibernate.isInitialized(objects[i])) {
							Hibernate.initialize(objects[i]);
						}
					} else {
						IdInfo idInfo = entityInfo2.getIdInfo();
						Object newFieldObject = entityInfo2.createEntity();
						for(String idFieldName : idInfo.getFields()) {
							FieldInfo idFieldInfo = entityInfo2.getFieldInfo(idFieldName);
							idFieldInfo.setValue(newFieldObject, idFieldInfo.getValue(objects[i]));
						}
						objects[i] = newFieldObject;
					}
					// After initializing or stubbing, the column object's own lazy fields are
					// nulled, so nothing lazy is left reachable from it.
					for(FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
						lazyObjectFieldInfo.setValue(objects[i], null);
					}
					for(FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
						lazyCollectionFieldInfo.setValue(objects[i], null);
					}
				} else if((entityInfo != null) && (objects[i] != null)) {
					// Other non-null columns recurse with their own registered EntityInfo, or the
					// outer one if the class is not registered, and with null lists so all their
					// lazy associations are collapsed.
					EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(objects[i].getClass());
					EntityHelper0.loadLazy(objects[i], (entityInfo2 != null ? entityInfo2 : entityInfo), null, null);
				}
			}
		} else if((entityInfo != null) && !entityInfo.getEntityClass().isAssignableFrom(entity.getClass())) {
			if((selectedFields != null) && (selectedFields.size() == 1)) {
				EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(entity.getClass());
				if(entityInfo2 != null) {
					FieldInfo fieldInfo = entityInfo.getFieldInfo(selectedFields.iterator().next());
					if((fieldInfo != null) && fieldInfo.isLazyObject()) {
						if(!Hibernate.isInitialized(entity)) {
							Hibernate.initialize(entity);
						}
						for(FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
							lazyObjectFieldInfo.setValue(entity, null);
						}
						for(FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
							lazyCollectionFieldInfo.setValue(entity, null);
						}
					}
				}
			}
			return;
		}
		// Non-Object arrays and objects without metadata need no work.
		if(entity.getClass().isArray() || (entityInfo == null)) {
			return;
		}
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		
		for(FieldInfo fieldInfo : entityInfo.getLazyObjectFields().values()) {
			Object fieldObject = fieldInfo.fieldValue(entity);
			if(fieldObject == null) {
				continue;
			}
			EntityInfo entityInfo2 = trxManagerInfo.getEntityInfo(fieldInfo.getType());
			// A listed association is initialized and its own lazy fields are cleared; an unlisted
			// one is replaced by a fresh entity holding only the id fields copied from the proxy.
			if(loadFields.contains(fieldInfo.getName())) {
				if(!Hibernate.isInitialized(fieldObject)) {
					Hibernate.initialize(fieldObject);
				}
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
				// Re-read so the next loop works on the object actually stored in the field.
				fieldObject = fieldInfo.fieldValue(entity);
			}
			// Collections in the associated entity whose element type is assignable to the owner's
			// class are nulled.
			for(FieldInfo fieldInfo2 : entityInfo2.getCollectionGenericTypes().values()) {
				if(entityInfo.getEntityClass().isAssignableFrom(fieldInfo2.getCollectionGenericType())) {
					fieldInfo2.setValue(fieldObject, null);
				}
			}
		}
		
		// A listed lazy collection is initialized, and in each element the entity fields that are
		// lazy, collection-typed or of the owner's type are nulled, along with every
		// collection-converted field; an unlisted collection is set to null.
		for(FieldInfo fieldInfo : entityInfo.getLazyCollectionFields().values()) {
			Object fieldObject = fieldInfo.fieldValue(entity);
			if(fieldObject == null) {
				continue;
			}
			if(loadFields.contains(fieldInfo.getName())) {
				if(!Hibernate.isInitialized(fieldObject)) {
					Hibernate.initialize(fieldObject);
				}
				EntityInfo entityInfo2 = trxManagerInfo.getEntityInfo(fieldInfo.getCollectionGenericType());
				if(entityInfo2 != null) {
					Collection<?> collections = (Collection<?>)fieldObject;
					for(Object object : collections) {
						for(String fieldName2 : entityInfo2.getFieldInfoNames()) {
							FieldInfo fieldInfo2 = entityInfo2.getFieldInfo(fieldName2);
							if(Converter.isEntity(fieldInfo2.getConverter())) {
								if(fieldInfo2.isLazyObject() || (fieldInfo2.getCollectionGenericType() != null) || entityInfo.getEntityClass().isAssignableFrom(fieldInfo2.getType())) {
									fieldInfo2.setValue(object, null);
								}
							} else if(Converter.isCollection(fieldInfo2.getConverter())) {
								fieldInfo2.setValue(object, null);
							}
						}
					}
				}
			} else {
				fieldInfo.setValue(entity, null);
			}
		}
	}
	
	private static String toAnyFieldName(String[] fields) {
		return String.join(".", fields);
	}
	
	/**
	 * The first path segment is looked up on this entity. With more segments, the rest is resolved
	 * recursively on the entity type of that field, for example "owner.city" resolves "city" on
	 * owner's EntityInfo. If that type is not registered, the rest is resolved against this
	 * entity's embedded id metadata, or null is returned. An unknown first segment gives null.
	 */
	static FieldInfo getFieldInfo(EntityInfo entityInfo, String anyFieldName) {
		String[] fields = anyFieldName.split("\\.");
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		FieldInfo fieldInfo = entityInfo.getFieldInfo(fields[0]);
		if((fields.length > 1) && (fieldInfo != null)) {
			EntityInfo nextEntityInfo = trxManagerInfo.getEntityInfo(fieldInfo.getType());
			if(nextEntityInfo != null) {
				fieldInfo = getFieldInfo(nextEntityInfo, toAnyFieldName(Arrays.copyOfRange(fields, 1, fields.length)));
			} else {
				IdInfo idInfo = entityInfo.getIdInfo();
				if((idInfo != null) && (idInfo.getEmbeddedEntityInfo() != null)) {
					fieldInfo = getFieldInfo(idInfo.getEmbeddedEntityInfo(), toAnyFieldName(Arrays.copyOfRange(fields, 1, fields.length)));
				} else {
					fieldInfo = null;
				}
			}
		}
		return fieldInfo;
	}
	
	static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, String value) {
		// The single string is wrapped as a one-element list for the converter.
		return getFieldValue(entityInfo, anyFieldName, Arrays.asList(value));
	}
	
	static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, Collection<String> value) {
		try {
			FieldInfo fieldInfo = null;
			
			IdInfo idInfo = entityInfo.getIdInfo();
			boolean isEmbeddedId = EntityIdType.EMBEDDED == idInfo.getIdType();
			if(isEmbeddedId) {
				// With an embedded id, a path prefixed by the first id field name is resolved on
				// the embedded metadata. For an id field "id", "id.code" looks up "code".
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
			// The result is a new empty entity for entity converters, null for collection
			// converters or when there is no converter, and otherwise the converter's result for
			// the string values.
			if(converter != null) { 
				if(Converter.isEntity(converter)) {
					object = fieldInfo.createEntity();
				} else if(Converter.isCollection(converter)) {
					// do nothing
				} else {
					object = converter.convert(value);
				}
			}
			return object;
		} catch(Exception e) {
			// Any exception, including one from a converter, is passed to FrameworkUtil.exception
			// and its result is thrown.
			throw FrameworkUtil.exception(e);
		}
	}
	
	/**
	 * These handles are looked up reflectively because GenericGenerator may lack either attribute;
	 * a failed lookup leaves the handle null and that path is skipped.
	 */
	private static final Method mtdIdGeneratorType;
	private static final Method mtdIdGeneratorStrategy;
	static {
		Method mtdIdGeneratorTypeEi = null;
		try {
			mtdIdGeneratorTypeEi = GenericGenerator.class.getMethod("type");
		} catch(Exception e) {
		}
		mtdIdGeneratorType = mtdIdGeneratorTypeEi;
		Method mtdIdGeneratorStrategyEi = null;
		try {
			mtdIdGeneratorStrategyEi = GenericGenerator.class.getMethod("strategy");
		} catch(Exception e) {
		}
		mtdIdGeneratorStrategy = mtdIdGeneratorStrategyEi;	
	}
	
	/**
	 * type() is tried first and used when it names a concrete IdentifierGenerator class. Otherwise
	 * strategy() is used: "uuid" in any case gives DepreHelper.newUUIDGenerator, and any other
	 * text is treated as a class name to instantiate. Every exception is swallowed, so the result
	 * can be null.
	 */
	static IdentifierGenerator getIdentifierGenerator(GenericGenerator genericGenerator) {
		IdentifierGenerator identifierGenerator = null;
		if(mtdIdGeneratorType != null) {
			try {
				Class clazz = (Class)mtdIdGeneratorType.invoke(genericGenerator);
				int modifiers = clazz.getModifiers();
				if(IdentifierGenerator.class.isAssignableFrom(clazz) && !Modifier.isAbstract(modifiers)) {
					identifierGenerator = (IdentifierGenerator)FrameworkUtil.newInstance(clazz);
				}
			} catch(Exception e) {
			}
		}
		if((identifierGenerator == null) && (mtdIdGeneratorStrategy != null)) {
			try {
				// Trimmed before comparison, so " UUID " also selects the UUID generator.
				String strategy = ((String)mtdIdGeneratorStrategy.invoke(genericGenerator)).trim();
				if("uuid".equalsIgnoreCase(strategy)) {
					identifierGenerator = DepreHelper.newUUIDGenerator();
				} else {
					identifierGenerator = (IdentifierGenerator)FrameworkUtil.newInstance(strategy);
				}
			} catch(Exception e) {
			}
		}
		
		return identifierGenerator;
	}
}

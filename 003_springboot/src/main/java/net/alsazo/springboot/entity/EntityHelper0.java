/*
 * Walks loaded entity results to decide which lazy associations are fetched and which are cut off.
 * It also resolves dotted field paths to FieldInfo, turns string values into field-typed objects,
 * and builds identifier generators from GenericGenerator annotations. loadLazy is the entry point:
 * isLoadLazy unwraps collections, pages and maps back into loadLazy, Object[] rows are matched to
 * selected fields by position, and a root entity has its lazy object fields handled before its
 * lazy collection fields. Requested fields are initialized through Hibernate, which needs an open
 * session and transaction; unrequested ones become new objects holding only the id, or null.
 * EntityInfo and its TrxManagerInfo supply every type lookup.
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
	
	/**
	 * Resolved once in the static block; getIdentifierGenerator tries type() first and falls back
	 * to strategy().
	 */
	private static final Method mtdIdGeneratorType; // GenericGenerator.type(), jika tersedia
	private static final Method mtdIdGeneratorStrategy; // GenericGenerator.strategy(), jika tersedia
		
	static {
		Method mtdIdGeneratorTypeEi = null;
		// A failed lookup is swallowed, so the field stays null instead of failing class
		// initialization.
		try {
			mtdIdGeneratorTypeEi = GenericGenerator.class.getMethod("type");
		} catch (Exception e) {}
		mtdIdGeneratorType = mtdIdGeneratorTypeEi;
		
		Method mtdIdGeneratorStrategyEi = null;
		try {
			mtdIdGeneratorStrategyEi = GenericGenerator.class.getMethod("strategy");
		} catch (Exception e) {}
		mtdIdGeneratorStrategy = mtdIdGeneratorStrategyEi;
	}
	
	private EntityHelper0() {}
	
	// Rekursif ke isi Collection, Page, atau Map; true jika entity adalah salah satunya
	private static boolean isLoadLazy(Object entity, EntityInfo entityInfo, Collection<String> loadFields, Collection<String> selectedFields) throws Exception {
		// Each element gets the same loadFields and selectedFields; for a Map only the values are
		// walked, never the keys.
		boolean result = false;
		if (entity instanceof Collection) {
			Iterator iter = ((Collection)entity).iterator();
			while (iter.hasNext()) {
				loadLazy(iter.next(), entityInfo, loadFields, selectedFields);
			}
			result = true;
		} else if (entity instanceof Page) {
			loadLazy(((Page)entity).getData(), entityInfo, loadFields, selectedFields);
			result = true;
		} else if (entity instanceof org.springframework.data.domain.Page) {
			loadLazy(((org.springframework.data.domain.Page)entity).getContent(), entityInfo, loadFields, selectedFields);
			result = true;
		} else if (entity instanceof Map) {
			loadLazy(((Map)entity).values(), entityInfo, loadFields, selectedFields);
			result = true;
		}
		return result;
	}
	
	static void loadLazy(Object entity, EntityInfo entityInfo, Collection<String> loadFields, Collection<String> selectedFields) throws Exception {
		if (entity != null) {
			// A null list becomes empty, so the contains() checks below never fail and every lazy
			// field counts as not requested.
			if (loadFields == null) {
				loadFields = new ArrayList<>();
			}
			if (isLoadLazy(entity, entityInfo, loadFields, selectedFields)) {
				return;
			}
			if (entity instanceof Object[]) {	
				// A projection row: element i is paired with the i-th selected field name.
				// Example: selectedFields [name, customer] and row ["A", proxy] pairs index 1 with
				// customer; elements past the end of the list get no FieldInfo.
				List<String> lSelectedFields = new ArrayList<>();
				if (selectedFields != null) {
					lSelectedFields.addAll(selectedFields);
				}
				Object[] objects = (Object[])entity;
				for (int i = 0; i < objects.length; i++) {
					FieldInfo fieldInfo = lSelectedFields.size() > i ? entityInfo.getFieldInfo(lSelectedFields.get(i)) : null;
					// Lazy object selected field
					if (fieldInfo != null && fieldInfo.isLazyObject() && objects[i] != null) {
						final EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
						if (loadFields.contains(fieldInfo.getName())) {
							if (!Hibernate.isInitialized(objects[i])) {
								Hibernate.initialize(objects[i]);
							}
						} else {
							// replace, set id only
							final IdInfo idInfo 		= entityInfo2.getIdInfo();
							// A new instance of the related type gets every id field copied from
							// the row element, then replaces that element in the caller's array.
							final Object newFieldObject = entityInfo2.createEntity();
							for (String idFieldName : idInfo.getFields()) {
								FieldInfo idFieldInfo = entityInfo2.getFieldInfo(idFieldName);
								idFieldInfo.setValue(newFieldObject, idFieldInfo.getValue(objects[i]));
							}
							objects[i] = newFieldObject;
						}
						// Set lazy object null
						for (FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
							lazyObjectFieldInfo.setValue(objects[i], null);
						}
						// Set lazy collection null
						for (FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
							lazyCollectionFieldInfo.setValue(objects[i], null);
						}
					} else if (entityInfo != null && objects[i] != null) {
						final EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(objects[i].getClass());
						loadLazy(objects[i], entityInfo2 != null ? entityInfo2 : entityInfo, null, null);
					}
				}
			} else {
				// Kalau class yang diterima berbeda dengan root class
				if (entityInfo != null && !entityInfo.getEntityClass().isAssignableFrom(entity.getClass())) {
					// Hanya bisa satu field selected
					if (selectedFields != null && selectedFields.size() == 1) {
						// This path is taken only for a single-field select that names a lazy
						// object field; anything else of a different class is returned untouched.
						final EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(entity.getClass());
						if (entityInfo2 != null) {
							FieldInfo fieldInfo = entityInfo.getFieldInfo(selectedFields.iterator().next());
							// Lazy object selected field
							if (fieldInfo != null && fieldInfo.isLazyObject()) {
								// Initialize jika belum di-load
								if (!Hibernate.isInitialized(entity)) {
									Hibernate.initialize(entity);
								}
								// Set lazy object null
								for (FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
									lazyObjectFieldInfo.setValue(entity, null);
								}
								// Set lazy collection null
								for (FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
									lazyCollectionFieldInfo.setValue(entity, null);
								}
							}
						}
					}
					return;
				}
				// Kalau Array tidak perlu di-set
				if (!entity.getClass().isArray() && entityInfo != null) {
					final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
					// Prioritas Object lazy dulu
					for (FieldInfo fieldInfo : entityInfo.getLazyObjectFields().values()) {
						Object fieldObject = fieldInfo.fieldValue(entity);
						if (fieldObject == null) {
							continue;
						}
						final EntityInfo entityInfo2 = trxManagerInfo.getEntityInfo(fieldInfo.getType());
						if (loadFields.contains(fieldInfo.getName())) {
							// Yang mau di-load langsung di-initialize
							if (!Hibernate.isInitialized(fieldObject)) {
								Hibernate.initialize(fieldObject);
							}
							// Set field didalam object ke null
							for (FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
								lazyObjectFieldInfo.setValue(fieldObject, null);
							}
							for (FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
								lazyCollectionFieldInfo.setValue(fieldObject, null);
							}
						} else {
							// replace, set id only
							final IdInfo idInfo = entityInfo2.getIdInfo();
							// Unrequested lazy object: the field is set to a fresh entity carrying
							// only the id values, so the original association is no longer
							// reachable from the entity.
							final Object newFieldObject = entityInfo2.createEntity();
							for (String idFieldName : idInfo.getFields()) {
								FieldInfo idFieldInfo = entityInfo2.getFieldInfo(idFieldName);
								idFieldInfo.setValue(newFieldObject, idFieldInfo.getValue(fieldObject));
							}
							fieldInfo.setValue(entity, newFieldObject);
							// Re-read so the back-reference cleanup below works on the object the
							// entity now actually holds.
							fieldObject = fieldInfo.fieldValue(entity);
						}
						// Putus referensi balik ke root entity
						for (FieldInfo fieldInfo2 : entityInfo2.getCollectionGenericTypes().values()) {
							// Example: with Order as root and customer loaded, a Customer.orders
							// collection whose element type is Order is set to null, cutting the
							// cycle back to the root.
							if (entityInfo.getEntityClass().isAssignableFrom(fieldInfo2.getCollectionGenericType())) {
								fieldInfo2.setValue(fieldObject, null);
							}
						}
					}
					// Kemudian Collection lazy
					for (FieldInfo fieldInfo : entityInfo.getLazyCollectionFields().values()) {
						final Object fieldObject = fieldInfo.fieldValue(entity);
						if (fieldObject == null) {
							continue;
						}
						if (loadFields.contains(fieldInfo.getName())) {
							if (!Hibernate.isInitialized(fieldObject)) {
								Hibernate.initialize(fieldObject);
							}
							final EntityInfo entityInfo2 = trxManagerInfo.getEntityInfo(fieldInfo.getCollectionGenericType());
							if (entityInfo2 != null) {
								// Each loaded element drops entity fields that are lazy, are
								// collections, or are of the root type, plus every collection
								// field; scalar fields and eager non-root entity fields stay.
								Collection<?> collections = (Collection<?>)fieldObject;
								for (Object object : collections) {
									// Lazy Object fields
									for (String fieldName2 : entityInfo2.getFieldInfoNames()) {
										FieldInfo fieldInfo2 = entityInfo2.getFieldInfo(fieldName2);
										if (Converter.isEntity(fieldInfo2.getConverter())) {
											if (
													fieldInfo2.isLazyObject()
													|| fieldInfo2.getCollectionGenericType() != null
													|| entityInfo.getEntityClass().isAssignableFrom(fieldInfo2.getType())
											) {
												fieldInfo2.setValue(object, null);
											}
										} else if (Converter.isCollection(fieldInfo2.getConverter())) {
											fieldInfo2.setValue(object, null);
										}
									}
								}
							}
						} else {
							// An unrequested lazy collection is dropped without being initialized.
							fieldInfo.setValue(entity, null);
						}
					}
				}
			}
		}
	}
	
	private static String toAnyFieldName(String[] fields) {
		return String.join(".", fields);
	}
	
	static FieldInfo getFieldInfo(EntityInfo entityInfo, String anyFieldName) {
		// Split on a literal dot. Example: "customer.address.city" looks up customer here, then
		// resolves "address.city" on the Customer EntityInfo; a single segment returns the direct
		// lookup, possibly null.
		final String[] fields 		= anyFieldName.split("\\.");
		final TrxManagerInfo 	trxManagerInfo	= entityInfo.getTrxManagerInfo();
		FieldInfo fieldInfo 	= entityInfo.getFieldInfo(fields[0]);
		if (fields.length > 1 && fieldInfo != null) {
			final EntityInfo nextEntityInfo = trxManagerInfo.getEntityInfo(fieldInfo.getType());
			// Dari entity lain (relationship)
			if (nextEntityInfo != null) {
				fieldInfo = getFieldInfo(nextEntityInfo, toAnyFieldName(Arrays.copyOfRange(fields, 1, fields.length)));
			} else {
				// Di dalam embedded id
				final IdInfo idInfo = entityInfo.getIdInfo();
				// When the first segment's type is not an entity, the rest of the path is looked
				// up in the embedded id's EntityInfo; with no embedded id the result is null.
				if (idInfo != null && idInfo.getEmbeddedEntityInfo() != null) {
					fieldInfo = getFieldInfo(idInfo.getEmbeddedEntityInfo(), toAnyFieldName(Arrays.copyOfRange(fields, 1, fields.length)));
				} else {
					// fieldInfo = null, tidak ada
					fieldInfo = null;
				}
			}
		}
		return fieldInfo;
	}
	
	static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, String value) {
		// A single string is wrapped into a one-element list before conversion.
		return getFieldValue(entityInfo, anyFieldName, Arrays.asList(value));
	}
	
	static Object getFieldValue(EntityInfo entityInfo, String anyFieldName, Collection<String> value) {
		try {
			FieldInfo fieldInfo			= null;
			final IdInfo idInfo 		= entityInfo.getIdInfo();
			final boolean isEmbeddedId	= EntityIdType.EMBEDDED == idInfo.getIdType();
			if (isEmbeddedId) {
				// With an embedded id named pk, "pk.code" looks up code directly in the embedded
				// EntityInfo; any other path falls through to getFieldInfo.
				final String idField = idInfo.getFields().iterator().next();
				if (anyFieldName.startsWith(idField + ".")) {
					fieldInfo = idInfo.getEmbeddedEntityInfo().getFieldInfo(anyFieldName.substring((idField + ".").length()));
				}
			}
			if (fieldInfo == null) {
				fieldInfo = getFieldInfo(entityInfo, anyFieldName);
				if (fieldInfo == null) {
					return null;
				}
			}
			final Converter converter 	= fieldInfo.getConverter();
			Object object 				= null;
			// An entity field gives a new empty entity and ignores value, a collection field gives
			// null, other fields go through converter.convert; without a converter the result is
			// null.
			if (converter != null) {
				if (Converter.isEntity(converter)) {
					object = fieldInfo.createEntity();
				} else if (Converter.isCollection(converter)) {
					object = null;
				} else {
					object = converter.convert(value);
				}
			}
			return object;
		} catch(Exception e) {
			// Any failure, including a conversion error, is rethrown through
			// FrameworkUtil.exception.
			throw FrameworkUtil.exception(e);
		}
	}
	
	static IdentifierGenerator getIdentifierGenerator(GenericGenerator genericGenerator) {
		IdentifierGenerator identifierGenerator = null;
		// Berdasarkan type
		if (mtdIdGeneratorType != null) {
			try {
				final Class clazz = (Class)mtdIdGeneratorType.invoke(genericGenerator);
				final int modifiers = clazz.getModifiers();
				// The class from type() is instantiated only if it implements IdentifierGenerator
				// and is not abstract; any failure leaves the result null so strategy() is tried
				// next.
				if (IdentifierGenerator.class.isAssignableFrom(clazz) && !Modifier.isAbstract(modifiers)) {
					identifierGenerator = (IdentifierGenerator)FrameworkUtil.newInstance(clazz);
				}
			} catch (Exception e) {
				// ignore
			}
		}
		// Berdasarkan strategy
		if (identifierGenerator == null && mtdIdGeneratorStrategy != null) {
			try {
				// After trimming, "uuid" in any letter case gives a UUIDGenerator; any other
				// strategy string is handed to FrameworkUtil.newInstance and cast, and a failure
				// leaves the result null.
				final String strategy = ((String)mtdIdGeneratorStrategy.invoke(genericGenerator)).trim();
				if ("uuid".equalsIgnoreCase(strategy)) {
					identifierGenerator = DepreHelper.newUUIDGenerator();
				} else {
					identifierGenerator = (IdentifierGenerator)FrameworkUtil.newInstance(strategy);
				}
			} catch (Exception e) {
				// ignore
			}
		}
		// Null when neither type() nor strategy() produced a generator.
		return identifierGenerator;
	}
	
}

/*
 * Prepares loaded entities or query results for use outside the persistence session by deciding,
 * field by field, which Hibernate lazy associations to initialize and which to cut. loadLazy first
 * lets isLoadLazy unwrap collections, pages and map values and recurse on each element. It then
 * handles an Object[] result row, a one-field projection, or a plain entity. Lazy to-one fields
 * named in loadFields are initialized, while other lazy to-one fields are replaced by a new
 * instance holding only the id fields. Nested collections and back-references are set to null.
 */
package net.alsazo.springboot.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.converter.CollectionConverter;
import net.alsazo.springboot.converter.EntityConverter;
import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.util.BeanUtil;

import org.hibernate.Hibernate;

final class EntityHelper0 {
	
	private EntityHelper0() {}
	
	/**
	 * Returns true only when entity was a container whose elements have been handed back to
	 * loadLazy, so the caller stops there; for any other object it does nothing and returns false.
	 * Both page types are reduced to their content list and a Map to its values, which then go
	 * through the Collection branch on the next call.
	 */
	private static boolean isLoadLazy(
		Object entity,
		EntityInfo entityInfo,
		Collection<String> loadFields, 
		Collection<String> selectedFields
	) throws CommonException {
		
		boolean result = false;
		if (entity instanceof  Collection) {
			Iterator iter = ((Collection)entity).iterator();
			while (iter.hasNext()) {
				loadLazy(iter.next(), entityInfo, loadFields, selectedFields);
			}
			result = true;
		} else if (entity instanceof Page) {
			loadLazy(((Page)entity).getData(), entityInfo, loadFields, selectedFields);
			result = true;
		} else if (entity instanceof org.springframework.data.domain.Page) {
			loadLazy(((org.springframework.data.domain.Page<?>)entity).getContent(), entityInfo, loadFields, selectedFields);
			result = true;
		} else if (entity instanceof Map) {
			loadLazy(((Map)entity).values(), entityInfo, loadFields, selectedFields);
			result = true;
		} else {
			BeanUtil.nothing();
		}
	
		return result;
		
	}
	
	public static void loadLazy(
		Object entity,  
		EntityInfo entityInfo,
		Collection<String> loadFields,
		Collection<String> selectedFields
	) throws CommonException {
		
		if (entity == null) {
			return;
		}
		
		// Normalized to an empty list so the later contains checks need no null test. With nothing
		// named, every lazy to-one field becomes an id-only copy and every lazy collection field
		// becomes null.
		if (loadFields == null) {
			loadFields = new ArrayList<>();
		}
		
		if (isLoadLazy(entity, entityInfo, loadFields, selectedFields)) {
			return;
		}
				
		// Object[]
		if (entity instanceof Object[]) {
			List<String> lSelectedFields = new ArrayList<>();
			if (selectedFields != null) {
				lSelectedFields.addAll(selectedFields);
			}
			try {
				Object[] objects = (Object[])entity;
				for (int i = 0; i < objects.length; i++) {
					// Columns of a row are matched to selectedFields by position, so column i
					// belongs to the i-th selected name. Columns beyond the list get no FieldInfo
					// and are handled as plain values below. For example, with selectedFields
					// [name, customer], column 1 is checked as the customer field.
					FieldInfo fieldInfo = lSelectedFields.size() > i ? entityInfo.getFieldInfo(lSelectedFields.get(i)) : null;
					if (fieldInfo != null && fieldInfo.isLazyObject() && objects[i] != null) {
						EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(fieldInfo.getType());
						if (loadFields.contains(fieldInfo.getName())) {
							if (!Hibernate.isInitialized(objects[i])) {
								Hibernate.initialize(objects[i]);
							}
						} else {
							// Not requested: the proxy is swapped for a fresh instance of the
							// target entity class, with only its id fields copied across.
							IdInfo idInfo = entityInfo2.getIdInfo();
							Object newFieldObject = BeanUtil.newInstance(entityInfo2.getEntityClass());
							for (String idFieldName : idInfo.getFields()) {
								FieldInfo idFieldInfo = entityInfo2.getFieldInfo(idFieldName);
								idFieldInfo.setValue(newFieldObject, idFieldInfo.getValue(objects[i]));
							}
							objects[i] = newFieldObject;
						}
						// In both cases the column value's own lazy to-one and lazy collection
						// fields are cleared, so only one level of the association is kept.
						for (FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
							lazyObjectFieldInfo.setValue(objects[i], null);
						}
						for (FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
							lazyCollectionFieldInfo.setValue(objects[i], null);
						}
					} else {
						// Any other non-null column is handled as an entity of its own class,
						// falling back to the caller's EntityInfo when that class is not
						// registered. loadFields and selectedFields are not passed on, so nothing
						// inside it is loaded.
						if (entityInfo != null && objects[i] != null) {
							EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(objects[i].getClass());
							loadLazy(objects[i], entityInfo2 != null ? entityInfo2 : entityInfo, null, null);
						}
					}
				}
			} catch (Exception e) {
				throw new CommonException(e);
			}
		} else {
			
			// A value that is not of the expected entity class is taken as the result of a
			// one-field projection. When exactly one field was selected and it is a lazy to-one
			// association, the returned entity is initialized and its own lazy fields are cleared.
			// Every mismatched value returns here, so the field walk below runs only for instances
			// of the entity class.
			if (entityInfo != null && !entityInfo.getEntityClass().isAssignableFrom(entity.getClass())) {
				if (selectedFields != null && selectedFields.size() == 1) {
					EntityInfo entityInfo2 = entityInfo.getTrxManagerInfo().getEntityInfo(entity.getClass());
					if (entityInfo2 != null) {
						FieldInfo fieldInfo = entityInfo.getFieldInfo(selectedFields.iterator().next());
						if (fieldInfo != null && fieldInfo.isLazyObject()) {
							if (!Hibernate.isInitialized(entity)) {
								Hibernate.initialize(entity);
							}
							for (FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
								lazyObjectFieldInfo.setValue(entity, null);
							}
							for (FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
								lazyCollectionFieldInfo.setValue(entity, null);
							}
						}
					}
				}
				return;
			}
			
			BeanUtil.nothing();

		}
		
		// Object[] rows were already handled element by element above, so arrays skip the field
		// walk.
		if (!entity.getClass().isArray() && entityInfo != null) {
		
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		
			try {
				for (String fieldName : entityInfo.getFieldInfoNames()) {
					FieldInfo fieldInfo = entityInfo.getFieldInfo(fieldName);				
					Object fieldObject = fieldInfo.fieldValue(entity);
					

					if (fieldObject == null)  {
						continue;
					}

					// EntityConverter fields hold a related entity. Fields whose type has no
					// registered EntityInfo are left untouched.
					if (fieldInfo.getConverter() instanceof EntityConverter) {
						
						EntityInfo entityInfo2 = trxManagerInfo.getEntityInfo(fieldInfo.getType());
						if (entityInfo2 == null) {
							continue;
						}
						if (fieldInfo.isLazyObject()) {
							if (loadFields.contains(fieldInfo.getName())) {
								if (!Hibernate.isInitialized(fieldObject)) {
									Hibernate.initialize(fieldObject);
								}
								for (FieldInfo lazyObjectFieldInfo : entityInfo2.getLazyObjectFields().values()) {
									lazyObjectFieldInfo.setValue(fieldObject, null);
								}
								for (FieldInfo lazyCollectionFieldInfo : entityInfo2.getLazyCollectionFields().values()) {
									lazyCollectionFieldInfo.setValue(fieldObject, null);
								}
							} else {
								// Not requested: the field is reset to an id-only instance, and
								// fieldObject is read again so that the clearing loop below works
								// on the new object rather than on the proxy.
								IdInfo idInfo = entityInfo2.getIdInfo();
								Object newFieldObject = BeanUtil.newInstance(entityInfo2.getEntityClass());
								for (String idFieldName : idInfo.getFields()) {
									FieldInfo idFieldInfo = entityInfo2.getFieldInfo(idFieldName);
									idFieldInfo.setValue(newFieldObject, idFieldInfo.getValue(fieldObject));
								}
								fieldInfo.setValue(entity, newFieldObject);
								fieldObject = fieldInfo.fieldValue(entity);
							}
						}
						
						// On the related entity, every collection field is set to null, and so is
						// every field whose type is the parent's entity class or a subclass of it,
						// which removes the way back to the parent. For an Order with a customer,
						// a Customer.orders list and any Customer field typed Order would be
						// cleared.
						for (String fieldName2 : entityInfo2.getFieldInfoNames()) {
							FieldInfo fieldInfo2 = entityInfo2.getFieldInfo(fieldName2);
							if (fieldInfo2.getCollectionGenericType() != null || entityInfo.getEntityClass().isAssignableFrom(fieldInfo2.getType())) {
								fieldInfo2.setValue(fieldObject, null);
							}
						}

					} else if (fieldInfo.getConverter() instanceof CollectionConverter) {
						
						// A lazy collection named in loadFields is initialized. One that is not
						// named is set to null on the entity and skipped below.
						if (fieldInfo.isLazyCollection()) {
							if (loadFields.contains(fieldInfo.getName())) {
								if (!Hibernate.isInitialized(fieldObject)) {
									Hibernate.initialize(fieldObject);
								}
							} else {
								fieldObject = null;
								fieldInfo.setValue(entity, fieldObject);
							}
						}
						if (fieldObject != null) {
							EntityInfo entityInfo2 = trxManagerInfo.getEntityInfo(fieldInfo.getCollectionGenericType());
							// When the element type is not a registered entity, an empty list is
							// iterated, so the per-element loop is skipped.
							Collection<?> collections = entityInfo2 != null ? (Collection<?>)fieldObject : new ArrayList<Object>();
							for (Object object : collections) {
								for (String fieldName2 : entityInfo2.getFieldInfoNames()) {
									FieldInfo fieldInfo2 = entityInfo2.getFieldInfo(fieldName2);
				
									// Inside each element, to-one fields are cleared when they are
									// lazy, collection-typed or typed as the parent class, and
									// every collection field is cleared, leaving one level of
									// data.
									if (fieldInfo2.getConverter() instanceof EntityConverter) {
										if (fieldInfo2.isLazyObject() || fieldInfo2.getCollectionGenericType() != null || entityInfo.getEntityClass().isAssignableFrom(fieldInfo2.getType())) {
											fieldInfo2.setValue(object, null);
										}
									} else if (fieldInfo2.getConverter() instanceof CollectionConverter) {
										fieldInfo2.setValue(object, null);
									} else {
										BeanUtil.nothing();
									}
								}
							}
						}
					} else {
						BeanUtil.nothing();
					}
				}
				
			} catch (Exception e) {
				throw new CommonException(e);
			}
		}
					
	}
	
}

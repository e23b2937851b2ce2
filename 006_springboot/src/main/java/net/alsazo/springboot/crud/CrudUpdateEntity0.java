/*
 * Saves the child stack rows that a CRUD request carries with a parent entity, inserting them or
 * updating stored rows through a Hibernate session. saveStacks builds the relation values from the
 * parent once per stack with getSaveStacksRef and lays them over every submitted value map. It
 * then passes each map to saveStack, which either inserts it or hands it to updateStack. On
 * update, the stored row is loaded by id and checked against the parent by updateStackWithRelation
 * before the other fields are merged.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.query.Query;

@SuppressWarnings({"rawtypes", "unchecked"})
final class CrudUpdateEntity0 {

	private CrudUpdateEntity0() {}
	
	// Returns one new Stack for each request stack that has values, and each holds its persisted
	// entities in the order of its values. Stacks with null or empty values are dropped, and a
	// request with no stacks yields an immutable empty list. isUpdate is passed unchanged to every
	// saveStack call.
	static List<Stack> saveStacks(
		Session session,
		EntityInfo entityInfo, 
		CrudRequest crudRequest, 
		Object parent, 
		boolean isUpdate
	) throws Exception {
		List<Stack> items = crudRequest.getStacks();
		if (items == null || items.isEmpty()) {
			return Collections.emptyList();
		}
		List<Stack> stacks = new ArrayList<>();
		for (Stack item : items) {
			if (item.getValues() == null || item.getValues().isEmpty()) {
				continue;
			}
			Stack stack = Stack
				.of(item.getEntityInfo())
				.setName(item.getName())
				.setReplica(item.getReplica())
				.setEntities(new ArrayList<>());
			MapStringObject mref = getSaveStacksRef(entityInfo, stack, parent, item);
			for (MapStringObject value : item.getValues()) {
				// Each value is copied before the relation map is laid over it, so the request's
				// maps stay untouched and relation fields override any value the client sent under
				// the same key.
				MapStringObject newValue = new MapStringObject(value);
				newValue.putAll(mref);
				Object entity = saveStack(session, entityInfo, parent, stack, newValue, item.getRelations(), isUpdate);
				stack.getEntities().add(entity);
			}
			stacks.add(stack);
		}
		return stacks;
	}
	
	// Maps each relation's target field name to the parent's source field value. If the target
	// field is an entity, it must be of the parent's class; a new parent instance with only the
	// source field set is stored as a reference. Otherwise the raw value is stored. An unknown
	// source field, an unknown target field or an entity target of another class throws.
	private static MapStringObject getSaveStacksRef(EntityInfo entityInfo, Stack stack, Object parent, Stack item) throws Exception {
		MapStringObject mref = new MapStringObject();
		for (Relation relation : item.getRelations()) {
			FieldInfo fiSource = entityInfo.getFieldInfo(relation.getSource());
			ErrorHelper.throwNull(fiSource, () -> ErrorHelper.exception("Invalid stack relation, 1, stack: {}, relation: {}", stack.getName(), CrudHelper0.writeAsString(relation)));
			Object viSource = fiSource.getValue(parent);
			FieldInfo fiTarget = stack.getEntityInfo().getFieldInfo(relation.getTarget());
			ErrorHelper.throwNull(fiTarget, () -> ErrorHelper.exception("Invalid stack relation, 2, stack: {}, relation: {}", stack.getName(), CrudHelper0.writeAsString(relation)));
			if (Converter.isEntity(fiTarget.getConverter())) {
				ErrorHelper.throwIf(!fiTarget.getType().equals(entityInfo.getEntityClass()), () -> ErrorHelper.exception("Invalid stack relation, 3, stack: {}, relation: {}", stack.getName(), CrudHelper0.writeAsString(relation)));
				Object viTarget = entityInfo.createEntity();
				fiSource.setValue(viTarget, viSource);
				mref.put(relation.getTarget(), viTarget);
			} 
			else {
				mref.put(relation.getTarget(), viSource);
			}
		}
		return mref;
	}
	
	private static Object saveStack(
		Session session, 
		EntityInfo entityInfo,
		Object parent, 
		Stack stack, 
		MapStringObject value,
		List<Relation> relations,
		boolean isUpdate
	) throws Exception {
		// On insert the mapped object itself is audited, persisted and lazily loaded. On update
		// only its id is used, and the stored row returned by updateStack replaces it.
		Object entity = CrudHelper0.mapToObject(value, stack.getEntityInfo().getEntityClass());
		if (isUpdate) {
			entity = updateStack(session, entityInfo, parent, stack, relations, entity, value);
		} 
		else {
			EntityHelper.setAudit(entity, false);
			EntityHelper.saveOrUpdate(session, entity);
			stack.getEntityInfo().getTrxManagerInfo().loadLazy(entity, stack.getEntityInfo().getEntityClass());
		}
		return entity;
	}
	
	private static Object updateStack(
		Session session, 
		EntityInfo entityInfo,
		Object parent, 
		Stack stack, 
		List<Relation> relations, 
		Object entity, 
		MapStringObject value
	) throws Exception {
		Object idValue = CrudHelperId.idFromEntity(stack.getEntityInfo(), entity);
		ErrorHelper.throwNull(idValue, () -> ErrorHelper.exception("Stack id required, stack: {}, value: {}", stack.getName(), CrudHelper0.writeAsString(value)));
		
		IdInfo idInfo = stack.getEntityInfo().getIdInfo();
		Object nentity;
		// The id fields are read from idValue and bound as ?1, ?2 and so on, in the same getFields
		// order used to write the where clause; where 1=1 lets every condition start with and.
		if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
			StringBuilder hql = new StringBuilder()
				.append("from ")
				.append(stack.getEntityInfo().getEntityClass().getSimpleName())
				.append(" where 1=1 ");
			int i = 1;
			for (String field : idInfo.getFields()) {
				hql.append("and ").append(field).append("=?").append(i);
				i++;
			}
			@SuppressWarnings("rawtypes")
			Query<?> query = EntityHelper.createQuery(session, hql.toString(), Object.class);
			i = 1;
			for (String field : idInfo.getFields()) {
				query.setParameter(i, stack.getEntityInfo().getFieldInfo(field).getValue(idValue));
				i++;
			}
			nentity = query.uniqueResult();
		}
		else {
			nentity = EntityHelper.get(session, stack.getEntityInfo().getEntityClass(), idValue);
		}
		
		ErrorHelper.throwNull(nentity, () -> ErrorHelper.exception("Stack entity not found, stack: {}, value: {}", stack.getName(), CrudHelper0.writeAsString(value)));
		stack.getEntityInfo().getTrxManagerInfo().loadLazy(nentity, stack.getEntityInfo().getEntityClass());
		
		// Id fields and every relation target are left out of merge, so an update cannot change
		// the row's key or its parent link.
		StringSet skipFields = new StringSet(stack.getEntityInfo().getIdInfo().getFields());
		
		for (Relation relation : relations) {
			updateStackWithRelation(entityInfo, parent, stack, nentity, value, skipFields, relation);
		}
		
		stack.getEntityInfo().merge(value, nentity, skipFields);
		EntityHelper.update(session, nentity);
		return nentity;
	}

	// Throws only when the parent's source value and the stored target value are both non-null and
	// differ. For an entity-typed target, the stored entity's id is compared, read with the
	// parent's entity info. The target is then skipped by merge, so the stored link is kept.
	private static void updateStackWithRelation(
		EntityInfo entityInfo, 
		Object parent,
		Stack stack, 
		Object entity, 
		MapStringObject value, 
		StringSet skipFields, 
		Relation relation
	) throws Exception {
		FieldInfo fiSource = entityInfo.getFieldInfo(relation.getSource());
		Object viSource = fiSource.getValue(parent);
		FieldInfo fiTarget = stack.getEntityInfo().getFieldInfo(relation.getTarget());
		Object viTarget = fiTarget.getValue(entity);
		if (Converter.isEntity(fiTarget.getConverter())) {
			Object idTarget = CrudHelperId.idFromEntity(entityInfo, viTarget);
			ErrorHelper.throwIf(viSource != null && idTarget != null && !viSource.equals(idTarget), () -> 
				ErrorHelper.exception("Invalid stack relation value, 1, stack: {}, value: {}", stack.getName(), CrudHelper0.writeAsString(value))
			);
		} else {
			ErrorHelper.throwIf(viSource != null && viTarget != null && !viSource.equals(viTarget), () -> 
				ErrorHelper.exception("Invalid stack relation value, 2, stack: {}, value: {}", stack.getName(), CrudHelper0.writeAsString(value))
			);
		}
		skipFields.add(relation.getTarget());
	}
	
	// Copies the properties, filters and specifics of the request but replaces its ids with the
	// given ones, then wraps the copy in an entity select.
	static CrudSelect createCrudSelect(CrudRequest crudRequest, Object... ids) {
		return CrudSelectEntity.of(
			CrudRequest
				.of(crudRequest.getProperties())
				.setFilters(crudRequest.getFilters())
				.setIds(Arrays.asList(ids))
				.setProperties(crudRequest.getProperties())
				.setSpesifics(crudRequest.getSpesifics())
		);
	}
	
}

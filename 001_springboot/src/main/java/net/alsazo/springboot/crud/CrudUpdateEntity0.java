/*
 * Writes the child "stack" rows sent with a CRUD request, linking each to a given parent entity
 * through the Hibernate session the caller has open. saveStacks is the entry point. It gets link
 * values from the parent through getSaveStacksRef and lays them over every submitted value map. It
 * then hands each map to saveStack, which either inserts a new entity or, through updateStack,
 * loads the stored row, checks its relation fields against the parent and merges the rest.
 * createCrudSelect builds the entity-mode select that the callers use to load rows by id.
 */
package net.alsazo.springboot.crud;

import java.io.Serializable;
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
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.query.Query;
import org.springframework.util.Assert;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class CrudUpdateEntity0 {

	/**
	 * Message fragments shared by the assertion texts below.
	 */
	private static class Strings {
		private static final String RELATION	= ", relation: ";
		private static final String VALUE 		= ", value: ";
	}

	private CrudUpdateEntity0() {}
	
	
	/**
	 * Returns one output Stack per request stack that has values, each holding the saved or
	 * updated entities in submission order; with no stacks at all it returns an immutable empty
	 * list.
	 */
	static List<Stack> saveStacks(
			Session session,
			EntityInfo entityInfo,
			CrudRequest crudRequest, 
			Object parent,
			boolean isUpdate
	) throws Exception {
		List<Stack> items = crudRequest.getStacks();
		if (items != null && !items.isEmpty()) {
			List<Stack> stacks = new ArrayList<>();
			for (Stack item: items) {
				// A stack with null or empty values is skipped entirely and is absent from the
				// returned list.
				if (item.getValues() == null || item.getValues().isEmpty()) {
					continue;
				}
				// A fresh Stack is built so the request item is not filled with entities; only
				// entity info, name and replica are carried over.
				Stack stack = Stack.of(item.getEntityInfo())
						.setName(item.getName())
						.setReplica(item.getReplica())
						.setEntities(new ArrayList<>());
				/* create reference / backward link to the parent */
				MapStringObject mref = getSaveStacksRef(entityInfo, stack, parent, item);
				// Each value map is copied before the links are added, so the request's maps are
				// left unchanged.
				for (MapStringObject value: item.getValues()) {
					MapStringObject newValue = new MapStringObject(value);
					// Link values win over submitted ones: with relation source id=7 on the parent
					// and target parentId, a value {name:x, parentId:3} is saved as {name:x,
					// parentId:7}.
					newValue.putAll(mref);
					Object entity = saveStack(session, entityInfo, parent, stack, newValue, item.getRelations(), isUpdate);
					stack.getEntities().add(entity);
				}
				stacks.add(stack);
			}
			return stacks;
		}
		return Collections.emptyList();
	}
	
	
	/**
	 * Builds the target-field to value map for every relation of the stack, failing with an
	 * assertion when either field name is unknown.
	 */
	private static MapStringObject getSaveStacksRef(
			EntityInfo entityInfo,
			Stack stack,
			Object parent, 
			Stack item
	) throws Exception {
		MapStringObject mref = new MapStringObject();
		for (Relation relation: item.getRelations()) {
			FieldInfo fiSource = entityInfo.getFieldInfo(relation.getSource());
			Assert.notNull(
				fiSource, 
				"Invalid stack relation, 1, stack: " + stack.getName() + Strings.RELATION + CrudHelper0.writeAsString(relation)
			);
			Object viSource = fiSource.getValue(parent);
			FieldInfo fiTarget = stack.getEntityInfo().getFieldInfo(relation.getTarget());
			Assert.notNull(
				fiTarget, 
				"Invalid stack relation, 2, stack: " + stack.getName() + Strings.RELATION + CrudHelper0.writeAsString(relation)
			);
			// When the target field holds an entity, it must be of the parent's class, and a bare
			// parent instance with only the source field set is stored instead of the raw value.
			if (Converter.isEntity(fiTarget.getConverter())) {
				Assert.isTrue(
					fiTarget.getType().equals(entityInfo.getEntityClass()),
					"Invalid stack relation, 3, stack: " + stack.getName() + Strings.RELATION + CrudHelper0.writeAsString(relation)
				);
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
	
	
	@SuppressWarnings("unchecked")
	private static Object saveStack(
		Session session,
		EntityInfo entityInfo,
		Object parent, 
		Stack stack,
		MapStringObject value,
		List<Relation> relations,
		boolean isUpdate
	) throws Exception {
		// The value map is turned into an instance of the stack's entity class; in update mode it
		// is used only to read the id.
		Object entity = CrudHelper0.mapToObject(value, stack.getEntityInfo().getEntityClass());
		/* if update */
		if (isUpdate) {
			entity = updateStack(session, entityInfo, parent, stack, relations, entity, value);
		}
		/* if insert */
		else {
			// Insert path: audit fields are set as a new record, the entity is persisted, and its
			// lazy associations are loaded before it is returned.
			EntityHelper.setAudit(entity, false);
			EntityHelper.saveOrUpdate(session, entity);
			stack.getEntityInfo().getTrxManagerInfo().loadLazy(entity, (Class<Object>)stack.getEntityInfo().getEntityClass());
		}
		return entity;
	}
	
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static Object updateStack(
		Session session,
		EntityInfo entityInfo,
		Object parent, 
		Stack stack,
		List<Relation> relations,
		Object entity,
		MapStringObject value
	) throws Exception {
		// Update needs the child's id in the submitted values; without it the assertion fails.
		Object idValue = CrudHelperId.idFromEntity(stack.getEntityInfo(), entity);
		Assert.notNull(
			idValue, 
			"Stack id is required, stack: " + stack.getName() + Strings.VALUE + CrudHelper0.writeAsString(value)
		);
		Object nentity;
		IdInfo idInfo = stack.getEntityInfo().getIdInfo();
		// A composite id cannot be passed to session.get, so a query is built with one positional
		// parameter per id field, numbered from 1. The parameters are filled in the same field
		// order from the id object, e.g. fields [a, b] bind ?1 to a and ?2 to b.
		if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
			StringBuilder hql = new StringBuilder()
					.append("from ").append(stack.getEntityInfo().getEntityClass().getSimpleName())
					.append(" where 1=1 ");
			int i = 1;
			for (String field : idInfo.getFields()) {
				hql.append("and ").append(field).append("=?").append(i++);
			}
			Query<?> query = EntityHelper.createQuery(session, hql.toString(), Object.class);
			i = 1;
			for (String field : idInfo.getFields()) {
				query.setParameter(i++, stack.getEntityInfo().getFieldInfo(field).getValue(idValue));
			}
		   	// uniqueResult yields null when no row matches, which the assertion below turns into a
		   	// not-found error.
		   	nentity = query.uniqueResult();
		}
		else {
			nentity = session.get(stack.getEntityInfo().getEntityClass(), (Serializable)idValue);
		}
		Assert.notNull(
			nentity, 
			"Stack entity is not found, stack: " + stack.getName() + Strings.VALUE + CrudHelper0.writeAsString(value)
		);
		stack.getEntityInfo().getTrxManagerInfo().loadLazy(nentity, (Class<Object>)stack.getEntityInfo().getEntityClass());
		// Id fields, and later every relation target, are kept out of the merge so an update
		// cannot move the child to another parent or change its key.
		StringSet skipFields = new StringSet(stack.getEntityInfo().getIdInfo().getFields());
		for (Relation relation: relations) {
			updateStackWithRelation(entityInfo, parent, stack, nentity, value, skipFields, relation);
		}
		stack.getEntityInfo().merge(value, nentity, skipFields);
		// Only the loaded, managed entity is written, so fields missing from the value map keep
		// their stored values.
		EntityHelper.update(session, nentity);
		return nentity;
	}
	
	
	/**
	 * Fails when the stored link differs from the parent's source value; for an entity link, the
	 * id of the referenced entity is compared. A null on either side is accepted.
	 */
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
			if (viSource != null && idTarget != null && !viSource.equals(idTarget)) {
				Assert.isTrue(
					false, 
					"Invalid stack relation value, 1, stack: " + stack.getName() + Strings.VALUE + CrudHelper0.writeAsString(value)
				);
			}
		}
		else if (viSource != null && viTarget != null && !viSource.equals(viTarget)) {
			Assert.isTrue(
				false, 
				"Invalid stack relation value, 2, stack: " + stack.getName() + Strings.VALUE + CrudHelper0.writeAsString(value)
			);
		}
		// Adding the target to skipFields is what makes merge leave the relation field untouched.
		skipFields.add(relation.getTarget());
	}
	
	
	/**
	 * Builds a fresh request that carries over only filters, properties and spesifics, with the
	 * given ids as the sole lookup keys.
	 */
	static CrudSelect createCrudSelect(CrudRequest crudRequest, Object... ids) {
		return CrudSelectEntity.of(
			CrudRequest.of(crudRequest.getProperties())
			.setFilters(crudRequest.getFilters())
			.setIds(Arrays.asList(ids))
			.setProperties(crudRequest.getProperties())
			.setSpesifics(crudRequest.getSpesifics())
		);
	}
	
	
}

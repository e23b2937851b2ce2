package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.springframework.util.Assert;

/**
 * Native counterpart of CrudUpdateEntity0. Each stack is written through EntityNative against its
 * own replica.
 */
final class CrudUpdateNative0 {
	
	private static class Strings {
		private static final String RELATION 	= ", relation: ";
		private static final String VALUE 		= ", value: ";
	}

	private CrudUpdateNative0() {}
	
	
	/**
	 * Stacks with null or empty values are skipped. The result keeps request order and is an
	 * immutable empty list when nothing is given.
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
				if (item.getValues() == null || item.getValues().isEmpty()) {
					continue;
				}
				Stack stack = Stack.of(item.getEntityInfo())
						.setName(item.getName())
						.setReplica(item.getReplica())
						.setEntities(new ArrayList<>());
				/* create reference / backward link to the parent */
				MapStringObject mref = getSaveStacksRef(entityInfo, stack, parent, item);
				for (MapStringObject value: item.getValues()) {
					// Copy first so the request map stays untouched. Parent links override client
					// keys with the same name.
					MapStringObject newValue = new MapStringObject(value);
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
	 * For an entity-typed target, the field must be the parent's class and gets a new parent
	 * instance holding only the source value. Other targets get the raw source value.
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
	
	
	private static Object saveStack(
		Session session,
		EntityInfo entityInfo,
		Object parent, 
		Stack stack,
		MapStringObject value,
		List<Relation> relations,
		boolean isUpdate
	) throws Exception {
		Object entity = CrudHelper0.mapToObject(value, stack.getEntityInfo().getEntityClass());
		/* if update */
		if (isUpdate) {
			entity = updateStack(session, entityInfo, parent, stack, relations, entity, value);
		}
		/* if insert */
		else {
			EntityHelper.setAudit(entity, false);
			// The returned instance replaces the input and is what gets reported.
			entity = EntityNative.saveOrUpdate(session, stack.getEntityInfo(), stack.getReplica(), entity);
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
		MapStringObject value) throws Exception {
		
		// Reloads by the id carried in the mapped object. A missing row fails the request rather
		// than inserting one.
		Object nentity = EntityNative.reload(session, stack.getEntityInfo(), stack.getReplica(), entity);
		Assert.notNull(
			nentity, 
			"Stack entity is not found, stack: " + stack.getName() + Strings.VALUE + CrudHelper0.writeAsString(value)
		);
		// Id fields and relation targets are never merged. A conflicting existing link fails,
		// while nulls on either side pass.
		StringSet skipFields = new StringSet(stack.getEntityInfo().getIdInfo().getFields());
		for (Relation relation: relations) {
			FieldInfo fiSource = entityInfo.getFieldInfo(relation.getSource());
			Object viSource = fiSource.getValue(parent);
			FieldInfo fiTarget = stack.getEntityInfo().getFieldInfo(relation.getTarget());
			Object viTarget = fiTarget.getValue(nentity);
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
			skipFields.add(relation.getTarget());
		}
		
		// An update is issued only when merge reports a change.
		if (stack.getEntityInfo().merge(value, nentity, skipFields)) {
			nentity = EntityNative.update(session, stack.getEntityInfo(), stack.getReplica(), nentity);
		}
		return nentity;
	}
	
	
	/**
	 * Carries the request's replica, so selects hit the same table as the writes.
	 */
	static CrudSelect createCrudSelect(CrudRequest crudRequest, Object... ids) {
		return CrudSelectNative.of(
			CrudRequest.of(crudRequest.getProperties())
			.setFilters(crudRequest.getFilters())
			.setIds(Arrays.asList(ids))
			.setProperties(crudRequest.getProperties())
			.setReplica(crudRequest.getReplica())
			.setSpesifics(crudRequest.getSpesifics())
		);
	}

	
}

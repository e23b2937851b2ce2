/*
 * Saves the child "stack" entities that hang off a parent entity, either creating them or updating
 * rows already stored. saveStacks walks each requested stack and builds one map of relation values
 * from the parent per stack. It lays that map over a copy of each incoming value and passes the
 * result to saveStack, which converts it to an entity and saves it. On update, saveStack instead
 * goes through updateStack, which reloads the stored row and merges into it. createCrudSelect
 * builds a select request that keeps a request's filters, properties, replica and specifics but
 * targets the given ids.
 */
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
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;

@SuppressWarnings({ "rawtypes", "unchecked" })
final class CrudUpdateNative0 {
	
	private CrudUpdateNative0() { }
	
	/*
	 * Save (create or update) stacks
	 */
	static List<Stack> saveStacks(Session session, EntityInfo entityInfo, CrudRequest crudRequest, Object parent, boolean isUpdate) throws Exception {
		List<Stack> items = crudRequest.getStacks();
		// A null or empty stack list yields Collections.emptyList(), which is immutable, so
		// callers must not add to the result.
		if (items == null || items.isEmpty()) {
			return Collections.emptyList();
		}
		List<Stack> stacks = new ArrayList<>();		
		for (Stack item : items) {
			// A stack with no values is left out of the result entirely, so the returned list can
			// be shorter than the request's.
			if (item.getValues() == null || item.getValues().isEmpty()) {
				continue;
			}
			Stack stack = Stack.of(item.getEntityInfo())
				    .setName(item.getName())
				    .setReplica(item.getReplica())
				    .setEntities(new ArrayList<>());
			// The relation map depends only on the parent and the stack's relations, so it is
			// built once per stack. This call also rejects unknown relation fields before any
			// value reaches updateStack.
			MapStringObject mref = getSaveStacksRef(entityInfo, stack, parent, item);
			for (MapStringObject value : item.getValues()) {
				MapStringObject newValue = new MapStringObject(value);
				// putAll runs after the copy, so relation values win over same-named keys sent by
				// the client. For example, {parentId: 9, name: "a"} with the parent's source value
				// 5 becomes {parentId: 5, name: "a"}.
				newValue.putAll(mref);
				Object entity = saveStack(session, entityInfo, parent, stack, newValue, item.getRelations(), isUpdate);
				stack.getEntities().add(entity);
			}
			stacks.add(stack);
		}
		return stacks;
	}
	
	// For each relation, reads the source field from the parent and stores it under the target
	// field name. When the target is an entity reference, it stores a new parent-class instance
	// that carries only that source value.
	private static MapStringObject getSaveStacksRef(EntityInfo entityInfo, Stack stack, Object parent, Stack item) throws Exception {
		MapStringObject mref = new MapStringObject();
		for (Relation relation : item.getRelations()) {
			FieldInfo fiSource = entityInfo.getFieldInfo(relation.getSource());
			ErrorHelper.throwNull(fiSource,
				() -> ErrorHelper.exception("Invalid stack relation, 1, stack: {}, source: {}, relation: {}", 
					stack.getName(), relation.getSource(), CrudHelper0.writeAsString(relation))
			);
			Object viSource = fiSource.getValue(parent);
			FieldInfo fiTarget = stack.getEntityInfo().getFieldInfo(relation.getTarget());
			ErrorHelper.throwNull(fiTarget,
				() -> ErrorHelper.exception("Invalid stack relation, 2, stack: {}, target: {}, relation: {}", 
					stack.getName(), relation.getTarget(), CrudHelper0.writeAsString(relation))
			);
			if (Converter.isEntity(fiTarget.getConverter())) {
				// The target field must be typed as the parent's class, because the instance built
				// below is of that class.
				ErrorHelper.throwIf(!fiTarget.getType().equals(entityInfo.getEntityClass()), 
					() -> ErrorHelper.exception("Invalid stack relation, 3, stack: {}, relation: {}", 
						stack.getName(), CrudHelper0.writeAsString(relation))
				);
				Object viTarget = entityInfo.createEntity();
				fiSource.setValue(viTarget, viSource);
				mref.put(relation.getTarget(), viTarget);
			} else {
				mref.put(relation.getTarget(), viSource);
			}
		}
		return mref;
	}
	
	private static Object saveStack(Session session, EntityInfo entityInfo, Object parent, Stack stack, MapStringObject value, List<Relation> relations, boolean isUpdate) throws Exception {
		Object entity = CrudHelper0.mapToObject(value, stack.getEntityInfo().getEntityClass());
		if (isUpdate) {
			entity = updateStack(session, entityInfo, parent, stack, relations, entity, value);
		} else {
			EntityHelper.setAudit(entity, false);
			// The entity returned by saveOrUpdate replaces the converted one, and that is the
			// object the caller collects.
			entity = EntityNative.saveOrUpdate(session, stack.getEntityInfo(), stack.getReplica(), entity);
		}
		return entity;
	}
	
	private static Object updateStack(Session session, EntityInfo entityInfo, Object parent, Stack stack, List<Relation> relations, Object entity, MapStringObject value) throws Exception {
		// The stored row is found from the converted entity; if nothing is found, the update stops
		// with an error naming the stack and value.
		Object nentity = EntityNative.reload(session, stack.getEntityInfo(), stack.getReplica(), entity);
		ErrorHelper.throwNull(nentity, 
			() -> ErrorHelper.exception("Stack entity not found, stack: {}, value: {}",
				stack.getName(), CrudHelper0.writeAsString(value))
		);
		// Id fields are always skipped so the merge below never changes the row's identity.
		StringSet skipFields = new StringSet(stack.getEntityInfo().getIdInfo().getFields());
		for (Relation relation : relations) {
			// These lookups are not null-checked here because getSaveStacksRef has already
			// validated the same relations.
			FieldInfo fiSource = entityInfo.getFieldInfo(relation.getSource());
			Object viSource = fiSource.getValue(parent);
			FieldInfo fiTarget = stack.getEntityInfo().getFieldInfo(relation.getTarget());
			Object viTarget = fiTarget.getValue(nentity);
			if (Converter.isEntity(fiTarget.getConverter())) {
				// For an entity reference, the stored reference's id is compared with the parent's
				// source value, using the parent's entity info.
				Object idTarget = CrudHelperId.idFromEntity(entityInfo, viTarget);
				ErrorHelper.throwIf(viSource != null && idTarget != null && !viSource.equals(idTarget),
					() -> ErrorHelper.exception("Invalid stack relation value, 1, stack: {}, value: {}",
						stack.getName(), CrudHelper0.writeAsString(value))		
				);
			} else {
				// A mismatch fails only when both sides are non-null. For example, parent value 5
				// against a stored 7 throws, while a stored null passes.
				ErrorHelper.throwIf(viSource != null && viTarget != null && !viSource.equals(viTarget),
					() -> ErrorHelper.exception("Invalid stack relation value, 2, stack: {}, value: {}",
						stack.getName(), CrudHelper0.writeAsString(value))		
				);
			}
			// Relation targets are also skipped by the merge, so a client value cannot move the
			// child to another parent.
			skipFields.add(relation.getTarget());
		}
		// An update is written only when merge returns true; otherwise the reloaded entity is
		// returned unchanged.
		if (stack.getEntityInfo().merge(value, nentity, skipFields)) {
			nentity = EntityNative.update(session, stack.getEntityInfo(), stack.getReplica(), nentity);
		}
		return nentity;
	}
	
	static CrudSelect createCrudSelect(CrudRequest crudRequest, Object ...ids) {
		// Arrays.asList wraps the varargs in a fixed-size list, which is empty when no ids are
		// passed.
		return CrudSelectNative.of(CrudRequest.of(crudRequest.getProperties())
			.setFilters(crudRequest.getFilters())
			.setIds(Arrays.asList(ids))
			.setProperties(crudRequest.getProperties())
			.setReplica(crudRequest.getReplica())
			.setSpesifics(crudRequest.getSpesifics())
		);
	}
	
}

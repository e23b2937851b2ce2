package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.query.Query;

final class CrudUpdateEntity0 {
	
	private CrudUpdateEntity0() {}
	
	static List<Stack> saveStacks(Session session, EntityInfo entityInfo, CrudRequest crudRequest, Object parent, boolean isUpdate) throws Exception {
		List<Stack> items = crudRequest.getStacks();
		if (items != null && !items.isEmpty()) {
			List<Stack> stacks = new ArrayList<>();
			for (Stack item : items) {
				// Stacks with no values are skipped and do not appear in the returned list.
				if (item.getValues() == null || item.getValues().isEmpty()) {
					continue;
				}
				Stack stack = Stack.of(item.getEntityInfo())
					.setName(item.getName())
					.setReplica(item.getReplica())
					.setEntities(new ArrayList<>());
				MapStringObject mref = getSaveStacksRef(entityInfo, stack, parent, item);
				for (MapStringObject value : item.getValues()) {
					// Each value is copied so the request maps are not mutated. The relation
					// values are put last, so they override whatever the caller sent for those
					// fields.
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
	 * Builds the target field to value map that links each stack row to the parent. For example,
	 * relation source "id" and target "parent" gives {"parent": new parent-class instance with
	 * only id set}. A non-entity target gets the raw source value.
	 */
	private static MapStringObject getSaveStacksRef(EntityInfo entityInfo, Stack stack, Object parent, Stack item) throws Exception {
		MapStringObject mref = new MapStringObject();
		for (Relation relation : item.getRelations()) {
			FieldInfo fiSource = entityInfo.getFieldInfo(relation.getSource());
			ErrorHelper.throwNull(
				fiSource, 
				() -> StringHelper.format(
					"Invalid stack relation, 1, stack: {}, relation: {}", 
					stack.getName(), 
					CrudHelper0.writeAsString(relation)
				)
			);
			
			Object viSource = fiSource.getValue(parent);
			
			FieldInfo fiTarget = stack.getEntityInfo().getFieldInfo(relation.getTarget());
			ErrorHelper.throwNull(
				fiTarget, 
				() -> StringHelper.format(
					"Invalid stack relation, 2, stack: {}, relation: {}", 
					stack.getName(), 
					CrudHelper0.writeAsString(relation)
				)
			);
			
			// An entity-typed target must be declared as the parent's class, because the stub is
			// created from the parent's EntityInfo.
			if (Converter.isEntity(fiTarget.getConverter())) {
				ErrorHelper.throwIf(
					! fiTarget.getType().equals(entityInfo.getEntityClass()), 
					(Callable<CharSequence>) () -> StringHelper.format(
						"Invalid stack relation, 3, stack: {}, relation: {}", 
						stack.getName(), 
						CrudHelper0.writeAsString(relation)
					)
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
			EntityHelper.saveOrUpdate(session, entity);
			stack.getEntityInfo().getTrxManagerInfo().loadLazy(entity, stack.getEntityInfo().getEntityClass());
		}
		return entity;
	}
	
	private static Object updateStack(Session session, EntityInfo entityInfo, Object parent, Stack stack, List<Relation> relations, Object entity, MapStringObject value) throws Exception {
		// On update, every stack value must carry its id, because rows are looked up and never
		// inserted.
		Object idValue = CrudHelperId.idFromEntity(stack.getEntityInfo(), entity);
		ErrorHelper.throwNull(
			idValue, 
			() -> StringHelper.format(
				"Stack id required, stack: {}, value: {}", 
				stack.getName(), 
				CrudHelper0.writeAsString(value)
			)
		);
		
		IdInfo idInfo = stack.getEntityInfo().getIdInfo();
		Object nentity;
		
		// A composite id is matched field by field with positional parameters ?1, ?2, …, and each
		// value is read from the id object. uniqueResult throws if more than one row matches.
		if (EntityIdType.COMPOSITE == idInfo.getIdType()) {
			StringBuilder hql = new StringBuilder();
			hql.append("from ").append(stack.getEntityInfo().getEntityClass().getSimpleName()).append(" where 1=1 ");
			int i = 1;
			for (String field : idInfo.getFields()) {
				hql.append("and ").append(field).append("=?").append(i);
				i++;
			}
			Query<?> query = EntityHelper.createQuery(session, hql.toString(), Object.class);
			i = 1;
			for (String field : idInfo.getFields()) {
				query.setParameter(i, stack.getEntityInfo().getFieldInfo(field).getValue(idValue));
				i++;
			}
			nentity = query.uniqueResult();
		} else {
			nentity = EntityHelper.get(session, stack.getEntityInfo().getEntityClass(), idValue);
		}
		
		ErrorHelper.throwNull(
			nentity, 
			() -> StringHelper.format(
				"Stack entity not found, stack: {}, value: {}", 
				stack.getName(), 
				CrudHelper0.writeAsString(value)
			)
		);
		stack.getEntityInfo().getTrxManagerInfo().loadLazy(nentity, stack.getEntityInfo().getEntityClass());
		
		// The id fields, plus each relation target added below, are left out of the merge, so the
		// existing row keeps its key and its link to the parent.
		StringSet skipFields = new StringSet(stack.getEntityInfo().getIdInfo().getFields());
		for (Relation relation : relations) {
			updateStackWithRelation(entityInfo, parent, stack, nentity, value, skipFields, relation);
		}
		
		stack.getEntityInfo().merge(value, nentity, skipFields);
		EntityHelper.update(session, nentity);	
		return nentity;
	}
	
	/**
	 * The row's current relation value must equal the parent's source value. For entity targets,
	 * the referenced entity's id is compared instead. A null on either side passes the check.
	 */
	private static void updateStackWithRelation(EntityInfo entityInfo, Object parent, Stack stack, Object entity, MapStringObject value, StringSet skipFields, Relation relation) throws Exception {
		FieldInfo fiSource = entityInfo.getFieldInfo(relation.getSource());
		Object viSource = fiSource.getValue(parent);
		
		FieldInfo fiTarget = stack.getEntityInfo().getFieldInfo(relation.getTarget());
		Object viTarget = fiTarget.getValue(entity);
		if (Converter.isEntity(fiTarget.getConverter())) {
			Object idTarget = CrudHelperId.idFromEntity(entityInfo, viTarget);
			ErrorHelper.throwIf(
				viSource != null && ( idTarget != null && ! viSource.equals(idTarget)), 
				(Callable<CharSequence>) () -> StringHelper.format(
					"Invalid stack relation value, 1, stack: {}, value: {}", 
					stack.getName(), 
					CrudHelper0.writeAsString(value)
				)
			);
		} else {
			ErrorHelper.throwIf(
				viSource != null && (viTarget != null && ! viSource.equals(viTarget)), 
				(Callable<CharSequence>) () -> StringHelper.format(
					"Invalid stack relation value, 2, stack: {}, value: {}", 
					stack.getName(), 
					CrudHelper0.writeAsString(value)
				)
			);
		}
		skipFields.add(relation.getTarget());	
	}
	
	/**
	 * The select copies only filters, properties and spesifics, and sets the given ids. The
	 * filters still apply, so a row outside them is treated as not found.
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

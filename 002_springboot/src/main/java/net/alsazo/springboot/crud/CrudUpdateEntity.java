/*
 * Carries out the write side of CRUD for one entity type: create, update, save (update-or-create),
 * single delete and bulk delete, each run through the entity's TrxManagerInfo transactions. Each
 * operation builds an InternalClass.UpdateObject from the request to get values and ids.
 * Operations that look rows up also build a CrudSelect from the request's filters, properties,
 * specifics and the ids. Both are destroyed in finally blocks, whatever the outcome. After the
 * main entity is saved or updated, saveStacks persists the request's child stacks, filling their
 * relation fields from the parent. Bulk delete first loads the matching entities, then fires the
 * pre-delete listeners, runs one HQL soft or hard delete, and fires the post-delete listeners.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityIdType;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.IdInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;

/**
 * Holds the metadata and request for a single operation; instances come only from of, and destroy
 * nulls both fields.
 */
final class CrudUpdateEntity implements CrudUpdate {

	private EntityInfo entityInfo;
	private CrudRequest crudRequest;
	
	private CrudUpdateEntity() {}
	
	@Override
	public void destroy() {
		this.entityInfo = null;
		this.crudRequest = null;
	}
	
	static CrudUpdateEntity of(CrudRequest crudRequest) {
		CrudUpdateEntity crudUpdate 	= new CrudUpdateEntity();
		crudUpdate.crudRequest 			= crudRequest;
		// entityInfo is taken from the request's properties, so it always describes the entity the
		// request targets.
		crudUpdate.entityInfo 			= crudRequest.getProperties().getEntityInfo();
		return crudUpdate;
	}
	
	@Override
	public Result create() {
		// Create uses the false flag, the same one save uses in its new-entity branch; update and
		// save's lookup use true.
		InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		try {
			// The entity and its audit fields are built before the transaction opens, so only the
			// save and the stack writes run inside it.
			Object entity = updobj.createEntity(updobj.getAvailableValue(), updobj.getAvailableId());
			EntityHelper.setAudit(entity, false);
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				EntityHelper.save(session,  entity);
				List<Stack> stacks = saveStacks(session, entityInfo, crudRequest, entity, false);
				Result result = Result.success(entity);
				// Stacks are attached only when at least one was saved; saveStacks returns an
				// empty list when the request has none.
				ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
				// Requested loads are resolved while the session is still open.
				trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
				return result;
			});	
		} finally {
			updobj.destroy();
		}
		
	}

	@Override
	public Result update() {
		InternalClass.UpdateObject updobj 	= InternalClass.UpdateObject.of(crudRequest, true);
		// Update needs an id, unlike save, which accepts a missing one through getAvailableId.
		Object id 							= updobj.getRequiredId();
		CrudSelect crudSelect 				= createCrudSelect(crudRequest, id);
		try {
			MapStringObject value 			= updobj.getAvailableValue();
			TrxManagerInfo trxManagerInfo 	= entityInfo.getTrxManagerInfo();
			Result crudResult 				= trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				Object entity = crudSelect.unique(session);
				if (entity != null) {
					// The id field names go in the same position that updateStack fills with its
					// skipFields, so merge leaves the primary key of the loaded entity as it is.
					entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields());
					EntityHelper.update(session, entity);
					List<Stack> stacks = saveStacks(session, entityInfo, crudRequest, entity, true);
					Result result = Result.success(entity);
					ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					return result;
				}
				// A missing row returns success with null data, so the transaction finishes
				// without changes before the check below throws OBJECT_NOT_FOUND.
				return Result.success(null);
			});
			ErrorMessage.throwIf(crudResult.getData() == null, () -> ErrorMessage.Crud.OBJECT_NOT_FOUND);
			return crudResult;
		} finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}

	@Override
	public Result save() {
		InternalClass.UpdateObject updobj 	= InternalClass.UpdateObject.of(crudRequest, true);
		Object id 							= updobj.getAvailableId();
		CrudSelect crudSelect 				= createCrudSelect(crudRequest, id);
		try {		
			MapStringObject value 			= updobj.getAvailableValue();
			TrxManagerInfo trxManagerInfo 	= entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {	
				// With no id, no query runs; an id that matches no row also falls through to the
				// create branch below.
				Object entity = id != null ? crudSelect.unique(session) : null; // new entity if entity == null
				if (entity != null) {
					entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields());
					EntityHelper.update(session, entity);
					List<Stack> stacks = saveStacks(session, entityInfo, crudRequest, entity, true);
					Result result = Result.success(entity);
					ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					return result;
				}
				// A second UpdateObject with the false flag builds the new entity the same way
				// create does, and it is destroyed at once.
				InternalClass.UpdateObject nobj = InternalClass.UpdateObject.of(crudRequest, false);
				entity = nobj.createEntity(nobj.getAvailableValue(), nobj.getAvailableId());
				nobj.destroy();
				EntityHelper.save(session,  entity);
				Result result = Result.success(entity);
				List<Stack> stacks = saveStacks(session, entityInfo, crudRequest, entity, false);
				ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
				trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
				return result;
			});	
		} finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}

	@Override
	public Result delete() {
		InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		Object id 							= updobj.getRequiredId();
		CrudSelect crudSelect 				= createCrudSelect(crudRequest, id);
		try {
			TrxManagerInfo trxManagerInfo 	= entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				// Unlike update, a missing row is not an error here: the result is success with
				// null data.
				Object entity = crudSelect.unique(session);
				if (entity != null) {
					EntityHelper.delete(session, entity);
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
				}
				return Result.success(entity);
			});
		} finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}
	
	@Override
	public Result deletes() {
		InternalClass.UpdateObject updobj	= InternalClass.UpdateObject.of(crudRequest, false);
		List<Object> cids 					= updobj.getRequiredCollectionId();
		CrudSelect crudSelect 				= createCrudSelect(crudRequest, cids.toArray());
		try {
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			// This first transaction only reads the matching rows and loads the requested
			// associations, so the listeners receive fully loaded entities.
			List entities = trxManagerInfo.transaction((SessionCallable<List>) session -> {
				List list = crudSelect.list(session);
				trxManagerInfo.loadLazy(list, entityInfo.getEntityClass(), crudRequest.getLoads());
				return list;
			});
			if (!entities.isEmpty()) {		
				SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
				// Bulk HQL statements do not fire Hibernate's per-entity events, so the pre and
				// post listeners are called here, around the delete transaction.
				EntityIntegrator.applyPreDeleteListener(sessionFactory, entities.toArray());
				// Ids come from the loaded entities, not from the request, so requested ids that
				// matched no row or were excluded by the filters are never deleted.
				List<Object> ids = new ArrayList<>();
				for (Object entity : entities) {
					Object id = CrudHelperId.idFromEntity(entityInfo, entity);
					ids.add(id);
				}
				trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
					// Entities whose class implements EntitySoftDelete get a deletedOn timestamp
					// instead of losing their rows.
					boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass());
					if (isSoftDelete) {
						this.doSoftDeletes(session, ids);
					} else {
						this.doHardDeletes(session, ids);
					}
					return null;
				});
				EntityIntegrator.applyPostDeleteListener(sessionFactory, entities.toArray());
			}
			// When nothing matched, no delete or listener runs and the result is an empty list.
			return Result.success(entities);
		} finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}
	
	private void doSoftDeletes(Session session, List<Object> ids) {
		// The timestamp is epoch milliseconds, and one value is shared by every row in this batch.
		Long deletedOn = TimeHelper.currentEpochMillis();
		List<Object> parameters = new ArrayList<Object>();
		parameters.add(deletedOn);
		
		// ?1 is deletedOn, the id parameters start at index 2
		String inHql = EntityHelper.generateInIdsQuery(
			ids, 
			entityInfo, 
			null,
			parameters, 
			2
		);
		
		Query query = EntityHelper.createQuery(
			session,
			"update " + entityInfo.getEntityClass().getName() + " set deletedOn = ?1 where " + inHql
		);
		
		// The list order matches the positional numbering, which is 1-based: deletedOn binds to ?1
		// and the id values follow from ?2.
		for (int i = 0; i < parameters.size(); i++) {
			query.setParameter(i + 1, parameters.get(i));
		}
		query.executeUpdate();
	}
	
	private void doHardDeletes(Session session, List<Object> ids) {
		List<Object> parameters = new ArrayList<Object>();
		
		// Numbering starts at 1 because no other parameter comes before the ids.
		String inHql = EntityHelper.generateInIdsQuery(
			ids, 
			entityInfo, 
			null,
			parameters, 
			1
		);
				
		Query query = EntityHelper.createQuery(
			session,
			"delete from " + entityInfo.getEntityClass().getName() + " where " + inHql
		);
		
		for (int i = 0; i < parameters.size(); i++) {
			query.setParameter(i + 1, parameters.get(i));
		}
		query.executeUpdate();
	}
	
	/**
	 * Items with null or empty values are skipped and add no Stack to the result. Each saved value
	 * becomes one entity in its Stack. The parent must already be saved or updated, because its
	 * field values feed the relations.
	 */
	static List<Stack> saveStacks(Session session, EntityInfo entityInfo, CrudRequest crudRequest, Object parent, boolean isUpdate) throws Exception {
		List<Stack> items = crudRequest.getStacks();
		if (items != null && !items.isEmpty()) {
			List<Stack> stacks = new ArrayList<>();
			for (Stack item : items) {
				if (item.getValues() == null || item.getValues().isEmpty()) {
					continue;
				}
				Stack stack = Stack.of(item.getEntityInfo())
					.setName(item.getName())
					.setReplica(item.getReplica())
					.setEntities(new ArrayList<>());
				// The relation references depend only on the parent and the item, so they are
				// computed once and shared by every value.
				MapStringObject mref = getSaveStacksRef(entityInfo, stack, parent, item);
				for (MapStringObject value : item.getValues()) {
					// The request's map is copied, and the references are put in afterwards, so
					// they override any same-named key the client sent.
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
	
	private static MapStringObject getSaveStacksRef(EntityInfo entityInfo, Stack stack, Object parent, Stack item) throws Exception {
		MapStringObject mref = new MapStringObject();
		// Each relation maps a field of the parent entity (source) to a field of the stack entity
		// (target). An unknown field on either side raises an error.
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
			
			// An entity-typed target must be of the parent's class. It receives a new parent-type
			// instance that carries only the source value. For example, source "id" and target
			// "order" give order = a fresh instance whose id equals the parent's id.
			if (Converter.isEntity(fiTarget.getConverter())) {
				ErrorHelper.throwIf(
					! fiTarget.getType().equals(entityInfo.getEntityClass()), 
					() -> StringHelper.format(
						"Invalid stack relation, 3, stack: {}, relation: {}", 
						stack.getName(), 
						CrudHelper0.writeAsString(relation)
					)
				);
				Object viTarget = entityInfo.createEntity();
				fiSource.setValue(viTarget, viSource);
				mref.put(relation.getTarget(), viTarget);
			} else {
				// A plain target gets the raw value. For example, target "orderId" receives the
				// parent's id.
				mref.put(relation.getTarget(), viSource);
			}			
		}
		return mref;
	}
	
	private static Object saveStack(Session session, EntityInfo entityInfo, Object parent, Stack stack, MapStringObject value, List<Relation> relations, boolean isUpdate) throws Exception {
		// On update, this mapped object only supplies the id; the stored row is reloaded and
		// merged in updateStack.
		Object entity = CrudHelper0.mapToObject(value, stack.getEntityInfo().getEntityClass());
		if (isUpdate) {
			entity = updateStack(session, entityInfo, parent, stack, relations, entity, value);
		} else {
			EntityHelper.setAudit(entity, false);
			// Newly created stack entities get the same audit handling as a created parent, with
			// false.
			EntityHelper.saveOrUpdate(session, entity);
			stack.getEntityInfo().getTrxManagerInfo().loadLazy(entity, stack.getEntityInfo().getEntityClass());
		}
		return entity;
	}
	
	private static Object updateStack(Session session, EntityInfo entityInfo, Object parent, Stack stack, List<Relation> relations, Object entity, MapStringObject value) throws Exception {
		// Updating a stack entry needs its id in the value map; without it an error names the
		// stack and the value.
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
		
		// For composite ids, the query gets one positional parameter per id field, numbered from 1
		// in getFields order. The values are bound in the same order, read from the id object
		// returned above.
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
		
		// The row must already exist; update never creates stack entries.
		ErrorHelper.throwNull(
			nentity, 
			() -> StringHelper.format(
				"Stack entity not found, stack: {}, value: {}", 
				stack.getName(), 
				CrudHelper0.writeAsString(value)
			)
		);
		stack.getEntityInfo().getTrxManagerInfo().loadLazy(nentity, stack.getEntityInfo().getEntityClass());
		
		// The skip set starts with the id fields; each relation then adds its target, so merge
		// changes neither the key nor the parent link.
		StringSet skipFields = new StringSet(stack.getEntityInfo().getIdInfo().getFields());
		for (Relation relation : relations) {
			updateStackWithRelation(entityInfo, parent, stack, nentity, value, skipFields, relation);
		}
		
		stack.getEntityInfo().merge(value, nentity, skipFields);
		EntityHelper.update(session, nentity);	
		return nentity;
	}
	
	/**
	 * Rejects a stored relation value that differs from the parent's source value. A null on
	 * either side passes. For an entity-typed target, the id of the referenced entity is compared,
	 * using the parent's metadata because that entity is of the parent's class.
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
				() -> StringHelper.format(
					"Invalid stack relation value, 1, stack: {}, value: {}", 
					stack.getName(), 
					CrudHelper0.writeAsString(value)
				)
			);
		} else {
			ErrorHelper.throwIf(
				viSource != null && (viTarget != null && ! viSource.equals(viTarget)), 
				() -> StringHelper.format(
					"Invalid stack relation value, 2, stack: {}, value: {}", 
					stack.getName(), 
					CrudHelper0.writeAsString(value)
				)
			);
		}
		skipFields.add(relation.getTarget());	
	}
	
	/**
	 * Builds a fresh request that keeps the original filters, properties and specifics but
	 * replaces the ids, so lookups still respect the request's filters. A single id becomes a
	 * one-element list; bulk delete passes the whole id array.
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

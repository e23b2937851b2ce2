/*
 * Runs create, update, save, delete and bulk delete for a native-query entity type. Each runs in a
 * transaction from the entity's TrxManagerInfo and writes to the table of the request's replica.
 * of binds the request and its entity metadata. The public operations read ids and values through
 * InternalClass.UpdateObject and load existing rows through the select built by createCrudSelect.
 * They write the parent through EntityNative, then write child stacks through saveStacks and
 * optionally reload the requested lazy associations. Every operation releases its helper objects
 * in a finally block.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.converter.Converter;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.FieldInfo;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.object.StringSet;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.springframework.util.Assert;

final class CrudUpdateNative implements CrudUpdate {

	/**
	 * Set once by of and cleared by destroy; every operation reads both fields, so an instance
	 * cannot be used after destroy.
	 */
	private EntityInfo 	entityInfo;
	private CrudRequest crudRequest;
	
	private CrudUpdateNative() {}
	
	@Override
	public void destroy() {
		entityInfo = null;
		crudRequest = null;
	}
	
	static CrudUpdateNative of(CrudRequest crudRequest) {
		CrudUpdateNative crudUpdate = new CrudUpdateNative();
		crudUpdate.crudRequest 	= crudRequest;
		// Entity metadata is taken from the request's properties, so the request must have
		// properties at construction.
		crudUpdate.entityInfo 	= crudRequest.getProperties().getEntityInfo();
		return crudUpdate;
	} 
	
	
	@Override
	public Result create() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		try {
			// The input entity and its creation audit are prepared before the transaction opens;
			// only the database writes run inside it.
			Object input = updobj.createEntity(updobj.getAvailableValue(), updobj.getAvailableId());
			EntityHelper.setAudit(input, false);
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				// The parent is saved first so that its stored values, such as a generated id, are
				// available for the stack relations that read from it.
				Object entity = EntityNative.save(session, entityInfo, crudRequest.getReplica(), input);
				List<Stack> stacks = saveStacks(session, entityInfo, crudRequest, entity, false);
				Result result = Result.success(entity);
				// The "stacks" info key is added only when at least one stack was written.
				ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
				// Requested lazy associations are reloaded inside the same session, after all
				// writes, so the returned entity reflects the stack rows too.
				if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
					EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
					lazyLoad.reload(session, entity);
					lazyLoad.destroy();
				}
				return result;
			});
		}
		finally {
			updobj.destroy();
		}
	}
	
	
	@Override
	public Result update() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, true);
		// Unlike save, update needs an id up front and does not fall back to inserting.
		Object id = updobj.getRequiredId();
		final CrudSelect crudSelect = createCrudSelect(crudRequest, id);
		try {
			MapStringObject value = updobj.getAvailableValue();
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			Result crudResult = trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				Object entity = crudSelect.unique(session);
				if (entity != null) {
					// merge skips id fields and reports whether anything changed; the native
					// update runs only when it did, but stacks are still processed either way.
					if (entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields())) {
						entity = EntityNative.update(session, entityInfo, crudRequest.getReplica(), entity);
					}
					List<Stack> stacks = saveStacks(session, entityInfo, crudRequest, entity, true);
					Result result = Result.success(entity);
					ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
					if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
						EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
						lazyLoad.reload(session, entity);
						lazyLoad.destroy();
					}
					return result;
				}
				// A missing row yields a successful result with null data, which is turned into an
				// error only after the transaction has finished.
				return Result.success(null);
			});
			// Raises the object-not-found error when the lookup inside the transaction found no
			// row.
			ErrorMessage.throwIf(crudResult.getData() == null, () -> ErrorMessage.Crud.OBJECT_NOT_FOUND);
			return crudResult;
		}
		finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}
	
	
	@Override
	public Result save() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, true);
		// The id is optional here: save acts as an upsert, updating when the id matches a row and
		// inserting otherwise.
		final Object id = updobj.getAvailableId();
		final MapStringObject value = updobj.getAvailableValue();
		final CrudSelect crudSelect = createCrudSelect(crudRequest, id);
		try {
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				// With no id the lookup is skipped and the insert branch runs directly.
				Object entity = id != null ? crudSelect.unique(session) : null;
				return ObjectHelper.callOrElse(
					entity != null,
					() -> saveWithEntity(session, entity, value), 
					() -> saveNoEntity(session)
				);
			});
		}
		finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}
	
	
	/**
	 * Update branch of save: same steps as update, except the result object is created before the
	 * stacks are written.
	 */
	private Result saveWithEntity(
		Session session, 
		Object entity,
		MapStringObject value
	) throws Exception {
		Object nentity = entity;
		if (entityInfo.merge(value, nentity, entityInfo.getIdInfo().getFields())) {
			nentity = EntityNative.update(session, entityInfo, crudRequest.getReplica(), nentity);
		}
		Result result = Result.success(nentity);
		List<Stack> stacks = saveStacks(session, entityInfo, crudRequest, nentity, true);
		ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
		if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
			EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
			lazyLoad.reload(session, nentity);
			lazyLoad.destroy();
		}
		return result;
	}
	
	
	private Result saveNoEntity(Session session) throws Exception {
		// A second UpdateObject in insert mode is built because the outer one was created for
		// update; the row is inserted from its values and id, and its stacks are written in insert
		// mode.
		InternalClass.UpdateObject nobj = InternalClass.UpdateObject.of(crudRequest, false);
		Object input = nobj.createEntity(nobj.getAvailableValue(), nobj.getAvailableId());
		Object entity = EntityNative.save(session, entityInfo, crudRequest.getReplica(), input);
		Result result = Result.success(entity);
		List<Stack> stacks = saveStacks(session, entityInfo, crudRequest, entity, false);
		ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
		if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
			EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
			lazyLoad.reload(session, entity);
			lazyLoad.destroy();
		}
		return result;
	}
	
	
	@Override
	public Result delete() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		Object id = updobj.getRequiredId();
		final CrudSelect crudSelect = createCrudSelect(crudRequest, id);
		try {
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				// A missing row is not an error here: the call succeeds with null data and nothing
				// is deleted.
				Object entity = crudSelect.unique(session);
				if (entity != null) {
					EntityNative.delete(session, entityInfo, crudRequest.getReplica(), entity);
				}
				return Result.success(entity);
			});
		}
		finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}
	
	
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override
	public Result deletes() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		// All ids are required; each becomes a lookup key of one select, so only rows that exist
		// and pass the request's filters are deleted.
		List<Object> cids = updobj.getRequiredCollectionId();
		final CrudSelect crudSelect = createCrudSelect(crudRequest, cids.toArray());
		try {
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			// The rows are first read in their own transaction so that listeners and the result
			// can see them before they are removed.
			List entities = trxManagerInfo.transaction((SessionCallable<List>) session -> {
				ObjectHelper.skip();
				return crudSelect.list(session);
			});
			// With no matching rows the delete listeners and bulk query are skipped and an empty
			// list is returned.
			if (!entities.isEmpty()) {
				// The bulk statements below bypass per-entity events, so the replica is recorded
				// in the audit context and the pre- and post-delete listeners are invoked by hand
				// around the delete.
				AuditInfo.fromContext().setReplica(entityInfo.getEntityClass(), crudRequest.getReplica());
				SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
				EntityIntegrator.applyPreDeleteListener(sessionFactory, entities.toArray());
				
				List<Object> ids = new ArrayList<>();
				for (Object entity : entities) {
					Object id = CrudHelperId.idFromEntity(entityInfo, entity);
					ids.add(id);
				}
				trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
					// Entity classes implementing EntitySoftDelete get their deleted_on column
					// stamped; all others have their rows removed.
					boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass());
					if (isSoftDelete) {
						doSoftDeletes(session, ids);
					}
					else {
						doHardDeletes(session, ids);
					}
					return null;
				});
				
				// Post-delete listeners run only after the write transaction has returned; the
				// returned list holds the entities as they were read before the delete.
				EntityIntegrator.applyPostDeleteListener(sessionFactory, entities.toArray());
			}
			return Result.success(entities);
		}
		finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}
	
	
	@SuppressWarnings("rawtypes")
	private void doSoftDeletes(Session session, List<Object> ids) {
		// The timestamp is parameter 1, so the id clause is generated with numbering starting at
		// 2. The loop binds the list in order, which keeps each value at its own position:
		// deletedOn at ?1, ids from ?2.
		Long deletedOn = TimeHelper.currentEpochMillis();
		List<EntityNative.Parameter> parameters = new ArrayList<>();
		// Reads the Hibernate type from the entity's deletedOn field, so a soft-deletable entity
		// needs that field mapped.
		parameters.add(EntityNative.Parameter.of(entityInfo.getFieldInfo("deletedOn").getHibernateType(), deletedOn));
		String inHql = EntityNative.generateInIdsQuery(ids, entityInfo, null, parameters, 2);
		Query query = EntityNative.queryOf(session, "update " + EntityNative.tableReplica(entityInfo, crudRequest.getReplica()) + " set deleted_on = ?1 where " + inHql);
		for (int i = 0; i < parameters.size(); i++) {
			parameters.get(i).apply(query, i + 1);
		}
		query.executeUpdate();
	}
	
	
	@SuppressWarnings("rawtypes")
	private void doHardDeletes(Session session, List<Object> ids) {
		List<EntityNative.Parameter> parameters = new ArrayList<>();
		// With no other parameter the id clause numbers its parameters from 1.
		String inHql = EntityNative.generateInIdsQuery(ids, entityInfo, null, parameters, 1);
		Query query = EntityNative.queryOf(session, "delete from " + EntityNative.tableReplica(entityInfo, crudRequest.getReplica()) + " where " + inHql);
		for (int i = 0; i < parameters.size(); i++) {
			parameters.get(i).apply(query, i + 1);
		}
		query.executeUpdate();
	}
	
	// Native counterpart of CrudUpdateEntity. Each stack is written through EntityNative against its
	// own replica.
	private static class Strings {
		private static final String RELATION 	= ", relation: ";
		private static final String VALUE 		= ", value: ";
	}

	
	
	/**
	 * Copies each request stack that has values into a new Stack, applies the parent links to
	 * every value copy, and collects the written entities; returns an immutable empty list when
	 * there are no stacks.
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
	 * Maps each relation's target field to the parent's source value. For an entity-typed target,
	 * it maps instead a new parent-class instance holding only that source value. An unknown
	 * source or target field, or an entity target of another class, fails an assertion.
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
			// The stack's own replica decides the table, and the entity returned by EntityNative
			// replaces the mapped input in the result.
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
		
		// The stored row is reloaded from the stack's replica using the id found in the mapped
		// value; a null result fails the not-found assertion.
		Object nentity = EntityNative.reload(session, stack.getEntityInfo(), stack.getReplica(), entity);
		Assert.notNull(
			nentity, 
			"Stack entity is not found, stack: " + stack.getName() + Strings.VALUE + CrudHelper0.writeAsString(value)
		);
		StringSet skipFields = new StringSet(stack.getEntityInfo().getIdInfo().getFields());
		for (Relation relation: relations) {
			FieldInfo fiSource = entityInfo.getFieldInfo(relation.getSource());
			Object viSource = fiSource.getValue(parent);
			FieldInfo fiTarget = stack.getEntityInfo().getFieldInfo(relation.getTarget());
			Object viTarget = fiTarget.getValue(nentity);
			// A stored link that differs from the parent's source value aborts the update; for an
			// entity link the referenced entity's id is compared, and nulls on either side are let
			// through.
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
			// Relation targets join the id fields in skipFields so the merge cannot rewrite the
			// link to the parent.
			skipFields.add(relation.getTarget());
		}
		
		// The row is written only when merge reports a change; otherwise the reloaded entity is
		// returned as is.
		if (stack.getEntityInfo().merge(value, nentity, skipFields)) {
			nentity = EntityNative.update(session, stack.getEntityInfo(), stack.getReplica(), nentity);
		}
		return nentity;
	}
	
	
	/**
	 * Same narrowed request as the entity-mode select, plus the request's replica so lookups read
	 * the same table the writes go to.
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

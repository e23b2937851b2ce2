/*
 * Runs create, update, upsert, single delete and bulk delete requests for one entity type, using
 * the native entity helpers inside transactions from the entity's transaction manager. The static
 * of() keeps the request and the entity info read from its properties. Each operation reads ids
 * and values through an UpdateObject, does its work in a transaction callback and destroys its
 * helper objects in a finally block. Single-row operations find the row through a CrudSelect
 * limited to the id, while deletes loads every target row first and removes them with one bulk
 * statement. destroy sets both fields to null.
 */
package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.TimeHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.Result;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;

@SuppressWarnings({"unchecked", "rawtypes"})
final class CrudUpdateNative implements CrudUpdate {

	private EntityInfo entityInfo;
	private CrudRequest crudRequest;

	private CrudUpdateNative() {		
	}
	
	@Override
	public void destroy() {
		entityInfo = null;
		crudRequest = null;
	}
	
	static CrudUpdateNative of(CrudRequest crudRequest) {
		CrudUpdateNative crudUpdate = new CrudUpdateNative();
		crudUpdate.crudRequest = crudRequest;
		crudUpdate.entityInfo = crudRequest.getProperties().getEntityInfo();
		return crudUpdate;
	}
	
	// Builds and audits the new entity before the transaction opens. The native save, the stack
	// inserts and the optional lazy reload then run in the same transaction callback.
	@Override
	public Result create() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		try {
			Object input = updobj.createEntity(updobj.getAvailableValue(), updobj.getAvailableId());
			EntityHelper.setAudit(input, false);
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				Object entity = EntityNative.save(session, entityInfo, crudRequest.getReplica(), input);
				List<Stack> stacks = CrudUpdateNative0.saveStacks(session, entityInfo, crudRequest, entity, false);
				Result result = Result.success(entity);
				// The stacks are attached to the result under the key stacks only when at least
				// one stack was saved.
				ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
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

	// Requires an id. A missing row leaves the transaction as success(null) and becomes
	// OBJECT_NOT_FOUND only after the transaction has returned.
	@Override
	public Result update() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, true);
		final Object id = updobj.getRequiredId();
		final CrudSelect crudSelect = CrudUpdateNative0.createCrudSelect(crudRequest, id);
		try {
			final MapStringObject value = updobj.getAvailableValue();
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			Result crudResult = trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				Object entity = crudSelect.unique(session);
				if (entity != null) {
					// merge skips the id fields, and the native update runs only when merge
					// reports a change; stacks and reloads are processed either way.
					if (entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields())) {
						entity = EntityNative.update(session, entityInfo, crudRequest.getReplica(), entity);
					}
					List<Stack> stacks = CrudUpdateNative0.saveStacks(session, entityInfo, crudRequest, entity, true);	
					Result result = Result.success(entity);
					ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
					if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
						EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
						lazyLoad.reload(session, entity);
						lazyLoad.destroy();
					}
					return result;
				} 
				else {
					return Result.success(null);
				}
			});
			ErrorMessage.throwIf(crudResult.getData() == null, ErrorMessage.Crud.OBJECT_NOT_FOUND);
			return crudResult;
		}
		finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}

	// Works as an upsert. If the id selects a row, that row is merged and updated; otherwise a new
	// row is inserted. A null id skips the lookup, so a request without an id always inserts.
	@Override
	public Result save() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, true);
		final Object id = updobj.getAvailableId();
		final MapStringObject value = updobj.getAvailableValue();
		final CrudSelect crudSelect = CrudUpdateNative0.createCrudSelect(crudRequest, id);
		try {
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				Object entity = id != null ? crudSelect.unique(session) : null;
				return (Result) ObjectHelper.callOrElse(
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
	
	private Result saveWithEntity(Session session, Object entity, MapStringObject value) throws Exception {
		Object nentity = entity;
		if (entityInfo.merge(value, nentity, entityInfo.getIdInfo().getFields())) {
			nentity = EntityNative.update(session, entityInfo, crudRequest.getReplica(), nentity);
		}
		Result result = Result.success(nentity);
		List<Stack> stacks = CrudUpdateNative0.saveStacks(session, entityInfo, crudRequest, nentity, true);
		ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
		if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
			EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
			lazyLoad.reload(session, nentity);
			lazyLoad.destroy();
		}
		return result;
	}
	
	private Result saveNoEntity(Session session) throws Exception {
		// The insert path builds its own UpdateObject with flag false, because the one made in
		// save used true.
		InternalClass.UpdateObject nobj = InternalClass.UpdateObject.of(crudRequest, false);
		Object input = nobj.createEntity(nobj.getAvailableValue(), nobj.getAvailableId());
		Object entity = EntityNative.save(session, entityInfo, crudRequest.getReplica(), input);
		Result result = Result.success(entity);
		List<Stack> stacks = CrudUpdateNative0.saveStacks(session, entityInfo, crudRequest, entity, false);
		ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
		if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
			EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
			lazyLoad.reload(session, entity);
			lazyLoad.destroy();
		}
		return result;
	}
	
	// Unlike update, a missing row is not an error here: the result is a success with null data.
	@Override
	public Result delete() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		final Object id = updobj.getRequiredId();
		final CrudSelect crudSelect = CrudUpdateNative0.createCrudSelect(crudRequest, id);
		try {
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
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

	// Loads the target rows in a separate transaction, then calls the pre-delete listeners on all
	// of them. One bulk statement removes them in a second transaction, and the post-delete
	// listeners run after it. Bulk statements skip Hibernate's per-entity delete events, so the
	// listeners are applied through the session factory. The result holds the entities as loaded,
	// or an empty list when nothing matched.
	@Override
	public Result deletes() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		final List<Object> cids = updobj.getRequiredCollectionId();
		final CrudSelect crudSelect = CrudUpdateNative0.createCrudSelect(crudRequest, cids.toArray());
		try {
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			List entities = trxManagerInfo.transaction((SessionCallable<List>) session -> {
				ObjectHelper.skip();
				return crudSelect.list(session);
			});
			if (!entities.isEmpty()) {
				AuditInfo.fromContext().setReplica(entityInfo.getEntityClass(), crudRequest.getReplica());
				SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
				EntityIntegrator.applyPreDeleteListener(sessionFactory, entities.toArray());
				
				// Ids are read from the loaded entities, so only rows that the select returned are
				// deleted, not every requested id.
				List<Object> ids = new ArrayList<>();
				for (Object entity : entities) {
					Object id = CrudHelperId.idFromEntity(entityInfo, entity);
					ids.add(id);
				}
				trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
					// Entities that implement EntitySoftDelete are kept and marked by setting
					// deleted_on, instead of being removed.
					boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass());
					if (isSoftDelete) {
						doSoftDeletes(session, ids);
					} 
					else {
						doHardDeletes(session, ids);
					}
					return null;
				}); 
				EntityIntegrator.applyPostDeleteListener(sessionFactory, entities.toArray());
			}
			return Result.success(entities);
		}
		finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}
	
	// deletedOn is put first in parameters, and the in-clause numbering starts at 2. Because the
	// loop binds parameters in list order from 1, the timestamp lands on ?1 and the id values that
	// generateInIdsQuery appends follow from ?2.
	private void doSoftDeletes(Session session, List<Object> ids) {
		Long deletedOn = TimeHelper.currentEpochMillis();
		List<EntityNative.Parameter> parameters = new ArrayList<>();
		parameters.add(EntityNative.Parameter.of(entityInfo.getFieldInfo("deletedOn").getHibernateType(), deletedOn));
		String inHql = EntityNative.generateInIdsQuery(ids, entityInfo, null, parameters, 2);
		Query<?> query = EntityNative.queryOf(session, new StringBuilder()
			.append("update ").append(EntityNative.tableReplica(entityInfo, crudRequest.getReplica())).append(" set ")
			.append("deleted_on").append(" = ?1 ")
			.append("where ").append(inHql)
			.toString()
		);
		for (int i = 0; i < parameters.size(); i++) {
			parameters.get(i).apply(query, i + 1);
		}
		query.executeUpdate();
	}
	
	// Works like the soft path, but the placeholders start at 1 because no other parameter comes
	// before the ids.
	private void doHardDeletes(Session session, List<Object> ids) {
		List<EntityNative.Parameter> parameters = new ArrayList<>();
		String inHql = EntityNative.generateInIdsQuery(ids, entityInfo, null, parameters, 1);
		Query<?> query = EntityNative.queryOf(session, "delete from " + EntityNative.tableReplica(entityInfo, crudRequest.getReplica()) + " where " + inHql);
		for (int i = 0; i < parameters.size(); i++) {
			parameters.get(i).apply(query, i + 1);
		}
		query.executeUpdate();
	}
	
}

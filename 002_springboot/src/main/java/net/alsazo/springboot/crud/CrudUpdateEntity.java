package net.alsazo.springboot.crud;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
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

/**
 * Runs the entity write operations for one request, each inside a transaction from the entity's
 * TrxManagerInfo. Per-call helpers are released in finally blocks.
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
		crudUpdate.entityInfo 			= crudRequest.getProperties().getEntityInfo();
		return crudUpdate;
	}
	
	@Override
	public Result create() {
		InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		try {
			Object entity = updobj.createEntity(updobj.getAvailableValue(), updobj.getAvailableId());
			EntityHelper.setAudit(entity, false);
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				EntityHelper.save(session,  entity);
				List<Stack> stacks = CrudUpdateEntity0.saveStacks(session, entityInfo, crudRequest, entity, false);
				Result result = Result.success(entity);
				ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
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
		Object id 							= updobj.getRequiredId();
		CrudSelect crudSelect 				= CrudUpdateEntity0.createCrudSelect(crudRequest, id);
		try {
			MapStringObject value 			= updobj.getAvailableValue();
			TrxManagerInfo trxManagerInfo 	= entityInfo.getTrxManagerInfo();
			Result crudResult 				= trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				Object entity = crudSelect.unique(session);
				if (entity != null) {
					// Id fields are skipped in the merge so the request cannot change the primary
					// key of the loaded row.
					entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields());
					EntityHelper.update(session, entity);
					List<Stack> stacks = CrudUpdateEntity0.saveStacks(session, entityInfo, crudRequest, entity, true);
					Result result = Result.success(entity);
					ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					return result;
				}
				return Result.success(null);
			});
			// The not-found error is raised after the transaction has returned, and in that case
			// nothing was changed inside it.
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
		CrudSelect crudSelect 				= CrudUpdateEntity0.createCrudSelect(crudRequest, id);
		try {		
			MapStringObject value 			= updobj.getAvailableValue();
			TrxManagerInfo trxManagerInfo 	= entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {	
				// With no id, or with an id that matches no row through the request filters, save
				// falls through to an insert.
				Object entity = id != null ? crudSelect.unique(session) : null; // new entity if entity == null
				if (entity != null) {
					entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields());
					EntityHelper.update(session, entity);
					List<Stack> stacks = CrudUpdateEntity0.saveStacks(session, entityInfo, crudRequest, entity, true);
					Result result = Result.success(entity);
					ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					return result;
				}
				// The insert path needs an UpdateObject built with the insert flag, so it cannot
				// reuse updobj.
				InternalClass.UpdateObject nobj = InternalClass.UpdateObject.of(crudRequest, false);
				entity = nobj.createEntity(nobj.getAvailableValue(), nobj.getAvailableId());
				nobj.destroy();
				EntityHelper.save(session,  entity);
				Result result = Result.success(entity);
				List<Stack> stacks = CrudUpdateEntity0.saveStacks(session, entityInfo, crudRequest, entity, false);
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
		// Unlike update, a missing row is not an error here; the result is success with null data.
		Object id 							= updobj.getRequiredId();
		CrudSelect crudSelect 				= CrudUpdateEntity0.createCrudSelect(crudRequest, id);
		try {
			TrxManagerInfo trxManagerInfo 	= entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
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
		CrudSelect crudSelect 				= CrudUpdateEntity0.createCrudSelect(crudRequest, cids.toArray());
		try {
			TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			// The bulk HQL statements below bypass Hibernate's per-entity events, so the entities
			// are loaded first and the pre and post delete listeners are applied to them by hand
			// around the statement.
			List entities = trxManagerInfo.transaction((SessionCallable<List>) session -> {
				List list = crudSelect.list(session);
				trxManagerInfo.loadLazy(list, entityInfo.getEntityClass(), crudRequest.getLoads());
				return list;
			});
			// When nothing matches, no listener is called and no statement is issued, and the
			// result is an empty list.
			if (!entities.isEmpty()) {		
				SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
				EntityIntegrator.applyPreDeleteListener(sessionFactory, entities.toArray());
				// Ids are taken from the loaded entities, not from the request, so only rows that
				// passed the request filters are deleted.
				List<Object> ids = new ArrayList<>();
				for (Object entity : entities) {
					Object id = CrudHelperId.idFromEntity(entityInfo, entity);
					ids.add(id);
				}
				trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
					// Soft-delete entities keep their rows and only get deletedOn set.
					boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass());
					if (isSoftDelete) {
						this.doSoftDeletes(session, ids);
					} else {
						this.doHardDeletes(session, ids);
					}
					return null;
				});
				// Post-delete listeners run only after the delete transaction has returned; if the
				// statement throws, they never run.
				EntityIntegrator.applyPostDeleteListener(sessionFactory, entities.toArray());
			}
			return Result.success(entities);
		} finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}
	
	private void doSoftDeletes(Session session, List<Object> ids) {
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
		
		// List position i binds to ?(i+1), so deletedOn at position 0 fills ?1 and the id values
		// that generateInIdsQuery appended fill ?2 onward.
		Query query = EntityHelper.createQuery(
			session,
			"update " + entityInfo.getEntityClass().getName() + " set deletedOn = ?1 where " + inHql
		);
		
		for (int i = 0; i < parameters.size(); i++) {
			query.setParameter(i + 1, parameters.get(i));
		}
		query.executeUpdate();
	}
	
	private void doHardDeletes(Session session, List<Object> ids) {
		List<Object> parameters = new ArrayList<Object>();
		
		// No other parameter comes before the ids here, so they start at ?1.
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
	
}

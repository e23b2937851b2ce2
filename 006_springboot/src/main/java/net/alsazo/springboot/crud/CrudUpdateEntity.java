/*
 * Performs create, update, save, delete and bulk delete for one entity through Hibernate entity
 * operations and HQL. Each method builds an UpdateObject from the request to read values and ids.
 * Where an existing row is needed, it looks that row up with a CrudSelect from CrudUpdateEntity0.
 * Writes run inside transactions obtained from the entity's TrxManagerInfo. create, update and
 * save then store stacks, attach them to the Result when any exist, and load the requested lazy
 * associations. Helper objects are destroyed in finally blocks whether or not the write succeeds.
 */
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

@SuppressWarnings("deprecation")
final class CrudUpdateEntity implements CrudUpdate {

	private EntityInfo entityInfo;
	private CrudRequest crudRequest;
	
	private CrudUpdateEntity() {};
	
	@Override
	public void destroy() {
		this.entityInfo = null;
		this.crudRequest = null;
	}
	
	static CrudUpdateEntity of(final CrudRequest crudRequest) {
		final CrudUpdateEntity crudUpdate = new CrudUpdateEntity();
		crudUpdate.crudRequest	= crudRequest;
		crudUpdate.entityInfo	= crudRequest.getProperties().getEntityInfo();
		return crudUpdate;
	}
	
	@Override
	public Result create() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		try {
			// The entity is built and audited before any transaction opens, so a failure here
			// never reaches the session.
			final Object entity = updobj.createEntity(updobj.getAvailableValue(), updobj.getAvailableId());
			EntityHelper.setAudit(entity, false);
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				EntityHelper.save(session, entity);
				// stack 
				final List<Stack> stacks = CrudUpdateEntity0.saveStacks(
					session, 
					entityInfo, 
					crudRequest, 
					entity,
					false
				);
				
				final Result result = Result.success(entity);
				// Stacks are attached under the "stacks" key only when saveStacks returned some,
				// so an empty list leaves no key in the Result.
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
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, true);
		// update requires an id, whereas save accepts a missing one.
		final Object id = updobj.getRequiredId();
		final CrudSelect crudSelect = CrudUpdateEntity0.createCrudSelect(crudRequest, id);
		try {
			final MapStringObject value = updobj.getAvailableValue();			
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			final Result crudResult = trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				final Object entity = crudSelect.unique(session); 
				if (entity != null) {
					// merge
					entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields());	
					EntityHelper.update(session, entity);
					// stack 
					final List<Stack> stacks = CrudUpdateEntity0.saveStacks(
						session, 
						entityInfo, 
						crudRequest, 
						entity,
						true
					);
					
					final Result result = Result.success(entity);
					ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
					
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					return result;
				}
				// A missing row yields a Result with null data instead of throwing inside the
				// transaction; the not-found error is raised afterwards.
				return Result.success(null);
			});
			// For example, an id that matches no row finishes the transaction without writing
			// anything, and then this line throws OBJECT_NOT_FOUND.
			ErrorMessage.throwIf(crudResult.getData() == null, ErrorMessage.Crud.OBJECT_NOT_FOUND);
		    return crudResult;
		} finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}

	@Override
	public Result save() {
		final InternalClass.UpdateObject updobj	= InternalClass.UpdateObject.of(crudRequest, true);
		final Object id = updobj.getAvailableId();
		final CrudSelect crudSelect = CrudUpdateEntity0.createCrudSelect(crudRequest, id);
		try {
			final MapStringObject value = updobj.getAvailableValue();		
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			return trxManagerInfo.transaction(true, (SessionCallable<Result>) session -> {
				// Without an id the lookup is skipped and the create branch runs. An id that
				// matches nothing also falls through to create.
				Object entity = id != null ? crudSelect.unique(session) : null; 
				if (entity != null) {
					// update
					entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields());
					EntityHelper.update(session, entity);
					final List<Stack> stacks = CrudUpdateEntity0.saveStacks(
						session, 
						entityInfo, 
						crudRequest, 
						entity,
						true
					);					
					
					final Result result = Result.success(entity);
					ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
					
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					return result;
				} else {
					// create					
					final InternalClass.UpdateObject nobj = InternalClass.UpdateObject.of(crudRequest, false);
					entity = nobj.createEntity(nobj.getAvailableValue(), nobj.getAvailableId());
					nobj.destroy();
					EntityHelper.save(session, entity);					
					final Result result = Result.success(entity);
					final List<Stack> stacks = CrudUpdateEntity0.saveStacks(
						session, 
						entityInfo, 
						crudRequest, 
						entity,
						false
					);
					
					ObjectHelper.runIf(!stacks.isEmpty(), () -> result.setInfo("stacks", stacks));
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					return result;
				}				
			});
		} finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}

	@Override
	public Result delete() {
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		// delete requires an id but, unlike update, reports a missing row as success with null
		// data rather than as an error.
		final Object id = updobj.getRequiredId();
		final CrudSelect crudSelect = CrudUpdateEntity0.createCrudSelect(crudRequest, id);
		try {			
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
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
		final InternalClass.UpdateObject updobj = InternalClass.UpdateObject.of(crudRequest, false);
		// deletes needs a collection of ids, and all of them go to one CrudSelect as an array.
		final List<Object> cids = updobj.getRequiredCollectionId();
		final CrudSelect crudSelect = CrudUpdateEntity0.createCrudSelect(crudRequest, cids.toArray());
		try {			
			final TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
			// This first transaction only reads. It loads the matching entities and their lazy
			// associations, which are later returned and passed to the listeners.
			final List entities = trxManagerInfo.transaction((SessionCallable<List>) session -> {
				final List list = crudSelect.list(session);
				trxManagerInfo.loadLazy(list, entityInfo.getEntityClass(), crudRequest.getLoads());
				return list;
			});
			if (!entities.isEmpty()) {
				final SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
				// Bulk HQL statements do not fire Hibernate's per-entity event listeners, so the
				// pre-delete listeners run here by hand before the write and the post-delete
				// listeners run after it.
				EntityIntegrator.applyPreDeleteListener(sessionFactory, entities.toArray());
				// Ids are taken from the loaded entities, so requested ids with no matching row
				// are left out of the statement.
				final List<Object> ids = new ArrayList<>();
				for (final Object entity : entities) {
					final Object id = CrudHelperId.idFromEntity(entityInfo, entity);
					ids.add(id);
				}
				trxManagerInfo.transaction(true, (SessionCallable<Object>) session -> {
					// The choice between soft and hard delete depends only on whether the entity
					// class implements EntitySoftDelete.
					final boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass());
					if (isSoftDelete) {
						doSoftDeletes(session, ids);
					} else {
						doHardDeletes(session, ids);
					}
					return null;					
				});
				EntityIntegrator.applyPostDeleteListener(sessionFactory, entities.toArray());
			}
			// An empty list means no requested id matched; in that case no write transaction or
			// listener runs.
			return Result.success(entities);
		} finally {
			updobj.destroy();
			crudSelect.destroy();
		}
	}
	
	// untuk SoftDelete
	private void doSoftDeletes(final Session session, final List<Object> ids) {
		// Marks rows as deleted by setting deletedOn to the current epoch milliseconds in one HQL
		// update, without removing them.
		final Long deletedOn = TimeHelper.currentEpochMillis();
		final List<Object> parameters = new ArrayList<>();
		parameters.add(deletedOn);
		// The id query is told to start at 2 because deletedOn already holds position 1 in the
		// parameter list.
		final String inHql = EntityHelper.generateInIdsQuery(ids, entityInfo, null, parameters, 2);
		final Query query = EntityHelper.createQuery(
			session, 
			new StringBuilder()
				.append("update ").append(entityInfo.getEntityClass().getName())
				.append(" set ")
				.append("deletedOn")
				.append(" = ?1")
				.append(" where ")
				.append(inHql)
				.toString()
		);
		// Parameters are bound 1-based in list order; for example, a list of three values fills
		// positions 1, 2 and 3.
		for (int i = 0; i < parameters.size(); i++) {
			query.setParameter(i + 1, parameters.get(i));
		}
		query.executeUpdate();
	}
	
	// untuk Hard Delete
	private void doHardDeletes(final Session session, final List<Object> ids) {
		// Removes the rows in one HQL delete. The parameter list starts empty, so the id query
		// starts at 1.
		final List<Object> parameters = new ArrayList<>();
		final String inHql = EntityHelper.generateInIdsQuery(ids, entityInfo, null, parameters, 1);
		final Query query = EntityHelper.createQuery(session, "delete from " + entityInfo.getEntityClass().getName() + " where " + inHql);
		for (int i = 0; i < parameters.size(); i++) {
			query.setParameter(i + 1, parameters.get(i));
		}
		query.executeUpdate();
	}

}

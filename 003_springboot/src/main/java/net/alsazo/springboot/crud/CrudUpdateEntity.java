/*
 * Runs create, update, upsert, single delete and bulk delete for one mapped entity type on behalf
 * of a CrudRequest. Each operation first checks the request inputs and returns a predefined error
 * result before any transaction is opened. It then does its database work inside a SessionCallable
 * handed to the entity's TrxManagerInfo. Lookups by id share the where clause and positional
 * parameters built by CrudUpdateEntity0.hqlParametersByIds. Insert and update paths also write the
 * request's child stack rows through CrudUpdateEntity0.saveStacks in the same session.
 */
package net.alsazo.springboot.crud;

import java.util.List;

import net.alsazo.springboot.entity.EntityHelper;
import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityPostListener;
import net.alsazo.springboot.entity.EntityPreListener;
import net.alsazo.springboot.entity.EntitySoftDelete;
import net.alsazo.springboot.entity.SessionCallable;
import net.alsazo.springboot.entity.TrxManagerInfo;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;

/**
 * Holds the state for a single request; the private constructor leaves of() as the only way to
 * build one.
 */
final class CrudUpdateEntity implements CrudUpdate {
	
	private EntityInfo entityInfo;
	private CrudRequest crudRequest;
	
	private CrudUpdateEntity() {}
	
	@Override
	public void destroy() {
		entityInfo	= null;
		crudRequest	= null;
	}
	
	
	static CrudUpdateEntity of(CrudRequest crudRequest) {
		CrudUpdateEntity crudUpdate	= new CrudUpdateEntity();
		crudUpdate.crudRequest		= crudRequest;
		// The request must carry properties with entity info, since every operation reads the
		// entity class and transaction manager from it.
		crudUpdate.entityInfo		= crudRequest.getProperties().getEntityInfo();
		return crudUpdate;
	}
	
	@Override
	public CrudResult create() {
		MapStringObject value	= CrudHelper1.getValue(crudRequest);
		if (value == null) {
			return CrudConstant.Error.REQUIRED_VALUE;
		}
		// A fresh entity is built from the request map, and any id given in the request is copied
		// onto it before it is saved.
		final Object entity = CrudHelper0.mapToObject(value, entityInfo.getEntityClass());
		CrudHelper1.setId(crudRequest, entity);
		EntityHelper.setAudit(entity, false);
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		return trxManagerInfo.transaction(true, new SessionCallable<CrudResult>() {
			@Override
			public CrudResult call(Session session) throws Exception {
				DepreHelper.save(session, entity);
				// Requested associations are loaded before the stacks are written, so the returned
				// entity reflects the parent as saved.
				trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
				CrudResult result = CrudResult.success(entity);
				// With isUpdate false each stack row is inserted; a null result means the request
				// had no stacks, and only then is the "stacks" info key left unset.
				List<Stack> stacks = CrudUpdateEntity0.saveStacks(session, entityInfo, crudRequest, entity, false);
				if (stacks != null) {
					result.setInfo("stacks", stacks);
				}
				return result;
			}
		});
	}
	
	@Override
	public CrudResult update() {
		Object id	= CrudHelper1.getId(crudRequest);
		if (id == null) {
			return CrudConstant.Error.REQUIRED_ID;
		}
		final MapStringObject value	= CrudHelper1.getValue(crudRequest);
		if (value == null) {
			return CrudConstant.Error.REQUIRED_VALUE;
		}
		// Start index 1 numbers the id and filter placeholders from ?1; a null result means the
		// ids could not be turned into an in-clause.
		final CrudUpdateEntity0.HqlParameters hqlParameters = CrudUpdateEntity0.hqlParametersByIds(
			crudRequest, 
			1
		);
		if (hqlParameters == null) {
			return CrudConstant.Error.UNSUPPORTED_ID_TYPE;
		}
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		CrudResult crudResult = trxManagerInfo.transaction(true, new SessionCallable<CrudResult>() {
			@Override
			public CrudResult call(Session session) throws Exception {
				Query<?> query = DepreHelper.createQuery(session, hqlParameters.selectQl());
				hqlParameters.applyParameters(query);
				// For EntitySoftDelete types the where clause also requires deletedOn to be null,
				// so soft-deleted rows count as not found; more than one match makes uniqueResult
				// throw.
				Object entity = query.uniqueResult();
				if (entity != null) {
					// Id fields are passed as fields to skip, so the request value cannot change
					// the loaded row's key.
					entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields());
					DepreHelper.update(session, entity);
					List<Stack> stacks = CrudUpdateEntity0.saveStacks(session, entityInfo, crudRequest, entity, true);
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					CrudResult result = CrudResult.success(entity);
					if (stacks != null) {
						result.setInfo("stacks", stacks);
					}
					return result;
				}
				// A missing row is returned as a success holding null so the transaction ends
				// normally; it is turned into NOT_FOUND only after the transaction returns.
				return CrudResult.success(null);
			}
		});
		if (crudResult.getValue() == null) {
			return CrudConstant.Error.NOT_FOUND;
		}
		return crudResult;
	}

	@Override
	public CrudResult save() {
		MapStringObject value	= CrudHelper1.getValue(crudRequest);
		if (value == null) {
			return CrudConstant.Error.REQUIRED_VALUE;
		}
		final CrudUpdateEntity0.HqlParameters hqlParameters;
		Object id	= CrudHelper1.getId(crudRequest);
		// Without an id the lookup is skipped and the request is always an insert; an id whose
		// type cannot be turned into an in-clause also leaves hqlParameters null and falls through
		// to the insert branch.
		if (id != null) {
			hqlParameters = CrudUpdateEntity0.hqlParametersByIds(
				crudRequest, 
				1
			);
		} else {
			hqlParameters = null;
		}
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		return trxManagerInfo.transaction(true, new SessionCallable<CrudResult>() {
			@Override
			public CrudResult call(Session session) throws Exception {
				Object entity	= null;
				if (hqlParameters != null) {
					Query<?> query = DepreHelper.createQuery(session, hqlParameters.selectQl());
					hqlParameters.applyParameters(query);
					entity = query.uniqueResult();
				}
				if (entity != null) {
					// update
					entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields());
					DepreHelper.update(session, entity);
					// Stacks are written in update mode here, so each stack value must carry its
					// own id.
					List<Stack> stacks = CrudUpdateEntity0.saveStacks(session, entityInfo, crudRequest, entity, true);
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					CrudResult result = CrudResult.success(entity);
					if (stacks != null) {
						result.setInfo("stacks", stacks);
					}
					return result;
				} else {
					// save
					entity = CrudHelper0.mapToObject(value, entityInfo.getEntityClass());
					CrudHelper1.setId(crudRequest, entity);
					DepreHelper.save(session, entity);
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
					CrudResult result = CrudResult.success(entity);
					// Stacks are written in insert mode here, matching the branch that just saved
					// the parent.
					List<Stack> stacks = CrudUpdateEntity0.saveStacks(session, entityInfo, crudRequest, entity, false);
					if (stacks != null) {
						result.setInfo("stacks", stacks);
					}
					return result;
				}
			}
		});
	}

	@Override
	public CrudResult delete() {
		Object id	= CrudHelper1.getId(crudRequest);
		if (id == null) {
			return CrudConstant.Error.REQUIRED_ID;
		}
		final CrudUpdateEntity0.HqlParameters hqlParameters = CrudUpdateEntity0.hqlParametersByIds(
			crudRequest, 
			1
		);
		if (hqlParameters == null) {
			return CrudConstant.Error.UNSUPPORTED_ID_TYPE;
		}
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		Object entity = trxManagerInfo.transaction(true, new SessionCallable<Object>() {
			@Override
			public Object call(Session session) throws Exception {
				Query<?> query = DepreHelper.createQuery(session, hqlParameters.selectQl());
				hqlParameters.applyParameters(query);
				Object entity = query.uniqueResult();
				if (entity != null) {
					DepreHelper.delete(session, entity);
					// Requested associations are loaded on the deleted instance, which is handed
					// back to the caller.
					trxManagerInfo.loadLazy(entity, entityInfo.getEntityClass(), crudRequest.getLoads());
				}
				return entity;
			}
		});
		// Unlike update(), a missing row is not turned into NOT_FOUND; the result is a success
		// holding null.
		return CrudResult.success(entity);
	}

	@Override
	public CrudResult deletes() {
		List<Object> ids = crudRequest.getIds();
		if (ids == null || ids.isEmpty()) {
			return CrudConstant.Error.REQUIRED_IDS;
		}
		final CrudUpdateEntity0.HqlParameters hqlParameters = CrudUpdateEntity0.hqlParametersByIds(
			crudRequest, 
			1
		);
		if (hqlParameters == null) {
			return CrudConstant.Error.UNSUPPORTED_ID_TYPE;
		}
		
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		
		@SuppressWarnings("rawtypes")
		List entities = trxManagerInfo.transaction(new SessionCallable<List>() {
			@Override
			public List call(Session session) throws Exception {
				org.hibernate.query.Query query = DepreHelper.createQuery(session, hqlParameters.selectQl());
				hqlParameters.applyParameters(query);
				List list = query.getResultList();
				trxManagerInfo.loadLazy(list, hqlParameters.entityClass(), crudRequest.getLoads());
				return list;
			}
		});
		if (entities != null && !entities.isEmpty()) {
			SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
			List<EntityPreListener> preListeners = EntityIntegrator.getEntityPreListeners(sessionFactory);
			if (preListeners != null) {
				// Bulk HQL statements bypass per-entity events, so each pre-delete listener is
				// called here once per loaded entity, listeners in the outer loop.
				for (EntityPreListener listener : preListeners) {
					for (Object entity : entities) {
						listener.onPreDelete(entity);
					}
				}
			}
			boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass());
			// One timestamp is shared by the database update and the in-memory entities, so the
			// returned objects hold the stored value.
			final Long deletedOn = TimeUtil.currentEpochMillis();
			if (isSoftDelete) {
				// Start index 2 is needed because ?1 is already taken by deletedOn; the ids and
				// filters are numbered from ?2.
				final CrudUpdateEntity0.HqlParameters wapUpt = CrudUpdateEntity0.hqlParametersByIds(crudRequest, 2);
				trxManagerInfo.transaction(true, new SessionCallable<Void>() {
					@Override
					public Void call(Session session) throws Exception {
						org.hibernate.query.Query query = DepreHelper.createQuery(
							session, 
							"update " + wapUpt.entityClass().getSimpleName() + " set deletedOn=?1 " + wapUpt.whereQl()
						)
						.setParameter(1, deletedOn);
						wapUpt.applyParameters(query);
						query.executeUpdate();
						return null;
					}
				});
				// The cast holds because the entity class was checked above to implement
				// EntitySoftDelete.
				for (Object entity : entities) {
					((EntitySoftDelete)entity).setDeletedOn(deletedOn);
				}
				List<EntityPostListener> postListeners = EntityIntegrator.getEntityPostListeners(sessionFactory);
				if (postListeners != null) {
					for (EntityPostListener listener : postListeners) {
						for (Object entity : entities) {
							listener.onPostDelete(entity);
						}
					}
				}
			} else {
				trxManagerInfo.transaction(true, new SessionCallable<Void>() {
					@Override
					public Void call(Session session) throws Exception {
						// The hard delete reuses the same where clause and parameters as the load,
						// so it targets the rows the listeners were shown.
						org.hibernate.query.Query query = DepreHelper.createQuery(session, hqlParameters.deleteQl());
						hqlParameters.applyParameters(query);
						query.executeUpdate();
						return null;
					}
				});
				List<EntityPostListener> postListeners = EntityIntegrator.getEntityPostListeners(sessionFactory);
				if (postListeners != null) {
					for (EntityPostListener listener : postListeners) {
						for (Object entity : entities) {
							listener.onPostDelete(entity);
						}
					}
				}
			}
		}
		// Returns the loaded entities; an empty or null list means nothing matched and no listener
		// ran.
		return CrudResult.success(entities);
	}
	
}

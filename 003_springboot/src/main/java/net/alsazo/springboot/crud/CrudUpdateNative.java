/*
 * Runs create, update, save, single delete and bulk delete for one entity type through Hibernate
 * sessions supplied by the entity's transaction manager. Each operation first checks that the
 * request carries what it needs and returns a CrudConstant error before opening any transaction if
 * it does not. Id-based operations build SqlParameters through CrudUpdateNative0, select the
 * matching row, rebuild the entity from it, then save, update or delete it through EntityNative
 * inside a transaction. Instances come only from of() and hold the request and entity info until
 * destroy() clears them, so no operation should be called after destroy().
 */
package net.alsazo.springboot.crud;

import java.util.Arrays;
import java.util.List;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.entity.EntityIntegrator;
import net.alsazo.springboot.entity.EntityNative;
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

final class CrudUpdateNative implements CrudUpdate {
	
	/**
	 * Taken from the request's properties in of(); every operation reads the entity class, id
	 * fields and transaction manager from here.
	 */
	private EntityInfo entityInfo;
	private CrudRequest crudRequest;
	
	private CrudUpdateNative() {}

	@Override
	public void destroy() {
		// Clears both references; any operation called afterwards dereferences a null field.
		entityInfo = null;
		crudRequest = null;
	}
	
	static CrudUpdateNative of(CrudRequest crudRequest) {
		CrudUpdateNative crudUpdate = new CrudUpdateNative();
		crudUpdate.crudRequest = crudRequest;
		crudUpdate.entityInfo = crudRequest.getProperties().getEntityInfo();
		return crudUpdate;
	}

	@Override
	public CrudResult create() {
		// A missing value map stops create with REQUIRED_VALUE before the value is converted to
		// the entity class.
		final MapStringObject value = CrudHelper1.getValue(crudRequest);
		if (value == null) {
			return CrudConstant.Error.REQUIRED_VALUE;
		}
		final Object input = CrudHelper0.mapToObject(value, entityInfo.getEntityClass()); 
		// The request and the freshly converted object go to setId before the save, so an id
		// carried by the request reaches the insert.
		CrudHelper1.setId(crudRequest, input);
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		return trxManagerInfo.transaction(true, new SessionCallable<CrudResult>() {
			@SuppressWarnings("unchecked")
			@Override
			public CrudResult call(Session session) throws Exception {
				Object entity = EntityNative.save(session, entityInfo, crudRequest.getReplica(), input);
				CrudResult result = CrudResult.success(entity);
				// The last argument is false on both insert paths and true on both paths that
				// update an existing row; a null result adds no "stacks" info.
				List<Stack> stacks = CrudUpdateNative0.saveStacks(session, entityInfo, crudRequest, entity, false);
				if (stacks != null) {
					result.setInfo("stacks", stacks);
				}
				// Lazy relations are reloaded only for a non-null, non-empty loads list, and the
				// LazyLoad is destroyed right after use.
				if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
					EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
					lazyLoad.reload(session, entity);
					lazyLoad.destroy();
				}
				return result;
			}
		});
	}
	
	@Override
	public CrudResult update() {
		final Object id = CrudHelper1.getId(crudRequest);
		if (id == null) {
			return CrudConstant.Error.REQUIRED_ID;
		}
		final MapStringObject value = CrudHelper1.getValue(crudRequest);
		if (value == null) {
			return CrudConstant.Error.REQUIRED_VALUE;
		}
		final CrudUpdateNative0.SqlParameters sqlParameters;
		try {
			// Mode 1 builds the select-by-id parameters; deletes() uses mode 2 for its soft-delete
			// update. A null result is turned into a thrown Exception so that it reaches the same
			// UNSUPPORTED_ID_TYPE return as a real failure.
			sqlParameters = CrudUpdateNative0.sqlParametersByIds(crudRequest, 1);
			if (sqlParameters == null) {
				throw new Exception();
			}
		} catch (Exception e) {
			return CrudConstant.Error.UNSUPPORTED_ID_TYPE;
		}
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		CrudResult crudResult = trxManagerInfo.transaction(true, new SessionCallable<CrudResult>() {
			@SuppressWarnings("unchecked")
			@Override
			public CrudResult call(Session session) throws Exception {
				// The select and where fragments are joined with a space, and the where parameters
				// are bound before the query runs.
				Query<?> query = EntityNative.queryOf(session, sqlParameters.selectQl() + " " + sqlParameters.whereQl());
				sqlParameters.applyParameters(query);
				// uniqueResult gives one Object[] row of the selected columns, or null when no row
				// matches the id.
				Object[] row = (Object[]) query.uniqueResult();
				if (row != null) {
					Object entity = EntityNative.valueOf(sqlParameters.getSelect(), row);
					// merge is given the id fields along with the value; update is called only
					// when merge returns true, otherwise the loaded entity is returned as it is.
					if (entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields())) {
						entity = EntityNative.update(session, entityInfo, crudRequest.getReplica(), entity);
					}
					CrudResult result = CrudResult.success(entity);
					List<Stack> stacks = CrudUpdateNative0.saveStacks(session, entityInfo, crudRequest, entity, true);
					if (stacks != null) {
						result.setInfo("stacks", stacks);
					}
					if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
						EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
						lazyLoad.reload(session, entity);
						lazyLoad.destroy();
					}
					return result;
				}		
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
		final MapStringObject value = CrudHelper1.getValue(crudRequest);
		if (value == null) {
			return CrudConstant.Error.REQUIRED_VALUE;
		}
		final CrudUpdateNative0.SqlParameters sqlParameters;
		// Unlike update(), save() treats a missing id as an insert, and a null result from
		// sqlParametersByIds is not an error either: sqlParameters stays null and the insert path
		// runs. Only a thrown exception gives UNSUPPORTED_ID_TYPE.
		final Object id = CrudHelper1.getId(crudRequest);
		if (id != null) {
			CrudUpdateNative0.SqlParameters sqlParams = null;
			try {
				sqlParams = CrudUpdateNative0.sqlParametersByIds(crudRequest, 1);
			} catch (Exception e) {
				return CrudConstant.Error.UNSUPPORTED_ID_TYPE;
			}
			sqlParameters = sqlParams;
		} else {
			sqlParameters = null;
		}
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		return trxManagerInfo.transaction(true, new SessionCallable<CrudResult>() {
			@SuppressWarnings("unchecked")
			@Override
			public CrudResult call(Session session) throws Exception {
				Object entity = null;
				if (sqlParameters != null) {
					Query<?> query = EntityNative.queryOf(session, sqlParameters.selectQl() + " " + sqlParameters.whereQl());
					sqlParameters.applyParameters(query);
					Object[] row = (Object[]) query.uniqueResult();
					if (row != null) {
						entity = EntityNative.valueOf(sqlParameters.getSelect(), row);
					}
				}
				// A row found by id takes the same update path as update(); with no id, or an id
				// with no row, control falls through to the insert below.
				if (entity != null) {
					if (entityInfo.merge(value, entity, entityInfo.getIdInfo().getFields())) {
						entity = EntityNative.update(session, entityInfo, crudRequest.getReplica(), entity);
					}
					CrudResult result = CrudResult.success(entity);
					List<Stack> stacks = CrudUpdateNative0.saveStacks(session, entityInfo, crudRequest, entity, true);
					if (stacks != null) {
						result.setInfo("stacks", stacks);
					}
					if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
						EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
						lazyLoad.reload(session, entity);
						lazyLoad.destroy();
					}
					return result;
				}
				// The value map is converted to the entity class inside the transaction here,
				// whereas create() converts it before opening one.
				final Object input = CrudHelper0.mapToObject(value, entityInfo.getEntityClass());
				CrudHelper1.setId(crudRequest, input);
				entity = EntityNative.save(session, entityInfo, crudRequest.getReplica(), input);
				CrudResult result = CrudResult.success(entity);
				List<Stack> stacks = CrudUpdateNative0.saveStacks(session, entityInfo, crudRequest, entity, false);
				if (stacks != null) {
					result.setInfo("stacks", stacks);
				}
				if (crudRequest.getLoads() != null && !crudRequest.getLoads().isEmpty()) {
					EntityNative.LazyLoad lazyLoad = EntityNative.LazyLoad.of(entityInfo, crudRequest.getReplica(), crudRequest.getLoads());
					lazyLoad.reload(session, entity);
					lazyLoad.destroy();
				}
				return result;
			}
		});
	}
	
	@Override
	public CrudResult delete() {
		final Object id = CrudHelper1.getId(crudRequest);
		if (id == null) {
			return CrudConstant.Error.REQUIRED_ID;
		}
		final CrudUpdateNative0.SqlParameters sqlParameters;
		try {
			sqlParameters = CrudUpdateNative0.sqlParametersByIds(crudRequest, 1);
			if (sqlParameters == null) {
				throw new Exception();
			}
		} catch (Exception e) {
			return CrudConstant.Error.UNSUPPORTED_ID_TYPE;
		}
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		// No NOT_FOUND check follows: an id that matches no row still yields success with a null
		// value.
		Object entity = trxManagerInfo.transaction(true, new SessionCallable<Object>() {
			@SuppressWarnings("unchecked")
			@Override
			public Object call(Session session) throws Exception {
				Query<?> query = EntityNative.queryOf(session, sqlParameters.selectQl() + " " + sqlParameters.whereQl());
				sqlParameters.applyParameters(query);
				Object[] row = (Object[]) query.uniqueResult();
				if (row != null) {
					Object entity = EntityNative.valueOf(sqlParameters.getSelect(), row);
					entity = EntityNative.delete(session, entityInfo, crudRequest.getReplica(), entity);
					return entity;
				}
				return null;
			}
		});
		return CrudResult.success(entity);
	}

	@SuppressWarnings("unchecked")
	@Override
	public CrudResult deletes() {
		// Bulk delete reads the ids list rather than a single id; a null or empty list gives
		// REQUIRED_IDS.
		List<Object> ids = crudRequest.getIds();
		if (ids == null || ids.isEmpty()) {
			return CrudConstant.Error.REQUIRED_IDS;
		}
		final CrudUpdateNative0.SqlParameters sqlParameters;
		try {
			sqlParameters = CrudUpdateNative0.sqlParametersByIds(crudRequest, 1);
			if (sqlParameters == null) {
				throw new Exception();
			}
		} catch (Exception e) {
			return CrudConstant.Error.UNSUPPORTED_ID_TYPE;
		}
		TrxManagerInfo trxManagerInfo = entityInfo.getTrxManagerInfo();
		// The first transaction only loads the matching rows and turns them into entities with the
		// selected columns; nothing is written in it.
		List entites = trxManagerInfo.transaction(new SessionCallable<List>() {
			@Override
			public List call(Session session) throws Exception {
				Query<?> query = EntityNative.queryOf(session, sqlParameters.selectQl() + " " + sqlParameters.whereQl());
				sqlParameters.applyParameters(query);
				List rows = query.getResultList();
				return EntityNative.entitesOf(rows, session, entityInfo, Arrays.asList(sqlParameters.getSelect()), null);
			}
		});
		// When nothing matches, the result is success with that empty or null list, and no
		// listeners run.
		if (entites == null || entites.isEmpty()) {
			return CrudResult.success(entites);
		}
		SessionFactory sessionFactory = trxManagerInfo.getIntegrator().getSessionFactory();
		// Soft delete applies when the entity class implements EntitySoftDelete; its mode 2
		// parameters are built before any listener runs, and a failure there returns FAILED.
		final boolean isSoftDelete = EntitySoftDelete.class.isAssignableFrom(entityInfo.getEntityClass());
		final CrudUpdateNative0.SqlParameters softUpt;
		if (isSoftDelete) {
			CrudUpdateNative0.SqlParameters sqlParams = null;
			try {
				sqlParams = CrudUpdateNative0.sqlParametersByIds(crudRequest, 2);
			} catch (Exception e) {
				return CrudConstant.Error.FAILED;
			}
			softUpt = sqlParams;
		} else {
			softUpt = null;
		}
		// Pre-delete listeners run outside any transaction, before the write. The listener loop is
		// outer, so with 2 listeners and 3 entities the first listener sees all three entities
		// before the second sees any, which makes 6 calls.
		List<EntityPreListener> preListeners = EntityIntegrator.getEntityPreListeners(sessionFactory);
		if (preListeners != null) {
			for (EntityPreListener listener: preListeners) {
				for (Object entity: entites) {
					listener.onPreDelete(entity);
				}
			}
		}
		// One timestamp is taken so that the database column and the returned entities carry the
		// same deletedOn value.
		final Long deletedOn = TimeUtil.currentEpochMillis();
		if (softUpt != null) {
			// soft delete: mark the rows as deleted instead of removing them
			trxManagerInfo.transaction(true, new SessionCallable<Void>() {
				@Override
				public Void call(Session session) throws Exception {
					// deleted_on is bound as positional parameter 1 first, then softUpt binds the
					// parameters of its where clause on the table returned by tableReplica.
					Query<?> query = EntityNative.queryOf(session, "update " + EntityNative.tableReplica(entityInfo, crudRequest.getReplica()) + " set deleted_on=?1 " + softUpt.whereQl())
							.setParameter(1, deletedOn);
					softUpt.applyParameters(query);
					query.executeUpdate();
					return null;
				}
			});
			// The loaded entities are stamped with deletedOn after the update has run, so the
			// returned list matches the rows; the cast holds because this branch runs only when
			// isSoftDelete is true.
			for (Object entity: entites) {
				((EntitySoftDelete)entity).setDeletedOn(deletedOn);
			}
			// Post-delete listeners run after the write transaction returns, in the same order as
			// the pre-delete listeners.
			List<EntityPostListener> postListeners = EntityIntegrator.getEntityPostListeners(sessionFactory);
			if (postListeners != null) {
				for (EntityPostListener listener: postListeners) {
					for (Object entity: entites) {
						listener.onPostDelete(entity);
					}
				}
			}			
		} else {
			trxManagerInfo.transaction(true, new SessionCallable<Void>() {
				@Override
				public Void call(Session session) throws Exception {
					// A hard delete reuses the mode 1 where clause and its parameters, so it
					// targets the rows matched by the select at the start of this method.
					Query<?> query = EntityNative.queryOf(session, sqlParameters.deleteQl() + " " + sqlParameters.whereQl());
					sqlParameters.applyParameters(query);
					query.executeUpdate();
					return null;
				}
			});
			List<EntityPostListener> postListeners = EntityIntegrator.getEntityPostListeners(sessionFactory);
			if (postListeners != null) {
				for (EntityPostListener listener: postListeners) {
					for (Object entity: entites) {
						listener.onPostDelete(entity);
					}
				}
			}
		}
		// The returned list is the one loaded before the write, so for a hard delete its entities
		// no longer exist in the table.
		return CrudResult.success(entites);
	}	
	
}

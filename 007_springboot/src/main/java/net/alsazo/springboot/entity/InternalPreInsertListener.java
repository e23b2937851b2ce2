package net.alsazo.springboot.entity;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.springframework.beans.BeanUtils;

/**
 * For EntitySoftDelete entities with assigned ids, an insert whose id matches a soft-deleted row
 * revives that row, while a live row with the same id is a duplicate. All other inserts get audit
 * fields and a null deletedOn, then Hibernate inserts them.
 */
class InternalPreInsertListener implements PreInsertEventListener {

	@Override
	public boolean onPreInsert(PreInsertEvent event) {
		if (InternalHelper.Listener.isSkip()) {
			//
			// if skip, then let hibernate do insert
			return true;
		}
		Object entity = event.getEntity();
		Long now = TimeUtil.currentEpochMillis();
		AuditInfo info = AuditInfo.context();
		// Without an audit context the actor is an empty string, never null.
		String actor = (info == null || info.getActor() == null) ? "" : info.getActor();
		//
		// if id is not auto generator
		if (entity instanceof EntitySoftDelete && !EntityIntegrator.hasIdGenerator(entity.getClass())) {
			//
			// lookup runs in its own session on the caller's connection and transaction
			Session session = null;
			try {
				session = event.getSession().sessionWithOptions().connection().openSession();	
				
				Object[] objects = InternalHelper.getEntityWithoutGenerator(session, event.getEntity(), event.getId(), event.getPersister());
				Object 	   dbEntity   	  	 = objects[0];
				@SuppressWarnings("unchecked")
				List<String> ignoredFields 	 = (List<String>) objects[1];
				StringBuilder key			 = (StringBuilder) objects[2];
				//
				// If entity is found
				if (dbEntity != null) {
					if (1 == EntitySoftDelete.getDeleteStatus(dbEntity)) {
						//
						// if already deleted (soft), then hard merge						
						BeanUtils.copyProperties(entity, dbEntity, ignoredFields.toArray(new String[] {}));
						if (entity instanceof EntityAudit) {
							((EntityAudit)dbEntity).setCreatedBy(actor);
							((EntityAudit)dbEntity).setCreatedOn(now);
							((EntityAudit)dbEntity).setUpdatedBy(actor);
							((EntityAudit)dbEntity).setUpdatedOn(now);
						}
						((EntitySoftDelete)dbEntity).setDeletedOn(null);
						// The listeners receive the revived stored row, not the incoming object.
						// The insert flag makes the merge's update events report as an insert.
						InternalHelper.Listener.onPreInsert(event.getSession().getSessionFactory(), dbEntity);
						InternalHelper.Listener.setInsert(); // mark as insert
						session.merge(dbEntity);
						session.flush();		
						// Set after the flush, so the vetoed original insert and the later internal
						// events on this thread return early.
						InternalHelper.Listener.setSkip();
						//
						// stop hibernate to do persist
						return true;
					} 
					// The row exists and is not soft-deleted; for example: Duplicate entry '7' for
					// key 'id'.
					throw new SQLIntegrityConstraintViolationException("Duplicate entry '" + event.getId() + "' for key '" + key.toString() + "'");
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				EntityHelper.close(session);		
			}				
		}
		//
		//else do hibernate persist
		Map<String, Integer> indexes = InternalHelper.getStateIndexes(entity, event.getPersister());
		// Every audit property and deletedOn must be mapped. The state array is what gets written,
		// and the entity is updated too so the in-memory object matches.
		if (entity instanceof EntityAudit) {
			event.getState()[indexes.get("createdBy")] = actor;
			event.getState()[indexes.get("createdOn")] = now;
			event.getState()[indexes.get("updatedBy")] = actor;
			event.getState()[indexes.get("updatedOn")] = now;
			((EntityAudit)entity).setCreatedBy(actor);
			((EntityAudit)entity).setCreatedOn(now);
			((EntityAudit)entity).setUpdatedBy(actor);
			((EntityAudit)entity).setUpdatedOn(now);
		}
		if (entity instanceof EntitySoftDelete) {
			event.getState()[indexes.get("deletedOn")] = null;
			((EntitySoftDelete)entity).setDeletedOn(null);
		}		
		InternalHelper.Listener.onPreInsert(event.getSession().getSessionFactory(), entity);
		indexes.clear();
		indexes = null;
		// do hibernate insert
		return false;
	}
	
}

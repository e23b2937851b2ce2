/*
 * Pre-update listener that stamps audit fields and, for entities without an id generator, checks
 * the update against the stored row. If the stored row is soft-deleted, the update becomes a
 * revival that is reported as an insert. Otherwise the stored creation fields are kept and the
 * update fields are set. Each change is written to both the entity and the event state array,
 * because Hibernate builds the row from the state array.
 */
package net.alsazo.springboot.entity;

import java.util.Map;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.util.BeanUtil;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;

class InternalPreUpdateListener implements PreUpdateEventListener {

	@Override
	public boolean onPreUpdate(PreUpdateEvent event) {
		// Returning true vetoes the update, leaving the row untouched while the skip flag is set.
		if (InternalHelper.Listener.isSkip()) {
			return true;
		}
		// A delete flag marks the soft-delete merge from InternalPreDeleteListener, which has
		// already set deletedOn and the audit fields, so that update passes through unchanged.
		if (InternalHelper.Listener.isDelete()) {
			return false;
		}
		Object entity = event.getEntity();
		Long now = TimeUtil.currentEpochMillis();
		AuditInfo info = AuditInfo.context();
		String actor = (info == null || info.getActor() == null) ? "" : info.getActor();
		Map<String, Integer> indexes = InternalHelper.getStateIndexes(entity, event.getPersister());
		if (!EntityIntegrator.hasIdGenerator(entity.getClass())) {
			Session session = null;
			Object[] objects = null;
			try {
				// The lookup session shares the caller's JDBC connection, so it sees rows written
				// earlier in the same transaction. It is closed before the result is used.
				session = event.getSession().sessionWithOptions().connection().openSession();
				objects = InternalHelper.getEntityWithoutGenerator(session, event.getEntity(), event.getId(), event.getPersister());
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				EntityHelper.close(session);
			}
			Object dbEntity = objects[0];
			if (dbEntity == null) {
				// A missing stored row fails the update instead of letting Hibernate update
				// nothing.
				throw BeanUtil.exception("Entity is not found");
			}
			// Revival of a soft-deleted row: the creation fields restart at now, deletedOn is
			// cleared, and the insert flag makes the post-update handler call the insert
			// listeners.
			if (entity instanceof EntitySoftDelete && 1 == EntitySoftDelete.getDeleteStatus(dbEntity)) {
				if (entity instanceof EntityAudit) {
					((EntityAudit)entity).setCreatedBy(actor);
					((EntityAudit)entity).setCreatedOn(now);
					InternalHelper.setStateValue(indexes, event.getState(), "createdBy", actor);
					InternalHelper.setStateValue(indexes, event.getState(), "createdOn", now);
					((EntityAudit)entity).setUpdatedBy(actor);
					((EntityAudit)entity).setUpdatedOn(now);
					InternalHelper.setStateValue(indexes, event.getState(), "updatedBy", actor);
					InternalHelper.setStateValue(indexes, event.getState(), "updatedOn", now);
				}
				((EntitySoftDelete)entity).setDeletedOn(null);
				InternalHelper.setStateValue(indexes, event.getState(), "deletedOn", null);
				InternalHelper.Listener.setInsert();
				InternalHelper.Listener.onPreInsert(event.getSession().getSessionFactory(), entity);
			} else {
				// Creation fields come from the stored row, so values in the incoming entity
				// cannot change them.
				if (dbEntity instanceof EntityAudit) {
					((EntityAudit)entity).setCreatedBy(((EntityAudit)dbEntity).getCreatedBy());
					((EntityAudit)entity).setCreatedOn(((EntityAudit)dbEntity).getCreatedOn());
					InternalHelper.setStateValue(indexes, event.getState(), "createdBy", ((EntityAudit)dbEntity).getCreatedBy());
					InternalHelper.setStateValue(indexes, event.getState(), "createdOn", ((EntityAudit)dbEntity).getCreatedOn());
					((EntityAudit)entity).setUpdatedBy(actor);
					((EntityAudit)entity).setUpdatedOn(now);
					InternalHelper.setStateValue(indexes, event.getState(), "updatedBy", actor);
					InternalHelper.setStateValue(indexes, event.getState(), "updatedOn", now);
				}
				InternalHelper.Listener.onPreUpdate(event.getSession().getSessionFactory(), entity);
			}			
		} else {
			// With an id generator no lookup is made; only the update fields are stamped.
			if (entity instanceof EntityAudit) {
				((EntityAudit)entity).setUpdatedBy(actor);
				((EntityAudit)entity).setUpdatedOn(now);
				InternalHelper.setStateValue(indexes, event.getState(), "updatedBy", actor);
				InternalHelper.setStateValue(indexes, event.getState(), "updatedOn", now);
			}
			InternalHelper.Listener.onPreUpdate(event.getSession().getSessionFactory(), entity);
		}
		// Returning false lets Hibernate run the update with the adjusted state.
		return false;
	}
	
}

/*
 * Pre-delete listener that turns the delete of a soft-delete entity into an update of deletedOn,
 * done in a separate session, and vetoes Hibernate's delete. Other entities pass through the pre
 * listeners and are deleted normally.
 */
package net.alsazo.springboot.entity;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;

class InternalPreDeleteListener implements PreDeleteEventListener {

	@Override
	public boolean onPreDelete(PreDeleteEvent event) {
		// Returning true vetoes Hibernate's delete, so both the skip path and the soft-delete path
		// keep the row.
		boolean result = true;
		if (InternalHelper.Listener.isSkip()) {
			return result;
		}
		Object entity = event.getEntity();
		Long now = TimeUtil.currentEpochMillis();
		AuditInfo info = AuditInfo.context();
		// With no audit context or no actor, the actor is an empty string rather than null.
		String actor = (info == null || info.getActor() == null) ? "" : info.getActor();
		if (entity instanceof EntitySoftDelete) {
			//
			// soft delete runs in its own session opened from the session factory
			Session session = null;
			try {
				// A new session from the factory, so the update commits in its own transaction.
				session = event.getSession().getSessionFactory().openSession();
				Object[] objects = InternalHelper.getEntityWithoutGenerator(session, event.getEntity(), event.getId(), event.getPersister());
				Object dbEntity = objects[0];			
				//
				// If entity is not found or already deleted, skip deletion
				if (dbEntity == null || 1 == EntitySoftDelete.getDeleteStatus(dbEntity)) {
					InternalHelper.Listener.setSkip(); // skip
					return result;
				}
				InternalHelper.Listener.onPreDelete(event.getSession().getSessionFactory(), dbEntity);
				// Set before the merge, so InternalPreUpdateListener lets this update through
				// unchanged and InternalPostUpdateListener reports it as a delete.
				InternalHelper.Listener.setDelete(); // mark as delete
				((EntitySoftDelete)dbEntity).setDeletedOn(now);
				if (dbEntity instanceof EntityAudit) {
					((EntityAudit)dbEntity).setUpdatedBy(actor);
					((EntityAudit)dbEntity).setUpdatedOn(now);				
				}							
				session.getTransaction().begin();
				session.merge(dbEntity);
				EntityHelper.commit(session);
				// Set only after the commit, so the update issued by the merge is not itself
				// skipped.
				InternalHelper.Listener.setSkip(); // skip deletion					
			} catch (Exception e) {
				throw new RuntimeException(e);
			} finally {
				EntityHelper.close(session); // close session
			}
			result = true; // skip deletion
		} else {
			InternalHelper.Listener.onPreDelete(event.getSession().getSessionFactory(), entity);
			result = false; // no skip deletion
		}
		return result;
	}

}

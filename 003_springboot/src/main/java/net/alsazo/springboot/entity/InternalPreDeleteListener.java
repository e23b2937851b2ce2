/*
 * Soft-deletes entities before Hibernate removes them. For an entity that implements
 * EntitySoftDelete, its row is loaded in a separate session, stamped with deletedOn and the update
 * audit fields, and committed there. The original delete is then vetoed. Any other entity runs the
 * pre-delete hook and is deleted normally.
 */
package net.alsazo.springboot.entity;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.entity.InternalHelper.Stage;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;

class InternalPreDeleteListener implements PreDeleteEventListener {

	@Override
	public boolean onPreDelete(PreDeleteEvent event) {

		// Hibernate treats a true result as a veto of the delete, so a session already flagged
		// skip is vetoed outright.
		boolean result = true;

		if (!Stage.isSkip(event.getSession())) {
			Object entity = event.getEntity();
			Long now = TimeUtil.currentEpochMillis();
			AuditInfo info = AuditInfo.context();
			String auditor = (info != null && info.getAuditor() != null) ? info.getAuditor() : "";

			if (entity instanceof EntitySoftDelete) {
				Session session = null;
				try {
					// A new session from the same factory commits the stamp in its own
					// transaction, begun further down, apart from the caller's work.
					session = event.getSession().getSessionFactory().openSession();
					Object[] objects = InternalHelper.getEntityWithoutGenerator(session, event.getEntity(), event.getId(), event.getPersister());
					Object dbEntity = objects[0];
					// When no row is found, or its delete status is already 1, nothing is written
					// but the caller's delete is still vetoed.
					if (dbEntity != null && 1 != EntitySoftDelete.getDeleteStatus(dbEntity)) {
						Stage.onPreDelete(event.getSession().getSessionFactory(), dbEntity);
						// Flags the helper session so the update listener lets this update through
						// without re-stamping it as an ordinary update.
						Stage.setDelete(session);
						((EntitySoftDelete) dbEntity).setDeletedOn(now);
						if (dbEntity instanceof EntityAudit) {
							((EntityAudit) dbEntity).setUpdatedBy(auditor);
							((EntityAudit) dbEntity).setUpdatedOn(now);
						}
						session.getTransaction().begin();
						DepreHelper.update(session, dbEntity);
						EntityHelper.commit(session);
						// Flags the caller's session so these listeners veto its further
						// pre-events.
						Stage.setSkip(event.getSession());
					} else {
						Stage.setSkip(event.getSession());
					}
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				} finally {
					EntityHelper.close(session);
				}
			} else {
				Stage.onPreDelete(event.getSession().getSessionFactory(), entity);
				result = false;
			}
		}

		return result;
	}
}

/*
 * Maintains audit and soft-delete columns on Hibernate updates. Sessions flagged skip have their
 * update vetoed, and sessions flagged delete pass through untouched. For entities with assigned
 * ids, the stored row is reloaded through a session that shares the caller's connection. If that
 * row has delete status 1, the update becomes a re-creation with new creation stamps and a cleared
 * deletedOn. Otherwise the creation stamps are copied from the stored row and only the update
 * stamps are renewed. Generated-id entities just get new update stamps.
 */
package net.alsazo.springboot.entity;

import java.util.Map;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.entity.InternalHelper.Stage;
import net.alsazo.springboot.util.FrameworkUtil;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;

class InternalPreUpdateListener implements PreUpdateEventListener {

	@Override
	public boolean onPreUpdate(PreUpdateEvent event) {
		if (Stage.isSkip(event.getSession())) {
			return true;
		}
		// A delete-flagged session is running the soft-delete listener's own update, whose stamps
		// are already set, so it proceeds unchanged.
		if (Stage.isDelete(event.getSession())) {
			return false;
		}

		Object entity = event.getEntity();
		Long now = TimeUtil.currentEpochMillis();
		AuditInfo info = AuditInfo.context();
		String auditor = (info != null && info.getAuditor() != null) ? info.getAuditor() : "";

		Map<String, Integer> indexes = InternalHelper.getStateIndexes(entity, event.getPersister());
		if (!EntityIntegrator.hasIdGenerator(entity.getClass())) {
			Object dbEntity = null;
			Session session = null;
			try {
				// Shares the caller's connection so the reload sees the row as it stands in the
				// current transaction.
				session = event.getSession().sessionWithOptions().connection().openSession();
				Object[] objects = InternalHelper.getEntityWithoutGenerator(session, event.getEntity(), event.getId(), event.getPersister());
				dbEntity = objects[0];
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				EntityHelper.close(session);
			}

			if (dbEntity == null) {
				// An update whose stored row cannot be found is rejected here, before Hibernate
				// runs it.
				throw FrameworkUtil.exception("Entity is not found");
			}

			// Example: an entity saved again while its stored row has delete status 1 gets
			// createdBy and createdOn set to the current auditor and time, and deletedOn set to
			// null.
			if (entity instanceof EntitySoftDelete && 1 == EntitySoftDelete.getDeleteStatus(dbEntity)) {
				if (entity instanceof EntityAudit) {
					((EntityAudit) entity).setCreatedBy(auditor);
					((EntityAudit) entity).setCreatedOn(now);
					// Each value goes into both the entity and the state array, because the state
					// array is what Hibernate writes.
					InternalHelper.setStateValue(indexes, event.getState(), "createdBy", auditor);
					InternalHelper.setStateValue(indexes, event.getState(), "createdOn", now);

					((EntityAudit) entity).setUpdatedBy(auditor);
					((EntityAudit) entity).setUpdatedOn(now);
					InternalHelper.setStateValue(indexes, event.getState(), "updatedBy", auditor);
					InternalHelper.setStateValue(indexes, event.getState(), "updatedOn", now);
				}
				((EntitySoftDelete) entity).setDeletedOn(null);
				InternalHelper.setStateValue(indexes, event.getState(), "deletedOn", null);
				// Flags the session as inserting and runs the pre-insert hook in place of the
				// pre-update one.
				Stage.setInsert(event.getSession());
				Stage.onPreInsert(event.getSession().getSessionFactory(), entity);
			} else {
				// In this branch the creation stamps come from the stored row, so any creation
				// values sent with the update are replaced.
				if (dbEntity instanceof EntityAudit) {
					((EntityAudit) entity).setCreatedBy(((EntityAudit) dbEntity).getCreatedBy());
					((EntityAudit) entity).setCreatedOn(((EntityAudit) dbEntity).getCreatedOn());
					InternalHelper.setStateValue(indexes, event.getState(), "createdBy", ((EntityAudit) dbEntity).getCreatedBy());
					InternalHelper.setStateValue(indexes, event.getState(), "createdOn", ((EntityAudit) dbEntity).getCreatedOn());

					((EntityAudit) entity).setUpdatedBy(auditor);
					((EntityAudit) entity).setUpdatedOn(now);
					InternalHelper.setStateValue(indexes, event.getState(), "updatedBy", auditor);
					InternalHelper.setStateValue(indexes, event.getState(), "updatedOn", now);
				}
				Stage.onPreUpdate(event.getSession().getSessionFactory(), entity);
			}
		} else {
			// No stored row is read here, so only the update stamps are set and the incoming
			// creation values stay as they are.
			if (entity instanceof EntityAudit) {
				((EntityAudit) entity).setUpdatedBy(auditor);
				((EntityAudit) entity).setUpdatedOn(now);
				InternalHelper.setStateValue(indexes, event.getState(), "updatedBy", auditor);
				InternalHelper.setStateValue(indexes, event.getState(), "updatedOn", now);
			}
			Stage.onPreUpdate(event.getSession().getSessionFactory(), entity);
		}
		// A false result lets the update proceed with the modified state.
		return false;
	}
}

/*
 * Stamps audit and soft-delete fields on Hibernate inserts. Soft-delete entities with assigned ids
 * are first looked up by id in a session that shares the caller's connection. A stored row with
 * delete status 1 is overwritten from the new entity and updated in place, and the insert is
 * vetoed. Any other stored row raises a duplicate-key error. Without a stored row, or for other
 * entities, the audit values and a null deletedOn are written into both the event state and the
 * entity, and the insert proceeds.
 */
package net.alsazo.springboot.entity;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.entity.InternalHelper.Stage;
import net.alsazo.springboot.util.TimeUtil;

import org.hibernate.Session;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.springframework.beans.BeanUtils;

class InternalPreInsertListener implements PreInsertEventListener {

	@SuppressWarnings("unchecked")
	@Override
	public boolean onPreInsert(PreInsertEvent event) {

		if (Stage.isSkip(event.getSession())) {
			return true;
		}

		Object entity = event.getEntity();
		Long now = TimeUtil.currentEpochMillis();
		AuditInfo info = AuditInfo.context();
		String auditor = (info != null && info.getAuditor() != null) ? info.getAuditor() : "";

		if ((entity instanceof EntitySoftDelete) && !EntityIntegrator.hasIdGenerator(entity.getClass())) {
			Session session = null;
			try {
				// Sharing the caller's JDBC connection keeps the lookup and the rewrite inside the
				// caller's transaction, so the rewrite is flushed here but not committed.
				session = event.getSession().sessionWithOptions().connection().openSession();
				Object[] objects = InternalHelper.getEntityWithoutGenerator(session, event.getEntity(), event.getId(), event.getPersister());
				Object dbEntity = objects[0];
				List<String> ignoredFields = (List<String>) objects[1];
				StringBuilder key = (StringBuilder) objects[2];
				if (dbEntity != null) {
					if (1 == EntitySoftDelete.getDeleteStatus(dbEntity)) {
						// Takes every property from the incoming entity except the fields listed
						// by the helper, which keep their stored values.
						BeanUtils.copyProperties(entity, dbEntity, ignoredFields.toArray(new String[0]));
						if (entity instanceof EntityAudit) {
							((EntityAudit) dbEntity).setCreatedBy(auditor);
							((EntityAudit) dbEntity).setCreatedOn(now);
							((EntityAudit) dbEntity).setUpdatedBy(auditor);
							((EntityAudit) dbEntity).setUpdatedOn(now);
						}
						((EntitySoftDelete) dbEntity).setDeletedOn(null);
						// The rewritten row gets fresh creation and update stamps plus a cleared
						// deletedOn, as if it were newly inserted.
						Stage.onPreInsert(event.getSession().getSessionFactory(), dbEntity);
						Stage.setInsert(session);
						DepreHelper.update(session, dbEntity);
			        	session.flush();
						Stage.setSkip(event.getSession());
					} else {
						// This checked exception is caught below and rethrown wrapped in a
						// RuntimeException. The key text comes from the helper lookup.
						throw new SQLIntegrityConstraintViolationException("Duplicate entry '" + entity.getClass().getSimpleName() + "' for key '" + key.toString() + "'");
					}
					// A true result vetoes the original insert because the stored row now holds
					// the data. With no stored row, control falls through to the normal insert
					// path.
					return true;
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			} finally {
				EntityHelper.close(session);
			}
		}

		Map<String, Integer> indexes = InternalHelper.getStateIndexes(entity, event.getPersister());
		if (entity instanceof EntityAudit) {
			// The state array holds the values Hibernate writes to the table, so each value is set
			// there and on the entity to keep both in step.
			event.getState()[indexes.get("createdBy")] = auditor;
			event.getState()[indexes.get("createdOn")] = now;
			event.getState()[indexes.get("updatedBy")] = auditor;
			event.getState()[indexes.get("updatedOn")] = now;
			((EntityAudit) entity).setCreatedBy(auditor);
			((EntityAudit) entity).setCreatedOn(now);
			((EntityAudit) entity).setUpdatedBy(auditor);
			((EntityAudit) entity).setUpdatedOn(now);
		}
		if (entity instanceof EntitySoftDelete) {
			event.getState()[indexes.get("deletedOn")] = null;
			((EntitySoftDelete) entity).setDeletedOn(null);
		}

		Stage.onPreInsert(event.getSession().getSessionFactory(), entity);
		indexes.clear();

		// A false result lets Hibernate carry out the insert with the adjusted state.
		return false;
	}
}

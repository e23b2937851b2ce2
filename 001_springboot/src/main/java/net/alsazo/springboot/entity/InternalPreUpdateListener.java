/*
 * Fills in audit and soft-delete columns before Hibernate writes an update, unless the session has
 * been flagged to skip or delete. Each changed value is set both on the entity and in the event's
 * state array, because Hibernate writes the state array rather than the entity fields. The created
 * fields are copied back from the previous values, so an update cannot overwrite them. An update
 * to a row that was soft-deleted is treated as a new insert: the created fields are stamped again
 * and deletedOn is cleared.
 */
package net.alsazo.springboot.entity;

import java.util.Map;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.TimeHelper;

import org.hibernate.Session;
import org.hibernate.event.spi.PreUpdateEvent;
import org.hibernate.event.spi.PreUpdateEventListener;
import org.hibernate.query.QueryProducer;

class InternalPreUpdateListener implements PreUpdateEventListener {

	@Override
	public boolean onPreUpdate(PreUpdateEvent event) {
		// ***** skip khusus insert soft-delete
		if (InternalClass.Stage.isSkip(event.getSession())) {
			// Returning true makes Hibernate veto this update; the skip flag is set once a
			// soft-delete insert has already written the row through its own session.
			return true;
		}
		// ***** skip khusus delete
		if (InternalClass.Stage.isDelete(event.getSession())) {
			// During a delete, the update goes ahead with no audit or soft-delete stamping.
			return false;
		}
		Object entity = event.getEntity();
		Long now = TimeHelper.currentEpochMillis();
		AuditInfo info = AuditInfo.fromContext();
		// With no audit context or no auditor, the empty string is recorded.
		String auditor = info != null && info.getAuditor() != null ? info.getAuditor() : "";
		Map<String, Integer> indexes = InternalHelper.getStateIndexes(entity, event.getPersister());
		// Data lama
		Object oldEntity = new Object();
		// With no old state from Hibernate, the stored row is read through a separate session on
		// the same connection; the session is closed in finally even when the read fails.
		if (event.getOldState() == null) {
			Session session = null;
			try {
				session = event.getSession().sessionWithOptions().connection().openSession();
				oldEntity = InternalHelper.getOldEntity((QueryProducer) session, event.getEntity(), event.getId(), event.getPersister())[0];
			} catch(Exception e) {
				throw ErrorHelper.exception(e);
			} finally {
				EntityHelper.close(session);
			}
		}
		// ************* audit entity
		onEntityAudit(event, indexes, entity, auditor, now, oldEntity);
		// ************* soft delete entity
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
			onEntitySoftDelete(event, indexes, entity, auditor, now, oldEntity);
		} 
		// ***** dipanggil sebelum return
		else {
			InternalClass.Stage.onPreUpdate(event.getSession().getSessionFactory(), entity);
		}
		return false;
	}
	
	/**
	 * Sets updatedBy and updatedOn to the current auditor and time, then restores createdOn and
	 * createdBy from the old state, or from the stored row when there is no old state.
	 */
	private void onEntityAudit(PreUpdateEvent event, Map<String, Integer> indexes, Object entity, String auditor, Long now, Object oldEntity) {
		if (ObjectHelper.isInstance(EntityAudit.class, entity)) {
			((EntityAudit) entity).setUpdatedBy(auditor);
			((EntityAudit) entity).setUpdatedOn(now);
			InternalHelper.setStateValue(indexes, event.getState(), "updatedBy", auditor);
			InternalHelper.setStateValue(indexes, event.getState(), "updatedOn", now);
			if (event.getOldState() != null) {
				Long createdOn = (Long) InternalHelper.getStateValue(indexes, event.getOldState(), "createdOn");
				// A null old value leaves the entity's own created value in place.
				if (createdOn != null) {
					((EntityAudit) entity).setCreatedOn(createdOn);
					InternalHelper.setStateValue(indexes, event.getState(), "createdOn", createdOn);
				}
				String createdBy = (String) InternalHelper.getStateValue(indexes, event.getOldState(), "createdBy");
				if (createdBy != null) {
					((EntityAudit) entity).setCreatedBy(createdBy);
					InternalHelper.setStateValue(indexes, event.getState(), "createdBy", createdBy);
				}
			} else {
				((EntityAudit) entity).setCreatedOn(((EntityAudit) oldEntity).getCreatedOn());
				InternalHelper.setStateValue(indexes, event.getState(), "createdOn", ((EntityAudit) oldEntity).getCreatedOn());
				
				((EntityAudit) entity).setCreatedBy(((EntityAudit) oldEntity).getCreatedBy());
				InternalHelper.setStateValue(indexes, event.getState(), "createdBy", ((EntityAudit) oldEntity).getCreatedBy());
			
			}
		}
	}
	
	private void onEntitySoftDelete(PreUpdateEvent event, Map<String, Integer> indexes, Object entity, String auditor, Long now, Object oldEntity) {
		// deletedOn comes from the old state when Hibernate provides it, otherwise from the row
		// read back from the database.
		Long deletedOn = event.getOldState() != null ? (Long) InternalHelper.getStateValue(indexes, event.getOldState(), "deletedOn") : ((EntitySoftDelete) oldEntity).getDeletedOn();
		// *****
		// data di database sudah di soft delete, update tidak diperlukan
		// paksa script insert
		// *****
		if (deletedOn != null) {	
			if (ObjectHelper.isInstance(EntityAudit.class, entity)) {
				((EntityAudit) entity).setCreatedBy(auditor);
				((EntityAudit) entity).setCreatedOn(now);
				InternalHelper.setStateValue(indexes, event.getState(), "createdBy", auditor);
				InternalHelper.setStateValue(indexes, event.getState(), "createdOn", now);
			}
			((EntitySoftDelete) entity).setDeletedOn(null);
			InternalHelper.setStateValue(indexes, event.getState(), "deletedOn", null);
			// Flags the session as an insert, then runs the insert hook, so the rest of the code
			// handles this row as newly created.
			InternalClass.Stage.setInsert(event.getSession());
			InternalClass.Stage.onPreInsert(event.getSession().getSessionFactory(), entity);
		}
		// ***** dipanggil sebelum return
		else {
			InternalClass.Stage.onPreUpdate(event.getSession().getSessionFactory(), entity);
		}
	}

}

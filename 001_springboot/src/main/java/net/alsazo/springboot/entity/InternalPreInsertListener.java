package net.alsazo.springboot.entity;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.List;
import java.util.Map;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.TimeHelper;

import org.hibernate.Session;
import org.hibernate.event.spi.PreInsertEvent;
import org.hibernate.event.spi.PreInsertEventListener;
import org.hibernate.query.QueryProducer;
import org.springframework.beans.BeanUtils;

class InternalPreInsertListener implements PreInsertEventListener {

	@Override
	public boolean onPreInsert(PreInsertEvent event) {
		// A session marked skip has already written this row through the soft-delete revive below.
		// Returning true vetoes Hibernate's own insert.
		if (InternalClass.Stage.isSkip(event.getSession())) {
			return true;
		}
		Object entity = event.getEntity();
		Long now = TimeHelper.currentEpochMillis();
		AuditInfo info = AuditInfo.fromContext();
		String auditor = info != null && info.getAuditor() != null ? info.getAuditor() : "";
		// ************* soft delete entity
		// Jika soft delete class tidak menggunakan generated id, maka 
		// baca kembali dari database
		// Jika data lama ditemukan
		// Jika status data lama bukan terhapus (1), maka return exception duplicate
		// Jika ditemukan dan status terhapus, maka copy property data dari baru ke data lama
		// Set deleteOn dari data lama ke null kembali
		// Lakukan save ke database
		// Seting session skip
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity) && 
			!EntityIntegrator.hasIdGenerator(entity.getClass()) &&
			handleSoftDelete(event, entity, now, auditor)) {
				// The stored deleted row was revived in its own session, so the insert of the new
				// object is vetoed.
				return true;
		}
		Map<String, Integer> indexes = InternalHelper.getStateIndexes(entity, event.getPersister());	
		// ************* audit entity
		if (ObjectHelper.isInstance(EntityAudit.class, entity)) {
			// Hibernate builds the INSERT from the state array, so the values go there as well as
			// onto the entity.
			event.getState()[indexes.get("createdBy")] = auditor;
			event.getState()[indexes.get("createdOn")] = now;
			
			event.getState()[indexes.get("updatedBy")] = auditor;
			event.getState()[indexes.get("updatedOn")] = now;
			
			((EntityAudit) entity).setCreatedBy(auditor);
			((EntityAudit) entity).setCreatedOn(now);
			((EntityAudit) entity).setUpdatedBy(auditor);
			((EntityAudit) entity).setUpdatedOn(now);
		}
		// ************* soft delete entity
		if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {
			event.getState()[indexes.get("deletedOn")] = null;
			((EntitySoftDelete) entity).setDeletedOn(null);
		}
		InternalClass.Stage.onPreInsert(event.getSession().getSessionFactory(), entity);
		indexes.clear();
		return false;
	}
	
	/**
	 * Handle soft delete
	 */
	private boolean handleSoftDelete(PreInsertEvent event, Object entity, Long now, String auditor) {
		Session session = null;
		try {
			// A separate session on the caller's connection reads and updates the stored row, so the
			// update stays in the caller's transaction. It is always closed in finally.
			session = event.getSession().sessionWithOptions().connection().openSession();
			Object[] objects =  InternalHelper.getOldEntity((QueryProducer) session, entity, event.getId(), event.getPersister());
			Object dbEntity = objects[0];
			List<String> ignoredFields = (List<String>) objects[1];
			StringBuilder key = (StringBuilder) objects[2];
			if (dbEntity == null) {
				return false;
			}
			int status = EntitySoftDelete.getDeleteStatus(dbEntity);
			// Any stored row with the same key that is not marked deleted (status 1) counts as a
			// duplicate.
			if (1 != status) { 
				throw new SQLIntegrityConstraintViolationException("Duplicate entry '" + entity.getClass().getSimpleName() + "' for key '" + key.toString() + "'");
			}
			// New values overwrite the stored row, except for the ignored fields.
			BeanUtils.copyProperties(entity, dbEntity, ignoredFields.toArray(new String[0]));
			if (ObjectHelper.isInstance(EntityAudit.class, entity)) {
				((EntityAudit) dbEntity).setCreatedBy(auditor);
				((EntityAudit) dbEntity).setCreatedOn(now);
                ((EntityAudit) dbEntity).setUpdatedBy(auditor);
                ((EntityAudit) dbEntity).setUpdatedOn(now);
			}
			((EntitySoftDelete) dbEntity).setDeletedOn(null);
			InternalClass.Stage.onPreInsert(event.getSession().getSessionFactory(), dbEntity);
			InternalClass.Stage.setInsert(session);
			DepreHelper.update(session, dbEntity);
			session.flush();
			// This marks the event's session so both listeners skip, and the pending insert is
			// vetoed.
			InternalClass.Stage.setSkip(event.getSession());
			return true;
		} catch (Exception e) {
			throw ErrorHelper.exception(e);
		} finally {
			EntityHelper.close(session);
		}
	}

}

/*
 * Runs before Hibernate deletes an entity. For EntitySoftDelete entities it vetoes the delete and
 * stamps a deletion time through a bulk update in a separate session. Other entities get the user
 * pre-delete callback, and the delete goes ahead. A session already marked skip vetoes the delete
 * with no callback.
 */
package net.alsazo.springboot.entity;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaUpdate;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.audit.AuditInfo;
import net.alsazo.springboot.entity.InternalClass.Stage;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.TimeHelper;

import org.hibernate.Session;
import org.hibernate.event.spi.PreDeleteEvent;
import org.hibernate.event.spi.PreDeleteEventListener;

class InternalPreDeleteListener implements PreDeleteEventListener {
	@Override
	public boolean onPreDelete(PreDeleteEvent event) {
		// Returning true vetoes the delete in Hibernate. result therefore starts true, and only
		// the hard-delete branch sets it to false so the row is removed.
		boolean result = true;
		if (!Stage.isSkip(event.getSession())) {
		    Object entity = event.getEntity();
		    AuditInfo info = AuditInfo.fromContext();
		    // Without audit info or an auditor, updatedBy is written as an empty string.
		    String  auditor = info == null || info.getAuditor() == null ? "" : info.getAuditor();
		    if (ObjectHelper.isInstance(EntitySoftDelete.class, entity)) {	    	
		    	handleSoftDelete(event, auditor);
		    } else {
		    	// End user
		    	Stage.onPreDelete(event.getSession().getSessionFactory(), entity);
		    	result = false;
		    }
		}
	    return result;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void handleSoftDelete(PreDeleteEvent event, String auditor) {
		// One timestamp is taken up front, so the in-memory entity and the database row get the
		// same deletedOn and updatedOn.
		Long now = TimeHelper.currentEpochMillis();
		Session session = null;
		try {
			Object entity = event.getEntity();
		    // Only entities whose getDeleteStatus is not 1 are updated. A null entity or status 1
		    // only sets skip, and the delete is vetoed with no callbacks.
		    if (entity != null && 1 != EntitySoftDelete.getDeleteStatus(entity)) {
		    	// End user
		    	Stage.onPreDelete(event.getSession().getSessionFactory(), entity);
		    	
		    	Class<?> eclass = entity.getClass();
		    	// New Session
		    	session = event.getSession().getSessionFactory().openSession();
		    	Stage.setDelete(session);
		    	// Update
		    	CriteriaBuilder builder = session.getCriteriaBuilder();
		    	CriteriaUpdate update = builder.createCriteriaUpdate(eclass);
		    	Root root = update.from(eclass);
		    	((EntitySoftDelete)entity).setDeletedOn(now);
		    	update.set("deletedOn", now);
		    	if (ObjectHelper.isAssignable(EntityAudit.class, eclass)) {
		    		((EntityAudit)entity).setUpdatedBy(auditor);
		    		((EntityAudit)entity).setUpdatedOn(now);
		    		update.set("updatedBy", auditor);
		    		update.set("updatedOn", now);
		    	}
		    	// Where
		    	List<Field> compositeIds = EntityIntegrator.getCompositeIds(eclass);
		    	List<Predicate> predicates = new ArrayList<>();
		    	if (compositeIds != null) {
			    	for (Field field: compositeIds) {
			    		predicates.add(builder.equal(root.get(field.getName()), field.get(entity)));
			    	}
		    	} else {
		    		predicates.add(builder.equal(root.get(event.getPersister().getIdentifierPropertyName()), event.getId()));
		    	}
		    	// Rows are matched by every composite id field, or otherwise by the persister's id
		    	// property against the event id.
		    	update.where(predicates.toArray(new Predicate[0]));   
		    	// Execute update
		    	session.getTransaction().begin();
		    	EntityHelper.createQuery(session, update).executeUpdate();
		    	EntityHelper.commit(session);
		    	// End user
		    	Stage.onPostDelete(event.getSession().getSessionFactory(), entity);
		    	// Destroy stage
		    	Stage.destroy(event.getSession());
		    	// Skip
		    	Stage.setSkip(event.getSession());	
		    } else {
		    	Stage.setSkip(event.getSession());
		    }
	    } catch (Exception e) {
	    	// Any failure, including one from the update or the commit, is rethrown through
	    	// ErrorHelper.exception.
	    	throw ErrorHelper.exception(e);
	    } finally {
    		EntityHelper.close(session);
    	}
	}
	
}

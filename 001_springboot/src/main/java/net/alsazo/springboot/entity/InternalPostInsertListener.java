package net.alsazo.springboot.entity;

import net.alsazo.springboot.entity.InternalClass.Stage;

import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * A skip flag suppresses user callbacks. Either way the stage is destroyed so later operations
 * start clean.
 */
class InternalPostInsertListener implements PostInsertEventListener {
	@Override
	public void onPostInsert(PostInsertEvent event) {
		if (Stage.isSkip(event.getSession())) {
		    Stage.destroy(event.getSession());
		    return;
		}
		// End user
		Stage.onPostInsert(event.getSession().getSessionFactory(), event.getEntity());
		// Destroy stage
    	Stage.destroy(event.getSession());
	} 
	
	@Override
    public boolean requiresPostCommitHandling(EntityPersister persister) {
        return false;
    }
}

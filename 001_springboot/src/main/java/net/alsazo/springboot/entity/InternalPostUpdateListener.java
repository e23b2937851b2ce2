/*
 * Forwards a finished Hibernate update to the user post listeners and picks the callback from the
 * session's Stage flags: insert first, then delete, otherwise update. After dispatch it destroys
 * the stage. When skip is set it returns at once and leaves the stage and its flags in place.
 */
package net.alsazo.springboot.entity;

import net.alsazo.springboot.entity.InternalClass.Stage;

import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

class InternalPostUpdateListener implements PostUpdateEventListener {
	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		if (Stage.isSkip(event.getSession())) {
		    return;
		}
		// End user
		if (Stage.isInsert(event.getSession())) {
			Stage.onPostInsert(event.getSession().getSessionFactory(), event.getEntity());
    	} else if (Stage.isDelete(event.getSession())) {
    		Stage.onPostDelete(event.getSession().getSessionFactory(), event.getEntity());
    	} else {
    		Stage.onPostUpdate(event.getSession().getSessionFactory(), event.getEntity());
    	}
		// Destroy stage
    	Stage.destroy(event.getSession());
	} 
	
	@Override
    public boolean requiresPostCommitHandling(EntityPersister persister) {
        return false;
    }
}

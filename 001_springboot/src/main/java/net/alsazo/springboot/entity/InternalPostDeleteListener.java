package net.alsazo.springboot.entity;

import net.alsazo.springboot.entity.InternalClass.Stage;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * A skip flag set by the soft-delete path suppresses user callbacks. Either way the stage is
 * destroyed so the next operation starts clean.
 */
class InternalPostDeleteListener implements PostDeleteEventListener {
	@Override
	public void onPostDelete(PostDeleteEvent event) {
		if (Stage.isSkip(event.getSession())) {
		    Stage.destroy(event.getSession());
		    return;
		}
		// End user
		Stage.onPostDelete(event.getSession().getSessionFactory(), event.getEntity());
		// Destroy stage
    	Stage.destroy(event.getSession());
	} 
	
	@Override
	public boolean requiresPostCommitHandling(EntityPersister persister) {
		return false;
	}
}

/*
 * Post-delete listener: unless the skip flag is set, it passes the deleted entity to the request's
 * post listeners, and either way it clears the per-thread listener state afterwards.
 */
package net.alsazo.springboot.entity;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.persister.entity.EntityPersister;

class InternalPostDeleteListener implements PostDeleteEventListener {

	@Override
	public void onPostDelete(PostDeleteEvent event) {
		if (InternalHelper.Listener.isSkip()) {
			InternalHelper.Listener.destroy();
			return;
		}
		InternalHelper.Listener.onPostDelete(event.getSession().getSessionFactory(), event.getEntity());		
		InternalHelper.Listener.destroy();
	}
	
	@Override
	public boolean requiresPostCommitHandling(EntityPersister persister) {
		return false;
	}
	
}

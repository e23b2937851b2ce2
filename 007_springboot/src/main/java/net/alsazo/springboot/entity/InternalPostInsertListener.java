/*
 * Post-insert listener: unless the skip flag is set, it passes the inserted entity to the
 * request's post listeners, and either way it clears the per-thread listener state afterwards.
 */
package net.alsazo.springboot.entity;

import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.persister.entity.EntityPersister;

class InternalPostInsertListener implements PostInsertEventListener {

	@Override
	public void onPostInsert(PostInsertEvent event) {
		if (InternalHelper.Listener.isSkip()) {
			InternalHelper.Listener.destroy();
			return;
		}
		InternalHelper.Listener.onPostInsert(event.getSession().getSessionFactory(), event.getEntity());
		InternalHelper.Listener.destroy();
	}

	@Override
	public boolean requiresPostCommitHandling(EntityPersister persister) {
		return false;
	}
	
}

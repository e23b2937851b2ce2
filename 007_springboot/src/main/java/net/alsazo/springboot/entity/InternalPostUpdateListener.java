/*
 * Post-update listener that reports the update to the request's post listeners as an insert, a
 * delete or an update, depending on the flag its pre handler set, then clears the per-thread
 * state.
 */
package net.alsazo.springboot.entity;

import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

class InternalPostUpdateListener implements PostUpdateEventListener {

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		// Unlike the insert and delete listeners, a skip here returns without clearing the
		// thread's flags.
		if (InternalHelper.Listener.isSkip()) {
			return;
		}
		if (InternalHelper.Listener.isInsert()) {
			InternalHelper.Listener.onPostInsert(event.getSession().getSessionFactory(), event.getEntity());
		} else if (InternalHelper.Listener.isDelete()) {
			InternalHelper.Listener.onPostDelete(event.getSession().getSessionFactory(), event.getEntity());
		} else {
			InternalHelper.Listener.onPostUpdate(event.getSession().getSessionFactory(), event.getEntity());
		}		
		InternalHelper.Listener.destroy();
	}

	@Override
	public boolean requiresPostCommitHandling(EntityPersister persister) {
		return false;
	}
	
}

/*
 * Hibernate post-update listener that reports each update to the registered post listeners as an
 * insert, a delete or an update, depending on the session's stage flags, then clears those flags.
 */
package net.alsazo.springboot.entity;

import org.hibernate.event.spi.PostUpdateEvent;
import org.hibernate.event.spi.PostUpdateEventListener;
import org.hibernate.persister.entity.EntityPersister;

class InternalPostUpdateListener implements PostUpdateEventListener {

	@Override
	public void onPostUpdate(PostUpdateEvent event) {
		// On skip, this returns without calling `destroy`, so the session's flags stay in place.
		if (InternalHelper.Stage.isSkip(event.getSession())) {
			return;
		}
		// The insert flag is checked before the delete flag, so when both are set the event is
		// reported as an insert.
		if (InternalHelper.Stage.isInsert(event.getSession())) {
			InternalHelper.Stage.onPostInsert(event.getSession().getSessionFactory(), event.getEntity());
		} else if (InternalHelper.Stage.isDelete(event.getSession())) {
			InternalHelper.Stage.onPostDelete(event.getSession().getSessionFactory(), event.getEntity());
		} else {
			InternalHelper.Stage.onPostUpdate(event.getSession().getSessionFactory(), event.getEntity());
		}
		InternalHelper.Stage.destroy(event.getSession());
	}

	@Override
	public boolean requiresPostCommitHandling(EntityPersister persister) {
		return false;
	}	

}

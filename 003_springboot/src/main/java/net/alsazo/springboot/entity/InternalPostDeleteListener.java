package net.alsazo.springboot.entity;

import org.hibernate.event.spi.PostDeleteEvent;
import org.hibernate.event.spi.PostDeleteEventListener;
import org.hibernate.persister.entity.EntityPersister;

/**
 * Forwards Hibernate post-delete events to the framework's post listeners.
 */
class InternalPostDeleteListener implements PostDeleteEventListener {

	@Override
	public void onPostDelete(PostDeleteEvent event) {
		// Skipped while the session is flagged. Either way the session's stage flags are then
		// removed, so the next event starts clean.
		if (InternalHelper.Stage.isSkip(event.getSession())) {
			InternalHelper.Stage.destroy(event.getSession());
			return;
		}
		InternalHelper.Stage.onPostDelete(event.getSession().getSessionFactory(), event.getEntity());
		InternalHelper.Stage.destroy(event.getSession());
	}

	@Override
	public boolean requiresPostCommitHandling(EntityPersister persister) {
		return false;
	}	

}

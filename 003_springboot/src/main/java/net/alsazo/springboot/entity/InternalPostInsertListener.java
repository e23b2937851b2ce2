/*
 * Hibernate post-insert listener that passes each inserted entity to the registered post listeners
 * through `InternalHelper.Stage`, unless the session is flagged to skip.
 */
package net.alsazo.springboot.entity;

import org.hibernate.event.spi.PostInsertEvent;
import org.hibernate.event.spi.PostInsertEventListener;
import org.hibernate.persister.entity.EntityPersister;

class InternalPostInsertListener implements PostInsertEventListener {

	@Override
	public void onPostInsert(PostInsertEvent event) {
		// Skipped while the session is flagged. Either way, the session's stage flags are
		// removed.
		if (InternalHelper.Stage.isSkip(event.getSession())) {
			InternalHelper.Stage.destroy(event.getSession());
			return;
		}
		InternalHelper.Stage.onPostInsert(event.getSession().getSessionFactory(), event.getEntity());
		InternalHelper.Stage.destroy(event.getSession());
	}

	@Override
	public boolean requiresPostCommitHandling(EntityPersister persister) {
		// Returning false keeps this listener running during the flush rather than after commit.
		return false;
	}	

}

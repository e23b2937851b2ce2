/*
 * Adapts an EntityChanged callback to EntityPostListener. The entity from the post-delete,
 * post-insert and post-update hooks is passed unchanged to onEntityChanged, so the callback gets
 * no sign of which action happened.
 */
package net.alsazo.springboot.support;

import net.alsazo.springboot.entity.EntityPostListener;

public class EntityPostListenerForAllAction implements EntityPostListener {

	private final EntityChanged entityChanged;
	
	public EntityPostListenerForAllAction(EntityChanged entityChanged) {
		this.entityChanged = entityChanged;
	}
	
	@Override
	public void onPostDelete(Object entity) {
		entityChanged.onEntityChanged(entity);
	}

	@Override
	public void onPostInsert(Object entity) {
		entityChanged.onEntityChanged(entity);
	}

	@Override
	public void onPostUpdate(Object entity) {
		entityChanged.onEntityChanged(entity);
	}

}

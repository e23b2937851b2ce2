/*
 * Adapts an EntityChanged callback to EntityPreListener. The entity from the pre-delete,
 * pre-update and pre-insert hooks is passed unchanged to onEntityChanged, so the callback gets no
 * sign of which action happened.
 */
package net.alsazo.springboot.support;

import net.alsazo.springboot.entity.EntityPreListener;

public class EntityPreListenerForAllAction implements EntityPreListener {

	private final EntityChanged entityChanged;
	
	public EntityPreListenerForAllAction(EntityChanged entityChanged) {
		this.entityChanged = entityChanged;
	}
	
	@Override
	public void onPreDelete(Object entity) {
		entityChanged.onEntityChanged(entity);
	}

	@Override
	public void onPreUpdate(Object entity) {
		entityChanged.onEntityChanged(entity);
	}

	@Override
	public void onPreInsert(Object entity) {
		entityChanged.onEntityChanged(entity);
	}

}

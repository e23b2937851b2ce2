package net.alsazo.springboot.entity;

/**
 * Each hook is a no-op by default, so an implementation only has to override the events it
 * handles.
 */
public interface EntityPreListener {

	default void onPreInsert(Object entity) {
		// do nothing
	};
	
	default void onPreUpdate(Object entity) {
		// do nothing
	};
	
	default void onPreDelete(Object entity) {
		// do nothing
	};
	
}

package net.alsazo.springboot.entity;

/**
 * Every callback defaults to a no-op, so implementors override only the events they need.
 */
public interface EntityPostListener {

	default void onPostInsert(Object entity) {
		// do nothing
	};
	
	default void onPostUpdate(Object entity) {
		// do nothing
	};
	
	default void onPostDelete(Object entity) {
		// do nothing
	};
	
}

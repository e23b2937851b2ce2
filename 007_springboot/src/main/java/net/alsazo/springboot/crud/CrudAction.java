/*
 * Names the operations that CrudExecutor.execute dispatches on, one case each.
 */
package net.alsazo.springboot.crud;

public enum CrudAction {
	UNIQUE,
	SINGLE,
	LIST,
	CREATE,
	UPDATE,
	DELETE,
	DELETES,
	MAP
}

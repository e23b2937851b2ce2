package net.alsazo.springboot.crud;

/**
 * Decides whether a CRUD action may run.
 *
 */
@FunctionalInterface
public interface CrudPermission {

	/**
	 * @param action CRUD action
	 * @param request CRUD request
	 * @return <code>true</code> if the action is allowed
	 */
	boolean isCrudAllowed(CrudAction action, CrudRequest request);

}

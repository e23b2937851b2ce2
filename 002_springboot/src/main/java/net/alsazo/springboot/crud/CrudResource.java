package net.alsazo.springboot.crud;

/**
 * Gives the <code>CrudProperties</code> of an entity by transaction manager name and CRUD name.
 *
 */
@FunctionalInterface
public interface CrudResource {

	/**
	 * @param manager Transaction manager name
	 * @param name CRUD name
	 * @return A <code>CrudProperties</code> object, <code>null</code> if not found
	 */
	CrudProperties getCrudProperties(String manager, String name);

}

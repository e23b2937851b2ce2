package net.alsazo.springboot.crud;

import net.alsazo.springboot.entity.EntityTrxManager;
import net.alsazo.springboot.object.Result;

/**
 * <code>Interface</code> FOR CRUD Handler.
 * 
 */
public interface CrudHandler {
	
	/** 
	 * Is used to specify whether to set the request information to result of CRUD operation, 
	 * <br>by default is <code>true</code>
	 * @return A <code>boolean</code> value
	 */
	default boolean isInfoEnabled() {
		// Return false to keep action, manager, name and replica out of the result info.
		return true;
	}
	
	EntityTrxManager getEntityTrxManager();
	
	/**
	 * Get <code>CrudResource</code>.
	 * @return A <code>CrudResource</code> object
	 */
	CrudResource getCrudResource();
	
	/**
	 * Get <code>CrudRequest</code> from JSON.
	 * @param bytes JSON
	 * @return A <code>CrudRequest</code> object
	 */
	CrudRequest getRequest(byte[] bytes);
	
	/**
	 * Execute CRUD Action.
	 * @param action CRUD Action
	 * @param crudRequest CRUD Request 
	 * @return A <code>Result</code> object containing result of the CRUD operation
	 */
	Result execute(CrudAction action, CrudRequest crudRequest);

}

package net.alsazo.springboot.crud;

import java.util.List;
import java.util.Map;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.Page;
import net.alsazo.springboot.object.Result;

import org.hibernate.Session;

/**
 * Entry point for select operations. Each result kind has a variant that opens its own transaction
 * and a variant that runs on a caller-supplied session.
 */
interface CrudSelect {
	
	/**
	 * Page result
	 * @return result
	 */
	public Result page();

	/**
	 * List result
	 * @return result
	 */
	public Result list();
	
	/**
	 * Single result
	 * @return result
	 */
	public Result single();
	
	/**
	 * Unique result
	 * @return result
	 */
	public Result unique();
	
	/**
	 * Map result
	 * @return result
	 */
	public Result map();

	/**
	 * Page result
	 * @param session session
	 * @return result
	 */
	public Page page(Session session);
	
	/**
	 * List result
	 * @param session session
	 * @return result
	 */
	public List list(Session session);
	
	/**
	 * Single result
	 * @param session session
	 * @return result
	 */
	public Object single(Session session);
	
	/**
	 * Unique result
	 * @param session session
	 * @return result
	 */
	public Object unique(Session session);
	
	/**
	 * Map result
	 * @param session session
	 * @return result
	 */
	public Map map(Session session);
	
	/**
	 * In CrudSelectEntity this drops every held reference, so no other method may be called
	 * afterwards.
	 */
	public void destroy();
	
	/**
	 * Create CrudSelect object
	 * @param crudRequest crud request
	 * @return CrudSelect object
	 */
	public static CrudSelect of(CrudRequest crudRequest) {
		// Native only when useNative is exactly TRUE. Null or false selects the entity
		// implementation.
		return ObjectHelper.callOrElse(
			Boolean.TRUE.equals(crudRequest.getProperties().getUseNative()),
			() -> CrudSelectNative.of(crudRequest),
			() -> CrudSelectEntity.of(crudRequest)
		);
	}

}

package net.alsazo.springboot.crud;

import java.util.List;
import java.util.Map;

import net.alsazo.springboot.object.Result;
import net.alsazo.springboot.task.TaskHandler;

/**
 * <code>Interface</code> for bulk operation.
 * 
 */
public interface CrudBulk {

	/**
	 * Perform bulk operation.
	 * @param taskHandler A {@link TaskHandler} object
	 * @param bytes A JSON as <code>byte[]</code> that represent list of {@link CrudRequest} and their dependencies
	 * @return A <code>List</code> object with <code>Result</code> elements
	 */
	List<Result> bulkList(TaskHandler taskHandler, byte[] bytes);
	
	/**
	 * Perform bulk operation.
	 * @param bytes A JSON as <code>byte[]</code> that represent list of {@link CrudRequest} and their dependencies
	 * @return A <code>List</code> object with <code>Result</code> elements
	 */
	List<Result> bulkList(byte[] bytes);
	
	/**
	 * Perform bulk operation, each item also checked by the given permission.
	 * @param taskHandler A {@link TaskHandler} object
	 * @param permission A {@link CrudPermission} each item must pass, or <code>null</code> for none
	 * @param bytes A JSON as <code>byte[]</code> that represent list of {@link CrudRequest} and their dependencies
	 * @return A <code>List</code> object with <code>Result</code> elements
	 */
	List<Result> bulkList(TaskHandler taskHandler, CrudPermission permission, byte[] bytes);
	
	/**
	 * Perform bulk operation.
	 * @param taskHandler A {@link TaskHandler} object
	 * @param bytes A JSON as <code>byte[]</code> that represent map of {@link CrudRequest} and their dependencies
	 * @return A <code>Map</code> object with <code>String</code> keys and <code>Result</code> elements
	 */
	Map<String, Result> bulkMap(TaskHandler taskHandler, byte[] bytes);
	
	/**
	 * Perform bulk operation.
	 * @param bytes A JSON as <code>byte[]</code> that represent map of {@link CrudRequest} and their dependencies
	 * @return A <code>Map</code> object with <code>String</code> keys and <code>Result</code> elements
	 */
	Map<String, Result> bulkMap(byte[] bytes);
	
	/**
	 * Perform bulk operation, each item also checked by the given permission.
	 * @param taskHandler A {@link TaskHandler} object
	 * @param permission A {@link CrudPermission} each item must pass, or <code>null</code> for none
	 * @param bytes A JSON as <code>byte[]</code> that represent map of {@link CrudRequest} and their dependencies
	 * @return A <code>Map</code> object with <code>String</code> keys and <code>Result</code> elements
	 */
	Map<String, Result> bulkMap(TaskHandler taskHandler, CrudPermission permission, byte[] bytes);
	
}

/*
 * Declares operations to save an entity action, build requests from bytes, list pages, fetch bytes
 * and list named accessibles.
 */
package net.alsazo.springboot.audit;

import java.util.Map;

import net.alsazo.springboot.object.Page;

public interface AuditHandler {
	
	void save(String action, Object entity);
	
	AuditRequest getRequest(byte[] bytes);
	
	Page getList(AuditRequest request);
	
	byte[] getBytes(String path, String id);
	
	Map<String, AuditAccessible> getAccessibles();

}

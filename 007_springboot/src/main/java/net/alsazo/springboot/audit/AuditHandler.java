/*
 * Contract for saving an audit entry from an action and its content, turning raw bytes into an
 * AuditRequest, and returning a page of audit records as JSON nodes.
 */
package net.alsazo.springboot.audit;

import com.fasterxml.jackson.databind.JsonNode;

import net.alsazo.springboot.exception.CommonException;
import net.alsazo.springboot.object.Page;

public interface AuditHandler {
	
	public void saveAudit(String action, Object content);
	
	public AuditRequest getAuditRequest(byte[] bytes) throws CommonException;

	public Page<JsonNode> getAuditList(AuditRequest request);
	
}

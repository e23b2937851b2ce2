/*
 * Carries per-request audit metadata: auditor, free-text info, a type, a skip flag, an id and a
 * replica number per entity class. fromContext looks up the instance stored as a RequestContext
 * attribute; on the first call it creates an empty one and stores it, so code sharing that context
 * reaches the same mutable object.
 */
package net.alsazo.springboot.audit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.NoArgsConstructor;

import net.alsazo.springboot.context.RequestContext;

@NoArgsConstructor
public class AuditInfo implements Serializable {
	
	private static final long serialVersionUID = 7282772610580939787L;
	
	@Getter private String auditor;
	@Getter private String info;
	@Getter private String type;
	@Getter private Boolean skip;
	@Getter private String id;
	@Getter private Map<Class<?>, Integer> replica;
	
	public AuditInfo(String auditor) {
		this(auditor, null);
	}
	
	public AuditInfo(String auditor, String info) {
		this.auditor = auditor;
		this.info = info;
	}
	
	public AuditInfo setAuditor(String auditor) {
		this.auditor = auditor;
		return this;
	}
	
	public AuditInfo setInfo(String info) {
		this.info = info;
		return this;
	}
	
	public AuditInfo setType(String type) {
		this.type = type;
		return this;
	}
	
	public AuditInfo setSkip(Boolean skip) {
		this.skip = skip;
		return this;
	}
	
	public AuditInfo setId(String id) {
		this.id = id;
		return this;
	}
	
	/**
	 * The map is created lazily and keeps insertion order; a second call for the same class
	 * overwrites the earlier number.
	 */
	public AuditInfo setReplica(Class<?> entityClass, Integer replica) {
		if (this.replica == null) {
			this.replica = new LinkedHashMap<Class<?>, Integer>();
		}
		this.replica.put(entityClass, replica);
		return this;
	}
	
	/**
	 * Returns null both when no replica map exists and when this class has no entry, so callers
	 * cannot tell the two cases apart.
	 */
	public Integer getReplica(Class<?> entityClass) {
		return (replica != null) ? replica.get(entityClass) : null;
	}
	
	public static AuditInfo fromContext() {
		AuditInfo auditInfo = RequestContext.currentContext().getAttribute(AuditInfo.class);
		if (auditInfo == null) {
			auditInfo = new AuditInfo();
			RequestContext.currentContext().setAttribute(AuditInfo.class, auditInfo);
		}
		return auditInfo;
	}

}

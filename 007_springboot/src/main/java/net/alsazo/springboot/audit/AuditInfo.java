/*
 * Carries audit details for one request: actor, info, type, a skip flag and an id. Code sets these
 * while handling the request, and audit saving can read them later. context() keeps a single
 * instance as a RequestContext attribute and creates it on first access, so every call in the same
 * request context sees and changes the same object. Setters return this, so calls can be chained,
 * for example AuditInfo.context().setActor(a).setSkip(true).
 */
package net.alsazo.springboot.audit;

import java.io.Serializable;

import net.alsazo.springboot.context.RequestContext;

public class AuditInfo implements Serializable {

	private static final long serialVersionUID = 7282772610580939787L;
	
	/**
	 * Attribute key used in RequestContext, for example
	 * "net.alsazo.springboot.audit.AuditInfo_CONTEXT".
	 */
	private static final String CONTEXT	= AuditInfo.class.getName() + "_CONTEXT";
	
	private String actor;
	private String info;
	private String type;
	/**
	 * Boxed so an unset value stays null, which is different from an explicit false.
	 */
	private Boolean skip;
	private String id;
	
	public AuditInfo() {
	}
	
	public AuditInfo(String actor) {
		this(actor, null);
	}
	
	public AuditInfo(String actor, String info) {
		this.actor = actor;
		this.info = info;
	}
	
	public AuditInfo setActor(String actor) {
		this.actor = actor;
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
	 * Get-or-create: the first call stores a new empty instance, and later calls in the same
	 * context return that same one.
	 */
	public static AuditInfo context() {
		AuditInfo auditInfo = (AuditInfo) RequestContext.currentContext().getAttribute(CONTEXT);
		if (auditInfo == null) {
			auditInfo = new AuditInfo();
			RequestContext.currentContext().setAttribute(CONTEXT, auditInfo);
		}
		return auditInfo;
	}

	public String getActor() {
		return actor;
	}

	public String getInfo() {
		return info;
	}

	public String getType() {
		return type;
	}
	
	public Boolean getSkip() {
		return skip;
	}

	public String getId() {
		return id;
	}
	
}

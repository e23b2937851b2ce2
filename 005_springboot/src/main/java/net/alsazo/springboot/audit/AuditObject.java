/*
 * Holds one audit record: id, auditor, action, info, type, replica number, raw bytes and an entry
 * value, all set through chained setters.
 */
package net.alsazo.springboot.audit;

import java.io.Serializable;

import lombok.Getter;

public class AuditObject implements Serializable {
	
	private static final long serialVersionUID = -2911873010668542720L;
	
	@Getter private String id;
	@Getter private String auditor;
	@Getter private String action;
	@Getter private String info;
	@Getter private String type;
	@Getter private Integer replica;
	
	/**
	 * Marked transient, so Java serialization drops the content and a deserialized object returns
	 * null from getContent; without a Lombok getter it needs the explicit getter below.
	 */
	private transient Object content;
	
	/**
	 * setBytes keeps the caller's array reference, so later changes to that array show through
	 * here.
	 */
	@Getter private byte[] bytes;
	@Getter private Long entry;
	
	public AuditObject setId(String id) {
		this.id = id;
		return this;
	}
	
	public AuditObject setAuditor(String auditor) {
		this.auditor = auditor;
		return this;
	}
	
	public AuditObject setAction(String action) {
		this.action = action;
		return this;
	}
	
	public AuditObject setInfo(String info) {
		this.info = info;
		return this;
	}
	
	public AuditObject setType(String type) {
		this.type = type;
		return this;
	}
	
	public AuditObject setReplica(Integer replica) {
		this.replica = replica;
		return this;
	}
	
	public AuditObject setContent(Object content) {
		this.content = content;
		return this;
	}
	
	public Object getContent() {
		return content;
	}
	
	public AuditObject setBytes(byte[] bytes) {
		this.bytes = bytes;
		return this;
	}
	
	public AuditObject setEntry(Long entry) {
		this.entry = entry;
		return this;
	}

}

/*
 * A plain serializable holder for one audit record: who acted, which action, extra info and type,
 * the content as text or raw bytes, an id and an entry value. It has only setters and getters and
 * does no validation, so any field may be null.
 */
package net.alsazo.springboot.audit;

import java.io.Serializable;

public class AuditObject implements Serializable {

	private static final long serialVersionUID = -2911873010668542720L;
	
	private String id;
	private String actor;
	private String action;
	private String info;
	private String type;
	private String content;
	/**
	 * The array is stored and returned as given, with no copy, so the holder and the caller share
	 * the same bytes.
	 */
	private byte[] bytes;
	private Long entry;
	
	public void setId(String id) {
		this.id = id;
	}
	public void setActor(String actor) {
		this.actor = actor;
	}
	public void setAction(String action) {
		this.action = action;
	}
	public void setInfo(String info) {
		this.info = info;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}
	public void setEntry(Long entry) {
		this.entry = entry;
	}
	public String getId() {
		return id;
	}
	public String getActor() {
		return actor;
	}
	public String getAction() {
		return action;
	}
	public String getInfo() {
		return info;
	}
	public String getType() {
		return type;
	}
	public String getContent() {
		return content;
	}
	public byte[] getBytes() {
		return bytes;
	}
	public Long getEntry() {
		return entry;
	}
	
}

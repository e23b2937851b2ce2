/*
 * Holds the parameters of an audit query: manager and entity names, the target class, a page,
 * filters, ordering, and whether byte content should be left out. The static of factories set only
 * type and page. The other fields are filled through setters and stay null if never set. The
 * object is mutable, and its lists are stored exactly as passed in.
 */
package net.alsazo.springboot.audit;

import java.io.Serializable;
import java.util.List;

import net.alsazo.springboot.entity.EntityFilter;
import net.alsazo.springboot.object.Page;

public class AuditRequest implements Serializable {

	private static final long serialVersionUID = -4152581222821630496L;
	
	private String manager;
	private String entity;
	private Class<?> type;
	private Page<?> page;
	private List<EntityFilter> filter;
	private List<String> order;
	/**
	 * Boxed, so null means the option was never set rather than false.
	 */
	private Boolean ignoreBytes;
	
	/**
	 * page may be null; of(type) relies on this to build a request with no paging.
	 */
	public static AuditRequest of(Class<?> type, Page<?> page) {
		AuditRequest auditRequest = new AuditRequest();
		auditRequest.setType(type);
		auditRequest.setPage(page);
		return auditRequest;
	}
	
	public static AuditRequest of(Class<?> type) {
		return of(type, null);
	}
	
	public void setManager(String manager) {
		this.manager = manager;
	}
	
	public void setEntity(String entity) {
		this.entity = entity;
	}
	
	public void setType(Class<?> type) {
		this.type = type;
	}
	
	public void setPage(Page<?> page) {
		this.page = page;
	}
	
	public void setFilter(List<EntityFilter> filter) {
		this.filter = filter;
	}
	
	public void setOrder(List<String> order) {
		this.order = order;
	}
	
	public void setIgnoreBytes(Boolean ignoreBytes) {
		this.ignoreBytes = ignoreBytes;
	}

	public String getManager() {
		return manager;
	}

	public String getEntity() {
		return entity;
	}

	public Class<?> getType() {
		return type;
	}

	public Page<?> getPage() {
		return page;
	}

	public List<EntityFilter> getFilter() {
		return filter;
	}

	public List<String> getOrder() {
		return order;
	}

	public Boolean getIgnoreBytes() {
		return ignoreBytes;
	}
	
}

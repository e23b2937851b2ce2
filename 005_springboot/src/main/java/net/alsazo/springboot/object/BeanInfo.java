/*
 * Serializable description of one bean: ids, names, class names, kind, scope and several Boolean
 * markers. Lombok provides the getters, and each setter stores its argument and returns this so
 * calls can be chained. unmodifiable hands an instance to a Helper wrapper whose type extends this
 * class.
 */
package net.alsazo.springboot.object;

import java.io.Serializable;

import lombok.Getter;

public class BeanInfo implements Serializable {

	private static final long serialVersionUID = -3686429713401692260L;
	
	/**
	 * All fields are reference types and stay null until their setter runs, so readers must handle
	 * null Booleans.
	 */
	@Getter private String beanId;
	@Getter private String beanName;
	@Getter private String beanClass;
	@Getter private String beanKind;
	@Getter private Boolean beanDefault;
	@Getter private String className;
	@Getter private Boolean isProxy;
	@Getter private Boolean isReloadable;
	@Getter private Boolean isReconfigure;
	@Getter private String scope;
	
	public BeanInfo setBeanId(String beanId) {
		this.beanId = beanId;
		return this;
	}
	
	public BeanInfo setBeanName(String beanName) {
		this.beanName = beanName;
		return this;
	}
	
	public BeanInfo setBeanClass(String beanClass) {
		this.beanClass = beanClass;
		return this;
	}
	
	public BeanInfo setBeanKind(String beanKind) {
		this.beanKind = beanKind;
		return this;
	}
	
	public BeanInfo setBeanDefault(Boolean beanDefault) {
		this.beanDefault = beanDefault;
		return this;
	}
	
	public BeanInfo setClassName(String className) {
		this.className = className;
		return this;
	}
	
	public BeanInfo setIsProxy(Boolean isProxy) {
		this.isProxy = isProxy;
		return this;
	}
	
	public BeanInfo setIsReloadable(Boolean isReloadable) {
		this.isReloadable = isReloadable;
		return this;
	}
	
	public BeanInfo setIsReconfigure(Boolean isReconfigure) {
		this.isReconfigure = isReconfigure;
		return this;
	}
	
	public BeanInfo setScope(String scope) {
		this.scope = scope;
		return this;
	}
	
	/**
	 * Wraps o in a new Helper instance and returns that wrapper, not o.
	 */
	public static BeanInfo unmodifiable(BeanInfo o) {
		return new Helper.UnmodifiableBeanInfo(o);
	}
	
}

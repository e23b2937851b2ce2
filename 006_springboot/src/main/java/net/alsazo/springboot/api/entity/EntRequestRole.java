/*
 * Maps a role's permission on one handler method, identified by role, package, class, function
 * name and parameter count, and inherited through @MappedSuperclass. Next to the key it keeps
 * patterns, methods, consumes and produces as plain strings. entRole is attached in memory only.
 */
package net.alsazo.springboot.api.entity;

import javax.persistence.AttributeOverride;
import javax.persistence.AttributeOverrides;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;
import javax.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;

@MappedSuperclass
public class EntRequestRole extends EntityAudit {

	/**
	 * The key includes the parameter count but not the parameter types, so overloads with the same
	 * name and the same number of parameters share one key.
	 */
	@EmbeddedId
	@AttributeOverrides({
		@AttributeOverride(name = "roleCode", column = @Column(name = "role_code", length = 64, nullable = false)),
		@AttributeOverride(name = "packageName", column = @Column(name = "package_name", nullable = false)),
		@AttributeOverride(name = "className", column = @Column(name = "class_name", length = 128, nullable = false)),
		@AttributeOverride(name = "functionName", column = @Column(name = "function_name", length = 128, nullable = false)),
		@AttributeOverride(name = "parameterLength", column = @Column(name = "parameter_length", nullable = false))
	})
	private EntRequestRoleId					id;
	
	/**
	 * patterns allows up to 1024 characters and may be null, as may the three columns after it.
	 */
	@Column(name = "patterns", length = 1024)
	private String								patterns;
	
	/**
	 * methods, consumes and produces declare no length, so the provider's default column length
	 * applies.
	 */
	@Column(name = "methods")
	private String								methods;
	
	@Column(name = "consumes")
	private String								consumes;
	
	@Column(name = "produces")
	private String								produces;
	
	/**
	 * Transient, so entRole is not loaded with the row; callers set it through setEntRole.
	 */
	@Transient
	private EntRole								entRole;
	
	public EntRequestRole() {
	}
	
	/**
	 * Sets only the key; every non-key column starts as null.
	 */
	public EntRequestRole(EntRequestRoleId id) {
		this.id	= id;
	}
	
	public void setId(EntRequestRoleId id) {
		this.id = id;
	}
	
	public void setPatterns(String patterns) {
		this.patterns = patterns;
	}

	public void setMethods(String methods) {
		this.methods = methods;
	}

	public void setConsumes(String consumes) {
		this.consumes = consumes;
	}

	public void setProduces(String produces) {
		this.produces = produces;
	}

	public void setEntRole(EntRole entRole) {
		this.entRole = entRole;
	}

	public EntRequestRoleId getId() {
		return this.id;
	}
	
	public String getPatterns() {
		return this.patterns;
	}

	public String getMethods() {
		return this.methods;
	}

	public String getConsumes() {
		return this.consumes;
	}

	public String getProduces() {
		return this.produces;
	}

	public EntRole getEntRole() {
		return this.entRole;
	}
	
}

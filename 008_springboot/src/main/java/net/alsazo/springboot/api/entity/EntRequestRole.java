package net.alsazo.springboot.api.entity;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.AttributeOverrides;
import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import net.alsazo.springboot.entity.EntityAudit;

/**
 * Mapped superclass keyed by role code, package, class, function name and parameter length
 * together. Two functions with the same name but different parameter counts therefore get separate
 * rows.
 */
@MappedSuperclass
public class EntRequestRole extends EntityAudit {

	@EmbeddedId
	@AttributeOverrides({
		// package_name has no length, so the JPA default of 255 applies. Class and function names
		// are limited to 128 characters, and parameter_length is required.
		@AttributeOverride(name = "roleCode", column = @Column(name = "role_code", nullable = false, length = 64)),
		@AttributeOverride(name = "packageName", column = @Column(name = "package_name", nullable = false)),
		@AttributeOverride(name = "className", column = @Column(name = "class_name", nullable = false, length = 128)),
		@AttributeOverride(name = "functionName", column = @Column(name = "function_name", nullable = false, length = 128)),
		@AttributeOverride(name = "parameterLength", column = @Column(name = "parameter_length", nullable = false))
	})
	private EntRequestRoleId id;
	
	/**
	 * Limited to 1024 characters. The methods, consumes and produces columns below have no length
	 * and take the default of 255.
	 */
	@Column(name = "patterns", length = 1024)
	private String patterns;
	
	@Column(name = "methods")
	private String methods;

	@Column(name = "consumes")
	private String consumes;
	
	@Column(name = "produces")
	private String produces;
	
	/**
	 * Not persisted. It stays null after loading until a caller sets it.
	 */
	@Transient
	private EntRole entRole;
	
	/**
	 * Constructor
	 */
	public EntRequestRole() {
	}
	
	/**
	 * Constructor
	 * 
	 * @param id
	 */
	public EntRequestRole(EntRequestRoleId id) {
		this.id = id;
	}
	
	/**
	 * 
	 * @param id the id to set
	 */
	public void setId(EntRequestRoleId id) {
		this.id = id;
	}

	/**
	 * 
	 * @param patterns the patterns to set
	 */
	public void setPatterns(String patterns) {
		this.patterns = patterns;
	}

	/**
	 * 
	 * @param methods the methods to set
	 */
	public void setMethods(String methods) {
		this.methods = methods;
	}

	/**
	 * 
	 * @param consumes the consumes to set
	 */
	public void setConsumes(String consumes) {
		this.consumes = consumes;
	}
	
	/**
	 * 
	 * @param produces the produces to set
	 */
	public void setProduces(String produces) {
		this.produces = produces;
	}
	
	/**
	 * 
	 * @param entRole the entRole to set
	 */
	public void setEntRole(EntRole entRole) {
		this.entRole = entRole;
	}
	
	/**
	 * 
	 * @return the id
	 */
	public EntRequestRoleId getId() {
		return id;
	}


	/**
	 * 
	 * @return the patterns
	 */
	public String getPatterns() {
		return patterns;
	}

	/**
	 * 
	 * @return the methods
	 */
	public String getMethods() {
		return methods;
	}

	/**
	 * 
	 * @return the consumes
	 */
	public String getConsumes() {
		return consumes;
	}

	/**
	 * 
	 * @return the produces
	 */
	public String getProduces() {
		return produces;
	}


	/**
	 * 
	 * @return the entRole
	 */
	public EntRole getEntRole() {
		return entRole;
	}
	
	
}

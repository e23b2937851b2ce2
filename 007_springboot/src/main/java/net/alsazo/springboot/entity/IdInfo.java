/*
 * Holds how an entity's identifier is made: its EntityIdType, the names of the id fields, and the
 * generation annotations and embedded EntityInfo found for it. Only idType and fields reach
 * Jackson output; the other three are marked ignored on both field and setter.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.GeneratedValue;

import java.util.Set;

import org.hibernate.annotations.GenericGenerator;

public class IdInfo {
	
	private EntityIdType idType;
	private Set<String> fields;
	
	@JsonIgnore
	private GeneratedValue generatedValue;
	
	@JsonIgnore
	private GenericGenerator genericGenerator;
	
	@JsonIgnore
	private EntityInfo embeddedEntityInfo;
	
	public void setIdType(final EntityIdType idType) {
		this.idType = idType;
	}
	
	public void setFields(final Set<String> fields) {
		this.fields = fields;
	}
	
	@JsonIgnore
	public void setGeneratedValue(final GeneratedValue generatedValue) {
		this.generatedValue = generatedValue;
	}
	
	@JsonIgnore 
	public void setGenericGenerator(final GenericGenerator genericGenerator) {
		this.genericGenerator = genericGenerator;
	}
	
	@JsonIgnore
	public void setEmbeddedEntityInfo(final EntityInfo embeddedEntityInfo) {
		this.embeddedEntityInfo = embeddedEntityInfo;
	}
	
	public EntityIdType getIdType() {
		return idType;
	}
	
	public Set<String> getFields() {
		return fields;
	}
	
	public GeneratedValue getGeneratedValue() {
		return generatedValue;
	}
	
	public GenericGenerator getGenericGenerator() {
		return genericGenerator;
	}
	
	public EntityInfo getEmbeddedEntityInfo() {
		return embeddedEntityInfo;
	}
	
}

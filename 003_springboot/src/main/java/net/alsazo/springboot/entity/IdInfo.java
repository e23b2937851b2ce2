/*
 * Holds how an entity is identified: its id type, the set of id field names, the generation
 * annotations, a generator instance and, for embedded ids, the embedded type's `EntityInfo`. All
 * values stay null until set. `@JsonIgnore` on the generator and embedded-info fields and setters
 * keeps them out of Jackson output, while `idType` and `fields` are serialized.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.GeneratedValue;

import java.util.Set;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.id.IdentifierGenerator;

public class IdInfo {

	// PRIVATE
	
	private EntityIdType idType;
	/**
	 * Stored and returned as the same `Set` instance passed in, so later changes by the caller
	 * show through `getFields`.
	 */
	private Set<String> fields;
	
	@JsonIgnore
	private GeneratedValue generatedValue;
	
	@JsonIgnore
	private GenericGenerator genericGenerator;
	
	@JsonIgnore
	private IdentifierGenerator identifierGenerator;
	
	@JsonIgnore
	private EntityInfo embeddedEntityInfo;
	
	// PUBLIC
	
	public void setIdType(EntityIdType idType) {
		this.idType = idType;
	}

	public void setFields(Set<String> fields) {
		this.fields = fields;
	}
	
	@JsonIgnore
	public void setGeneratedValue(GeneratedValue generatedValue) {
		this.generatedValue = generatedValue;
	}

	@JsonIgnore
	public void setGenericGenerator(GenericGenerator genericGenerator) {
		this.genericGenerator = genericGenerator;
	}

	@JsonIgnore
	public void setIdentifierGenerator(IdentifierGenerator identifierGenerator) {
		this.identifierGenerator = identifierGenerator;
	}

	@JsonIgnore
	public void setEmbeddedEntityInfo(EntityInfo embeddedEntityInfo) {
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

	public IdentifierGenerator getIdentifierGenerator() {
		return identifierGenerator;
	}

	public EntityInfo getEmbeddedEntityInfo() {
		return embeddedEntityInfo;
	}
	
}

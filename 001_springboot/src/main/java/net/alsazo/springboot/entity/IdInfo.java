/*
 * Describes an entity's identifier: its id kind, the names of its id fields, and, hidden from
 * JSON, the GeneratedValue annotation, the generator and the embedded id's entity info.
 */
package net.alsazo.springboot.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import jakarta.persistence.GeneratedValue;

import lombok.Getter;
import lombok.Setter;

import net.alsazo.springboot.object.StringSet;

import org.hibernate.id.IdentifierGenerator;

@Getter
@Setter
public class IdInfo {
	
	private EntityIdType idType;
	
	private StringSet fields;
	
	@JsonIgnore
	private GeneratedValue generatedValue;
	
	@JsonIgnore
	private IdentifierGenerator identifierGenerator;
	
	@JsonIgnore
	private EntityInfo embeddedEntityInfo;
	
	public IdInfo() {}
	
}

/*
 * Holds the data for a bulk write on one entity. A factory builds it from an EntityInfo or a name
 * with an optional first relation. Rows are then collected as values, and CrudBuilder0 checks each
 * one and converts it into a MapStringObject. Only this package or subclasses can set entities and
 * entityInfo, and entityInfo is excluded from JSON.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.object.MapStringObject;

import org.springframework.util.Assert;

public class Stack {

	private String name;
	private Integer replica;
	private List<Relation> relations;
	private List<MapStringObject> values;
	private List<Object> entities;
	
	@JsonIgnore
	private EntityInfo entityInfo;
	
	private Stack() {
		
	}
	
	public Stack setName(String name) {
		this.name = name;
		return this;
	}

	public Stack setReplica(Integer replica) {
		this.replica = replica;
		return this;
	}
	
	public Stack setRelations(List<Relation> relations) {
		this.relations = relations;
		return this;
	}

	public Stack addRelation(Relation relation) {
		if (relations == null) {
			relations = new ArrayList<>();
		}
		relations.add(relation);
		return this;
	}
	
	/**
	 * Replaces the whole list. Each value goes to CrudBuilder0.checkValue with the current
	 * entityInfo before conversion, so the factory must have run first; a stack built by name
	 * passes a null entityInfo. A null argument resets values to null instead of an empty list.
	 */
	public Stack setValues(List<Object> values) {
    	if (values != null) {
    		this.values = new ArrayList<>();
    		for (Object value : values) {
    			CrudBuilder0.checkValue(entityInfo, value);
    			this.values.add(CrudBuilder0.convertValue(value));
    		}
    	}
    	else {
    		this.values = null;
    	}
    	return this;
	}
	
	/**
	 * The check runs before the list is lazily created, and what gets stored is the converted
	 * MapStringObject, not the caller's object.
	 */
	public Stack addValue(Object value) {
		CrudBuilder0.checkValue(entityInfo, value);
		if (values == null) {
			values = new ArrayList<>();
		}
		values.add(CrudBuilder0.convertValue(value));
    	return this;
	}
	
	/**
	 * Protected, so entities are supplied by code in this package or subclasses rather than
	 * through the public fluent API.
	 */
	protected Stack setEntities(List<Object> entities) {
		this.entities = entities;
		return this;
	}
	
	protected Stack setEntityInfo(EntityInfo entityInfo) {
		this.entityInfo = entityInfo;
		return this;
	}

	
	public static Stack of(EntityInfo entityInfo, Relation relation) {
		Assert.notNull(entityInfo, "EntityInfo is required");
		Stack stack = new Stack()
			.setEntityInfo(entityInfo);
		if (relation != null) {
			stack.addRelation(relation);
		}
		return stack;
	}
	
	public static Stack of(EntityInfo entityInfo) {
		return of(entityInfo, null);
	}

	public static Stack of(String name, Relation relation) {
		Assert.hasLength(name, "Name is required");
		Stack stack = new Stack()
			.setName(name);
		if (relation != null) {
			stack.addRelation(relation);
		}
		return stack;
	}
	
	public static Stack of(String name) {
		return of(name, null);
	}
	

	public String getName() {
		return name;
	}

	public Integer getReplica() {
		return replica;
	}

	public List<Relation> getRelations() {
		return relations;
	}
	
	public List<MapStringObject> getValues() {
		return values;
	}

	public List<Object> getEntities() {
		return entities;
	}
	
	public EntityInfo getEntityInfo() {
		return entityInfo;
	}
	
}

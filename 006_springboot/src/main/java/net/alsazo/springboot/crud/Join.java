/*
 * Describes one joined entity for a CRUD query as a fluent builder. A factory creates it from
 * either an EntityInfo or a name, optionally seeding one relation. Chained setters then fill in
 * replica, store, fields, relations, match and the select flag, and getters expose that state.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import net.alsazo.springboot.entity.EntityInfo;

import org.springframework.util.Assert;

public class Join {

	private String name;
	private Integer replica;
	private String store;
	private List<String> fields;
	private List<Relation> relations;
	private Match match;
	private Boolean select;
	
	/**
	 * Kept out of JSON output; only the EntityInfo factories set it, so it stays null for joins
	 * built by name.
	 */
	@JsonIgnore
	private EntityInfo entityInfo;

	/**
	 * Private so instances come only from the of factories, which require either an EntityInfo or
	 * a non-empty name.
	 */
	private Join() {
		
	} 
	
	public Join setName(String name) {
		this.name = name;
		return this;
	}

	public Join setReplica(Integer replica) {
		this.replica = replica;
		return this;
	}
	
	public Join setStore(String store) {
		this.store = store;
		return this;
	}
	
	public Join setFields(List<String> fields) {
		this.fields = fields;
		return this;
	}

	/**
	 * Creates the list on first use, so a join without fields keeps a null list rather than an
	 * empty one; addRelation works the same way.
	 */
	public Join addField(String field) {
		if (fields == null) {
			fields = new ArrayList<>();
		}
		fields.add(field);
		return this;
	}
	
	public Join setRelations(List<Relation> relations) {
		this.relations = relations;
		return this;
	}

	public Join addRelation(Relation relation) {
		if (relations == null) {
			relations = new ArrayList<>();
		}
		relations.add(relation);
		return this;
	}
	
	public Join setMatch(Match match) {
		this.match = match;
		return this;
	}

	public Join setSelect(Boolean select) {
		this.select = select;
		return this;
	}
	
	protected Join setEntityInfo(EntityInfo entityInfo) {
		this.entityInfo = entityInfo;
		return this;
	}
	
	
	/**
	 * Assert fails when entityInfo is null; a null relation is allowed and leaves relations null.
	 */
	public static Join of(EntityInfo entityInfo, Relation relation) {
		Assert.notNull(entityInfo, "EntityInfo is required");
		Join join = new Join()
			.setEntityInfo(entityInfo);
		if (relation != null) {
			join.addRelation(relation);
		}
		return join;
	}

	public static Join of(EntityInfo entityInfo) {
		return of(entityInfo, null);
	}
	
	/**
	 * Assert.hasLength rejects null and "", but accepts whitespace such as " ".
	 */
	public static Join of(String name, Relation relation) {
		Assert.hasLength(name, "Name is required");
		Join join = new Join()
			.setName(name);
		if (relation != null) {
			join.addRelation(relation);
		}
		return join;
	}
	
	public static Join of(String name) {
		return of(name, null);
	}
	

	public String getName() {
		return name;
	} 
	
	public Integer getReplica() {
		return replica;
	}

	public String getStore() {
		return store;
	}
	
	public List<String> getFields() {
		return fields;
	}

	public List<Relation> getRelations() {
		return relations;
	}
	
	public Match getMatch() {
		return match;
	}
	
	public Boolean getSelect() {
		return select;
	}
	
	public EntityInfo getEntityInfo() {
		return entityInfo;
	}
}

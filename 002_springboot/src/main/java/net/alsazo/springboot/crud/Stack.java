/*
 * Fluent description of rows to write for an entity, identified by entity info or by name, with
 * replica, relations, values and resulting entities. Instances come only from the two of
 * factories, and setters return this for chaining. Each value goes through CrudBuilder.checkValue
 * against the current entityInfo and is stored after CrudBuilder.convertValue. A stack made by
 * name therefore checks values with a null entityInfo.
 */
package net.alsazo.springboot.crud;

import static net.alsazo.springboot.helper.ObjectHelper.useOrDefault;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.MapStringObject;

@Getter
public class Stack {
	
	private String name;
	private Integer replica;
	private List<Relation> relations;
	private List<MapStringObject> values;
	private List<Object> entities;
	
	/**
	 * Excluded from Jackson serialisation.
	 */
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
		if (relation != null) {
			this.relations = useOrDefault(this.relations, ArrayList::new);
			this.relations.add(relation);
		}
		return this;
	}
	
	/**
	 * Replaces the whole list with a new list of checked and converted values. A null argument
	 * clears it.
	 */
	public Stack setValues(List<Object> values) {
		if (values != null) {
			this.values = new ArrayList<>();
			for (Object value : values) {
				CrudBuilder.checkValue(entityInfo, value);
				this.values.add(CrudBuilder.convertValue(value));
			}
		} else {
			this.values = null;
		}
		return this;
	}
	
	/**
	 * The value is checked before the list is created, so a failing check leaves values unchanged.
	 */
	public Stack addValue(Object value) {
		CrudBuilder.checkValue(entityInfo, value);
		this.values = useOrDefault(this.values, ArrayList::new);
		this.values.add(CrudBuilder.convertValue(value));
		return this;
	}
	
	/**
	 * Protected, so only this package and subclasses can attach entities.
	 */
	protected Stack setEntities(List<Object> entities) {
		this.entities = entities;
		return this;
	}
	
	protected Stack setEntityInfo(EntityInfo entityInfo) {
		this.entityInfo = entityInfo;
		return this;
	}
	
	/**
	 * Throws when entityInfo is null; null relations are skipped.
	 */
	public static Stack of(EntityInfo entityInfo, Relation... relations) {
		ErrorHelper.throwNull(entityInfo, () -> "EntityInfo required");
		Stack stack = (new Stack()).setEntityInfo(entityInfo);
		if (relations != null) {
			for (Relation relation : relations) {
				stack.addRelation(relation);
			}
		}
		return stack;
	}
	
	/**
	 * Throws when name is blank and leaves entityInfo unset.
	 */
	public static Stack of(String name, Relation... relations) {
		ErrorHelper.throwBlank(name, () -> "Name required");
		Stack stack = (new Stack()).setName(name);
		if (relations != null) {
			for (Relation relation : relations) {
				stack.addRelation(relation);
			}
		}
		return stack;
	}
	
}

/*
 * Fluent description of a join to another entity, identified either by entity info or by name,
 * with alias, replica, store, field and exclude sets, relations, a match and a select flag. The
 * constructor is private, so instances come only from the two of factories. Every setter returns
 * this for chaining. The add methods create their collection on first use and ignore null
 * arguments.
 */
package net.alsazo.springboot.crud;

import static net.alsazo.springboot.helper.ObjectHelper.useOrDefault;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.StringSet;

@Getter
public class Join {
	
	private String name;
	private String alias;
	private Integer replica;
	private String store;
	private StringSet fields;
	private StringSet excludes;
	private List<Relation> relations;
	private Match match;
	private Boolean select;
	
	/**
	 * Excluded from Jackson serialisation; set only through the entityInfo factory or the
	 * protected setter.
	 */
	@JsonIgnore
	private EntityInfo entityInfo;
	
	private Join() {
		
	}
	
	public Join setName(String name) {
		this.name = name;
		return this;
	}
	
	public Join setAlias(String alias) {
		this.alias = alias;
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
	
	public Join setFields(StringSet fields) {
		this.fields = fields;
		return this;
	}
	
	public Join addField(String field) {
		if (field != null) {
			this.fields = useOrDefault(this.fields, StringSet::new);
			this.fields.add(field);
		}
		return this;
	}
	
	public Join setExcludes(StringSet excludes) {
		this.excludes = excludes;
		return this;
	}
	
	public Join addExclude(String exclude) {
		if (exclude != null) {
			this.excludes = useOrDefault(this.excludes, StringSet::new);
			this.excludes.add(exclude);
		}
		return this;
	}
	
	public Join setRelations(List<Relation> relations) {
		this.relations = relations;
		return this;
	}
	
	public Join addRelation(Relation relation) {
		if (relation != null) {
			this.relations = useOrDefault(this.relations, ArrayList::new);
			this.relations.add(relation);
		}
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
	 * Throws when entityInfo is null. The name stays unset, so SelectJoins can find such a join
	 * only by alias. Null entries among relations are skipped by addRelation.
	 */
	public static Join of(EntityInfo entityInfo, Relation... relations) {
		ErrorHelper.throwNull(entityInfo, () -> "EntityInfo required");
		Join join = (new Join()).setEntityInfo(entityInfo);
		if (relations != null) {
			for (Relation relation : relations) {
				join.addRelation(relation);
			}
		}
		return join;
	}
	
	/**
	 * Throws when name is blank; entityInfo stays null.
	 */
	public static Join of(String name, Relation... relations) {
		ErrorHelper.throwBlank(name, () -> "Name required");
		Join join = (new Join()).setName(name);
		if (relations != null) {
			for (Relation relation : relations) {
				join.addRelation(relation);
			}
		}
		return join;
	}
	
}

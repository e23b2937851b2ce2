/*
 * Holds the settings a CrudRequest is built around: the bound EntityInfo, manager and class names,
 * the flags useNative, maxLimit, enableStack and enableLoad, field lists, specific filters and
 * actions. Lombok generates the getters, and every setter returns this so calls can be chained.
 * Each add method ignores null and stores what ObjectHelper.useOrDefault returns before adding to
 * it.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringSet;

@Getter
public class CrudProperties implements Serializable {

	private static final long serialVersionUID = 3870569551947011466L;

	@JsonIgnore
	private transient EntityInfo entityInfo;
	private String managerName;
	private String className;
	
	/**
	 * Boxed flags let null mean unset. The request helpers treat only an explicit FALSE enableLoad
	 * as disabled and set useNative to true when a positive replica is requested.
	 */
	private Boolean useNative;
	private Integer maxLimit;
	
	private Boolean enableStack;
	private Boolean enableLoad;
	
	private StringSet selectFields;
	private StringSet excludeFields;
	private List<SpecificFilter> specificFilters;
	private Set<CrudAction> actions;
	
	public CrudProperties setEntityInfo(EntityInfo entityInfo) {
		this.entityInfo = entityInfo;
		return this;
	}
	
	public CrudProperties setManagerName(String managerName) {
		this.managerName = managerName;
		return this;
	}
	
	public CrudProperties setClassName(String className) {
		this.className = className;
		return this;
	}
	
	public CrudProperties setUseNative(Boolean useNative) {
		this.useNative = useNative;
		return this;
	}
	
	public CrudProperties setMaxLimit(Integer maxLimit) {
		this.maxLimit = maxLimit;
		return this;
	}
	
	public CrudProperties setEnableStack(Boolean enableStack) {
		this.enableStack = enableStack;
		return this;
	}
	
	public CrudProperties setEnableLoad(Boolean enableLoad) {
		this.enableLoad = enableLoad;
		return this;
	}
	
	public CrudProperties setSelectFields(StringSet selectFields) {
		this.selectFields = selectFields;
		return this;
	}
	
	/**
	 * The current set and a StringSet constructor are passed to useOrDefault, and the result is
	 * written back to the field before the add, so later reads see the same set.
	 */
	public CrudProperties addSelectField(String selectField) {
		if (selectField != null) {
			selectFields = ObjectHelper.useOrDefault(selectFields, StringSet::new);
			selectFields.add(selectField);
		}
		return this;
	}

	public CrudProperties setExcludeFields(StringSet excludeFields) {
		this.excludeFields = excludeFields;
		return this;
	}
	
	public CrudProperties addExcludeField(String excludeField) {
		if (excludeField != null) {
			excludeFields = ObjectHelper.useOrDefault(excludeFields, StringSet::new);
			excludeFields.add(excludeField);
		}
		return this;
	}

	public CrudProperties setSpecificFilters(List<SpecificFilter> specificFilters) {
		this.specificFilters = specificFilters;
		return this;
	}
	
	public CrudProperties addSpecificFilter(SpecificFilter specificFilter) {
		if (specificFilter != null) {
			specificFilters = ObjectHelper.useOrDefault(specificFilters, ArrayList::new);
			specificFilters.add(specificFilter);
		}
		return this;
	}

	public CrudProperties setActions(Set<CrudAction> actions) {
		this.actions = actions;
		return this;
	}
	
	/**
	 * actions is backed by a HashSet when supplied here, so adding an equal CrudAction twice keeps
	 * one entry.
	 */
	public CrudProperties addAction(CrudAction action) {
		if (action != null) {
			actions = ObjectHelper.useOrDefault(actions, HashSet::new);
			actions.add(action);
		}
		return this;
	}
	
}

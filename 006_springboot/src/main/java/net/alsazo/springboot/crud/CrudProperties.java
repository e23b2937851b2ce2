/*
 * Holds the per-entity CRUD configuration as plain bean properties looked up by manager and entity
 * name. Fields are boxed, so null means unset and callers decide the default, as CrudHelperWebMvc
 * does for enableLoad. The linked EntityInfo is excluded from Jackson serialization.
 * SpecificFilter is a nested field/plain/value holder kept as a list on the properties.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Set;

import net.alsazo.springboot.entity.EntityInfo;

public class CrudProperties {

	/**
	 * The web helper asserts this is non-null and uses it to convert id strings.
	 */
	@JsonIgnore
	private EntityInfo entityInfo;

	private String 				managerName;
	private String 				className;
	/**
	 * CrudHelperWebMvc sets this to TRUE on the request's properties whenever a replica greater
	 * than zero is requested.
	 */
	private Boolean 			useNative;
	private Integer 			maxLimit;
	private Boolean 			enableStack;
	/**
	 * Only Boolean.FALSE stops the web helper from reading the "loads" parameter, while null and
	 * TRUE both allow it.
	 */
	private Boolean				enableLoad;
	private List<String> 		selectFields;
	private List<SpecificFilter>specificFilters;
	private Set<CrudAction> 	actions;
	
	/**
	 * The annotation on the setter keeps Jackson from filling entityInfo when deserializing, so it
	 * must be set in code.
	 */
	@JsonIgnore
	public void setEntityInfo(EntityInfo entityInfo) {
		this.entityInfo = entityInfo;
	}

	public void setManagerName(String managerName) {
		this.managerName = managerName;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setUseNative(Boolean useNative) {
		this.useNative = useNative;
	}

	public void setMaxLimit(Integer maxLimit) {
		this.maxLimit = maxLimit;
	}

	public void setEnableStack(Boolean enableStack) {
		this.enableStack = enableStack;
	}

	public void setEnableLoad(Boolean enableLoad) {
		this.enableLoad = enableLoad;
	}
	public void setSelectFields(List<String> selectFields) {
		this.selectFields = selectFields;
	}

	public void setSpecificFilters(List<SpecificFilter> specificFilters) {
		this.specificFilters = specificFilters;
	}

	public void setActions(Set<CrudAction> actions) {
		this.actions = actions;
	}
	
	public EntityInfo getEntityInfo() {
		return entityInfo;
	}

	public String getManagerName() {
		return managerName;
	}

	public String getClassName() {
		return className;
	}

	public Boolean getUseNative() {
		return useNative;
	}

	public Integer getMaxLimit() {
		return maxLimit;
	}

	public Boolean getEnableStack() {
		return enableStack;
	}

	public Boolean getEnableLoad() {
		return enableLoad;
	}
	
	public List<String> getSelectFields() {
		return selectFields;
	}

	public List<SpecificFilter> getSpecificFilters() {
		return specificFilters;
	}

	public Set<CrudAction> getActions() {
		return actions;
	}

	/**
	 * A single filter entry made of a field name, a plain flag and a string value.
	 */
	public static class SpecificFilter {
		
		private String field;
		private Boolean plain;
		private String value;
		
		public void setField(final String field) {
			this.field = field;
		}
		
		public void setPlain(final Boolean plain) {
			this.plain = plain;
		}

		public void setValue(final String value) {
			this.value = value;
		}

		public String getField() {
			return field;
		}

		public Boolean getPlain() {
			return plain;
		}

		public String getValue() {
			return value;
		}
		
	}
	
}

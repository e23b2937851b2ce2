/*
 * Holds per-entity CRUD settings, serialised except for the entity info, and applies them to a
 * CrudRequest in setToRequest. A null Boolean setting leaves the request untouched. Only an
 * explicit true for useNative and an explicit false for stacks or loads changes anything.
 * Requested fields are narrowed by selectFields, while maxLimit is copied over in every case, null
 * included.
 */
package net.alsazo.springboot.crud;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Set;

import net.alsazo.springboot.entity.EntityInfo;
import net.alsazo.springboot.object.StringSet;

public class CrudProps {
	
	@JsonIgnore
	private EntityInfo entityInfo;
	// property
	private Boolean useNative;
	private Integer maxLimit;
	private Boolean enableStack;
	private Boolean enableLoad;
	/**
	 * Null or empty means requested fields are not restricted.
	 */
	private Set<String> selectFields;
	// method //
	// set to request
	// return original request
	public CrudRequest setToRequest(CrudRequest request) {
		// A null request is returned as null, with nothing changed.
		if (request != null) {
			// This method can only switch native mode on, never off.
			if (Boolean.TRUE.equals(useNative)) {
				request.getProperties().setUseNative(true);
			}
			if (Boolean.FALSE.equals(enableStack)) {
				request.setStacks(null);
			}
			if (Boolean.FALSE.equals(enableLoad)) {
				request.setLoads(null);				
			}
			// selectFields works as a whitelist. An empty request gets every allowed field,
			// otherwise only allowed ones are kept in request order, e.g. [a,x,b] with {a,b} gives
			// [a,b]. No match gives an empty set.
			if (selectFields != null && !selectFields.isEmpty()) {
				StringSet reqFields = request.getFields();
				if (reqFields == null || reqFields.isEmpty()) {
					request.setFields(new StringSet(selectFields));
					
				} else {
					StringSet newFields = new StringSet();
					for (String field : reqFields) {
						if (selectFields.contains(field)) {
							newFields.add(field);
						}
					}
					request.setFields(newFields);
				}
			}
			// Copied even when null, so a null maxLimit overwrites any limit already set in the
			// request properties.
			request.getProperties().setMaxLimit(maxLimit);
		}
		return request;
	}
	// property //
	public void setEntityInfo(EntityInfo entityInfo) {
		this.entityInfo = entityInfo;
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

	public void setSelectFields(Set<String> selectFields) {
		this.selectFields = selectFields;
	}

	public EntityInfo getEntityInfo() {
		return entityInfo;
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

	public Set<String> getSelectFields() {
		return selectFields;
	}
		
}

/*
 * Serializable record of an API connection: its code, description, active flag and a map from API
 * name to role. Lombok generates the getters, and each hand-written setter returns this so calls
 * can chain. The description and the role map are marked CompareIgnore.
 */
package net.alsazo.springboot.api.dto;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.annotation.CompareIgnore;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;

@Getter
public class ApiConnectDto implements Serializable {

	private static final long serialVersionUID = -7597404471421055653L;
	
	private String apiConnectCode;
	
	@CompareIgnore
	private String description;
	
	private Character isActive;
	
	@CompareIgnore
	private StringMap apiRoles;

	public ApiConnectDto setApiConnectCode(String apiConnectCode) {
		this.apiConnectCode = apiConnectCode;
		return this;
	}

	public ApiConnectDto setDescription(String description) {
		this.description = description;
		return this;
	}

	public ApiConnectDto setIsActive(Character isActive) {
		this.isActive = isActive;
		return this;
	}

	/**
	 * Stores the given map reference itself, so later setApiRole calls add entries to that same
	 * map.
	 */
	public ApiConnectDto setApiRoles(StringMap apiRoles) {
		this.apiRoles = apiRoles;
		return this;
	}
	
	/**
	 * Does nothing when either argument is null. Otherwise it creates the role map on first use
	 * and puts the pair into it; for example, setApiRole("a", "r") on a fresh object leaves one
	 * entry, a→r.
	 */
	public ApiConnectDto setApiRole(String apiName, String apiRole) {
		if (apiName != null && apiRole != null) {
			this.apiRoles = ObjectHelper.useOrDefault(this.apiRoles, () -> new StringMap());
			this.apiRoles.put(apiName, apiRole);
		}
		return this;
	}
	
}

/*
 * Serializable registry holding one name string and a set of Class references, grouped by the
 * inline comments into connect, CRUD, item, provider and role entries. Lombok supplies the
 * getters, and the hand-written setters each return this, so a full configuration can be built in
 * one chained expression. No setter checks its argument, so any class, or null, may be stored, and
 * a field left unset reads back as null.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class ApiEntityClass implements Serializable {

	private static final long serialVersionUID = -7250766136666159563L;
	
	/**
	 * The only String field; every other field holds a Class<?>.
	 */
	private String trxManagerName;
	// Configuration Client
	private Class<?> apiConnect;
	private Class<?> apiConnectRole;
	// CRUD
	private Class<?> apiCrud;
	private Class<?> apiCrudExclude;
	private Class<?> apiCrudField;
	// CRUD Item
	private Class<?> apiItemCrud;
	private Class<?> apiItemRequest;
	// Configuration Provider
	private Class<?> apiProvider;
	private Class<?> apiProviderConfig;
	// CRUD Provider
	private Class<?> apiProviderCrud;
	private Class<?> apiProviderCrudAction;
	private Class<?> apiProviderCrudFilter;
	private Class<?> apiProviderHost;
	private Class<?> apiProviderRequest;
	// Configuration Provider Role
	private Class<?> apiRole;
	// CRUD Provider Role
	private Class<?> apiRoleCrud;
	private Class<?> apiRoleCrudAction;
	private Class<?> apiRoleCrudFilter;
	private Class<?> apiRoleRequest;
	
	/**
	 * Stores the name as given, without trimming or null checks.
	 */
	public ApiEntityClass setTrxManagerName(String trxManagerName) {
		this.trxManagerName = trxManagerName;
		return this;
	}
	
	/**
	 * Each setter from here on replaces any earlier value for its field, so calling one twice
	 * keeps only the last class.
	 */
	public ApiEntityClass setApiConnect(Class<?> apiConnect) {
		this.apiConnect = apiConnect;
		return this;
	}
	
	public ApiEntityClass setApiConnectRole(Class<?> apiConnectRole) {
		this.apiConnectRole = apiConnectRole;
		return this;
	}
	
	public ApiEntityClass setApiCrud(Class<?> apiCrud) {
		this.apiCrud = apiCrud;
		return this;
	}
	
	public ApiEntityClass setApiCrudExclude(Class<?> apiCrudExclude) {
		this.apiCrudExclude = apiCrudExclude;
		return this;
	}
	
	public ApiEntityClass setApiCrudField(Class<?> apiCrudField) {
		this.apiCrudField = apiCrudField;
		return this;
	}
	
	public ApiEntityClass setApiItemCrud(Class<?> apiItemCrud) {
		this.apiItemCrud = apiItemCrud;
		return this;
	}
	
	public ApiEntityClass setApiItemRequest(Class<?> apiItemRequest) {
		this.apiItemRequest = apiItemRequest;
		return this;
	}
	
	/**
	 * Provider-side entries start here; they are independent of the client-side ones above, and
	 * none requires another to be set.
	 */
	public ApiEntityClass setApiProvider(Class<?> apiProvider) {
		this.apiProvider = apiProvider;
		return this;
	}
	
	public ApiEntityClass setApiProviderConfig(Class<?> apiProviderConfig) {
		this.apiProviderConfig = apiProviderConfig;
		return this;
	}
	
	public ApiEntityClass setApiProviderCrud(Class<?> apiProviderCrud) {
		this.apiProviderCrud = apiProviderCrud;
		return this;
	}
	
	public ApiEntityClass setApiProviderCrudAction(Class<?> apiProviderCrudAction) {
		this.apiProviderCrudAction = apiProviderCrudAction;
		return this;
	}
	
	public ApiEntityClass setApiProviderCrudFilter(Class<?> apiProviderCrudFilter) {
		this.apiProviderCrudFilter = apiProviderCrudFilter;
		return this;
	}
	
	public ApiEntityClass setApiProviderHost(Class<?> apiProviderHost) {
		this.apiProviderHost = apiProviderHost;
		return this;
	}
	
	public ApiEntityClass setApiProviderRequest(Class<?> apiProviderRequest) {
		this.apiProviderRequest = apiProviderRequest;
		return this;
	}
	
	/**
	 * Role entries follow; as elsewhere, nothing links apiRole to the role CRUD classes beyond
	 * their grouping.
	 */
	public ApiEntityClass setApiRole(Class<?> apiRole) {
		this.apiRole = apiRole;
		return this;
	}
	
	public ApiEntityClass setApiRoleCrud(Class<?> apiRoleCrud) {
		this.apiRoleCrud = apiRoleCrud;
		return this;
	}
	
	public ApiEntityClass setApiRoleCrudAction(Class<?> apiRoleCrudAction) {
		this.apiRoleCrudAction = apiRoleCrudAction;
		return this;
	}
	
	public ApiEntityClass setApiRoleCrudFilter(Class<?> apiRoleCrudFilter) {
		this.apiRoleCrudFilter = apiRoleCrudFilter;
		return this;
	}
	
	/**
	 * Last setter; like the rest it stores the argument unchanged and returns this.
	 */
	public ApiEntityClass setApiRoleRequest(Class<?> apiRoleRequest) {
		this.apiRoleRequest = apiRoleRequest;
		return this;
	}
	
}

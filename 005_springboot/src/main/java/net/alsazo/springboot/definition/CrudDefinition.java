/*
 * Holds CRUD-related settings as nullable boxed values, read through Lombok-generated getters and
 * written through setters that return the same instance, so a caller can build one in a single
 * chained expression. No field has a default, so any value never set reads back as null. The class
 * does no checking of ranges or of how values combine.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;

@Getter
public class CrudDefinition implements Serializable {

	/** serialVersionUID **/
	private static final long serialVersionUID = -2475167989317524526L;

	/**
	 * Boxed types let null mean not configured, which a primitive false or 0 could not express.
	 */
	private Boolean enableApiService;
	private Boolean enablePermission;
	private Boolean alwaysUseNative;
	private Integer defaultMaxLimit;
	private Boolean infoEnabled;
	private Boolean bulkEnabled;
	private Integer maxBulkSize;
	private Integer maxBulkLayer;
	
	public CrudDefinition setEnableApiService(Boolean enableApiService) {
		this.enableApiService = enableApiService;
		return this;
	}
	
	public CrudDefinition setEnablePermission(Boolean enablePermission) {
		this.enablePermission = enablePermission;
		return this;
	}
	
	public CrudDefinition setAlwaysUseNative(Boolean alwaysUseNative) {
		this.alwaysUseNative = alwaysUseNative;
		return this;
	}
	
	public CrudDefinition setDefaultMaxLimit(Integer defaultMaxLimit) {
		this.defaultMaxLimit = defaultMaxLimit;
		return this;
	}
	
	public CrudDefinition setInfoEnabled(Boolean infoEnabled) {
		this.infoEnabled = infoEnabled;
		return this;
	}
	
	public CrudDefinition setBulkEnabled(Boolean bulkEnabled) {
		this.bulkEnabled = bulkEnabled;
		return this;
	}
	
	public CrudDefinition setMaxBulkSize(Integer maxBulkSize) {
		this.maxBulkSize = maxBulkSize;
		return this;
	}
	
	public CrudDefinition setMaxBulkLayer(Integer maxBulkLayer) {
		this.maxBulkLayer = maxBulkLayer;
		return this;
	}	
}

/*
 * Holds REST settings as nullable Boolean flags plus a default RestClient; Lombok generates the
 * getters, and each hand-written setter returns this so the values can be set in one chained
 * expression.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.rest.RestClient;

@Getter
public class RestDefinition implements Serializable {

	private static final long serialVersionUID = -7607995222481090920L;

        /**
         * Boxed Boolean, so every flag stays null until set and callers can tell unset apart from
         * false.
         */
        private Boolean clientDestroyable;
	private Boolean enableExecutionTime;
	private Boolean enableRequestLimit;
	private RestClient defaultRestClient;
	
	public RestDefinition setClientDestroyable(Boolean clientDestroyable) {
            this.clientDestroyable = clientDestroyable;
            return this;
        }

	public RestDefinition setEnableExecutionTime(Boolean enableExecutionTime) {
		this.enableExecutionTime = enableExecutionTime;
		return this;
	}
	
	public RestDefinition setEnableRequestLimit(Boolean enableRequestLimit) {
		this.enableRequestLimit = enableRequestLimit;
		return this;
	}
	
	public RestDefinition setDefaultRestClient(RestClient defaultRestClient) {
		this.defaultRestClient = defaultRestClient;
		return this;
	}
	
}

/*
 * Per-request record of API access details, built with chained setters and stored in the
 * RequestContext under its own class. fromContext gives the same instance to every caller in one
 * context, creating it on first use, and validateConsumer checks the consumer flag before use.
 */
package net.alsazo.springboot.api;

import java.io.Serializable;

import lombok.Getter;

import net.alsazo.springboot.context.RequestContext;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.object.AttributeBase;

@Getter
public class ApiAccess extends AttributeBase<ApiAccess> {

	private static final long serialVersionUID = 2584211077485924976L;
	
	private String apiKey;
	private String apiRole;
	private ApiUser apiUser;
	private Long createdOn;
	private Long expiredOn;
	private String consumerId;
	private Boolean isConsumer;
	
	/**
	 * Lombok generates only getters here; each setter is written by hand to return this so calls
	 * can be chained.
	 */
	public ApiAccess setApiKey(String apiKey) {
		this.apiKey = apiKey;
		return this;
	}
	
	public ApiAccess setApiRole(String apiRole) {
		this.apiRole = apiRole;
		return this;
	}
	
	public ApiAccess setApiUser(ApiUser apiUser) {
		this.apiUser = apiUser;
		return this;
	}
	
	public ApiAccess setCreatedOn(Long createdOn) {
		this.createdOn = createdOn;
		return this;
	}
	
	public ApiAccess setExpiredOn(Long expiredOn) {
		this.expiredOn = expiredOn;
		return this;
	}
	
	public ApiAccess setConsumerId(String consumerId) {
		this.consumerId = consumerId;
		return this;
	}
	
	public ApiAccess setIsConsumer(Boolean isConsumer) {
		this.isConsumer = isConsumer;
		return this;
	}
	
	/**
	 * The condition is true when isConsumer is false or null, because Boolean.TRUE.equals(null) is
	 * false; the message is built by a lambda only when needed.
	 */
	public ApiAccess validateConsumer() {
		ErrorHelper.throwIf(!Boolean.TRUE.equals(this.isConsumer), () -> "ApiAccess not consumer");
		return this;
	}
	
	/**
	 * Lazy per-context creation: the first call stores a new empty ApiAccess, later calls in the
	 * same context get that same object, so setters applied through it are shared.
	 */
	public static ApiAccess fromContext() {
		ApiAccess apiAccess = RequestContext.currentContext().getAttribute(ApiAccess.class);
		if (apiAccess == null) {
			apiAccess = new ApiAccess();
			RequestContext.currentContext().setAttribute(ApiAccess.class, apiAccess);
		}
		return apiAccess;
	}
	
	/**
	 * Returns a wrapper from HelperUnmodifiable around the given instance instead of the instance
	 * itself.
	 */
	public static ApiAccess unmodifiable(ApiAccess apiAccess) {
		return new HelperUnmodifiable.UnmodifiableApiAccess(apiAccess);
	}
	
	/**
	 * Gives the base class AttributeBase<ApiAccess> a reference typed as ApiAccess.
	 */
	@Override
	protected ApiAccess self() {
		return this;
	}
	
	/**
	 * Nama-nama untuk atribut
	 */
	public static final class Attribute implements Serializable {
		private static final long serialVersionUID = -8184633517108642826L;
		/**
		 * Single shared instance; the private constructor means getInstance is the only way to
		 * obtain one.
		 */
		private static final Attribute instance = new Attribute();
		public static final String HOST 	= "host";
		public static final String AGENT 	= "agent";
		public static final String APP_ID 	= "appId";
		public static final String APP_ROLE = "appRole";
		private Attribute() {}
		public static Attribute getInstance() {
			return instance;
		}
	}

}

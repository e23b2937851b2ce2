/*
 * Read-only views over the API settings objects. Each nested class extends a mutable type and
 * holds one wrapped instance. Every getter forwards to that instance, and every setter throws an
 * UnsupportedOperationException without touching it. The wrapper keeps a reference rather than a
 * copy, so reads reflect later changes made through other references to the wrapped object. Each
 * constructor passes its argument to ObjectHelper.useOrDefault, with a supplier that builds a
 * fresh default instance for the case where no object is given.
 */
package net.alsazo.springboot.api;

import java.time.ZoneOffset;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.TimeValue;

final class HelperUnmodifiable {
	
	/**
	 * Private constructor so the holder is never instantiated; it only groups the nested wrappers
	 * and the shared exception.
	 */
	private HelperUnmodifiable() {
		// Nothing to do
	}
	
	/**
	 * One exception instance is thrown by every setter of every wrapper. Its stack trace is the
	 * one filled in when this class was initialised, not the one at the failing call.
	 */
	private static final UnsupportedOperationException UOE = new UnsupportedOperationException();
	
	// -- ApiAccess --
	
	static final class UnmodifiableApiAccess extends ApiAccess {
		
		private static final long serialVersionUID = -8445660878182238197L;
		
		/**
		 * Delegate behind this view; every getter reads from it and nothing in this class writes
		 * to it.
		 */
		private final ApiAccess apiAccess;
		
		UnmodifiableApiAccess(ApiAccess apiAccess) {
			// The default supplier is only invoked by useOrDefault, so a fresh ApiAccess is built
			// lazily rather than on every construction.
			this.apiAccess = ObjectHelper.useOrDefault(apiAccess, () -> new ApiAccess());
		}

		@Override
		public String getApiKey() {
			return apiAccess.getApiKey();
		}

		@Override
		public String getApiRole() {
			return apiAccess.getApiRole();
		}

		@Override
		public ApiUser getApiUser() {
			return apiAccess.getApiUser();
		}

		@Override
		public String getConsumerId() {
			return apiAccess.getConsumerId();
		}

		@Override
		public Long getCreatedOn() {
			return apiAccess.getCreatedOn();
		}

		@Override
		public Long getExpiredOn() {
			return apiAccess.getExpiredOn();
		}

		@Override
		public Boolean getIsConsumer() {
			return apiAccess.getIsConsumer();
		}

		/**
		 * Every setter throws before any assignment, so the wrapped object stays unchanged and no
		 * fluent chain can continue past this call.
		 */
		@Override
		public ApiAccess setApiKey(String apiKey) {
			throw UOE;
		}

		@Override
		public ApiAccess setApiRole(String apiRole) {
			throw UOE;
		}

		@Override
		public ApiAccess setApiUser(ApiUser apiUser) {
			throw UOE;
		}

		@Override
		public ApiAccess setCreatedOn(Long createdOn) {
			throw UOE;
		}

		@Override
		public ApiAccess setExpiredOn(Long expiredOn) {
			throw UOE;
		}

		@Override
		public ApiAccess setConsumerId(String consumerId) {
			throw UOE;
		}

		@Override
		public ApiAccess setIsConsumer(Boolean isConsumer) {
			throw UOE;
		}

		/**
		 * Forwarded rather than blocked, so whatever validation it performs runs on the wrapped
		 * object, and the returned value is the wrapped object's result, not this view.
		 */
		@Override
		public ApiAccess validateConsumer() {
			return apiAccess.validateConsumer();
		}

		@Override
		public StringMap getAttributes() {
			// The attribute map is returned directly from the wrapped object with no read-only
			// wrapper added here, unlike setAttribute and setAttributes, which throw.
			return apiAccess.getAttributes();
		}

		@Override
		public <T> T getAttribute(Class<T> type, String name, T defaultValue) {
			// Typed lookups with and without a default value all defer to the wrapped object's own
			// conversion and fallback rules.
			return apiAccess.getAttribute(type, name, defaultValue);
		}

		@Override
		public <T> T getAttribute(Class<T> type, String name) {
			return apiAccess.getAttribute(type, name);
		}

		@Override
		public String getAttribute(String name, String defaultValue) {
			return apiAccess.getAttribute(name, defaultValue);
		}

		@Override
		public String getAttribute(String name) {
			return apiAccess.getAttribute(name);
		}

		@Override
		public ApiAccess setAttribute(String name, String value) {
			throw UOE;
		}

		@Override
		public ApiAccess setAttributes(StringMap attributes) {
			throw UOE;
		}
		
	}
	
	// -- ApiHeaderName --
	
	static final class UnmodifiableApiHeaderName extends ApiHeaderName {
		
		private static final long serialVersionUID = -7628487305484725930L;
		
		/**
		 * Wrapped header-name object; every read comes from here.
		 */
		private final ApiHeaderName apiHeaderName;
		
		UnmodifiableApiHeaderName(ApiHeaderName apiHeaderName) {
			this.apiHeaderName = ObjectHelper.useOrDefault(apiHeaderName, () -> new ApiHeaderName());
		}

		@Override
		public String getAppId() {
			return apiHeaderName.getAppId();
		}

		@Override
		public String getData() {
			return apiHeaderName.getData();
		}

		@Override
		public String getFrom() {
			return apiHeaderName.getFrom();
		}

		@Override
		public String getSignature() {
			return apiHeaderName.getSignature();
		}

		@Override
		public String getTimestamp() {
			return apiHeaderName.getTimestamp();
		}

		@Override
		public String getToken() {
			return apiHeaderName.getToken();
		}

		@Override
		public String getAuth() {
			return apiHeaderName.getAuth();
		}

		@Override
		public String getType() {
			return apiHeaderName.getType();
		}

		@Override
		public String getZoneOffset() {
			return apiHeaderName.getZoneOffset();
		}

		/**
		 * All nine name setters throw the shared exception, so the header names seen through this
		 * view come only from the wrapped object.
		 */
		@Override
		public ApiHeaderName setToken(String token) {
			throw UOE;
		}

		@Override
		public ApiHeaderName setAuth(String auth) {
			throw UOE;
		}

		@Override
		public ApiHeaderName setType(String type) {
			throw UOE;
		}

		@Override
		public ApiHeaderName setSignature(String signature) {
			throw UOE;
		}

		@Override
		public ApiHeaderName setTimestamp(String timestamp) {
			throw UOE;
		}

		@Override
		public ApiHeaderName setZoneOffset(String zoneOffset) {
			throw UOE;
		}

		@Override
		public ApiHeaderName setFrom(String from) {
			throw UOE;
		}

		@Override
		public ApiHeaderName setData(String data) {
			throw UOE;
		}

		@Override
		public ApiHeaderName setAppId(String appId) {
			throw UOE;
		}

		/**
		 * Hashes like the wrapped object, so a wrapper and its delegate land in the same hash
		 * bucket.
		 */
		@Override
		public int hashCode() {
			return this.apiHeaderName.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// True for the wrapper itself, otherwise the wrapped object's equals decides with obj
			// unchanged; for example, wrapping n gives equals(n) == true whenever n.equals(n).
			return obj == this || this.apiHeaderName.equals(obj);
		}

		@Override
		public String toString() {
			// Text form is the wrapped object's, so logs cannot tell a wrapper from its delegate.
			return this.apiHeaderName.toString();
		}
		
	}
	
	// -- ApiHeaderValue --
	
	static final class UnmodifiableApiHeaderValue extends ApiHeaderValue {
		
		private static final long serialVersionUID = -5277754819533895910L;
		
		/**
		 * Wrapped header-value object; getters, hashCode, equals and toString all forward to it.
		 */
		private final ApiHeaderValue apiHeaderValue;
		
		UnmodifiableApiHeaderValue(ApiHeaderValue apiHeaderValue) {
			this.apiHeaderValue = ObjectHelper.useOrDefault(apiHeaderValue, () -> new ApiHeaderValue());
		}

		@Override
		public String getAppId() {
			return apiHeaderValue.getAppId();
		}

		@Override
		public String getAuth() {
			return apiHeaderValue.getAuth();
		}

		@Override
		public String getData() {
			return apiHeaderValue.getData();
		}

		@Override
		public String getFrom() {
			return apiHeaderValue.getFrom();
		}

		@Override
		public String getSignature() {
			return apiHeaderValue.getSignature();
		}

		/**
		 * The timestamp and zone offset are typed values here (Long and ZoneOffset), unlike the
		 * string header names in the name wrapper.
		 */
		@Override
		public Long getTimestamp() {
			return apiHeaderValue.getTimestamp();
		}

		@Override
		public String getToken() {
			return apiHeaderValue.getToken();
		}

		@Override
		public String getType() {
			return apiHeaderValue.getType();
		}

		@Override
		public ZoneOffset getZoneOffset() {
			return apiHeaderValue.getZoneOffset();
		}
		
		@Override
		public ApiHeaderName getApiHeaderName() {
			// The nested names object is returned as the wrapped object holds it; it is not
			// wrapped in UnmodifiableApiHeaderName here.
			return apiHeaderValue.getApiHeaderName();
		}
		
		@Override
		public ApiHeaderValue setToken(String token) {
			throw UOE;
		}

		@Override
		public ApiHeaderValue setAuth(String auth) {
			throw UOE;
		}

		@Override
		public ApiHeaderValue setType(String type) {
			throw UOE;
		}

		@Override
		public ApiHeaderValue setSignature(String signature) {
			throw UOE;
		}

		@Override
		public ApiHeaderValue setTimestamp(Long timestamp) {
			throw UOE;
		}

		@Override
		public ApiHeaderValue setZoneOffset(ZoneOffset zoneOffset) {
			throw UOE;
		}

		@Override
		public ApiHeaderValue setFrom(String from) {
			throw UOE;
		}

		@Override
		public ApiHeaderValue setData(String data) {
			throw UOE;
		}

		@Override
		public ApiHeaderValue setAppId(String appId) {
			throw UOE;
		}
		
		/**
		 * Replacing the nested names object is blocked like every other setter.
		 */
		@Override
		public ApiHeaderValue setApiHeaderName(ApiHeaderName names) {
			throw UOE;
		}
		
		@Override
		public int hashCode() {
			return this.apiHeaderValue.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// Same rule as the other wrappers: identity first, then the wrapped object's equals on
			// the unchanged argument.
			return obj == this || this.apiHeaderValue.equals(obj);
		}

		@Override
		public String toString() {
			return this.apiHeaderValue.toString();
		}	
		
	}
	
	// -- ApiJwtParam --
	
	static final class UnmodifiableApiJwtParam extends ApiJwtParam {
		
		private static final long serialVersionUID = -2196349601298230407L;
		
		/**
		 * Wrapped JWT parameters; the secret, digest and expiry are read only through it.
		 */
		private final ApiJwtParam apiJwtParam;
		
		UnmodifiableApiJwtParam(ApiJwtParam apiJwtParam) {
			this.apiJwtParam = ObjectHelper.useOrDefault(apiJwtParam, () -> new ApiJwtParam());
		}

		@Override
		public String getDigest() {
			return apiJwtParam.getDigest();
		}

		@Override
		public TimeValue getExpiry() {
			// The TimeValue comes straight from the wrapped object; this view does not copy or
			// wrap it.
			return apiJwtParam.getExpiry();
		}

		@Override
		public String getSecret() {
			return apiJwtParam.getSecret();
		}

		/**
		 * The secret, digest and expiry setters all throw, so the JWT settings seen through this
		 * view cannot be changed by holders of the view.
		 */
		@Override
		public ApiJwtParam setSecret(String secret) {
			throw UOE;
		}

		@Override
		public ApiJwtParam setDigest(String digest) {
			throw UOE;
		}

		@Override
		public ApiJwtParam setExpiry(TimeValue expiry) {
			throw UOE;
		}
		
		@Override
		public int hashCode() {
			return this.apiJwtParam.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			return obj == this || this.apiJwtParam.equals(obj);
		}

		@Override
		public String toString() {
			return this.apiJwtParam.toString();
		}	
		
	}
	
	// -- ApiRedisExpiry --
	
	static final class UnmodifiableApiRedisExpiry extends ApiRedisExpiry {
		
		private static final long serialVersionUID = 192726224149427958L;
		
		/**
		 * Wrapped expiry settings; the four Long durations and their TimeUnit come from this
		 * object.
		 */
		private final ApiRedisExpiry apiRedisExpiry;
		
		UnmodifiableApiRedisExpiry(ApiRedisExpiry apiRedisExpiry) {
			this.apiRedisExpiry = ObjectHelper.useOrDefault(apiRedisExpiry, () -> new ApiRedisExpiry());
		}

		@Override
		public Long getAccessNull() {
			return apiRedisExpiry.getAccessNull();
		}

		@Override
		public Long getAccessObject() {
			return apiRedisExpiry.getAccessObject();
		}

		@Override
		public Long getConsumerNull() {
			return apiRedisExpiry.getConsumerNull();
		}

		@Override
		public Long getConsumerObject() {
			return apiRedisExpiry.getConsumerObject();
		}

		@Override
		public TimeUnit getUnit() {
			// The unit applies to all four Long values read above, so callers pair each value with
			// this unit.
			return apiRedisExpiry.getUnit();
		}

		/**
		 * Changing the unit is blocked along with the values, so the two cannot drift apart
		 * through this view.
		 */
		@Override
		public ApiRedisExpiry setUnit(TimeUnit unit) {
			throw UOE;
		}

		@Override
		public ApiRedisExpiry setAccessNull(Long accessNull) {
			throw UOE;
		}

		@Override
		public ApiRedisExpiry setAccessObject(Long accessObject) {
			throw UOE;
		}

		@Override
		public ApiRedisExpiry setConsumerNull(Long consumerNull) {
			throw UOE;
		}

		@Override
		public ApiRedisExpiry setConsumerObject(Long consumerObject) {
			throw UOE;
		}
		
		@Override
		public int hashCode() {
			return this.apiRedisExpiry.hashCode();
		}

		@Override
		public boolean equals(Object obj) {
			// Identity, then delegation, as in the other wrappers.
			return obj == this || this.apiRedisExpiry.equals(obj);
		}

		@Override
		public String toString() {
			return this.apiRedisExpiry.toString();
		}
		
	}
	
}

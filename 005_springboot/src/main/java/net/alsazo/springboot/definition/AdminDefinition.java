/*
 * Holds administration settings in three nested sections, Handler, Credential and Security, each
 * reached through a field of the outer object. Every setter in each class here stores its argument
 * and returns the same instance, so a whole definition can be built in one chained expression,
 * while Lombok generates a getter per field. No field has an initial value, so each setting, and
 * each section itself, stays null until set, and readers must treat null as not configured. The
 * only logic is Credential.addUser, which creates the user list on first use.
 */
package net.alsazo.springboot.definition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StorageKeyParam;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.security.SecurityUser;

public class AdminDefinition implements Serializable {
	
	/**
	 * With the serialization ID fixed by hand, adding or removing fields does not change it, so
	 * compatibility of previously serialized objects has to be judged by whoever edits the fields.
	 */
	private static final long serialVersionUID = -4746603479640009962L;

	@Getter
	private Handler handler;
	
	@Getter
	private Credential credential;
	
	@Getter
	private Security security;
	
	public AdminDefinition setHandler(Handler handler) {
		this.handler = handler;
		return this;
	}
	
	public AdminDefinition setCredential(Credential credential) {
		this.credential = credential;
		return this;
	}
	
	public AdminDefinition setSecurity(Security security) {
		this.security = security;
		return this;
	}
	
	/**
	 * Four string paths or locations, a cache max-age as a TimeValue, two Boolean web switches and
	 * a storage key parameter. The Boolean wrappers allow null, which stays distinct from false.
	 */
	public static class Handler implements Serializable {
		
		private static final long serialVersionUID = 4662104995966920749L;
		
		@Getter
		private String configurationFile;
		
		@Getter
		private String apiPath;
		
		@Getter
		private String webPath;
		
		@Getter
		private String webLocation;
		
		@Getter
		private TimeValue webCacheMaxAge;
		
		@Getter
		private Boolean webResourceChain;
		
		@Getter
		private Boolean webEnabled;
		
		@Getter
		private StorageKeyParam storageKeyParam;
		
		public Handler setConfigurationFile(String configurationFile) {
			this.configurationFile = configurationFile;
			return this;
		}
		
		public Handler setApiPath(String apiPath) {
			this.apiPath = apiPath;
			return this;
		}
		
		public Handler setWebPath(String webPath) {
			this.webPath = webPath;
			return this;
		}
		
		public Handler setWebLocation(String webLocation) {
			this.webLocation = webLocation;
			return this;
		}
				
		public Handler setWebCacheMaxAge(TimeValue webCacheMaxAge) {
			this.webCacheMaxAge = webCacheMaxAge;
			return this;
		}

		public Handler setWebResourceChain(Boolean webResourceChain) {
			this.webResourceChain = webResourceChain;
			return this;
		}

		public Handler setWebEnabled(Boolean webEnabled) {
			this.webEnabled = webEnabled;
			return this;
		}
		
		public Handler setStorageKeyParam(StorageKeyParam storageKeyParam) {
			this.storageKeyParam = storageKeyParam;
			return this;
		}
		
	}
	
	/**
	 * A local-memory flag, a credential file path, a password type name, expiry and check interval
	 * as TimeValue, an inline user list and a storage key parameter.
	 */
	public static class Credential implements Serializable {
		
		private static final long serialVersionUID = -269403233610873327L;
		
		@Getter
		private Boolean useLocalMemory;
		
		@Getter
		private String credentialFile;
		
		@Getter
		private String passwordType;
		
		@Getter
		private TimeValue expiry;
		
		/**
		 * Null until setUsers or addUser runs. setUsers keeps the list reference it is given
		 * rather than a copy, so later changes the caller makes to that list show up here.
		 */
		@Getter
		private List<SecurityUser> users;
		
		@Getter
		private TimeValue checkInterval;
		
		@Getter
		private StorageKeyParam storageKeyParam;
		
		public Credential setUseLocalMemory(Boolean useLocalMemory) {
			this.useLocalMemory = useLocalMemory;
			return this;
		}
		
		public Credential setCredentialFile(String credentialFile) {
			this.credentialFile = credentialFile;
			return this;
		}
		
		public Credential setPasswordType(String passwordType) {
			this.passwordType = passwordType;
			return this;
		}
		
		public Credential setExpiry(TimeValue expiry) {
			this.expiry = expiry;
			return this;
		}
		
		public Credential setUsers(List<SecurityUser> users) {
			this.users = users;
			return this;
		}
		
		/**
		 * A null user is skipped and the instance is returned unchanged. Otherwise the field is
		 * replaced by what ObjectHelper.useOrDefault yields for the current list, with
		 * ArrayList::new as the fallback supplier, and the user is appended; duplicates are not
		 * checked, so adding the same user twice stores it twice.
		 */
		public Credential addUser(SecurityUser user) {
			if (user != null) {
				this.users = ObjectHelper.useOrDefault(this.users, ArrayList::new);
				this.users.add(user);
			}
			return this;
		}
		
		public Credential setCheckInterval(TimeValue checkInterval) {
			this.checkInterval = checkInterval;
			return this;
		}
		
		public Credential setStorageKeyParam(StorageKeyParam storageKeyParam) {
			this.storageKeyParam = storageKeyParam;
			return this;
		}
				
	}
	
	/**
	 * Basic-auth switch with its realm string, two Boolean flags for remote host and user agent,
	 * and a header key name. Nothing ties realm to useBasicAuth; either may be set without the
	 * other.
	 */
	public static class Security implements Serializable {
		
		private static final long serialVersionUID = -4511449546044216972L;
		
		@Getter
		private Boolean useBasicAuth;
		
		@Getter
		private String realm;
		
		@Getter
		private Boolean enableRemoteHost;
		
		@Getter
		private Boolean enableUserAgent;
		
		@Getter
		private String headerKey;
		
		public Security setUseBasicAuth(Boolean useBasicAuth) {
			this.useBasicAuth = useBasicAuth;
			return this;
		}
		
		public Security setRealm(String realm) {
			this.realm = realm;
			return this;
		}
		
		public Security setEnableRemoteHost(Boolean enableRemoteHost) {
			this.enableRemoteHost = enableRemoteHost;
			return this;
		}
		
		public Security setEnableUserAgent(Boolean enableUserAgent) {
			this.enableUserAgent = enableUserAgent;
			return this;
		}
		
		public Security setHeaderKey(String headerKey) {
			this.headerKey = headerKey;
			return this;
		}
		
	}
	
}

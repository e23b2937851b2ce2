package net.alsazo.springboot.security;

import java.io.Serializable;

import lombok.Getter;
import lombok.experimental.Accessors;

import net.alsazo.springboot.object.AttributeBase;
import net.alsazo.springboot.object.StringSet;

/**
 * User checked by a SecurityCredential: username, password, role and the hosts it may come from
 * (empty means any host). Other data goes through AttributeBase.
 */
@Getter
@Accessors(chain = true)
public class SecurityUser extends AttributeBase<SecurityUser> {

	private static final long serialVersionUID = 2176414896253317207L;

	// ATTRIBUTE
	public static final class Attribute implements Serializable {
		
		private static final long serialVersionUID = -1925476410447329311L;
		private static final Attribute instance = new Attribute();
		
		/**
		 * Attribute name keys for the host and agent of the login.
		 */
		public static final String HOST  = "host";
		public static final String AGENT = "agent";
		
		private Attribute() {
			// Nothing
		}
		
		public static Attribute getInstance() {
			return instance;
		}
	}
	
	// PARAMETER
	public static final class Parameter implements Serializable {
		
		private static final long serialVersionUID = 4760953102284739218L;
		private static final Parameter instance = new Parameter();
		
		/**
		 * Keys of the MapStringObject handed to a SecurityCredential.
		 */
		public static final String AUTHORIZATION = "authorization";
		public static final String USERNAME      = "username";
		public static final String PASSWORD      = "password";
		public static final String HOST          = "host";
		public static final String AGENT         = "agent";
		public static final String EXPIRY        = "expiry";
		public static final String USER          = "user";
		
		private Parameter() {
			// Nothing
		}
		
		public static Parameter getInstance() {
			return instance;
		}
	}
	
	private String username;
	private String password;
	private String role;
	private StringSet hosts;
	
	public SecurityUser setUsername(String username) {
		this.username = username;
		return this;
	}
	
	public SecurityUser setPassword(String password) {
		this.password = password;
		return this;
	}
	
	public SecurityUser setRole(String role) {
		this.role = role;
		return this;
	}
	
	public SecurityUser setHosts(StringSet hosts) {
		this.hosts = hosts;
		return this;
	}
	
	@Override
	protected SecurityUser self() {
		return this;
	}
	
}

package net.alsazo.springboot.security;

import net.alsazo.springboot.object.MapStringObject;

/**
 * Checks and keeps logged-in users. The parameter keys are those of SecurityUser.Parameter:
 * authorization, username, password, host, agent, expiry, user.
 */
public interface SecurityCredential {
	
	/**
	 * True when the authorization is known or the username and password log in.
	 */
	boolean isValidCredential(MapStringObject parameter);
	
	/**
	 * Logs the user in and keeps it under its authorization; false when refused.
	 */
	boolean registerUser(MapStringObject parameter);
	
	/**
	 * Drops the login kept under the authorization.
	 */
	void invalidate(MapStringObject parameter);
	
	/**
	 * The user kept under the authorization, or null.
	 */
	SecurityUser getSecurityUser(MapStringObject parameter);

}

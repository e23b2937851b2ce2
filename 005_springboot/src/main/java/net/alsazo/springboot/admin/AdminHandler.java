/*
 * Declares the contract an admin component exposes: its API and web paths and static-resource
 * settings, the AdminProperties it reads, redirect resolution from a credential, an instance code
 * and request headers, a path test, and a token-to-user lookup.
 */
package net.alsazo.springboot.admin;

import java.util.List;
import java.util.Map;

import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.security.SecurityCredential;
import net.alsazo.springboot.security.SecurityUser;

public interface AdminHandler {
	
	public String getApiPath();
	
	public String getWebPath();
	
	public String getWebLocation();
	
	public TimeValue getWebCacheMaxAge();
	
	public boolean isWebResourceChain();
	
	public boolean isWebEnabled();
	
	public AdminProperties getProperties();
	
	public String getRedirect(SecurityCredential credential, String instanceCode, Map<String, List<String>> headers, String notfound);
	
	public boolean isAdminPath(String uri);
	
	/**
	 * Declared to throw Exception, so every caller must catch or rethrow any checked failure from
	 * resolving the token.
	 */
	public SecurityUser getSecurityUser(String token) throws Exception;
	
}

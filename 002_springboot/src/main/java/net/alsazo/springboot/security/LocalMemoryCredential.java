/*
 * Authenticates users against an in-process account list and keeps login sessions, keyed by an
 * authorization token, in a MemoryCacheHandler with per-entry expiry. afterPropertiesSet fills
 * defaults and builds the cache; onConfigureBean then runs the first reload and marks the bean
 * configured, and the public credential methods check that flag first. A reload takes users,
 * password type and expiry from the credential file when one is set, otherwise from the bean
 * properties, and publishes them through one Configuration object. A login checks the host list
 * and the password by the configured scheme, then caches the user under the token.
 */
package net.alsazo.springboot.security;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.cache.MemoryCacheHandler;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.mindrot.jbcrypt.BCrypt;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class LocalMemoryCredential implements SecurityCredential, InitMapper, InitializingBean, BeanReload, BeanShutdown, BeanConfigure {
	
	// Settings read on the login path. onReloadBean assigns all three fields only after the whole
	// user list has passed its checks.
	private static final class Configuration {
		
		private String passwordType;
		private TimeValue expiry;
		private volatile MapStringObject users;
		
	}

	private final Configuration configuration = new Configuration();
	
	private boolean configured = false;
	// lock guards only the isLocked flag. A reload that finds the flag set returns false at once
	// instead of waiting, so two reloads never overlap.
	private Object lock = new Object();
	private boolean isLocked = false;

	private MemoryCacheHandler memoryCacheHandler;
	
	private BinarySerializer binarySerializer;
	
	private String credentialFile;
	private Collection<SecurityUser> users;
	private String passwordType;
	private TimeValue expiry;
	private TimeValue checkInterval;
	
	public LocalMemoryCredential setCredentialFile(String credentialFile) {
		this.credentialFile = credentialFile;
		return this;
	}
	
	public LocalMemoryCredential setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	public LocalMemoryCredential setUsers(Collection<SecurityUser> users) {
		this.users = users;
		return this;
	}
	
	public LocalMemoryCredential setPasswordType(String passwordType) {
		this.passwordType = passwordType;
		return this;
	}
	
	public LocalMemoryCredential setExpiry(TimeValue expiry) {
		this.expiry = expiry;
		return this;
	}
	
	public LocalMemoryCredential setCheckInterval(TimeValue checkInterval) {
		this.checkInterval = checkInterval;
		return this;
	}

	// Must run before onConfigureBean, because the reload needs the cache handler built here and a
	// non-null, trimmed credentialFile. A missing or non-positive expiry becomes 30 minutes.
	@Override
	public void afterPropertiesSet() throws Exception {
		binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer);
		users = ObjectHelper.useOrDefault(users, LinkedHashSet::new);
		credentialFile = ObjectHelper.useOrDefault(credentialFile, "").trim();
		if (!TimeValue.isGreaterThanZero(expiry)) {
			expiry = TimeValue.of(TimeUnit.MINUTES, 30L);
		}
		memoryCacheHandler = new MemoryCacheHandler().setBinarySerializer(binarySerializer).setExpiryCheckInterval(checkInterval);
		memoryCacheHandler.afterPropertiesSet();
	}

	@Override
	public void onInitMapper() throws Exception {
		MemoryCredential0.onInitMapper();
	}

	@Override
	public void onShutdownBean() {
		if (memoryCacheHandler != null) {
			memoryCacheHandler.onShutdownBean();
		}
	}
	
	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		onReloadBean();
		this.configured = true;
	}

	@Override
	public boolean isBeanConfigured() { 
		return configured;
	}
	
	// Returns false and changes nothing while another reload holds the flag; returns true once the
	// new settings are in place.
	@Override
	public boolean onReloadBean() throws Exception {
		synchronized (lock) {
			if (this.isLocked) return false;
			this.isLocked = true;
		}
		try {
			// Clearing first drops every cached session, so users log in again under the new
			// settings. This happens even when the checks below then throw.
			memoryCacheHandler.clear();
			List<SecurityUser> userList;
			TimeValue newExpiry;
			String newPasswordType;
			// Each of users, expiry and passwordType comes from the file only when that key is
			// present; a missing key falls back to the matching bean property.
			if (!credentialFile.isEmpty()) {
				DataMapper dataMapper = FrameworkHelper.defaultDataMapper();
				JsonNode node = FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(credentialFile), JsonNode.class);
				userList = ObjectHelper.callOrElse(
					node.has("users"),
					() -> (List<SecurityUser>)dataMapper.copy(node.get("users"), SecurityUserList.TypeRef),
					() -> new ArrayList<>(users)
				);
				newExpiry = ObjectHelper.callOrElse(node.has("expiry"), () -> (TimeValue)dataMapper.copy(node.get("expiry"), TimeValue.class), () -> expiry);
				newPasswordType = ObjectHelper.callOrElse(node.has("passwordType"), () -> node.get("passwordType").asText(), () -> passwordType);
			}
			else {
				userList = new ArrayList<>(users);
				newExpiry = expiry;
				newPasswordType = this.passwordType;
			}
			// Normalizes the scheme so that "BCrypt " and "bcrypt" pick the same branch in
			// registerUser. Null becomes the empty type, which means plain comparison.
			newPasswordType = newPasswordType != null ? newPasswordType.trim().toLowerCase() : "";
			if (!TimeValue.isGreaterThanZero(newExpiry)) {
				newExpiry = TimeValue.of(TimeUnit.MINUTES, 30L);
			}
			// A blank username or password throws here, before any configuration field changes, so
			// a failed reload keeps the previous users in effect.
			MapStringObject userMap = new MapStringObject();
			for (SecurityUser user : userList) {
				MemoryCredential0.checkNotEmpty("username", user.getUsername());
				MemoryCredential0.checkNotEmpty("password", user.getPassword());
				StringSet hosts = ObjectHelper.useOrDefault(user.getHosts(), StringSet::new);
				// A "*" entry means any host. It is stored as an empty set, which the login checks
				// treat as unrestricted.
				if (hosts.contains("*")) hosts.clear();
				user.setHosts(hosts);
				user.setAttributes(ObjectHelper.useOrDefault(user.getAttributes(), StringMap::new));
				userMap.put(user.getUsername(), user);
			}
			configuration.passwordType = newPasswordType;
			configuration.expiry = newExpiry;
			configuration.users = userMap;
		} finally {
			synchronized (lock) {
				this.isLocked = false;
			}
		}
		return true;
	}
	
	// A session cached under the token comes first: it is valid when its host list is empty or
	// contains the caller's host. With no session, a request that also carries a username and
	// password becomes a login through registerUser, which then requires a non-empty
	// authorization.
	@Override
	public boolean isValidCredential(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		String authorization = parameter.getValue("authorization", "");
		SecurityUser securityUser = memoryCacheHandler.get(SecurityUser.class, authorization);
		if (securityUser != null) {
			StringSet hosts = securityUser.getHosts();
			if (hosts == null || hosts.isEmpty()) {
				return true;
			}
			String host = parameter.getValue("host", "");
			return hosts.contains(host);
		}
		String username = parameter.getValue("username", "");
		String password = parameter.getValue("password", "");
		return (username.isEmpty() || password.isEmpty()) ? false : registerUser(parameter);
	}

	@Override
	public boolean registerUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		String authorization = parameter.getValue("authorization", "");
		MemoryCredential0.checkNotEmpty("authorization", authorization);
		
		TimeValue resolvedExpiry = parameter.getValue("expiry");
		// A per-call expiry is used only when it is positive; otherwise the configured one
		// applies, 30 minutes by default.
		resolvedExpiry = ObjectHelper.useOrElse(TimeValue.isGreaterThanZero(resolvedExpiry), resolvedExpiry, configuration.expiry);
		
		// A ready-made user is cached as it is, with no password or host check.
		SecurityUser securityUser = (SecurityUser) parameter.getValue("user");
		if (securityUser != null) {
			memoryCacheHandler.put(SecurityUser.class, authorization, securityUser);
			memoryCacheHandler.expire(authorization, resolvedExpiry);
			return true;
		}
		String username = parameter.getValue("username", "");
		MemoryCredential0.checkNotEmpty("username", username);
		String password = parameter.getValue("password", "");
		MemoryCredential0.checkNotEmpty("password", password);
		securityUser = (SecurityUser)configuration.users.getValue(username);
		if (securityUser == null) { 
			return false; 
		}
		// An empty host list allows any host. Otherwise the caller's host must be listed: hosts
		// {"hostA"} reject host "hostB".
		StringSet hosts = securityUser.getHosts();
		if (hosts != null && !hosts.isEmpty()) {
			String host = parameter.getValue("host", "");
			if (!hosts.contains(host)) { 
				return false; 
			}
		}
		
		String passType = configuration.passwordType != null ? configuration.passwordType : "";
		SecurityUser storedUser = securityUser;
		// "bcrypt" checks the password against the stored hash with BCrypt. A type starting with
		// "sha" or "md", such as "sha-256" or "md5", digests the given password and compares the
		// result with the stored value. Any other type, including the empty one, compares the
		// plain strings.
		boolean valid = ObjectHelper.callOrElse(
			"bcrypt".equals(passType),
			() -> BCrypt.checkpw(password, storedUser.getPassword()),
			() -> 
			ObjectHelper.callOrElse(
				passType.startsWith("sha") || passType.startsWith("md"), 
				() -> {
					String hash = FrameworkHelper.digest(passType, password);
					return matches(storedUser.getPassword(), hash);
				}, 
				() -> matches(password, storedUser.getPassword())
			)
		);
		if (valid) {
			DataMapper dataMapper = FrameworkHelper.defaultDataMapper();
			// The instance returned by convert, not the one held in configuration.users, receives
			// this login's host and agent and is cached under the token with the resolved expiry.
			securityUser = dataMapper.convert(securityUser, SecurityUser.class);
			securityUser.setAttribute(SecurityUser.Attribute.HOST, parameter.getValue("host", ""));
			securityUser.setAttribute(SecurityUser.Attribute.AGENT, parameter.getValue("agent", ""));
			memoryCacheHandler.put(SecurityUser.class, authorization, securityUser);
			memoryCacheHandler.expire(authorization, resolvedExpiry);
		}
		return valid;
	}

	// Null on either side fails. Otherwise the UTF-8 bytes are compared with
	// MessageDigest.isEqual, whose running time does not depend on where inputs of equal length
	// first differ.
	private static boolean matches(String expected, String actual) {
		if (expected == null || actual == null) {
			return false;
		}
		return MessageDigest.isEqual(
			expected.getBytes(StandardCharsets.UTF_8),
			actual.getBytes(StandardCharsets.UTF_8)
		);
	}

	// A blank token throws "authorization required"; otherwise the session cached for it, if any,
	// is removed.
	@Override
	public void invalidate(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		String authorization = parameter.getValue("authorization", "");
		ErrorHelper.throwBlank(
			authorization, 
			() -> StringHelper.format("{} required", new Object[] { "authorization" })
		);
		memoryCacheHandler.delete(authorization);
	}

	// Returns the session user stored by registerUser; a blank token throws before the lookup.
	@Override
	public SecurityUser getSecurityUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		String authorization = parameter.getValue("authorization", "");
		ErrorHelper.throwBlank(
			authorization, 
			() -> StringHelper.format("{} required", new Object[] { "authorization" })
		);
		return memoryCacheHandler.get(SecurityUser.class, authorization);
	}
	
}

/*
 * Keeps accounts and login sessions in Redis under keys that share a prefix built in
 * onConfigureBean, so every instance using that prefix sees the same users and tokens. The
 * instance methods only check that the bean is configured, then hand the shared Configuration to
 * static methods that do all Redis reads and writes. A reload takes a Redis lock, reads users from
 * the credential file or the bean properties, and rewrites the account keys. Each login session is
 * a separate key whose Redis expiry is the session lifetime. afterPropertiesSet must run first,
 * since it sets the template and serializer the static methods use.
 */
package net.alsazo.springboot.security;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanReload;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisHelper;
import net.alsazo.springboot.redis.RedisParam;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.mindrot.jbcrypt.BCrypt;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

/**
 * Redis-backed credential store. Settings and users go into a configuration object that
 * the static members below work on.
 */
public class RedisMemoryCredential implements SecurityCredential, InitMapper, InitializingBean, BeanReload, BeanConfigure  {
	
	private final Configuration configuration = new Configuration();
	
	private boolean configured = false;
	
	private BinarySerializer binarySerializer;
	
	private String credentialFile;
	private Collection<SecurityUser> users;
	private String passwordType;
	/**
	 * Supplies the RedisTemplate and the input for the key prefix. afterPropertiesSet creates a
	 * default when none is set, and fails if there is still no template.
	 */
	private RedisParam<String, byte[]> redisParam;
	private TimeValue expiry;
	
	public RedisMemoryCredential setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}
	
	public RedisMemoryCredential setCredentialFile(String credentialFile) {
		this.credentialFile = credentialFile;
		return this;
	}
	
	public RedisMemoryCredential setUsers(Collection<SecurityUser> users) {
		this.users = users;
		return this;
	}
	
	public RedisMemoryCredential setPasswordType(String passwordType) {
		this.passwordType = passwordType;
		return this;
	}
	
	public RedisMemoryCredential setRedisParam(RedisParam<String, byte[]> redisParam) {
		this.redisParam = redisParam;
		return this;
	}
	
	public RedisMemoryCredential setExpiry(TimeValue expiry) {
		this.expiry = expiry;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		redisParam = ObjectHelper.useOrDefault(this.redisParam, RedisParam::new);
		redisParam.prepareDefault();
		ErrorHelper.throwNull(
			redisParam.getRedisTemplate(), 
			() -> "redisParam.redisTemplate required" 
		);
		binarySerializer = ObjectHelper.useOrDefault(
			binarySerializer, 
			FrameworkHelper::defaultBinarySerializer
		);
		users = ObjectHelper.useOrDefault(this.users, LinkedHashSet::new);
		credentialFile = ObjectHelper.useOrDefault(this.credentialFile, "").trim();
		// Kept non-null because onReloadBean trims the type without a null check when no file
		// value replaces it.
		passwordType = ObjectHelper.useOrDefault(this.passwordType, "");
		
		expiry = ObjectHelper.useOrElse(
			TimeValue.isGreaterThanZero(expiry), 
			expiry,
			() -> TimeValue.of(TimeUnit.MINUTES, 30L)
		);
		
		// Copies what the static methods need into configuration. redisPrefix is still unset at
		// this point and gets its value only in onConfigureBean.
		this.configuration.binarySerializer = binarySerializer;
		this.configuration.redisTemplate = redisParam.getRedisTemplate();
	}

	@Override
	public void onInitMapper() throws Exception {
		MemoryCredential0.onInitMapper();
	}

	@Override
	public void onConfigureBean(ApplicationContext applicationContext) throws Exception {
		// The prefix must exist before the reload, because the lock, account and user keys are all
		// built from it.
		this.configuration.redisPrefix = FrameworkHelper.createStorageKeyPrefix(this.redisParam, applicationContext);
		onReloadBean();
		this.configured = true;
	}
	
	@Override
	public boolean isBeanConfigured() { 
		return this.configured;
	}
	
	@Override
	public boolean onReloadBean() throws Exception {
		// Returns false when RedisHelper cannot take the lock key, leaving the stored accounts as
		// they are.
		if (!lock(this.configuration)) {
			return false;
		}
		try {
			List<SecurityUser> userList;
			if (!credentialFile.isEmpty()) {
				DataMapper mapper = FrameworkHelper.defaultDataMapper();
				JsonNode node = FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(credentialFile), JsonNode.class);
				userList = ObjectHelper.callOrElse(
					node.has("users"),
					() -> (List<SecurityUser>)mapper.copy(node.get("users"), SecurityUserList.TypeRef),
					() -> new ArrayList<>(users)
				);
				// Each file key overrides only its own setting; a missing key falls back to the
				// matching bean property.
				this.configuration.expiry = ObjectHelper.callOrElse(node.has("expiry"), () -> (TimeValue)mapper.copy(node.get("expiry"), TimeValue.class), () -> expiry);
				this.configuration.passwordType = ObjectHelper.callOrElse(node.has("passwordType"), () -> node.get("passwordType").asText(), () -> passwordType);
			}
			else {
				userList = new ArrayList<>(users);
				this.configuration.expiry = this.expiry;
				this.configuration.passwordType = this.passwordType;
			}
			this.configuration.passwordType = this.configuration.passwordType.trim().toLowerCase();
			if (!TimeValue.isGreaterThanZero(this.configuration.expiry)) {
				this.configuration.expiry = TimeValue.of(TimeUnit.MINUTES, 30L);
			}
			// Session keys under AUTH are not touched, so tokens issued before a reload stay valid
			// until their own expiry.
			setUsers(this.configuration, userList);
		} finally {
			// Released in finally, so a reload that throws does not leave the lock key held.
			unlock(this.configuration);
		}
		return true;
	}

	@Override
	public boolean isValidCredential(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return isValidCredential(this.configuration, parameter);
	}

	@Override
	public boolean registerUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return registerUser(this.configuration, parameter);
	}

	@Override
	public void invalidate(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		invalidate(this.configuration, parameter);
	}

	@Override
	public SecurityUser getSecurityUser(MapStringObject parameter) {
		BeanConfigure.checkBeanConfigure(this);
		return getSecurityUser(this.configuration, parameter);
	}

	/**
	 * Shared state for every static method, one instance per bean, written by afterPropertiesSet,
	 * onConfigureBean and onReloadBean.
	 */
	final static class Configuration {
		BinarySerializer 					binarySerializer;
		RedisTemplate<String, byte[]> 		redisTemplate;
		String 								passwordType;
		String 								redisPrefix;
		TimeValue 							expiry;
	}
	
	
	/**
	 * Key layout under the prefix: LOCK for the reload lock, ACCOUNTS for the serialized list of
	 * user keys, USER-<username> for each account and AUTH-<token> for each session. With prefix
	 * "app:" and user "admin", the account key is "app:USER-admin".
	 */
	final static class Keys {
		private Keys() {}
		static String lock(String prefix) {
			return prefix + "LOCK";
		}
		static String accounts(String prefix) {
			return prefix + "ACCOUNTS";
		}
		static String user(String prefix, String username) {
			return prefix + "USER-" + username;
		}
		static String auth(String prefix, String authorization) {
			return prefix + "AUTH-" + authorization;
		}
	}
	
	
	/**
	 * synchronized on the class, so within one JVM only one caller at a time asks RedisHelper for
	 * the lock, whatever bean it belongs to.
	 */
	static synchronized boolean lock(Configuration configuration)  {
		String key = Keys.lock(configuration.redisPrefix);
		return RedisHelper.ListValueBytes.lock(configuration.redisTemplate, key);
	}
	
	static void unlock(Configuration configuration) {
		String key = Keys.lock(configuration.redisPrefix);
		RedisHelper.ListValueBytes.unlock(configuration.redisTemplate, key);
	}
	
	/**
	 * Deletes the ACCOUNTS key together with every user key it lists, so accounts dropped from the
	 * new list do not remain. Session keys are left alone.
	 */
	static void clear(Configuration configuration) {
		RedisTemplate<String, byte[]> 		redisTemplate = configuration.redisTemplate;
		ValueOperations<String, byte[]> 	valops = redisTemplate.opsForValue();
		
		StringSet items = new StringSet();
			
		String lkey = Keys.accounts(configuration.redisPrefix);
		items.add(lkey);
		byte[] bytes = valops.get(lkey);
		if (bytes != null) {
			StringList ukeys = configuration.binarySerializer.deserialize(StringList.class, bytes);
			items.addAll(ukeys);
		}
		
		redisTemplate.delete(items);		
	}
	
	/**
	 * Every user is checked before anything is written, so one blank username or password aborts
	 * the reload with Redis unchanged.
	 */
	static void setUsers(Configuration configuration, Collection<SecurityUser> users) {
		for (SecurityUser user : users) {
			MemoryCredential0.checkNotEmpty("username", user.getUsername());
	    	MemoryCredential0.checkNotEmpty("password", user.getPassword());
		}
		StringList userKeys = new StringList();
		Map<String, byte[]> redisValues = new HashMap<String, byte[]>();
		for (SecurityUser user : users) {
			StringSet hosts = ObjectHelper.useOrDefault(user.getHosts(), () -> new StringSet());
	    	// "*" means any host. It is stored as an empty set, which the login checks read as
	    	// unrestricted.
	    	if (hosts.contains("*")) {
	    		hosts.clear();
	    	}
	    	user.setHosts(hosts);
	    	
	    	user.setAttributes(ObjectHelper.useOrDefault(user.getAttributes(), () -> new StringMap()));
	    	
	    	String ckey = Keys.user(configuration.redisPrefix, user.getUsername());
	    	byte[] cval = configuration.binarySerializer.serialize(SecurityUser.class, user);
	    	redisValues.put(ckey, cval);
	    	userKeys.add(ckey);
		}
		byte[] userValues = configuration.binarySerializer.serialize(StringList.class, userKeys);
		redisValues.put(Keys.accounts(configuration.redisPrefix), userValues);
		// All new values are built before the old keys are deleted, and they are then written with
		// a single multiSet call.
		clear(configuration);

		configuration.redisTemplate.opsForValue().multiSet(redisValues);
	}
	
	/**
	 * Returns null when no account key exists for the name.
	 */
	static SecurityUser getUser(Configuration configuration, String username) {
		ValueOperations<String, byte[]> operations = configuration.redisTemplate.opsForValue();
		byte[] bytes = operations.get(Keys.user(configuration.redisPrefix, username));
		if (bytes != null) {
			return configuration.binarySerializer.deserialize(SecurityUser.class, bytes);
		}
		return null;
	}
	
	/**
	 * A "user" parameter is stored under the token as it is, with no password or host check.
	 * Otherwise the named account must exist, allow the caller's host and match the password. The
	 * session key's Redis expiry is the per-call expiry when it is positive, else
	 * configuration.expiry, which is 30 minutes by default.
	 */
	static boolean registerUser(Configuration configuration, MapStringObject parameter) {
		String authorization = parameter.getValue("authorization", "");
		MemoryCredential0.checkNotEmpty("authorization", authorization);
		
		TimeValue expiry = parameter.getValue("expiry");
		expiry = ObjectHelper.useOrElse(TimeValue.isGreaterThanZero(expiry), expiry, configuration.expiry);
		
		SecurityUser user = parameter.getValue("user");
		if (user != null) {
			byte[] bytes = configuration.binarySerializer.serialize(SecurityUser.class, user);
    		configuration.redisTemplate.opsForValue()
    			.set(Keys.auth(configuration.redisPrefix, authorization), bytes, expiry.getValue(), expiry.getUnit())
    		;
    		return true;
		}
		
		String username = parameter.getValue("username", "");
		MemoryCredential0.checkNotEmpty("username", username);
		
		String password = parameter.getValue("password", "");
		MemoryCredential0.checkNotEmpty("password", password);

		user = getUser(configuration, username);
		if (user == null) {
			return false;
		}
		StringSet hosts = ObjectHelper.useOrDefault(user.getHosts(), () -> new StringSet());
    	if (!hosts.isEmpty()) {
    		String host = parameter.getValue("host", "");
        	if (!hosts.contains(host)) {
        		return false;
        	}
    	}
    	
    	String passType = configuration.passwordType != null ? configuration.passwordType  : "";
    	SecurityUser fUser = user;
    
    	// "bcrypt" runs BCrypt.checkpw against the stored hash. A type starting with "sha" or "md"
    	// digests the password and compares it with the stored string. Any other type, the empty
    	// default included, compares the plain passwords.
    	boolean valid = ObjectHelper.callOrElse(("bcrypt".equals(passType)), () -> {
    		return BCrypt.checkpw(password, fUser.getPassword());
    	}, () -> {
	    	return ObjectHelper.callOrElse((passType.startsWith("sha") || passType.startsWith("md")), () -> {    		
				String hash = FrameworkHelper.digest(passType, password);
	    		return hash != null && hash.equals(fUser.getPassword());
	    	}, () -> {
	    		return password.equals(fUser.getPassword());
	    	});    
    	});
    	if (valid) {
    		// The attributes are set on the instance just read from Redis, and the account key is
    		// not rewritten, so only the session record carries this login's host and agent.
    		user.setAttribute(SecurityUser.Attribute.HOST, parameter.getValue("host", ""));
    		user.setAttribute(SecurityUser.Attribute.AGENT, parameter.getValue("agent", ""));
    		byte[] bytes = configuration.binarySerializer.serialize(SecurityUser.class, user);
    		configuration.redisTemplate.opsForValue()
    			.set(Keys.auth(configuration.redisPrefix, authorization), bytes, expiry.getValue(), expiry.getUnit())
    		;
    	}
    	return valid;
	}
	
	/**
	 * An empty token returns null without a Redis call; otherwise the result is the session user,
	 * or null when the key is absent.
	 */
	static SecurityUser getSecurityUser(Configuration configuration, MapStringObject parameter) {
		String authorization = parameter.getValue("authorization", "");
		if (!authorization.isEmpty()) {
			byte[] bytes = configuration.redisTemplate.opsForValue().get(Keys.auth(configuration.redisPrefix, authorization));
			if (bytes != null) {
				return configuration.binarySerializer.deserialize(SecurityUser.class, bytes);
			}
		}
		return null;
	}
	
	/**
	 * A session found under the token is valid unless its host list is non-empty and lacks the
	 * caller's host. With no session, a username and password turn the call into a login through
	 * registerUser, which throws if the token is empty. Missing credentials return false.
	 */
	static boolean isValidCredential(Configuration configuration, MapStringObject parameter) {
		boolean valid = true;
		String authorization = parameter.getValue("authorization", "");
		ValueOperations<String, byte[]> operations = configuration.redisTemplate.opsForValue();
		// The lookup runs even for an empty token, against the bare "AUTH-" key under the prefix.
		byte[] bytes = operations.get(Keys.auth(configuration.redisPrefix, authorization));
		if (bytes != null) {
			SecurityUser user = configuration.binarySerializer.deserialize(SecurityUser.class, bytes);
			StringSet hosts = user.getHosts();
			if (hosts != null && !hosts.isEmpty()) {
				String host = parameter.getValue("host", "");
        		if (!hosts.contains(host)) {
        			valid = false;
        		}
			}
		} else {
			String username = parameter.getValue("username", "");
			String password = parameter.getValue("password", "");
			if (username.isEmpty() || password.isEmpty()) {
				valid = false;
			} else {		
				valid = registerUser(configuration, parameter);
			}
		}
		return valid;
	}

	/**
	 * A blank token throws; otherwise only that session key is deleted.
	 */
	static void invalidate(Configuration configuration, MapStringObject parameter) {
		String authorization = parameter.getValue("authorization", "");
		MemoryCredential0.checkNotEmpty("authorization", authorization);
		
		configuration.redisTemplate.delete(Keys.auth(configuration.redisPrefix, authorization));
	}

}

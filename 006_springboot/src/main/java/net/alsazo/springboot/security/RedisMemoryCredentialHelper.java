/*
 * Keeps a user credential list and login sessions in Redis under keys derived from one prefix, all
 * reached through the shared Configuration. setUsers replaces the stored user list and each user's
 * serialized record; registerUser checks a username, password and host against that record, or
 * accepts a ready user object, and stores the authenticated user under the caller's authorization
 * token with an expiry in minutes. getSecurityUser reads that session by token, invalidate deletes
 * it, and lock toggles a flag key.
 */
package net.alsazo.springboot.security;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringSet;

import org.mindrot.jbcrypt.BCrypt;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.util.Assert;

final class RedisMemoryCredentialHelper {

	private RedisMemoryCredentialHelper() {}
	
	/**
	 * Holds what every operation needs; callers must fill the fields before use, since none has a
	 * default here.
	 */
	static final class Configuration {
		
		protected DataMapper dataMapper;
		
		protected RedisTemplate<String, byte[]> redisTemplate;
		
		protected String passwordType;
		
		protected String redisPrefix;

		/**
		 * Default session lifetime in minutes, used when registerUser gets no positive expiry.
		 */
		protected Integer redisExpiry;
	}
	
	static final class TypeRef {
		
		static final TypeReference<Set<String>> STRING_SET = new TypeReference<Set<String>>() {};
		
		static final TypeReference<Set<SecurityUser>> USER_SET = new TypeReference<Set<SecurityUser>>() {};
		
	}
	
	/**
	 * Builds key names from one prefix, e.g. prefix "app" gives "app--LOCK--", "app--USERS--",
	 * "app::USER::" and "app::AUTH::"; callers append the username or token to the last two.
	 */
	static final class Key {
		
		private Key() {}

		static String lock(String prefix) {
			return prefix + "--LOCK--";
		}
		
		static String userkeys(String prefix) {
			return prefix + "--USERS--";
		}
		
		static String user(String prefix) {
			return prefix + "::USER::";
		}
		
		static String auth(String prefix) {
			return prefix + "::AUTH::";
		}
	}
	
	/**
	 * With yes true, returns false if the lock key exists and otherwise writes it and returns
	 * true; with yes false it deletes the key and always returns true. The method is synchronized
	 * on the class, so calls within one JVM run one at a time.
	 */
	static synchronized boolean lock(RedisTemplate<String, byte[]> redisTemplate, String redisPrefix, boolean yes) {
		String lockKey = Key.lock(redisPrefix);
		if (yes) {
			ValueOperations<String, byte[]> lockOps = redisTemplate.opsForValue();
			byte[] lockBytes = lockOps.get(lockKey);
			if (lockBytes != null) {
				return false;
			}
			lockOps.set(lockKey, "1".getBytes());
		} else {
			redisTemplate.delete(lockKey);
		}
		return true;
	}
	
	/**
	 * Deletes the user list key and every per-user key the stored list names; auth session keys
	 * are not touched, so existing logins remain. With no stored list only the list key is
	 * deleted.
	 */
	static void clear(Configuration configuration) {
		ValueOperations<String, byte[]> operations = configuration.redisTemplate.opsForValue();
		Set<String> keys = new HashSet<>();
		// ambil daftar semua user
		String lkey = Key.userkeys(configuration.redisPrefix);
		keys.add(lkey);
		byte[] bytes = operations.get(lkey);
		if (bytes != null) {
			Set<String> users = configuration.dataMapper.read(bytes, TypeRef.STRING_SET);
			String upre = Key.user(configuration.redisPrefix);
			for (String user : users) {
				keys.add(upre + user);
			}
		}
		// delete data 
		configuration.redisTemplate.delete(keys);
	}
	
	/**
	 * Every user must have a username and password, asserted inside the loop before any Redis
	 * write, so a bad entry throws and leaves stored data unchanged.
	 */
	static void setUsers(Configuration configuration, Collection<SecurityUser> users) {
		Set<String> userKeys = new HashSet<>();
		Map<String, byte[]> redisValues = new HashMap<>();
		String preuser = Key.user(configuration.redisPrefix);
		for (SecurityUser user : users) {
			Assert.hasLength(user.getUsername(), "username is required");
			Assert.hasLength(user.getPassword(), "password is required");
			StringSet hosts = user.getHosts();
			if (hosts == null) {
				hosts = new StringSet();
			}
			// Jika ada 'All Hosts', clear semua
			if (hosts.contains("*")) {
				hosts.clear();
			}
			user.setHosts(hosts);
			// user credential
			String ckey = preuser + user.getUsername();
			byte[] cval = configuration.dataMapper.writeAsBytes(user, DataMapper.XML);
			redisValues.put(ckey, cval);
			// user keys
			userKeys.add(user.getUsername());
		}
		byte[] userValues = configuration.dataMapper.writeAsBytes(userKeys, DataMapper.XML);
		redisValues.put(Key.userkeys(configuration.redisPrefix), userValues);
		
		// Clearing must come first: clear reads the old user list to find keys to delete, so
		// running it after multiSet would remove the records just written. Users absent from the
		// new list lose their record; duplicate usernames keep the last one.
		clear(configuration);
		configuration.redisTemplate.opsForValue().multiSet(redisValues);
	}
	
	/**
	 * Returns null when no record exists for the username.
	 */
	static SecurityUser getUser(Configuration configuration, String username) {
		ValueOperations<String, byte[]> operations = configuration.redisTemplate.opsForValue();
		byte[] bytes = operations.get(Key.user(configuration.redisPrefix) + username);
		if (bytes == null) {
			return null;
		}
		return configuration.dataMapper.read(bytes, SecurityUser.class);
	}
	
	/**
	 * Returns true and writes a session on success. A missing authorization, or, without a user
	 * object, a missing username or password, fails the Assert with an exception rather than
	 * returning false.
	 */
	static boolean registerUser(Configuration configuration, MapStringObject parameter) {
		String authorization = parameter.getValue("authorization", "");
		Assert.hasLength(authorization, "authorization is required");
		Integer expiry		 = (Integer)parameter.getValue("expiry");
		// E.g. expiry absent or 0 falls back to configuration.redisExpiry; 30 keeps the session
		// for 30 minutes.
		if (expiry == null || expiry <= 0) {
			expiry	 		 = configuration.redisExpiry;
		}
		// Check user object, langsung simpan di Redis
		SecurityUser user	 = (SecurityUser)parameter.getValue("user");
		// A supplied user object is stored as the session at once, with no password or host check.
		if (user != null) {
			byte[] bytes = configuration.dataMapper.writeAsBytes(user, DataMapper.XML);
			configuration.redisTemplate.opsForValue().set(Key.auth(configuration.redisPrefix) + authorization, bytes, expiry, TimeUnit.MINUTES);
			return true;
		}
		// Proses Username-Password
		String username		 = parameter.getValue("username", "");
		Assert.hasLength(username, "username is required");
		String password		 = parameter.getValue("password", "");
		Assert.hasLength(password, "password is required");
		// Get user
		user				 = getUser(configuration, username);
		if (user == null) {
			return false;
		}
		// Check host
		Set<String> hosts = user.getHosts();
		// A null or empty host set allows any host; otherwise the request host must be listed
		// exactly, and a missing host compares as "".
		if (hosts != null && !hosts.isEmpty()) {
			String host 	 = parameter.getValue("host", "");
			if (!hosts.contains(host)) {
				return false;
			}
		}
		// Check password
		boolean valid		 = false;
		// The password type picks the check: "bcrypt" verifies against the stored bcrypt hash, a
		// type starting with sha or md hashes the input with FrameworkHelper.digest and compares
		// it to the stored value, and anything else, including null, compares plain text.
		String passwordType	 = configuration.passwordType != null ? configuration.passwordType : "";
		if ("bcrypt".equals(passwordType)) {
			valid = BCrypt.checkpw(password, user.getPassword());
		} else if (passwordType.startsWith("sha") || passwordType.startsWith("md")) {
			String hash = FrameworkHelper.digest(passwordType, password);
			valid = hash != null && hash.equals(user.getPassword());
		} else {
			valid = password.equals(user.getPassword());
		}
		if (valid) {
			// Only a valid login records the client host and agent on the user and stores it as
			// the session; the stored credential record is not changed.
			user.setAttribute(SecurityUser.Attribute.HOST, parameter.getValue("host", ""));
			user.setAttribute(SecurityUser.Attribute.AGENT, parameter.getValue("agent", ""));
			byte[] bytes = configuration.dataMapper.writeAsBytes(user, DataMapper.XML);
			configuration.redisTemplate.opsForValue().set(Key.auth(configuration.redisPrefix) + authorization, bytes, expiry, TimeUnit.MINUTES);
		}
		return valid;
	}
	
	/**
	 * An empty authorization returns null without touching Redis, as does an unknown or expired
	 * token.
	 */
	static SecurityUser getSecurityUser(Configuration configuration, MapStringObject parameter) {
		String authorization = parameter.getValue("authorization", "");
		if (!authorization.isEmpty()) {
			byte[] bytes = configuration.redisTemplate.opsForValue().get(Key.auth(configuration.redisPrefix) + authorization);
			if (bytes != null) {
				return configuration.dataMapper.read(bytes, SecurityUser.class);
			}			
		}
		return null;
	}
	
	/**
	 * Deleting an absent token has no effect; an empty token fails the Assert.
	 */
	static void invalidate(Configuration configuration, MapStringObject parameter) {
		String authorization = parameter.getValue("authorization", "");
		Assert.hasLength(authorization, "authorization is required");
		configuration.redisTemplate.delete(Key.auth(configuration.redisPrefix) + authorization);
	}
}

package net.alsazo.springboot.security;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.MapStringObject;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.object.StringMap;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.redis.RedisHelper;
import net.alsazo.springboot.serializer.BinarySerializer;

import org.mindrot.jbcrypt.BCrypt;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

final class RedisMemoryCredential0 {
	
	private RedisMemoryCredential0() {}

	
	final static class Configuration {
		BinarySerializer 					binarySerializer;
		RedisTemplate<String, byte[]> 		redisTemplate;
		String 								passwordType;
		String 								redisPrefix;
		TimeValue 							expiry;
	}
	
	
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
	
	
	static synchronized boolean lock(Configuration configuration)  {
		String key = Keys.lock(configuration.redisPrefix);
		return RedisHelper.ListValueBytes.lock(configuration.redisTemplate, key);
	}
	
	static void unlock(Configuration configuration) {
		String key = Keys.lock(configuration.redisPrefix);
		RedisHelper.ListValueBytes.unlock(configuration.redisTemplate, key);
	}
	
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
	
	static void setUsers(Configuration configuration, Collection<SecurityUser> users) {
		for (SecurityUser user : users) {
			MemoryCredential0.checkNotEmpty("username", user.getUsername());
	    	MemoryCredential0.checkNotEmpty("password", user.getPassword());
		}
		StringList userKeys = new StringList();
		Map<String, byte[]> redisValues = new HashMap<String, byte[]>();
		for (SecurityUser user : users) {
			StringSet hosts = ObjectHelper.useOrDefault(user.getHosts(), () -> new StringSet());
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
		clear(configuration);

		configuration.redisTemplate.opsForValue().multiSet(redisValues);
	}
	
	static SecurityUser getUser(Configuration configuration, String username) {
		ValueOperations<String, byte[]> operations = configuration.redisTemplate.opsForValue();
		byte[] bytes = operations.get(Keys.user(configuration.redisPrefix, username));
		if (bytes != null) {
			return configuration.binarySerializer.deserialize(SecurityUser.class, bytes);
		}
		return null;
	}
	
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
    		user.setAttribute(SecurityUser.Attribute.HOST, parameter.getValue("host", ""));
    		user.setAttribute(SecurityUser.Attribute.AGENT, parameter.getValue("agent", ""));
    		byte[] bytes = configuration.binarySerializer.serialize(SecurityUser.class, user);
    		configuration.redisTemplate.opsForValue()
    			.set(Keys.auth(configuration.redisPrefix, authorization), bytes, expiry.getValue(), expiry.getUnit())
    		;
    	}
    	return valid;
	}
	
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
	
	static boolean isValidCredential(Configuration configuration, MapStringObject parameter) {
		boolean valid = true;
		String authorization = parameter.getValue("authorization", "");
		ValueOperations<String, byte[]> operations = configuration.redisTemplate.opsForValue();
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

	static void invalidate(Configuration configuration, MapStringObject parameter) {
		String authorization = parameter.getValue("authorization", "");
		MemoryCredential0.checkNotEmpty("authorization", authorization);
		
		configuration.redisTemplate.delete(Keys.auth(configuration.redisPrefix, authorization));
	}
	
}

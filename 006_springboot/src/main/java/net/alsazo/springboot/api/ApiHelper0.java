/*
 * Static helpers for a Redis-backed cache: they build keys under a prefix, hold type references
 * and error messages, and write and read cached values. Non-null values are stored with no expiry,
 * and their keys are recorded in a Redis list so that clear can delete them later. Null results
 * are stored as a one-byte marker that expires, and they are never listed.
 */
package net.alsazo.springboot.api;

import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.api.entity.EntCrudRoleId;
import net.alsazo.springboot.api.entity.EntRequestRoleId;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.Message;

import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

final class ApiHelper0 {
	
	private ApiHelper0() {}
	
	// Marker value cached in place of a null result
	protected static final byte[] NULL = new byte[] { 0x0 };
	
	/**
	 * Each key is the caller's prefix plus a fixed tag and its parts; for example crud("app",
	 * "ADMIN", "USER") gives "app--CRUD--ADMIN|USER".
	 */
	protected static final class Keys {
		private Keys() {}
		
		protected static String lock(String prefix) {
			return prefix + "--LOCK--";
		}
		
		protected static String keys(String prefix) {
			return prefix + "--KEYS--";
		}
		
		protected static String crud(String prefix, String roleCode, String crudCode) {
			return prefix + "--CRUD--" + roleCode + "|" + crudCode;
		}
		
		protected static String crud(String prefix, EntCrudRoleId id) {
			return crud(prefix, id.getRoleCode(), id.getCrudCode());
		}
		
		protected static String request(String prefix, EntRequestRoleId id) {
			return prefix + "--REQUEST--" + 
					id.getRoleCode() + "|" + 
					id.getPackageName() + "|" + 
					id.getClassName() + "|" +
					id.getFunctionName() + "|" + 
					id.getParameterLength();
		}
		
		protected static String config(String prefix, String application, String code) {
			return prefix + "--CONFIG--" + application + "|" + code;
		}
		
		protected static String access(String prefix, String key) {
			return prefix + "--ACCESS--" + key;
		}
	}
	
	protected static final class TypeRef {
		private TypeRef() {}
		
		protected static final TypeReference<Set<String>> STRING_SET = new TypeReference<Set<String>>() {};
		protected static final TypeReference<Map<String, String>> STRING_MAP = new TypeReference<Map<String, String>>() {};
	}
	
	protected static final class Error {
		private Error() {}
		protected static final Message PRIMARY_NOT_VALID = Message.of("API-00", "Invalid ApiRequest (PRI)");
		protected static final Message PROCESSOR_NOT_AVAIL = Message.of("API-01", "ApiProcessor is not available");
		protected static final Message REQUEST_NOT_VALID = Message.of("API-02", "Invalid ApiRequest");
		protected static final Message KEY_NOT_VALID = Message.of("API-03", "Invalid ApiRequest (KEY)");
		protected static final Message SOURCE_NOT_VALID = Message.of("API-04", "Invalid ApiSource");
		protected static final Message ACCESS_NOT_VALID = Message.of("API-05", "Invalid ApiAccess");
		protected static final Message ACCESS_EXPIRED = Message.of("API-06", "ApiAccess expired");
		protected static final Message ACCESS_NOT_ALLOWED = Message.of("API-07", "ApiAccess is not allowed");
	}
	
	/**
	 * With yes=true, takes the lock by writing the lock key only if it is absent, and returns
	 * false when the key already exists or Redis gives no answer. With yes=false, deletes the key
	 * and returns true. synchronized serialises callers in this JVM, while setIfAbsent decides
	 * between processes.
	 */
	protected static synchronized boolean lock(String prefix, RedisTemplate<String, byte[]> redisTemplate, boolean yes) {
		String lockKey = Keys.lock(prefix);	
		if (yes) {
			ValueOperations<String, byte[]> lockOps = redisTemplate.opsForValue();		
			Boolean lockSet = lockOps.setIfAbsent(lockKey, "1".getBytes());
			if (!Boolean.TRUE.equals(lockSet)) {
				return false;
			}
		} else {
			redisTemplate.delete(lockKey);
		}
		return true;
		
	}
	
	/**
	 * Drains the key list: pops as many entries as its size at the time it is read, and collects
	 * them into a set so repeated keys are deleted once. It then removes all those value keys in
	 * one call. Null markers are not listed, so they are left to expire.
	 */
	protected static void clear(String prefix, RedisTemplate<String, byte[]> redisTemplate) {
		String lkey = Keys.keys(prefix);			
		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
		Long size = lisops.size(lkey);
		if (size != null && size > 0) {
			Set<String> keysForValue = new HashSet<>();
			for (long i = 0; i < size; i++) {
				byte[] vkey = lisops.leftPop(lkey);
				keysForValue.add(new String(vkey));
			}
			redisTemplate.delete(keysForValue);
		}
	}
	
	protected static void setCache(String prefix, DataMapper dataMapper, RedisTemplate<String, byte[]> redisTemplate, Integer nullExpiry, String vkey, Object object) {
		ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
		// Non-null values are kept with no expiry and registered in the key list. Removing one
		// earlier copy of the key before pushing keeps repeated writes from growing the list.
		if (object != null) {
			byte[] value = dataMapper.writeAsBytes(object, (byte) 1);
			valops.set(vkey, value);
			byte[] bkey = vkey.getBytes();
			String lkey = Keys.keys(prefix);
			ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
			lisops.remove(lkey, 1, bkey);
			lisops.rightPush(lkey, bkey);
		} else {
			// Null results are cached as the marker with a timeout of nullExpiry seconds and are
			// not registered, so nullExpiry must be non-null here.
			valops.set(vkey, NULL, nullExpiry.intValue(), TimeUnit.SECONDS);
		}
	}
	
	protected static void delCache(String prefix, RedisTemplate<String, byte[]> redisTemplate, String vkey) {
		byte[] bkey = vkey.getBytes();
		String lkey = Keys.keys(prefix);
		ListOperations<String, byte[]> lisops = redisTemplate.opsForList();
		lisops.remove(lkey, 1, bkey);
		redisTemplate.delete(vkey);
	}
	
	/**
	 * A single zero byte is read as the null marker; any other content is deserialized as type.
	 */
	protected static <T> T valueOf(DataMapper mapper, byte[] bytes, Class<T> type) {
		if (bytes.length == 1 && bytes[0] == NULL[0]) {
			return null;
		}
		return mapper.read(bytes, type);
	}
	
	/**
	 * Counterpart of valueOf; it only produces bytes and registers nothing in the key list.
	 */
	protected static <T> byte[] bytesOf(DataMapper mapper, T object) {
		if (object != null) {
			return mapper.writeAsBytes(object, (byte) 1);
		}
		return NULL;
	}
	
}

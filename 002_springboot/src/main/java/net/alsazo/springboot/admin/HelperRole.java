/*
 * Builds the admin role store and answers role lookups. populate merges the role definition file
 * with the configured members, fills each role's null sections, serializes every role with the
 * handler's binarySerializer, and writes them together with a names entry in one set call. Storage
 * goes through an Operation: storeOperation uses the handler's roleStores map and redisOperation
 * uses Redis, and both mark a reload with a lock key that clear leaves in place. getRole finds
 * nothing until populate has completed.
 */
package net.alsazo.springboot.admin;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import net.alsazo.springboot.ErrorMessage;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.mapper.DataMapper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisHelper;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

/**
 * Stores the roles of the properties (role.definitionFile first, then role.members) through
 * roleOperation, and reads one back by name.
 */
final class HelperRole {

	private HelperRole() {}

	/**
	 * Another reload holding the lock leaves the stored roles as they are. Every section of a role is
	 * filled in, so the controller reads its flags without null checks; an unset flag refuses.
	 */
	static void populate(AdminHandlerImpl handler) throws Exception {
		final Operation operation = handler.roleOperation;
		if (!operation.lock()) {
			return;
		}
		// Old roles are removed before the new ones are built, so from here until the set call
		// getRole refuses every role.
		operation.clear();
		try {
			final Map<String, AdminRole> roles = new LinkedHashMap<>();
			final AdminProperties.Role prole = handler.getProperties().getRole();
			if (prole != null) {
				final String file = ObjectHelper.useOrDefault(prole.getDefinitionFile(), "").trim();
				if (!file.isEmpty()) {
					final DataMapper mapper = FrameworkHelper.defaultDataMapper();
					final JsonNode node = FrameworkHelper.loadConfiguration(FrameworkHelper.replacePath(file), JsonNode.class);
					// Each top-level field of the file is one role, named by its key, with its
					// value copied into an AdminRole.
					final Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
					while (fields.hasNext()) {
						final Map.Entry<String, JsonNode> field = fields.next();
						roles.put(field.getKey(), mapper.copy(field.getValue(), AdminRole.class));
					}
				}
				// Members are added after the file, so a name in both keeps the members version.
				// For example, file roles admin and viewer plus a member admin store viewer from
				// the file and admin from members.
				if (prole.getMembers() != null) {
					roles.putAll(prole.getMembers());
				}
			}
			final Map<String, byte[]> values = new LinkedHashMap<>();
			for (Map.Entry<String, AdminRole> entry : roles.entrySet()) {
				// A null role value becomes an empty AdminRole before normalize fills it.
				final AdminRole role = normalize(ObjectHelper.useOrDefault(entry.getValue(), AdminRole::new));
				values.put(Keys.role(handler.rolePrefix, entry.getKey()), handler.binarySerializer.serialize(AdminRole.class, role));
			}
			// The names entry lists full storage keys, prefix included, rather than bare role
			// names, and it is built only from the role keys collected so far.
			final byte[] names = handler.binarySerializer.serialize(StringSet.class, new StringSet(values.keySet()));
			values.put(Keys.names(handler.rolePrefix), names);
			operation.set(values);
		} catch (Exception e) {
			// Clearing again before rethrowing leaves the store with no roles rather than partly
			// filled.
			operation.clear();
			throw e;
		} finally {
			// The early return above sits outside this try, so a caller that failed to lock never
			// releases another reload's lock.
			operation.unlock();
		}
	}

	/**
	 * An unknown role is refused.
	 */
	static AdminRole getRole(AdminHandlerImpl handler, String roleName) {
		// A null roleName skips the lookup and is refused like an unknown name.
		final byte[] bytes = roleName != null ? handler.roleOperation.get(Keys.role(handler.rolePrefix, roleName)) : null;
		ErrorMessage.throwIf(bytes == null, () -> ErrorMessage.Admin.USER_NOT_ALLOWED);
		return handler.binarySerializer.deserialize(AdminRole.class, bytes);
	}

	/**
	 * Mutates and returns the same instance, replacing only null sections and collections. Cache
	 * gets just its object, the other sections also get an empty items map, and Grid also gets an
	 * empty actions set.
	 */
	private static AdminRole normalize(AdminRole role) {
		role.setReload(ObjectHelper.useOrDefault(role.getReload(), AdminRole.Reload::new));
		role.getReload().setItems(ObjectHelper.useOrDefault(role.getReload().getItems(), HashMap::new));
		role.setRedis(ObjectHelper.useOrDefault(role.getRedis(), AdminRole.Redis::new));
		role.getRedis().setItems(ObjectHelper.useOrDefault(role.getRedis().getItems(), HashMap::new));
		role.setCache(ObjectHelper.useOrDefault(role.getCache(), AdminRole.Cache::new));
		role.setGrid(ObjectHelper.useOrDefault(role.getGrid(), AdminRole.Grid::new));
		role.getGrid().setActions(ObjectHelper.useOrDefault(role.getGrid().getActions(), StringSet::new));
		role.getGrid().setItems(ObjectHelper.useOrDefault(role.getGrid().getItems(), HashMap::new));
		role.setKafka(ObjectHelper.useOrDefault(role.getKafka(), AdminRole.Kafka::new));
		role.getKafka().setItems(ObjectHelper.useOrDefault(role.getKafka().getItems(), HashMap::new));
		role.setScheduler(ObjectHelper.useOrDefault(role.getScheduler(), AdminRole.Scheduler::new));
		role.getScheduler().setItems(ObjectHelper.useOrDefault(role.getScheduler().getItems(), HashMap::new));
		return role;
	}

	static final class Keys {

		/**
		 * Evaluates to AdminHandler_ROLE_ for every handler, so rolePrefix is what separates
		 * handlers that share one store.
		 */
		private static final String PREFIX = AdminHandler.class.getSimpleName() + "_ROLE_";

		private Keys() {}

		static String lock(String prefix) {
			return prefix + PREFIX + "LOCK";
		}
		/**
		 * Holds the set of every role key, so the Redis clear() knows what to delete.
		 */
		static String names(String prefix) {
			return prefix + PREFIX + "NAMES";
		}
		static String role(String prefix, String name) {
			// For rolePrefix app and name admin this gives appAdminHandler_ROLE_-admin.
			return prefix + PREFIX + "-" + name;
		}
	}

	/**
	 * populate calls clear while holding the lock, so clear must keep the lock key, as both
	 * implementations here do.
	 */
	interface Operation {
		boolean lock();
		void unlock();
		void clear();
		void set(Map<String, byte[]> values);
		byte[] get(String key);
	}

	static Operation storeOperation(final AdminHandlerImpl handler) {
		return new Operation() {
			@Override
			public synchronized boolean lock() {
				String key = Keys.lock(handler.rolePrefix);
				if (handler.roleStores.get(key) != null) {
					return false;
				}
				handler.roleStores.put(key, "1".getBytes());
				return true;
			}
			@Override
			public void unlock() {
				handler.roleStores.remove(Keys.lock(handler.rolePrefix));
			}
			@Override
			public void clear() {
				final String lockKey = Keys.lock(handler.rolePrefix);
				handler.roleStores.keySet().removeIf(k -> !lockKey.equals(k));
			}
			@Override
			public void set(Map<String, byte[]> values) {
				handler.roleStores.putAll(values);
			}
			@Override
			public byte[] get(String key) {
				return handler.roleStores.get(key);
			}
		};
	}

	/**
	 * 
	 * Get RedisTemplate dengan BLOB
	 * 
	 * @param handler
	 * @return RedisTemplate
	 */
	@SuppressWarnings("unchecked")
    static RedisTemplate<String, byte[]> redisTemplate(AdminHandlerImpl handler) {
		// redisCheck can confirm only that this is a RedisTemplate, because its key and value
		// types are erased at runtime.
		return (RedisTemplate<String, byte[]>)handler.redisTemplate;
	}
	
	/**
	 * 
	 * Check RedisTemplate
	 * 
	 * @param handler
	 */
	static void redisCheck(AdminHandlerImpl handler) {
    	ErrorHelper.throwIf(
			!ObjectHelper.isInstance(RedisTemplate.class, handler.redisTemplate), 
			() -> StringHelper.format(
				"Invalid redisTemplate type: {}, require: {}", 
				handler.redisTemplate != null ? handler.redisTemplate.getClass().getName() : "null",
				RedisTemplate.class.getName()
			)
		);
    }
	
	/**
	 * 
	 * Membuat role interface untuk redis
	 * 
	 * @param handler
	 * @return Operation
	 */
	static Operation redisOperation(AdminHandlerImpl handler) {
		final RedisTemplate<String, byte[]> redisTemplate = redisTemplate(handler);
		return new Operation() {
			// Lock role data
			@Override
			public synchronized boolean lock() {
				String key = Keys.lock(handler.rolePrefix);
				// synchronized covers only this JVM; whether the lock holds across processes
				// depends on RedisHelper.ListValueBytes.
				return RedisHelper.ListValueBytes.lock(redisTemplate, key);
			}
			// Unlock role data
			@Override
			public void unlock() {
				String key = Keys.lock(handler.rolePrefix);
				RedisHelper.ListValueBytes.unlock(redisTemplate, key);
			}
			// Clear role all data
			@Override
			public void clear() {
				// Deletes the names key plus every key listed in it in one delete call. With no
				// names entry, only the names key itself is targeted.
				StringSet ckeys = new StringSet(); // cache keys
				// get list of names
				String lkey = Keys.names(handler.rolePrefix);
				ckeys.add(lkey);
				ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
				byte[] bytes = valops.get(lkey);
				if (bytes != null) {
					StringSet keys = handler.binarySerializer.deserialize(StringSet.class, bytes);
					if (keys != null) {
						ckeys.addAll(keys);						
					}
				}
				redisTemplate.delete(ckeys);
			}
			// set role data
			@Override
			public void set(Map<String, byte[]> values) {
				// All roles and the names entry go out in one multiSet command.
				redisTemplate.opsForValue().multiSet(values);
			}
			// get role data by key
			@Override
			public byte[] get(String key) {
				return redisTemplate.opsForValue().get(key);
			}			
		};
	}

}

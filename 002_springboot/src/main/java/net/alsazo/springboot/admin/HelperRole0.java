package net.alsazo.springboot.admin;

import java.util.Map;

/**
 * Role storage: keys, the storage operations, and the local store used when no redisTemplate is set.
 */
final class HelperRole0 {

	private HelperRole0() {}

	static final class Keys {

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
			return prefix + PREFIX + "-" + name;
		}
	}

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

}

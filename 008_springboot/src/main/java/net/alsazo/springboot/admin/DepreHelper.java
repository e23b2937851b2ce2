/*
 * Each static method passes its arguments straight to the matching RedisConnection call and
 * returns that call's result unchanged. The private constructor keeps the class from being
 * instantiated.
 */
package net.alsazo.springboot.admin;

import java.util.Properties;

import net.alsazo.springboot.object.TimeValue;

import org.springframework.data.redis.connection.RedisConnection;

/**
 * Keeps the deprecated RedisConnection calls in one place so the warning suppression covers nothing else.
 */
@SuppressWarnings("deprecation")
final class DepreHelper {

	private DepreHelper() {}

	static Properties redisInfo(RedisConnection connection) {
		return connection.info();
	}

	static Boolean redisSet(RedisConnection connection, byte[] key, byte[] value) {
		return connection.set(key, value);
	}

	/**
	 * The expiry is converted with TimeValue.toSeconds before the call, so expiry must not be
	 * null.
	 */
	static Boolean redisExpire(RedisConnection connection, byte[] key, TimeValue expiry) {
		return connection.expire(key, expiry.toSeconds());
	}

	static byte[] redisGet(RedisConnection connection, byte[] key) {
		return connection.get(key);
	}

	static void redisFlushDb(RedisConnection connection) {
		connection.flushDb();
	}

	static void redisFlushAll(RedisConnection connection) {
		connection.flushAll();
	}

}

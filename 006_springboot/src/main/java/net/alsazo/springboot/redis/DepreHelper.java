/*
 * Copies the pool timing settings from the Redis properties into a commons-pool2
 * GenericObjectPoolConfig. A value that is null or not positive is skipped, leaving the config's
 * existing value in place.
 */
package net.alsazo.springboot.redis;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

final class DepreHelper {
	
	private DepreHelper() {
		
	}
	
	/**
	 * Each of the five values is checked on its own, so a partial configuration changes only what
	 * was given. For example, maxWaitMillis 2000 with the rest null sets just the wait time.
	 */
	static void updatePoolConfig(GenericObjectPoolConfig<?> conf, RedisProperties.Pool pool) {
		if (pool.getEvictorShutdownTimeoutMillis() != null && pool.getEvictorShutdownTimeoutMillis() > 0) {
			conf.setEvictorShutdownTimeoutMillis(pool.getEvictorShutdownTimeoutMillis());
		}
		if (pool.getMaxWaitMillis() != null && pool.getMaxWaitMillis() > 0) {
			conf.setMaxWaitMillis(pool.getMaxWaitMillis());
		}
		if (pool.getMinEvictableIdleTimeMillis() != null && pool.getMinEvictableIdleTimeMillis() > 0) {
			conf.setMinEvictableIdleTimeMillis(pool.getMinEvictableIdleTimeMillis());
		}
		if (pool.getSoftMinEvictableIdleTimeMillis() != null && pool.getSoftMinEvictableIdleTimeMillis() > 0) {
			conf.setSoftMinEvictableIdleTimeMillis(pool.getSoftMinEvictableIdleTimeMillis());
		}
		if (pool.getTimeBetweenEvictionRunsMillis() != null && pool.getTimeBetweenEvictionRunsMillis() > 0) {
			conf.setTimeBetweenEvictionRunsMillis(pool.getTimeBetweenEvictionRunsMillis());
		}
	}
	
}

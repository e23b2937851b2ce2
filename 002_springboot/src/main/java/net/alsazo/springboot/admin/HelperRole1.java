package net.alsazo.springboot.admin;

import java.util.Map;
import java.util.concurrent.Callable;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringSet;
import net.alsazo.springboot.redis.RedisHelper;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

class HelperRole1 {
	
	private HelperRole1() {}

	/**
	 * 
	 * Get RedisTemplate dengan BLOB
	 * 
	 * @param handler
	 * @return RedisTemplate
	 */
	@SuppressWarnings("unchecked")
    static RedisTemplate<String, byte[]> redisTemplate(AdminHandlerImpl handler) {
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
			(Callable<CharSequence>) () -> StringHelper.format(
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
	static HelperRole.Operation redisOperation(AdminHandlerImpl handler) {
		final RedisTemplate<String, byte[]> redisTemplate = redisTemplate(handler);
		return new HelperRole.Operation() {
			// Lock role data
			@Override
			public synchronized boolean lock() {
				String key = HelperRole.Keys.lock(handler.rolePrefix);
				return RedisHelper.ListValueBytes.lock(redisTemplate, key);
			}
			// Unlock role data
			@Override
			public void unlock() {
				String key = HelperRole.Keys.lock(handler.rolePrefix);
				RedisHelper.ListValueBytes.unlock(redisTemplate, key);
			}
			// Clear role all data
			@Override
			public void clear() {
				StringSet ckeys = new StringSet(); // cache keys
				// get list of names
				String lkey = HelperRole.Keys.names(handler.rolePrefix);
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

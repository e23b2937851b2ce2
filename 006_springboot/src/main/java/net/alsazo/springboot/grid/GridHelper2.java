/*
 * Redis-backed variant of the grid store. redisCheck confirms that the handler's redisTemplate is
 * a RedisTemplate, redisTemplate casts it to String keys and byte[] values, and redisOperation
 * wraps it as a GridHelper0.Operation. Lock calls go through RedisHelper under the lock key, while
 * reads and writes use the value operations.
 */
package net.alsazo.springboot.grid;

import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.redis.RedisHelper;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

final class GridHelper2 {

	private GridHelper2() {}
	
	@SuppressWarnings("unchecked")
	static RedisTemplate<String, byte[]> redisTemplate(GridHandlerImpl handler) {
		return (RedisTemplate<String, byte[]>) handler.redisTemplate; 
	}
	
	/**
	 * Call this before redisTemplate or redisOperation so a wrong type fails with a descriptive
	 * message instead of a ClassCastException; the message is built only when the check fails.
	 */
	static void redisCheck(GridHandlerImpl handler) {
		ErrorHelper.throwIf(
			!ObjectHelper.isInstance(RedisTemplate.class, handler.redisTemplate), 
			() -> 
			ErrorHelper.exception(
				"Invalid redisTemplate type: {}, require: {}", 
				handler.redisTemplate != null ? handler.redisTemplate.getClass().getName() : "null", 
				RedisTemplate.class.getName()
			)
		);
	}
	
	static GridHelper0.Operation redisOperation(GridHandlerImpl handler) {
		RedisTemplate<String, byte[]> redisTemplate = redisTemplate(handler);
		return new GridHelper0.Operation() {
			
			@Override
			public synchronized boolean lock() {
				String key = GridHelper0.Keys.lock(handler.storagePrefix);
				return RedisHelper.ListValueBytes.lock(redisTemplate, key);
			}
	
			@Override
			public void unlock() {
				String key = GridHelper0.Keys.lock(handler.storagePrefix);
				RedisHelper.ListValueBytes.unlock(redisTemplate, key);
			}
			
			@Override
			public void clear() {
				// Deletes the key-list entry together with every key serialized in it; if the list
				// is missing or deserializes to null, only the list key itself is deleted.
				StringList ckeys 					= new StringList();
				String lkey 						= GridHelper0.Keys.keys(handler.storagePrefix);
				ckeys.add(lkey);
				ValueOperations<String, byte[]> valops	= redisTemplate.opsForValue();
				byte[] bytes 						= valops.get(lkey);
				if(bytes != null) {
					StringList keys = handler.binarySerializer.deserialize(StringList.class, bytes);
					if(keys != null) {
						ckeys.addAll(keys);
					}
				}			
				redisTemplate.delete(ckeys);
			}

			@Override
			public void set(Map<String, byte[]> values) {
				// multiSet writes all entries in one call.
				redisTemplate.opsForValue().multiSet(values);
			}

			@Override
			public byte[] get(String key) {
				return redisTemplate.opsForValue().get(key);
			}
			
		};
	}
	
}

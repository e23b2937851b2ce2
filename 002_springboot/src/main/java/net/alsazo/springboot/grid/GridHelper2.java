package net.alsazo.springboot.grid;

import java.util.Map;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.object.StringList;
import net.alsazo.springboot.redis.RedisHelper;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;

final class GridHelper2 {

	private GridHelper2() { }
	
	@SuppressWarnings("unchecked")
	static RedisTemplate<String, byte[]> redisTemplate(GridHandlerImpl handler) {
		// Unchecked cast. Key and value types are assumed to be String and byte[], and nothing
		// here verifies the template's serializers.
		return (RedisTemplate<String, byte[]>) handler.redisTemplate;
	}
	
	static void redisCheck(GridHandlerImpl handler) {
		ErrorHelper.throwIf(
			!ObjectHelper.isInstance(RedisTemplate.class, handler.redisTemplate),
			() -> StringHelper.format(
				"Invalid redisTemplate type: {}, require: {}",
				handler.redisTemplate != null ? handler.redisTemplate.getClass().getName() : "null",
				RedisTemplate.class.getName()
			)
		);
	}
	
	static GridHelper0.Operation redisOperation(final GridHandlerImpl handler) {
		final RedisTemplate<String, byte[]> redisTemplate = redisTemplate(handler);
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
				// Deletes the KEYS entry and every key it lists. Keys not in that list, including
				// the lock key, remain.
				StringList ckeys = new StringList();
				String lkey = GridHelper0.Keys.keys(handler.storagePrefix);
				ckeys.add(lkey);
				ValueOperations<String, byte[]> valops = redisTemplate.opsForValue();
				byte[] bytes = valops.get(lkey);
				if (bytes != null) {
					StringList keys = handler.binarySerializer.deserialize(StringList.class, bytes);
					if (keys != null) {
						ckeys.addAll(keys);
					}
				}
				redisTemplate.delete(ckeys);
			}
			
			@Override
			public void set(Map<String, byte[]> values) {
				// All entries are written in one MSET.
				redisTemplate.opsForValue().multiSet(values);
			}
			
			@Override
			public byte[] get(String key) {
				// Returns null for an absent key.
				return redisTemplate.opsForValue().get(key);
			}
			
		};
	}
	
}

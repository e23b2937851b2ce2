/*
 * Routes Redis operations across several RedisTemplate instances, choosing one per call from the
 * numeric prefix that comes before a separator in the key. The key-based methods overridden here
 * find the target with getRedisTemplate(String) and run through doReturn or doVoid. The opsFor
 * methods return operation views built by MultipleRedisHelper0 and MultipleRedisHelper1 around
 * this instance. The setters configure the template list, the error mode and the separator, and
 * afterPropertiesSet must then fill in defaults before any routing. The throwIfError flag decides
 * whether a key that cannot be routed raises an exception or yields a fallback value.
 */
package net.alsazo.springboot.redis;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;

import org.springframework.data.redis.connection.DataType;
import org.springframework.data.redis.core.BoundGeoOperations;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.BoundListOperations;
import org.springframework.data.redis.core.BoundSetOperations;
import org.springframework.data.redis.core.BoundStreamOperations;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.BoundZSetOperations;
import org.springframework.data.redis.core.GeoOperations;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.HyperLogLogOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.StreamOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;

public class MultipleRedisTemplate<V> extends RedisTemplate<String, V> {

	/**
	 * The operation views are built once, at construction, by the helper factories with this
	 * template passed in, and the opsFor methods return these same instances on every call instead
	 * of the superclass ones.
	 */
	private final GeoOperations<String, V> geoOperations 						= MultipleRedisHelper0.createGeoOperations(this);
	private final HashOperations hashOperations							 	= MultipleRedisHelper0.createHashOperations(this);
	private final HyperLogLogOperations<String, V> hyperLogLogOperations 		= MultipleRedisHelper0.createHyperLogLogOperations(this);
	private final ListOperations<String, V> listOperations						= MultipleRedisHelper0.createListOperations(this);
	private final SetOperations<String, V> setOperations 						= MultipleRedisHelper0.createSetOperations(this);
	private final StreamOperations streamOperations 							= MultipleRedisHelper1.createStreamOperations(this);
	private final ValueOperations<String, V> valueOperations					= MultipleRedisHelper1.createValueOperations(this);
	private final ZSetOperations<String, V> zSetOperations 						= MultipleRedisHelper1.createZSetOperations(this);
		
	/**
	 * Shard list, addressed 1-based by the number before the separator in each key: with separator
	 * "~", the key "3~order:7" uses the third element (index 2).
	 */
	private List<RedisTemplate<String, V>> redisTemplates;
	/**
	 * When true, routing failures and mismatched rename keys propagate as exceptions; when false,
	 * which is the default after afterPropertiesSet, they yield fallback values or no-ops.
	 */
	private Boolean throwIfError;
	private String indexSeparator;
	
	public MultipleRedisTemplate<V> setRedisTemplates(List<RedisTemplate<String, V>> redisTemplates) {
		this.redisTemplates = redisTemplates;
		return this;
	}
	
	public MultipleRedisTemplate<V> setThrowIfError(Boolean throwIfError) {
		this.throwIfError = throwIfError;
		return this;
	}
	
	public MultipleRedisTemplate<V> setIndexSeparator(String indexSeparator) {
		this.indexSeparator = indexSeparator;
		return this;
	}
	
	protected String getIndexSeparator() {
		return indexSeparator;
	}
	
	protected Boolean getThrowIfError() {
		return throwIfError;
	}
	
	protected List<RedisTemplate<String, V>> getRedisTemplates() {
		return redisTemplates;
	}
	
	/**
	 * Must run after the setters and before any routed call: a null list becomes empty and is then
	 * required to be non-empty, throwIfError defaults to false, and a null or empty separator
	 * becomes "~".
	 */
	@Override
	public void afterPropertiesSet() {
		redisTemplates = ObjectHelper.useOrDefault(redisTemplates, ArrayList::new);
		ErrorHelper.throwEmpty(redisTemplates, () -> "redisTemplates required");
		
		throwIfError = ObjectHelper.useOrDefault(throwIfError, Boolean.FALSE);
		
		indexSeparator = ObjectHelper.useOrDefault(indexSeparator, "");
		indexSeparator = ObjectHelper.useOrElse(!indexSeparator.isEmpty(), indexSeparator, "~");
	}
	
	/**
	 * Redis Template method: expire(String key, Duration duration)
	 */
	@Override
	public Boolean expire(String key, Duration timeout) {
		// Every single-key override below follows the same pattern: the key picks the shard, the
		// call runs there, and a null result or an unroutable key gives the fallback passed here
		// (false, 0, DataType.NONE, an empty byte array or null).
		return this.doReturn(key, false, t -> t.expire(key, timeout));
	}
	
	/**
	 * Redis Template method: expireAt(String key, Instant instant)
	 */
	@Override
	public Boolean expireAt(String key, Instant expireAt) {
		return this.doReturn(key, false, t -> t.expireAt(key, expireAt));
	}
	
	/**
	 * Redis Template method: restore(String key, byte[] byte, long timeToLive, TimeUnit unit)
	 */
	@Override
	public void restore(String key, byte[] value, long timeToLive, TimeUnit unit) {
		// When the key cannot be routed and throwIfError is false, the restore is skipped without
		// any signal.
		this.doVoid(key, t -> t.restore(key, value, timeToLive, unit));
	}
	
	/**
	 * Redis Template method: hasKey(String key)
	 */
	@Override
	public Boolean hasKey(String key) {
		return this.doReturn(key, false, t -> t.hasKey(key));
	}
	
	/**
	 * Redis Template method: countExistingKeys(Collection<String> keys)
	 */
	@Override
	public Long countExistingKeys(Collection<String> keys) {
		// A null or empty collection answers 0 without contacting any shard.
		if (keys == null || keys.isEmpty()) {
			return 0L;
		}
		// Only the first key chooses the shard, and the whole collection is sent to it, so keys
		// carrying another shard's prefix are looked up on that same shard.
		return this.doReturn(keys.iterator().next(), 0L, t -> t.countExistingKeys(keys));
	}
	
	/**
	 * Redis Template method: delete(String key)
	 */
	@Override
	public Boolean delete(String key) {
		return this.doReturn(key, false, t -> t.delete(key));
	}
	
	/**
	 * Redis Template method: delete(Collection<String> keys)
	 */
	@Override
	public Long delete(Collection<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return 0L;
		}
		// Routed by the first key only, as in countExistingKeys.
		return this.doReturn(keys.iterator().next(), 0L, t -> t.delete(keys));
	}
	
	/**
	 * Redis Template method: unlink(String key)
	 */
	@Override
	public Boolean unlink(String key) {
		return this.doReturn(key, false, t -> t.unlink(key));
	}
	
	/**
	 * Redis Template method: unlink(Collection<String> keys)
	 */
	@Override
	public Long unlink(Collection<String> keys) {
		if (keys == null || keys.isEmpty()) {
			return 0L;
		}
		return this.doReturn(keys.iterator().next(), 0L, t -> t.unlink(keys));
	}
	
	/**
	 * Redis Template method: type(String key)
	 */
	@Override
	public DataType type(String key) {
		return this.doReturn(key, DataType.NONE, t -> t.type(key));
	}
	
	/**
	 * Redis Template method: rename(String oldKey, String newKey)
	 */
	@Override
	public void rename(String oldKey, String newKey) {
		// doCheckKeys compares the prefixes of both keys when throwIfError is on, since the rename
		// itself runs only on the shard chosen by oldKey.
		this.doCheckKeys(oldKey, newKey);
		this.doVoid(oldKey, t -> t.rename(oldKey, newKey));
	}

	/**
	 * Redis Template method: renameIfAbsent(String oldKey, String newKey)
	 */
	@Override
	public Boolean renameIfAbsent(String oldKey, String newKey) {
		this.doCheckKeys(oldKey, newKey);
		return this.doReturn(oldKey, false, t -> t.renameIfAbsent(oldKey, newKey));
	}
	
	/**
	 * Redis Template method: expire(String key, long timeout, TimeUnit unit)
	 */
	@Override
	public Boolean expire(String key, long timeout, TimeUnit unit) {
		return this.doReturn(key, false, t -> t.expire(key, timeout, unit));
	}
	
	/**
	 * Redis Template method: expireAt(String key, Date date)
	 */
	@Override
	public Boolean expireAt(String key, Date date) {
		return this.doReturn(key, false, t -> t.expireAt(key, date));
	}
	
	/**
	 * Redis Template method: persist(String key)
	 */
	@Override
	public Boolean persist(String key) {
		return this.doReturn(key, false, t -> t.persist(key));
	}
	
	/**
	 * Redis Template method: getExpire(String key)
	 */
	@Override
	public Long getExpire(String key) {
		return this.doReturn(key, 0L, t -> t.getExpire(key));
	}
	
	/**
	 * Redis Template method: getExpire(String key, TimeUnit timeUnit)
	 */
	@Override
	public Long getExpire(String key, TimeUnit timeUnit) {
		return this.doReturn(key, 0L, t -> t.getExpire(key, timeUnit));
	}
	
	/**
	 * Redis Template method: move(String key, int dbIndex)
	 */
	@Override
	public Boolean move(String key, int dbIndex ) {
		return this.doReturn(key, false, t -> t.move(key, dbIndex));
	}
	
	/**
	 * Redis Template method: dump(String key)
	 */
	@Override
	public byte[] dump(String key) {
		return this.doReturn(key, ObjectHelper.emptyBinary(), t -> t.dump(key));
	}

	/**
	 * Redis Template method: restore(String key, byte[] value, long timeToLive, TimeUnit unit, boolean replace)
	 */
	@Override
	public void restore(String key, byte[] value, long timeToLive, TimeUnit unit, boolean replace) {
		this.doVoid(key, t -> t.restore(key, value, timeToLive, unit, replace));
	}
	
	/**
	 * Redis Template method: watch(String key)
	 */
	@Override
	public void watch(String key) {
		this.doVoid(key, t -> t.watch(key));
	}
	

	/**
	 * Redis Template method: opsForGeo()
	 */
	@Override
	public GeoOperations<String, V> opsForGeo() {
		return this.geoOperations;
	}
	
	/**
	 * Redis Template method: boundGeoOps(String key)
	 */
	@Override
	public BoundGeoOperations<String, V> boundGeoOps(String key) {
		// Bound operations use null as the fallback, so an unroutable key returns null rather than
		// a bound view.
		return this.doReturn(key, null, t -> t.boundGeoOps(key));
	}

	/**
	 * Redis Template method: boundHashOps(String key)
	 */
	@Override
	public <J, K> BoundHashOperations<String, J, K> boundHashOps(String key) {
		return this.doReturn(key, null, t -> t.boundHashOps(key));
	}
	
	/**
	 * Redis Template method: opsForHash()
	 */
	@Override
	public <J, K> HashOperations<String, J, K> opsForHash() {
		return hashOperations;
	}
	
	/**
	 * Redis Template method: opsForHyperLogLog()
	 */
	@Override
	public HyperLogLogOperations<String, V> opsForHyperLogLog() {
		return this.hyperLogLogOperations;
	}
	
	/**
	 * Redis Template method: opsForList()
	 */
	@Override
	public ListOperations<String, V> opsForList() {
		return this.listOperations;
	}
	
	/**
	 * Redis Template method: boundListOps(String key)
	 */
	@Override
	public BoundListOperations<String, V> boundListOps(String key) {
		return this.doReturn(key, null, t -> t.boundListOps(key));
	}
	
	/**
	 * Redis Template method: boundSetOps(String key)
	 */
	@Override
	public BoundSetOperations<String, V> boundSetOps(String key) {
		return this.doReturn(key, null, t -> t.boundSetOps(key));
	}
	
	/**
	 * Redis Template method: opsForSet()
	 */
	@Override
	public SetOperations<String, V> opsForSet() {
		return this.setOperations;
	}
	
	/**
	 * Redis Template method: opsForStream()
	 */
	@Override
	public <J, K> StreamOperations<String, J, K> opsForStream() {
		return this.streamOperations;
	}
	
	/**
	 * Redis Template method: boundStreamOps(String key)
	 */
	@Override
	public <J, K> BoundStreamOperations<String, J, K> boundStreamOps(String key) {
		return this.doReturn(key, null, t -> t.boundStreamOps(key));
	}
	
	/**
	 * Redis Template method: boundValueOps(String key)
	 */
	@Override
	public BoundValueOperations<String, V> boundValueOps(String key) {
		return this.doReturn(key, null, t -> t.boundValueOps(key));
	}


	/**
	 * Redis Template method: opsForValue()
	 */
	@Override
	public ValueOperations<String, V> opsForValue() {
		return this.valueOperations;
	}
	
	/**
	 * Redis Template method: boundZSetOps(String key)
	 */
	@Override
	public BoundZSetOperations<String, V> boundZSetOps(String key) {
		return this.doReturn(key, null, t -> t.boundZSetOps(key));
	}
	
	/**
	 * Redis Template method: opsForZSet()
	 */
	@Override
	public ZSetOperations<String, V> opsForZSet() {
		return this.zSetOperations;
	}
	
	/**
	 * Resolves the shard for the key and runs the executor on it; a null result is replaced by
	 * returnIfError, so hasKey on an unroutable key answers false instead of null. Exceptions
	 * thrown by the executor itself are not caught here.
	 */
	protected <R> R doReturn(String key, R returnIfError, MultipleRedisHelper0.RedisReturn<V, R> executor) {
		RedisTemplate<String, V> redisTemplate = this.getRedisTemplate(key);
		if (redisTemplate != null) {
			R result = executor.execute(redisTemplate);
			return result != null ? result : returnIfError;
		}
		return returnIfError;
	}
	
	/**
	 * Runs the executor only when a shard was resolved; otherwise it does nothing.
	 */
	protected void doVoid(String key, MultipleRedisHelper0.RedisVoid<V> executor) {
		RedisTemplate<String, V> redisTemplate = this.getRedisTemplate(key);
		if (redisTemplate != null) {
			executor.execute(redisTemplate);
		}
	}
	
	/**
	 * Only enforced when throwIfError is true and key1 contains the separator. Example with "~":
	 * "1~a" and "2~b" fail on the prefix. "1~a" with "10~b" fails too: both start with "1", but
	 * key2's separator sits at position 2, not 1.
	 */
	protected void doCheckKeys(String key1, String key2) {
		if (Boolean.TRUE.equals(this.throwIfError)) {
			int index = key1.indexOf(this.indexSeparator);
			if (index != -1) {
				ErrorHelper.throwIf(
					!key1.substring(0, index).equals(key2.substring(0, index)) || key2.indexOf(this.indexSeparator) != index,
					() -> StringHelper.format("Invalid keys: {} != {}", key1, key2)
				);	
			}
		}
	}
	
	/**
	 * The index is 1-based, so 1 selects the first template. An index of 0, one past the list
	 * size, or null raises an exception; it is rethrown only when throwIfError is true, and
	 * otherwise null is returned.
	 */
	protected RedisTemplate<String, V> getRedisTemplate(Integer index) {
		RedisTemplate<String, V> redisTemplate = null;
		try {
			redisTemplate = redisTemplates.get(index - 1);
		} catch (Exception ex) {
			if (Boolean.TRUE.equals(this.throwIfError)) {
				throw ex;
			}
		}
		return redisTemplate;
	}
	
	private RedisTemplate<String, V> getRedisTemplate(String key) {
		RedisTemplate<String, V> redisTemplate = null;
		try {
			// Example with "~": the key "2~cart" gives position 1 and prefix "2", which selects
			// element index 1.
			int indexSep = key.indexOf(this.indexSeparator);
			ErrorHelper.throwIf(indexSep == -1, () -> StringHelper.format("Invalid key: {}", key));
			if (indexSep != -1) {
				// A prefix that is not a number, such as "abc~x", or a number outside the list
				// ends up in the catch below. The guard above keeps a key without a separator from
				// reaching this lookup.
				redisTemplate = this.redisTemplates.get(Integer.parseInt(key.substring(0, indexSep)) - 1);
			}
		} catch (Exception ex) {
			if (Boolean.TRUE.equals(this.throwIfError)) {
				throw ex;
			}
		}
		return redisTemplate;
	}
	
}

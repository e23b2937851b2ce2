/*
 * Builds Spring Data Redis geo, hash, HyperLogLog, list and set operation views on top of a
 * MultipleRedisTemplate. Each method wraps its call in a lambda. Most methods hand parent.doReturn
 * a key, a default value and that lambda; write-only methods hand parent.doVoid just the key and
 * the lambda. The lambda runs the same-named call through the opsForX view of whatever
 * RedisTemplate it is given. Every view shares the one parent, which is also what getOperations
 * returns. List moves that touch two keys call parent.doCheckKeys on both keys before the work is
 * delegated.
 */
package net.alsazo.springboot.redis;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.data.geo.Circle;
import org.springframework.data.geo.Distance;
import org.springframework.data.geo.GeoResults;
import org.springframework.data.geo.Metric;
import org.springframework.data.geo.Point;
import org.springframework.data.redis.connection.ExpirationOptions;
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.connection.RedisListCommands;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ExpireChanges;
import org.springframework.data.redis.core.GeoOperations;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.HyperLogLogOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.core.types.Expiration;
import org.springframework.data.redis.core.types.Expirations;
import org.springframework.data.redis.domain.geo.GeoReference;
import org.springframework.data.redis.domain.geo.GeoShape;

/**
 * Static factory holder: the private constructor blocks instances, and package-private visibility
 * keeps callers inside the redis package.
 */
final class MultipleRedisHelper0 {

	private MultipleRedisHelper0() {
		
	}
	
	/**
	 * Every geo method delegates through parent. The add overloads default to 0L, hash and
	 * position default to an empty list, and all the others default to null, including the Long
	 * counts from remove and searchAndStore.
	 */
	static <V> GeoOperations<String, V> createGeoOperations(MultipleRedisTemplate<V> parent) {
		return new GeoOperations<String, V>() {

			@Override
			public Long add(String key, Point point, V member) {
				// The same key goes to doReturn and into the lambda. The lambda only captures key,
				// point and member, so the Redis call happens only when doReturn invokes the
				// callback.
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForGeo().add(key, point, member)
				);
			}

			@Override
			public Long add(String key, RedisGeoCommands.GeoLocation<V> location) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForGeo().add(key, location)
				);
			}

			@Override
			public Long add(String key, Map<V, Point> memberCoordinateMap) {
				// Each map entry is one member with its coordinates. The whole map goes into a
				// single template call, so every member is written under the one key handed to
				// doReturn.
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForGeo().add(key, memberCoordinateMap)
				);
			}

			@Override
			public Long add(String key, Iterable<RedisGeoCommands.GeoLocation<V>> locations) {
				// Each GeoLocation carries its own name and point. The Iterable is passed through
				// unchanged and is never iterated here.
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForGeo().add(key, locations)
				);
			}

			@Override
			public Distance distance(String key, V member1, V member2) {
				// A Distance has no neutral zero value, so null is the default. Callers must be
				// ready for a null result.
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().distance(key, member1, member2)
				);
			}

			@Override
			public Distance distance(String key, V member1, V member2, Metric metric) {
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().distance(key, member1, member2, metric)
				);
			}

			@Override
			public List<String> hash(String key, V... members) {
				// The varargs members arrive as an array and are forwarded as is. With no members
				// the lambda receives a zero-length array; nothing here short-circuits that case,
				// unlike HyperLogLog size.
				return parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForGeo().hash(key, members)
				);
			}

			@Override
			public List<Point> position(String key, V... members) {
				return parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForGeo().position(key, members)
				);
			}

			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, Circle within) {
				// The five radius overloads differ only in how the centre (a Circle or an existing
				// member) and the distance are given. Each one forwards its arguments untouched
				// and defaults to null.
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().radius(key, within)
				);
			}

			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args) {
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().radius(key, within, args)
				);
			}

			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, V member, double radius) {
				// The bare double radius carries no Metric, so its unit is whatever the template's
				// radius overload applies to a plain number.
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().radius(key, member, radius)
				);
			}

			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, V member, Distance distance) {
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().radius(key, member, distance)
				);
			}

			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, V member, Distance distance, RedisGeoCommands.GeoRadiusCommandArgs args) {
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().radius(key, member, distance, args)
				);
			}

			@Override
			public Long remove(String key, V... members) {
				// Unlike the add overloads, this count method passes null rather than 0L as its
				// default.
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().remove(key, members)
				);
			}
			

			@Override
			public GeoResults<RedisGeoCommands.GeoLocation<V>> search(String key, GeoReference<V> reference, GeoShape geoPredicate, RedisGeoCommands.GeoSearchCommandArgs args) {
				// GeoReference fixes the search origin and GeoShape the area to match. Only key
				// reaches doReturn; reference, shape and args go only into the lambda.
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().search(key, reference, geoPredicate, args)
				);
			}

			@Override
			public Long searchAndStore(String key, String destKey, GeoReference<V> reference, GeoShape geoPredicate, RedisGeoCommands.GeoSearchStoreCommandArgs args) {
				// Two keys are involved, but only the source key reaches doReturn and no
				// doCheckKeys call is made. destKey appears only inside the lambda.
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForGeo().searchAndStore(key, destKey, reference, geoPredicate, args)
				);
			}
		};
	}
	
	/**
	 * Takes a raw MultipleRedisTemplate, so doReturn's result is erased to Object and each method
	 * casts it back. Casts to Long, Boolean or Double are checked at run time. Casts to J, K or
	 * parameterized types are unchecked and fail only later, where the value is used.
	 */
	static <J, K> HashOperations<String, J, K> createHashOperations(MultipleRedisTemplate parent) {
		return new HashOperations<String, J, K>() {

			@Override
			public Long delete(String key, Object... hashKeys) {
				// hashKeys is an Object varargs array, and there is no empty-array check here.
				return (Long) parent.doReturn(
					key, 
					0L,
					template -> template.opsForHash().delete(key, hashKeys)
				);
			}

			@Override
			public Boolean hasKey(String key, Object hashKey) {
				// The false default matches the Boolean meaning of a field that is not present.
				return (Boolean) parent.doReturn(
					key, 
					false,
					template -> template.opsForHash().hasKey(key, hashKey)
				);
			}

			@Override
			public K get(String key, Object hashKey) {
				// Both the inner and the outer (K) casts are unchecked under erasure. A missing
				// hash field also yields null from the template, so a null result alone does not
				// say why.
				return (K) parent.doReturn(
					key, 
					null,
					template -> (K) template.opsForHash().get(key, hashKey)
				);
			}

			@Override
			public List<K> multiGet(String key, Collection<J> hashKeys) {
				// The returned list lines up with the order of hashKeys as the template returns
				// it; the default is an empty list.
				return (List<K>) parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForHash().multiGet(key, hashKeys)
				);
			}

			@Override
			public Long increment(String key, J hashKey, long delta) {
				// The delta may be negative to decrement. The long and double overloads default to
				// 0L and 0D so that the boxed default matches the cast to Long or Double.
				return (Long) parent.doReturn(
					key, 
					0L,
					template -> template.opsForHash().increment(key, hashKey, delta)
				);
			}

			@Override
			public Double increment(String key, J hashKey, double delta) {
				return (Double) parent.doReturn(
					key, 
					0D,
					template -> template.opsForHash().increment(key, hashKey, delta)
				);
			}

			@Override
			public J randomKey(String key) {
				// Of the random picks, randomKey and randomEntry default to null, randomKeys to an
				// empty list and randomEntries to an empty map.
				return (J) parent.doReturn(
					key, 
					null,
					template -> template.opsForHash().randomKey(key)
				);
			}

			@Override
			public Map.Entry<J, K> randomEntry(String key) {
				return (Map.Entry<J, K>) parent.doReturn(
					key, 
					null,
					template -> (Map.Entry<J, K>)template.opsForHash().randomEntry(key)
				);
			}

			@Override
			public List<J> randomKeys(String key, long count) {
				// count is forwarded exactly as given; its sign is interpreted by the template,
				// not checked here.
				return (List<J>) parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForHash().randomKeys(key, count)
				);
			}

			@Override
			public Map<J, K> randomEntries(String key, long count) {
				return (Map<J, K>) parent.doReturn(
					key, 
					Collections.emptyMap(),
					template -> (Map<J, K>)template.opsForHash().randomEntries(key, count)
				);
			}

			@Override
			public Set<J> keys(String key) {
				// keys, values and entries each default to an empty collection of their own type,
				// so callers can iterate without a null check.
				return (Set<J>) parent.doReturn(
					key, 
					Collections.emptySet(),
					template -> template.opsForHash().keys(key)
				);
			}

			@Override
			public Long lengthOfValue(String key, J hashKey) {
				return (Long) parent.doReturn(
					key, 
					0L,
					template -> template.opsForHash().lengthOfValue(key, hashKey)
				);
			}

			@Override
			public Long size(String key) {
				return (Long) parent.doReturn(
					key, 
					0L,
					template -> template.opsForHash().size(key)
				);
			}

			@Override
			public void putAll(String key, Map<? extends J, ? extends K> m) {
				// Write-only calls go through doVoid, which takes the key and callback but no
				// default, since there is no result.
				parent.doVoid(
					key, 
					template -> template.opsForHash().putAll(key, m)
				);
			}

			@Override
			public void put(String key, J hashKey, K value) {
				parent.doVoid(
					key, 
					template -> template.opsForHash().put(key, hashKey, value)
				);
			}

			@Override
			public Boolean putIfAbsent(String key, J hashKey, K value) {
				// The false default reads the same as a field that was not set.
				return (Boolean) parent.doReturn(
					key, 
					false,
					template -> template.opsForHash().putIfAbsent(key, hashKey, value)
				);
			}

			@Override
			public List<K> values(String key) {
				return (List<K>) parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForHash().values(key)
				);
			}

			@Override
			public Map<J, K> entries(String key) {
				return (Map<J, K>) parent.doReturn(
					key, 
					Collections.emptyMap(),
					template -> (Map<J, K>)template.opsForHash().entries(key)
				);
			}

			@Override
			public Cursor<Map.Entry<J, K>> scan(String key, ScanOptions options) {
				// The caller owns the returned Cursor and should close it once done; null is the
				// default.
				return (Cursor<Map.Entry<J, K>>) parent.doReturn(
					key, 
					null,
					template -> (Cursor<Map.Entry<J, K>>)template.opsForHash().scan(key, options)
				);
			}

			@Override
			public ExpireChanges<J> expire(String key, Duration timeout, Collection<J> hashKeys) {
				// The per-field expiry methods (expire, expireAt, persist and getTimeToLive) all
				// default to null and act only on the listed hashKeys under the one key.
				return (ExpireChanges<J>) parent.doReturn(
					key, 
					null,
					template -> (ExpireChanges<J>)template.opsForHash().expire(key, timeout, hashKeys)
				);
			}

			@Override
			public ExpireChanges<J> expireAt(String key, Instant expireAt, Collection<J> hashKeys) {
				return (ExpireChanges<J>) parent.doReturn(
					key, 
					null,
					template -> (ExpireChanges<J>)template.opsForHash().expireAt(key, expireAt, hashKeys)
				);
			}

			@Override
			public ExpireChanges<J> expire(String key, Expiration expiration, ExpirationOptions options, Collection<J> hashKeys) {
				return (ExpireChanges<J>) parent.doReturn(
					key, 
					null,
					template -> (ExpireChanges<J>)template.opsForHash().expire(key, expiration, options, hashKeys)
				);
			}

			@Override
			public ExpireChanges<J> persist(String key, Collection<J> hashKeys) {
				return (ExpireChanges<J>) parent.doReturn(
					key, 
					null,
					template -> (ExpireChanges<J>)template.opsForHash().persist(key, hashKeys)
				);
			}

			@Override
			public Expirations<J> getTimeToLive(String key, TimeUnit timeUnit, Collection<J> hashKeys) {
				return (Expirations<J>) parent.doReturn(
					key, 
					null,
					template -> (Expirations<J>)template.opsForHash().getTimeToLive(key, timeUnit, hashKeys)
				);
			}

			@Override
			public RedisOperations<String, ?> getOperations() {
				// Returns the raw parent, so code reaching back through this view gets the
				// MultipleRedisTemplate itself, typed only as RedisOperations<String, ?>.
				return parent;
			}
		};
	}

	/**
	 * The HyperLogLog view defaults its add, size and union counts to 0L.
	 */
	static <V> HyperLogLogOperations<String, V> createHyperLogLogOperations(MultipleRedisTemplate<V> parent) {
		return new HyperLogLogOperations<String, V>() {
			
			@Override
			public Long add(String key, V... values) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForHyperLogLog().add(key, values)
				);
			}
	
			@Override
			public Long size(String... keys) {
				// With several keys, only keys[0] goes to doReturn while the template call gets
				// all of them. For example, size("a", "b") hands "a" to doReturn and counts across
				// both. The guard returns 0L before keys[0] could throw
				// ArrayIndexOutOfBoundsException on an empty array.
				if (keys == null || keys.length == 0) {
					return 0L;
				}
				return parent.doReturn(
					keys[ 0 ], 
					0L,
					template -> template.opsForHyperLogLog().size(keys)
				);
			}

			@Override
			public Long union(String destination, String... sourceKeys) {
				// The destination, not a source key, is the key given to doReturn; sourceKeys go
				// only into the lambda.
				return parent.doReturn(
					destination, 
					0L,
					template -> template.opsForHyperLogLog().union(destination, sourceKeys)
				);
			}

			@Override
			public void delete(String key) {
				// delete has no result, so it uses doVoid with the single key.
				parent.doVoid(key, template -> template.opsForHyperLogLog().delete(key));
			}
		};
	}
	
	/**
	 * In the list view, counts and index lookups default to 0L, single popped or indexed elements
	 * to null, and range or multi-element pops to an empty list.
	 */
	static <V> ListOperations<String, V> createListOperations(MultipleRedisTemplate<V> parent) {
		return new ListOperations<String, V>() {

			@Override
			public List<V> range(String key, long start, long end) {
				// start and end are inclusive and may be negative to count from the tail, as in
				// Redis LRANGE. For example, range(key, 0, -1) reads the whole list and range(key,
				// -3, -1) the last three elements.
				return parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForList().range(key, start, end)
				);
			}

			@Override
			public void trim(String key, long start, long end) {
				// Keeps only the inclusive start..end slice. For example, trim(key, 0, 99) leaves
				// at most the first 100 elements.
				parent.doVoid(key, template -> template.opsForList().trim(key, start, end));
			}

			@Override
			public Long size(String key) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().size(key)
				);
			}

			@Override
			public Long leftPush(String key, V value) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().leftPush(key, value)
				);
			}

			@Override
			public Long leftPushAll(String key, V... values) {
				// The varargs and Collection overloads push every value in one template call; the
				// 0L default stands in for the resulting list length.
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().leftPushAll(key, values)
				);
			}

			@Override
			public Long leftPushAll(String key, Collection<V> values) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().leftPushAll(key, values)
				);
			}

			@Override
			public Long leftPushIfPresent(String key, V value) {
				// Pushes only when the list already exists; otherwise Redis creates nothing and
				// answers 0.
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().leftPushIfPresent(key, value)
				);
			}

			@Override
			public Long leftPush(String key, V pivot, V value) {
				// Inserts value before the first occurrence of pivot. Redis answers -1 when pivot
				// is not in the list, and 0 when the key does not exist.
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().leftPush(key, pivot, value)
				);
			}

			@Override
			public Long rightPush(String key, V value) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().rightPush(key, value)
				);
			}

			@Override
			public Long rightPushAll(String key, V... values) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().rightPushAll(key, values)
				);
			}

			@Override
			public Long rightPushAll(String key, Collection<V> values) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().rightPushAll(key, values)
				);
			}

			@Override
			public Long rightPushIfPresent(String key, V value) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().rightPushIfPresent(key, value)
				);
			}

			@Override
			public Long rightPush(String key, V pivot, V value) {
				// Mirrors the pivot form of leftPush but inserts after the pivot.
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().rightPush(key, pivot, value)
				);
			}

			@Override
			public V move(String sourceKey, RedisListCommands.Direction from, String destinationKey, RedisListCommands.Direction to) {
				// doCheckKeys receives both keys first, and only then does sourceKey alone go to
				// doReturn. The single template call reads sourceKey and writes destinationKey,
				// and without this check destinationKey is never shown to parent before that call.
				parent.doCheckKeys(sourceKey, destinationKey);
				return parent.doReturn(
					sourceKey, 
					null,
					template -> template.opsForList().move(sourceKey, from, destinationKey, to)
				);
			}

			@Override
			public V move(String sourceKey, RedisListCommands.Direction from, String destinationKey, RedisListCommands.Direction to, long timeout, TimeUnit unit) {
				// Blocking form: timeout and unit bound how long the template waits for an
				// element. The same doCheckKeys step still runs first.
				parent.doCheckKeys(sourceKey, destinationKey);
				return parent.doReturn(
					sourceKey, 
					null,
					template -> template.opsForList().move(sourceKey, from, destinationKey, to, timeout, unit)
				);
			}

			@Override
			public void set(String key, long index, V value) {
				// Overwrites the element at index; negative indexes count from the tail, so -1 is
				// the last element.
				parent.doVoid(key, template -> template.opsForList().set(key, index, value));	
			}

			@Override
			public Long remove(String key, long count, Object value) {
				// count follows LREM: positive removes matches from the head, negative from the
				// tail, and zero removes every match. For example, remove(key, -2, x) drops the
				// last two x.
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().remove(key, count, value)
				);
			}

			@Override
			public V index(String key, long index) {
				// Returns null for the default, and the template also returns null for an index
				// past either end.
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForList().index(key, index)
				);
			}

			@Override
			public Long indexOf(String key, V value) {
				// The 0L default is also a valid position, the head of the list.
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().indexOf(key, value)
				);
			}

			@Override
			public Long lastIndexOf(String key, V value) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForList().lastIndexOf(key, value)
				);
			}

			@Override
			public V leftPop(String key) {
				// Single pops default to null and count pops to an empty list. The timeout
				// overloads block in the template for up to timeout in unit.
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForList().leftPop(key)
				);
			}

			@Override
			public List<V> leftPop(String key, long count) {
				return parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForList().leftPop(key, count)
				);
			}

			@Override
			public V leftPop(String key, long timeout, TimeUnit unit) {
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForList().leftPop(key, timeout, unit)
				);
			}

			@Override
			public V rightPop(String key) {
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForList().rightPop(key)
				);
			}

			@Override
			public List<V> rightPop(String key, long count) {
				return parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForList().rightPop(key, count)
				);
			}

			@Override
			public V rightPop(String key, long timeout, TimeUnit unit) {
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForList().rightPop(key, timeout, unit)
				);
			}

			@Override
			public V rightPopAndLeftPush(String sourceKey, String destinationKey) {
				// Like move, both keys pass through doCheckKeys before the pop-and-push that
				// touches source and destination in one call.
				parent.doCheckKeys(sourceKey, destinationKey);
				return parent.doReturn(
					sourceKey, 
					null,
					template -> template.opsForList().rightPopAndLeftPush(sourceKey, destinationKey)
				);
			}

			@Override
			public V rightPopAndLeftPush(String sourceKey, String destinationKey, long timeout, TimeUnit unit) {
				parent.doCheckKeys(sourceKey, destinationKey);
				return parent.doReturn(
					sourceKey, 
					null,
					template -> template.opsForList().rightPopAndLeftPush(sourceKey, destinationKey, timeout, unit)
				);
			}
			
			@Override
			public RedisOperations<String, V> getOperations() {
				// Typed as RedisOperations<String, V> because parent is generic in this factory,
				// unlike the raw parent of the hash view.
				return parent;
			}

		};
	}
	
	/**
	 * In the set view, counts default to 0L, single members to null, move and the single isMember
	 * to false, and collection results to empty ones.
	 */
	static <V> SetOperations<String, V> createSetOperations(MultipleRedisTemplate<V> parent) {
		return new SetOperations<String, V>() {

			@Override
			public Long add(String key, V... values) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForSet().add(key, values)
				);
			}

			@Override
			public Long remove(String key, Object... values) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForSet().remove(key, values)
				);
			}

			@Override
			public V pop(String key) {
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForSet().pop(key)
				);
			}

			@Override
			public List<V> pop(String key, long count) {
				return parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForSet().pop(key, count)
				);
			}

			@Override
			public Boolean move(String key, V value, String destKey) {
				// Set move passes destKey only inside the lambda and makes no doCheckKeys call,
				// unlike the list moves.
				return parent.doReturn(
					key, 
					false,
					template -> template.opsForSet().move(key, value, destKey)
				);
			}

			@Override
			public Long size(String key) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForSet().size(key)
				);
			}

			@Override
			public Boolean isMember(String key, Object o) {
				return parent.doReturn(
					key, 
					false,
					template -> template.opsForSet().isMember(key, o)
				);
			}

			@Override
			public Map<Object, Boolean> isMember(String key, Object... objects) {
				// Returns a map from each queried object to its membership flag; the default is an
				// empty map.
				return parent.doReturn(
					key, 
					Collections.emptyMap(),
					template -> template.opsForSet().isMember(key, objects)
				);
			}

			@Override
			public Set<V> intersect(String key, String otherKey) {
				// In the key-plus-other-keys overloads, only the first key reaches doReturn and
				// the other keys appear only in the lambda.
				return parent.doReturn(
					key, 
					Collections.emptySet(),
					template -> template.opsForSet().intersect(key, otherKey)
				);
			}

			@Override
			public Set<V> intersect(String key, Collection<String> otherKeys) {
				return parent.doReturn(
					key, 
					Collections.emptySet(),
					template -> template.opsForSet().intersect(key, otherKeys)
				);
			}

			@Override
			public Set<V> intersect(Collection<String> keys) {
				// The guard runs before iterator().next(), which would throw
				// NoSuchElementException on an empty collection. The first element in iteration
				// order becomes the key for doReturn, so for an unordered Set that choice is not
				// fixed.
				if (keys == null || keys.isEmpty()) {
					return Collections.emptySet();
				}
				return parent.doReturn(
					keys.iterator().next(), 
					Collections.emptySet(),
					template -> template.opsForSet().intersect(keys)
				);
			}

			@Override
			public Long intersectAndStore(String key, String otherKey, String destKey) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForSet().intersectAndStore(key, otherKey, destKey)
				);
			}

			@Override
			public Long intersectAndStore(String key, Collection<String> otherKeys, String destKey) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForSet().intersectAndStore(key, otherKeys, destKey)
				);
			}

			@Override
			public Long intersectAndStore(Collection<String> keys, String destKey) {
				// Unlike intersect(keys), destKey is what doReturn receives. There is no
				// empty-collection guard because no element of keys is read here.
				return parent.doReturn(
					destKey, 
					0L,
					template -> template.opsForSet().intersectAndStore(keys, destKey)
				);
			}

			@Override
			public Set<V> union(String key, String otherKey) {
				return parent.doReturn(
					key, 
					Collections.emptySet(),
					template -> template.opsForSet().union(key, otherKey)
				);
			}

			@Override
			public Set<V> union(String key, Collection<String> otherKeys) {
				return parent.doReturn(
					key, 
					Collections.emptySet(),
					template -> template.opsForSet().union(key, otherKeys)
				);
			}

			@Override
			public Set<V> union(Collection<String> keys) {
				// Same guard as intersect(keys). For example, union(List.of("a", "b")) hands "a"
				// to doReturn and unites both sets.
				if (keys == null || keys.isEmpty()) {
					return Collections.emptySet();
				}
				return parent.doReturn(
					keys.iterator().next(), 
					Collections.emptySet(),
					template -> template.opsForSet().union(keys)
				);
			}

			@Override
			public Long unionAndStore(String key, String otherKey, String destKey) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForSet().unionAndStore(key, otherKey, destKey)
				);
			}

			@Override
			public Long unionAndStore(String key, Collection<String> otherKeys, String destKey) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForSet().unionAndStore(key, otherKeys, destKey)
				);
			}

			@Override
			public Long unionAndStore(Collection<String> keys, String destKey) {
				return parent.doReturn(
					destKey, 
					0L,
					template -> template.opsForSet().unionAndStore(keys, destKey)
				);
			}

			@Override
			public Set<V> difference(String key, String otherKey) {
				return parent.doReturn(
					key, 
					Collections.emptySet(),
					template -> template.opsForSet().difference(key, otherKey)
				);
			}

			@Override
			public Set<V> difference(String key, Collection<String> otherKeys) {
				return parent.doReturn(
					key, 
					Collections.emptySet(),
					template -> template.opsForSet().difference(key, otherKeys)
				);
			}

			@Override
			public Set<V> difference(Collection<String> keys) {
				// Order matters here: the first key is the base set and the rest are subtracted
				// from it, and that first key is also the one given to doReturn.
				if (keys == null || keys.isEmpty()) {
					return Collections.emptySet();
				}
				return parent.doReturn(
					keys.iterator().next(), 
					Collections.emptySet(),
					template -> template.opsForSet().difference(keys)
				);
			}

			@Override
			public Long differenceAndStore(String key, String otherKey, String destKey) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForSet().differenceAndStore(key, otherKey, destKey)
				);
			}

			@Override
			public Long differenceAndStore(String key, Collection<String> otherKeys, String destKey) {
				return parent.doReturn(
					key, 
					0L,
					template -> template.opsForSet().differenceAndStore(key, otherKeys, destKey)
				);
			}

			@Override
			public Long differenceAndStore(Collection<String> keys, String destKey) {
				// As with the other store variants, destKey, not a source key, goes to doReturn.
				return parent.doReturn(
					destKey, 
					0L,
					template -> template.opsForSet().differenceAndStore(keys, destKey)
				);
			}

			@Override
			public Set<V> members(String key) {
				return parent.doReturn(
					key, 
					Collections.emptySet(),
					template -> template.opsForSet().members(key)
				);
			}

			@Override
			public V randomMember(String key) {
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForSet().randomMember(key)
				);
			}

			@Override
			public Set<V> distinctRandomMembers(String key, long count) {
				// distinctRandomMembers returns a Set without repeats, while randomMembers returns
				// a List that may repeat members. Neither count is checked here.
				return parent.doReturn(
					key, 
					Collections.emptySet(),
					template -> template.opsForSet().distinctRandomMembers(key, count)
				);
			}

			@Override
			public List<V> randomMembers(String key, long count) {
				return parent.doReturn(
					key, 
					Collections.emptyList(),
					template -> template.opsForSet().randomMembers(key, count)
				);
			}

			@Override
			public Cursor<V> scan(String key, ScanOptions options) {
				// The caller should close the returned Cursor; null is the default.
				return parent.doReturn(
					key, 
					null,
					template -> template.opsForSet().scan(key, options)
				);
			}

			@Override
			public RedisOperations<String, V> getOperations() {
				return parent;
			}

		};
	}
	
	
	/**
	 * Callback shape for operations that produce a result R from one RedisTemplate<String, V>. The
	 * lambdas passed to doReturn above take a template and return a value in this form.
	 */
	static interface RedisReturn<V, R> {
		R 			execute(RedisTemplate<String, V> template);
	}
	
	/**
	 * The same callback shape without a result, matching the lambdas passed to doVoid.
	 */
	static interface RedisVoid<V> {
		void 		execute(RedisTemplate<String, V> template);
	}
}

/*
 * Builds implementations of the Spring Data Redis geo, hash, HyperLogLog, list and set operation
 * interfaces on top of a MultipleRedisTemplate parent. Most methods give the parent three things:
 * a key, a default value shaped like the method's return type, and a callback that repeats the
 * same call on the RedisTemplate the parent hands in, through opsForGeo, opsForHash and the like.
 * Single-key calls pass their own key. Multi-key calls pass either the first source key or the
 * destination key, and list moves first give both keys to the parent's doCheckKeys. The adapters
 * hold no state of their own beyond the captured parent, so any behavior outside the delegated
 * Redis command comes from the parent's doReturn, doVoid and doCheckKeys.
 */
package net.alsazo.springboot.redis;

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
import org.springframework.data.redis.connection.RedisGeoCommands;
import org.springframework.data.redis.connection.RedisListCommands;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.GeoOperations;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.HyperLogLogOperations;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.SetOperations;
import org.springframework.data.redis.domain.geo.GeoReference;
import org.springframework.data.redis.domain.geo.GeoShape;

/**
 * Holds only static factory methods and the two callback interfaces. It is package-private, so
 * only code in this package can build these adapters.
 */
final class MultipleRedisHelper0 {

	/**
	 * Private and empty so that the class is never instantiated; every member is static.
	 */
	private MultipleRedisHelper0() {	
	}

	/**
	 * Shape of a callback that runs a command on one RedisTemplate and returns nothing, as used by
	 * the void adapter methods such as put, trim and delete.
	 */
	static interface RedisVoid<V> {
		
		void execute(RedisTemplate<String, V> template);
		
	}
	
	/**
	 * Shape of a callback that runs a command on one RedisTemplate and returns its result of type
	 * R. The adapter methods return that result through the parent's doReturn.
	 */
	static interface RedisReturn<V, R> {
		
		R execute(RedisTemplate<String, V> template);
		
	}
	
	/**
	 * Returns an anonymous GeoOperations that captures the parent. Each method forwards its
	 * arguments unchanged to template.opsForGeo() under the given key.
	 */
	static <V> GeoOperations<String, V> createGeoOperations(final MultipleRedisTemplate<V> parent) {
		return new GeoOperations<>() {

			// Counting methods such as add pass 0L as their default. Methods that return objects
			// pass null or an empty list instead.
			@Override public Long add(String key, Point point, V member) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForGeo().add(key, point, member);
				});
			}
			@Override public Long add(String key, RedisGeoCommands.GeoLocation<V> location) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForGeo().add(key, location);
				});
			}
			@Override public Long add(String key, Map<V, Point> memberCoordinateMap) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForGeo().add(key, memberCoordinateMap);
				});
			}
			@Override public Long add(String key, Iterable<RedisGeoCommands.GeoLocation<V>> locations) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForGeo().add(key, locations);
				});
			}
			// The explicit (Distance) cast gives the null default a concrete type, so the generic
			// result type of doReturn is fixed as Distance rather than left to inference from a
			// bare null.
			@Override public Distance distance(String key, V member1, V member2) {
				return parent.doReturn(key, (Distance) null, template -> {
					return template.opsForGeo().distance(key, member1, member2);
				});
			}
			@Override public Distance distance(String key, V member1, V member2, Metric metric) {
				return parent.doReturn(key, (Distance) null, template -> {
					return template.opsForGeo().distance(key, member1, member2, metric);
				});
			}
			// The varargs members array is captured by the lambda and passed whole to the
			// template. No element is inspected here, so an empty or null array goes straight to
			// the underlying call.
			@Override public List<String> hash(String key, @SuppressWarnings("unchecked") V... members) {
				return parent.doReturn(key, Collections.emptyList(), template -> {
					return template.opsForGeo().hash(key, members);
				});
			}
			@Override public List<Point> position(String key, @SuppressWarnings("unchecked") V... members) {
				return parent.doReturn(key, Collections.emptyList(), template -> {
					return template.opsForGeo().position(key, members);
				});
			}
			// Radius queries pass an untyped null default. The result type is taken from the
			// method's declared GeoResults return type.
			@Override public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, Circle within) {
				return parent.doReturn(key, null, template -> {
					return template.opsForGeo().radius(key, within);
				});
			}
			@Override public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, Circle within, RedisGeoCommands.GeoRadiusCommandArgs args) {
				return parent.doReturn(key, null, template -> {
					return template.opsForGeo().radius(key, within, args);
				});
			}
			@Override public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, V member, double radius) {
				return parent.doReturn(key, null, template -> {
					return template.opsForGeo().radius(key, member, radius);
				});
			}
			@Override public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, V member, Distance distance) {
				return parent.doReturn(key, null, template -> {
					return template.opsForGeo().radius(key, member, distance);
				});
			}
			@Override public GeoResults<RedisGeoCommands.GeoLocation<V>> radius(String key, V member, Distance distance, RedisGeoCommands.GeoRadiusCommandArgs args) {
				return parent.doReturn(key, null, template -> {
					return template.opsForGeo().radius(key, member, distance, args);
				});
			}
			// Unlike the add methods, remove passes null rather than 0L as its default. Callers of
			// this method should expect a null Long where add would give zero.
			@SuppressWarnings("unchecked")
			@Override public Long remove(String key, V... members) {
				return parent.doReturn(key, null, template -> {
					return template.opsForGeo().remove(key, members);
				});
			}

			// Only the source key is given to the parent. The reference member or point, the shape
			// and the args travel inside the callback unchanged.
			@Override public GeoResults<RedisGeoCommands.GeoLocation<V>> search(String key, GeoReference<V> reference, GeoShape geoPredicate, RedisGeoCommands.GeoSearchCommandArgs args) {
				return parent.doReturn(key, null, template -> {
					return template.opsForGeo().search(key, reference, geoPredicate, args);
				});
			}
			// The parent receives only the source key. destKey is passed through to the template's
			// searchAndStore and plays no part in which key the parent is given.
			@Override public Long searchAndStore(String key, String destKey, GeoReference<V> reference, GeoShape geoPredicate, RedisGeoCommands.GeoSearchStoreCommandArgs args) {
				return parent.doReturn(key, null, template -> {
					return template.opsForGeo().searchAndStore(key, destKey, reference, geoPredicate, args);
				});
			}
			
		};
	}
	
	/**
	 * Takes a raw MultipleRedisTemplate, so doReturn returns Object and the template inside the
	 * lambda is raw too. For that reason every result below is cast to the declared hash type
	 * (Long, Boolean, K, List<K> and so on), and these casts are unchecked.
	 */
	static <J, K> HashOperations<String, J, K> createHashOperations(final MultipleRedisTemplate parent) {
		return new HashOperations<>() {

			// The hashKeys varargs are forwarded as one array. The default is 0L, matching the
			// count of removed fields that the template's delete returns.
			@Override public Long delete(String key, Object... hashKeys) {
				return (Long) parent.doReturn(key, 0L, template -> {
					return template.opsForHash().delete(key, hashKeys);
				});
			}
			@Override public Boolean hasKey(String key, Object hashKey) {
				return (Boolean) parent.doReturn(key, false, template -> {
					return template.opsForHash().hasKey(key, hashKey);
				});
			}
			// The value is cast to K both inside the lambda and on the way out. Any mismatch
			// between the stored type and K is therefore not detected here and only surfaces where
			// the caller uses the value.
			@Override public K get(String key, Object hashKey) {
				return (K) parent.doReturn(key, null, template -> {
					return (K) template.opsForHash().get(key, hashKey);
				});
			}
			@Override public List<K> multiGet(String key, Collection<J> hashKeys) {
				return (List<K>) parent.doReturn(key, Collections.emptyList(), template -> {
					return (List<K>) template.opsForHash().multiGet(key, hashKeys);
				});
			}
			@Override public Long increment(String key, J hashKey, long delta) {
				return (Long) parent.doReturn(key, 0L, template -> {
					return template.opsForHash().increment(key, hashKey, delta);
				});
			}
			@Override public Double increment(String key, J hashKey, double delta) {
				return (Double) parent.doReturn(key, 0D, template -> {
					return template.opsForHash().increment(key, hashKey, delta);
				});
			}
			// keys returns a Set of the raw hash-key type, which is cast to Set<J>. The default is
			// an immutable empty set.
			@SuppressWarnings("unchecked")
			@Override public Set<J> keys(String key) {
				return (Set<J>) parent.doReturn(key, Collections.emptySet(), template -> {
					return template.opsForHash().keys(key);
				});
			}
			@Override public Long lengthOfValue(String key, J hashKey) {
				return (Long) parent.doReturn(key, 0L, template -> {
					return template.opsForHash().lengthOfValue(key, hashKey);
				});
			}
			@Override public Long size(String key) {
				return (Long) parent.doReturn(key, 0L, template -> {
					return template.opsForHash().size(key);
				});
			}
			// Writes have no result, so they go through doVoid, which takes only the key and the
			// callback and no default.
			@Override public void putAll(String key, Map<? extends J, ? extends K> m) {
				parent.doVoid(key, template -> {
					template.opsForHash().putAll(key, m);
				});
			}
			@SuppressWarnings("unchecked")
			@Override public void put(String key, J hashKey, K value) {
				parent.doVoid(key, template -> {
					template.opsForHash().put(key, hashKey, value);
				});
			}
			// The default is false, the same value the operation reports when the field already
			// exists.
			@Override public Boolean putIfAbsent(String key, J hashKey, K value) {
				return (Boolean) parent.doReturn(key, false, template -> {
					return template.opsForHash().putIfAbsent(key, hashKey, value);
				});
			}
			@Override public List<K> values(String key) {
				return (List<K>) parent.doReturn(key, Collections.emptyList(), template -> {
					return (List<K>) template.opsForHash().values(key);
				});
			}
			@Override public Map<J, K> entries(String key) {
				return (Map<J, K>) parent.doReturn(key, Collections.emptyMap(), template -> {
					return (Map<J, K>) template.opsForHash().entries(key);
				});
			}
			// The Cursor comes from the template's scan and is handed back as is. The caller
			// iterates and closes it; this adapter does neither.
			@Override public Cursor<Map.Entry<J, K>> scan(String key, ScanOptions options) {
				return (Cursor<Map.Entry<J, K>>) parent.doReturn(key, null, template -> {
					return (Cursor<Map.Entry<J, K>>) template.opsForHash().scan(key, options);
				});
			}
			@Override public J randomKey(String key) {
				return (J) parent.doReturn(key, null, template -> {
					return (J) template.opsForHash().randomKey(key);
				});
			}
			@Override public Map.Entry<J, K> randomEntry(String key) {
				return (Map.Entry<J, K>) parent.doReturn(key, null, template -> {
					return (Map.Entry<J, K>) template.opsForHash().randomEntry(key);
				});
			}
			@Override public List<J> randomKeys(String key, long count) {
				return (List<J>) parent.doReturn(key, Collections.emptyList(), template -> {
					return (List<J>) template.opsForHash().randomKeys(key, count);
				});
			}
			@Override public Map<J, K> randomEntries(String key, long count) {
				return (Map<J, K>) parent.doReturn(key, Collections.emptyMap(), template -> {
					return (Map<J, K>) template.opsForHash().randomEntries(key, count);
				});
			}
			// Hands back the parent itself, not one of its underlying templates, so further
			// operations obtained from it keep going through the parent.
			@Override public RedisOperations<String, ?> getOperations() {
				return parent;
			}
			
		};
	}
	
	/**
	 * Returns a HyperLogLogOperations adapter. Its key choice differs between single-key and
	 * multi-key methods.
	 */
	static <V> HyperLogLogOperations<String, V> createHyperLogLogOperations(final MultipleRedisTemplate<V> parent) {
		return new HyperLogLogOperations<>() {

			@SuppressWarnings("unchecked")
			@Override public Long add(String key, V... values) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForHyperLogLog().add(key, values);
				});
			}
			
			// A null or empty keys array returns 0L without calling the parent at all. Otherwise
			// the first key alone is given to the parent while the whole array goes to the
			// command. For example, size("a", "b") gives the parent "a" and counts across both "a"
			// and "b" on the template the parent supplies.
			@Override public Long size(String... keys) {
				if (keys != null && keys.length != 0) {
					return parent.doReturn(keys[0], 0L, template -> {
						return template.opsForHyperLogLog().size(keys);
					});
				}	
				return 0L;
			}
			
			// Uses the destination key, not a source key, for the parent. sourceKeys are forwarded
			// unchanged.
			@Override public Long union(String destination, String... sourceKeys) {
				return parent.doReturn(destination, 0L, template -> {
					return template.opsForHyperLogLog().union(destination, sourceKeys);
				});
			}
			
			// Deletion returns nothing here, so it uses doVoid.
			@Override public void delete(String key) {
				parent.doVoid(key, template -> {
					template.opsForHyperLogLog().delete(key);
				});
			}
			
		};
	}
	
	/**
	 * Returns a ListOperations adapter. Plain calls pass their key to the parent; calls that move
	 * elements between two lists check both keys first.
	 */
	static <V> ListOperations<String, V> createListOperations(final MultipleRedisTemplate<V> parent) {
		return new ListOperations<>() {

			// The start and end indexes are passed through unchanged. Negative values therefore
			// keep their Redis meaning of counting from the tail, for example range(k, 0, -1) for
			// the whole list.
			@Override public List<V> range(String key, long start, long end) {
				return parent.doReturn(key, Collections.emptyList(), template -> {
					return (List<V>) template.opsForList().range(key, start, end);
				});
			}
			@Override public void trim(String key, long start, long end) {
				parent.doVoid(key, template -> {
					template.opsForList().trim(key, start, end);;
				});
			}
			@Override public Long size(String key) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().size(key);
				});
			}
			@Override public Long leftPush(String key, V value) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().leftPush(key, value);
				});
			}
			@SuppressWarnings("unchecked")
			@Override public Long leftPushAll(String key, V... values) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().leftPushAll(key, values);
				});
			}
			@Override public Long leftPushAll(String key, Collection<V> values) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().leftPushAll(key, values);
				});
			}
			@Override public Long leftPushIfPresent(String key, V value) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().leftPushIfPresent(key, value);
				});
			}
			// Inserts value before pivot in the list. The pivot is matched by the template and
			// Redis, not by this adapter.
			@Override public Long leftPush(String key, V pivot, V value) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().leftPush(key, pivot, value);
				});
			}
			@Override public Long rightPush(String key, V value) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().rightPush(key, value);
				});
			}
			@SuppressWarnings("unchecked")
			@Override public Long rightPushAll(String key, V... values) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().rightPushAll(key, values);
				});
			}
			@Override public Long rightPushAll(String key, Collection<V> values) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().rightPushAll(key, values);
				});
			}
			@Override public Long rightPushIfPresent(String key, V value) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().rightPushIfPresent(key, value);
				});
			}
			@Override public Long rightPush(String key, V pivot, V value) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().rightPush(key, pivot, value);
				});
			}
			@Override public void set(String key, long index, V value) {
				parent.doVoid(key, template -> {
					template.opsForList().set(key, index, value);
				});
			}
			// The count argument is forwarded as is. In Redis a positive count removes from the
			// head, a negative one from the tail, and zero removes all matches.
			@Override public Long remove(String key, long count, Object value) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().remove(key, count, value);
				});
			}
			// The element is cast to V inside the lambda, and the default is null.
			@Override public V index(String key, long index) {
				return parent.doReturn(key, null, template -> {
					return (V) template.opsForList().index(key, index);
				});
			}
			@Override public Long indexOf(String key, V value) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().indexOf(key, value);
				});
			}
			@Override public Long lastIndexOf(String key, V value) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForList().lastIndexOf(key, value);
				});
			}
			// Single-element pops default to null. The variants with a count default to an
			// immutable empty list.
			@Override public V leftPop(String key) {
				return parent.doReturn(key, null, template -> {
					return template.opsForList().leftPop(key);
				});
			}
			@Override public List<V> leftPop(String key, long count) {
				return parent.doReturn(key, Collections.emptyList(), template -> {
					return template.opsForList().leftPop(key, count);
				});
			}
			// The timeout variant blocks inside the template call. The wait happens within the
			// parent's doReturn, not before it.
			@Override public V leftPop(String key, long timeout, TimeUnit unit) {
				return parent.doReturn(key, null, template -> {
					return template.opsForList().leftPop(key, timeout, unit);
				});
			}
			@Override public V rightPop(String key) {
				return parent.doReturn(key, null, template -> {
					return template.opsForList().rightPop(key);
				});
			}
			@Override public List<V> rightPop(String key, long count) {
				return parent.doReturn(key, Collections.emptyList(), template -> {
					return template.opsForList().rightPop(key, count);
				});
			}
			@Override public V rightPop(String key, long timeout, TimeUnit unit) {
				return parent.doReturn(key, null, template -> {
					return template.opsForList().rightPop(key, timeout, unit);
				});
			}
			// doCheckKeys receives both the source and the destination key before anything runs.
			// Only after it returns is the move sent with sourceKey as the key for doReturn. If
			// doCheckKeys throws, no command is issued.
			@Override public V move(String sourceKey, RedisListCommands.Direction from, String destinationKey, RedisListCommands.Direction to) {
				parent.doCheckKeys(sourceKey, destinationKey);
				return parent.doReturn(sourceKey, null, template -> {
					return template.opsForList().move(sourceKey, from, destinationKey, to);
				});
			}
			@Override public V move(String sourceKey, RedisListCommands.Direction from, String destinationKey, RedisListCommands.Direction to, long timeout, TimeUnit unit) {
				parent.doCheckKeys(sourceKey, destinationKey);
				return parent.doReturn(sourceKey, null, template -> {
					return template.opsForList().move(sourceKey, from, destinationKey, to, timeout, unit);
				});
			}
			// Follows the same order as move: both keys go to doCheckKeys first, then the source
			// key is given to doReturn.
			@Override public V rightPopAndLeftPush(String sourceKey, String destinationKey) {
				parent.doCheckKeys(sourceKey, destinationKey);
				return parent.doReturn(sourceKey, null, template -> {
					return template.opsForList().rightPopAndLeftPush(sourceKey, destinationKey);
				});
			}
			@Override public V rightPopAndLeftPush(String sourceKey, String destinationKey, long timeout, TimeUnit unit) {
				parent.doCheckKeys(sourceKey, destinationKey);
				return parent.doReturn(sourceKey, null, template -> {
					return template.opsForList().rightPopAndLeftPush(sourceKey, destinationKey, timeout, unit);
				});
			}
			// Returns the parent typed as RedisOperations<String, V>, so the caller keeps the
			// value type V.
			@Override public RedisOperations<String, V> getOperations() {
				return parent;
			}
			
		};
	}
	
	/**
	 * Returns a SetOperations adapter. The multi-key overloads that take only a Collection pick
	 * their key from that collection or from destKey.
	 */
	static <V> SetOperations<String, V> createSetOperations(final MultipleRedisTemplate<V> parent) {
		return new SetOperations<>() {

			@SuppressWarnings("unchecked")
			@Override public Long add(String key, V... values) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForSet().add(key, values);
				});
			}
			@Override public Long remove(String key, Object... values) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForSet().remove(key, values);
				});
			}
			// The popped member is cast to V. The default is null for a single pop and an
			// immutable empty list for a pop with a count.
			@Override public V pop(String key) {
				return parent.doReturn(key, null, template -> {
					return (V) template.opsForSet().pop(key);
				});
			}
			@Override public List<V> pop(String key, long count) {
				return parent.doReturn(key, Collections.emptyList(), template -> {
					return (List<V>) template.opsForSet().pop(key, count);
				});
			}
			// Only the source key is given to the parent. destKey is forwarded to the template's
			// move without any doCheckKeys call.
			@Override public Boolean move(String key, V value, String destKey) {
				return parent.doReturn(key, false, template -> {
					return template.opsForSet().move(key, value, destKey);
				});
			}
			@Override public Long size(String key) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForSet().size(key);
				});
			}
			@Override public Boolean isMember(String key, Object o) {
				return parent.doReturn(key, false, template -> {
					return template.opsForSet().isMember(key, o);
				});
			}
			// The varargs overload returns one Boolean per object; the default is an immutable
			// empty map.
			@Override public Map<Object, Boolean> isMember(String key, Object... objects) {
				return parent.doReturn(key, Collections.emptyMap(), template -> {
					return (Map<Object, Boolean>) template.opsForSet().isMember(key, objects);
				});
			}
			@Override public Set<V> intersect(String key, String otherKey) {
				return parent.doReturn(key, Collections.emptySet(), template -> {
					return (Set<V>) template.opsForSet().intersect(key, otherKey);
				});
			}
			@Override public Set<V> intersect(String key, Collection<String> otherKeys) {
				return parent.doReturn(key, Collections.emptySet(), template -> {
					return (Set<V>) template.opsForSet().intersect(key, otherKeys);
				});
			}
			// Null or empty input returns an immutable empty set without contacting the parent.
			// Otherwise the collection's first element by iteration order is given to the parent.
			// For example, a LinkedHashSet of "x" then "y" gives the parent "x" while both keys
			// are intersected.
			@SuppressWarnings("unchecked")
			@Override public Set<V> intersect(Collection<String> keys) {
				if (keys != null && !keys.isEmpty()) {
					String firstKey = keys.iterator().next();
					return parent.doReturn(firstKey, Collections.emptySet(), template -> {
						return template.opsForSet().intersect(keys);
					});
				}
				return Collections.emptySet();
			}
			@Override public Long intersectAndStore(String key, String otherKey, String destKey) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForSet().intersectAndStore(key, otherKey, destKey);
				});
			}
			@Override public Long intersectAndStore(String key, Collection<String> otherKeys, String destKey) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForSet().intersectAndStore(key, otherKeys, destKey);
				});
			}
			// The destination key is given to the parent. The keys collection is forwarded without
			// the null or empty check that intersect(Collection) makes.
			@Override public Long intersectAndStore(Collection<String> keys, String destKey) {
				return parent.doReturn(destKey, 0L, template -> {
					return template.opsForSet().intersectAndStore(keys, destKey);
				});
			}
			@Override public Set<V> union(String key, String otherKey) {
				return parent.doReturn(key, Collections.emptySet(), template -> {
					return (Set<V>) template.opsForSet().union(key, otherKey);
				});
			}
			@Override public Set<V> union(String key, Collection<String> otherKeys) {
				return parent.doReturn(key, Collections.emptySet(), template -> {
					return (Set<V>) template.opsForSet().union(key, otherKeys);
				});
			}
			// Same guard and first-key choice as intersect(Collection). For example, with keys
			// ["a", "b"] the parent gets "a" and the union covers both keys.
			@SuppressWarnings("unchecked")
			@Override public Set<V> union(Collection<String> keys) {
				if (keys != null && !keys.isEmpty()) {
					String firstKey = keys.iterator().next();
					return parent.doReturn(firstKey, Collections.emptySet(), template -> {
						return (Set<V>) template.opsForSet().union(keys);
					});
				}	
				return Collections.emptySet();
			}
			@Override public Long unionAndStore(String key, String otherKey, String destKey) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForSet().unionAndStore(key, otherKey, destKey);
				});
			}
			@Override public Long unionAndStore(String key, Collection<String> otherKeys, String destKey) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForSet().unionAndStore(key, otherKeys, destKey);
				});
			}
			// Like the other store variants that take a collection, this passes destKey to the
			// parent and forwards keys unchanged.
			@Override public Long unionAndStore(Collection<String> keys, String destKey) {
				return parent.doReturn(destKey, 0L, template -> {
					return template.opsForSet().unionAndStore(keys, destKey);
				});
			}
			@Override public Set<V> difference(String key, String otherKey) {
				return parent.doReturn(key, Collections.emptySet(), template -> {
					return (Set<V>) template.opsForSet().difference(key, otherKey);
				});
			}
			@Override public Set<V> difference(String key, Collection<String> otherKeys) {
				return parent.doReturn(key, Collections.emptySet(), template -> {
					return (Set<V>) template.opsForSet().difference(key, otherKeys);
				});
			}
			// Uses the first key in iteration order, which for a difference is also the set being
			// subtracted from. Null or empty input gives an empty set.
			@SuppressWarnings("unchecked")
			@Override public Set<V> difference(Collection<String> keys) {
				if (keys != null && !keys.isEmpty()) {
					String firstKey = keys.iterator().next();
					return parent.doReturn(firstKey, Collections.emptySet(), template -> {
						return (Set<V>) template.opsForSet().difference(keys);
					});
				}	
				return Collections.emptySet();
			}
			@Override public Long differenceAndStore(String key, String otherKey, String destKey) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForSet().differenceAndStore(key, otherKey, destKey);
				});
			}
			@Override public Long differenceAndStore(String key, Collection<String> otherKeys, String destKey) {
				return parent.doReturn(key, 0L, template -> {
					return template.opsForSet().differenceAndStore(key, otherKeys, destKey);
				});
			}
			// Passes destKey to the parent, matching intersectAndStore and unionAndStore with a
			// collection.
			@Override public Long differenceAndStore(Collection<String> keys, String destKey) {
				return parent.doReturn(destKey, 0L, template -> {
					return template.opsForSet().differenceAndStore(keys, destKey);
				});
			}
			@Override public Set<V> members(String key) {
				return parent.doReturn(key, Collections.emptySet(), template -> {
					return (Set<V>) template.opsForSet().members(key);
				});
			}
			@Override public V randomMember(String key) {
				return parent.doReturn(key, null, template -> {
					return (V) template.opsForSet().randomMember(key);
				});
			}
			// Returns up to count distinct members as a Set. randomMembers below returns a List
			// that may repeat members.
			@Override public Set<V> distinctRandomMembers(String key, long count) {
				return parent.doReturn(key, Collections.emptySet(), template -> {
					return (Set<V>) template.opsForSet().distinctRandomMembers(key, count);
				});
			}
			@Override public List<V> randomMembers(String key, long count) {
				return parent.doReturn(key, Collections.emptyList(), template -> {
					return (List<V>) template.opsForSet().randomMembers(key, count);
				});
			}
			// The Cursor is cast to Cursor<V> and returned unopened-by-this-code. The default is
			// null, as in the hash scan.
			@Override public Cursor<V> scan(String key, ScanOptions options) {
				return parent.doReturn(key, null, template -> {
					return (Cursor<V>) template.opsForSet().scan(key, options);
				});
			}
			// Returns the parent, the same object that every adapter made from it also returns
			// from getOperations.
			@Override public RedisOperations<String, V> getOperations() {
				return parent;
			}
			
		};
	}
	
}

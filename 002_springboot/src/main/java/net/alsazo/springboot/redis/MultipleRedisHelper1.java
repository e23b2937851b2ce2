/*
 * Builds stream, string-value and sorted-set operation objects for the Spring Data Redis
 * interfaces, each of which forwards every call to a shared MultipleRedisTemplate. Each method
 * hands parent.doReturn (or parent.doVoid when nothing is returned) one routing key, a fallback
 * value and a lambda that repeats the same call on t.opsForStream(), t.opsForValue() or
 * t.opsForZSet() of whatever template t that parent supplies. Calls that touch several keys pass
 * only one of them for routing: the first stream offset, the first key met when iterating a map or
 * collection, the source key, or the leading key argument. The fallbacks are 0L, 0D, 0, false, an
 * empty immutable collection or null, depending on the return type. The three factories share
 * nothing but the parent passed to them, so each call builds a fresh, stateless wrapper.
 */
package net.alsazo.springboot.redis;

import java.time.Duration;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.alsazo.springboot.helper.ObjectHelper;

import org.springframework.data.domain.Range;
import org.springframework.data.redis.connection.BitFieldSubCommands;
import org.springframework.data.redis.connection.Limit;
import org.springframework.data.redis.connection.RedisStreamCommands;
import org.springframework.data.redis.connection.stream.ByteRecord;
import org.springframework.data.redis.connection.stream.Consumer;
import org.springframework.data.redis.connection.stream.MapRecord;
import org.springframework.data.redis.connection.stream.PendingMessages;
import org.springframework.data.redis.connection.stream.PendingMessagesSummary;
import org.springframework.data.redis.connection.stream.ReadOffset;
import org.springframework.data.redis.connection.stream.Record;
import org.springframework.data.redis.connection.stream.RecordId;
import org.springframework.data.redis.connection.stream.StreamInfo;
import org.springframework.data.redis.connection.stream.StreamOffset;
import org.springframework.data.redis.connection.stream.StreamReadOptions;
import org.springframework.data.redis.connection.zset.Aggregate;
import org.springframework.data.redis.connection.zset.Weights;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.RedisOperations;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.data.redis.core.StreamOperations;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.data.redis.hash.HashMapper;

/**
 * Static factory holder; it is final and package-private, and its constructor is private, so code
 * outside this package cannot reach it and nobody can instantiate it.
 */
final class MultipleRedisHelper1 {
	
	/**
	 * Blocks instantiation because the class exists only for its static factory methods.
	 */
	private MultipleRedisHelper1() {}
	
	/**
	 * Here parent has the raw type MultipleRedisTemplate, so doReturn results arrive with their
	 * generic types erased, and every method below casts them back to the interface's return type;
	 * rawtypes and unchecked silence the resulting warnings.
	 */
	@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
	static <J, K> StreamOperations<String, J, K> createStreamOperations(final MultipleRedisTemplate parent) {
		// Anonymous StreamOperations whose records carry hash keys of type J and values of type K;
		// the instance captures only parent.
		return new StreamOperations<>() {
			@Override
			public Long acknowledge(String key, String group, String... recordIds) {
				// Acknowledges the given record ids in the group, with 0L supplied as the fallback
				// count.
				return (Long) parent.doReturn(key, 0L, t -> t.opsForStream().acknowledge(key, group, recordIds));
			}
			@Override
			public RecordId add(Record<String, ?> theRecord) {
				// The routing key is the stream name stored in the record itself, so the record
				// must name its stream before it is added.
				return (RecordId) parent.doReturn((String)theRecord.getStream(), null, t -> t.opsForStream().add(theRecord));
			}
			@Override
			public RecordId add(Record<String, ?> theRecord, RedisStreamCommands.XAddOptions xAddOptions) {
				// Same routing as the single-argument add, with the XADD options passed through
				// unchanged.
				return (RecordId) parent.doReturn((String)theRecord.getStream(), null, t -> t.opsForStream().add(theRecord, xAddOptions));
			}
			@Override
			public List<MapRecord<String, J, K>> claim(String key, String consumerGroup, String newOwner, RedisStreamCommands.XClaimOptions xClaimOptions) {
				// Claims pending records for newOwner; the fallback is an immutable empty list, so
				// callers must not try to add to it.
				return (List<MapRecord<String, J, K>>) parent.doReturn(key, Collections.emptyList(), t -> t.opsForStream().claim(key, consumerGroup, newOwner, xClaimOptions));
			}
			@Override
			public Long delete(String key, RecordId... recordIds) {
				return (Long) parent.doReturn(key, 0L, t -> t.opsForStream().delete(key, recordIds));
			}
			@Override
			public String createGroup(String key, ReadOffset readOffset, String group) {
				// Creates a consumer group starting at readOffset; the fallback here is null
				// rather than a status string.
				return (String) parent.doReturn(key, null, t -> t.opsForStream().createGroup(key, readOffset, group));
			}
			@Override
			public Boolean deleteConsumer(String key, Consumer consumer) {
				// Boolean operations on consumers and groups use false as their fallback.
				return (Boolean) parent.doReturn(key, false, t -> t.opsForStream().deleteConsumer(key, consumer));
			}
			@Override
			public Boolean destroyGroup(String key, String group) {
				return (Boolean) parent.doReturn(key, false, t -> t.opsForStream().destroyGroup(key, group));
			}
			@Override
			public StreamInfo.XInfoConsumers consumers(String key, String group) {
				// The XINFO-style queries (consumers, groups, info) all fall back to null, so
				// callers should check for null before reading the result.
				return (StreamInfo.XInfoConsumers) parent.doReturn(key, null, t -> t.opsForStream().consumers(key, group));
			}
			@Override
			public StreamInfo.XInfoGroups groups(String key) {
				return (StreamInfo.XInfoGroups) parent.doReturn(key, null, t -> t.opsForStream().groups(key));
			}
			@Override
			public StreamInfo.XInfoStream info(String key) {
				return (StreamInfo.XInfoStream) parent.doReturn(key, null, t -> t.opsForStream().info(key));
			}
			@Override
			public PendingMessagesSummary pending(String key, String group) {
				// Summary form of pending; the two overloads below narrow the query by group or by
				// consumer, with a range and a count.
				return (PendingMessagesSummary) parent.doReturn(key, null, t -> t.opsForStream().pending(key, group));
			}
			@Override
			public PendingMessages pending(String key, String group, Range<?> range, long count) {
				return (PendingMessages) parent.doReturn(key, null, t -> t.opsForStream().pending(key, group, range, count));
			}
			@Override
			public PendingMessages pending(String key, Consumer consumer, Range<?> range, long count) {
				return (PendingMessages) parent.doReturn(key, null, t -> t.opsForStream().pending(key, consumer, range, count));
			}
			@Override
			public Long size(String key) {
				// Stream length, with a fallback of 0L.
				return (Long) parent.doReturn(key, 0L, t -> t.opsForStream().size(key));
			}
			@Override
			public List<MapRecord<String, J, K>> range(String key, Range<String> range, Limit limit) {
				// Reads records by id range with a limit, using an empty list as the fallback.
				return (List<MapRecord<String, J, K>>) parent.doReturn(key, Collections.emptyList(), t -> t.opsForStream().range(key, range, limit));
			}
			@Override
			public List<MapRecord<String, J, K>> read(StreamReadOptions readOptions, StreamOffset<String>... streams) {
				// A null or zero-length streams array returns an empty list straight away and
				// never reaches parent; without this check, streams[0] would throw on a null or
				// empty array.
				if (streams == null || streams.length == 0) {
					return Collections.emptyList();
				}
				// the first stream's key selects the target template
				return (List<MapRecord<String, J, K>>) parent.doReturn(streams[0].getKey(), Collections.emptyList(), t -> t.opsForStream().read(readOptions, streams));
			}
			@Override
			public List<MapRecord<String, J, K>> read(Consumer consumer, StreamReadOptions readOptions, StreamOffset<String>... streams) {
				if (streams == null || streams.length == 0) {
					return Collections.emptyList();
				}
				// Every offset in streams is sent to the template chosen by the first one, so
				// streams that would route differently are still read together through that single
				// template.
				return (List<MapRecord<String, J, K>>) parent.doReturn(streams[0].getKey(), Collections.emptyList(), t -> t.opsForStream().read(consumer, readOptions, streams));
			}
			@Override
			public List<MapRecord<String, J, K>> reverseRange(String key, Range<String> range, Limit limit) {
				// Same as range, but in descending id order.
				return (List<MapRecord<String, J, K>>) parent.doReturn(key, Collections.emptyList(), t -> t.opsForStream().reverseRange(key, range, limit));
			}
			@Override
			public Long trim(String key, long count) {
				// Trims the stream to about count entries and returns the number removed, or 0L as
				// the fallback.
				return (Long) parent.doReturn(key, 0L, t -> t.opsForStream().trim(key, count));
			}
			@Override
			public Long trim(String key, long count, boolean approximateTrimming) {
				// approximateTrimming is passed straight through to the underlying trim call.
				return (Long) parent.doReturn(key, 0L, t -> t.opsForStream().trim(key, count, approximateTrimming));
			}
			@Override
			public <V> HashMapper<V, J, K> getHashMapper(Class<V> targetType) {
				return null;
			}
			@Override
			public MapRecord<String, J, K> deserializeRecord(ByteRecord theRecord) {
				// The supplier that builds the routing key is given to ObjectHelper.callIf
				// together with the check that the record's stream is non-null, so a record with a
				// null stream is never decoded.
				return ObjectHelper.callIf(theRecord.getStream() != null,() -> {
					// The raw stream-name bytes become the routing key through the platform
					// default charset; for example, the bytes of "orders" give the key "orders",
					// but names in non-default encodings may not round-trip.
					String key = new String((byte[])theRecord.getStream());
					// The explicit type argument on doReturn fixes its result type; the whole
					// ByteRecord, not the decoded key, goes to the underlying deserializer.
					return (MapRecord<String, J, K>) parent.<MapRecord<String, J, K>>doReturn(key, null, t -> t.opsForStream().deserializeRecord(theRecord));
				});
			}
			
		};
	}
	
	/**
	 * Unlike the stream factory, parent here is typed MultipleRedisTemplate<V>, so doReturn yields
	 * V or the declared result type without casts.
	 */
	@SuppressWarnings("serial")
	static <V> ValueOperations<String, V> createValueOperations(final MultipleRedisTemplate<V> parent) {
		return new ValueOperations<>() {
			@Override
			public void set(String key, V value) {
				// Void operations go through doVoid, which takes only the routing key and the
				// lambda, with no fallback.
				parent.doVoid(key, t -> t.opsForValue().set(key, value));
			}
			@Override
			public void set(String key, V value, long timeout, TimeUnit unit) {
				// Stores the value with an expiry of timeout in the given unit, routed by key.
				parent.doVoid(key, t -> t.opsForValue().set(key, value, timeout, unit));
			}
			@Override
			public Boolean setIfAbsent(String key, V value) {
				// The conditional sets below all use false as their fallback, which callers would
				// read the same as "not set".
				return parent.doReturn(key, false, t -> t.opsForValue().setIfAbsent(key, value));
			}
			@Override
			public Boolean setIfAbsent(String key, V value, long timeout, TimeUnit unit) {
				return parent.doReturn(key, false, t -> t.opsForValue().setIfAbsent(key, value, timeout, unit));
			}
			@Override
			public Boolean setIfPresent(String key, V value) {
				return parent.doReturn(key, false, t -> t.opsForValue().setIfPresent(key, value));
			}
			@Override
			public Boolean setIfPresent(String key, V value, long timeout, TimeUnit unit) {
				return parent.doReturn(key, false, t -> t.opsForValue().setIfPresent(key, value, timeout, unit));
			}
			@Override
			public void multiSet(Map<? extends String, ? extends V> map) {
				// A null or empty map does nothing. Otherwise the first key in the map's iteration
				// order decides routing, and the whole map is written through that one template;
				// with a LinkedHashMap {"a"=1, "b"=2} the routing key is "a", while a HashMap
				// gives no guaranteed order.
				if (map != null && !map.isEmpty()) {
					parent.doVoid(map.keySet().iterator().next(), t -> t.opsForValue().multiSet(map));
				}
			}
			@Override
			public Boolean multiSetIfAbsent(Map<? extends String, ? extends V> map) {
				// An empty or null map returns FALSE without calling parent; otherwise it is
				// routed like multiSet, by the first iterated key.
				if (map == null || map.isEmpty()) {
					return Boolean.FALSE;
				}
				return parent.doReturn(map.keySet().iterator().next(), false, t -> t.opsForValue().multiSetIfAbsent(map));
			}
			@Override
			public V get(Object key) {
				// Only a key that passes ObjectHelper.isInstance(String.class, key) is cast and
				// routed; any other key type returns null without reaching parent.
				if (ObjectHelper.isInstance(String.class, key)) {
					return parent.doReturn((String)key, null, t -> t.opsForValue().get(key));
				}
				return null;
			}
			@Override
			public V getAndDelete(String key) {
				// The get-and-modify family (getAndDelete, getAndExpire, getAndPersist, getAndSet,
				// setGet) all fall back to null, matching what is returned for a missing key.
				return parent.doReturn(key, null, t -> t.opsForValue().getAndDelete(key));
			}
			@Override
			public V getAndExpire(String key, long timeout, TimeUnit unit) {
				return parent.doReturn(key, null, t -> t.opsForValue().getAndExpire(key, timeout, unit));
			}
			@Override
			public V getAndExpire(String key, Duration timeout) {
				return parent.doReturn(key, null, t -> t.opsForValue().getAndExpire(key, timeout));
			}
			@Override
			public V getAndPersist(String key) {
				return parent.doReturn(key, null, t -> t.opsForValue().getAndPersist(key));
			}
			@Override
			public V getAndSet(String key, V value) {
				return parent.doReturn(key, null, t -> t.opsForValue().getAndSet(key, value));
			}
			@Override
			public V setGet(String key, V value, long timeout, TimeUnit unit) {
				// Sets the value with an expiry and returns the previous value, or null as the
				// fallback.
				return parent.doReturn(key, null, t -> t.opsForValue().setGet(key, value, timeout, unit));
			}
			@Override
			public V setGet(String key, V value, Duration duration) {
				return parent.doReturn(key, null, t -> t.opsForValue().setGet(key, value, duration));
			}
			@Override
			public List<V> multiGet(Collection<String> keys) {
				// Routed by the first element the collection yields; a null or empty collection
				// returns an immutable empty list and skips parent.
				if (keys != null && !keys.isEmpty()) {
					return parent.doReturn(keys.iterator().next(), Collections.emptyList(), t -> t.opsForValue().multiGet(keys));
				}
				return Collections.emptyList();
			}
			@Override
			public Long increment(String key) {
				// The counters below fall back to 0L (or 0D for the double overload), so a
				// fallback result looks like a counter value of zero.
				return parent.doReturn(key, 0L, t -> t.opsForValue().increment(key));
			}
			@Override
			public Long increment(String key, long delta) {
				return parent.doReturn(key, 0L, t -> t.opsForValue().increment(key, delta));
			}
			@Override
			public Double increment(String key, double delta) {
				// Floating-point increment, with 0D as its fallback.
				return parent.doReturn(key, 0D, t -> t.opsForValue().increment(key, delta));
			}
			@Override
			public Long decrement(String key) {
				return parent.doReturn(key, 0L, t -> t.opsForValue().decrement(key));
			}
			@Override
			public Long decrement(String key, long delta) {
				return parent.doReturn(key, 0L, t -> t.opsForValue().decrement(key, delta));
			}
			@Override
			public Integer append(String key, String value) {
				// APPEND returns the new string length as an Integer; the fallback is 0.
				return parent.doReturn(key, 0, t -> t.opsForValue().append(key, value));
			}
			@Override
			public String get(String key, long start, long end) {
				// Returns the substring between start and end of the stored value, or null as the
				// fallback.
				return parent.doReturn(key, null, t -> t.opsForValue().get(key, start, end));
			}
			@Override
			public void set(String key, V value, long offset) {
				// Overwrites part of the stored value starting at offset; it goes through doVoid
				// like the other void writes.
				parent.doVoid(key, t -> t.opsForValue().set(key, value, offset));
			}
			@Override
			public Long size(String key) {
				// Length of the stored value, falling back to 0L.
				return parent.doReturn(key, 0L, t -> t.opsForValue().size(key));
			}
			@Override
			public Boolean setBit(String key, long offset, boolean value) {
				// Both bit operations use false as their fallback, the same value as an unset bit.
				return parent.doReturn(key, false, t -> t.opsForValue().setBit(key, offset, value));
			}
			@Override
			public Boolean getBit(String key, long offset) {
				return parent.doReturn(key, false, t -> t.opsForValue().getBit(key, offset));
			}
			@Override
			public List<Long> bitField(String key, BitFieldSubCommands subCommands) {
				// Runs the BITFIELD sub-commands as one call on the routed template, with an
				// immutable empty list as the fallback.
				return parent.doReturn(key, Collections.emptyList(), t -> t.opsForValue().bitField(key, subCommands));
			}
			@SuppressWarnings("unchecked")
			@Override
			public RedisOperations<String, V> getOperations() {
				// Returns the parent itself, not the routed template, so further operations
				// obtained from it route again per key.
				return parent;
			}
		};
	}
	
	/**
	 * Sorted-set counterpart of the value factory: also typed by V and routed by key, with the
	 * same fallback conventions.
	 */
	@SuppressWarnings("serial")
	static <V> ZSetOperations<String, V> createZSetOperations(final MultipleRedisTemplate<V> parent) {
		return new ZSetOperations<>() {
			@Override
			public Boolean add(String key, V value, double score) {
				// Adds one member with its score; the fallback is false.
				return parent.doReturn(key, false, t -> t.opsForZSet().add(key, value, score));
			}
			@Override
			public Boolean addIfAbsent(String key, V value, double score) {
				return parent.doReturn(key, false, t -> t.opsForZSet().addIfAbsent(key, value, score));
			}
			@Override
			public Long add(String key, Set<TypedTuple<V>> tuples) {
				// Bulk add of scored tuples; returns how many were added, or 0L as the fallback.
				return parent.doReturn(key, 0L, t -> t.opsForZSet().add(key, tuples));
			}
			@Override
			public Long addIfAbsent(String key, Set<TypedTuple<V>> tuples) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().addIfAbsent(key, tuples));
			}
			@Override
			public Long remove(String key, Object... values) {
				// Removes the given members from the set at key; the vararg values are passed
				// through as they are.
				return parent.doReturn(key, 0L, t -> t.opsForZSet().remove(key, values));
			}
			@Override
			public Double incrementScore(String key, V value, double delta) {
				// Adds delta to the member's score and returns the new score, or 0D as the
				// fallback.
				return parent.doReturn(key, 0D, t -> t.opsForZSet().incrementScore(key, value, delta));
			}
			@Override
			public V randomMember(String key) {
				// The random-member queries return null for a single member and an immutable empty
				// set or list for counted draws.
				return parent.doReturn(key, null, t -> t.opsForZSet().randomMember(key));
			}
			@Override
			public Set<V> distinctRandomMembers(String key, long count) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().distinctRandomMembers(key, count));
			}
			@Override
			public List<V> randomMembers(String key, long count) {
				return parent.doReturn(key, Collections.emptyList(), t -> t.opsForZSet().randomMembers(key, count));
			}
			@Override
			public TypedTuple<V> randomMemberWithScore(String key) {
				return parent.doReturn(key, null, t -> t.opsForZSet().randomMemberWithScore(key));
			}
			@Override
			public Set<TypedTuple<V>> distinctRandomMembersWithScore(String key, long count) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().distinctRandomMembersWithScore(key, count));
			}
			@Override
			public List<TypedTuple<V>> randomMembersWithScore(String key, long count) {
				return parent.doReturn(key, Collections.emptyList(), t -> t.opsForZSet().randomMembersWithScore(key, count));
			}
			@Override
			public Long rank(String key, Object o) {
				// Rank and reverse rank both fall back to 0L.
				return parent.doReturn(key, 0L, t -> t.opsForZSet().rank(key, o));
			}
			@Override
			public Long reverseRank(String key, Object o) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().reverseRank(key, o));
			}
			@Override
			public Set<V> range(String key, long start, long end) {
				// All range queries fall back to Collections.emptySet(), which is immutable.
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().range(key, start, end));
			}
			@Override
			public Set<TypedTuple<V>> rangeWithScores(String key, long start, long end) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().rangeWithScores(key, start, end));
			}
			@Override
			public Set<V> rangeByScore(String key, double min, double max) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().rangeByScore(key, min, max));
			}
			@Override
			public Set<TypedTuple<V>> rangeByScoreWithScores(String key, double min, double max) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().rangeByScoreWithScores(key, min, max));
			}
			@Override
			public Set<V> rangeByScore(String key, double min, double max, long offset, long count) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().rangeByScore(key, min, max, offset, count));
			}
			@Override
			public Set<TypedTuple<V>> rangeByScoreWithScores(String key, double min, double max, long offset, long count) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().rangeByScoreWithScores(key, min, max, offset, count));
			}
			@Override
			public Set<V> reverseRange(String key, long start, long end) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().reverseRange(key, start, end));
			}
			@Override
			public Set<TypedTuple<V>> reverseRangeWithScores(String key, long start, long end) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().reverseRangeWithScores(key, start, end));
			}
			@Override
			public Set<V> reverseRangeByScore(String key, double min, double max) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().reverseRangeByScore(key, min, max));
			}
			@Override
			public Set<TypedTuple<V>> reverseRangeByScoreWithScores(String key, double min, double max) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().reverseRangeByScoreWithScores(key, min, max));
			}
			@Override
			public Set<V> reverseRangeByScore(String key, double min, double max, long offset, long count) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().reverseRangeByScore(key, min, max, offset, count));
			}
			@Override
			public Set<TypedTuple<V>> reverseRangeByScoreWithScores(String key, double min, double max, long offset, long count) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().reverseRangeByScoreWithScores(key, min, max, offset, count));
			}
			// Counts members whose score lies between min and max, with 0L as the fallback.
			@Override
			public Long count(String key, double min, double max) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().count(key, min, max));
			}
			// Counts members within a lexicographic range.
			@Override
			public Long lexCount(String key, Range<String> range) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().lexCount(key, range));
			}
			// Single pops fall back to null, counted pops to an empty set.
			@Override
			public TypedTuple<V> popMin(String key) {
				return parent.doReturn(key, null, t -> t.opsForZSet().popMin(key));
			}
			@Override
			public Set<TypedTuple<V>> popMin(String key, long count) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().popMin(key, count));
			}
			// Blocking pop that waits up to timeout in the given unit.
			@Override
			public TypedTuple<V> popMin(String key, long timeout, TimeUnit unit) {
				return parent.doReturn(key, null, t -> t.opsForZSet().popMin(key, timeout, unit));
			}
			@Override
			public TypedTuple<V> popMax(String key) {
				return parent.doReturn(key, null, t -> t.opsForZSet().popMax(key));
			}
			@Override
			public Set<TypedTuple<V>> popMax(String key, long count) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().popMax(key, count));
			}
			@Override
			public TypedTuple<V> popMax(String key, long timeout, TimeUnit unit) {
				return parent.doReturn(key, null, t -> t.opsForZSet().popMax(key, timeout, unit));
			}
			@Override
			public Long size(String key) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().size(key));
			}
			// zCard is routed the same way as size.
			@Override
			public Long zCard(String key) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().zCard(key));
			}
			@Override
			public Double score(String key, Object o) {
				// Single-member score lookup, with 0D as its fallback.
				return parent.doReturn(key, 0D, t -> t.opsForZSet().score(key, o));
			}
			@Override
			public List<Double> score(String key, Object... o) {
				// Multi-member score lookup that returns one entry per requested member, or an
				// immutable empty list.
				return parent.doReturn(key, Collections.emptyList(), t -> t.opsForZSet().score(key, o));
			}
			@Override
			public Long removeRange(String key, long start, long end) {
				// The three removeRange forms (by index, lex range and score) return a removal
				// count, or 0L.
				return parent.doReturn(key, 0L, t -> t.opsForZSet().removeRange(key, start, end));
			}
			@Override
			public Long removeRangeByLex(String key, Range<String> range) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().removeRangeByLex(key, range));
			}
			@Override
			public Long removeRangeByScore(String key, double min, double max) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().removeRangeByScore(key, min, max));
			}
			// Only key decides routing, and otherKeys travel with the same call, so every key in a
			// set operation is resolved on the template chosen for key.
			@Override
			public Set<V> difference(String key, Collection<String> otherKeys) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().difference(key, otherKeys));
			}
			@Override
			public Set<TypedTuple<V>> differenceWithScores(String key, Collection<String> otherKeys) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().differenceWithScores(key, otherKeys));
			}
			// The store variants write destKey through the template chosen by key, even if destKey
			// would route elsewhere on its own.
			@Override
			public Long differenceAndStore(String key, Collection<String> otherKeys, String destKey) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().differenceAndStore(key, otherKeys, destKey));
			}
			@Override
			public Set<V> intersect(String key, Collection<String> otherKeys) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().intersect(key, otherKeys));
			}
			@Override
			public Set<TypedTuple<V>> intersectWithScores(String key, Collection<String> otherKeys) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().intersectWithScores(key, otherKeys));
			}
			@Override
			public Set<TypedTuple<V>> intersectWithScores(String key, Collection<String> otherKeys, Aggregate aggregate, Weights weights) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().intersectWithScores(key, otherKeys, aggregate, weights));
			}
			// Intersect-and-store overloads take one other key, a collection, or a collection plus
			// aggregate and weights, and all route by key.
			@Override
			public Long intersectAndStore(String key, String otherKey, String destKey) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().intersectAndStore(key, otherKey, destKey));
			}
			@Override
			public Long intersectAndStore(String key, Collection<String> otherKeys, String destKey) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().intersectAndStore(key, otherKeys, destKey));
			}
			@Override
			public Long intersectAndStore(String key, Collection<String> otherKeys, String destKey, Aggregate aggregate, Weights weights) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().intersectAndStore(key, otherKeys, destKey, aggregate, weights));
			}
			@Override
			public Set<V> union(String key, Collection<String> otherKeys) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().union(key, otherKeys));
			}
			@Override
			public Set<TypedTuple<V>> unionWithScores(String key, Collection<String> otherKeys) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().unionWithScores(key, otherKeys));
			}
			@Override
			public Set<TypedTuple<V>> unionWithScores(String key, Collection<String> otherKeys, Aggregate aggregate, Weights weights) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().unionWithScores(key, otherKeys, aggregate, weights));
			}
			// Union-and-store overloads mirror the intersect ones, routing by key and falling back
			// to 0L.
			@Override
			public Long unionAndStore(String key, String otherKey, String destKey) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().unionAndStore(key, otherKey, destKey));
			}
			@Override
			public Long unionAndStore(String key, Collection<String> otherKeys, String destKey) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().unionAndStore(key, otherKeys, destKey));
			}
			@Override
			public Long unionAndStore(String key, Collection<String> otherKeys, String destKey, Aggregate aggregate, Weights weights) {
				return parent.doReturn(key, 0L, t -> t.opsForZSet().unionAndStore(key, otherKeys, destKey, aggregate, weights));
			}
			@Override
			public Cursor<TypedTuple<V>> scan(String key, ScanOptions options) {
				// Returns a cursor from the routed template, or null as the fallback, so callers
				// should check for null before iterating.
				return parent.doReturn(key, null, t -> t.opsForZSet().scan(key, options));
			}
			@Override
			public Set<V> rangeByLex(String key, Range<String> range, Limit limit) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().rangeByLex(key, range, limit));
			}
			@Override
			public Set<V> reverseRangeByLex(String key, Range<String> range, Limit limit) {
				return parent.doReturn(key, Collections.emptySet(), t -> t.opsForZSet().reverseRangeByLex(key, range, limit));
			}
			@Override
			public Long rangeAndStoreByLex(String srcKey, String dstKey, Range<String> range, Limit limit) {
				// The store-by-range forms route by srcKey, and dstKey is written through that
				// same template.
				return parent.doReturn(srcKey, 0L, t -> t.opsForZSet().rangeAndStoreByLex(srcKey, dstKey, range, limit));
			}
			@Override
			public Long reverseRangeAndStoreByLex(String srcKey, String dstKey, Range<String> range, Limit limit) {
				return parent.doReturn(srcKey, 0L, t -> t.opsForZSet().reverseRangeAndStoreByLex(srcKey, dstKey, range, limit));
			}
			@Override
			public Long rangeAndStoreByScore(String srcKey, String dstKey, Range<? extends Number> range, Limit limit) {
				return parent.doReturn(srcKey, 0L, t -> t.opsForZSet().rangeAndStoreByScore(srcKey, dstKey, range, limit));
			}
			@Override
			public Long reverseRangeAndStoreByScore(String srcKey, String dstKey, Range<? extends Number> range, Limit limit) {
				return parent.doReturn(srcKey, 0L, t -> t.opsForZSet().reverseRangeAndStoreByScore(srcKey, dstKey, range, limit));
			}
			@SuppressWarnings("unchecked")
			@Override
			public RedisOperations<String, V> getOperations() {
				// Returns parent, so callers who navigate back through getOperations reach the
				// multi-template again.
				return parent;
			}
		};
	}
	
}

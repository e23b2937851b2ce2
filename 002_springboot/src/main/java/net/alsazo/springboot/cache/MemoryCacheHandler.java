/*
 * Keeps serialized copies of values in memory under string keys, with optional per-entry expiry
 * and an optional cap on the number of entries. A synchronized key list records write order and a
 * synchronized map holds each key's store. put appends the key and then trims the oldest keys past
 * the limit, possibly through a task handler. Reads copy values out and drop entries found
 * expired, while removeExpired sweeps all entries from its own timer or from a caller such as the
 * group handler. afterPropertiesSet must run before get, put or expire.
 */
package net.alsazo.springboot.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.helper.StringHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;

import org.springframework.beans.factory.InitializingBean;

@Slf4j
public class MemoryCacheHandler implements CacheHandler, CacheManager, InitMapper, InitializingBean, BeanShutdown {

	/**
	 * Keys in write order, oldest first; limitKeys evicts from the front.
	 */
	private final List<String> keys = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Values are held as serializer copies, so callers never share an object with the cache.
	 */
	private final Map<String, MemoryCacheStore> stores = Collections.synchronizedMap(new HashMap<>());

	private boolean initialized = false;
	private Timer expiryCheckTimer;
	private Boolean nullable;
	private Integer limit;
	private BinarySerializer binarySerializer;
	private TaskHandler taskHandler;
	private TimeValue expiryCheckInterval;

	public MemoryCacheHandler() {
		
	}
	
	public MemoryCacheHandler setNullable(Boolean nullable) {
		this.nullable = nullable;
		return this;
	}

	public MemoryCacheHandler setLimit(Integer limit) {
		this.limit = limit;
		return this;
	}
	
	public MemoryCacheHandler setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}

	public MemoryCacheHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}
	
	public MemoryCacheHandler setExpiryCheckInterval(TimeValue expiryCheckInterval) {
		this.expiryCheckInterval = expiryCheckInterval;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		this.binarySerializer = ObjectHelper.useOrDefault(this.binarySerializer, FrameworkHelper::defaultBinarySerializer);
		this.nullable = ObjectHelper.useOrDefault(this.nullable, Boolean.FALSE);
		if (TimeValue.isGreaterThanZero(this.expiryCheckInterval) && null == this.expiryCheckTimer) {
			long interval = expiryCheckInterval.toMillis();
			this.expiryCheckTimer = new Timer(MemoryCacheHandler.class.getName() + "-" + System.nanoTime(), true);
			this.expiryCheckTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					removeExpired();
				}
			}, interval, interval);
		}
		// A null or non-positive limit becomes 0, meaning no cap: limitKeys skips eviction, size()
		// reports -1 and keys() returns an empty list.
		this.limit = ObjectHelper.useOrElse(
				null != this.limit && this.limit > 0,
				this.limit,
				0
		);
		this.initialized = true;
	}
	
	@Override
	public void onInitMapper() throws Exception {
		CacheHelper.onInitMapper();
	}
	
	@Override
	public void onShutdownBean() {
		try {
			if (null != this.expiryCheckTimer) {
				this.expiryCheckTimer.cancel();
			}
		} 
		catch (Exception e) {
			log.warn(
					"{}", 
					StringHelper.lazy(() -> StringHelper.format("MemoryCacheHandler-onShutdownBean: {}", "" + e))
			);
		}
	}
	
	@Override
	public CacheInfo info() {
		return new CacheInfo()
				.setLimit(this.limit)
				.setNullable(this.nullable);
	}

	@Override
	public <T> T get(final Class<T> type, final String key, final Callable<T> callable) {
		initialized();
		// An expired entry is deleted and null is returned; the loader runs only when no entry
		// exists at all.
		@SuppressWarnings("unchecked")
		MemoryCacheStore<T> store = stores.get(key);
		if (null != store) {
			T value = store.getValue();
			if (store.isExpired()) {
				delete(key);
				value = null;
			}
			// Returns a fresh copy, so changes to it do not reach the cached value.
			return copy(type, value);
		}
		if (null != callable) {
			try {
				T t = callable.call();
				// The loaded value goes through put, so a null result in a non-nullable cache is
				// returned but not stored. Loader exceptions are passed to ErrorHelper.exception
				// and thrown.
				return put(type, key, t);
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
		}
		return null;
	}

	public <T> T get(final Class<T> type, final String key) {
		return get(type, key, null);
	}

	@Override
	public <T> List<T> multiList(final Class<T> type, final Collection<String> keys) {
		initialized();
		List<T> result = new ArrayList<>();
		if (null != keys) {
			for (String key : keys) {
				@SuppressWarnings("unchecked")
				MemoryCacheStore<T> store = stores.get(key);
				if (null != store) {
					T value = store.getValue();
					if (store.isExpired()) {
						delete(key);
						value = null;
					}
					result.add(copy(type, value));	
				} 
				else {
					result.add(null);
				}
			}
		}
		return result;
	}

	@Override
	public <T> Map<String, T> multiMap(final Class<T> type, final Collection<String> keys) {
		this.initialized();
		Map<String, T> result = new HashMap<>();
		if (null != keys) {
			for (String key : keys) {
				@SuppressWarnings("unchecked")
				MemoryCacheStore<T> store = stores.get(key);
				if (null != store) {
					T value = store.getValue();
					if (store.isExpired()) {
						delete(key);
						value = null;
					}
					result.put(key, copy(type, value));	
				}
				else {
					result.put(key, null);
				}
			}
		}
		return result;
	}

	@Override
	public <T> T put(final Class<T> type, final String key,	final T value) {
		initialized();
		// With nullable false, a null value is neither stored nor used to remove an existing
		// entry.
		if (!Boolean.TRUE.equals(this.nullable) && null == value) {
			return null;
		}
		final boolean added;
		// Removing and re-adding the key under the list lock moves it to the end, so the most
		// recently written key is evicted last.
		synchronized (this.keys) {
			this.keys.remove(key);
			added = this.keys.add(key);
		if (added) {	
			T cvalue = copy(type, value);
			// Each put replaces the store with one that has no expiry; callers set the expiry
			// afterwards, as the group handler does.
			stores.put(key, new MemoryCacheStore<T>(cvalue, null));
			// With limit 2 and keys a, b, a put of c makes the list a, b, c, and eviction then
			// removes a.
			this.runTask(limitKeys());
		}
		}
		// Returns the caller's object, not the stored copy.
		return value;
	}
	
	@Override
	public void expire(final String key, final TimeValue expiry) {
		initialized();
		@SuppressWarnings("unchecked")
		final MemoryCacheStore<?> store = stores.get(key);
		if (null != store) {
			store.setExpiry(expiry);
		}
	}

	@Override
	public void delete(String key) {
		synchronized (this.keys) {
			this.keys.remove(key);
			this.stores.remove(key);
		}
	}

	@Override
	public void multiDel(Collection<String> keys) {
		if (null != keys) {
			for (String key : keys) {
				delete(key);
			}
		}
	}

	@Override
	public Long size() {	
		// With no cap, the count is not reported and -1 is returned.
		if (this.limit == 0) {
			return -1L;
		}
		return (long) this.keys.size();
	}
	
	@Override
	public void clear() {
		this.keys.clear();
		this.stores.clear();
	}
	
	@Override
	public List<String> keys() {	
		if (this.limit == 0) {
			return Collections.unmodifiableList(new ArrayList<>());
		}
		// A read-only view backed by the live list, not a snapshot.
		return Collections.unmodifiableList(this.keys);
	}

	// protected
	
	protected void removeExpired() {
		try {
			// Iterates a snapshot of the keys so entries can be deleted during the sweep.
			// Exceptions are logged as warnings, which keeps the calling timer thread alive.
			List<String> names = new ArrayList<>(this.stores.keySet());
			while (!names.isEmpty()) {
				final String name = names.remove(0);
				final MemoryCacheStore<?> store = this.stores.get(name);
				if (null != store && store.isExpired()) {
					this.delete(name);
				}
			}	
		} catch (Exception e) {
			log.warn(
					"{}", 
					StringHelper.lazy(() -> StringHelper.format("MemoryCacheHandler-removeExpired: {}", "" + e))
			);
		}
	}
	
	// private
	
	private <T> T copy(final Class<T> type, final T value) {
		if (null != type && null != value) {
			// Serializes by the value's runtime class and deserializes as the requested type; a
			// null type or a null value yields null.
			final byte[] bytes = binarySerializer.serialize(value.getClass(), value);
			return binarySerializer.deserialize(type, bytes);
		}
		return null;
	}

	private Runnable limitKeys() {
		// Runs either inline or on the task handler, so eviction may happen after put returns.
		return () -> {
			if (MemoryCacheHandler.this.limit == 0) {
				return;
			}
			while (MemoryCacheHandler.this.keys.size() > MemoryCacheHandler.this.limit) {
				String key = MemoryCacheHandler.this.keys.remove(0);
				MemoryCacheHandler.this.stores.remove(key);
			}
		};
	}

	private void runTask(final Runnable task) {
		if (null != taskHandler) {
			taskHandler.execute(task);
		} 
		else {
			task.run();
		}
	}

	private void initialized() {
		ErrorHelper.throwIf(
				!initialized, 
				() -> StringHelper.format(
						"{} not initialized yet, please call afterPropertiesSet() before using it", 
						MemoryCacheHandler.class.getName()
				)
		);
	}
	
}

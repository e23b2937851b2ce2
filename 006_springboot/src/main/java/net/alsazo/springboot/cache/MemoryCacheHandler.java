/*
 * Keeps an in-process key-value cache in which each value is stored and returned as a serialized
 * copy, so callers never share an instance with the cache. Entries live in the stores map and
 * their names in the keys list, whose order drives eviction: put moves a key to the tail, and
 * limitKeys drops keys from the head while the list is longer than limit. afterPropertiesSet must
 * run before any get, multi read, put or expire. copy needs the serializer that the callable from
 * onConfigureBean fills in unless one was set. Expired entries are dropped lazily on read and,
 * when an interval is set, by a daemon timer.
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

import net.alsazo.springboot.bean.BeanConfigure;
import net.alsazo.springboot.bean.BeanShutdown;
import net.alsazo.springboot.helper.ErrorHelper;
import net.alsazo.springboot.helper.FrameworkHelper;
import net.alsazo.springboot.helper.ObjectHelper;
import net.alsazo.springboot.init.InitMapper;
import net.alsazo.springboot.object.TimeValue;
import net.alsazo.springboot.serializer.BinarySerializer;
import net.alsazo.springboot.task.TaskHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;

/**
 * <b>CARA KERJA:</b><br/>
 * Penyimpanan menggunakan {@link Map} berdasarkan key-value,
 * value disimpan sebagai salinan (copy) dari instance
 */
public class MemoryCacheHandler implements CacheHandler, CacheManager, InitMapper, InitializingBean, BeanConfigure<CacheHandler>, BeanShutdown {

	private static final Logger log = LoggerFactory.getLogger(MemoryCacheHandler.class);
	
	// Keys
	private final List<String> keys = Collections.synchronizedList(new ArrayList<>());
	
	// Disposable stores
	private final Map<String, MemoryCacheStore> stores = Collections.synchronizedMap(new HashMap<>());
	
	/**
	 * Set only by afterPropertiesSet; get, multiList, multiMap, put and expire all check it
	 * through initialized().
	 */
	private boolean initialized = false;
	
	// Timer untuk melakukan pengecekan expiry
	private Timer expiryCheckTimer;
	
	/*------------------------------------------------------------------------------------------------------------------------
	properties
	------------------------------------------------------------------------------------------------------------------------*/
	private Boolean nullable;
	/**
	 * After afterPropertiesSet, 0 means no limit: limitKeys evicts nothing, and size and keys
	 * report nothing. A positive value caps how many keys are kept.
	 */
	private Integer limit;
	/**
	 * Dereferenced by copy for every non-null value, so it must be set or defaulted through the
	 * onConfigureBean callable before values flow through.
	 */
	private BinarySerializer binarySerializer;
	/**
	 * Optional; when present, the eviction pass after a put runs through it instead of on the
	 * calling thread.
	 */
	private TaskHandler taskHandler;
	/**
	 * Only a positive interval starts the periodic removeExpired pass; otherwise expired entries
	 * leave only when read or evicted.
	 */
	private TimeValue expiryCheckInterval;
	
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
	
	/*------------------------------------------------------------------------------------------------------------------------
	constructor
	------------------------------------------------------------------------------------------------------------------------*/

	public MemoryCacheHandler() {
		
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	overriding: InitializingBean
	------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void afterPropertiesSet() throws Exception {
		// With no flag given, put refuses null values.
		nullable = ObjectHelper.useOrDefault(nullable, Boolean.FALSE);
		// Buat timer, untuk melakukan pengecekan expiry yang interval-nya ditentukan melalui properties
		if (TimeValue.isGreaterThanZero(expiryCheckInterval) && expiryCheckTimer == null) {
			// The null check on the timer keeps a repeated afterPropertiesSet from starting a
			// second timer; the first pass runs one interval after start, then once every
			// interval.
			long interval = expiryCheckInterval.toMillis();
			// The second argument makes it a daemon thread, so the timer does not keep the JVM
			// alive; the nanoTime suffix gives each instance a distinct thread name.
			expiryCheckTimer = new Timer(MemoryCacheHandler.class.getName() + "-" + System.nanoTime(), true);
			expiryCheckTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// removeExpired catches its own exceptions, which matters because an exception
					// escaping a TimerTask stops the Timer and all later passes.
					removeExpired();
				}
			}, interval, interval);
		}
		// Keeps the configured limit only when it is positive; null, 0 or -5 all end up as 0, the
		// unlimited case.
		limit = ObjectHelper.useOrElse(limit != null && limit > 0, limit, 0);
		// Set last, so a failure above leaves the handler refusing calls rather than half set up.
		initialized = true;
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	overriding: InitMapper
	------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void onInitMapper() throws Exception {
		CacheHelper.onInitMapper();
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	overriding: BeanConfigure
	------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public Callable<CacheHandler> onConfigureBean(ApplicationContext applicationContext) {
		final MemoryCacheHandler self = this;
		// The serializer default is applied only when the returned callable is invoked, not when
		// this method returns.
		return () -> {
			binarySerializer = ObjectHelper.useOrDefault(binarySerializer, FrameworkHelper::defaultBinarySerializer); 
			return self;
		};
	}

	@Override
	public boolean isBeanConfigured() {
		// Always reports configured, even before the returned callable has run.
		return true;
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	overriding: BeanShutdown
	------------------------------------------------------------------------------------------------------------------------*/
	@Override
	public void onShutdownBean() {
		try {
			if (expiryCheckTimer != null) {
				// Cancelling stops later removeExpired passes; entries already stored stay in
				// memory.
				expiryCheckTimer.cancel();
			}
		} catch (Exception e) {
			// The failure is logged, not rethrown, so shutdown continues.
			log.warn("MemoryCacheHandler-onShutdownBean: {}", e.getMessage());
		}
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	overriding: CacheManager
	------------------------------------------------------------------------------------------------------------------------*/	
	@Override
	public CacheInfo info() {
		return new CacheInfo()
				.setLimit(limit)
				.setNullable(nullable);
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	overriding: CacheHandler
	------------------------------------------------------------------------------------------------------------------------*/	
	@Override
	public <T> T get(Class<T> type, String key, Callable<T> callable) {
		initialized();
		MemoryCacheStore<T> store = stores.get(key);
		if (store != null) {
			T value = store.getValue();
			// The value is read before the expiry check. An expired entry is removed from both
			// structures and reads as null, and the return below skips the callable, so the loader
			// runs only when no store exists at all.
			if (store.isExpired()) {
				stores.remove(key);
				keys.remove(key);
				value = null;
			}
			// Returns a fresh copy each time, so mutating the result does not change the cached
			// value.
			return copy(type, value);
		}
		if (callable != null) {
			try {
				T t = callable.call();
				// put copies and stores the loaded value but returns the loader's own instance; a
				// null load returns null and is stored only when nullable.
				return put(type, key, t);
			} catch (Exception e) {
				throw ErrorHelper.exception(e);
			}
		}
		return null;
	}

	public <T> T get(Class<T> type, String key) {
		return get(type, key, null);
	}

	@Override
	public <T> List<T> multiList(Class<T> type, Collection<String> keys) {
		initialized();
		// The result has one slot per requested key, in request order, with null for missing or
		// expired entries, so positions line up with the input.
		List<T> result = new ArrayList<>();
		if (keys != null) {
			for (String key : keys) {
				MemoryCacheStore<T> store = stores.get(key);
				if (store != null) {
					T value = store.getValue();
					if (store.isExpired()) {
						stores.remove(key);
						keys.remove(key);
						value = null;
					}
					result.add(copy(type, value));
				} else {
					result.add(null);
				}
			}
		}
		return result;
	}

	@Override
	public <T> Map<String, T> multiMap(Class<T> type, Collection<String> keys) {
		initialized();
		// Every requested key appears in the map, with null for missing or expired entries;
		// duplicate keys collapse to one entry.
		Map<String, T> result = new HashMap<>();
		if (keys != null) {
			for (String key : keys) {
				MemoryCacheStore<T> store = stores.get(key);
				if (store != null) {
					T value = store.getValue();
					if (store.isExpired()) {
						stores.remove(key);
						keys.remove(key);
						value = null;
					}
					result.put(key, copy(type, value));
				} else {
					result.put(key, null);
				}
			}
		}
		return result;
	}
	
	@Override
	public <T> T put(Class<T> type, String key, T value) {
		initialized();
		// Simpan hanya 'meaningful' value
		if (!Boolean.TRUE.equals(nullable) && value == null) {
			// Nothing is stored and null is returned when nulls are not allowed.
			return null;
		}
		// Bentuk key
		boolean added;
		// Holding the keys lock makes the reorder and the store write one step against delete and
		// other puts. Removing then adding moves the key to the tail, so a key that is put again
		// becomes the last to be evicted.
		synchronized (keys) {
			keys.remove(key);
			added = keys.add(key);
		if (added) {
			T cvalue = copy(type, value);
			// Each put replaces the store with one that has no expiry, so any expiry set earlier
			// through expire is dropped.
			stores.put(key, new MemoryCacheStore<T>(cvalue, null));
			// Eviction runs after the new entry is in place; with a taskHandler it may run later,
			// so the cache can briefly hold more than limit keys.
			runTask(limitKeys());
		}
		}
		// Returns the caller's value, not the stored copy.
		return value;
	}
	
	@Override
	public void expire(String key, TimeValue expiry) {
		initialized();
		MemoryCacheStore store = stores.get(key);
		// Missing keys are ignored. The deadline is measured from this call, and a null or
		// non-positive expiry clears it.
		if (store != null) {
			store.setExpiry(expiry);
		}
	}

	@Override
	public void delete(String key) {
		// Uses the same lock as put, so a delete cannot interleave with a put of the same key.
		synchronized (keys) {
			keys.remove(key);
			stores.remove(key);
		}
	}

	@Override
	public void multiDel(Collection<String> keys) {
		if (keys != null) {
			for (String key : keys) {
				delete(key);
			}
		}
	}
	
	@Override
	public Long size() {
		// Reports -1 when unlimited instead of the real count.
		if (limit == 0) {
			// Tanpa limit, jumlah keys tidak dilaporkan
			return -1L;
		}
		return (long)keys.size();
	}

	@Override
	public void clear() {
		keys.clear();
		stores.clear();
	}

	@Override
	public List<String> keys() {
		if (limit == 0) {
			// Tanpa limit, daftar keys tidak dilaporkan
			return Collections.unmodifiableList(new ArrayList<>());
		}
		// A read-only view of the live list, so it changes as keys are added or evicted.
		return Collections.unmodifiableList(keys);
	}
	
	/*------------------------------------------------------------------------------------------------------------------------
	internal methods
	------------------------------------------------------------------------------------------------------------------------*/
	/**
	 * Remove yang sudah expired
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected void removeExpired() {
		try {
			// Loops over a snapshot of the names, so entries can be removed from stores during the
			// loop.
			List<String> names = new ArrayList<>(stores.keySet());
			while (!names.isEmpty()) {
				String name = names.remove(0);
				MemoryCacheStore<?> store = stores.get(name);
				if (store != null && store.isExpired()) {
					stores.remove(name);
					keys.remove(name);
				}
			}
		} catch(Exception e) {
			log.warn("{}: {}", Thread.currentThread().getName(), e.getMessage());
		}
	}
	
	/**
	 * Copy value
	 * @param <T>
	 * @param type
	 * @param value
	 * @return
	 */
	private <T> T copy(Class<T> type, T value) {
		// A null type yields null even for a non-null value.
		if (type == null || value == null) {
			return null;
		}
		// Serializes with the value's runtime class and lets the serializer rebuild the result as
		// the requested type.
		byte[] bytes = binarySerializer.serialize(value.getClass(), value);
		return binarySerializer.deserialize(type, bytes);
	}
	
	/**
	 * Function untuk melakukan limiter pada penyimpanan keys
	 * @return
	 */
	private Runnable limitKeys() {
		return () -> {
			if (limit == 0) {
				return;
			}
			// Drops keys from the head, the least recently put ones, until the size is back at
			// limit; for example, limit 2 with keys [a, b, c] removes a.
			while (keys.size() > limit) {
				String key = keys.remove(0);
				stores.remove(key);
			}
		};
	}
	
	/**
	 * Run task
	 * @param task
	 */
	private void runTask(Runnable task) {
		// Without a taskHandler the task runs inline on the caller's thread, still inside put's
		// lock.
		if (taskHandler != null) {
			taskHandler.execute(task);
		} else {
			task.run();
		}
	}
	
	/**
	 * Cek apakah properties telah diiisi
	 */
	private void initialized() {
		// The exception and its message are built only when afterPropertiesSet has not run.
		ErrorHelper.throwIf(!initialized, () -> {
			return ErrorHelper.exception("{} not initialized yet, please call afterPropertiesSet() before using it", MemoryCacheHandler.class.getName());
		});
	}
}

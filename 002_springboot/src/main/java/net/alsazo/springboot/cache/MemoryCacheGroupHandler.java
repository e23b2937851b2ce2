/*
 * Routes cache calls by group name to one in-memory handler per configured group, and applies the
 * group's expiry whenever a value is written. afterPropertiesSet builds the name-to-handler map
 * from the group properties and may start one timer that sweeps expired entries from every group.
 * afterPropertiesSet must run before any cache call, which getGroupVariable enforces. Each public
 * call resolves its group first and then delegates to that group's handler. onShutdownBean stops
 * the sweep timer.
 */
package net.alsazo.springboot.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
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
public class MemoryCacheGroupHandler implements CacheGroupHandler, CacheManager, InitMapper, InitializingBean, BeanShutdown {
	
	/**
	 * Daemon timer shared by all groups; created at most once, and only when a positive check
	 * interval is set.
	 */
	private Timer expiryCheckTimer;
	/**
	 * Group name to its handler and properties, sorted by name; null until afterPropertiesSet
	 * runs.
	 */
	private Map<String, CacheGroupVariable> mapGroupVariables;
	private boolean initialized = false;
	private TaskHandler taskHandler;
	private BinarySerializer binarySerializer;
	private List<CacheGroupProperties> groups;
	private TimeValue expiryCheckInterval;

	public MemoryCacheGroupHandler() {
		
	}
	
	public MemoryCacheGroupHandler setTaskHandler(TaskHandler taskHandler) {
		this.taskHandler = taskHandler;
		return this;
	}
	
	public MemoryCacheGroupHandler setBinarySerializer(BinarySerializer binarySerializer) {
		this.binarySerializer = binarySerializer;
		return this;
	}

	public MemoryCacheGroupHandler setGroups(List<CacheGroupProperties> groups) {
		// Copies the list so later changes to the caller's list do not alter the configured
		// groups.
		this.groups = null == groups ? null : new ArrayList<>(groups);
		return this;
	}
	
	public MemoryCacheGroupHandler setExpiryCheckInterval(TimeValue expiryCheckInterval) {
		this.expiryCheckInterval = expiryCheckInterval;
		return this;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		this.binarySerializer = ObjectHelper.useOrDefault(this.binarySerializer, FrameworkHelper::defaultBinarySerializer);
		this.groups = ObjectHelper.useOrDefault(this.groups, ArrayList::new);
		this.mapGroupVariables = new TreeMap<>();
		for (CacheGroupProperties group : this.groups) {
			// A missing name becomes empty and is then rejected as blank, so every group needs a
			// non-blank, unique name.
			final String name = ObjectHelper.useOrDefault(group.getName(), "");
			ErrorHelper.throwBlank(name, () -> "Cache group name required");
			ErrorHelper.throwIf(
					this.mapGroupVariables.containsKey(name),
					() -> StringHelper.format("Duplicate cache group name: {}", name)
			);
			// A null or non-positive limit becomes 0, which the handler treats as no cap; limit -5
			// yields 0, while limit 100 stays 100. A missing nullable defaults to false. The
			// handler gets no check interval of its own, so the timer below is its only sweep.
			final MemoryCacheHandler handler = new MemoryCacheHandler()
					.setBinarySerializer(this.binarySerializer)
					.setLimit(ObjectHelper.callOrElse(
							null != group.getLimit() && group.getLimit() > 0, 
							group::getLimit, 
							() -> 0
					))
					.setNullable(ObjectHelper.useOrDefault(group.getNullable(), Boolean.FALSE))
					.setTaskHandler(taskHandler);
			// Each handler is built by hand here rather than by the container, and its calls throw
			// until it is initialized.
			handler.afterPropertiesSet();
			final CacheGroupVariable groupVariable = new CacheGroupVariable();
			groupVariable.setHandler(handler);
			groupVariable.setGroup(group);
			this.mapGroupVariables.put(name, groupVariable);
			
		}
		// An interval of 30 seconds gives 30000 ms: the first sweep runs 30000 ms after startup
		// and then every 30000 ms. The null check keeps a repeated afterPropertiesSet call from
		// starting a second timer.
		if (TimeValue.isGreaterThanZero(this.expiryCheckInterval) && this.expiryCheckTimer == null) {
			long interval = expiryCheckInterval.toMillis();
			// A daemon thread does not keep the JVM alive; the nanoTime suffix keeps the thread
			// names of several instances apart.
			this.expiryCheckTimer = new Timer(MemoryCacheGroupHandler.class.getName() + "-" + System.nanoTime(), true);
			this.expiryCheckTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// The cast holds because every handler in the map is a MemoryCacheHandler
					// built above.
					for (CacheGroupVariable groupVariable : mapGroupVariables.values()) {
						((MemoryCacheHandler) groupVariable.getHandler()).removeExpired();
					}
				}
			}, interval, interval);
		}
		// Set last, so a failure partway through leaves every cache call rejected.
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
				// Cancelling only stops future sweeps; cached entries stay in memory.
				this.expiryCheckTimer.cancel();
			}
		} 
		catch (Exception e) {
			log.warn(
					"{}", 
					StringHelper.lazy(() -> StringHelper.format("MemoryCacheGroupHandler-onShutdownBean: {}", "" + e))
			);
		}
	}
	
	@Override
	public CacheInfo info() {
		// Before afterPropertiesSet the map is null and no info is returned.
		if (null != this.mapGroupVariables) {
			CacheInfo info = new CacheInfo();
			info.setGroups(new HashMap<>());
			for (Map.Entry<String, CacheGroupVariable> entry : this.mapGroupVariables.entrySet()) {
				CacheGroupVariable variable = entry.getValue();
				// Expiry comes from the group properties, while limit and nullable come from the
				// handler, so they show normalized values such as 0 for a missing limit.
				CacheInfo group = new CacheInfo()
						.setExpiry(null != variable.getGroup() ? variable.getGroup().getExpiry() : null)
						.setName(entry.getKey());
				CacheHandler handler = variable.getHandler();
				if (ObjectHelper.isInstance(CacheManager.class, handler)) {
					CacheInfo hinfo = ((CacheManager) handler).info();
					group
					.setLimit(hinfo.getLimit())
					.setNullable(hinfo.getNullable());
				}
				info.getGroups().put(group.getName(), group);
			}
			return info;
		}
		return null;
	}
	
	/**
	 * Without a loader this is a plain lookup. With one, the one-element array records from inside
	 * the lambda whether the handler actually invoked the loader, because the result alone does
	 * not tell a hit from a fresh load.
	 */
	public <T> T get(final Class<T> type, final String group, final String key, final Callable<T> callable) {
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		if (null == callable) {
			return groupVariable.getHandler().get(type, key, null);
		}
		final boolean[] loaded = new boolean[1];
		final T result = groupVariable.getHandler().get(type, key, () -> {
			loaded[0] = true;
			return callable.call();
		});
		// A value produced by the loader gets the same group expiry as one written through put.
		if (loaded[0]) {
			// If the group is not nullable and the loader returned null, nothing was stored, and
			// this call finds no new entry.
			groupVariable.getHandler().expire(key, groupVariable.getGroup().getExpiry());
		}
		return result;
	}

	public <T> T get(final Class<T> type, final String group, final String key) {
		return get(type, group, key, null);
	}

	public <T> List<T> multiList(final Class<T> type, final String group, final Collection<String> keys) {		
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().multiList(type, keys);
	}

	public <T> Map<String, T> multiMap(final Class<T> type, final String group, final Collection<String> keys) {
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().multiMap(type, keys);
	}

	public <T> T put(final Class<T> type, final String group, final String key, final T value) {
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		final T result = groupVariable.getHandler().put(type, key, value);
		// Applied after every put, so rewriting a key resets its expiry to the group's value. When
		// a non-nullable group drops a null value, any existing entry is kept and still has its
		// expiry reset here.
		groupVariable.getHandler().expire(key, groupVariable.getGroup().getExpiry());
		return result;
	}
	
	/**
	 * Overrides the group expiry for one existing key; the handler ignores a key it does not hold.
	 */
	public void expire(final String group, final String key, final TimeValue expiry) {
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().expire(key, expiry);
	}

	public void delete(final String group, final String key) {
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().delete(key);
	}

	@Override
	public void multiDel(final String group, final Collection<String> keys) {
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().multiDel(keys);	
	}

	/**
	 * The handler returns -1 when the group has no limit.
	 */
	public Long size(final String group) {
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().size();	
	}

	@Override
	public void clear(final String group) {
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		groupVariable.getHandler().clear();
	}
	
	@Override
	public List<String> keys(final String group) {
		final CacheGroupVariable groupVariable = getGroupVariable(group);
		return groupVariable.getHandler().keys();
	}

	// private
	
	private CacheGroupVariable getGroupVariable(final String group) {
		// Every public cache call passes through here. Use before afterPropertiesSet fails, and so
		// does an unregistered group name; a null name throws NullPointerException from the
		// TreeMap.
		ErrorHelper.throwIf(
				!this.initialized, 
				() -> StringHelper.format(
						"{} not initialized yet, please call afterPropertiesSet() before using it", 
						MemoryCacheGroupHandler.class.getName()
				)
		);	
		final CacheGroupVariable groupVariable = this.mapGroupVariables.get(group);
		ErrorHelper.throwNull(
				groupVariable,
				() -> StringHelper.format("Cache group not registered: {}", group)
		);
		return 	groupVariable;	
	}

}
